package com.altarel.IMP.tools;

import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import com.altarel.IMP.RealPlayerException;
import com.altarel.RealPlayer.R;
import com.altarel.widget.RealAlertDialog;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

/**
 * Tools class , use for Common use
 * 
 */
public class RealPlayerTools {
	
	static String TAG = RealPlayerTools.class.getName();
	
	/**
	 * Adds the paths of all files accepted by the filter, searching subdirectories recursively.
	 */
	public static void addFilePathToList (String sdCardPath, FilenameFilter ff, List<String> filePathNameList) {
		
		//Get directory 
		File dir = new File(sdCardPath);
		//If the directory exists
		if (dir.isDirectory()) {
			// The unfiltered listing is taken separately so that every subdirectory is searched,
			// even ones the filter rejects. Plain files recurse harmlessly because isDirectory is
			// false for them.
			String [] dirFullList = dir.list();			
			//Get files which match the extension filter			
			String [] list = dir.list(ff);
			// File.list returns null on an I/O error, so both loops guard against null.
			for (int i = 0; list!=null && i < list.length; i++) {
				// Paths are joined with "/", so "/sdcard" and "a.mp4" give "/sdcard/a.mp4".
				filePathNameList.add(sdCardPath + "/" + list[i]);
			}
			
			for (int i = 0; dirFullList != null && i < dirFullList.length; i++) {
				addFilePathToList(sdCardPath + "/" + dirFullList[i], ff, filePathNameList);
			}
		}
	}
	
	/**
	 * Determine whether the directory or any of its subdirectories contains files accepted by the filter.
	 */
	public final static boolean isExtention(String path, FilenameFilter ff, String[] extension) {
				
		boolean bIsExtension = false;
		File dir = new File(path);
		if (dir.isDirectory()) {
			// Stops at the first match. Subdirectories are searched only when this directory has
			// no accepted file.
			String [] dirFullList = dir.list();			
			String [] list = dir.list(ff);
			// A null listing returns false without searching deeper.
			if( list != null ){
				if( list.length > 0 ){
					bIsExtension = true;
				} else
				{
					for (int i = 0; dirFullList!=null && i < dirFullList.length; i++) {
						if (isExtention(path + "/" + dirFullList[i], ff, extension)) {
							bIsExtension = true;
							break;
						}
					}
				}
			}
		}
		
		return bIsExtension;
	}   
	
	
	
	public static Bitmap getUrlBitmap(Resources res, String url) throws RealPlayerException {
		URL myFileUrl = null;
		Bitmap bitmap = null;
		if(url == null) {
			return null;
		}
		
		
		try {
			myFileUrl = new URL(url);
		} catch (MalformedURLException e1) {
			throw new RealPlayerException(e1.getMessage());
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
			conn.setDoInput(true);
			// Reads time out after 1000 ms. The IOException is rethrown as RealPlayerException.
			conn.setReadTimeout(1000);
			conn.connect();			
			InputStream is = conn.getInputStream();
			// decodeStream returns null when the data is not a decodable image, so callers must
			// handle a null bitmap.
			bitmap = BitmapFactory.decodeStream(is);			
			is.close();			
		} catch (IOException e) {
			throw new RealPlayerException(e.getMessage());
		}
		
		return bitmap;
	}		
	
	/**
	 * Prepare application specific HTTP User-Agent string.
	 */
	public static String prepareUserAgent(Context context) {      		
		 
		String sUserAgent = null;
		try {
			PackageManager manager = context.getPackageManager();
			PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            
			// Returns null when the package information can't be found.
			sUserAgent = String.format(context.getString(R.string.template_user_agent),
					info.packageName, info.versionName);
		} catch (PackageManager.NameNotFoundException e) {			
			Log.e(TAG, "Couldn't find package information in PackageManager", e);
		}
		return sUserAgent;
	}	 

	/**
	 * change keyword to youtube format
	 * @param keyword String
	 */
	public static String parseTermForYouTube (String keyword) {
		StringBuffer sb = new StringBuffer();
		
		//change "," to " "
		keyword = keyword.replace(",", " ");
		
		//split by " "
		String[] splitStrings = keyword.split(" ");

		// Commas become spaces and the words are joined with "+", so "rock,pop" becomes
		// "rock+pop".
		for (int i=0; i<splitStrings.length; i++) {
			//avoid keyword is only " ", ","
			if (splitStrings[i].length()==0) {
				continue;
			}
			sb.append(splitStrings[i]);
			if (i!=(splitStrings.length-1)) {
				sb.append("+");
			}
		}
		
		return sb.toString();
	}

	/**
	 * Compare whether the two String object have the same character.
	 * 
	 * @param keyword and comparer a string for comparison
	 * @return compare result
	 */
	public static boolean characterComparer(String keyword, String comparer) {
		// Returns true as soon as any character of keyword occurs in comparer, so "abc" and "xc"
		// give true. An empty keyword gives false.
		boolean bResult = false;
		for (int i = 0; i < keyword.length(); ++i) {
			if (comparer.contains(String.valueOf(keyword.charAt(i)))) {
				bResult = true;
				break;
			} else {
				bResult = false;
			}
		}
		return bResult;
	}
	
	/**
	 * show real alert dialog
	 */
	public static void alertDialog (Context context, String title, String message) {
        // The OK button only closes the dialog.
        RealAlertDialog dialog = new RealAlertDialog.Builder(context)
            .setTitle(title)
	     .setMessage(message)
            .setIcon(android.R.drawable.ic_dialog_alert)
            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                	
                }
            })
            .create();
        
       dialog.show();
	}
	
}
