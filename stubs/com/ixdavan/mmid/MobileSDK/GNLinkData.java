/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the link data of a response. The tag-based search fills none, so only the type is used.
 */
package com.ixdavan.mmid.MobileSDK;

public class GNLinkData {
}
