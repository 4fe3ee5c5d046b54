package com.altarel.IMP;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.util.Log;

import com.altarel.IMP.com.Constants;
import com.altarel.RealPlayer.R;

/**
 * MediaScannerService scans the underlying android data base and update the updates to RealData.
 * This service is also responsible for scanning videos in RealData.
 * 
 * The process of synchronisation is kept running on a background thread.
 */
public class MediaScannerService extends Service {

	private final static String TAG = "IMP-MediaScannerService";

	public static final String INTENT_SCAN_VIDEO = "com.altarel.RealPlayer.scanvideo";

	public static final String MEDIA_SCANNING = "com.altarel.RealPlayer.mediascanning";
	public static final String MEDIA_SCANNED = "com.altarel.RealPlayer.mediascanned";
	public static final String FILES_SCANNED = "com.altarel.RealPlayer.filescanned";

	public static final String APP_FIRST_LAUNCH = "com.altarel.RealPlayer.appfirstlaunch";

	static boolean isVideoScanning = false;
	static final String MEDIA_SCANNER_START_TIME = "mScannerStartTime";

	// time to give android external storage scanner, once an SD card is
	// mounted, before starting our own scan
	private final long DELAY_TO_START_SCAN_ON_BOOT = 60000L; // 1min
	private final long DELAY_TO_START_SCAN = 1000L; // 1sec

	static String SdCardURL = "file://" + Constants.SD_PATH;

	private Handler mScanningBroadcaster;
	private ContentObserver mMediaContentObserver;
	private final boolean LOAD_VIDEO_THUMBNAILS = false;

	private boolean onBootScan = false;
	private boolean firstEverScan = false;
	private boolean forceVideoScan = false;

	/* special variables for android external storage state tracking */
	private boolean mAndroidMediaScanning = false;

	private final IMediaScannerService.Stub mBinder = new IMediaScannerService.Stub() {

		public void scanFiles() {
		}

		public void scanMedia() {
		}
	};

	private BroadcastReceiver mSDListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			Log.v(TAG, "mSDListener: action:" + action);
			if (action.equals(Intent.ACTION_MEDIA_MOUNTED)) {

			} else if (action.equals(Intent.ACTION_MEDIA_UNMOUNTED) || action.equals(Intent.ACTION_MEDIA_EJECT) || action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL)) {
				// Mounting is ignored here; scanning restarts only when Android's scanner finishes
				// on the SD card.
				stopTheBackGroundScanThreads();
				stopContentObserver();
			} else if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
				// Debug
				Log.d(TAG, "ACTION_MEDIA_SHARED");
			}
		}
	};

	public MediaScannerService() {
		super();
	}

	@Override
	public void onCreate() {
		super.onCreate();

		Log.d(TAG, "MediaScannerService created");

		// cache thumbnail size
		BitmapUtils.fetchThumbnailSize(getApplicationContext());

		IntentFilter f = new IntentFilter();
		f.addAction(Intent.ACTION_MEDIA_MOUNTED);
		f.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		f.addAction(Intent.ACTION_MEDIA_EJECT);
		f.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		f.addAction(Intent.ACTION_MEDIA_SHARED);
		// Media mount intents carry file: URIs; without this scheme the filter would not match
		// them.
		f.addDataScheme("file");
		registerReceiver(mSDListener, new IntentFilter(f));

		IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
		intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
		intentFilter.addDataScheme("file");
		registerReceiver(mMediaScannerReceiver, intentFilter);

		// Delay of 3 seconds
		mScanningBroadcaster = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);

				// Re-arms itself every 3 s while either our scan or Android's scanner is running,
				// and stops on its own once both are idle. The hasMessages(0) check keeps repeated
				// sendEmptyMessage(0) calls from starting parallel repeat chains.
				if (RealMediaStore.getMediaStore().isMediaScanning() || mAndroidMediaScanning) {
					// MEDIA_SCANNING is not rebroadcast while the video step runs, but the timer
					// keeps ticking.
					if (false == isVideoScanning) // for video scan the receiver should be stopped
						notifyChange(MEDIA_SCANNING);
					if (!mScanningBroadcaster.hasMessages(0))
						mScanningBroadcaster.sendEmptyMessageDelayed(0, 3000); // Keep repeating once every 3sec
				}
			}
		};

		// trigger app-launch event for very first time
		firstEverScan = true;
	}

	// ****************************************************************** //
	// Content observer stuff to observe for Android media database changes

	private void startContentObserver() {
		// The null check makes registration happen once; stopContentObserver nulls the field so it
		// can be registered again.
		if (mMediaContentObserver == null) {
			Log.d(TAG, "startContentObserver");
			mMediaContentObserver = new ContentObserver(new Handler()) {
				@Override
				public void onChange(boolean selfChange) {
					super.onChange(selfChange);
					Log.d(TAG, "MediaContentObserver::onChange");
					if (doBackgroundscanOrVerifyMediaThread != null) {
						// Wakes a scan thread still in its start delay. forceVideoScan is picked
						// up by whichever run reaches the video step next.
						doBackgroundscanOrVerifyMediaThread.interrupt();
					}
					forceVideoScan = true;
					scanOrVerifyMedia();
				}
			};
			ContentResolver contentresolver = getApplicationContext().getContentResolver();
			contentresolver.registerContentObserver(Uri.parse("content://media"), true, mMediaContentObserver);
		}
	}

	private void stopContentObserver() {
		if (mMediaContentObserver != null) {
			Log.d(TAG, "stopContentObserver");
			getApplicationContext().getContentResolver().unregisterContentObserver(mMediaContentObserver);
			mMediaContentObserver = null;
		}
	}

	// ****************************************************************** //
	// **************** Start of Android Service related code *********** //

	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		Log.d(TAG, "Media Scanner Service started with intent:" + intent + " startId:" + startId);

		String state = Environment.getExternalStorageState();
		// Without mounted external storage nothing is initialised or scanned, and no flags change.
		if (!state.equals(Environment.MEDIA_MOUNTED)) {
			Log.w(TAG, "onCreate: SDCard not mounted, skipping");
			return;
		}

		// Force initialisation of the DB if it's the first time this service is started
		DataStore.getInstance(this);

		String action = (null != intent) ? intent.getAction() : null;
		// Reset on every start so only a boot intent gets the long start delay.
		onBootScan = false;

		// If it's null, then it's not from Intent. is that possible?
		// it's safe to ignore I guess
		if (action == null) {
			Log.e(TAG, "Could not get intent action.");
		} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
			// nothing really to do here. Why is this intent coming here in the first place.
			Log.d(TAG, "Media Scanner Service returns with intent:" + intent + " startId:" + startId);
		} else {
			if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
				onBootScan = true;
			} else if (INTENT_SCAN_VIDEO.equals(action)) {
				Log.d(TAG, "Media Scanner Service starts with intent:" + intent + " startId:" + startId);
				String video = intent.getDataString();
				Log.d(TAG, "video:" + video);
				if (video != null)
					video.length();
				Log.d(TAG, "Media Scanner Service returns with intent:" + intent + " startId:" + startId);
				return;
			} else
				if (APP_FIRST_LAUNCH.equals(action)) {

			}

			// firstEverScan is set in onCreate and cleared by the scan thread, so any action scans
			// on the first start. After that, only a boot intent triggers a scan from here.
			if (firstEverScan) {
				Log.v(TAG, "onStart(): scanner now registered, triggering scanning");

				// start scanning android media store and populate RealData
				scanOrVerifyMedia();
			} else {
				if (Intent.ACTION_BOOT_COMPLETED.equals(action)) {
					forceVideoScan = true;
					Log.v(TAG, "starting scanOrVerifyMedia on Boot event with forceVideoScan:" + forceVideoScan);
					scanOrVerifyMedia();
				}
				Log.d(TAG, "Media Scanner Service ends with intent:" + intent + " startId:" + startId);
			}
		}
	}

	/**
	 * A start time of 0 means no Android scan is pending, which actForMediaScannerStarted requires
	 * before recording a new one.
	 */
	private void resetAllScannerFlags() {
		Log.d(TAG, "resetAllScannerFlags");
		RealMediaStore.getMediaStore().setMediaScanning(false);
		RealMediaStore.getMediaStore().setRealDataScanning(false);
		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		SharedPreferences.Editor editor = sh.edit();
		editor.putLong(MEDIA_SCANNER_START_TIME, 0);
		editor.commit();
		isVideoScanning = false;
	}

	/*
	 * if not app launched by user and not media scanning or RD scanning, close/cleanup DB
	 */
	private void checkForDBCleanUp() {
		// does not make sense to close db if app was launched by user even if threads are not running

		boolean appOpen = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("appLaunch", false);
		// The DB is closed only when the app is not open and neither scan flag is set. Both
		// background threads call this in their finally blocks after clearing their own flag.
		if (!appOpen && !RealMediaStore.getMediaStore().isMediaScanning() && !RealMediaStore.getMediaStore().isRealDataScanning()) {
			Log.v(TAG, "Closing DB");
			DataStore.cleanUp();
		}
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "Media Scanner Service destroyed");
		// Unregister the intent-receiver.
		unregisterReceiver(mSDListener);
		unregisterReceiver(mMediaScannerReceiver);

		stopTheBackGroundScanThreads();
		stopContentObserver();

		resetAllScannerFlags();

		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		Log.d(TAG, "Media Scanner Service bound");
		// Only a bind whose action is the interface name gets the binder; any other action gets
		// null.
		return IMediaScannerService.class.getName().equals(intent.getAction()) ? mBinder : null;
	}

	@Override
	public void onRebind(Intent intent) {
		Log.d(TAG, "Media Scanner Service rebound");
	}

	@Override
	public boolean onUnbind(Intent intent) {
		Log.d(TAG, "Media Scanner Service unbound");
		// Returning true makes later binds arrive through onRebind.
		return true;
	}

	private void verifyRealData() {
		Log.d(TAG, "Verifying RealData");

		// TODO: Put code to verify and remove stale thumbnails

		Log.d(TAG, "Done Verifying RealData");
	}

	/**
	 * Notify the change-receivers that something has changed.
	 */
	private void notifyChange(String what) {
		Intent i = new Intent(what);
		sendBroadcast(i);
	}

	// *********B A C K G R O U N D S C A N T H R E A D **********//
	private Thread doBackgroundscanOrVerifyMediaThread;
	private Runnable doBackgroundscanOrVerifyMedia = new Runnable() {
		public void run() {
			Log.v(TAG, "doBackgroundscanOrVerifyMedia");

			long time = 0;

			// The media store flag allows only one scan run at a time; a second thread started
			// meanwhile just logs and exits.
			boolean startScan;
			synchronized (MediaScannerService.this) {
				startScan = !RealMediaStore.getMediaStore().isMediaScanning();
				if (startScan)
					RealMediaStore.getMediaStore().setMediaScanning(true);
			}
			if (startScan) {
				mScanningBroadcaster.sendEmptyMessage(0);

				// Wait before scanning, longer right after boot
				time = DELAY_TO_START_SCAN;
				if (onBootScan) {
					onBootScan = false;
					time = DELAY_TO_START_SCAN_ON_BOOT;
				}

				try {
					Log.i(TAG, "Sleeping for " + time + " msecs for Scan");
					// A content-change interrupt ends the wait early and the scan proceeds at
					// once; after an unmount the thread clears its flag and exits.
					Thread.sleep(time);
				} catch (InterruptedException e) {
					if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
						RealMediaStore.getMediaStore().setMediaScanning(false);
						checkForDBCleanUp();
						return;
					}
				}
				try {

					Log.d(TAG, "doBackgroundscanOrVerifyMedia: firstEverScan=" + firstEverScan + " forceVideoScan=" + forceVideoScan + " isVideoScanning=" + isVideoScanning);
					// The video step runs only on the first run after onCreate or when forced, and
					// never while another thread has marked video scanning. The finally clears
					// both triggers even if the step throws.
					if ((firstEverScan || forceVideoScan) && !isVideoScanning) {
						try {
							if (firstEverScan) {
								isVideoScanning = true;

							} else if (forceVideoScan) {
								isVideoScanning = true;

								// Requests 512 * 1024 = 524,288 in whatever unit checkStorageSpace
								// uses. Pruning only happens when that check passes.
								if (DataStore.getInstance(MediaScannerService.this).checkStorageSpace(512L * 1024L))
									DataStore.getInstance().pruneVideoDB();
							}
						} catch (final Exception e) {
							Log.e(TAG, "scanorverify thread: video scan:" + e.getMessage());
						} finally {
							firstEverScan = false;
							forceVideoScan = false;
							isVideoScanning = false;
						}
					}

					// still proceed to scan and verify rest of SD even if video scan was interrupted
					notifyChange(MEDIA_SCANNING);

					checkVideoCategory();
				} catch (final Exception e) {
					Log.e(TAG, "doBackgroundscanOrVerifyMedia: Exception:" + e);
					e.printStackTrace();
				} finally {
					// The flag is cleared and MEDIA_SCANNED is sent even on failure, so the 3 s
					// broadcaster can stop and the DB may be closed.
					RealMediaStore.getMediaStore().setMediaScanning(false);
					notifyChange(MEDIA_SCANNED);
					checkForDBCleanUp();
					Log.d(TAG, "doBackgroundscanOrVerifyMedia: finally");
				}
			} else {
				Log.i(TAG, "Skipping scanning...");
			}

			Log.v(TAG, "doBackgroundscanOrVerifyMedia exits");
		}//run()
	};

	private void scanOrVerifyMedia() {

		DataStore.getInstance(this);

		// start the background scan or verify thread
		doBackgroundscanOrVerifyMediaThread = new Thread(null, doBackgroundscanOrVerifyMedia, "Scanning");
		doBackgroundscanOrVerifyMediaThread.start();
	}

	// ********* D O B A C K G R O U N D M E D I A S C A N N E R F I N I S H E D W O R K T H R E A D **********//

	private Thread doBgMediaScannerFinishedWorkThread;
	private Runnable doBgMediaScannerFinishedWork = new Runnable() {
		public void run() {
			Log.v(TAG, "doBgMediaScannerFinishedWork(): starts");

			SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
			long prevScanTime = sh.getLong(MEDIA_SCANNER_START_TIME, 0);

			// Zero means no SD-card scanner start was recorded, or another finished-work thread
			// already consumed and reset it.
			if (prevScanTime == 0) {
				Log.v(TAG, "doBgMediaScannerFinishedWork: duplicate thread, Scanner didn't start. skipping.");
				return;
			}
			RealMediaStore.getMediaStore().setRealDataScanning(true);
			try {
				// Counts audio added since the recorded scanner start time; sync work runs only
				// when at least one file was added.
				int cnt = DataStore.getInstance(MediaScannerService.this).getAudioCountByAddedOn(getApplicationContext(), prevScanTime);
				if (cnt <= 0) {
					Log.v(TAG, "actForMediaScannerFinished(): No Audio files added in the previous media scanning");
				} else {
					// do sync session stuff
					RealMediaStore.getMediaStore().doSyncSessionStuff(MediaScannerService.this, prevScanTime);
					Log.v(TAG, cnt + " Audio files added in the previous media scanning");
				}
				verifyRealData();

				// trigger only if it's not already in progress
				try {
					// Leaves the video part to whichever thread already holds the flag.
					if (isVideoScanning) {
						Log.v(TAG, "actForMediaScannerFinished(): isVideoScanning");
						return;
					}
					if (DataStore.getInstance().isVideoThumbDirEmpty()) {
						isVideoScanning = true;
					} else {
						isVideoScanning = true;
						DataStore.getInstance().pruneVideoDB();
					}
					Log.v(TAG, "actForMediaScannerFinished(): Video");
				} catch (final Exception e) {
					Log.v(TAG, "doBgMediaScannerFinishedWork:video scanning:" + e.getMessage());
				} finally {
					isVideoScanning = false;
				}
			} catch (Exception e) {
				Log.e(TAG, "doBgMediaScannerFinishedWork:" + e.getMessage());
			} finally {
				// Resetting the start time to 0 lets the next ACTION_MEDIA_SCANNER_STARTED record
				// a new one.
				SharedPreferences.Editor editor = sh.edit();
				editor.putLong(MEDIA_SCANNER_START_TIME, 0);
				editor.commit();

				RealMediaStore.getMediaStore().setRealDataScanning(false);
				checkForDBCleanUp();
				Log.v(TAG, "actForMediaScannerFinished(): finally");
			}

			Log.v(TAG, "doBgMediaScannerFinishedWork(): ends");
		}
	};

	/*
	 * Records the start time of the Android media scan, unless a previous one is still pending.
	 */
	private synchronized void actForMediaScannerStarted() {
		Log.v(TAG, "actForMediaScannerStarted(): starts");

		DataStore.getInstance(this);

		SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		long prevScanTime = sh.getLong(MEDIA_SCANNER_START_TIME, 0);
		if (prevScanTime != 0) {
			Log.v(TAG, "actForMediaScannerStarted: prevScanTime:" + prevScanTime + ":last thread not completed yet, skipping");
			return;
		}
		long currTime = System.currentTimeMillis();
		SharedPreferences.Editor editor = sh.edit();
		editor.putLong(MEDIA_SCANNER_START_TIME, currTime);
		editor.commit();
		Log.v(TAG, "actForMediaScannerStarted(): ends");
	}

	private synchronized void actForMediaScannerFinished() {

		DataStore.getInstance(this);

		// The finished-work runs on its own thread, off the receiver's thread.
		doBgMediaScannerFinishedWorkThread = new Thread(null, doBgMediaScannerFinishedWork, "MScannerFinished");
		doBgMediaScannerFinishedWorkThread.start();
	}

	// ********* B A C K G R O U N D S C A N T H R E A D S T U F F E N D **********//

	private void stopTheBackGroundScanThreads() {
		// Flags are cleared and the DB closed here only when no background thread is alive;
		// otherwise that thread does it when it ends. The interrupts only wake threads blocked in
		// calls such as the start delay.
		if (!isAlive(doBackgroundscanOrVerifyMediaThread) && !isAlive(doBgMediaScannerFinishedWorkThread)) {
			resetAllScannerFlags();
			checkForDBCleanUp();
		}
		// even if one of the above is still running this would stop.
		if (doBackgroundscanOrVerifyMediaThread != null) {
			doBackgroundscanOrVerifyMediaThread.interrupt();
		}
		if (doBgMediaScannerFinishedWorkThread != null) {
			doBgMediaScannerFinishedWorkThread.interrupt();
		}
	}

	private static boolean isAlive(Thread t) {
		return t != null && t.isAlive();
	}

	/* 
	 * Media event receiver. Tracks the start and end of the Android media scanner on the SD card
	 * and starts our own scanning once it has finished.
	 */
	private final BroadcastReceiver mMediaScannerReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context c, Intent intent) {
			String action = intent.getAction();
			if (Intent.ACTION_MEDIA_SCANNER_STARTED.equals(action)) {
				String scan_dir = intent.getDataString();
				Log.v(TAG, "mMediaScannerReceiver:ACTION_MEDIA_SCANNER_STARTED: " + scan_dir);
				// Only the SD-card volume, compared as the exact string in SdCardURL, drives our
				// work. The observer is stopped for any volume so the scanner's own writes don't
				// trigger rescans.
				if (scan_dir.equals(SdCardURL)) {
					Log.v(TAG, "mMediaScannerReceiver:ACTION_MEDIA_SCANNER_STARTED:" + SdCardURL);
					mAndroidMediaScanning = true;
					mScanningBroadcaster.sendEmptyMessage(0);
					actForMediaScannerStarted();
				} else
					Log.v(TAG, "NOT SDCARD, SKIPPING actForMediaScannerStarted()");
				stopContentObserver();
			} else if (Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(action)) {
				String scan_dir = intent.getDataString();
				Log.v(TAG, "mMediaScannerReceiver:ACTION_MEDIA_SCANNER_FINISHED");
				if (scan_dir.equals(SdCardURL)) {
					Log.v(TAG, "mMediaScannerReceiver:ACTION_MEDIA_SCANNER_FINISHED:" + SdCardURL);
					mAndroidMediaScanning = false;
					// Order matters: the finished-work reads and clears the start time, the scan
					// follows, and the observer is re-registered only after the scanner is done.
					actForMediaScannerFinished();
					scanOrVerifyMedia();
					startContentObserver();
				} else
					Log.v(TAG, "NOT SDCARD, SKIPPING actForMediaScannerFinished()");
			}
		}
	};

	private void checkVideoCategory() {
		Uri uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
		String[] columns = new String[] { MediaStore.Video.Media._ID, MediaStore.Video.Media.CATEGORY, MediaStore.Video.VideoColumns.DATA };

		// Only videos whose category is still NULL are queried, so rows categorized by an earlier
		// run are never rewritten.
		StringBuffer whereUncategorized = new StringBuffer(MediaStore.Video.Media.CATEGORY);
		whereUncategorized.append(" ISNULL");
		Log.d(TAG, "Start categorizing videos");
		Cursor c = getContentResolver().query(uri, columns, whereUncategorized.toString(), null, null);
		if (c != null) {
			int dataIndex = c.getColumnIndex(MediaStore.Video.VideoColumns.DATA);
			int idIndex = c.getColumnIndex(MediaStore.Video.Media._ID);
			int prefixLen = Environment.getExternalStorageDirectory().getPath().length() + 1;

			// On an empty cursor isAfterLast() is already true, so the loop body never runs.
			c.moveToFirst();
			while (!c.isAfterLast()) {
				String path = c.getString(dataIndex);
				String fileId = c.getString(idIndex);

				// skip the storage root prefix and
				// find the end of the top folder name
				int firstSlash = path.indexOf('/', prefixLen);
				String category = null;

				// if not found, it's from external location
				if (-1 == firstSlash)
					category = getResources().getString(R.string.unknown);
				else {
					category = path.substring(prefixLen, firstSlash);
					// The top folder is matched case-insensitively, so "dcim" and "DCIM" both map
					// to the camcorder label.
					if (category.equalsIgnoreCase("DCIM"))
						category = getResources().getString(R.string.camcorder);
				}
				StringBuffer whereClause = new StringBuffer(MediaStore.Video.Media._ID);
				whereClause.append(" = ");
				whereClause.append(fileId);
				ContentValues categoryValue = new ContentValues();
				categoryValue.put(MediaStore.Video.VideoColumns.CATEGORY, category);
				// Each row is updated by its own _ID, which gives one update call per
				// uncategorized video.
				getContentResolver().update(uri, categoryValue, whereClause.toString(), null);
				c.moveToNext();
			}
			c.close();
		}
		Log.d(TAG, "Done categorizing videos");
	}
}
