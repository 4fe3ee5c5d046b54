/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the base of the responses, holding the status the web service gave.
 */
package com.ixdavan.mmid.MobileSDK;

public class GNResponse {
    private final String responseStatus;

    GNResponse(String responseStatus) {
        this.responseStatus = responseStatus;
    }
}
