package com.altarel.IMP;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.database.sqlite.SQLiteStatement;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Build;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import com.altarel.IMP.com.Constants;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;
import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Keeps play counts and ratings in REALDATA_TABLE_NAME and manages video thumbnail files together
 * with their MediaStore rows.
 */
public class DataStore extends RPMedia
{
    private SQLiteDatabase mDB;
    // Statements for insert and update play count and ratings
    private SQLiteStatement mInsertPlayCountRatingsST;
    private SQLiteStatement mUpdatePlayCountRatingsST;
    private String REALDATA_TABLE_NAME;

    private final Uri video_uri;
    /**
     * The leading dot in the folder name hides it from media scanners that skip dot-directories.
     */
    public static final String DefaultVideoThumbStoreDir = Constants.SD_PATH+"/.helix.thumbnails/videothumb";
    
    /**
     * Static, so the resolver and context are shared by all instances.
     */
    private static ContentResolver mContentResolver;
    private static Context mContext = null;

    // Deletes the play count and rating rows of the given audio ids
    public void deleteTracksFromRP(int[] audio_IDs)
    {
        // Does nothing when there is no database or the id array is null or empty.
        if (mDB != null && audio_IDs != null && audio_IDs.length > 0)
        {
            StringBuilder audio_id_str = new StringBuilder();

            // Joins the ids with commas, e.g. {3, 7, 9} gives "3,7,9" for the IN list.
            for (int i = 0; i < audio_IDs.length; i++)
            {
                audio_id_str.append(audio_IDs[i]);
                if(i<audio_IDs.length - 1)
                {
                    audio_id_str.append(",");
                }
            }
            try
            {
                mDB.execSQL("DELETE FROM " + REALDATA_TABLE_NAME + " WHERE audio_id IN ("
                        + audio_id_str.toString() + ");");
            }
            catch(SQLiteDiskIOException e)
            {
                // Disk I/O and disk-full failures raise a user alert; other SQL errors are only
                // logged.
                IMPUtil.diskIOAlert(mContext);
            }
            catch(SQLiteFullException e)
            {
                IMPUtil.diskFullAlert(mContext);
            }
            catch(SQLException e)
            {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
    }
    static class VideoThumbGenHelper {
    	static Bitmap generateVideoThumb(ContentResolver cr, long id) {
    		BitmapFactory.Options options = new BitmapFactory.Options();
    		// inSampleSize 1 decodes at full size, with no downsampling.
    		options.inSampleSize = 1;    				 		
    		// MICRO_KIND requests the smallest thumbnail that MediaStore keeps.
    		Bitmap b = MediaStore.Video.Thumbnails.getThumbnail(cr, id,
    				MediaStore.Video.Thumbnails.MICRO_KIND, options);    		
    		return b;    		
    	}
    }
    
    
 // ------------------------- All audio sources
    // --------------------------------------------------------
    /**
     * Get the ids of audios played at least once, sorted by play count
     * (highest first).
     * 
     * @param limit: 
     * @return
     */
    public int[] getAudioListByPlayCount(int limit)
    {
        int[] ids = null;

        if (mDB != null)
        {
        	String column[] = {"audio_id","play_count"};

        	// create query
        	StringBuilder clause = new StringBuilder();;
        	// Only audios with play_count >= 1 are returned; never-played rows are left out.
        	clause.append("play_count").append(">=?");

            String[] values = {String.valueOf(1)};
            try
            {
                Cursor c = mDB.query(REALDATA_TABLE_NAME, column, clause.toString(),
                        values, null,null, "play_count" + " DESC");
                ids = getIdsFromCursor("audio_id",c);
                //Close the cursor returned by query
                if(c != null)
                {
                    c.close();
                }
            }
            catch(SQLException e)
            {
                Log.e("RP-DataStore", e.getMessage());
            }
        }
        return ids;        
    }
    /**
     * getRatingOrderedAudiosByIDs: 
     * @param track_ids
     * @return
     */
    public Cursor getRatingOrderedAudiosByIDs(int[] track_ids)
    {
        StringBuilder sb = new StringBuilder();
        // Joins audio_meta with audio_album and audio_artist, keeps only the given ids and orders
        // by title, ignoring case.
        sb.append("SELECT ").append(toSQLForSelectAudios())
		  .append(" FROM audio_meta , audio_album , audio_artist WHERE ")
		  .append(toSQLForWhereAudios()) //Condition for audio_album table 
        .append(" AND audio_meta._id IN ( ")
        .append(convertIDsToString(track_ids))
		.append(" )  ORDER BY UPPER ( " + "title" + " )");

        return mDB.rawQuery(sb.toString(), null);
    }

    /**
     * getRatingOrderedAudioIDsByIDs: 
     * @param track_ids
     * @return
     */
    public int[] getRatingOrderedAudioIDsByIDs(int[] track_ids)
    {
        // The input ids are returned unchanged if the query throws SQLException.
        int[] ids = track_ids;
        try
        {
            Cursor c = getRatingOrderedAudiosByIDs(track_ids);
            ids = getIdsFromCursor("_id", c);
            closeCurosr(c);
        }
        catch(SQLException e)
        {
            Log.e("RP-DataStore", e.getMessage());
        }
        return ids;    
    }
    /**
     * getAudioIDsByRecentTime:Get Media IDs - "Recently Added Audio"
     * @return
     */
    public int[] getAudioIDsByRecentTime(Context context)
    {
        int ids[] = null;
        long addedOnStartTime = getAddedonStartTime(context);
        // The start time is in milliseconds and is divided by 1000 to give seconds, the unit of
        // MediaStore's date_added column.
        Cursor c = getAudiosByRecentTime(addedOnStartTime / 1000);
        if (c != null)
        {
            try
            {
                // Any failure while reading ids is ignored, leaving ids null; the cursor is still
                // closed.
                ids = getIdsFromCursor("_id", c);
            }
            catch (Exception e)
            {
            	
            }
            finally
            {
                c.close();
            }
        }
        return ids;
    }
    public long getAddedonStartTime(Context context)
    {
          SharedPreferences sh;
          sh = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
          // The preference is stored as a string. A value of "0", or any key other than 1 or 2,
          // falls to the two-week default. A non-numeric value makes parseInt throw
          // NumberFormatException.
          int key = Integer.parseInt(sh.getString("pref_recently_ad_key", "0"));
          sh.getLong(RealMediaStore.SYNC_SESSION_CONTEXT, 0);
          long current_time = System.currentTimeMillis();
          long startTime = 0;

          switch (key)
          {
              case 1: // two weeks
                  // 14 * 24 * 3600 * 1000 = 1,209,600,000 ms, which is two weeks back from now.
                  startTime = current_time - 14 * 24 * 3600 * 1000l;
                  break;

              case 2: // two months
                  // The long literal 1000l makes this product long. 60 * 24 * 3600 * 1000 =
                  // 5,184,000,000 ms, which is larger than the int maximum of 2,147,483,647.
                  startTime = current_time - 60 * 24 * 3600 * 1000l;
                  break;

              default:
                  startTime = current_time - 14 * 24 * 3600 * 1000l;
                  break;
          }
          
          return startTime;

    }
    /**
     * getAudioIDsByFolder
     * 
     * @return
     */
    public int[] getAudioIDsByFolder(Context context)
    {
        int ids[] = null;
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        // Returns null when no playback folder has been saved.
        String folder = sh.getString("pref_playBackFolder", null);
        if (folder != null)
        {
            Cursor c = getAudiosByFolder(folder);
            ids = getIdsFromCursor("_id", c);
            closeCurosr(c);
        }
        return ids;
    }
               
    /**
     * updateAudioRating
     * @param audioid: Audio Id in MediaStore 
     * @param title: Title of the playing audio
     * @param rating: Current Rating
     * @return
     */
    public boolean updateAudioRating(int audioid, String title, int rating)
    {
        return updateAudioRatingsPlayCount(audioid, title, -1, rating);
    }

    /**
     * updateAudioPlayCount
     * @param audioId
     * @param title
     * @param playCount
     */
    public void updateAudioPlayCount(int audioId, String title, int playCount)
    {
        updateAudioRatingsPlayCount(audioId, title, playCount, -1);
    } 
    /**
     * updateAudioRatingsPlayCount
     * @param audioId
     * @param title
     * @param playCount
     * @param rating
     * @return
     */
    private boolean updateAudioRatingsPlayCount(int audioId, String title, int playCount, int rating)
    {
        boolean isSuccess = false;
        // Negative audio ids and a missing database return false without touching the table.
        if (mDB == null || audioId < 0)
        {
            return isSuccess;
        }

        String column[] = {"play_count","ratings"};

        // create query
        StringBuilder clause = new StringBuilder();;
        clause.append("audio_id").append("=?");

        String[] selectionArgs = {String.valueOf(audioId)};
        Cursor c = null;

        try
        {
            c = mDB.query(REALDATA_TABLE_NAME,column,clause.toString(),selectionArgs, null, null, null);
        }
        catch(SQLException e)
        {
           Log.e("RP-DataStore", e.getMessage());
        }

        // The stored row is updated only when exactly one row matches the audio id. No match,
        // several matches, or a failed query (c stays null) all go to the insert branch.
        if (c != null && c.getCount() == 1)
        {
            int iplayCount = c.getColumnIndex("play_count");
            int ratings = c.getColumnIndex("ratings");

            int tplayCount = -1;
            int tRating = -1;

            if (c.moveToFirst())
            {
                tplayCount = c.getInt(iplayCount);
                tRating = c.getInt(ratings);
            }

            // update with new data
            try
            {
                // A playCount or rating of -1 means "leave unchanged": the value already stored
                // for this audio id is kept. updateAudioRating passes -1 for the play count and
                // updateAudioPlayCount passes -1 for the rating, so each call changes only its own
                // column.
                playCount = (playCount == -1) ? tplayCount : playCount;
                rating = (rating == -1) ? tRating : rating;

                // Bind indexes follow the prepared update statement: 1 is play_count, 2 is
                // ratings, 3 is the audio_id in the WHERE clause.
                mUpdatePlayCountRatingsST.bindLong(1, playCount);
                mUpdatePlayCountRatingsST.bindLong(2, rating);
                mUpdatePlayCountRatingsST.bindLong(3, audioId);

                mUpdatePlayCountRatingsST.execute();
                isSuccess = true;
            }
            catch(SQLiteDiskIOException e)
            {
                IMPUtil.diskIOAlert(mContext);
            }
            catch(SQLiteFullException e)
            {
                IMPUtil.diskFullAlert(mContext);
            }
           catch (Exception e)
           {
                Log.e("RP-DataStore", e.getMessage());
           }
        }
        else
        {
            // insert
            try
            {
            	// When there is no row yet, a -1 ("leave unchanged") becomes 0, so a first rating
            	// inserts play_count 0 and a first play inserts rating 0.
            	playCount = (playCount == -1) ? 0 : playCount;
                rating = (rating == -1) ? 0 : rating;

                // Bind indexes follow the prepared insert statement: 1 audio_id, 2 title, 3
                // play_count, 4 ratings. The title is stored only here; the update branch does not
                // use it.
                mInsertPlayCountRatingsST.bindLong(1, audioId);
                mInsertPlayCountRatingsST.bindString(2, title);
                mInsertPlayCountRatingsST.bindLong(3, playCount);
                mInsertPlayCountRatingsST.bindLong(4, rating);

                mInsertPlayCountRatingsST.executeInsert();
                isSuccess = true;
            }
            catch(SQLiteDiskIOException e)
            {
                IMPUtil.diskIOAlert(mContext);
            }
            catch(SQLiteFullException e)
            {
                IMPUtil.diskFullAlert(mContext);
            }
            catch(SQLException e)
            {
                Log.e("RP-DataStore", e.getMessage());
            }
        }

        //closing the cursor returned by query
        if(c != null)
        {
            c.close();
        }
        return isSuccess;
    }
   /**
    * Scan a single video file and alloc a thumbnail file.
    * 
    * @param context
    * @param uri video file path
    */
    public synchronized void scanVideoFile(Context context,String uri) 
    {
    	if (context == null || uri == null || mDB == null)
    		return;
    	int videoId = -1;
    	String thumbFilename = null;
    	
    	String tmpUri = uri;
    	
    	// A path containing a single quote is passed through escapeSQL before it is placed inside
    	// the quoted literal of the selection.
    	if (uri != null && uri.contains("'"))
    	{
    		tmpUri = escapeSQL(uri);
    	}
    	
    	Cursor c = mContentResolver.query(video_uri, 
    			new String[] 
  			             { MediaStore.Video.Media._ID, "mini_thumb_data" },
  			             MediaStore.Video.Media.DATA + "= '" + tmpUri + "'", null, null);
    	
    	if (c != null) {
    		try {
    			if (c.moveToFirst()) {
    				thumbFilename = c.getString(c.getColumnIndex("mini_thumb_data"));
    				videoId = c.getInt(c.getColumnIndex(MediaStore.Video.Media._ID));
    			}
    		} catch (Exception e) {
    		}
    		finally {
    			c.close();
    		}
    	}
    	
    	// Create a new filename and delete the existing one
    	String thumbPathDir = DefaultVideoThumbStoreDir+"/";
    	// The previous thumbnail file is removed before a new one is written. Each scan writes a
    	// new name, <currentTimeMillis>.jpg, so the old file would otherwise stay behind.
    	if (thumbFilename != null && thumbFilename.length() != 0) {
    		File file = new File(thumbFilename);
    		if (file.exists()) 
    		{
    			file.delete();
    		}
    	}
    	
    	Log.v("RP-DataStore", "scanVideoFile():Video uri: :"+uri);
    	
    	boolean result = false;
    	
    	// Create the file path to save thumb
    	String finalThumbName = thumbPathDir+String.valueOf(System.currentTimeMillis())+".jpg";
    		
		//Grab the thumbnail from video file
		Bitmap b = createVideoThumbnail(uri);
		
		if (b != null) {
			byte []data = BitmapUtils.miniThumbData(b);
			try {
				result = BitmapUtils.saveMiniThumbToFile(data, finalThumbName);
			} catch (IOException ioe) {
				result = false;
				Log.d("RP-DataStore", "scanVideoFile:Cannot save thumbFile:"+ioe.getMessage());
			} catch (Exception e) {
				result = false;
				Log.d("RP-DataStore", "scanVideoFile:Cannot save thumbFile:"+e.getMessage());
			}
			finally {
				// The bitmap is recycled after its bytes have been taken at miniThumbData, whether
				// or not the save succeeded.
				b.recycle();
			}
		}

		// if result is false, save the default thumbnail
		if (!result) {
			Bitmap defThumbnail = BitmapFactory.decodeResource(context.getResources(),R.drawable.video_default_icon);
			defThumbnail = BitmapUtils.extractMiniThumbnail(defThumbnail);
			BitmapUtils.saveBitmapToFile(defThumbnail, finalThumbName);
			Log.v("RP-DataStore", "scanVideoFile: defThumbnail saved at: "+finalThumbName);
			defThumbnail.recycle();
		}

		ContentValues values = new ContentValues();
		values.put("mini_thumb_data",finalThumbName);
		
		// videoId stays -1 when no MediaStore row matched the path.
		Uri vuri = ContentUris.withAppendedId(video_uri, videoId);
		context.getContentResolver().update(vuri, values, null,null);
    }
   
    /**
     * Delete the thumbnail files in the video thumbnail directory
     * that are no longer referenced by the video MediaStore.
     */
    public void pruneVideoDB() {
    	Log.d("RP-DataStore", "pruneVideoDB start");
    	
    	String folderName = DefaultVideoThumbStoreDir+"/";
    	
    	// Thumbnail paths referenced by the MediaStore
    	Map<String, Integer> thumbsInDB = new HashMap<String, Integer>();

    	String []columns = { "mini_thumb_data" };
    	
    	if (mContentResolver == null)
    		return;
    		
    	Cursor c = mContentResolver.query(video_uri, columns, null, null, null);
    	
    	if (c != null) {
    		 try {
    			int mediaThumbnailIndex = c.getColumnIndex("mini_thumb_data");
    			 
    			if (c.moveToFirst()) {
    				do {
    					// The map serves as a set of referenced paths; the value 0 is never read.
    					thumbsInDB.put(c.getString(mediaThumbnailIndex), 0); 
    				} while(c.moveToNext());
    			}
    		 }
    		 catch(Exception e) {
    			// Do nothing, continue
    		 }
    		 finally{
    			 c.close();
    		 }
    	}
    	
    
    	// Scan all the files in the thumb dir
    	File helixThumbnails = new File(folderName);
    	if (helixThumbnails!= null && helixThumbnails.exists()) {
    		File[] thumbnails = helixThumbnails.listFiles(new FileFilter() {

    			@Override
    			public boolean accept(File pathname) {
    				
    				// Allow only files, ignore directories
    				if (!pathname.isDirectory()) {
    					// Exclude *.db file
    					if (pathname.getName().endsWith(".db") == true)
    					{	
    						return false;
    					}
    					else
    					{	
    						return true;
    					}
    				}
    					
    				return false;
    				
    			}
    			
    		});
    		
    		// If the DB does not reference a thumbnail file, delete it
    		if (thumbnails == null || thumbnails.length == 0)
    			return;
 
    		
    		for (int i = 0; i < thumbnails.length; i++) {
    			String name = thumbnails[i].getAbsolutePath();
    			{
    				// A file is kept only when its absolute path equals a mini_thumb_data string
    				// exactly, so stored paths must be in the same absolute form.
    				if (thumbsInDB.get(name) == null) {
    					thumbnails[i].delete();
    					Log.v("RP-DataStore", "proneVideoThumbnails:deleted:"+thumbnails[i]);
    				}
    			}
    			// Yields between files so that other threads can run during a long scan.
    			Thread.yield();
    		} // for (thumbnails)
 
    		thumbsInDB.clear();
    		Log.d("RP-DataStore", "pruneVideoDB complete");
    	} // if(helixThumbnails)
    	else {
    		Log.e("RP-DataStore", "proneThumbnails(): FATAL: helixThumbnails does not exist");
    	}
    } // function pruneVideoDB
    
    /**
     * pruneImageDB.
     */
    public void pruneImageDB() {
    	// validate the image DB with image_IDs from the MediaStore's DB
    	Log.d("RP-DataStore", "pruneImageDB start");

    	if (mContentResolver == null)
    		return;
		// Compare each row of image DB with image_id in mediastore db if there is no entry, 
    	// delete the image thumb file and the row.
    	
    	String []columns = { MediaStore.Images.Media._ID };
    	
    	Cursor c = mContentResolver.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 
    									  columns, null, null, null);
		// We've the projection, get the list of all image IDs into a string, save
		// the string and query all ID's from image_table and check with this string
		// if this does not exist, then remove the ID '_id'.
    	StringBuffer imageIDs = new StringBuffer();
    	if (c != null) {
    		try {
    			int colIndex = c.getColumnIndex(MediaStore.Images.Media._ID);		 
    			if (c.moveToFirst()) {
    				do {
    					imageIDs.append(c.getInt(colIndex));
        				// The comma is skipped after the last row, e.g. image ids 4, 9 and 12 give
        				// "4,9,12".
        				if (c.getPosition() != (c.getCount() - 1)) {
        					imageIDs.append(",");	
        				}
    					Thread.yield();
    				} while(c.moveToNext());
    			}
    		}
    		catch(Exception e) {
    			// Do nothing, continue
    		}
    		finally{
    			c.close();
    		}
    	}
    	
    	if (mDB != null) {
    		// Run a query to get all image IDs (other than present in string), for each
    		// query the IMAGE table with each image ID and if does not exist, remove the entry
    		try {
    			// PHOTO rows whose image_id is not in the MediaStore list have their thumbnail
    			// file deleted and their row removed.
    			c = mDB.query(false, "PHOTO", new String[]{"_id","thumbnail"},
						 "image_id NOT IN ("+imageIDs.toString()+")", 
						 null, null, null, null, null);
    			} catch (SQLException e) {
    				Log.e("RP-DataStore", e.getMessage());
    			}
    		if (c != null) {
    			try {
    				int imageIdIndex = c.getColumnIndex("_id");
    				int colIndex = c.getColumnIndex("thumbnail");
    			 
    				if (c.moveToFirst()) {
    					do {
    						int _id = c.getInt(imageIdIndex);
    						String thumbFilePath = c.getString(colIndex);
    						// Delete the thumbnail file
    						if (thumbFilePath != null && thumbFilePath.length() != 0) {
    							File f = new File(thumbFilePath);
    							if (f.exists()) {
    								f.delete();
    					        	Log.v("RP-DataStore", "pruneImageDB delete thumbnail File = "+thumbFilePath);
    							}
    						}
    						
    						// delete the entry of this row
    						delete(_id, "PHOTO");
    						
    						Thread.yield();
    					} while(c.moveToNext());
    				}
    			}
    		 	catch(Exception e) {
    		 		// Do nothing, continue
    		 	}
    		 	finally{
    		 		c.close();
    		 	}
    		}
        	
    		Log.d("RP-DataStore", "pruneImageDB complete");
    	} // if (mDB)
    	
	} // function: pruneImageDB
	
	/* deleteVideo
	 * @param _id: the media_id is passed from the caller 
	 * This API first removes the entry from the MediaStore,
	 * then deletes the video file and the video thumb from storage
	 */
    public void deleteVideo(int _id) {
    	// The MediaStore row is read first because it is the only source of the video and
    	// thumbnail paths. Once the row is deleted below, those paths can no longer be queried.
    	ContentResolver resolver = mContext.getContentResolver();
    	
    	// Get the data and thumbnail path for removing video files
    	Cursor c = resolver.query(video_uri,new String[] {MediaStore.Video.Media.DATA, 
    					"mini_thumb_data"},
    					MediaStore.Video.Media._ID + "=" + _id, 
    					null, null);
    	
    	String videoName = null, thumbnailName = null;
    	
    	if (c != null) {
	        try {
	            if (c.moveToFirst()) {
	            	videoName = c.getString(c.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
	            	thumbnailName = c.getString(c.getColumnIndexOrThrow("mini_thumb_data"));
	            }
	        } catch (Exception e) {
    		}
    		finally {
	            c.close();
    		}
        }
    	
    	// Delete the entry from the MediaStore
    	resolver.delete(video_uri, MediaStore.Video.Media._ID + "=" + _id, null);
    	
    	// After MediaStore returns the video file path, delete it from the folder
    	if (videoName != null) {
    		File f = new File(videoName);
    		if (f.exists()) {
    			f.delete();
    		}
    	}
    	
    	// delete thumbnail
    	if (thumbnailName != null) {
    		File f = new File(thumbnailName);
    		if (f.exists()) {
    			f.delete();
    		}
    	}
    }
    /**
     * fetchVideoMiniThumbnail
     * 
     * @param uri video file path name
     * @return the stored thumbnail, null otherwise
     */
    public Bitmap fetchVideoMiniThumbnail(String uri) {
    	Bitmap b = null;
    	String thumbFilename = null;
    	
    	String tmpUri;
    	// uri must be non-null; contains() is called on it before any check.
    	if (uri.contains("'"))
    	{
    		tmpUri = escapeSQL(uri);
    	}
    	else
    	{
    		tmpUri = uri;
    	}
    	Cursor c = mContentResolver.query(video_uri, 
    			new String[] 
  			             { "mini_thumb_data" },
  			             MediaStore.Video.Media.DATA + "= '" + tmpUri + "'", null, null);

    	if (c != null) {
    		try{
    			if (c.moveToFirst()) {
    				thumbFilename = c.getString(c.getColumnIndex("mini_thumb_data"));
    			}
    		} catch (Exception e) {
    		}
    		finally {
    			c.close();
    		}
    	}
    	
        // Create bitmap from stored file
        Log.d("RP-DataStore", "fetchVideoMiniThumbail():"+uri+":Loading from file:"+thumbFilename);
        
    	// Returns null when no row matched, the stored path is empty, or the file no longer
    	// exists.
    	if (thumbFilename != null && thumbFilename.length() != 0) {
    		File file = new File(thumbFilename);
    		if (file.exists()) {
                b = BitmapUtils.getThumbnailBitmap(thumbFilename); 
    		}
    
    	}
        return b;
    }

    /**
     * createVideoThumbnail ::
     * 
     * Grabs a frame with MediaMetadataRetriever on SDK versions below 5,
     * otherwise asks the MediaStore for the video thumbnail.
     */
    public Bitmap createVideoThumbnail(String fileName) {
        Bitmap bitmap = null;

        // Build.VERSION.SDK is a string and is parsed before the comparison. Below 5 a frame is
        // captured directly from the file; otherwise the MediaStore thumbnail is used.
        if(Integer.parseInt(Build.VERSION.SDK) < 5)
        {
        	MediaMetadataRetriever retriever = new MediaMetadataRetriever();        
            try {        	        	
            	// frame capture mode
            	retriever.setMode (2);
            	retriever.setDataSource(fileName);            	
                bitmap = retriever.captureFrame();
            }
            catch (IllegalArgumentException ex) {
            } catch (RuntimeException ex) {
            } catch(Exception e) {
            	Log.e("RP-DataStore","retriever:"+retriever);
            }
            catch(Error py_error){
            	Log.e("RP-DataStore","error:retriever:"+retriever);
            }
            finally {
                if(bitmap == null){
                	Log.e("RP-DataStore", "MediaMetadataRetriever failed on " + fileName);
                }
                // The retriever is released on every path, including after a failed capture. A
                // RuntimeException from release is ignored.
                try {
                    if(retriever != null)
                    	retriever.release();
                } catch (RuntimeException ex) {
                	
                }
            }
        }
        else
        {
        	if (fileName.contains("'"))
        	{
        		fileName = escapeSQL(fileName);
        	}
        	int []ids = null;
        	String []columns = { MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA };
        	Cursor cur = mContext.getContentResolver().query(video_uri, 
        			columns, 
        			MediaStore.Video.Media.DATA + " like '%" + fileName + "'", 
        			null, null);
        	if (cur != null) {
        		ids = getIdsFromCursor(MediaStore.Video.Media._ID, cur);
        		if (ids != null) {
        			if (ids.length > 0) {
        				if(Integer.parseInt(Build.VERSION.SDK) >= 5)
        					bitmap = VideoThumbGenHelper.generateVideoThumb(mContentResolver, ids[0]);
        			}
        		}
        		cur.close();
        	}
        }
                
        if (bitmap == null) {
        	Log.e("RP-DataStore", "Could not create thumbnail for: "
                        +fileName);
        }
        
        return bitmap;
    }
    /**
     * getOrCreateVideoThumbnail::
     * Load the stored thumbnail of the video. If there is none, create and
     * save it, falling back to the default video icon
     * 
     * @param videoName
     * @return
     */
     public Bitmap getOrCreateVideoThumbnail(String videoName) {

         Bitmap bmThumb = null;
                 
         if (videoName != null) {
        	// The order is fetch, then scan, then fetch again. The scan only writes the file and
        	// MediaStore row, so the second fetch loads the bitmap from that file.
        	bmThumb = fetchVideoMiniThumbnail(videoName);
        	if (bmThumb == null) {
        	   // free  = number of bytes needed approx, as min thumbnail is very small
               if (checkStorageSpace(512*1024)) {
                   // we have the storage to create/save the thumbnail, now do a scan
                   scanVideoFile(mContext, videoName);
                   // now load the bitmap from the saved file and return
                   bmThumb = fetchVideoMiniThumbnail(videoName);
                 }
                 // all this failed, so lets go with the default icon
                 if (bmThumb == null) { 
                	 bmThumb = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.video_default_icon);
                 }
               } // if (bmThumb)
             } else {
                // load default thumbnail for a null path
                bmThumb = BitmapFactory.decodeResource(mContext.getResources(),R.drawable.video_default_icon);
              }
           return bmThumb;
         }
	   public ArrayList<Integer> getPhotoList(Context context)
	    {
	        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
	        String order = sh.getString("pref_gallery_sort_key", "descending");
	        boolean order_mtime = true;

	        // Only the exact value "ascending" sets order_mtime to true; any other value,
	        // including the "descending" default, sorts descending.
	        if(!order.equals("ascending")) // default is descending
	        {
	            order_mtime = false;
	        }
	        return getPhotoListByFolders(order_mtime);
	    }

}
