/*
 * Produces video thumbnails for the shared async loader, keyed by the video's file path. load
 * first asks DataStore for a recorded thumbnail path and decodes that file if it exists. Otherwise
 * getAllVideoThumbnail tries the media store's mini thumbnail, then generates one with DataStore's
 * decoder or the Helix engine, depending on what the FileListItem says about the media type.
 * Generated thumbnails are written as files under DataStore.DefaultVideoThumbStoreDir, and their
 * paths are recorded through DataStore so later loads take the direct decode path.
 */
package com.altarel.IMP.adapter.async;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.MediaStore;
import android.util.Log;

import com.altarel.IMP.BitmapUtils;
import com.altarel.IMP.DataStore;
import com.altarel.IMP.activity.video.HelixMediaData;
import com.altarel.IMP.scanner.FileListItem;

import java.io.File;
import java.io.IOException;

public class VideoAsyncImageLoader extends AsyncImageLoader
{
	private static final String TAG = "RP-VideoAsyncImageLoader";
	private Context mContext;
	
	public VideoAsyncImageLoader(Context context, Bitmap default_image, ImageCallback callback)
	{
		super(default_image, callback);
		init(context);
	}
	
	public VideoAsyncImageLoader(Context context, Bitmap default_image, ImageCallback callback, int num_strong_refs)
	{
		super(default_image, callback, num_strong_refs);
		init(context);
	}

	private void init(Context context)
	{
		this.mContext = context;
	}
	
	@Override
	public Bitmap load(String file_path)
	{
		Bitmap bitmap = null;
		String path = DataStore.getInstance(mContext).getThumbnailByPath(file_path);
		
		if (path != null)
		{
			File file = new File(path);
			
			// If a path was recorded but its file is gone, regeneration runs with isFileExist
			// false, so createThumbnail calls doUpdateThumbnailInPlaylist. If no path was
			// recorded, the flag is true and saveThumbnailToPlaylist is used.
			bitmap = !file.exists() ? getAllVideoThumbnail(file_path, false) :
				
				BitmapFactory.decodeFile(path);
		}
		else
		{
			bitmap = getAllVideoThumbnail(file_path, true);
		}
		
		if (bitmap == null)
			bitmap = mDefaultImage;

		return bitmap;
	}
	
    /**
     * Returns null when the path is null or DataStore has no FileListItem for it, and load then
     * falls back to the default image.
     */
    private Bitmap getAllVideoThumbnail(String filePath, boolean isFileExist) 
    {
    	Bitmap bitmap = null;
    	if (filePath != null) {
        	FileListItem item=DataStore.getInstance(mContext).getFileListItemByPath(filePath);
        	String curMediaType = null;
        	if(item != null){
        		boolean isNeedSysDecode = false;       		
        		if (item.getMediaType() == null) {
                    // Without a stored media type the file extension is used: "/sd/Clip.MP4" gives
                    // "mp4". A path with no dot yields the whole lowercased path.
                    curMediaType = filePath.toLowerCase().trim()
                            .substring(filePath.lastIndexOf(".") + 1);
                    if (curMediaType == null)
                    	return bitmap;
        			isNeedSysDecode = item.isNeedSysDecode(mContext, curMediaType);
        		} else {
        			curMediaType = item.getMediaType();
        			isNeedSysDecode = item.isNeedSysDecode(mContext,item.getMediaType());
        		}
            	// The system route tries the media store thumbnail first. It then requires 524288
            	// bytes (512 KB) of free storage, returning the default image when space is short,
            	// before generating with DataStore.
            	if (isNeedSysDecode){
        			bitmap = getThumbnailFromSystem(filePath);
        			if(bitmap != null)
        				return bitmap;
        			// Check for Storage space before creating thumbnail
        			//Set it to the default video image if the storage space is low
        			if(!DataStore.getInstance(mContext).checkStorageSpace(524288L)){
        			    return mDefaultImage;
        			}
        			
        			bitmap = createThumbnail(filePath, true, isFileExist);
        			if(bitmap != null){
        				return bitmap;
        			}
            	}
            	// Reached when the system route is not needed or produced nothing. If the Helix
            	// route also fails, the default image is returned whenever a media type is known.
            	if (curMediaType != null) {
    				if (item.isNeedHelixDecode(curMediaType)) {
    					bitmap = createThumbnail(filePath, false, isFileExist);
        				if(bitmap != null)
        					return bitmap;
    				}
    				bitmap = mDefaultImage;
            	}
        	}
    	}
    	return bitmap;
    }
    
    /**
     * Queries the media store video table for the row whose DATA column equals the path and reads
     * its "mini_thumb_data" column from the first row. Read errors are swallowed, and the cursor
     * is always closed.
     */
    private Bitmap getThumbnailFromSystem(String path) {
    	Bitmap bm = null;
    	String thumbFilename = null;
    	
    	if(path == null){
    		return bm;
    	}
        
   	 	Cursor c = mContext.getContentResolver().query(
                    MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                    new String[] { "mini_thumb_data" }, MediaStore.Video.Media.DATA + "= ?", new String[] { path },
                    null);

            if (c != null) {
                try {
                    if (c.moveToFirst()) 
                    	thumbFilename = c.getString(c
                                .getColumnIndex("mini_thumb_data"));
                } catch (Exception ex) {
                } finally {
                    c.close();
                }
            }
        
        if(thumbFilename == null || thumbFilename.length() == 0){
        	return bm;
        }
        
        File file = new File(thumbFilename);
       
        // The thumbnail is used only if its file exists, and its path is recorded so the next load
        // decodes it directly.
        if (file.exists()) {
        	bm = BitmapUtils.getThumbnailBitmap(thumbFilename);
        	
            DataStore.getInstance(mContext).saveThumbnailToPlaylist(path, thumbFilename);
        }
        
        return bm;
    }

    /**
     * Synchronized, so thumbnail generations on one loader never overlap.
     */
    private synchronized Bitmap createThumbnail(String path, boolean is3gpDecode, boolean isFileExist)
    {
        Bitmap bitmap = null;
        boolean result = false;
        String thumbPathDir =  DataStore.DefaultVideoThumbStoreDir  + "/";

        File folder = new File( thumbPathDir );
        // mkdir creates only the last directory, so the parent must already exist.
        if ( !folder.exists() )
        {
            if (!folder.mkdir())
            {
            	Log.e(TAG, " Unable to create createThumbnail: " + thumbPathDir);     
                return bitmap;
            }
        }
        if (is3gpDecode){
        	// Names the file after the current time in milliseconds, so each generation writes a
        	// new file.
        	String finalThumbName = thumbPathDir + System.currentTimeMillis() + ".jpg";

                bitmap = DataStore.getInstance(mContext).createVideoThumbnail(path);
                if (bitmap != null) 
                {
                    // The frame is compressed to bytes and saved, and the in-memory bitmap is
                    // recycled in finally whatever the outcome. The caller receives a fresh decode
                    // of the saved file.
                    byte[] snap = BitmapUtils.miniThumbData(bitmap);

                    try
                    {
                    	
                    	result = BitmapUtils.saveMiniThumbToFile(snap, finalThumbName);
                    }
                    catch(IOException ioe)
                    {
                    	result = false;
                        Log.d(TAG, "createVideoThumbnail : Cannot save thumbFile:" + ioe.getMessage());
                    }
                    catch (Exception e)
                    {
                    	result = false;
                        Log.d(TAG, "createVideoThumbnail : Cannot save thumbFile:" + e.getMessage());
                    }
                    finally
                    {
                        bitmap.recycle();
                    }
                }
                
                // The playlist is updated only when the save succeeded.
                if (result)
                {
                	if(!isFileExist){
	                    DataStore.getInstance(mContext).doUpdateThumbnailInPlaylist(path, finalThumbName);
                	} else {
                		DataStore.getInstance(mContext).saveThumbnailToPlaylist(path, finalThumbName);
                	}
                }
                 // Created it, so just reuse it from file
                return BitmapUtils.getBitmapFromFile(finalThumbName);
            } else {
                // The path is set on the shared HelixMediaData instance before either Helix call
                // reads from it.
                HelixMediaData.getInstance(mContext).setFilePath(path);
                // Build.VERSION.SDK is parsed as the API level. Level 7 or lower writes a PNG of
                // MINI_THUMB_TARGET_SIZE on each side directly, and a result above zero counts as
                // success.
                if (Integer.parseInt(Build.VERSION.SDK) <= 7) 
                {
                    String thumbFileName = thumbPathDir +System.currentTimeMillis() + ".png";
                    int success = HelixMediaData.getInstance(mContext).generateThumbnailFile(thumbFileName,
        					BitmapUtils.MINI_THUMB_TARGET_SIZE,
                    				BitmapUtils.MINI_THUMB_TARGET_SIZE);
                    
                    if (success > 0)
                    {
                    	if(!isFileExist){
		                    // notify the playlist
		                    DataStore.getInstance(mContext).doUpdateThumbnailInPlaylist(path, thumbFileName);
                    	}
                    	else
                    	{
                    		DataStore.getInstance(mContext).saveThumbnailToPlaylist(path, thumbFileName);
                    	}
                        bitmap = BitmapFactory.decodeFile(thumbFileName);
                    }
                    
                } else {
                    String finalThumbName = thumbPathDir + System.currentTimeMillis() + ".jpg";

                    // Newer API levels take a snapshot and follow the same compress, save, recycle
                    // and reload steps as the DataStore branch.
                    bitmap = HelixMediaData.getInstance(mContext).getSnapshot();

                    if (bitmap != null) 
                    {
                        byte[] snap = BitmapUtils.miniThumbData(bitmap);

                        try
                        { 
                        	result = BitmapUtils.saveMiniThumbToFile(snap, finalThumbName);
                        }
                        catch(IOException ioe)
                        {
                        	result = false;
                            Log.d(TAG, "createVideoThumbnail : Cannot save thumbFile:" + ioe.getMessage());
                        }
                        catch (Exception e)
                        {
                        	result = false;
                            Log.d(TAG, "createVideoThumbnail : Cannot save thumbFile:" + e.getMessage());
                        }
                        finally
                        {
                            bitmap.recycle();
                        }
                    }
                    if (result)
                    {
                    	if(!isFileExist){
		                    DataStore.getInstance(mContext).doUpdateThumbnailInPlaylist(path, finalThumbName);
                    	}
                    	else
                    	{
                    		DataStore.getInstance(mContext).saveThumbnailToPlaylist(path, finalThumbName);
                    	}
                    }
                     // Created it, so just reuse it from file
                    
                    return BitmapUtils.getBitmapFromFile(finalThumbName);
                }
            }
        // Reached only from the API level 7 or lower branch, with the decoded PNG or null.
        return bitmap;
    }
}
