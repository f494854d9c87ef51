/*
 * Reports whether the screen is on and offers a Completable that waits for it to turn off. The
 * static Companion holds the waiting helper, which builds a fresh TaskerUtils for its check.
 */
package com.fenvolia.taskerm.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.PowerManager;

import io.reactivex.Completable;

public final class TaskerUtils {
    public static final Companion Companion = new Companion();

    private final Context context;

    public TaskerUtils(Context context) {
        this.context = context;
    }

    public boolean isScreenOn() {
        PowerManager powerManager = (PowerManager) this.context.getSystemService(Context.POWER_SERVICE);
        // A missing PowerManager counts as screen off, and isInteractive means the device is awake
        // for the user.
        return powerManager != null && powerManager.isInteractive();
    }

    public static final class Companion {
        /**
         * Completes on the screen-off broadcast, or at once when the screen is already off. The
         * receiver is registered before the check, so a change in between is not missed.
         */
        public Completable waitForScreenOff(Context context) {
            return Completable.create(emitter -> {
                BroadcastReceiver receiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context c, Intent intent) {
                        // Any broadcast ends the wait, and the intent is not inspected because the
                        // filter admits only the screen-off action.
                        emitter.onComplete();
                    }
                };
                context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_SCREEN_OFF));
                // Disposal or completion unregisters the receiver, so it does not outlive the
                // wait.
                emitter.setCancellable(() -> context.unregisterReceiver(receiver));
                if (!new TaskerUtils(context).isScreenOn())
                    emitter.onComplete();
            });
        }
    }
}
