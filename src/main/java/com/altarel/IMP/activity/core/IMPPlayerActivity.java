package com.altarel.IMP.activity.core;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

/**
 * Only one player activity stays open. Each new one broadcasts PLAYER_DECLARE, and every
 * registered one whose handle is not the current one finishes itself.
 */
public class IMPPlayerActivity extends IMPActivity {
    private static final String PLAYER_DECLARE = "com.altarel.IMP.player.declare";
    /**
     * This is static, so it is shared by all player activities in the process, and the latest
     * onCreate wins.
     */
    private static String CurrentPlayerHandle = "";

    private PlayerActivityRegistration mRegistration;

    @Override
    protected void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        String handle = getPlayerHandle();
        // The handle is set before the broadcast goes out, so receivers compare against the new
        // player's handle.
        CurrentPlayerHandle = handle;
        
        Intent intent = new Intent(PLAYER_DECLARE);
        sendBroadcast(intent);
        // Broadcast delivery is asynchronous, so this activity may receive its own declaration.
        // Its matching handle keeps it open.
        mRegistration = new PlayerActivityRegistration(this, handle);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        if(mRegistration != null) {
            mRegistration.destroy();
        }
    }
    
    /**
     * Returns the value used by the PlayerActivityRegistration to determine whether this
     * Activity is the current player.
     */
    protected String getPlayerHandle() {
        // Object.toString includes the identity hash code, so separate instances normally get
        // separate handles.
        return this.toString();
    }
    
    /***
     * Class used to help this PlayerActivity communicate with the other
     * PlayerActivities.  When a new PlayerActivity opens, any other
     * already active one is closed.
     */
    public static class PlayerActivityRegistration {
        private Activity mActivity;
        private String mHandle;

        public PlayerActivityRegistration(Activity activity) {
            construct(activity, "");
        }

        public PlayerActivityRegistration(Activity activity, String handle) {
            construct(activity, handle);
        }

        private void construct(Activity activity, String handle) {
            mActivity = activity;
            mHandle = handle;
            IntentFilter filter = new IntentFilter(PLAYER_DECLARE);
            // catch broadcasts so we don't play 2 players simultaniously
            activity.registerReceiver(mReceiver, filter);
        }

        public void destroy() {
            mActivity.unregisterReceiver(mReceiver);
        }

        private BroadcastReceiver mReceiver = new BroadcastReceiver() {
            public void onReceive(Context context, android.content.Intent intent) {
                // The handles are compared as plain text. A
                // null handle always finishes the activity.
                if(mHandle == null || !mHandle.equals(CurrentPlayerHandle))
                    mActivity.finish();
            }
        };    
    }
}
