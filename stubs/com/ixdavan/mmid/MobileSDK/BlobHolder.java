/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * holds a byte array filled by the native fingerprinter and decoder.
 */
package com.ixdavan.mmid.MobileSDK;

class BlobHolder {
    public byte[] blob;
}
