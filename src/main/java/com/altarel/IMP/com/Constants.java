/*
 * Holds app-wide constants: storage paths, thumbnail folder names, string keys built on one
 * prefix, search match codes and media type strings, along with two mutable static flags.
 */
package com.altarel.IMP.com;

import android.os.Environment;

/**
 * 
 * File: Constants.java
 * 
 * Category: definition
 * 
 * Purpose: define global constants.
 * 
 */
public class Constants {
	/**
	 * Read once, when the class is first loaded, so a later change of storage location is not seen
	 * here.
	 */
	public static final String SD_PATH = Environment
			.getExternalStorageDirectory().toString();
	public static final String SD_THUMB_PATH = ".helix.thumbnails";

	public static final String SD_THUMB_ALBUMART_PATH = "albumart";
	public static final String SD_THUMB_PHOTO_PATH = "photothumb";
	public static final String SD_THUMB_VIDEO_PATH = "videothumb";
	public static final String SD_CUSTOM_THUMB_PATH = ".helix.customthumbnails";
	public static final String IMP = "com.altarel.RealPlayer";

	public static final String DIR = "Directory";

	/**
	 * Each key is the prefix plus a suffix, e.g. IMP + ".scanvideo" gives
	 * "com.altarel.RealPlayer.scanvideo".
	 */
	public static final String INTENT_SCAN_VIDEO = IMP + ".scanvideo";
	public static final String APP_FIRST_LAUNCH = IMP + ".appfirstlaunch";
	public static final String APP_FIRST_SCANNING = IMP + ".appfirstscanning";
	public static final String APP_INAPP_PURCHASED_STATUS = IMP + ".inapp.purchased_status";
	
	/**
	 * Not final, so any code can change it at run time, and every reader sees the change.
	 */
	public static boolean DisablePremiumFeatures = true;
	
	public static final String MEDIA_SCANNED = IMP + ".mediascanned";
	public static final String MEDIA_SCANNING = IMP + ".mediascanning";
	public static final String FILES_SCANNED = IMP + ".filescanned";

	// indicate the play list is played in the background. (user click home
	// button)
	public static boolean isBackgroundPlaying = false;

	/**
	 * Three distinct codes; callers compare against these exact values.
	 */
	public static final int SEARCH_MATCH_TYPE_ALL = 1;
	public static final int SEARCH_MATCH_TYPE_HEAD = 2;
	public static final int SEARCH_MATCH_TYPE_WHOLE = 3;
	
	public static final String REAL_VIDEO_RV_TYPE = "rv";
	public static final String REAL_VIDEO_RM_TYPE = "rm";
	public static final String REAL_VIDEO_RMVB_TYPE = "rmvb";
	public static final String REAL_RA_MIME_TYPE = "audio/x-pn-realaudio";
}
