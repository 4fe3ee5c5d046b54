/*
 * Reacts to three broadcast actions. Wifi state changes and background data setting changes are
 * only logged. A connectivity change records in mState whether any network is available. When a
 * network is available and the auto download preference allows it, the receiver asks DMUtils to
 * start the download service. The network info extras from that broadcast are kept in fields and
 * logged.
 */
package com.altarel.streaming;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.preference.PreferenceManager;

import com.altarel.util.Log;

/**
 * Receiver which processes wifi state and connectivity events. When a network connection becomes
 * available and auto download is enabled, the app tries to start DMService.
 */
public class RPDMBroadcastReceiver extends BroadcastReceiver {

    private static final String                                TAG                 = "RP-DMBroadcastReceiver";

    /**
     * Placeholder written to the log when the broadcast carries no info for the other network.
     */
    private static final String                                NONE                = "[none]";

    private NetworkInfo   mNetworkInfo;                // the most recent notice
    private NetworkInfo   mOtherNetworkInfo;           // the other network's notice
    /**
     * Set only by connectivity broadcasts, to CONNECTED or DISCONNECTED; it stays null until the
     * first one arrives.
     */
    private NetworkInfo.State mState;                  // internal state

    public RPDMBroadcastReceiver() {
        super();
    }


    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action.equals(WifiManager.WIFI_STATE_CHANGED_ACTION)) {
            Log.d(TAG, "WIFI_STATE_CHANGED_ACTION");

            WifiManager wifiManager = ((WifiManager) context.getSystemService(Context.WIFI_SERVICE));
            // DISABLING, ENABLING and UNKNOWN all fall into the final intermediate branch.
            int wifiState = wifiManager.getWifiState();
            if (wifiState == WifiManager.WIFI_STATE_DISABLED) {
                Log.d(TAG, "Wifi Disabled");
            } else if (wifiState == WifiManager.WIFI_STATE_ENABLED) {
                Log.d(TAG, "Wifi Enabled");
            } else {
                Log.d(TAG, "Wifi state Intermediate");
            }
        } else if (action.equals(ConnectivityManager.ACTION_BACKGROUND_DATA_SETTING_CHANGED)) {
            Log.d(TAG, "ACTION_BACKGROUND_DATA_SETTING_CHANGED");
        } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
            Log.d(TAG, "CONNECTIVITY_ACTION");
            // A missing extra defaults to false, so that broadcast is treated as connected and can
            // start the service.
            boolean noConnectivity = intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false);
            if (noConnectivity) {
                mState = NetworkInfo.State.DISCONNECTED;
                Log.d(TAG, "Not Connected, (disabled-Stop the service if its running)");
            } else {
                mState = NetworkInfo.State.CONNECTED;
                Log.d(TAG, "Connected, Start the service if its required");
                // The default of true means auto download stays on until the user turns it off;
                // the string tags the start request for DMUtils.
                if (PreferenceManager.getDefaultSharedPreferences(context).getBoolean("pref_dmgr_autoDownload_key", true)) {
                    DMUtils.startDMService(context, "wifibroadcast", true);
                } else {
                    Log.d(TAG, "Not Sending the wifi intent as autoDownload set to false");
                }
            }
            // These extras are read after the start decision and only feed the log, so they never
            // change whether the service starts.
            mNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_NETWORK_INFO);
            mOtherNetworkInfo = (NetworkInfo) intent.getParcelableExtra(ConnectivityManager.EXTRA_OTHER_NETWORK_INFO);
            intent.getStringExtra(ConnectivityManager.EXTRA_REASON);
            intent.getBooleanExtra(ConnectivityManager.EXTRA_IS_FAILOVER, false);
            // Because of the parentheses, the noConn value appears in the log only when other
            // network info is present.
            Log.d(TAG, "onReceive(): mNetworkInfo=" + mNetworkInfo + " mOtherNetworkInfo = " + (mOtherNetworkInfo == null ? NONE : mOtherNetworkInfo +
            " noConn=" + noConnectivity) + " mState=" + mState.toString());
        }
    }

}
