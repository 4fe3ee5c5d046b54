/*
 * Shows the static no_sd_card layout and does nothing else.
 */
package com.altarel.RealPlayer;

import android.app.Activity;
import android.os.Bundle;

public class NoSDCard extends Activity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.no_sd_card);
	}
}
