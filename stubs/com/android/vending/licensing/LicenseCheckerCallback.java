/*
 * Stand-in for the Android Market licensing client's callback (LVL LicenseCheckerCallback),
 * which is not served.
 */
package com.android.vending.licensing;

public interface LicenseCheckerCallback {

    void allow();

    void dontAllow();
}
