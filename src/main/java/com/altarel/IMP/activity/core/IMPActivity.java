package com.altarel.IMP.activity.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.Window;

import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

/**
 * The base class for all the IMP Activity classes.
 * Provides SDCard and network status listeners, and simplifies the networ/SDCard status checks.
 */
public abstract class IMPActivity extends Activity implements IMPBase {
    private static final String TAG = "RP-IMPActivity";

    /**
     * Both flags are overwritten in onCreate. The true defaults only hold before that.
     */
    private boolean mSDMounted = true;
    private boolean mNetworkConnected = true;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        // requestWindowFeature has to run before setContentView, so subclasses must call
        // super.onCreate before setting their content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // get sdcard and network status
        mSDMounted = IMPUtil.sdcardExists();

        // This is an initial read only. No change callbacks fire for the starting state.
        mNetworkConnected = IMPUtil.checkNetworkConnection(this, false);

        // register for sdcard and network status changes
        registerMainListener();

        // register listeners for generic broadcasts
        registerGenericListener();
    }

    protected boolean isSDMounted() {
        return mSDMounted;
    }

    protected boolean isNetworkConnected() {
        return mNetworkConnected;
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy unregistering listeners");
        // Both receivers are registered in every onCreate, so each is unregistered exactly once
        // here. Unregistering a receiver that is not registered throws IllegalArgumentException.
        unregisterReceiver(mMainListener);
        unregisterReceiver(mGenericListener);

        super.onDestroy();
    }

    /***
     * Checks whether a connection to the network is available; does NOT trigger any actions
     * indicating when/whether changes did occur; intended to be used to get the initial
     * networking connectivity state
     */
    protected void checkNetworkConnectivity() {
        mNetworkConnected = IMPUtil.checkNetworkConnection(this, false);
    }

    /***
     * Checks whether a connection to the network is available; triggers actions indicating
     * when/whether changes did occur; intended to be used to update the current networking state
     */
    protected void checkNetworkConnectivityWithChangeActions() {
        // Callbacks fire only on a transition. Repeated calls with an unchanged state do nothing.
        boolean networkConnected = IMPUtil.checkNetworkConnection(this, false);

        if(networkConnected && !mNetworkConnected) {
            mNetworkConnected = true;
            onNetworkConnected();
        }
        else if(!networkConnected && mNetworkConnected) {
            mNetworkConnected = false;
            onNetworkDisconnected();
        }
    }

    /***
     * Checks whether the SDCard is mounted; triggers actions indicating when/whether changes did
     * occur; intended to be used to update the current SDCard mount state
     * @return  <code>true</code> if any state change did occur; <code>false</code> otherwise
     */
    protected boolean checkSDCardStateWithChangeActions() {
        // This follows the same transition rule as the network check. The return value lets
        // callers act only when the mount state really flipped.
        boolean sdcardMounted =  IMPUtil.sdcardExists();
        boolean stateChanged = false;

        if(sdcardMounted && !mSDMounted) {
            mSDMounted = true;
            stateChanged = true;
            onSDCardMounted();
        }
        else if(!sdcardMounted && mSDMounted) {
            mSDMounted = false;
            stateChanged = true;
            onSDCardUnmounted();
        }

        Log.d(TAG, "checkSDCardStateWithChangeActions returns " + stateChanged);
        return stateChanged;
    }

    /***
     * Triggered when the network availability is true; override to implement any site specific
     * procedures
     */
    protected void onNetworkConnected() { }

    /***
     * Triggered when the network availability is false; override to implement any site specific
     * procedures
     */
    protected void onNetworkDisconnected() { }

    /***
     * Triggered when the SDCard state is mounted; override to implement any site specific
     * procedures
     */
    protected void onSDCardMounted() { }

    /***
     * Triggered when the SDCard state is unmounted; override to implement any site specific
     * procedures
     */
    protected void onSDCardUnmounted() { }

    /***
     * Triggered when media scanning starts; override to implement any site specific
     * procedures
     */
    protected void onMediaScanning() { }

    /***
     * Triggered when media scanning finishes; override to implement any site specific
     * procedures
     */
    protected void onMediaScanned() { }

    /***
     * Listener for notifications (delivered as broadcasts) of SDCard status changes
     */
    private BroadcastReceiver mMainListener = new BroadcastReceiver() {
         @Override
         public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Log.v(TAG, "SDCARD mMainListener onReceive action=" + action);

            // A finished media scan counts as the mount signal, and it fires on every finished
            // scan even if the card was already mounted. The flag is set after the callback, so
            // onSDCardMounted still sees the previous isSDMounted() value.
            if( Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action) ) {
                onSDCardMounted();
                mSDMounted = true;
            }
            else if ((Intent.ACTION_MEDIA_EJECT.equals(action) || Intent.ACTION_MEDIA_UNMOUNTED.equals(action)) &&
                      mSDMounted) {
                mSDMounted = false;
                onSDCardUnmounted();
            }
        }
    };

    /***
     * Listener for notifications (delivered as broadcasts) of network connectivity and
     * media scanning events
     */
    private BroadcastReceiver mGenericListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            Log.v(TAG, "mGenericListener, action=" + action);

            // Connectivity is rechecked here rather than read from the broadcast, and callbacks
            // run only when the result differs from the stored state.
            if ("com.altarel.RealPlayer.connectivityChanged".equals(action)) {
                boolean connected = IMPUtil.checkNetworkConnection(IMPActivity.this, false);
                if (connected != mNetworkConnected) {
                    if (connected) {
                        mNetworkConnected = true;
                        onNetworkConnected();
                    }
                    else {
                        mNetworkConnected = false;
                        onNetworkDisconnected();
                    }
                }
            } else if ("com.altarel.RealPlayer.mediascanning".equals(action)) {
                onMediaScanning();
            } else if ("com.altarel.RealPlayer.mediascanned".equals(action)) {
                onMediaScanned();
            }
        }
    };

    private void registerGenericListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.altarel.RealPlayer.connectivityChanged");
        filter.addAction("com.altarel.RealPlayer.mediascanning");
        filter.addAction("com.altarel.RealPlayer.mediascanned");

        registerReceiver(mGenericListener, new IntentFilter(filter));
    }

    private void registerMainListener() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
        filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        filter.addAction(Intent.ACTION_MEDIA_EJECT);
        filter.addAction("com.altarel.RealPlayer.connectivityChanged");
        // Media broadcasts carry a file: URI. A filter with a data scheme only matches intents
        // whose data uses that scheme.
        filter.addDataScheme("file");

        registerReceiver(mMainListener, new IntentFilter(filter));
    }
}
