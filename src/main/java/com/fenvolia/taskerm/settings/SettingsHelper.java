package com.fenvolia.taskerm.settings;

import android.content.ContentResolver;
import android.content.Context;
import android.provider.Settings;

import io.reactivex.Single;

/**
 * Reads and writes a setting in its own table.
 */
public final class SettingsHelper {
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
                default:
                    value = Settings.System.getString(resolver, name);
            }
            return value == null ? "" : value;
        });
    }
}
