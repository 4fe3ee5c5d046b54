/*
 * Stand-in for the Nexage ads SDK's ad listener (com.nexage.android.NexageListener), which is
 * not served.
 */
package com.nexage.android;

public interface NexageListener {

    void onReceiveAd(NexageBaseAdView adView);

    void onFailedToReceiveAd(NexageBaseAdView adView);
}
