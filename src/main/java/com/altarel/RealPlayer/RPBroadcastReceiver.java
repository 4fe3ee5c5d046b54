/*
 * Routes selected system and app broadcasts to MediaScannerService, starting the service with the
 * broadcast's own action so it can tell why it was started. Boot completion and the app's
 * first-launch and full-scan actions always start it. A media-scanner-finished broadcast starts it
 * only when the scanned location is the external storage directory. Each branch logs whether
 * startService found the service.
 */
package com.altarel.RealPlayer;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

public class RPBroadcastReceiver extends BroadcastReceiver
{
	private static final String TAG = "RP-BroadcastReceiver";	
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		final String action = intent.getAction();
		Intent i;
		LogEngine.i(TAG, action);
				
		if(action.equals("android.intent.action.BOOT_COMPLETED"))
		{
			LogEngine.d(TAG, "ACTION_BOOT_COMPLETED");
			i = new Intent(context, MediaScannerService.class);
			// Copies the received action onto the service intent so the service can branch on the
			// trigger.
			i.setAction(action);
			ComponentName cn = context.startService(i);
			// startService returns null when the service cannot be found.
			if (cn == null) {
				LogEngine.d(TAG, "Can't start MediaScanner service");
			} else {
				LogEngine.d(TAG, "MediaScanner service started");
			}
		}
		else if(action.equals("android.intent.action.MEDIA_SCANNER_FINISHED"))
		{
			final String scan_dir = intent.getDataString();
			if (scan_dir.equals("file://" + DataStore.EXTERNAL_STORAGE_DIR)) {
				LogEngine.d(TAG, "file://" + DataStore.EXTERNAL_STORAGE_DIR);
				
				i = new Intent(context, MediaScannerService.class);
				i.setAction(action);
				ComponentName cn = context.startService(i);
				if (cn == null) {
					LogEngine.d(TAG, "Can't start MediaScanner service");
				} else {
					LogEngine.d(TAG, "MediaScanner service started");
				}
			}
		}
		
		else if (action.equals("com.altarel.RealPlayer.appfirstlaunch") || 
				action.equals("com.altarel.RealPlayer.fullmediascan")) {
			// The full-scan action is the one RealActivity broadcasts when media metadata is
			// stale.
			LogEngine.d(TAG, action);
			i = new Intent(context, MediaScannerService.class);
			i.setAction(action);
			ComponentName cn = context.startService(i);
			if (cn == null) {
				LogEngine.d(TAG, "Can't start MediaScanner service");
			} else {
				LogEngine.d(TAG, "MediaScanner service started");
			}
		}
	}
}
