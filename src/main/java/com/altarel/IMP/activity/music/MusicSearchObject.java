/*
 * Builds the music part of a search list and plays what the user picks. A header group only shows
 * a title, while the Artists, Albums and Songs groups fill their results in startSearch: Albums
 * and Songs query one cursor, and Artists builds a list of per-artist groups, each holding its own
 * cursor of songs. getChild turns cursor rows into child objects that share the group's cursor and
 * remember only a row position. Each read moves that shared cursor to the child's row first.
 * getChildView draws the row, and onClick gathers track IDs, starts playback through MediaUtils
 * and opens NowPlaying.
 */
package com.altarel.IMP.activity.music;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.search.ISearchObject;
import com.altarel.IMP.activity.search.SearchObject;
import com.altarel.IMP.adapter.async.AsyncImageLoader;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.util.ArrayList;

/**
 * Search Object Implementation for "Music" items
 *
 */
public class MusicSearchObject extends SearchObject {

	private static final String TAG = "RP-MusicSearchObject";
	/**
	 * When getCount() is below this, children are cached by position; at or above it, every
	 * getChild call builds a new child object.
	 */
	private static final int MAX_ITEMS = 100;
	/**
	 * Row of the shared cursor that this child stands for; every read first moves the cursor here,
	 * because sibling children move the same cursor.
	 */
	private int mChildPosition = 0;
	/**
	 * Checked once, when the object is built; if false, startSearch returns at once. The child
	 * constructor leaves it at its default of true.
	 */
	private boolean mSDCardExists = true;
	
	/**
	 * Private constructor for group only
	 * @param context
	 * @param searchType
	 * @param loader
	 */
	private MusicSearchObject (Context context, String searchType, AsyncImageLoader loader){
		// 0 = group object
		super(0, searchType, context, loader);
		
		mSDCardExists = IMPUtil.sdcardExists();
			
		// Only the HEADER type gets a title and the header flag here; other group types set no
		// title in this constructor.
		if ("HEADER".equals(searchType)){
			mTitle = mContext.getString(R.string.music);
			mIsHeader = true;
		}
		
		Log.d(TAG, "MUSIC: Created group: " + mTitle);
	}
	
	/**
	 * Private constructor for group only with cursor. Used for Artist
	 * @param context
	 * @param title
	 * @param searchType
	 * @param cursor
	 * @param loader
	 */
	private MusicSearchObject (Context context, String title, String searchType, AsyncImageLoader loader, Cursor cursor){
		// 0 = group object
		super(0, searchType, context, loader);
		
		// Artist groups made by searchArtists keep that artist's song cursor here, so their
		// children are song rows of it.
		mSearchCursor = cursor;
		mSDCardExists = IMPUtil.sdcardExists();
		
		mTitle 		= title;
		
		Log.d(TAG, "MUSIC: Created group cursor: " + mTitle);
	}

	/**
	 * Private constructor for child only. Created at time of getChild(int position)
	 * @param context
	 * @param c
	 * @param position
	 * @param searchType
	 * @param loader
	 */
	private MusicSearchObject (Context context, String title, Cursor c, int position, String searchType, AsyncImageLoader loader){
		// 1 = child object
		super(1, searchType, context, loader);
		
		// The child keeps the parent's cursor itself, not a copied row, and reads it later by
		// moving to mChildPosition.
		mSearchCursor = c;
		mChildPosition = position;
		mTitle = title;
		
		Log.d(TAG, "MUSIC: Created child object: " + mTitle);
		
	}
	
	/**
	 * Creates a group of search for all music types. eg - Artists, Albums, Songs
	 * @param context
	 * @param searchType
	 * @param loader
	 * @return
	 */
	public static MusicSearchObject createGroup (Context context, String searchType, AsyncImageLoader loader){
		return new MusicSearchObject(context, searchType, loader);
	}
	
	/**
	 * Create a cursor based group
	 * @param context
	 * @param title
	 * @param searchType
	 * @param loader
	 * @param cursor
	 * @return
	 */
	private MusicSearchObject createCursorGroup (Context context, String title, String searchType, AsyncImageLoader loader, Cursor cursor){
		return new MusicSearchObject(context, title, searchType, loader, cursor);
	}

	
	/**
	 * Creates a child object
	 * @param c
	 * @param position
	 * @return
	 */
	private MusicSearchObject createChild (Cursor c, int position){
		String title = null;
		// The column depends on the search type: Albums read ALBUM, Songs read TITLE, and Artists
		// or any other type read ARTIST.
		c.moveToPosition(position);
		
		String colName = MediaStore.Audio.AudioColumns.ARTIST;

		if ("Albums".equals(mSearchType))
			colName = MediaStore.Audio.AudioColumns.ALBUM;
		else if ("Songs".equals(mSearchType))
			colName = MediaStore.Audio.AudioColumns.TITLE;
		
		title = c.getString(c.getColumnIndex(colName));

		if (title != null){				
			// The match is done after trim and lower-casing, so " <UNKNOWN> " also matches; song
			// titles are never replaced here.
			if (title.trim().toLowerCase().equals("<unknown>")){
				if ("Albums".equals(mSearchType))
					title = mContext.getString(R.string.unknown_album_name);
				else if ("Artists".equals(mSearchType))
					title = mContext.getString(R.string.unknown_artist_name);	
			}
		}
		
		return new MusicSearchObject(mContext, title, c, position, mSearchType, mAsyncImageLoader);

	}
	
	/**
	 * Initializes searching for the current search type
	 */
	@Override
	public void startSearch(String searchTerm){
		
		
		// Nothing to search for here
		if (mIsHeader || !mSDCardExists) 
			return;
		

		// Artists fills mSearchObjectList and leaves mSearchCursor untouched; Albums and Songs
		// replace mSearchCursor; any other type changes neither.
		if ("Artists".equals(mSearchType)){
			// Each artist becomes a group with its own cursor of songs
			mSearchObjectList = searchArtists(searchTerm);
		} else if ("Albums".equals(mSearchType)){
			mSearchCursor = DataStore.getInstance().searchAudioByAlbum(searchTerm);
		} 	else if ("Songs".equals(mSearchType)){
			mSearchCursor = DataStore.getInstance().searchAudioBySongTitle(searchTerm);
		}
	}
	
	/**
	 * Creates a view representing the current child
	 */
	@Override
	public View getChildView(View convertView, ViewGroup parent) {
		
		View v = null;
		
		// Only Albums use the album layout; every other type, including the song children of
		// artist groups, uses the song layout.
		if ("Albums".equals(mSearchType)){
			v = albumView(convertView, parent);
		} else {
			v = songView(convertView, parent);
		}

		return v;
	}
	
	@Override
	public ISearchObject getChild(int position){

		ISearchObject child = null;

		// The cursor is checked first, so an artist group holding a cursor hands out song rows,
		// while the top Artists group falls through to its list.
		if (mSearchCursor != null){
			// Save the created children in a map to reduce number of creates.
			if (getCount() < MAX_ITEMS)
				child = getChildFromMap(position);
			else
				child = createChild(mSearchCursor, position);
		} 
		else if (mSearchObjectList != null) 
		{
			// A position past the end of the artist list yields null.
			if (position < mSearchObjectList.size())
				child = mSearchObjectList.get(position);
		}


		return child;
	}
	
	/**
	 * Returns the child from the list if possible. Otherwise creates a child and adds to list.
	 * @param position
	 * @return
	 */
	private MusicSearchObject getChildFromMap(int position){
		
		// The cast relies on this map only ever receiving MusicSearchObject children from the put
		// below.
		MusicSearchObject child = (MusicSearchObject)mSearchObjectMap.get(position);
		
		if (child == null){
			child = createChild(mSearchCursor, position);
			// A child is created once per position; later calls for that position return the same
			// object.
			mSearchObjectMap.put(position, child);
		}
		
		return child;
	}

	/*
	 * Starts playing the selected song, artist or album.
	 * @see com.altarel.IMP.activity.search.SearchObject#onClick()
	 */
	@Override
	public boolean onClick(){
		boolean hasContent = true;
		
		// Every _ID is collected in cursor order, then the cursor goes back to this child's row to
		// find which ID was tapped, so playback covers the whole result list. For example, with
		// IDs [7, 3, 9] and mChildPosition 1, the current ID is 3.
		if ("Songs".equals(mSearchType)){
			
			int[] IDs = new int[mSearchCursor.getCount()];		
			int i = 0;
			mSearchCursor.moveToFirst();
			int index = mSearchCursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int currentId;
			
			do {
				IDs[i] = mSearchCursor.getInt(index);
				i++;
			}while (mSearchCursor.moveToNext());
			
			mSearchCursor.moveToPosition(mChildPosition);
			currentId = mSearchCursor.getInt(index);
			startMusicPlaying(currentId, IDs);
			
		} else if ("Artists".equals(mSearchType)){
			
			// Get all the IDs in the cursor we have.
			int[] IDs = new int[mSearchCursor.getCount()];		
			int i = 0;
			mSearchCursor.moveToFirst();
			int index = mSearchCursor.getColumnIndex(MediaStore.Audio.Media._ID);
			int currentId;
			
			do {
				IDs[i] = mSearchCursor.getInt(index);
				i++;
			}while (mSearchCursor.moveToNext());
			
			mSearchCursor.moveToPosition(mChildPosition);
			currentId = mSearchCursor.getInt(index);
			startMusicPlaying(currentId, IDs);
			
		}
		else if ("Albums".equals(mSearchType)){
			
			// Get the album ID, then get the IDs in the selected Album
			mSearchCursor.moveToPosition(mChildPosition);
			// The row's _ID column is taken as the album ID and used to look up the album's
			// tracks.
			int albumId = mSearchCursor.getInt(mSearchCursor.getColumnIndex(MediaStore.Audio.Media._ID));
		
			Cursor albumCursor = DataStore.getInstance().getAudiosByAlbumId(albumId);
			// An album with no tracks closes the cursor and plays nothing, yet hasContent stays
			// true.
			if (!albumCursor.moveToFirst()){
				albumCursor.close();
			} else {
		
				int[] IDs = new int[albumCursor.getCount()];		
				int i = 0;
				int index;
				
				do {
					index = albumCursor.getColumnIndex(MediaStore.Audio.Media._ID);
					IDs[i] = albumCursor.getInt(index);
					i++;
				}while (albumCursor.moveToNext());
				
				albumCursor.close();
				
				// Album playback always starts at the first track the album query returns.
				startMusicPlaying(IDs[0], IDs);
			}

		}else {	
			// Any other type, such as HEADER, reports that there is nothing to play.
			hasContent = false;
		}
		
		return hasContent;
	}
	
	/**
	 * Runs one query per matching artist row, using that row's _ID as the artist ID. It returns
	 * null, not an empty list, when nothing matches. The outer cursor is closed, while each
	 * per-artist cursor stays open for its group's children.
	 */
	private ArrayList<ISearchObject> searchArtists(String searchTerm){
		
		ArrayList<ISearchObject> artistList = new ArrayList<ISearchObject>();
	
		Cursor cursor = DataStore.getInstance().searchAudioByArtist(searchTerm);
		
		if (!cursor.moveToFirst()){
			artistList = null;
			cursor.close();
		} else {
			
			int idIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns._ID);
			int titleIndex = cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST);
			
			do{
			
				int artistId = cursor.getInt(idIndex);			
				Cursor aCursor = DataStore.getInstance().getAudiosByArtistID(artistId);
				String title = cursor.getString(titleIndex);
				
				if (title != null){				
					if (title.trim().toLowerCase().equals("<unknown>")){
						title = mContext.getString(R.string.unknown_artist_name);
					}
				}

				MusicSearchObject obj = createCursorGroup(mContext, title, "Artists", mAsyncImageLoader, aCursor);
				artistList.add(obj);
					
			} while (cursor.moveToNext());
			
			cursor.close();
		}
		
		return artistList;
		
	}

	/**
	 * MediaUtils finds the index of currentID in IDs; playback of the whole array starts there
	 * before NowPlaying opens with a boolean extra.
	 */
	private void startMusicPlaying(int currentID, int[] IDs){
		
		int index = MediaUtils.getPositionByID(IDs, currentID);
		MediaUtils.playAll(mContext, IDs, index);
		
		Intent intent = new Intent(mContext, NowPlaying.class);
		intent.putExtra("com.altarel.RealPlayer", true);
		mContext.startActivity(intent);
		
	}
	
	
	private View albumView(View convertView, ViewGroup parent){
		
		View view = mLayoutInflater.inflate(R.layout.album_list_item, parent, false);
		
		// A null or closed cursor yields the inflated layout with no data filled in.
		if (mSearchCursor == null || mSearchCursor.isClosed()){
			Log.e(TAG, "Cursor is null for: " + mSearchType + "/" + mTitle);
			return view;
		}
		
		mSearchCursor.moveToPosition(mChildPosition);
		
		ImageView image = (ImageView)view.findViewById(R.id.AlbumArtImageView);
		int id = mSearchCursor.getInt(mSearchCursor.getColumnIndex(MediaStore.Audio.Albums._ID));
		// The album's ID, as a string, is the key the image loader uses.
		Bitmap b = mAsyncImageLoader.loadImage(String.valueOf(id));
		image.setImageBitmap(b);
		
		
		TextView label = (TextView)view.findViewById(R.id.AlbumTextView);
		String title = getColumnString(MediaStore.Audio.AudioColumns.ALBUM);
		if (title != null){				
			if (title.equals("<unknown>")){
				title = mContext.getString(R.string.unknown_album_name);
			}
		}
		label.setText(title);
		
		
		TextView numSongs = (TextView)view.findViewById(R.id.NumSongsTextView);
		// With rp_count "1" the label reads "1 " plus the singular string, and with "12" it reads
		// "12 " plus the plural one; a count of zero also takes the singular form.
		String count = getColumnString("rp_count");
		
		StringBuilder sb = new StringBuilder(count);
		sb.append(" ");
		
		if (Integer.parseInt(count) <= 1) {
			sb.append(mContext.getResources().getString(R.string.song));
		} else {
			sb.append(mContext.getResources().getString(R.string.Nsongs));
		}
		numSongs.setText(sb.toString());
		
		
		
		TextView artist = (TextView)view.findViewById(R.id.ArtistTextView);
		String artistName = getColumnString(MediaStore.Audio.Artists.ARTIST);
		if (artistName != null){
			if (artistName.equals("<unknown>")){
				artistName = mContext.getString(R.string.unknown_artist_name);
			}
		}
		artist.setText(artistName);

		return view;
	}
	
	/**
	 * Returns null and logs when the column is missing or the read throws; the cursor position is
	 * not changed.
	 */
	private String getColumnString(String colName){
		String val = null;
		
		try {
			val = mSearchCursor.getString(mSearchCursor.getColumnIndexOrThrow(colName));
		} catch (Exception e) {
			Log.e(TAG, "getColumnString: Could not get column index: " +  e.getMessage());
		}
		
		return val;
	}
	
	private View songView(View convertView, ViewGroup parent){
		
		View v = mLayoutInflater.inflate(R.layout.song_list_item, parent, false);
		
		// If the cursor cannot move to this child's row, the blank layout is returned.
		if (mSearchCursor.moveToPosition(mChildPosition)){
			ImageView image = (ImageView)v.findViewById(R.id.MusicIconImageView);
			// The song's _ID string is used as the image loader key.
			String path = getColumnString(MediaStore.Audio.Media._ID);
			if (path != null){			
				Bitmap b = mAsyncImageLoader.loadImage(path);
				image.setImageBitmap(b);
			} else
				Log.e(TAG, "songView: Could not get path for: " + mChildPosition);
			
			TextView title = (TextView)v.findViewById(R.id.TitleTextView);
			String colVal = getColumnString(MediaStore.Audio.AudioColumns.TITLE);
			if (colVal != null){				
				if (colVal.equals("<unknown>")){
					colVal = mContext.getString(R.string.unknown);
				}
			}
			title.setText(colVal);
			
			TextView artist = (TextView)v.findViewById(R.id.ArtistAlbumTextView);
			colVal = getColumnString(MediaStore.Audio.AudioColumns.ARTIST);
			// Unlike the title, a null artist is also replaced with the unknown-artist text.
			if (colVal == null || colVal.equals("<unknown>")){
				colVal = mContext.getString(R.string.unknown_artist_name);
			}
			artist.setText(colVal);
			

			TextView duration = (TextView)v.findViewById(R.id.DurationTextView);
			duration.setText(MediaUtils.formatTime(mSearchCursor.getInt(mSearchCursor.getColumnIndex(MediaStore.Audio.AudioColumns.DURATION))));
		}
		
		return v;
	}
}
