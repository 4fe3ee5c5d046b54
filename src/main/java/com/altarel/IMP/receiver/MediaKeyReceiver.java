/*
 * Turns headset-unplug and media-button broadcasts into command intents started on
 * MediaPlaybackService. A noisy-audio broadcast sends "pause". A mapped media key sends its
 * command once per press. Static fields record whether the key is already down, so auto-repeated
 * down events are dropped until an up event arrives. After any mapped key on API level 5 or
 * higher, a nested helper aborts an ordered broadcast so later receivers do not also act on the
 * key.
 */
package com.altarel.IMP.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;

import com.altarel.IMP.MediaPlaybackService;
import com.altarel.IMP.home.Home;

/**
 * Broadcast receiver that handles intents that occur in the background:
 * 	1. Media button headset events
 */

public class MediaKeyReceiver extends BroadcastReceiver {

	/**
	 * Debug lines below are built only when Log.isLoggable reports DEBUG enabled for this tag.
	 */
	private final String LOGTAG = "RP-MediaKeyReceiver";
	
	/**
	 * The what code of the long-press message; every key-up of a mapped key removes any pending
	 * message with this code.
	 */
	private static final int MSG_LONGPRESS_TIMEOUT = 1;
	private static final int LONG_PRESS_DELAY = 1000;
	
    // Feature flag for headset-hook double-click handling (disabled)
    private static final boolean bEnableHeadsetHookDoubleClick = false;
    // Feature flag for headset-hook long-press handling (disabled)
    private static final boolean bEnableHeadsetHookLongPress = false;
    /**
     * Event time of the last down event that sent a command; in this class it is read only by the
     * debug log.
     */
    private static long mLastClickTime = 0;
    /**
     * True from a forwarded down event until the next up event of any mapped key; static so it
     * persists across receiver instances.
     */
    private static boolean mDown = false;
    /**
     * Cleared on each new press and set once the timeout has opened the Home activity.
     */
    private static boolean mLaunched = false;

    /**
     * The no-argument Handler binds to the looper of the thread that initializes this class.
     */
    private static Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_LONGPRESS_TIMEOUT:
                    // A timeout message whose obj is a Context opens Home as a launcher entry in a
                    // new task, at most once until the next press resets mLaunched.
                    if (!mLaunched) {
                        Context context = (Context)msg.obj;
                        Intent i = new Intent(context, Home.class);
                        i.setAction(Intent.ACTION_MAIN);
                        i.addCategory(Intent.CATEGORY_LAUNCHER);
                        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                                | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
                        context.startActivity(i);
                        mLaunched = true;
                    }
                    break;
            }
        }
    };

    @Override
	public void onReceive(Context context, Intent intent) {
    	
		String action = intent.getAction();

		if (action.equals(AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
			// Pause playback
			sendCommand(context, "pause");
		} 
		else if (action.equals(Intent.ACTION_MEDIA_BUTTON)) {
            // A media-button intent without a KeyEvent extra is ignored.
            KeyEvent event = (KeyEvent)intent.getParcelableExtra(Intent.EXTRA_KEY_EVENT);
            if (event == null) {
            	return;
            }
            String cmd = null;
            int keyCode = event.getKeyCode();
            int keyAction = event.getAction();
            long eventtime = event.getEventTime();
            // Headset hook and play/pause share the toggle command, and stop maps to pause; any
            // other key leaves cmd null and is only logged.
            switch (keyCode) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    cmd = "KEYtogglepause";
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    cmd = "KEYnext";
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    cmd = "KEYprev";
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    cmd = "KEYpause";
                    break;
            }
            if (Log.isLoggable(LOGTAG, Log.DEBUG)) {
	            StringBuilder showLog = new StringBuilder();
	            showLog.append(((cmd == null) ? "Code: " : cmd)).append(" (").append(keyCode).append(")");
	            showLog.append("    Action: ").append(keyAction);
	            showLog.append("    Time: ").append(eventtime).append(" (").append(mLastClickTime).append(")");
	            showLog.append("  Previously ").append(mDown ? "down" : "up").append(", ").append(mLaunched ? "" : "not ").append(" launched");
	            Log.d(LOGTAG, showLog.toString());
            }

            if (cmd != null) {
                // Example: a down at t=100 sends the command and sets mDown; a repeat down at
                // t=600 while the key is held is dropped; the up event clears mDown, so the next
                // press sends again.
                if (keyAction == KeyEvent.ACTION_DOWN) {
                    if (!mDown) {
                        sendCommand(context, cmd);
                        mLastClickTime = eventtime;
                        mLaunched = false;
                        mDown = true;
                    }
                }
                else {
                    // Any up event, even one with no prior down, cancels a pending long-press
                    // timeout.
                    mHandler.removeMessages(MSG_LONGPRESS_TIMEOUT);
                    mDown = false;
                }

                // the receiver may not be able to get an ordered broadcast, and may crash if isOrderedBroadcast()
                // was called and not supported.
                try {
                    // Build.VERSION.SDK is the API level as a string; below 5 the broadcast is
                    // left to continue.
                    if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
                        MediaKeyReceiverHelper.handleOrderedBroadcast(this);
                    }
                }
                catch (NoSuchMethodError e) {
                    Log.w(LOGTAG, "isOrderedBroadcast not supported.");
                }
            }
		}
	}
    
    /**
     * Send application-defined command to the Media Service
     */
    
	private void sendCommand(Context context, String command) {
        // The command travels as the action of an explicit intent, and startService creates the
        // service if needed before delivering it.
        Intent i = new Intent(context, MediaPlaybackService.class);
        i.setAction(command);
        context.startService(i);
	}

    /**
     * Inner helper class to prevent VerifyError on older OS versions
     */
    
    static class MediaKeyReceiverHelper {
        /**
         * Aborts only ordered deliveries, which stops receivers of lower priority from also
         * getting the key.
         */
        public static void handleOrderedBroadcast(MediaKeyReceiver receiver) {
            if ( receiver.isOrderedBroadcast() ) {
                receiver.abortBroadcast();
            }        	
        }
    }
    
} // END class MediaKeyReceiver
