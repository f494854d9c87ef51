/*
 * Stand-in for the Google Play Licensing library's LicenseChecker
 * (com.google.android.vending.licensing), which no package registry serves and whose licence
 * server can't be reached here. It always refuses: every check takes the "don't allow" path
 * with the library's NOT_LICENSED policy code.
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context) {
    }

    public void checkAccess(e_2 callback) {
        callback.a(NOT_LICENSED, null);
    }
}
