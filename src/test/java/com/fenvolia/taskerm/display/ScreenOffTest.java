/*
 * Robolectric tests for the screen-off controller: it is expected to write temporary brightness,
 * timeout and stay-on-while-plugged settings, start a full-screen activity, wait for the
 * screen-off broadcast, then put the user's values back and complete. Each test starts from known
 * user values set in userValues, and values() renders the three settings as one space-separated
 * string so a single assertion compares all of them.
 */
package com.fenvolia.taskerm.display;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;

import io.reactivex.observers.TestObserver;
import io.reactivex.schedulers.Schedulers;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ScreenOffTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();
    private final Intent screenOff = new Intent(Intent.ACTION_SCREEN_OFF);

    /**
     * Marks the device as interactive and stores known user values, so each test can check that
     * they were restored or left untouched.
     */
    @Before
    public void userValues() {
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(true);
        Settings.System.putString(resolver, "screen_brightness", "120");
        Settings.System.putString(resolver, "screen_off_timeout", "60000");
        Settings.Global.putString(resolver, "stay_on_while_plugged_in", "3");
    }

    private String values() {
        return Settings.System.getString(resolver, "screen_brightness") + " "
                + Settings.System.getString(resolver, "screen_off_timeout") + " "
                + Settings.Global.getString(resolver, "stay_on_while_plugged_in");
    }

    @Test
    public void turnsOffWithTemporarySettingsThenRestores() throws Exception {
        // Subscribing on the io scheduler keeps the Completable's work off the test thread, which
        // must stay free to deliver the broadcast later.
        TestObserver<Void> done = new ScreenOffController(app).turnScreenOff(true).subscribeOn(Schedulers.io()).test();
        // Polls every 10 ms, at most 500 times (about 5 seconds), until a receiver for
        // ACTION_SCREEN_OFF is registered; only then are the temporary values checked.
        for (int i = 0; i < 500 && !shadowOf(app).hasReceiverForIntent(screenOff); i++)
            Thread.sleep(10);
        assertEquals("0 1000 0", values());

        Intent started = shadowOf(app).getNextStartedActivity();
        assertEquals(ActivityTurnScreenOff.class.getName(), started.getComponent().getClassName());
        ActivityTurnScreenOff activity = Robolectric.buildActivity(ActivityTurnScreenOff.class, started).setup().get();
        activity.onWindowFocusChanged(true);
        assertEquals(5894, activity.getWindow().getDecorView().getSystemUiVisibility());

        // The screen is first marked non-interactive, then the broadcast is sent and the main
        // looper idled so the receiver runs, before waiting up to 5 seconds for completion.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        app.sendBroadcast(screenOff);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(done.await(5, TimeUnit.SECONDS));
        done.assertComplete();
        assertEquals("120 60000 3", values());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void screenAlreadyOffChangesNothing() {
        // With the screen already off, the call is expected to complete at once without writing
        // settings or starting the activity.
        shadowOf((PowerManager) app.getSystemService(Context.POWER_SERVICE)).setIsInteractive(false);
        new ScreenOffController(app).turnScreenOff(true).blockingAwait();
        assertEquals("120 60000 3", values());
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void settingsNotWritableChangesNothing() {
        // Removing the timeout setting makes checkWriteSettings fail; values() then prints it as
        // null, and the other two must stay as the user left them.
        Settings.System.putString(resolver, "screen_off_timeout", null);
        assertFalse(new ScreenOffController(app).checkWriteSettings().isSuccess());
        new ScreenOffController(app).turnScreenOff(true).blockingAwait();
        assertEquals("120 null 3", values());
        assertNull(shadowOf(app).getNextStartedActivity());
    }
}
