package net.ixletro.android.taskerm;

import android.os.Bundle;

/**
 * Reads the list of variable names a plugin action keeps in its configuration bundle.
 */
public final class CastUtil {
    public static final String KEY_VARIABLES = "net.ixletro.android.tasker.RELEVANT_VARIABLES";

    /**
     * Never null: a missing bundle or list gives an empty array.
     */
    public static String[] castArray(Bundle bundle) {
        String[] names = bundle == null ? null : bundle.getStringArray(KEY_VARIABLES);
        return names == null ? new String[0] : names;
    }
}
