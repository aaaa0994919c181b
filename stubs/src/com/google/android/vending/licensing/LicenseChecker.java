/*
 * Stand-in for the Google Play licence server, which is not here. A key app's purchase is verified
 * through it; this stand-in always refuses: every check answers "not licensed".
 */
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    public static final int NOT_LICENSED = 0x0231;
    public static final int RETRY = 0x0123;

    public LicenseChecker(Context context, String packageName) {
    }

    public void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }
}
