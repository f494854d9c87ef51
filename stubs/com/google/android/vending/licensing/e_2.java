/*
 * Stand-in for the Google Play Licensing library's checker callback (LicenseCheckerCallback of
 * com.google.android.vending.licensing), under the short name the app's code uses. The library is
 * not served by any package registry.
 */
package com.google.android.vending.licensing;

public interface e_2 {
    /** Allow: the server says the app is licensed. */
    void a(int reason);

    /** Don't allow, with the library's message (may be null). */
    void a(int reason, String message);

    /** Application error: the check could not be made. */
    void b(int errorCode);
}
