package com.altarel.IMP.tools;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.altarel.RealPlayer.R;

/**
 * Static constants for storage paths, service hosts and per-service count limits.
 */
public class IMPConfiguration {
	/*****************************************/
	/* retrieve sd card path and internal path */
	/*****************************************/
	public static final String INTERNAL_PATH = "/data";
	/**
	 * This is evaluated once when the class is initialised, so the path stays fixed for the life
	 * of the process.
	 */
	public static final String SDCARD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();     //get SD card path
	
	/***************************************************/
	/* youtube configuration */
	/***************************************************/	
	public static final String YOUTUBE_HOST = "http://gdata.youtube.com";
	public static final int YOUTUBE_CHANNEL_COUNT_LIMIT = 5;
	public static final int YOUTUBE_VIDEO_COUNT_LIMIT = 15;
	
	/***************************************************/
	/* Slacker music configuration */
	/***************************************************/
	public static final String IR_ARTIST_IMAGE_ADDRESS = "http://images.slacker.com/portraits/200xy/";
	public static final int SLACKER_COUNT_LIMIT = 5;
	
	/***************************************************/
	/* MobiTV configuration */
	/***************************************************/
	public static final int MOBITV_COUNT_LIMIT = 20;
	
	/***************************************************/
	/* video thumbnail configuration */
	/***************************************************/
	public static final long VIDEO_THUMBNAIL_SPACE = 1024 * 512; /* 512k */ 
	
	/***************************************************/
	/* audio book configuration */
	/***************************************************/
	/** Lower case, because AudioBookTool lowercases only the file name before matching. */
	public static final String[] audibookExtensions = { ".m4b", ".aa", ".aax" };
	
	/***************************************************/
	/* FM radio configuration */
	/***************************************************/
	/**
	 * The FM tab only hands off to the device's FM radio app (FMRadioMainActivity), so the device
	 * has FM radio when that app is installed.
	 */
	public static boolean hasFMRadio(Context context) {
		Intent i = new Intent(Intent.ACTION_VIEW);
		i.setClassName(context.getString(R.string.fmradio_package_name),
				context.getString(R.string.fmradio_class_name));
		return context.getPackageManager().resolveActivity(i, 0) != null;
	}
}
