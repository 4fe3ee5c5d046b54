/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * receives the answer of a web service post.
 */
package com.ixdavan.mmid.MobileSDK;

interface GNPostHandler {
    void postResult(String result, int httpStatusCode, String errorMsg);
}
