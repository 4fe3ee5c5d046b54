package com.altarel.IMP.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives stuff it wants to rebroadcast like connectivity changes.
 */

public class ConnectivityReceiver extends BroadcastReceiver {

	public static final String CONNECTIVITY_CHANGED = "com.altarel.RealPlayer.connectivityChanged";

	@Override
	public void onReceive(Context context, Intent i) {
		// Rebroadcasts every received intent as this one app action, so listeners only need to
		// register for CONNECTIVITY_CHANGED.
		context.sendBroadcast(new Intent(CONNECTIVITY_CHANGED));
	}
} // END class ConnectivityReceiver
