package com.altarel.IMP.tools;

import android.os.Environment;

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
}
