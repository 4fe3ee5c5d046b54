/*
 * Stand-in for the Android Market licensing client and its licence server (LVL LicenseChecker
 * over ILicensingService), which are not served. There is no server to confirm a licence, so
 * every check is refused: the callback always gets dontAllow(), posted later as the real client
 * answers after its server round trip.
 */
package com.android.vending.licensing;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class LicenseChecker {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public LicenseChecker(Context context) {
    }

    public void checkAccess(final LicenseCheckerCallback callback) {
        mHandler.post(new Runnable() {
            public void run() {
                callback.dontAllow();
            }
        });
    }
}
