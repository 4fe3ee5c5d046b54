/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the progress states reported to an FPXCallback.
 */
package com.ixdavan.mmid.MobileSDK;

enum GNStatusEnum {
    FINGERPRINTING
}
