/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * a descriptor (genre, mood, tempo...) of a response. The tag-based search fills none, so only
 * the type is used.
 */
package com.ixdavan.mmid.MobileSDK;

public class GNDescriptor {
}
