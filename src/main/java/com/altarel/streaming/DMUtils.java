/*
 * Static front end to DownloadManagerService and the download records in DataStore.
 * bindToDMService starts and binds the service per Context, and keeps each connection in a map so
 * it can be unbound. Once connected, DMServiceBinder caches the service interface in sDMService,
 * which the status, progress and control methods call through, so they must run after
 * onServiceConnected. Queueing, flag, status and deletion updates go straight to DataStore without
 * the service. Downloaded files are handed to the media scanner through MediaScannerNotifier,
 * which disconnects itself after the scan.
 */
package com.altarel.streaming;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.webkit.MimeTypeMap;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.util.Log;

import java.io.File;
import java.util.HashMap;

public class DMUtils {

	public static String TAG = "RP-DMUtils";

	public static String PREF_SDCARD_FULL = "pref_sdcard_full";

	/**
	 * Set by DMServiceBinder.onServiceConnected and cleared by onServiceDisconnected; it is shared
	 * by all bound contexts, so the most recent connection event decides its value.
	 */
	public static IDownloadManagerService sDMService = null;

	/**
	 * One binder per Context, so each context can unbind its own connection.
	 */
	private static HashMap<Context, DMServiceBinder> sDMConnectionMap = new HashMap<Context, DMServiceBinder>();

	/**
	 * Ends with "/" so a bare file name can be appended directly.
	 */
	public static String PATH = DataStore.DOWNLOAD_STORAGE_DIR + "/";

	public static String NO_ACTIVE_DOWNLOADS = "No Active Downloads";

	/**
	 * bindToDMService
	 * 
	 * @param context
	 * @return
	 */
	public static boolean bindToDMService(final Context context) {
		// Binds with no caller callback; only sDMService is set on connection.
		return bindToDMService(context, null);
	}

	/**
	 * bindToDMService
	 * 
	 * @param context
	 * @param callback
	 * @return
	 */
	public static boolean bindToDMService(final Context context,
			final ServiceConnection callback) {
		// Stays false if any step below throws, because the exception is logged and swallowed.
		boolean ret = false;
		try {
			// Create a new service connection and bind the service using it.
			// Then the callback will be invoked once the service is
			// established. The connection is kept in a map per context.
			context.startService(new Intent(context,
					DownloadManagerService.class));
			final DMServiceBinder sb = new DMServiceBinder(callback);
			// The binder is stored before binding, so unbindFromDMService finds it even before
			// onServiceConnected. Binding the same Context again unbinds and replaces its entry.
			final DMServiceBinder previous = sDMConnectionMap.put(context, sb);
			if (previous != null) {
				try {
					context.unbindService(previous);
				} catch (final IllegalArgumentException e) {
					Log.e(TAG, "Error:" + e.getMessage());
				}
			}

			// Flags 0 omit BIND_AUTO_CREATE, so the bind depends on the startService call above
			// having created the service.
			ret = context.bindService(new Intent(context,
					DownloadManagerService.class), sb, 0);

			Log.v(TAG, "bindToDMService:service bound:" + ret);
			// Set even when bindService returned false.
			MediaUtils.sSystemUsingDB = true;
		} catch (final Exception e) {
			Log.e("DMUtils", "Error:" + e.getMessage());
		}
		return ret;
	}

	/**
	 * unbindFromDMService
	 * 
	 * @param context
	 */
	public static void unbindFromDMService(final Context context) {

		// An unknown Context is only logged; sDMService is left as it is in both branches.
		final DMServiceBinder sb = sDMConnectionMap.get(context);
		if (sb == null) {
			Log.e(TAG, "Trying to unbind for unknown Context");
		} else {
			context.unbindService(sb);
			sDMConnectionMap.remove(context);
		}
	}

	/**
	 * isServiceBinded
	 * 
	 * @return
	 */
	public static boolean isServiceBinded() {
		// True as soon as any context has an entry, which is before its connection is established.
		return sDMConnectionMap.size() == 0 ? false : true;
	}   
	
	/**
	 * startDMService
	 * 
	 * @param context
	 * @param downloadID
	 */
	public static void startDMService(final Context context, int downloadID) {
		// Ids below 1 are ignored, so 0 or -1 returns without starting the service; others reach
		// it under the "triggerDownload" extra.
		if(downloadID < 1)
		return;
		final Intent intent = new Intent(context, DownloadManagerService.class);
		intent.putExtra("triggerDownload", downloadID);
		context.startService(intent);
	}
	
	/**
	 * startDMService
	 * 
	 * @param context
	 * @param intentExtra
	 * @param intentExtraValue
	 */
	public static void startDMService(final Context context, String intentExtra, boolean intentExtraValue) {
		// Sends one boolean extra under a caller-chosen name.
		final Intent intent = new Intent(context, DownloadManagerService.class);
		intent.putExtra(intentExtra, intentExtraValue);
		context.startService(intent);
	}

	/**
	 * stopDMService
	 * 
	 * @param context
	 */
	public static void stopDMService(final Context context) {

		context.stopService(new Intent(context, DownloadManagerService.class));
	}

	/**
	 * scanDownloadedFile
	 * 
	 * @param context
	 * @param path
	 * @return
	 */
	public static MediaScannerConnection scanDownloadedFile(Context context,
			String path) {

		// The file extension (e.g. "mp3" for "a/b.mp3") is mapped to its MIME type, which is
		// passed on as the scanner's MIME type argument.
		String mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(
				MimeTypeMap.getFileExtensionFromUrl(path));
		Log.d(TAG, "scanDownloadedFile:path:" + path + ", mimeType:"
				+ mimeType);
		// The notifier connects at once with the application context; the returned connection may
		// not be connected yet, and the scan starts only in onMediaScannerConnected.
		MediaScannerNotifier doc = new MediaScannerNotifier(context
				.getApplicationContext(), path, mimeType);
		return doc.getMediaScannerConnection();
	}

	/**
	 * scanDownloadedFile
	 * 
	 * @param context
	 * @param path
	 * @param mimeType
	 */
	public static MediaScannerConnection scanDownloadedFile(Context context,
			String path, String mimeType) {

		Log.d(TAG, "scanDownloadedFile:path:" + path + ", mimeType:"
				+ mimeType);
		MediaScannerNotifier doc = new MediaScannerNotifier(context
				.getApplicationContext(), path, mimeType);
		return doc.getMediaScannerConnection();

	}

	/**
	 * getDownloadHandler
	 * 
	 * @return
	 */
	public static Handler getDownloadHandler() {
		// Returns the package-private statusUpdater as it stands; this class never assigns it.
		return statusUpdater;
	}

	static Handler statusUpdater;

	/**
	 * checkToEnqueueDownload
	 * 
	 * @param context
	 * @param url
	 * @param filename
	 * @return
	 */
	public static int checkToEnqueueDownload(final Context context,
			final String url, final String filename, final int downloadTypeId) {
		
		// Returns AD_DOWNLOAD_ERROR_DB_MISC when the folder cannot be created or any exception
		// occurs, otherwise the result of DataStore.checkToAddDownload.
		Log.v(TAG, "checkToEnqueueDownload:" + url);
		
		int ret = Download.AD_DOWNLOAD_ERROR_DB_MISC;
		try {
			File folder = new File(PATH);
			if (!folder.exists()) {
				// mkdir creates only the last level of PATH.
				if (!folder.mkdir()) {
					Log.e(TAG, "Unable to create folder:" + PATH);
					return ret;
				}
			}
			final String file = filename == null ? PATH + getFileNameFromUrl(url) : PATH + filename;
			ret =  DataStore.getInstance(context).checkToAddDownload(url, file);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return ret;
	}

	/**
	 * enqueueDownload
	 * 
	 * @param context
	 * @param url
	 * @param filename
	 * @return
	 */
	public static int enqueueDownload(final Context context, final String url,
			final String filename, final int downloadTypeId) {
		// Unlike checkToEnqueueDownload, a non-null filename is used as given, without the PATH
		// prefix; only the derived name is placed under PATH.
		final Download download = new Download(url, filename == null ? PATH
				+ getFileNameFromUrl(url) : filename, downloadTypeId);
		return DataStore.getInstance(context).addDownload(download);
	}

	/**
	 * getFileNameFromUrl
	 * 
	 * @param url
	 * @return
	 */
	public static String getFileNameFromUrl(final String url) {
		if(url == null)
			return "garbage";
		final int index = url.lastIndexOf('/');
		return url.substring(index + 1, url.length());
	}

	/**
	 * delete downloaded file
	 * 
	 * @param filename
	 * @return
	 */
	public static boolean deleteDownloadedFile(String filename) {

		// The name is resolved under PATH; the result reports whether the file existed, not
		// whether delete succeeded.
		File file = new File(PATH + filename);
		if (file.exists()) {
			file.delete();
			return true;
		}
		return false;
	}

	/**
	 * getDownloadStatusCode
	 * 
	 * @param id
	 * @return
	 */
	public static int getDownloadStatusCode(final int id) {
		int status = 0;

		try {
			// sDMService must be connected; a RemoteException leaves the default 0.
			status = sDMService.getDownloadStatusCode(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * getDownloadProgressFormatted
	 * 
	 * @param id
	 * @return
	 */
	public static String getDownloadProgressFormatted(int id) {

		// Returned as is when the remote call throws RemoteException.
		String finalProgress = "garbage";
		try {
			finalProgress = sDMService.getDownloadProgressFormatted(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return finalProgress;
	}

	/**
	 * getDownloadStatusFormatted
	 * 
	 * @param id
	 * @return
	 */
	public static String getDownloadStatusFormatted(int id) {

		String status = "garbage";
		try {
			status = sDMService.getDownloadStatusFormatted(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return status;
	}

	/**
	 * getDownloadProgress
	 * 
	 * @param id
	 * @return
	 */
	public static int getDownloadProgress(int id) {

		int progress = 0;
		try {
			// A RemoteException leaves the default 0.
			progress = sDMService.getDownloadProgress(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}

		return progress;
	}

	/**
	 * resumeDownload
	 * 
	 * @param context
	 * @param id
	 */
	public static void resumeDownload(final Context context, int id) {

		try {
			sDMService.resumeDownload(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * pauseDownload
	 * 
	 * @param id
	 */
	public static void pauseDownload(int id) {

		try {
			sDMService.pauseDownload(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * setAutoDownload
	 * 
	 * @param id
	 * @param isAuto
	 */
	public static void setAutoDownload(int id, boolean isAuto) {

		// Stored as 1 for true and 0 for false, directly in DataStore.
		final DataStore store = DataStore.getInstance();
		store.updateDownloadAutoFlag(id, isAuto ? 1 : 0);
	}

	/**
	 * cancelDownload
	 * 
	 * @param id
	 */
	public static void cancelDownload(int id) {

		try {
			sDMService.cancelDownload(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * removeDownload
	 * 
	 * @param id
	 */
	public static void removeDownload(int id) {

		try {
			sDMService.removeDownload(id);
		} catch (RemoteException e) {
			e.printStackTrace();
		}
	}

	/**
	 * deleteDownloadFromDB
	 * 
	 * @param id
	 */
	public static void deleteDownloadFromDB(final int id) {
		DataStore.getInstance().deleteDownload(id);
	}
	
	public static void deleteCompletedDownloads() {
		// The same as deleteDownloads(true, false, false): only completed entries.
		DataStore.getInstance().deleteDownloads(true, false, false);
	}

	/**
	 * persistDownloadStatus
	 * 
	 * @param id
	 * @param downloaded
	 * @param status
	 */
	public static void persistDownloadStatus(final int id,
			final int downloaded, final int status) {
		// Writes the byte count and status straight to DataStore, bypassing the service.
		DataStore.getInstance().updateDownloadStatus(id, downloaded, status);
	}

	/**
	 * persistFilesize
	 * 
	 * @param id
	 * @param filesize
	 */
	public static void persistFilesize(final int id, final int filesize) {
		DataStore.getInstance().updateDownloadFilesize(id, filesize);
	}

	/**
	 * getNumActiveDownloads
	 * 
	 * @return
	 */
	public static int getNumActiveDownloads() {

		int requests = 0;
		try {
			// The only getter that also catches NullPointerException, so it returns 0 before the
			// service is connected.
			requests = sDMService.getNumActiveDownloads();
		} catch (RemoteException e) {
			e.printStackTrace();
		} catch( NullPointerException ne) {
		    ne.printStackTrace();
			
		}

		return requests;
	}

	/**
	 * deleteDownloads
	 * 
	 * @param clearCompleted
	 * @param clearCancelled
	 * @param clearFailed
	 */
	public static void deleteDownloads(final boolean clearCompleted,
			final boolean clearCancelled, final boolean clearFailed) {
		DataStore.getInstance().deleteDownloads(clearCompleted, clearCancelled, clearFailed);
	}

	/**
	 * Utility class for the Media Scanner
	 * 
	 */
	static private class MediaScannerNotifier implements
			MediaScannerConnection.MediaScannerConnectionClient {
		/**
		 * Connection used for a single scan; it is opened in the constructor and closed in
		 * onScanCompleted.
		 */
		private MediaScannerConnection mConnection;

		private String mPath;

		private String mMimeType;

		public MediaScannerNotifier(Context context, String path,
				String mimeType) {
			mPath = path;
			mMimeType = mimeType;
			mConnection = new MediaScannerConnection(context, this);
			mConnection.connect();
		}

		public MediaScannerConnection getMediaScannerConnection() {
			return mConnection;
		}

		public void onMediaScannerConnected() {
			// Runs once the connect started in the constructor completes, scanning the stored path
			// with its MIME type, which may be null.
			mConnection.scanFile(mPath, mMimeType);
		}

		public void onScanCompleted(String path, Uri uri) {
			
			Log.d(TAG, "onScanCompleted:path:" + path);
			
			try {
				if (uri != null) {
					Log.d(TAG, "onScanCompleted:uri:" + uri.getEncodedPath());
				}

			} finally {
				// In finally so the connection is closed even if logging the result throws.
				mConnection.disconnect();
			}
		}
	}

	/**
	 * Wraps an optional caller callback so sDMService is kept in step with each connection event.
	 */
	private static class DMServiceBinder implements ServiceConnection {
		ServiceConnection mCallback;

		DMServiceBinder(ServiceConnection callback) {
			mCallback = callback;
		}

		public void onServiceConnected(ComponentName className, IBinder service) {
			// Set before forwarding, so the caller's callback can already use the DMUtils service
			// methods.
			DMUtils.sDMService = IDownloadManagerService.Stub
					.asInterface(service);
			if (mCallback != null) {
				mCallback.onServiceConnected(className, service);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			if (mCallback != null) {
				mCallback.onServiceDisconnected(className);
			}
			// Cleared after forwarding, so the caller's callback still sees the old interface
			// during onServiceDisconnected.
			DMUtils.sDMService = null;
		}
	}
}
