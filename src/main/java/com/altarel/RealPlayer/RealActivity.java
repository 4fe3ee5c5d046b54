/*
 * Serves as the base activity for the player's screens and handles shared storage, media-scan and
 * music-service setup. onCreate watches for SD-card removal. If storage is unmounted at creation
 * or later, it runs doSDCardUnavailableWork, which by default closes the screen and opens
 * NoSDCard. With storage mounted, it routes the volume keys to music, gets the shared DataStore
 * and, when the EULA is accepted, no scan is running and metadata is stale, broadcasts a full
 * media-scan request. From onStart to onStop it stays bound to the music service and forwards
 * connect and disconnect events to subclass hooks.
 */
package com.altarel.RealPlayer;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;

public abstract class RealActivity extends Activity
{
	/**
	 * Stays null when storage was not mounted at creation.
	 */
	protected DataStore mDataStore;	
	private static String TAG = "RP-RealActivity"; //LogTag
	
	/**
	 * The callbacks only forward to the hooks, so subclasses override those rather than supplying
	 * their own connection.
	 */
	protected ServiceConnection mMusicServiceConnection = new ServiceConnection() 
    {
        public void onServiceConnected(ComponentName className, IBinder service) 
        {            	 
            doOnServiceConnectedWork();
        }

        public void onServiceDisconnected(ComponentName className) 
        {    
            doOnServiceDisconnectedWork();
        }	          
    };
    
	@Override
	public void onCreate(Bundle savedInstanceState) 
	{
		super.onCreate(savedInstanceState);
		
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_MOUNTED);
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);  
        f.addAction(Intent.ACTION_MEDIA_EJECT);  
        f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);  
        // Media broadcasts carry a file: data URI, and a filter without this scheme would not
        // match them.
        f.addDataScheme("file");
        // Registered before the mount check, even when the card is missing, because onDestroy
        // unregisters unconditionally and unregistering an unknown receiver throws.
        registerReceiver(mSDListener, new IntentFilter(f));
        
        if (! Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {         
        	LogEngine.w(TAG, "SDCard not mounted");
        	doSDCardUnavailableWork();
        }
        else
        {
        	setVolumeControlStream(AudioManager.STREAM_MUSIC);
        	mDataStore = DataStore.getInstance(this);
        	
        	// The scan request is sent only when all three hold: the EULA is accepted, no scan is
        	// running and the content is stale.
        	if (EULAScreen.checkForEULATermsAccepted(this) && !RealMediaStore.mIsMediaScanning &&
        			MediaScannerService.getMediaContentStaleStatus(this)) {
        		LogEngine.i(TAG, "onCreate:IMAGE METADATA STALE, SENDING BROADCAST FOR SCAN");
        		sendBroadcast(new Intent("com.altarel.RealPlayer.fullmediascan"));
        	}
        }
	}
	
	@Override
	public void onStart()
	{
		super.onStart();
        // A failed bind is only logged; the connect hook then never runs, so subclass UI keeps its
        // defaults.
        if(!MediaUtils.bindToMusicService(this, mMusicServiceConnection))
	   	{   
			//dump an error
			 LogEngine.e(TAG, "Unable to bind to RealPlayer service");	    	
		}
	}
	
	@Override
    public void onStop()
    {
		// Pairs with the bind in onStart, so the binding lasts only while the activity is started.
		MediaUtils.unbindFromMusicService(this);
		super.onStop();
    }
	
	@Override
	public void onDestroy()
	{
		unregisterReceiver(mSDListener);
		super.onDestroy();
	}
	
	private BroadcastReceiver mSDListener = new BroadcastReceiver() 
	{
	    public void onReceive(Context context, Intent intent) 
	    {        	
	    	String action = intent.getAction();
	    	
	    	LogEngine.v(TAG, "mSDListener: action:" + action);
	    	
	    	// A mount event takes no action here.
	    	if(action.equals(Intent.ACTION_MEDIA_MOUNTED))
	    	{
	    		//sdcard is inserted, was it inserted for us?
	    	}
	    	else if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL))	 
	    	{
	    		LogEngine.w(TAG, action);
	    		doSDCardUnavailableWork();	    		
	    	}
	    	   
	    }
    };

	
    /** Subclasses must overwrite implementation if they require different actions */
    protected void doOnServiceConnectedWork(){}
    
    /** Subclasses must overwrite implementation if they require different actions */ 
    protected void doOnServiceDisconnectedWork(){}
    
    /** Subclasses must overwrite implementation if they require different actions */
    protected void doSDCardUnavailableWork()    
    { 
    	// Default handling: close this screen and bring up NoSDCard; CLEAR_TOP closes any
    	// activities above an existing NoSDCard in the task.
    	finish();
        Intent noSDCardIntent = new Intent(this, NoSDCard.class);
        noSDCardIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(noSDCardIntent);
    }
    
}
