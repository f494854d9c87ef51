/*
 * Thin wrappers over integer access to Settings.System through the context's ContentResolver.
 * putSystemInt returns whether putInt stored the value, and getSystemInt throws
 * SettingNotFoundException when the key is absent or its value is not an integer.
 */
package com.fenvolia.taskerm.display;

import android.content.Context;
import android.provider.Settings;

public final class SystemSettings {
    public static final boolean putSystemInt(Context context, String key, int value) {
        return writeSystemSetting(context, key, value);
    }

    private static final boolean writeSystemSetting(Context context, String key, int value) {
        return Settings.System.putInt(context.getContentResolver(), key, value);
    }

    public static final int getSystemInt(Context context, String setting) throws Settings.SettingNotFoundException {
        return Settings.System.getInt(context.getContentResolver(), setting);
    }
}
