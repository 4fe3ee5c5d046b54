/*
 * Tracks one file download: its URL, destination path, byte counts, status and the progress
 * strings shown to the user. resume() starts a worker thread that waits for any earlier worker,
 * then runs the inner Downloader. The Downloader sends an HTTP Range request starting at the
 * current byte count, writes into a temporary file (the path plus the cache suffix) and renames it
 * to the final path once the loop ends normally. pause, stop and cancel only change the volatile
 * status, and the worker loop checks it on each pass. Status changes go out as Messages through
 * the static Handler, and a Timer samples the byte count to work out speed and time left.
 */
package com.altarel.streaming;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Message;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.RealPlayer.R;
import com.altarel.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class Download{
	public static String TAG = "RP-Download";
	private int id;
	private String urlStr;
	private String path;
	private String tempPath;
	/**
	 * Starts unknown; the worker replaces it with the server's content length on the first run.
	 */
	private int size = SIZE_RESET;
	private int downloaded;
	private String sizeFormatted ="";
	private static final int DEFAULT_PRIORITY = 1;
	public static final int AUTO_DOWNLOAD_ON = 1;
	private static final int AUTO_DOWNLOAD_OFF = 0;
	private String downloadedFormatted = "";
	private int progress = 0;
	private int auto_download = AUTO_DOWNLOAD_ON;
	private int media_type;
	/**
	 * The thread allowed to write the temp file; a worker whose thread no longer matches this
	 * field leaves its loop.
	 */
	private volatile Thread downloader;
	/**
	 * Volatile because pause, stop and cancel write it from other threads while the worker reads
	 * it.
	 */
	private volatile int dStatus = DN_STATUS_NOT_STARTED;
	private int priority = DEFAULT_PRIORITY;
	private Timer timer;
	private boolean timerActive = false;
	/**
	 * Baseline time and byte count for the speed sample; -1 means no baseline has been taken yet.
	 */
	private long time1 = -1;
	private int downloaded1 = -1;
	private double dSpeed = 0;	
	private double timeRemaining = 0;	
    //file status
    public final static int DN_STATUS_NOT_STARTED = 1;
    public final static int DN_STATUS_DOWNLOADING = 2;
    public final static int DN_STATUS_PAUSED = 3;
    public final static int DN_STATUS_COMPLETE = 4;
    public final static int DN_STATUS_CANCELLED = 5;
    public final static int DN_STATUS_FAILED = 6;
    public final static int DN_STATUS_STOPPED = 7;    
        
    public static final int MEDIA_AUDIO = 1;
    public static final int MEDIA_VIDEO = 2;
    public static final int MEDIA_PHOTO = 3;
    public static final int MEDIA_OTHERS = 4;
    private static final int MAX_BUFFER_SIZE = 20*1024;
    public static final String DOWNLAOD_CACHE = ".rpdownload";
    public static final int SIZE_RESET = -2; // this is used to distinguish from error returned during getContentLength	
	
    public static final int AD_DOWNLOAD_ERROR_DB_MISC = -1;
	public static final int AD_DOWNLOAD_OK = 0;
	public static final int AD_DOWNLOAD_ALREADY_QUEUED = -2;
	public static final int AD_DOWNLOAD_FILE_OVERWRITE = -3;
	/**
	 * Shared by every download; setParentAndHandler must run before sendUpdatedStatus can deliver
	 * anything.
	 */
	static Context context;
	static Handler handler;
		
	public Download(int id, String uri, String path, int size, int downloaded, int status, int mediaType, int priority, int autoDownload){
		this.id = id;
		this.urlStr = uri;
		this.tempPath = path + DOWNLAOD_CACHE;
		this.path = path;
		this.size = size;
		this.downloaded = downloaded;
		this.dStatus = status;
		media_type = mediaType;
		this.priority = priority;
        this.auto_download = autoDownload;

		// if dir downloads does not exist, create one 
    	if(path.contains(DMUtils.PATH)){
    		File dFolder = new File(DMUtils.PATH);
	        if (!dFolder.exists()) {
	            if (!dFolder.mkdir()) {
	                Log.e(TAG,"Unable to create folder:"+DMUtils.PATH);
	            }
	        }
    	}
		if(size == SIZE_RESET){
			downloadedFormatted = "0.0";
			sizeFormatted ="Unknown ";
		}else{
			// Truncates to two decimals, not rounds: 1000000 bytes gives "0.95367431640625", which
			// is cut to "0.95", while 1572864 gives "1.5" and is kept.
			sizeFormatted = String.valueOf(size/(1024.0*1024.0));
			if(sizeFormatted.length() - sizeFormatted.indexOf('.') >= 4){
				sizeFormatted = sizeFormatted.substring(0, sizeFormatted.indexOf('.') + 3);						
			}
			downloadedFormatted = String.valueOf(downloaded/(1024.0*1024.0));
			if(downloadedFormatted.length() - downloadedFormatted.indexOf('.') >= 4){
				downloadedFormatted = downloadedFormatted.substring(0, downloadedFormatted.indexOf('.') + 3);						
			}
		}
	}
	public Download(String uri, String path, int mediaType){
		this(-1, uri, path, SIZE_RESET, 0, DN_STATUS_NOT_STARTED, mediaType,  DEFAULT_PRIORITY, AUTO_DOWNLOAD_ON);
	}
	/**
	 * Deletes only the file at the final path; with downloaded back at 0, the next run writes the
	 * temp file from offset 0.
	 */
	public void reset(){
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
		size = SIZE_RESET;
		downloaded = 0;
		dStatus = DN_STATUS_NOT_STARTED;
		downloadedFormatted = "0.0";
		sizeFormatted = "Unknown ";
		// persist to db
		DMUtils.persistDownloadStatus(id, size, dStatus);
	}
	public static void setParentAndHandler(Context context, Handler handler){
		Download.context =  context;
		Download.handler = handler;
	}
	public static void resetParentAndHandler(){
		context =  null;
		handler = null;
	}
	public int getId(){
		return id;
	}
	public String getName(){
		return DMUtils.getFileNameFromUrl(urlStr); 
	}
	/**
	 * Produces text such as "42% (1.05 of 2.5MB)".
	 */
	public String getProgressFormatted(){		
		return getProgress() + "% (" + downloadedFormatted + " of " + sizeFormatted +"MB)";
	}
	/**
	 * Other statuses index the resource array by their numeric value, so that array needs entries
	 * at indexes 1 to 7.
	 */
	public String getStatusFormatted(Context context){
		final String[] mDN_Status = context.getResources().getStringArray(R.array.dm_dn_status);
		String s;
		if(dStatus==DN_STATUS_DOWNLOADING){
			StringBuilder sb = new StringBuilder();
			String sSpeed = String.valueOf(dSpeed);
			if((sSpeed.length() - sSpeed.indexOf('.')) >= 4){
				sSpeed = sSpeed.substring(0,sSpeed.indexOf('.') + 3);							
			}
			sb.append(sSpeed).append(" KB/s ").append("(");
			if(timeRemaining== -1){
				sb.append("Unknown...)");
			}else{
				// timeRemaining is in seconds; the cast drops the fraction and the factor 1000
				// gives milliseconds for formatTime.
				sb.append(MediaUtils.formatTime(((long)timeRemaining)*1000)).append(" left)");
			}
			s = sb.toString(); 
		}else{
			s = mDN_Status[dStatus];
		}
		return s;					
	}
	
	public int getFileSize(){
		return size;
	}
	public String getUrl(){
		return urlStr;
	}
	public String getPath(){
		return path;
	}
	public int getDownloaded(){
		return downloaded;
	}
	/**
	 * For example, 512000 of 1024000 bytes gives 50. The int cast truncates, so 99.9 becomes 99,
	 * and it returns 0 while the size is unknown.
	 */
	public int getProgress(){
		int p = 0;
		if(downloaded != 0 && size != SIZE_RESET){
			p = (int)(((float)downloaded/(float)size) * 100.0);
		}
		return p;
	}
	public int getDownloadStatus(){
		return dStatus; 
	}
	public int getType(){
		return media_type;
	}
	public int getPriority(){
		return priority;
	}
	public boolean isAutoDownload(){
		return auto_download == AUTO_DOWNLOAD_ON;
	}
	public void setDownloadStatus(int dnStatus){
		dStatus = dnStatus;
	}
	public void setProgress(int progress){
		this.progress = progress;
	}	
	/**
	 * Derives bytes from the percentage stored by setProgress, so call that first: 25 percent of
	 * 2000000 gives 500000.
	 */
	public void setDownloaded(){
		downloaded = (int)(((double)progress/(double)100) * (double)size);
	}	
	public void setAutoDownload(boolean isAutoDownload){
		if(isAutoDownload){
			auto_download = AUTO_DOWNLOAD_ON;
		}else{
			auto_download = AUTO_DOWNLOAD_OFF;
		}
	}	
	/**
	 * A running worker sees the new status at its next loop check and exits after its current
	 * read.
	 */
	public void pause(){
		dStatus = DN_STATUS_PAUSED;
	}
	public void stop(){
		dStatus = DN_STATUS_STOPPED;
	}
	/**
	 * Clearing downloader first makes the old worker fail its ownership check. The new thread
	 * joins it before running, so two workers never write the temp file at once.
	 */
	public void resume(){
		final Thread previous = downloader;
		downloader = null;
		dStatus = DN_STATUS_DOWNLOADING;
		final Runnable task = new Downloader(urlStr);
		downloader = new Thread(new Runnable() {
			public void run() {
				if (previous != null) {
					try {
						previous.join();
					} catch (InterruptedException e) {
						// If the join is interrupted, the new thread marks the download failed,
						// reports it and gives up ownership without downloading.
						error();
						sendUpdatedStatus();
						recycleDownloader();
						return;
					}
				}
				task.run();
			}
		});
		downloader.start();
	}
	public void cancel(){
		dStatus = DN_STATUS_CANCELLED;
	}
	private void error(){
		dStatus = DN_STATUS_FAILED;
		Log.e(TAG, "error():status:"+ dStatus);
	}
	/**
	 * Clears the field only if this thread still owns it, so a finishing old worker cannot wipe
	 * out a newer one.
	 */
	private void recycleDownloader(){
		if(downloader == Thread.currentThread()){
			downloader = null;
		}
	}
	private void sendUpdatedStatus(){
		Log.w(TAG, "sendUpdatedStatus:id:" + id + ", status:" + dStatus);
        if(handler != null && context != null){
        	WifiManager wfm = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        	// With Wi-Fi off, a failure is reported as STOPPED rather than FAILED.
        	if(!wfm.isWifiEnabled() && dStatus == DN_STATUS_FAILED){
        		Log.v(TAG, "sendUpdatedStatus:wifi disabled, setting status to STOPPED");
        		dStatus = DN_STATUS_STOPPED;
        	}
	        // arg1 carries the id, arg2 the status and obj this Download.
	        Message msg = new Message();
	        msg.arg1 = id;
	        msg.arg2 = dStatus;
	        msg.obj = this;
	        handler.sendMessage(msg);
			Log.d(TAG, "sendUpdatedStatus:id:" + id + ", status:"
					+ dStatus + " sent successfully");
        }else{
        	Log.w(TAG, "sendUpdatedStatus:FAILED:id, handler, context:"+ 
        			id + ", " + handler + ", "+ context);
        }
	}
	class Downloader implements Runnable{
		URL url;
		Downloader(String uri){
			try {
				url = new URL(uri);
			} catch (MalformedURLException e) {
				// url stays null here, so openConnection in run throws and the outer catch marks
				// the download failed.
				e.printStackTrace();
			}
		}
		
		public void run(){
			HttpURLConnection connection = null;	
			InputStream is = null;
			Log.v(TAG, "run():id:"+id+" thread started");
			try {
				Log.v(TAG, "run:opening url:"+url);
				connection = (HttpURLConnection) url.openConnection();
				// Resumes from the bytes already stored; for example, 300000 sends
				// "bytes=300000-".
				connection.setRequestProperty("Range", "bytes=" + downloaded + "-");                  
				connection.connect();
				final int httpReponseCode = connection.getResponseCode(); 
				// Both checks call error() so each problem is logged; a single exception is then
				// thrown below if either failed.
				if (httpReponseCode / 100 != 2) {
					Log.e(TAG, "run:id:" + id + ":connection response code error");
					error();
				}
				final int contentLength = connection.getContentLength();
				if (contentLength < 1) {
					Log.e(TAG, "run:id:" + id + ":content length < 1:"
							+ "contentlength:" + contentLength);
					error();
				}
				if(dStatus==DN_STATUS_FAILED){
					throw new IOException("Error in connection:httpReponseCode, "+
								"contentLength:"+httpReponseCode+", "+contentLength);
				}
				// A 200 reply rather than 206 means the server ignored the range and sent the
				// whole file, so writing restarts at offset 0.
				if(httpReponseCode == HttpURLConnection.HTTP_OK && downloaded > 0){
					downloaded = 0;
				}
				// The total is taken only while unknown; on later resumes a 206 reply's length
				// covers just the remaining range.
				if(size == SIZE_RESET){
					size = contentLength;
					// persist to db
					DMUtils.persistFilesize(id, size);
					sizeFormatted = String.valueOf(size/(1024.0*1024.0));
					if(sizeFormatted.length() - sizeFormatted.indexOf('.') >= 4){
						sizeFormatted = sizeFormatted.substring(0, sizeFormatted.indexOf('.') + 3);						
					}

					// Free space is checked only on this first-size path.
					if (DataStore.getInstance().checkStorageSpaceForDownloads(context)) {
						//resume downloading
					} else {
						Log.d(TAG, "run(): SDCard full issue, quitting");
						dStatus = DN_STATUS_FAILED;
						throw new IOException(){
							private static final long serialVersionUID = 1L;
							@Override
							public String toString() {
								return "RP-SDCard Full Exception";
							}
						};
					}
				}
				File file = new File(tempPath);
				if (!file.exists()) {
					file.createNewFile();
				}
				RandomAccessFile rAccess = new RandomAccessFile(tempPath, "rw");
				// Seeking to the current count places resumed bytes right after those already in
				// the temp file.
				rAccess.seek(downloaded);
				is = connection.getInputStream();
				// Reports DOWNLOADING once the stream is open.
				sendUpdatedStatus();

				synchronized (rAccess) {
					try {
						while (dStatus == DN_STATUS_DOWNLOADING && downloader == Thread.currentThread()) {
							final int len;
							byte[] buffer;
							if (size - downloaded <= 0) {
								break;
							}
							// Reads at most 20 KB and never more than the bytes still missing, so
							// the file does not grow past the size.
							if (size-downloaded > MAX_BUFFER_SIZE) {
								buffer = new byte[MAX_BUFFER_SIZE];
							} else {
								buffer = new byte[size - downloaded];
							}
							// read may return fewer bytes than the buffer holds; only len bytes
							// are written and counted.
							if((len = is.read(buffer)) != -1){
								rAccess.write(buffer, 0, len);
								downloaded += len;
								downloadedFormatted = String.valueOf(getDownloaded()/(1024.0*1024.0));
								if(downloadedFormatted.length() - downloadedFormatted.indexOf('.') >= 4){
									downloadedFormatted = downloadedFormatted.substring(0, downloadedFormatted.indexOf('.') + 3);											
								}
								// init only when there is valid content
								if(!timerActive){
									timerActive = true;
									initTimer();
								}
							}else{
								break;
							}
						}
					} catch (Exception e) {
						error();
						e.printStackTrace();
					} finally {
						Log.d(TAG, "run():finally-1");
						if (rAccess != null) {
							try {
								// close the file, dropping it if the download was cancelled
								rAccess.close();
								// Cancel removes the partial temp file once it is closed.
								if(dStatus == DN_STATUS_CANCELLED && file.exists()){
									file.delete();
								}
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
						// clean timer if any
						if(timer != null){
							timer.cancel();
							timerActive = false;
							// Resetting the baseline makes the next timer's first tick take a
							// fresh sample.
							time1 = -1;
						}
					}
				}
				// Reached when the loop hit the size or end of stream without a status change or
				// ownership loss; only then is the temp file moved to the final path.
				if (dStatus == DN_STATUS_DOWNLOADING && downloader == Thread.currentThread()) {
					dStatus = DN_STATUS_COMPLETE;
					file.renameTo(new File(Download.this.path));
				}
			} catch (Exception e) {
				Log.e(TAG, "run:id:" + e.getMessage());
				error();
				return;
			} finally{
				Log.d(TAG, "run():finally-2");
				try{
					if(is!=null){
						is.close();
					}
				}catch(Exception e){}
				sendUpdatedStatus();
				recycleDownloader();
			}
		}
	}
	/*
	 * Timer to calculate the speed and remaining time of download
	 */
	private void initTimer(){
		TimerTask timerTask = new TimerTask() {
			@Override
			public void run() {
				calculateDownloadSpeed();		
			}
		};
		timer = new Timer();
		// The first tick runs at once, then every 2000 ms.
		timer.scheduleAtFixedRate(timerTask, new Date(), 2000);
	}
	/**
	 * calculate download speed
	 * call only once the operation begins
	 */
	private void calculateDownloadSpeed(){
		// The first tick only records the baseline, and later ticks measure from that fixed point,
		// giving an average speed. For example, 409600 bytes over 4000 ms gives 100 KB/s, and with
		// 1024000 bytes left that leaves 10 seconds.
		if(time1 == -1){
			time1 = System.currentTimeMillis();
			downloaded1 = downloaded;
		}else{
			final long time2 = System.currentTimeMillis();
			final int downloaded2 = downloaded;
			// in Millis 
			final long dTime = time2 - time1;
			final int downloadedData = downloaded2 - downloaded1; 
			/*
			 * speed = (downloadedData / 1024)KB / (dTime /1000)Seconds  
			 */
			dSpeed = (downloadedData)*1000.0/(dTime*1024.0);	
			if(dSpeed >0){
				timeRemaining = (size-downloaded2)/(dSpeed * 1024.0); 
			}else{
				// Zero speed leaves the time unknown; getStatusFormatted shows "Unknown..." for
				// it.
				timeRemaining = -1; // unknown
			}
		}
	}
	
}
