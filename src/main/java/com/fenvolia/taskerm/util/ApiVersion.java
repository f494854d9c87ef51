/*
 * Tells whether the device runs Android 8.0 (API 26) or later.
 */
package com.fenvolia.taskerm.util;

import android.os.Build;

public final class ApiVersion {
    public static boolean atLeastOreo() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O;
    }
}
