/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the cover art of a response, here the picture embedded in the file.
 */
package com.ixdavan.mmid.MobileSDK;

public class GNCoverArt {
    private final byte[] data;

    GNCoverArt(byte[] data) {
        this.data = data;
    }

    public byte[] getData() {
        return data;
    }
}
