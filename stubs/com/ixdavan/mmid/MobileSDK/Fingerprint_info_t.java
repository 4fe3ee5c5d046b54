/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * the audio format handed to the native fingerprinter.
 */
package com.ixdavan.mmid.MobileSDK;

class Fingerprint_info_t {
    public String alg_name;
    public String alg_version;
    public int sample_rate;
    public int channels;
    public int encoding;
}
