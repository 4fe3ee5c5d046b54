/*
 * Android service that keeps the table of running downloads, starts queued ones through a
 * scheduler handler, and shows their state in status-bar notifications and broadcasts. Bound
 * clients reach it through an AIDL stub that passes calls to the public methods. Start intents
 * with a "wifibroadcast" flag or a "triggerDownload" id post messages to the scheduler. Downloads
 * report status changes through the handler given to Download.setParentAndHandler. That handler
 * saves the status, removes finished entries from the shared table, refreshes notifications,
 * broadcasts to the UI, and then either schedules the next download or lets stopServiceIfRequired
 * stop the service once nothing is active and no client is bound.
 */
package com.altarel.streaming;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.widget.RemoteViews;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.RealPlayer.R;
import com.altarel.util.Log;

import java.io.File;
import java.util.Enumeration;
import java.util.Hashtable;

public class DownloadManagerService extends Service {
	static String TAG = "RP-DMService";

	/**
	 * Notification id of the ongoing "downloading N files" status entry, built by the two-argument
	 * updateNotification.
	 */
	public static final int DMSERVICE_STATUS = 2;
	/**
	 * Notification id of the short-lived message entry built by the three-argument
	 * updateNotification and cleared after five seconds.
	 */
	public static final int DMSERVICE_DN_COMPLETE = 3;

	public static final String UPDATE_DM_UI = "com.altarel.RealPlayer.UPDATE_DM_UI";
	/**
	 * Returned by the formatted getters when the id is not in the active table.
	 */
	public static final String UNKONWN_STATUS = "Unknown Status";

	/**
	 * Static, so it is shared by every instance of the service, and keyed by download id. Its size
	 * is the active count used for the concurrency limit, the notification text and the stop
	 * decision.
	 */
	private static Hashtable<Integer, Download> activeDownloads = new Hashtable<Integer, Download>();
	/**
	 * Both are created in onCreate with no-argument constructors, so they run on the main thread's
	 * looper. The scheduler takes what 0 (start the next queued download) and what 1 (start the id
	 * in arg1).
	 */
	private Handler downloadStatusHandler, downloadScheduler;
	
	private final IDownloadManagerService.Stub mBinder = new IDownloadManagerService.Stub() {
		
		public void startAllDownloads() throws RemoteException {

		}
		
		public void stopAllDownloads() throws RemoteException {
		}
		
		public void resumeDownload(int id) throws RemoteException {
			DownloadManagerService.this.resumeDownload(id);
		}
		public void pauseDownload(int id) throws RemoteException {
			DownloadManagerService.this.pauseDownload(id);
		}
		public void cancelDownload(int id) throws RemoteException {
			DownloadManagerService.this.cancelDownload(id);
		}
		public void removeDownload(int id) throws RemoteException {
			DownloadManagerService.this.removeDownload(id);
		}
		
		public int getNumActiveDownloads() throws RemoteException {
			return DownloadManagerService.this.getNumActiveDownloads();
		}
		
		public int getDownloadProgress(int id) throws RemoteException {
			return DownloadManagerService.this.getDownloadProgress(id);
		}

		public String getDownloadProgressFormatted(int id) throws RemoteException {
			return DownloadManagerService.this.getDownloadProgressFormatted(id);
		}

		public String getDownloadStatusFormatted(int id) throws RemoteException {
			return DownloadManagerService.this.getDownloadStatusFormatted(id);
		}

		public int getDownloadStatusCode(int id) throws RemoteException {
			return DownloadManagerService.this.getDownloadStatusCode(id);
		}
		
	};

	/**
	 * Only unmount, eject and bad removal act. Mounted and shared also pass the filter but fall
	 * through with just a log line.
	 */
	private BroadcastReceiver mSDListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
				String action = intent.getAction();
			    Log.v(TAG, "mSDListener: action:" + action);

			    if ((action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) || (action.equals(Intent.ACTION_MEDIA_EJECT)) || (action.equals(Intent.ACTION_MEDIA_BAD_REMOVAL))) 
			    {
			    	NotificationManager nm = ((NotificationManager) getSystemService(NOTIFICATION_SERVICE));
			    	nm.cancel(DMSERVICE_STATUS);
			    	// stopAllDownloads clears the table right after pausing, so later
			    	// paused-status messages find nothing to dequeue.
			    	DownloadManagerService.this.stopAllDownloads();
			    	stopSelf();
			    }				
		}
	};
	

	@Override
	public void onCreate() {
		
		super.onCreate();

		Log.v(TAG, "onCreate");
		IntentFilter s = new IntentFilter();
		s.addAction(Intent.ACTION_MEDIA_MOUNTED);
		s.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		s.addAction(Intent.ACTION_MEDIA_EJECT);
	    s.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
	    s.addAction(Intent.ACTION_MEDIA_SHARED);
	    // Media broadcasts carry a file: URI as data. A filter without this scheme would not match
	    // them.
	    s.addDataScheme("file");
		registerReceiver(mSDListener, new IntentFilter(s));
		
		// Makes sure the DataStore singleton exists, so later calls to the no-argument
		// getInstance() find it.
		if(!DataStore.isDBInitialized())
			DataStore.getInstance(this);
		
		// clearOnly true just cancels any status notification left over.
		updateNotification(getApplicationContext(), true);

		// Messages carry the download id in arg1, the status code in arg2 and the Download itself
		// in obj.
		downloadStatusHandler = new Handler() {
			public void handleMessage(Message msg) {
				
				int id = msg.arg1;
				int status = msg.arg2;
				Download d = (Download) msg.obj;

				// The status is saved only while external storage is mounted. Otherwise it is only
				// logged, and the broadcast below still goes out.
				String path = Environment.getExternalStorageState();
				if (path.equals(android.os.Environment.MEDIA_MOUNTED)) {
					DMUtils.persistDownloadStatus(id, d.getDownloaded(), status);
				} else {
					Log.w(TAG, "onCreate: SDCard not mounted, " + "cannot save download status for id:" + id);
				}
		
				Intent intent = new Intent();
				// Paused and cancelled downloads only try to stop the service. Stopped, failed and
				// completed ones post a scheduler run so the freed slot can take the next queued
				// download.
				switch (status) {
				case Download.DN_STATUS_PAUSED: // paused
					intent.setAction(DownloadManagerUI.DN_PAUSED_ACTION);
					// Dequeuing before updateNotification makes the notification count leave this
					// download out.
					dequeueFromActiveDownloads(id);
					updateNotification(getApplicationContext(), false);
					stopServiceIfRequired();
					break;
				case Download.DN_STATUS_STOPPED: // stopped
					intent.setAction(DownloadManagerUI.DN_STOPPED_ACTION);
					dequeueFromActiveDownloads(id);
					updateNotification(getApplicationContext(), false);
					downloadScheduler.sendEmptyMessage(0);
					break;
				case Download.DN_STATUS_CANCELLED: // cancelled
					intent.setAction(DownloadManagerUI.DN_CANCELLED_ACTION);
					dequeueFromActiveDownloads(id);
					updateNotification(getApplicationContext(), false);
					stopServiceIfRequired();
					break;
				case Download.DN_STATUS_FAILED: // failed
					intent.setAction(DownloadManagerUI.DN_FAILED_ACTION);
					dequeueFromActiveDownloads(id);
					updateNotification(getApplicationContext(), false);
					downloadScheduler.sendEmptyMessage(0);
					break;
				case Download.DN_STATUS_COMPLETE: // completed
					// Has the finished file scanned, so other apps that read media can see it.
					DMUtils.scanDownloadedFile(getApplicationContext(), d.getPath());
					intent.setAction(DownloadManagerUI.DN_COMPLETED_ACTION);
					dequeueFromActiveDownloads(id);
					String str = getResources().getString(R.string.file_save_at);
					updateNotification(getApplicationContext(), str + d.getPath(), false);
					SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
					
					// When this preference is on, completed entries are deleted as soon as any
					// download completes.
					boolean clearCompleted = pref.getBoolean("pref_dmgr_clearCompleted_key", false);
					if (clearCompleted) {
						DMUtils.deleteCompletedDownloads();
					}

					downloadScheduler.sendEmptyMessage(0);
					break;
				case Download.DN_STATUS_DOWNLOADING: // started
					intent.setAction(DownloadManagerUI.DN_STARTED_ACTION);
					updateNotification(getApplicationContext(), false);
				}
				intent.putExtra("id", id);
				Log.i(TAG, "Sending Broadcast for id:" + id + ", status:" + status + " sent successfully");
				sendBroadcast(intent);
			}
		};
		// From here on, downloads report to downloadStatusHandler. onDestroy undoes this with
		// resetParentAndHandler.
		Download.setParentAndHandler(this, downloadStatusHandler);
		
		downloadScheduler = new Handler() {
			public void handleMessage(Message msg) {
				int id = -1;
								
				switch (msg.what) {
				
				case 0:
					// Start the next queued download if wifi is on, auto download is enabled and the maximum is not reached
					WifiManager wifi = (WifiManager) getSystemService(WIFI_SERVICE);
					// Only whether the Wi-Fi radio is enabled is checked, not whether it is
					// connected.
					if (!wifi.isWifiEnabled()) {
						Log.v(TAG, "downloadScheduler:wifi disabled");
						stopServiceIfRequired();
						break;
					}

					boolean autoDownload = PreferenceManager.getDefaultSharedPreferences(DownloadManagerService.this).getBoolean("pref_dmgr_autoDownload_key", true);
					// The limit is stored as a string preference. With the default "1" and one
					// download running, 1 < 1 fails and nothing new starts.
					int maxDownloadAllowed = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(DownloadManagerService.this).getString("pref_dmgr_activeDownloads_key", "1"));
					
					int numDownload = getNumActiveDownloads();
					Log.d(TAG, "autoDownload, maxDownloadAllowed:" + autoDownload + ", " + maxDownloadAllowed);
					if (autoDownload && numDownload < maxDownloadAllowed) {
						
						SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(DownloadManagerService.this);
						
						// A full-card flag stored in preferences blocks every automatic start
						// until it is cleared, and shows the full-card message.
						if(sh.getBoolean(DMUtils.PREF_SDCARD_FULL, false)) {
							
							Log.w(TAG, "onCreate: SDCard full");
							String str = getResources().getString(R.string.sdcard_full_flag);
							updateNotification(getApplicationContext(), str, false);
							stopServiceIfRequired();
							break;
						}
						
						String path = Environment.getExternalStorageState();
						if (!path.equals(android.os.Environment.MEDIA_MOUNTED)) {
							Log.w(TAG, "onCreate: SDCard not mounted");
							String str = getResources().getString(R.string.sdcard_not_mounted);
							updateNotification(getApplicationContext(), str, false);
							stopServiceIfRequired();
							break;
						}
						
						// Picking the next id holds the DataStore class lock, so it runs one at a
						// time with any other code that locks the same class.
						synchronized (DataStore.class) {
							DataStore db = DataStore.getInstance(DownloadManagerService.this); 
							id = db.getNextDownloadId(DownloadManagerService.this);
						} // synchronized
						Log.d(TAG, "downloadDispatcher: Start the Next Download ID:" + id);
						// -1 means the DataStore returned no queued id.
						if (id != -1) {
							
							boolean isStorageAvailable = DataStore.getInstance().checkStorageSpaceForDownloads(DownloadManagerService.this);
							if (isStorageAvailable) {
								resumeDownload(id);
								// resumeDownload has just put the id in the table, so this call
								// refreshes the count without stopping the service.
								stopServiceIfRequired();
							} else {
								
								String str = getResources().getString(R.string.sdcard_full);
								updateNotification(getApplicationContext(), str, false);
								stopServiceIfRequired();
							}
						}
						else {
							stopServiceIfRequired();
						}
					}
					else {
						Log.d(TAG, "downloadScheduler: Not Starting the next download as autoDownload, numDownload:" + autoDownload + ", " + numDownload);
						stopServiceIfRequired();
					}
					
					break;
				// An explicit trigger skips the Wi-Fi and auto-download checks. It still honours
				// the limit, the full flag, the mount state and the space check. A failed space
				// check here shows no message.
				case 1:
					id = msg.arg1;
					Log.d(TAG, "downloadScheduler:triggerDownload:id:" + id);

					int maxDownloadAllowed1 = Integer.parseInt(PreferenceManager.getDefaultSharedPreferences(DownloadManagerService.this).getString("pref_dmgr_activeDownloads_key", "1"));
					
					int numDownload1 = getNumActiveDownloads();
					Log.d(TAG, "maxDownloadAllowed:" + maxDownloadAllowed1);
					// With a limit of 2 and 2 active, nothing starts, and only
					// stopServiceIfRequired below runs.
					if (numDownload1 < maxDownloadAllowed1) {
						
						SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(DownloadManagerService.this);
						
						if(sh.getBoolean(DMUtils.PREF_SDCARD_FULL, false)) {
							
							Log.w(TAG, "onCreate: SDCard full");
							String str = getResources().getString(R.string.sdcard_full_flag);
							updateNotification(getApplicationContext(), str, false);
							stopServiceIfRequired();
							break;
						}
						
						String path = Environment.getExternalStorageState();
						if (!path.equals(android.os.Environment.MEDIA_MOUNTED)) {
							Log.w(TAG, "onCreate: SDCard not mounted");
							String str = getResources().getString(R.string.sdcard_not_mounted);
							updateNotification(getApplicationContext(), str, false);
							stopServiceIfRequired();
							break;
						}
						
						boolean isStorageAvailable = DataStore.getInstance().checkStorageSpaceForDownloads(DownloadManagerService.this);
						if (isStorageAvailable) {
							Log.d(TAG, "Finally starting the triggerDownload id:" + id);
							resumeDownload(id);
						}						
					}
					stopServiceIfRequired();

					break;					
				} // switch
			}
		};
	}
	
	/**
	 * Same body as onStartCommand, for start requests that arrive through the legacy onStart
	 * callback.
	 */
	public void onStart(Intent intent, int startId) {
		
		super.onStart(intent,  startId);
		
		Log.d(TAG, "DownloadManager Service started with intent:" + intent + " startId:" + startId);
		// Set while the service runs and cleared again in onDestroy.
		MediaUtils.sSystemUsingDB = true;
		
		String path = Environment.getExternalStorageState();
		// With storage unmounted, the service stops at once and the intent is ignored.
		if (!path.equals(android.os.Environment.MEDIA_MOUNTED)) {
			Log.w(TAG, "onCreate: SDCard not mounted, stopping the service");			
			stopSelf();
		} else if (intent == null) {
			// A null intent comes from a sticky restart. Nothing is scheduled for it.
			Log.i(TAG, "onStart:intent is null:crashed service was started automatically");
		}
		else { 
			boolean wifibroadcast = intent.getBooleanExtra("wifibroadcast", false);
			if (wifibroadcast) {
				downloadScheduler.sendEmptyMessage(0);
			} else {
				int id = intent.getIntExtra("triggerDownload", -1);
				// Ids below 1, including the default -1, are ignored.
				if (id >= 1) {
					Message msg = downloadScheduler.obtainMessage();
					msg.what = 1;
					msg.arg1 = id;
					downloadScheduler.sendMessage(msg);
				}
			}
		}		
	}	
	
	
	public int onStartCommand(Intent intent, int flags, int startId) {
		
		super.onStart(intent,  startId);
		
		Log.d(TAG, "DownloadManager Service started with intent:" + intent + " startId:" + startId);
		MediaUtils.sSystemUsingDB = true;
		
		String path = Environment.getExternalStorageState();
		if (!path.equals(android.os.Environment.MEDIA_MOUNTED)) {
			Log.w(TAG, "onCreate: SDCard not mounted, stopping the service");			
			stopSelf();
		} else if (intent == null) {
			Log.i(TAG, "onStart:intent is null:crashed service was started automatically");
		}
		else { 
			boolean wifibroadcast = intent.getBooleanExtra("wifibroadcast", false);
			if (wifibroadcast) {
				downloadScheduler.sendEmptyMessage(0);
			} else {
				int id = intent.getIntExtra("triggerDownload", -1);
				if (id >= 1) {
					Message msg = downloadScheduler.obtainMessage();
					msg.what = 1;
					msg.arg1 = id;
					downloadScheduler.sendMessage(msg);
				}
			}
		}
		// START_STICKY has the system recreate the service after its process is killed, with a
		// null intent handled above.
		return START_STICKY;
	}

	
	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		
		// Clears pending messages whose what is 0, which covers queued scheduler runs.
		downloadStatusHandler.removeMessages(0);
		downloadScheduler.removeMessages(0);
		unregisterReceiver(mSDListener);
		// Downloads are paused before Download.resetParentAndHandler detaches this service from
		// them.
		stopAllDownloads();
		Download.resetParentAndHandler();
		MediaUtils.sSystemUsingDB = false;
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(DMSERVICE_STATUS);
		// Runs after sSystemUsingDB is cleared, so the database is closed only when nothing else
		// shown here still needs it.
		checkForDBCleanUp();
		
		super.onDestroy();
	}

	/**
	 * Every client gets the same stub instance.
	 */
	public IBinder onBind(Intent intent) {
		return mBinder;
	}

	public void onRebind(Intent intent) {
	}
	
	/**
	 * Returning true makes the system call onRebind when clients bind again later.
	 */
	public boolean onUnbind(Intent intent) {
		return true;
	}
	
	/**
	 * Stops all active downloads
	 */
	public void stopAllDownloads() {
		
		// Each active download is paused, then the whole table is emptied without waiting for
		// their status messages.
		Enumeration<Integer> downloadIDs = activeDownloads.keys();

		while(downloadIDs.hasMoreElements()) {
			Download d = activeDownloads.get(downloadIDs.nextElement());
			d.pause();
		}
		activeDownloads.clear();
	}
	
	/**
	 * Removing an id that is absent does nothing.
	 */
	private void dequeueFromActiveDownloads(int id) {
		
		activeDownloads.remove(id);
	}
	
	/**
	 * Resumes the download paused previously
	 * 
	 * @param id
	 */
	public void resumeDownload(int id) {
		
		checkDataServiceTypeUsed();
		
		// An inactive id is loaded from the DataStore and put in the table before resuming, so the
		// active count includes it. An unknown id is only logged and nothing changes.
		Download download = activeDownloads.get(id);
		if (download == null) {
			download = DataStore.getInstance().getDownloadItem(id);
			if (download == null) {
				Log.e(TAG, "FATAL:resumeDownload:db:id:" + id + " not found");
				return;
			} else {
				activeDownloads.put(id, download);
			}
		}

		download.resume();
	}
	
	/**
	 * Pauses the download
	 * 
	 * @param id
	 */
	public void pauseDownload(int id) {
		
		// An inactive download is loaded from the DataStore and paused without being added to the
		// table.
		Download download = activeDownloads.get(id);
		if (download == null) {
			Log.e(TAG, "FATAL:pauseDownload:id:" + id + " not found");
			download = DataStore.getInstance().getDownloadItem(id);
			if (download == null) {
				Log.v(TAG, "pauseDownload:db:id:" + id + " not found");
			} else {
				download.pause();
			}
		} else {			
			download.pause();
		}
	}
	
	/**
	 * Cancels the download
	 * 
	 * @param id
	 */
	public void cancelDownload(int id) {
		
		// An active download reports status 5 later through its handler. An inactive one has
		// nothing running to report, so its part file is deleted and the cancelled status is
		// written here directly, with no broadcast.
		Download download = activeDownloads.get(id);
		if (download == null) {
			Log.v(TAG, "cancelDownload: id:" + id + "not found,  download was not active");
			download = DataStore.getInstance().getDownloadItem(id);
			if (download == null) {
				Log.v(TAG, "cancelDownload:db:id:" + id + " not found");
			} else {
				// Delete the partially downloaded file and persist the cancelled status
				File f = new File(download.getPath() + Download.DOWNLAOD_CACHE);
				if (f.exists()) {
					f.delete();
				}
				
				DMUtils.persistDownloadStatus(id, download.getDownloaded(), Download.DN_STATUS_CANCELLED);
			}
		} else {
		    download.cancel();
		}
	}
	
	/**
	 * Removes the download from the database; its files are deleted unless it completed
	 * 
	 * @param id
	 */
	public void removeDownload(int id) {
		
		// An active download is cancelled and dropped from the table at once, so its later
		// cancelled-status message finds nothing to dequeue.
		Download download = activeDownloads.get(id);
		if (download == null) {
			Log.v(TAG, "removeDownload: id:" + id + "not found,  download was not active");
			download = DataStore.getInstance().getDownloadItem(id);
			if (download == null) {
				Log.v(TAG, "removeDownload:db:id:" + id + " not found");
				return;
			} 
		} else {
			download.cancel();
			activeDownloads.remove(id);			
		}
		
		// The status is read from the Download object: the live one if it was active, otherwise
		// the one loaded from the DataStore.
		if (download.getDownloadStatus() != Download.DN_STATUS_COMPLETE) {

			File f = new File(download.getPath());
			if (f.exists()) {
				f.delete();
			}

			// Delete part file too
			File partFile = new File(download.getPath() + Download.DOWNLAOD_CACHE);
			if (partFile.exists()) {
				partFile.delete();
			}
		}
		// The database entry is deleted even when none of the files existed.
		DMUtils.deleteDownloadFromDB(id);
		updateNotification(getApplicationContext(), false);
		stopServiceIfRequired();
	}
	
	/**
	 * Refreshes the count notification first, so it matches the table even when the service keeps
	 * running.
	 */
	private void stopServiceIfRequired() {
		
	    updateNotification(getApplicationContext(), false);
		// Stop the service if there are no further active downloads
		if (getNumActiveDownloads() == 0 && !DMUtils.isServiceBinded())
			stopSelf();
	}
	
	public int getNumActiveDownloads() {
		return activeDownloads.size();
	}

	/**
	 * Returns 0 for any id not in the active table, even if the DataStore knows it.
	 */
	public int getDownloadProgress(int id) {

		Download download = activeDownloads.get(id);
		if (download == null) {
			Log.w(TAG, "FATAL:getDownloadProgress:id:" + id + " not found");
			return 0;
		}

		return download.getProgress();
	}
	
	/**
	 * Only active downloads are formatted. Others get UNKONWN_STATUS.
	 */
	public String getDownloadProgressFormatted(int id) {

		Download download = activeDownloads.get(id);
		if (download == null) {
			Log.w(TAG, "FATAL:getDownloadProgressFormatted:id:" + id + " not found");
			return UNKONWN_STATUS;
		}

		return download.getProgressFormatted();
	}
	
	/**
	 * Like the progress getter, this answers only for active ids.
	 */
	public String getDownloadStatusFormatted(int id) {

		Download download = activeDownloads.get(id);
		if (download == null) {
			Log.w(TAG, "FATAL:getDownloadStatusFormatted:id:" + id + " not found");
			return UNKONWN_STATUS;
		}

		return download.getStatusFormatted(this);
	}

	/**
	 * Returns 0 for an inactive id, so a caller cannot tell that apart from a real status code of
	 * 0.
	 */
	public int getDownloadStatusCode(int id) {

		Download download = activeDownloads.get(id);
		if (download == null) {
			Log.w(TAG, "FATAL:getDownloadStatusCode:id:" + id + " not found");
			return 0;
		}

		return download.getDownloadStatus();
	}
	
	/**
	 * Cancels and then rebuilds the message notification. msg is used only as the ticker, while
	 * the content text is always the download_completed string. Whatever is shown, the entry is
	 * removed after 5000 ms and the status notification is refreshed.
	 */
	public void updateNotification(Context context, String msg, boolean clearOnly) {
    	
    	NotificationManager nm = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));
		if (nm != null) {

			if (clearOnly) {
		    	nm.cancel(DMSERVICE_DN_COMPLETE);
		    } else {
		    	nm.cancel(DMSERVICE_DN_COMPLETE);
		    	
	    		boolean showNotif = PreferenceManager.getDefaultSharedPreferences(getApplicationContext()).getBoolean("pref_dmgr_notify_key", true);
	    		if(showNotif) {

	    			Intent statusintent = new Intent("com.altarel.streaming.DMSERVICE");
					// Request code 0 with an immutable flag. The tap opens the activity that
					// handles the DMSERVICE action.
					PendingIntent contentIntent = PendingIntent.getActivity(context, 0, statusintent, PendingIntent.FLAG_IMMUTABLE);

	    			String title = getResources().getString(R.string.dmgr);
	    			String msgStr = getResources().getString(R.string.download_completed);

	    			// The channel id is the message string itself, with default importance so
	    			// sound, vibration and lights can apply.
	    			Notification newNotif = new Notification.Builder(context, channel(nm, msgStr, NotificationManager.IMPORTANCE_DEFAULT))
	    					.setSmallIcon(R.drawable.icon_status_dmgr).setTicker(msg).setWhen(System.currentTimeMillis())
	    					.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS)
	    					.setContentIntent(contentIntent).setContentTitle(title).setContentText(msgStr).build();
	    			nm.notify(DMSERVICE_DN_COMPLETE, newNotif);
		    	}
		    
		    	// Clear the completion notification after 5 seconds and refresh the status one
		    	Handler delayedClearMsg = new Handler() {
		    		public void handleMessage(Message msg) {
		    			((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(DMSERVICE_DN_COMPLETE);
		    			updateNotification(context, false);
		    		}
		    	};
		    	// A new handler is made on every call, so each message gets its own five-second
		    	// removal.
		    	delayedClearMsg.sendEmptyMessageDelayed(0, 5000);
		    }
		}
    }

	
    /**
     * Builds or removes the ongoing status notification from the active count. For example, 3
     * active gives the downloading text, then "3", then the files text.
     */
    public void updateNotification(Context context, boolean clearOnly) {
    	
    	NotificationManager nm = ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE));

	    if (clearOnly) {
	    	nm.cancel(DMSERVICE_STATUS);
	    } else {    	
	    	String str = DMUtils.NO_ACTIVE_DOWNLOADS;
	    	int count = getNumActiveDownloads();
	    	
	    	if (count > 0) {
	    		str = getResources().getString(R.string.downloading) + count + 
	    		getResources().getString(R.string.files);
	    	} 
	      
	    	// A count of 0 leaves the placeholder string, so the notification is cancelled and not
	    	// shown empty.
	    	if (str.equals(DMUtils.NO_ACTIVE_DOWNLOADS)) {
	    		Log.v(TAG, "No Active Downloads, Clear the Notification");
	    		nm.cancel(DMSERVICE_STATUS);
	    	} else {
	    		RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.statusbar);
	    		views.setImageViewResource(R.id.impicon, R.drawable.icon_status_dmgr);
	    		views.setTextViewText(R.id.trackname, getResources().getString(R.string.dmgr));
	    		views.setTextViewText(R.id.artistalbum, str);
	          
	    		Intent statusintent = new Intent("com.altarel.streaming.DMSERVICE");

	    		// Ongoing and on a low-importance channel named after the manager, so it stays
	    		// until cancelled and makes no sound.
	    		Notification status = new Notification.Builder(context,
	    				channel(nm, getResources().getString(R.string.dmgr), NotificationManager.IMPORTANCE_LOW))
	    				.setCustomContentView(views).setOngoing(true).setSmallIcon(R.drawable.icon_status_dmgr)
	    				.setContentIntent(PendingIntent.getActivity(context, 0, statusintent, PendingIntent.FLAG_IMMUTABLE))
	    				.build();
	    		nm.notify(DMSERVICE_STATUS, status);
	    	}
	    }
    }
    
    /**
     * Since API 26 a notification is only shown on a channel; the channel's name is its id.
     */
    private String channel(NotificationManager nm, String name, int importance) {
    	// Creating a channel that already exists does not throw, so this is safe to repeat on
    	// every update.
    	nm.createNotificationChannel(new NotificationChannel(name, name, importance));
    	return name;
    }

    /**
     * Closes the database only when the app is not marked as open, the media utilities are
     * inactive and no media scan is running.
     */
    private void checkForDBCleanUp() {
    	
    	SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
    	boolean appOpen = preferences.getBoolean("appLaunch", false);
    	Log.i(TAG, "checkForCleanUp: appOpen:" + appOpen + " and mIsMediaScanning:" + RealMediaStore.mIsMediaScanning);
    	if (!appOpen && !MediaUtils.isActive() && !RealMediaStore.mIsMediaScanning) {
    		Log.v(TAG, "Closing DB");
    		DataStore.cleanUp();
    	}
    }
    
    /**
     * Returns false only when no ConnectivityManager can be obtained.
     */
    private boolean checkDataServiceTypeUsed() {
    	
    	boolean ret = true;
    	ConnectivityManager connectivity = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
        	Log.e(TAG, "checkDataServiceTypeUsed: Could not get ConnectivityManager");
        	ret = false;
        }
        return ret;
    }    
}
