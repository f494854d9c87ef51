/*
 * Full-screen activity that stays open only until the screen turns off. onCreate subscribes to the
 * screen-off wait and finishes on completion or on error, onDestroy disposes that subscription,
 * and each time the window gains focus the system bars are hidden.
 */
package com.fenvolia.taskerm.display;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Action;
import io.reactivex.functions.Consumer;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;

import com.fenvolia.taskerm.util.TaskerUtils;

public final class ActivityTurnScreenOff extends Activity {
    /**
     * Kept so onDestroy can stop the wait; after disposal neither callback runs, so finish is not
     * called for an activity that is already destroyed.
     */
    private Disposable subscription;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Close this activity once the screen is off, or if waiting for it fails
        this.subscription = TaskerUtils.Companion.waitForScreenOff(this).subscribe(new Action() {
            @Override
            public void run() {
                ActivityTurnScreenOff.this.finish();
            }
        }, new Consumer<Throwable>() {
            @Override
            public void accept(Throwable throwable) {
                ActivityTurnScreenOff.this.finish();
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        Disposable disposable = this.subscription;
        if (disposable != null) {
            disposable.dispose();
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Reapplied on each focus gain rather than once in onCreate, so the bars are hidden again
        // whenever the window comes back to the front.
        if (hasFocus) {
            View view = null;
            Window window = getWindow();
            // getWindow can return null before the activity is attached, so the decor view is
            // fetched only when a window exists.
            if (window != null) {
                view = window.getDecorView();
            }
            if (view != null) {
                // Immersive sticky full screen, hiding the status and navigation bars
                view.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                        | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
            }
        }
    }
}
