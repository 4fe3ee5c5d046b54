/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * receives the debug messages and progress of the fingerprinter and the web service.
 */
package com.ixdavan.mmid.MobileSDK;

interface FPXCallback {
    void fpxDebugMsg(String msg);

    void fpxStatusUpdate(GNStatusEnum status, String message, int percent);
}
