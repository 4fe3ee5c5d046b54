/*
 * Shows a fixed screen built from the no_sd_card layout whenever the activity is created.
 */
package com.altarel.IMP.activity;

import android.app.Activity;
import android.os.Bundle;

import com.altarel.RealPlayer.R;

public class NoSDCard extends Activity {
	@Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        
        setContentView(R.layout.no_sd_card);
    }
}
