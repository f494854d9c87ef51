/*
 * Turns the screen off by launching a full-screen activity and then forcing the screen to time out
 * almost at once. turnScreenOff returns a Completable built from a task that first checks that the
 * screen is on and that system settings can be written. It then starts ActivityTurnScreenOff and
 * overwrites the timeout, stay-on and optionally brightness settings through TemporarySetting.
 * Finally it blocks until the screen is off and writes every saved value back. Each
 * TemporarySetting reads its current value when it is built, so all of them must be built before
 * any write.
 */
package com.fenvolia.taskerm.display;

import io.reactivex.Completable;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.internal.Lambda;

import com.fenvolia.taskerm.rx.RxUtil;
import com.fenvolia.taskerm.settings.Setting;
import com.fenvolia.taskerm.settings.SettingType;
import com.fenvolia.taskerm.settings.SettingWithValue;
import com.fenvolia.taskerm.settings.SettingsHelper;
import com.fenvolia.taskerm.util.ContextUtils;
import com.fenvolia.taskerm.util.IntentBuilder;
import com.fenvolia.taskerm.util.Results;
import com.fenvolia.taskerm.util.SimpleResult;
import com.fenvolia.taskerm.util.SimpleResultSuccess;
import com.fenvolia.taskerm.util.TaskerUtils;

import java.util.ArrayList;

public final class ScreenOffController {
    private final Context context;

    /**
     * Pairs a setting with the value it had when this object was built; the SettingWithValue
     * carries the temporary value to write and is later overwritten with the saved one.
     */
    public static final class TemporarySetting {
        private final Context context;
        private final String initialValue;
        private final SettingWithValue setting;

        public TemporarySetting(Context context, SettingWithValue setting) {
            this.context = context;
            this.setting = setting;
            // Blocks on the read, so the saved value reflects the setting at construction time,
            // before writeTemporaryValue changes it.
            this.initialValue = SettingsHelper.read(this.context, this.setting).blockingGet();
        }

        /**
         * Writes the temporary value held by the setting and returns the write result.
         */
        public final Boolean writeTemporaryValue() {
            return SettingsHelper.write(this.context, this.setting).blockingGet();
        }

        /**
         * Puts the saved value back into the shared SettingWithValue and then writes it, so after
         * this call writeTemporaryValue would write the original value rather than the temporary
         * one.
         */
        public final Boolean restoreInitialValue() {
            this.setting.setValue(this.initialValue);
            return SettingsHelper.write(this.context, this.setting).blockingGet();
        }
    }

    public ScreenOffController(Context context) {
        this.context = context;
    }

    public final Context getContext() {
        return this.context;
    }

    @TargetApi(Build.VERSION_CODES.M)
    public final SimpleResult checkWriteSettings() {
        try {
            // Writing the current value back only succeeds with permission to modify system settings
            SystemSettings.putSystemInt(this.context, "screen_off_timeout", SystemSettings.getSystemInt(this.context, "screen_off_timeout"));
            return new SimpleResultSuccess();
        } catch (Throwable th) {
            return Results.error("No permission to modify system settings");
        }
    }

    /**
     * lowerBrightness decides whether brightness also drops to 0 while waiting; the work runs
     * through RxUtil.fromFunction wrapping TurnScreenOffTask.
     */
    public final Completable turnScreenOff(final boolean lowerBrightness) {
        final class TurnScreenOffTask extends Lambda implements Function0 {
            @Override
            public Object invoke() {
                turnOff();
                return Unit.INSTANCE;
            }

            public final void turnOff() {
                // If the screen is already off, returning here changes no setting and starts no
                // activity.
                if (!new TaskerUtils(ScreenOffController.this.getContext()).isScreenOn()) {
                    return;
                }
                // Without write access none of the temporary settings could be written, so the
                // task stops before touching anything.
                if (!ScreenOffController.this.checkWriteSettings().isSuccess()) {
                    return;
                }
                Setting stayOnSetting = new Setting(SettingType.Global, "stay_on_while_plugged_in", false, 0, 0, 28, null);
                String stayOnValue = SettingsHelper.read(ScreenOffController.this.getContext(), stayOnSetting).blockingGet();
                // NO_HISTORY drops the activity once it is left, EXCLUDE_FROM_RECENTS keeps it out
                // of the recents list, and NO_ANIMATION skips the opening transition.
                IntentBuilder intent = new IntentBuilder(ScreenOffController.this.getContext(), ActivityTurnScreenOff.class, null, 4, null).withFlags(
                        Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS | Intent.FLAG_ACTIVITY_NO_ANIMATION);
                // The activity is started before any setting changes and closes itself once the
                // screen goes off.
                ContextUtils.startActivity(ScreenOffController.this.getContext(), intent);
                // Settings changed only until the screen is off, then restored
                ArrayList<TemporarySetting> list = new ArrayList<>();
                if (lowerBrightness) {
                    list.add(new TemporarySetting(ScreenOffController.this.getContext(), new SettingWithValue(SettingType.System, "screen_brightness", "0", false, 0, 0, 48, null)));
                }
                // screen_off_timeout is in milliseconds, so 1000 makes the device time out after
                // about one second without input.
                list.add(new TemporarySetting(ScreenOffController.this.getContext(), new SettingWithValue(SettingType.System, "screen_off_timeout", "1000", false, 0, 0, 48, null)));
                // Reuses the Global stay_on_while_plugged_in setting with 0, so a charging device
                // does not keep the screen on and block the short timeout.
                list.add(new TemporarySetting(ScreenOffController.this.getContext(), new SettingWithValue(stayOnSetting, "0")));
                // Writes start only after every TemporarySetting is built, so each saved value is
                // the original one and never another entry's temporary value.
                for (TemporarySetting temporarySetting : list) {
                    temporarySetting.writeTemporaryValue();
                }
                try {
                    // Blocks the thread running this task until the screen is off or the wait
                    // fails.
                    TaskerUtils.Companion.waitForScreenOff(ScreenOffController.this.getContext()).blockingAwait();
                } finally {
                    // Inside finally, so the saved values are written back even when the wait
                    // throws; the write results are ignored.
                    for (TemporarySetting temporarySetting : list) {
                        temporarySetting.restoreInitialValue();
                    }
                }
            }

            TurnScreenOffTask() {
                super(0);
            }
        }
        return RxUtil.fromFunction(new TurnScreenOffTask());
    }
}
