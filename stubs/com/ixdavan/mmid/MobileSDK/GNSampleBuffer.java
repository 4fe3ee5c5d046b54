/*
 * Stand-in for the Ixdavan music-ID SDK (com.ixdavan.mmid.MobileSDK), which is not served:
 * a buffer of PCM samples with their format.
 */
package com.ixdavan.mmid.MobileSDK;

class GNSampleBuffer {
    byte[] samples;
    int sampleRate;
    int numChannels;
    int bytesPerSample;

    int getBytesPerSample() {
        return bytesPerSample;
    }

    int getSampleRate() {
        return sampleRate;
    }

    int getNumChannels() {
        return numChannels;
    }
}
