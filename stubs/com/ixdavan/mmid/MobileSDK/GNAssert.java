/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the SDK's assertion; a failed one is a runtime error.
 */
package com.ixdavan.mmid.MobileSDK;

final class GNAssert {
    private GNAssert() {
    }

    static void Assert(boolean condition, String message) {
        if (!condition) {
            throw new RuntimeException("GNAssert: " + message);
        }
    }
}
