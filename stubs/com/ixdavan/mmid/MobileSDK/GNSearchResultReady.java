/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the callback of a search, called on the main thread.
 */
package com.ixdavan.mmid.MobileSDK;

public interface GNSearchResultReady {
    void GNResultReady(GNSearchResult result);
}
