/*
 * Stand-in for the Nexage ads SDK's ad view (com.nexage.android.NexageAdView, used in layout
 * XML), which is not served. There is no ad server, so every ad request (rollover) fails: the
 * listener is told onFailedToReceiveAd, posted as a network answer would be, and the view stays
 * empty.
 */
package com.nexage.android;

import android.content.Context;
import android.util.AttributeSet;

public class NexageAdView extends NexageBaseAdView {

    private String mPosition;
    private int mRefreshInterval;
    private NexageListener mListener;

    public NexageAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPosition(String position) {
        mPosition = position;
    }

    /** Milliseconds between ad refreshes, 0 for none. */
    public void setRefreshInterval(int refreshInterval) {
        mRefreshInterval = refreshInterval;
    }

    public void setListener(NexageListener listener) {
        mListener = listener;
    }

    public void rollover() {
        post(new Runnable() {
            public void run() {
                if (mListener != null) {
                    mListener.onFailedToReceiveAd(NexageAdView.this);
                }
            }
        });
    }
}
