package com.altarel.IMP.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;

import com.altarel.IMP.MediaScannerService;

/**
 * RPBroadcastReceiver defines its own intent broadcast receiver.
 * It launches the MediaScanner service on reception of particular intents.
 *
 */
public class RPBroadcastReceiver extends BroadcastReceiver {

	private static final String TAG = "RP-BroadcastReceiver";  

	/**
	 * onReceive defines what to do when the particular intents are received.
	 * @param context
	 * @param intent
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		Log.d(TAG, "RPBroadcastReceive::onReceive("+context.toString()+","+action+")");

		// inspect if the intent is (an intended)-boot-complete message
		if (action.equals("android.intent.action.BOOT_COMPLETED")) {
			Log.d(TAG, "ACTION_BOOT_COMPLETED");

			// start media scanner service
			Intent msIntent = new Intent(context, MediaScannerService.class);
			msIntent.setAction(action);

			if (context.startService(msIntent) == null) {
				Log.d(TAG, "Can't start MediaScanner service");
			}
			else {
				Log.d(TAG, "MediaScanner service started");
			}
		}
		else if (action.equals("com.altarel.RealPlayer.appfirstlaunch") ||
				action.equals("com.altarel.RealPlayer.scanvideo")) {
			Log.d(TAG, action);

			// start media scanner service
			Intent msIntent = new Intent(context, MediaScannerService.class);
			msIntent.setAction(action);

			// set URI/type of fired intent.
			Uri uri = intent.getData();
			String type = intent.getType();
			if(uri != null && type != null) {
				msIntent.setDataAndType(uri, type);
			}

			if (context.startService(msIntent) == null) {
				Log.e(TAG, "Can't start MediaScanner service");
			}
			else {
				Log.d(TAG, "MediaScanner service started");
			}
		}
	}
}
