/*
 * Runs media-library scanning for the app as an Android service and tracks the system media
 * scanner. A full-scan or first-launch start, with external storage mounted, spawns a worker
 * thread. That thread builds the app's media database when none exists, or else verifies and
 * prunes it, then broadcasts MEDIA_SCANNED. A Handler rebroadcasts MEDIA_SCANNING every 3 seconds
 * while it runs. System scanner start and finish broadcasts on external storage record a start
 * time in shared preferences, and the finish spawns a thread that refreshes recently-added lists.
 * Shared state is RealMediaStore.mIsMediaScanning plus two preference values, and
 * checkForDBCleanUp closes the database only when nothing else needs it.
 */
package com.altarel.RealPlayer;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;

import com.altarel.streaming.DMUtils;

/**
 * Our own media scanner service: scans or verifies the media store in the
 * background and tracks the system media scanner's start/finish broadcasts.
 */
public class MediaScannerService extends Service {
	private static final String TAG="RP-MediaScannerService";
	/**
	 * Preference key for the stale flag: the content observer sets it true, each finished scan
	 * thread resets it to false, and getMediaContentStaleStatus reads it.
	 */
	public static final String PREF_MEDIA_METADATA_STALE = "pref_media_metadata_stale";
	/**
	 * Broadcast action sent once from the scan thread's finally block, whether the scan succeeded
	 * or threw.
	 */
	public static final String MEDIA_SCANNED = "com.altarel.RealPlayer.mediascanned";
	/**
	 * Broadcast action repeated every 3000 ms by mScanningBroadcaster for as long as
	 * mIsMediaScanning stays true.
	 */
	public static final String MEDIA_SCANNING = "com.altarel.RealPlayer.mediascanning";
    public static final String FILES_SCANNED = "com.altarel.RealPlayer.filescanned"; 
	/**
	 * The two start actions checked in onStart; each starts scanOrVerifyMedia, and onStart ignores
	 * every other action.
	 */
	public static final String INTENT_APP_FIRST_LAUNCH = "com.altarel.RealPlayer.appfirstlaunch";
    public static final String INTENT_FULL_MEDIA_SCAN = "com.altarel.RealPlayer.fullmediascan";

    /**
     * Preference key holding the system scanner's start time in epoch milliseconds; 0 means no
     * start is waiting for its finish.
     */
    final static String MEDIA_SCANNER_START_TIME = "mScannerStartTime";
    /**
     * Value is in milliseconds and is passed straight to Thread.sleep, so the scan thread waits
     * one second before working.
     */
    private final long IMMEDIATE_START_SCAN = 1000;// Start scanning after 1 sec
	
	/**
	 * Handler given to the content observer, so onChange callbacks are delivered on the thread
	 * that created it.
	 */
	private Handler mMediaObserverHandler;
	private ContentObserver mMediaContentObserver;
    /**
     * Created in onCreate; message 0 from the scan thread starts the self-reposting MEDIA_SCANNING
     * loop.
     */
    private Handler mScanningBroadcaster;
    // Stops the background scanning when the external storage goes away
    private  BroadcastReceiver mSDListener = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            LogEngine.v(TAG,"mSDListener: action:"+action); 
            // Any of these three storage-removal actions stops background work; other actions
            // reaching the receiver are ignored.
            if(action.equals(Intent.ACTION_MEDIA_UNMOUNTED)
               ||action.equals(Intent.ACTION_MEDIA_EJECT)
               ||action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)
              ) {
                stopTheBackGroundScanThreads();
            }
        }
    };     
	 /**
	  * Handed out by onBind only when the bind intent's action matches the interface's class name.
	  */
	 private final IMediaScannerService.Stub mBinder = new IMediaScannerService.Stub()
	 {
    	public void scanFiles()
        {
        }	 

	    public void scanMedia()
	    {
        }
		
		
	 };//End Binder

	 /*
	  * Forward declaring these threads, so that they are accessible in different places 
	  * and can be cancelled.
	  */
	 private Thread doBackgroundscanOrVerifyMediaThread;
	 /**
	  * Reassigned on every system scanner finish broadcast, so only the latest such thread can be
	  * interrupted.
	  */
	 private Thread doBgMediaScannerFinishedWorkThread;
	 private Thread doBackgroundFileScanningThread;
	 private Thread doBackgroundscanDCIMThread;
	 
	 /**************scanOrVerifyMedia start **********************/
     private Runnable doBackgroundscanOrVerifyMedia = new Runnable() {
         public void run() {
             // A second scan thread started while one runs skips all work, so repeated start
             // requests do not run overlapping scans.
             if(!RealMediaStore.mIsMediaScanning)
             {
                 RealMediaStore.mIsMediaScanning = true;
                 // Starts the repeating broadcast: the handler sees the flag true, sends
                 // MEDIA_SCANNING and reposts itself after 3000 ms.
                 mScanningBroadcaster.sendEmptyMessage(0);
                 long delayMs = IMMEDIATE_START_SCAN;
                 
                 DataStore ds = DataStore.getInstance(getApplicationContext());
                 try {
                     LogEngine.i(TAG, "Sleeping for "+delayMs+" secs for Scan");
                     // Only stopTheBackGroundScanThreads interrupts: the thread then clears its
                     // flag and ends without scanning.
                     Thread.sleep(delayMs);
                 } catch (InterruptedException e) {
                     RealMediaStore.mIsMediaScanning = false;
                     // Run after clearing the flag so the database can be closed if the app and
                     // bound services are gone.
                     checkForDBCleanUp();
                     return;
                 }
                 
                 try {
                     // With no database file, the run does a full scan and skips every
                     // verification and pruning step below.
                     if(!DataStore.dbExist())
                     {
                         scanMedia();
                         // Check for video thumbnails, if exist, they are used or deleted
                         ds.checkVideoMiniThumbails(getApplicationContext());
                     }
                     else
                     {
                         // audio cache present: verify it, otherwise do a full scan
                         if(!DataStore.getInstance().empty(2))
                         {
                             // Existing audio data is checked against storage before thumbnails
                             // and database rows for missing items are pruned.
                             verifyMedia();
                             ds.proneThumbnails();
                             // ALSO, clean up the db for no more existing folders
                             ds.proneDB();
                         }
                         else
                         {
                             scanMedia();                      
                         }
                         
                         // check if the rpdata table is empty
                         if(!DataStore.getInstance().empty(0))
                         {
                             // Removes stale rpdata records and broadcasts a list update when any
                             // were deleted.
                             verifyRealData(ds);
                         }
                         
                         // check if the video list is empty
                         if(!DataStore.getInstance().empty(1))
                         {
                             // check for stale video thumbnails
                             ds.checkVideoMiniThumbails(getApplicationContext());
                             ds.proneVideoDB(); 
                             ds.proneVideoThumbnails();                           
                         }
                         else
                         {
                             // Check for video thumbnails, if exist, they are used or deleted
                             ds.checkVideoMiniThumbails(getApplicationContext());
                         }
                     }
                 } catch (Exception e) {
                     // Any exception skips the remaining steps, but the finally block still resets
                     // the flag and sends MEDIA_SCANNED.
                     LogEngine.e(TAG, "doBackgroundscanOrVerifyMedia: Exception:"+e);
                     e.printStackTrace();
                 }
                 finally {
                     // reset the media scanning flag
                     RealMediaStore.mIsMediaScanning = false;
                     // The flag must already be false here, or checkForDBCleanUp would refuse to
                     // close the database.
                     checkForDBCleanUp();
                     // After a FULL scan -- reset this flag
                     setMediaContentStale(MediaScannerService.this, false);
                     // Drops any pending repeat so no MEDIA_SCANNING broadcast is sent after
                     // MEDIA_SCANNED.
                     mScanningBroadcaster.removeMessages(0);
                     // One final message to indicate the scanned event...
                     notifyChange(MEDIA_SCANNED);
                 }
             }
             else
             {
                 LogEngine.i(TAG, "Skipping scanning...");
             }
         }
     };
    /**************scanOrVerifyMedia end **********************/ 

     /**************doBgMediaScannerFinishedWork start **********************/
     private Runnable doBgMediaScannerFinishedWork = new Runnable() 
     {
         public void run() 
         {
            LogEngine.v(TAG,"doBgMediaScannerFinishedWork(): starts");
            SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
            // Start time written by actForMediaScannerStarted; 0 means no start was recorded or an
            // earlier finish thread already used it.
            long prevScanTime = shPrefs.getLong(MEDIA_SCANNER_START_TIME, 0);
            if(prevScanTime == 0)
            {
                LogEngine.v(TAG,"doBgMediaScannerFinishedWork: duplicate thread, Scanner didn't start. skipping.");
            }
            else
            {
                try 
                {
                    // Counts audio rows added after the system scanner started; for example, two
                    // new songs give 2 and trigger the update below.
                    int addedFilesNumber= DataStore.getInstance(MediaScannerService.this).getAudioCountByAddedOn(getApplicationContext(), prevScanTime);
                    if(addedFilesNumber >0)
                    {
                        // Session sync uses the same start timestamp as the count.
                        RealMediaStore.getMediaStore().doSyncSessionStuff(MediaScannerService.this, prevScanTime);
                        LogEngine.v(TAG,new StringBuilder().append(addedFilesNumber).append(
                                " Audio files added in the previous media scanning, triggering UI update for Recently Added count").toString());
                        
                        // Trigger the Recently Added lists to update
                        sendBroadcast(new Intent("com.altarel.RealPlayer.updatelist").
                                    putExtra("audioBrowser_list_to_update", 4).
                                    putExtra("trackBrowser_list_to_update", 
                                            new int[]{5, 6, 7})
                                    );
                    }
                    else
                    {
                        LogEngine.v(TAG,"actForMediaScannerFinished(): No Audio files added in the previous media scanning");
                    }
                } catch (Exception e) {
                    LogEngine.e(TAG,"doBgMediaScannerFinishedWork:"+e.getMessage());
                } 
                finally 
                {
                    // Very important cleanup
                    SharedPreferences.Editor editor = shPrefs.edit();
                    // Resetting to 0 lets the next scanner start record a fresh time; otherwise
                    // actForMediaScannerStarted would keep skipping, and later finishes would
                    // count from an old time.
                    editor.putLong(MEDIA_SCANNER_START_TIME, 0);
                    editor.commit();
                    // The database may close here if nothing else holds it.
                    checkForDBCleanUp();               
                }
                LogEngine.v(TAG,"doBgMediaScannerFinishedWork(): ends");
            }
        }
    };
    /**************doBgMediaScannerFinishedWork end **********************/
   /*
    * Tracks the system media scanner's start and finish on the external storage directory.
    */
 	private final BroadcastReceiver mMediaScannerReceiver = new BroadcastReceiver() 
 	{
 		public void onReceive(Context context, Intent intent) 
 		{
 			String action = intent.getAction(); 
 	    	if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) 
 	    	{
    	    		// The broadcast's data is a file: URI naming the scanned directory.
    	    		String scan_dir = intent.getDataString();
    	    		LogEngine.v(TAG, "mMediaScannerReceiver:ACTION_MEDIA_SCANNER_STARTED");
    	    		// Actual dir comes as file://<dir-name>
    	    		if(scan_dir.equals("file://"+DataStore.EXTERNAL_STORAGE_DIR))
    	    		{
    	    			LogEngine.v(TAG, "mMediaScannerReceiver:ACTION_MEDIA_SCANNER_STARTED:file://"+DataStore.EXTERNAL_STORAGE_DIR);
                        actForMediaScannerStarted();
    	    		}
                    else
    	    		{
                        LogEngine.v(TAG, "NOT SDCARD, SKIPPING actForMediaScannerStarted()");
                    }
    	    	}
 	    	else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) 
 	    	{
                String scan_dir = intent.getDataString();
                LogEngine.v(TAG, "mMediaScannerReceiver:ACTION_MEDIA_SCANNER_FINISHED");
                // Actual dir comes as file://<dir-name>
                if(scan_dir.equals("file://"+DataStore.EXTERNAL_STORAGE_DIR))
                {
                    LogEngine.v(TAG, "mMediaScannerReceiver:ACTION_MEDIA_SCANNER_FINISHED:file://"+DataStore.EXTERNAL_STORAGE_DIR);
                    actForMediaScannerFinished();
                }
                else
                {
                    LogEngine.v(TAG, "NOT SDCARD, SKIPPING actForMediaScannerFinished()");
                }
                
 	    	} 
 		}
 	};  
 	
    public static boolean getMediaContentStaleStatus(Context context)
    {
        // Returns false when the flag has never been written.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(PREF_MEDIA_METADATA_STALE, false); 
    }
    /*
     * Sets a flag that tells if media content is stale or not
     */	
    private void setMediaContentStale(Context context, boolean value)
    {
        SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        boolean consistent = false;
        if(value && RealMediaStore.mIsMediaScanning ) {
            // Should not set the flag while scanning as it may never be reset back to false
            consistent = false;
            LogEngine.d(TAG, "setMediaContentStale:true:Skipping as Scanner already running");
        } 
        else
            consistent = true;

        // Example: a media change during a scan writes nothing, and the scan's finally block later
        // stores false.
        if (consistent) {
            SharedPreferences.Editor ed = shPrefs.edit();
            ed.putBoolean(PREF_MEDIA_METADATA_STALE, value);
            ed.commit();
        }
    }

    /**
     * Clears both the in-memory scanning flag and the stored start time; it is called on destroy
     * and when stopping with no worker thread alive.
     */
    private void resetAllScannerFlags() {
        LogEngine.d(TAG,"resetAllScannerFlags");
        RealMediaStore.mIsMediaScanning = false;
        SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        SharedPreferences.Editor editor = shPrefs.edit();
        editor.putLong(MEDIA_SCANNER_START_TIME, 0);
        editor.commit();
    }
    
    private void checkForDBCleanUp() {
        // Close the DB only when the app is not open, neither the media service nor the
        // DM service is bound, and no scan is running
        boolean appOpen = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext()).getBoolean("appLaunch", false);
        LogEngine.i(TAG, "checkForCleanUp: appOpen:"+appOpen+" and mIsMediaScanning:"+RealMediaStore.mIsMediaScanning);
        LogEngine.i(TAG, "sService:"+MediaUtils.sService+", sScanner:"+MediaUtils.sScanner+", sDMService:"+DMUtils.sDMService);
        // All four conditions must hold; for example, while the app is marked open or any service
        // is bound, the database stays open.
        if (!appOpen && MediaUtils.sService == null && DMUtils.sDMService == null && !RealMediaStore.mIsMediaScanning)
        {      
            LogEngine.v(TAG, "Closing DB");
            DataStore.cleanUp();
        }
    }

    @Override
    public void onStart(Intent intent, int startId) {
        super.onStart(intent, startId);
        LogEngine.d(TAG, "Media Scanner Service started with intent:"+ intent + " startId:"+startId);
        
        // With storage unmounted, nothing runs, including opening the DataStore.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
        {
            LogEngine.w(TAG, "onCreate: SDCard not mounted, skipping");
        }
        else {
            // Makes sure the DataStore singleton exists before any scan thread uses it.
            DataStore.getInstance(this);
            
            // A null intent starts no scan.
            if (intent == null) {
                LogEngine.i(TAG, "onStart:intent is null:crashed service was started automatically");
            }
            else {
                String intentAction = intent.getAction();
                if(!INTENT_FULL_MEDIA_SCAN.equals(intentAction)
                        && !INTENT_APP_FIRST_LAUNCH.equals(intentAction)) {
                    // Only full scan and first launch requests trigger scanning
                    LogEngine.d(TAG, "Media Scanner Service ends with intent:"+ intent + " startId:"+startId);
                }
                else {
                    // Each qualifying start spawns a new thread; the thread itself checks
                    // mIsMediaScanning and exits if a scan is already running.
                    scanOrVerifyMedia();
                }
            }
        }
    }    

    @Override
	public void onCreate() {
		super.onCreate();
		LogEngine.d(TAG, "Media Scanner Service created");

		BitmapUtils.fetchThumbnailSize(this.getApplicationContext());
        //
        // For Unmount/eject related broadcasts
		//
        IntentFilter f = new IntentFilter();
        f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
        f.addAction(Intent.ACTION_MEDIA_EJECT);
        f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);        
        // Storage broadcasts carry a file: URI, and a filter without a data scheme would not match
        // them.
        f.addDataScheme("file");
        // Registers a copy of the filter built above.
        registerReceiver(mSDListener, new IntentFilter(f));
        //
        //For Scan started and finished related broadcast
        //
		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addDataScheme("file");
		registerReceiver(mMediaScannerReceiver, intentFilter);	

	    // Repeats the "scanning" broadcast every 3 secs while a scan is running
	    mScanningBroadcaster = new Handler() {
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                // Once the flag is false, the loop stops reposting and ends by itself.
                if( RealMediaStore.mIsMediaScanning ) {
                    notifyChange(MEDIA_SCANNING);
                    mScanningBroadcaster.sendEmptyMessageDelayed(0, 3000);
                }
            }
        };
        registerContentObservers();
	}

    @Override
    public void onDestroy() {
        LogEngine.d(TAG, "Media Scanner Service destroyed");
        
        // Observers and receivers go first so no new events arrive while threads are stopped and
        // flags reset.
        unregisterContentObservers();
        unregisterReceiver(mSDListener);
        unregisterReceiver(mMediaScannerReceiver);
        stopTheBackGroundScanThreads();
        resetAllScannerFlags();

        super.onDestroy();
    }

	@Override
	public IBinder onBind(Intent intent) {
		LogEngine.d(TAG, "Media Scanner Service bound");
		 // Any other action gets null, so that bind receives no interface.
		 if (IMediaScannerService.class.getName().equals(intent.getAction())) {
	            return mBinder;
		 }
		 else
			 return null;
		
	}

	@Override
	public void onRebind(Intent intent) {
		LogEngine.d(TAG, "Media Scanner Service rebound");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		LogEngine.d(TAG, "Media Scanner Service unbound");
		// Returning true makes later binds call onRebind instead of onBind.
		return true;
	}

    /*
     * verifyRealData is all about verifying record of rpdata table
     */
    private void verifyRealData(final DataStore ds) {
        LogEngine.d(TAG, "Verifying RealData");
        boolean rpItemsDeleted  = false;
        // The DataStore reports true when it deleted any rpdata rows, which is the only case that
        // triggers a UI refresh.
        rpItemsDeleted = ds.verifyRealData();
        if( rpItemsDeleted) {
            LogEngine.v(TAG, "Audio files deleted, sending broadcast for UI update for Favorites/Most Played");
            sendBroadcast(new Intent("com.altarel.RealPlayer.updatelist").
                    putExtra("audioBrowser_list_to_update", 4).
                    putExtra("trackBrowser_list_to_update", 
                            new int[]{5, 6, 7}) 
                    );
        }
        LogEngine.d(TAG, "Done Verifying RealData");
    }    

	
	private void verifyMedia() {
        LogEngine.d(TAG, "Verifying SD Card");
        RealMediaStore mMediaStore = RealMediaStore.getMediaStore();
        mMediaStore.verifyCache();
        LogEngine.d(TAG, "Done verifying SD Card");
	}

	private void scanMedia() {
        RealMediaStore mMediaStore = RealMediaStore.getMediaStore();

        LogEngine.d(TAG, "Scanning SD Card");
        // The SD card scan runs only if the thumbnails folder exists or can be created.
        if(mMediaStore.ensureThumbnailsFolderExist()) {
            mMediaStore.scanSDCard();
        }
	}
	
	/**
	 * Broadcasts a bare intent whose action is the given string, with no extras.
	 */
	private void notifyChange(String what) {
		Intent i = new Intent(what);
		sendBroadcast(i);
	}
    
    /**************actForMediaScannerStarted start **********************/
    private synchronized void actForMediaScannerStarted() {
        LogEngine.v(TAG,"actForMediaScannerStarted(): starts");
        DataStore.getInstance(this);
    	SharedPreferences shPrefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        long prevScanTime = shPrefs.getLong(MEDIA_SCANNER_START_TIME, 0);
        // A nonzero value means an earlier start has not been consumed by a finish thread, so its
        // older time is kept.
        if(prevScanTime != 0)
        {
            // A previous scan has not finished yet, keep its start time
            LogEngine.v(TAG,"actForMediaScannerStarted: prevScanTime:"+prevScanTime+":last thread not completed yet, skipping");
        }
        else
        {
            // Stored as epoch milliseconds, the unit getAudioCountByAddedOn is given later.
            long mediaScannerStartTime = System.currentTimeMillis();
            SharedPreferences.Editor editor = shPrefs.edit();
            editor.putLong(MEDIA_SCANNER_START_TIME, mediaScannerStartTime);
            editor.commit();
            LogEngine.v(TAG,"actForMediaScannerStarted(): ends");
        }
    }
    /**************actForMediaScannerStarted ends **********************/
    
    /**************actForMediaScannerFinished start **********************/
    private synchronized void actForMediaScannerFinished() {
        DataStore.getInstance(this);
        // The counting and update work runs off the receiver's thread; the lock is released once
        // the thread starts.
        doBgMediaScannerFinishedWorkThread = new Thread(null, doBgMediaScannerFinishedWork, "MScannerFinished"); 
        doBgMediaScannerFinishedWorkThread.start();
    }
  
    /**************actForMediaScannerFinished end **********************/
    
	/**************scanOrVerifyMedia start **********************/
    private void scanOrVerifyMedia() {
        DataStore.getInstance(this);
        // Start scanning and verification in a separate background thread 
        doBackgroundscanOrVerifyMediaThread = new Thread(null, doBackgroundscanOrVerifyMedia, "Scanning");
        doBackgroundscanOrVerifyMediaThread.start();
    }
    /**************scanOrVerifyMedia end **********************/


    /**************HANDLE ContentProvider Observers and notifications STARTS **********************/
    /*
     *  Marks the media content stale on any media store change
     */
    class MediaContentObserver extends ContentObserver {
        MediaContentObserver(Handler h) {
            super(h);
            LogEngine.d(TAG, "PhotosContentObserver()");
        }
     
        @Override
        public void onChange(boolean selfChange) {
            LogEngine.d(TAG, "MediaContentObserver.onChange( " + selfChange + ")");
            // The stale flag is set true only when no scan is running, as setMediaContentStale
            // enforces.
            MediaScannerService.this.setMediaContentStale(MediaScannerService.this, true);
        }
    }    

    private void registerContentObservers()
    {
        // Its handleMessage and dispatchMessage only log; the Handler serves as the delivery
        // thread for observer callbacks.
        mMediaObserverHandler = new Handler()
        {
            @Override
            public void handleMessage(Message msg) {
                LogEngine.d(TAG, "mMediaObseeverHandler");
            }

            @Override
            public void dispatchMessage (Message msg) {
                super.dispatchMessage(msg);
                LogEngine.d(TAG, "mMediaObseeverHandler:dispatchMessage:"+msg.what+","+msg.arg1+","+msg.arg2);
                msg.getData();
            }
        };
        mMediaContentObserver = new MediaContentObserver(mMediaObserverHandler);
        ContentResolver cr=this.getContentResolver();
        // With notifyForDescendants false, only changes reported on these three exact URIs reach
        // onChange.
        cr.registerContentObserver(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, false, mMediaContentObserver);
        cr.registerContentObserver(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, false, mMediaContentObserver);
        cr.registerContentObserver(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, false, mMediaContentObserver);
    }   
    private void unregisterContentObservers()
    {
        // The null check and reset make a second call do nothing.
        if(mMediaContentObserver != null) {
            ContentResolver cr = this.getContentResolver();
            cr.unregisterContentObserver(mMediaContentObserver);
            mMediaContentObserver = null;
        }
    }
    /**************HANDLE ContentProvider Observers and notifications END **********************/

    /*
     * Resets the scanner flags and interrupts any running background scan thread
     */
    private void stopTheBackGroundScanThreads()
    {
        // Flags are reset and the DB closed here only when no scan or finished-work thread is
        // alive; otherwise that thread does it when it ends. Interrupting only signals the threads
        // and does not wait for them.
        if (!isAlive(doBackgroundscanOrVerifyMediaThread) && !isAlive(doBgMediaScannerFinishedWorkThread)) {
            resetAllScannerFlags();
            checkForDBCleanUp(); 
        }
        // Each non-null thread is interrupted; interrupting a thread that already ended has no
        // effect.
        if( null != doBackgroundFileScanningThread )
            doBackgroundFileScanningThread.interrupt();
        if( null != doBackgroundscanOrVerifyMediaThread )
            doBackgroundscanOrVerifyMediaThread.interrupt();
        if( null != doBackgroundscanDCIMThread )
            doBackgroundscanDCIMThread.interrupt();
        if( null != doBgMediaScannerFinishedWorkThread )
            doBgMediaScannerFinishedWorkThread.interrupt();
    }

    /**
     * Treats a never-created thread as not alive.
     */
    private static boolean isAlive(Thread t) {
        return t != null && t.isAlive();
    }
}
