/*
 * Stand-in for the Nexage ads SDK's base ad view (com.nexage.android.NexageBaseAdView), which is
 * not served. It holds no ad: the ad server can't be reached from here.
 */
package com.nexage.android;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class NexageBaseAdView extends FrameLayout {

    public NexageBaseAdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
