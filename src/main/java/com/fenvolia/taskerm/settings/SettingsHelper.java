/*
 * Both methods return Singles built with fromCallable, so the ContentResolver work runs on
 * whatever scheduler the caller subscribes on. Each picks the Settings table from the setting's
 * SettingType, taking System for anything not Secure or Global.
 */
package com.fenvolia.taskerm.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import io.reactivex.Single;

import net.ixletro.android.taskerm.Logger;

/**
 * Reads and writes a setting in its own table.
 */
public final class SettingsHelper {
    private static final String TAG = "SettingsHelper";

    /**
     * A missing setting reads as "".
     */
    public static Single<String> read(Context context, Setting setting) {
        return Single.fromCallable(() -> {
            ContentResolver resolver = context.getContentResolver();
            String name = setting.getName();
            String value;
            switch (setting.getType()) {
                case Secure:
                    value = Settings.Secure.getString(resolver, name);
                    break;
                case Global:
                    value = Settings.Global.getString(resolver, name);
                    break;
                // With three enum values this branch is System itself; a null type fails at the
                // switch instead.
                default:
                    value = Settings.System.getString(resolver, name);
            }
            // A missing and an empty setting both give "", so callers cannot tell them apart.
            return value == null ? "" : value;
        });
    }

    /**
     * Gives false when the write is refused.
     */
    public static Single<Boolean> write(Context context, SettingWithValue setting) {
        return Single.fromCallable(() -> {
            ContentResolver resolver = context.getContentResolver();
            String name = setting.getName();
            String value = setting.getValue();
            try {
                switch (setting.getType()) {
                    case Secure:
                        return Settings.Secure.putString(resolver, name, value);
                    case Global:
                        return Settings.Global.putString(resolver, name, value);
                    default:
                        return Settings.System.putString(resolver, name, value);
                }
            } catch (SecurityException e) {
                // Writes to Secure and Global usually need a system permission; the
                // SecurityException becomes false, while putString's own false passes straight
                // through.
                Logger.warn(TAG, "write " + name, e);
                return false;
            }
        });
    }
}
