/*
 * Queries a movie content provider owned by another app and turns matching rows into MovieInfo
 * objects for the search UI. launchBBQuery runs a LIKE query on one chosen column, caps the
 * results, reformats the run time through convertDate and resolves box art to a local file with
 * makeBoxartPath. The static paths and URI are computed once when the class loads and shared by
 * all callers.
 */
package com.altarel.IMP.blockbuster;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class SearchBlockBuster 
{
	public static final String TAG = "RP-SearchBlockBuster";
	
	private static final String AUTHORITY = "com.blockbuster.Blockbuster.BBMovieProvider";
	private static final String DB_NAME = "bb_movie_db";
	
	public	static final String KEY_TITLE_NAME 		= "TitleName";
    public	static final String KEY_GENRE 			= "Genre";
    public	static final String KEY_RELEASE_YEAR 	= "ReleaseYear";
    public	static final String KEY_ACTOR 			= "Actor";
    public	static final String KEY_RUN_TIME 		= "RunTime";
    public	static final String KEY_MPAA_RATING 	= "MPAARating";
    public	static final String KEY_USER_RATING 	= "UserRating";
    public	static final String KEY_BOXART_PREFIX 	= "BoxArtPrefix";
    public	static final String KEY_TITLE_ID 		= "TitleID";
    
    public  static final String BOXART_BASE_URL 	= "http://www.cinemanow.com/images/boxart";
    public  static final String BOXART_SIZE     	= "137";
    
    /**
     * When no provider answers this authority the query returns null and the search yields an
     * empty list.
     */
    public 	static final Uri CONTENT_URI = 
					Uri.parse("content://" + AUTHORITY + "/" + DB_NAME);
    
    private static final int BB_SEARCH_RESULT_LIMIT = 15; //how many movies total we want to display    
    
    
    /**
     * Read at class load, so the path reflects external storage at that moment.
     */
    public static final String SDCARD_PATH = 
                                Environment.getExternalStorageDirectory().getAbsolutePath();	
    public static final String SYSTEM_DOWNLOAD_DIR = SDCARD_PATH + "/download";
    public static final String BB_DOWNLOAD_DIR = SDCARD_PATH  + "/.blockbuster";
    public static final String BB_BOX_ART_DIR = BB_DOWNLOAD_DIR + "/boxart";

    /**
     * Projection for the query; Actor and TitleID are fetched but not copied into MovieInfo.
     */
    public static final String[] mMovieTags = new String[] { 
		    									KEY_TITLE_NAME,
		    									KEY_GENRE, 
		    									KEY_RELEASE_YEAR,
		    									KEY_ACTOR,
		    									KEY_RUN_TIME,
		    									KEY_MPAA_RATING,
		    									KEY_USER_RATING,
		    									KEY_BOXART_PREFIX,
		    									KEY_TITLE_ID};
    
	
    /**Query the Blockbuster movie provider
	 * 
	 * @param parent:  Parent activity
	 * @param key:     One these KEY_XXXX
	 * @param val:	  Value for the key-value pair
	 * @return ArrayList<MovieInfo>
	 */
	public static ArrayList<MovieInfo> launchBBQuery(Activity parent, String key, String val)
	{
        // the searched value is bound as an argument, not spliced into the SQL
        String whereCondition = new String(key + " LIKE ?");
        // The key is concatenated into the selection as a column name, so it must be one of the
        // KEY constants; the value gets % on both sides, so searching "star" matches any row whose
        // column contains "star".
        Cursor dbCursor = parent.managedQuery(CONTENT_URI, mMovieTags,
        								whereCondition, new String[] { "%" + val + "%" }, null);
        
        ArrayList<MovieInfo> movieList = new ArrayList<MovieInfo>();
        if( dbCursor != null )
        {
        	if( dbCursor.getCount() > 0 )
        	{
        		dbCursor.moveToFirst();
        		
	        	int titleIndex = dbCursor.getColumnIndex(KEY_TITLE_NAME);
	        	int durationIndex = dbCursor.getColumnIndex(KEY_RUN_TIME);
	        	int releaseYearIndex = dbCursor.getColumnIndex(KEY_RELEASE_YEAR);
	        	int imageUriIndex = dbCursor.getColumnIndex(KEY_BOXART_PREFIX);
	        	int genreIndex = dbCursor.getColumnIndex(KEY_GENRE);
	        	int userRatingIndex = dbCursor.getColumnIndex(KEY_USER_RATING);        	
	        	int MPAARatingIndex = dbCursor.getColumnIndex(KEY_MPAA_RATING);	        	
	
	        	
	        	// Stops after 15 rows examined, not 15 movies kept: rows without a title column or
	        	// with a null title are skipped but still use up a slot.
	        	for( int i = 0 ; i < dbCursor.getCount()  && i < BB_SEARCH_RESULT_LIMIT; i++ )
	        	{
	        		
	        		if( titleIndex >= 0 )
	        		{
	        			String title = dbCursor.getString(titleIndex);
	        			if( title != null )
	        			{
							MovieInfo mi = new MovieInfo();
							
							mi.setTitle(title);
							
							//MUST PARSE DURATION TO GET "3hr 5min Format"
							// Duration is something like: 03:05:00
							String newDuration = convertDate(dbCursor.getString(durationIndex), "HH:mm:ss", "H'hr' m'min'");
							
							// Parsing "00:45:00" yields "0hr 45min", trimmed here to "45min",
							// while "03:05:00" stays "3hr 5min"; if parsing fails, convertDate
							// returns the raw string unchanged.
							if (newDuration != null && newDuration.startsWith("0hr "))
								newDuration = newDuration.substring("0hr ".length());
							
							mi.setDuration(newDuration);
							
							mi.setReleaseYear(dbCursor.getString(releaseYearIndex));
							
	
							String imagePrefix = dbCursor.getString(imageUriIndex);
							if (imagePrefix != null)
							{
								// Trimmed because surrounding whitespace would otherwise end up
								// inside the file name.
								imagePrefix = imagePrefix.trim();
								String imagePath = makeBoxartPath(imagePrefix);
								File imageFile = new File(imagePath);
								if (imageFile.exists())
									mi.setImageUri(imagePath);
							}
	
							mi.setGenre(dbCursor.getString(genreIndex));   
							
							mi.setUserRating(dbCursor.getString(userRatingIndex));
							
							mi.setMPAARating(dbCursor.getString(MPAARatingIndex));
							movieList.add(mi);
	        			}
	        		}
	        		
					dbCursor.moveToNext();
	        		}
	        	}
        	}
	
        if (dbCursor != null)
        {
            // The cursor came from managedQuery, so the activity stops managing it before it is
            // closed; otherwise the activity could later requery or deactivate a closed cursor.
            parent.stopManagingCursor(dbCursor);
            dbCursor.close();
        }
        
        return movieList;
	}
	
	public static String convertDate(String fromDate, String fromFormat, String toFormat)
	{
		return convertDate(fromDate, fromFormat, toFormat, false);
	}
	
	public static String convertDate(String fromDate, String fromFormat, String toFormat, boolean bDateIsGMT)
	{
		// Starts as the input so any parse or format failure returns fromDate as it was.
		String toDate = fromDate;
		SimpleDateFormat df = new SimpleDateFormat(fromFormat);
		// With false, parse and format share the default zone, so a time of day like 03:05:00
		// comes out with the same hour and minute.
		if (bDateIsGMT)
			df.setTimeZone(TimeZone.getTimeZone("gmt"));
		try 
		{
			Date d = df.parse(fromDate);
			SimpleDateFormat date = new SimpleDateFormat(toFormat);
			toDate = date.format(d);
		} 
		catch (Exception e) 
		{
			Log.e(TAG, "ERROR parsing date.");
			e.printStackTrace();
		}
		return toDate;		

	}
	public static String makeBoxartPath(String imagePrefix)
	{
		String url = imagePrefix;
		if (!imagePrefix.startsWith("/")  && !imagePrefix.startsWith("http://"))
			url = BB_BOX_ART_DIR + "/" + imagePrefix + BOXART_SIZE + ".jpg"; 
		
		return url;
	}
}
