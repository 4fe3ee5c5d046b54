/*
 * Keeps a lookup string of supported file extensions as ";ext:kind" entries, where kind is v for
 * video or a for audio, and answers queries against it. The constructor builds it once. It starts
 * from built-in lists chosen by Constants.DisablePremiumFeatures and adds the video extensions
 * MediaStore reports. setMediaType then yields an extension, and getFileType turns that extension
 * into "v" or "a".
 */
package com.altarel.IMP.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;

import com.altarel.IMP.com.Constants;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.io.File;

public class MediaType {
	private final static String TAG = "RP-MediaType";	
	
	public static final String SYSTEM_EXTRASUPPORT_FILEFORMAT = "extraFileFormat";
	
	private Context mContext;	
	/**
	 * Each entry starts with ';' and ends with ':' plus its kind, so contains(";" + ext + ":")
	 * matches whole extensions only: ";mp4:" never matches inside ";xmp4:v".
	 */
	private String mMediaFileType;	
	private final static String DEFAULT_SUPPORT_VIDEOFILETYPE = ";rm:v;rmvb:v;rv:v;mp4:v;3gp:v;m4v:v";	
	private final static String DEFAULT_SUPPORT_VIDEOFILETYPE_FREE_VERSION = ";mp4:v;3gp:v;m4v:v";	
	private final static String DEFAULT_SUPPORT_AUDIOFILETYPE = ";ra:a";		
	private final static String DEFAULT_SUPPORT_AUDIOFILETYPE_FREE_VERSION = "";		
	
	public MediaType (Context context) {
		mContext = context;
		
		if (!Constants.DisablePremiumFeatures) {
			mMediaFileType = getSystemExtraFormat() + DEFAULT_SUPPORT_AUDIOFILETYPE;
		} else {
			mMediaFileType = DEFAULT_SUPPORT_AUDIOFILETYPE_FREE_VERSION + getSystemExtraFormat();
		}
	}
	
	public String getMediaFileType() {
		return mMediaFileType;
	}
	
	public String setMediaType(File file) {
		String mediaType = "";
		
		// Takes the text after the last '.'; with no dot, lastIndexOf gives -1 and the whole name
		// is used. Example: "Clip.RMVB" gives "rmvb".
		String filename = file.getName().toLowerCase().trim()
				.substring(file.getName().lastIndexOf(".") + 1);
		
		if (mMediaFileType.contains(";" + filename + ":")) {
			mediaType = filename;
		}
		
		return mediaType;
	}
	
	public String getFileType(String mediaType) {	
		String filetype = "";
		
		// Video is checked first. An extension listed with neither kind, including "", gives "".
		// Example: "ra" matches ";ra:a" and gives "a".
		if (mMediaFileType.contains(";" + mediaType + ":v")) {
			filetype = "v";
		} else if (mMediaFileType.contains(";" + mediaType + ":a")) {
			filetype = "a";			
		}
		
		return filetype;
	}
	
	public String getSystemExtraFormat() {
		StringBuffer mediaTypes;
		
		if (!Constants.DisablePremiumFeatures) {
			mediaTypes = new StringBuffer(DEFAULT_SUPPORT_VIDEOFILETYPE);
		} else {
			mediaTypes = new StringBuffer(DEFAULT_SUPPORT_VIDEOFILETYPE_FREE_VERSION);
		}
		// Colon-separated names of the device's extra video extensions, seeded with the three
		// built-in ones; it is only saved as a preference, never returned.
		StringBuffer extraFormats = new StringBuffer ("mp4:3gp:m4v");
		
		ContentResolver cr = mContext.getContentResolver();
		Cursor cursor = cr.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
				new String[] {
						MediaStore.Video.Media.DISPLAY_NAME,
						"mime_type "
				}, null, null, null);
				
		if(cursor != null){
			String displayName, displayExtension;

			while (cursor.moveToNext()) {
				displayName = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DISPLAY_NAME));
				if(displayName != null){
				displayExtension = displayName.toLowerCase().trim()
						.substring(displayName.lastIndexOf(".") + 1);
				
				// The three built-in extensions are skipped. The contains check adds every other
				// extension once, however many videos share it.
				if ((!"mp4".equalsIgnoreCase(displayExtension)) &&
						(!"3gp".equalsIgnoreCase(displayExtension)) &&
						(!"m4v".equalsIgnoreCase(displayExtension))) {
					if (!mediaTypes.toString().contains(";" + displayExtension + ":")) {
						mediaTypes.append(";").append(displayExtension).append(":").append("v");
						extraFormats.append(":").append(displayExtension);
					}
				}
				}
			}
			
			String orgFormat = IMPUtil.getPref(mContext, SYSTEM_EXTRASUPPORT_FILEFORMAT, null);
			Log.d(TAG,"System original support file format are : " + orgFormat + " , and getting new support are " + extraFormats.toString());
			// The preference is written the first time, and later only when the new list is longer
			// than the stored one.
			if( orgFormat == null) {
				Log.d(TAG," orgFormat is null ");
				IMPUtil.setPref(mContext, SYSTEM_EXTRASUPPORT_FILEFORMAT, extraFormats.toString());
			} else if(orgFormat.length() < extraFormats.toString().length()) {
				Log.d(TAG," Set new support file format are " + extraFormats.toString());
				IMPUtil.setPref(mContext, SYSTEM_EXTRASUPPORT_FILEFORMAT, extraFormats.toString());
			}
			// With a null cursor none of this runs, so only the built-in video list is returned.
			cursor.close();
		}

		return mediaTypes.toString();
	}
}
