/*
 * Robolectric tests of the Licence screen and its static helpers, using the app's shared
 * preferences as the common state. That state is the typed key under "lcl", the install date and
 * the licence flag. The tests cover Main opening Licence for a result and finishing on result 2,
 * key entry with its toasts, the progress and refusal dialogs, and the throttle between checks.
 * They also cover the key file written to disk and restored from it, the order in which a device
 * id is chosen, the trial-day count with its expiry, and a refused phone-state permission.
 */
package net.ixletro.android.taskerm;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class LicenceTest {
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    /**
     * A key in the accepted format. The spaced lower-case input in the validation test is expected
     * to normalise to exactly this string.
     */
    private static final String KEY = "ABCD1234EFGH5678IJKL9012MNOP3456";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = CommonUtil.getPrefs(app);

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private Licence open() {
        Licence licence = Robolectric.buildActivity(Licence.class).setup().get();
        idle();
        return licence;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    private static void validate(Licence licence, String key) {
        ((EditText) licence.findViewById(R.id.text_key)).setText(key);
        licence.findViewById(R.id.button_validate).performClick();
    }

    private static Dialog nextDialog(Dialog previous) throws InterruptedException {
        // The check answers from off the main thread, so this polls up to 200 times at 10 ms
        // (about 2 s), idling each time, until a new dialog replaces the given one. It returns the
        // latest dialog even if nothing changed.
        for (int i = 0; i < 200 && ShadowDialog.getLatestDialog() == previous; i++) {
            Thread.sleep(10);
            idle();
        }
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void mainOpensLicenceAndEndsOnResult2() {
        ActivityController<Main> controller = Robolectric.buildActivity(Main.class).setup();
        Main main = controller.get();
        // Main starts Licence for a result as soon as it is set up.
        Intent started = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Licence.class.getName(), started.getComponent().getClassName());
        // RESULT_OK keeps Main open and shows its list, whose first entry is "Licence Info".
        shadowOf(main).receiveResult(started, Activity.RESULT_OK, null);
        assertFalse(main.isFinishing());
        ListView list = (ListView) ((ViewGroup) main.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals("Licence Info", list.getAdapter().getItem(0));
        // recreated (the device turned): no second licence screen
        main = controller.recreate().get();
        assertNull(shadowOf(main).getNextStartedActivityForResult());
        // Result 2 from the licence screen makes Main finish.
        shadowOf(main).receiveResult(started, 2, null);
        assertTrue(main.isFinishing());
    }

    @Test
    public void validateRefusedByCheckerStaysTrialAndThrottles() throws Exception {
        // The permission is granted so the key reaches the checker instead of stopping at the
        // permission request.
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        Licence licence = open();
        validate(licence, "");
        assertEquals("Need order key", ShadowToast.getTextOfLatestToast());
        validate(licence, "abc");
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Bad key format"));

        validate(licence, " abcd1234 efgh5678 ijkl9012 mnop3456 ");
        // The normalised key is saved to prefs as soon as it passes the format check, even though
        // the checker later refuses it.
        assertEquals(KEY, prefs.getString("lcl", null));
        Dialog progress = ShadowDialog.getLatestDialog();
        assertTrue(progress instanceof ProgressDialog);
        AlertDialog refusal = (AlertDialog) nextDialog(progress);
        assertEquals("Not licensed", shadowOf(refusal).getMessage().toString());
        assertEquals("Not Validated", shadowOf(refusal).getTitle().toString());
        assertFalse(progress.isShowing());
        assertEquals("Not Validated", text(licence, R.id.text_status));
        // A refusal never sets the licence flag.
        assertFalse(prefs.contains(TaskerConstants.Common.LICENCE));

        // Starts a check in the background. The validate that follows comes within a minute of it
        // and is throttled; the countdown reads 59 or 60 depending on whether a second has ticked.
        Licence.checkLicence(licence);
        validate(licence, KEY);
        assertTrue(ShadowToast.getTextOfLatestToast().matches("Just did a check: please wait (59|60) seconds"));
        assertNotSame(refusal, nextDialog(refusal)); // the background check's own refusal
    }

    @Test
    public void keyFileRoundTrip() {
        prefs.edit().putString("lcl", KEY).commit();
        // The key in prefs is written to a file in the SUBDIR folder, and the file's text does not
        // contain the key as typed.
        Licence.storeLicence(app);
        File file = Licence.licenceFile(prefs);
        assertEquals(TaskerConstants.SUBDIR, file.getParentFile().getName());
        String stored = CommonUtil.readFile(file);
        assertFalse(stored.contains(KEY));

        prefs.edit().remove("lcl").commit();
        // Both arguments are the same prefs, so the key read back from the file lands where it was
        // removed.
        Licence.restoreLicence(prefs, prefs);
        assertEquals(KEY, prefs.getString("lcl", null));

        prefs.edit().remove("lcl").commit();
        CommonUtil.writeFile("not a cipher text", file, false);
        // Unreadable file content leaves "lcl" absent and does not throw.
        Licence.restoreLicence(prefs, prefs);
        assertFalse(prefs.contains("lcl"));
    }

    @Test
    public void deviceIdInOrderOfPreference() {
        // Without READ_PHONE_STATE the Single emits an error instead of an id.
        assertNotNull(Licence.deviceIdAsync(app).test().errors().get(0));
        shadowOf(app).grantPermissions(Manifest.permission.READ_PHONE_STATE);
        TelephonyManager tm = (TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setMeid("M1");
        shadowOf(tm).setImei("I1");
        shadowOf(tm).setDeviceId("D1");
        // The preference order is MEID, then IMEI, then device id, then android_id, and finally
        // "0000000" once all are absent.
        assertEquals("M1", Licence.deviceIdAsync(app).blockingGet());
        shadowOf(tm).setMeid(null);
        assertEquals("I1", Licence.deviceIdAsync(app).blockingGet());
        shadowOf(tm).setImei(null);
        assertEquals("D1", Licence.deviceIdAsync(app).blockingGet());
        shadowOf(tm).setDeviceId(null);
        Settings.Secure.putString(app.getContentResolver(), "android_id", "A1");
        assertEquals("A1", Licence.deviceIdAsync(app).blockingGet());
        Settings.Secure.putString(app.getContentResolver(), "android_id", null);
        assertEquals("0000000", Licence.deviceIdAsync(app).blockingGet());
    }

    @Test
    public void trialDaysAndExitResults() {
        Licence licence = open();
        // A fresh install shows the full 7 days, and "Later" closes with RESULT_OK.
        assertEquals("7 days", text(licence, R.id.text_remaining));
        assertEquals("Later", text(licence, R.id.button_exit));
        licence.findViewById(R.id.button_exit).performClick();
        assertEquals(Activity.RESULT_OK, shadowOf(licence).getResultCode());
        assertTrue(licence.isFinishing());

        long now = System.currentTimeMillis();
        // Installed 5 days ago leaves 7 − 5 = 2 days, which is shown in the theme's red.
        prefs.edit().putLong(TaskerConstants.Common.INSTALL_DATE, now - 5 * DAY).commit();
        licence = open();
        assertEquals("2 days", text(licence, R.id.text_remaining));
        int red = ThemeUtil.getColour(licence, R.attr.colourRed, "test");
        assertEquals(red, ((TextView) licence.findViewById(R.id.text_remaining)).getCurrentTextColor());

        // Both an install 7 days ago (0 days left) and an install date in the future count as
        // expired. Result 2 is already set on opening, and "Exit" keeps it.
        for (long installDate : new long[]{now - 7 * DAY, now + 2 * DAY}) {
            prefs.edit().putLong(TaskerConstants.Common.INSTALL_DATE, installDate).commit();
            licence = open();
            assertEquals("Expired", text(licence, R.id.text_status));
            assertEquals(2, shadowOf(licence).getResultCode());
            assertEquals("Exit", text(licence, R.id.button_exit));
            licence.findViewById(R.id.button_exit).performClick();
            assertEquals(2, shadowOf(licence).getResultCode());
            assertTrue(licence.isFinishing());
        }
    }

    @Test
    public void refusedPhoneStateEndsWithResult2() {
        Licence licence = open();
        // Opening the screen requests phone state first. Denying it shows a toast and ends the
        // screen with result 2.
        assertEquals(Manifest.permission.READ_PHONE_STATE, shadowOf(licence).getLastRequestedPermission().requestedPermissions[0]);
        licence.onRequestPermissionsResult(shadowOf(licence).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_PHONE_STATE}, new int[]{PackageManager.PERMISSION_DENIED});
        idle();
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Need Phone State permission"));
        assertEquals(2, shadowOf(licence).getResultCode());
        assertTrue(licence.isFinishing());
    }
}
