// Stands in for Google Play Licensing (LVL)'s LicenseChecker together with the licence server:
// this server never grants a licence, so every check ends in dontAllow(NOT_LICENSED).
package com.google.android.vending.licensing;

import android.content.Context;

public class LicenseChecker {
    /** Policy.NOT_LICENSED */
    private static final int NOT_LICENSED = 0x0231;

    public LicenseChecker(Context context, m policy, String encodedPublicKey) {
    }

    public synchronized void checkAccess(LicenseCheckerCallback callback) {
        callback.dontAllow(NOT_LICENSED);
    }

    public synchronized void onDestroy() {
    }
}
