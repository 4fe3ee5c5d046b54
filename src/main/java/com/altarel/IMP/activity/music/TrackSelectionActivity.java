/*
 * Lets the user pick audio tracks grouped by artist, then either adds them to an existing playlist
 * or opens a dialog to create a new one. onCreate wires the command-bar buttons and calls
 * initView. initView installs an adapter with no cursor and starts a background query for all
 * artists. Its result reaches the adapter through init and changeCursor, and each artist's tracks
 * are queried when getChildrenCursor runs for that group. Checkbox changes update mArtistTracks
 * and mTotalTracksAdded through the bucket methods, and the counter drives the Add button's label,
 * its enabled state and the size of the ID array the Add listener builds.
 */
package com.altarel.IMP.activity.music;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.core.IMPActivity;
import com.altarel.IMP.adapter.IMPSimpCursorTreeAdapter;
import com.altarel.IMP.home.Home;
import com.altarel.RealPlayer.R;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TrackSelectionActivity extends IMPActivity {
	private final String TAG = "RP-" + TrackSelectionActivity.class.getSimpleName();
	private ExpandableListView htcExpListView;
	private ArtistTrackListAdapter mAdapter;
	private Cursor mArtistCursor;
	private Button mAddButton;
	/**
	 * Running count of selected track IDs across all artists, kept in step with the sets in
	 * mArtistTracks by the bucket methods and reset by selectAllTracks(false).
	 */
	private int mTotalTracksAdded = 0;
	/**
	 * Static, so the decoded default artwork is shared by every adapter instance and decoded only
	 * when the first adapter is constructed.
	 */
	private static MediaUtils.FastBitmapDrawable mDefaultAlbumIcon = null;
	/**
	 * Maps an artist ID to the set of that artist's track IDs the user has selected; an artist
	 * whose last track is unchecked keeps its key with an empty set.
	 */
	private HashMap<Integer, HashSet<Integer>>mArtistTracks = new HashMap<Integer, HashSet<Integer>>();
	private View.OnClickListener mAddTracksListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
            // The array is sized by the counter and filled from every set in map iteration order,
            // so the counter must equal the combined set sizes; for example artist 3 with {10, 11}
            // and artist 7 with {20} give a three-element array.
            int IDs[] = new int[mTotalTracksAdded];
            int i = 0;
            Set<Integer> artistSet = mArtistTracks.keySet();
            for (Integer j : artistSet) {
            	HashSet<Integer> trackSet = mArtistTracks.get(j);
            	for (int k : trackSet) {
            		IDs[i] = k;
            		i++;
            	}
            }
            // A missing extra yields 0, so an absent or non-positive playlist ID opens the
            // new-playlist dialog with the IDs, while a positive one inserts them into that
            // playlist and closes the screen through finish.
            int playlistID = getIntent().getIntExtra("RealPlayer.music.playlist.id", 0);
            if (playlistID < 1)
            {
                // to add new playlist
                PlaylistAE addPlaylist = new PlaylistAE(TrackSelectionActivity.this, IDs, true);
                addPlaylist.showPlaylistDialog();
            } else
            {
            	DataStore.getInstance(TrackSelectionActivity.this).insertAudioToPlaylist(IDs, playlistID);
            	finish();
            }
		}
	};
	@Override
	public void onCreate(Bundle icicle){
		super.onCreate(icicle);
        // requestWindowFeature has to be called before setContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.track_selection_list);
		((TextView) findViewById(R.id.title_7_txt_1x1)).setText(R.string.track_selection_title);
		htcExpListView = (ExpandableListView)findViewById(R.id.expList);
		mAddButton = (Button)findViewById(R.id.cmd_bar_btn_1);
		// Add starts disabled with its zero-count label; updateAddButton enables it once a track
		// is selected.
		mAddButton.setEnabled(false);
		mAddButton.setText(R.string.add0);
		mAddButton.setOnClickListener(mAddTracksListener);
		Button mCancelButton = (Button)findViewById(R.id.cmd_bar_btn_2);
		mCancelButton.setText(R.string.cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Button mHomeButton = (Button)findViewById(R.id.HomeButton);
        mHomeButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
                Intent i = new Intent(TrackSelectionActivity.this, Home.class);
                // FLAG_ACTIVITY_CLEAR_TOP brings an existing Home instance forward and removes the
                // activities stacked above it.
                i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                startActivity(i);
                finish();
        	}
		});		
		// Build.VERSION.SDK holds the API level as a string; from level 14 on, a device may lack a
		// hardware menu key, and then an on-screen menu button is shown instead.
		if(Integer.parseInt(Build.VERSION.SDK) >= 14)
		{
			if (!ViewConfiguration.get(this).hasPermanentMenuKey())
			{
				showMenuButton();
			}
		}
		initView(null);
	}

	public void initView(Map<String, Object> data){
		htcExpListView.setIndicatorBounds(350, 420);
		invalidateView();
	}

	private void invalidateView() {
		// Any previous adapter is detached first; the new one starts with a null cursor, so the
		// list stays empty until the artist query returns. The from and to arrays are empty
		// because the bind methods fill every view by hand.
		mAdapter = null;
		htcExpListView.setAdapter(mAdapter);
		mAdapter = new ArtistTrackListAdapter(this, null, R.layout.playlist_parent_item,
													new String[] { },
													new int[] { },
													R.layout.playlist_child_item,
													new String[] { },
													new int[] { });
		htcExpListView.setGroupIndicator(null);
		htcExpListView.setAdapter(mAdapter);
		// An AsyncTask instance can be executed only once, so invalidateView must run at most once
		// for each activity instance.
		task.execute(new String[] {""});
	}
    
	@Override
	public void onDestroy()	{
		super.onDestroy();
	    // Closes the artist cursor the adapter holds, then detaches the adapter from the list.
	    if (mAdapter != null) {
	        Cursor c = mAdapter.getCursor();
	        if (c != null) {
	        	c.close();
	        }
	    }
	    mAdapter = null;
	    htcExpListView.setAdapter(mAdapter);
	
	}   
	
    /**
     * Runs on the UI thread from onPostExecute; if the adapter has already been cleared in
     * onDestroy, the fresh cursor is closed here instead of being kept.
     */
    public void init(Cursor c) {
        if (mAdapter != null) {
            mAdapter.changeCursor(c);
        } else if (c != null) {
            c.close();
        }
    }

    /**
     * The artist query runs off the UI thread; onPostExecute runs on the UI thread and passes the
     * cursor to init.
     */
    private AsyncTask<String, String, Cursor> task = new AsyncTask<String, String, Cursor>() { 
    	@Override
    	protected Cursor doInBackground(String... data){
    		return DataStore.getInstance(TrackSelectionActivity.this).getAllArtists();
    	}    

    	@Override
    	protected void onPostExecute(Cursor c){
			super.onPostExecute(c);
	        init(c);
    	}   
    };

    /**
     * Groups are rows of the artist cursor and children are rows of a per-artist track cursor;
     * column indices are cached in fields and reused by the bind methods.
     */
    static class ArtistTrackListAdapter extends IMPSimpCursorTreeAdapter {
    	private int mGroupArtistIdIdx;
        private int mGroupArtistIdx;
        private int mTrackIdIdx;
        private int mTrackTitleIdx;
        private int mTrackArtistIdIdx;
        private int mTrackArtistIdx;
        private int mTrackAlbumIdx;
        private int mTrackAlbumartIdx;
    	/**
    	 * Literal tag value treated like null for artist and album names and replaced by the
    	 * localized unknown text.
    	 */
    	private String UNKNOWN_STRING = "<unknown>";
        private final StringBuilder mBuilder = new StringBuilder();
        private final String mUnknownAlbum;
        private final String mUnknownArtist;
        private TrackSelectionActivity mActivity;

        ArtistTrackListAdapter(TrackSelectionActivity currentactivity, Cursor cursor, int glayout,
                String[] gfrom, int[] gto, int clayout, String[] cfrom, int[] cto) {
            super(currentactivity, cursor, glayout, gfrom, gto, clayout, cfrom, cto);
            mActivity = currentactivity;
            // The cursor is null when invalidateView builds the adapter, so the group indices stay
            // 0 until changeCursor reads them from the real cursor.
            getColumnIndices(cursor);
            mUnknownAlbum = currentactivity.getString(R.string.unknown_album_name);
            mUnknownArtist = currentactivity.getString(R.string.unknown_artist_name);
            if(mDefaultAlbumIcon == null)
        	{
            	Bitmap artwork = BitmapFactory.decodeResource(mActivity.getResources(), R.drawable.missing_music);
            	mDefaultAlbumIcon = new MediaUtils.FastBitmapDrawable(artwork);
        	}
        }

        private void getColumnIndices(Cursor cursor) {
            if (cursor != null) {
            	mGroupArtistIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID);
                mGroupArtistIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST);
            }
        }
        
        /**
         * Shared by group and child rows: group rows fill line1, checkBox, artistId and
         * originalArtist, child rows fill the other views plus trackId and artistId.
         */
        static class ViewHolder {
        	TextView line1;
            TextView line2;
            TextView line3;
            TextView duration;
            CheckBox checkBox;
            CharArrayBuffer buffer1;
            char [] buffer2;
            ImageView icon;
            /**
             * Overwritten on every bind, so a checkbox listener always reads the IDs of the row
             * the view currently shows.
             */
            int trackId;
            int artistId;
            String originalArtist;
        }

        @Override
        public View newGroupView (Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            final View v = super.newGroupView(context, cursor, isExpanded, parent);
            final ViewHolder vh = new ViewHolder();
            vh.line1 = (TextView) v.findViewById(R.id.itemName);            
            vh.checkBox = (CheckBox) v.findViewById(R.id.selected);	
            vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// only react to user changes, not to rebinding of recycled views
					if (buttonView.isShown())					
						mActivity.addArtistToBucket(vh.artistId, vh.originalArtist, isChecked);
					// Runs even when the guard skips the bucket update, so group and child
					// checkboxes rebind to the current selection state.
					notifyDataSetChanged();
				}
			});
            v.setTag(vh);
            return v;
        }

        
        @Override
        public View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
        	View v = super.newChildView(context, cursor, isLastChild, parent);
            final ViewHolder vh = new ViewHolder();
            vh.line1 = (TextView) v.findViewById(R.id.TitleTextView);
            vh.line2 = (TextView) v.findViewById(R.id.ArtistTextView);
            vh.line3 = (TextView) v.findViewById(R.id.AlbumTextView);
            vh.duration = (TextView) v.findViewById(R.id.DurationTextView);
            vh.checkBox = (CheckBox) v.findViewById(R.id.selected);    	
    		// The duration view is hidden in this list.
    		vh.duration.setVisibility(View.INVISIBLE);	
    		// Fixed-size buffers reused across binds; copyStringToBuffer grows buffer1's array
    		// when a title needs more room.
    		vh.buffer1 = new CharArrayBuffer(100);
    		vh.buffer2 = new char[200];
    		vh.icon = (ImageView) v.findViewById(R.id.MusicIconImageView);
    	    vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					// Same visibility guard as the group rows, so only changes on a shown checkbox
					// alter the selection.
					if (buttonView.isShown())					
						mActivity.addTrackToBucket(vh.artistId, vh.trackId, isChecked);
					notifyDataSetChanged();
				}
			});
            v.setTag(vh);
            return v;
        }
        
        @Override
        public void bindGroupView(View view, Context context, Cursor cursor, boolean isexpanded) {
        	ViewHolder vh = (ViewHolder) view.getTag();
        	int id = cursor.getInt(mGroupArtistIdIdx);
        	vh.artistId = id;
            String artist = cursor.getString(mGroupArtistIdx);
            String displayartist = artist;
            vh.originalArtist = artist;
            boolean unknown = artist == null || artist.equals(UNKNOWN_STRING);
            if(unknown)
                displayartist = mUnknownArtist;
            // The artist's checkbox is checked only when its selected set size equals this track
            // count.
            int numsongs = getChildrenCount(cursor.getPosition());
        	vh.line1.setText(MediaUtils.highLightText(context, displayartist, String.valueOf(numsongs)));
        	vh.checkBox.setChecked(mActivity.isArtistChecked(id, numsongs));
            bindGroutIndicator(isexpanded, view);        
        }
        
        @Override
        public void bindChildView(View view, Context context, Cursor cursor, boolean islast) {
            final ViewHolder vh = (ViewHolder) view.getTag();
            int id = cursor.getInt(mTrackIdIdx);
            vh.trackId = id;  
            cursor.copyStringToBuffer(mTrackTitleIdx, vh.buffer1);
            vh.line1.setText(vh.buffer1.data, 0, vh.buffer1.sizeCopied);  
            mBuilder.delete(0, mBuilder.length());
            String name = cursor.getString(mTrackArtistIdx);
        	if(name == null || name.equals(UNKNOWN_STRING))
        		name = mUnknownArtist;       		
        	vh.line2.setText(name);
        	// The track row's own artist ID is the bucket key for this child, both in isTrackAdded
        	// and in the checkbox listener.
        	int artistId = cursor.getInt(mTrackArtistIdIdx);
            vh.artistId = artistId;
        	name = cursor.getString(mTrackAlbumIdx);
        	if(name == null || name.equals(UNKNOWN_STRING))
        		name = mUnknownAlbum;
        	vh.line3.setText(name);
        	int album_id = cursor.getInt(mTrackAlbumartIdx);
        	// Looks up artwork by album ID and falls back to the shared default icon.
        	Drawable artwork = MediaUtils.getCachedArtwork(context, album_id, mDefaultAlbumIcon);
        	vh.icon.setImageDrawable(artwork);
        	vh.checkBox.setChecked(mActivity.isTrackAdded(artistId, id));
        }
        
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor) {
        	// The track column indices are re-read from each new child cursor and kept in shared
        	// fields that bindChildView uses for every child row.
        	int id = groupCursor.getInt(mGroupArtistIdIdx);
        	Cursor c = DataStore.getInstance(mActivity).getAudiosByArtistID(id);
            if (c != null) {
                mTrackIdIdx = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
                mTrackTitleIdx = c.getColumnIndexOrThrow(MediaStore.Audio.Media.TITLE);
                mTrackArtistIdIdx = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST_ID);
                mTrackArtistIdx = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ARTIST);
                mTrackAlbumIdx = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM);
                mTrackAlbumartIdx = c.getColumnIndexOrThrow(MediaStore.Audio.Media.ALBUM_ID);
                c.moveToFirst();
            }
            // Hands the track cursor's lifecycle to the activity.
            mActivity.startManagingCursor(c);
            return c;
        }         

        
        @Override
        public void changeCursor(Cursor cursor) {
        	// Ignores a cursor that is already installed, so indices are not re-read and the base
        	// class does not swap the same cursor again; mArtistCursor records the current group
        	// cursor.
        	if(cursor != mActivity.mArtistCursor)
        	{
	        	mActivity.mArtistCursor = cursor;
	        	getColumnIndices(cursor);
	            super.changeCursor(cursor);
        	}
        }
        
        @Override
        protected void finalize() throws Throwable {
            // Closes a cursor still held when the adapter is garbage-collected and logs at error
            // level.
            super.finalize();
        	if(getCursor() != null){
        		getCursor().close();
            }
            Log.e("ArtistTrackListAdapter", "TrackSelection:finalize");
        }
	}
    
    /**
     * Checking an artist re-queries all of that artist's track IDs by name and replaces any
     * partial set; for example, with 2 of 5 tracks selected, 358 subtracts 2 and the tail adds 5,
     * a net gain of 3. Unchecking removes the artist and subtracts its set size.
     */
    private void addArtistToBucket(int artistId, String artist, boolean checked)
    {
    	int tracksAdded = 0;
    	if (mArtistTracks.containsKey(artistId))
    	{
    		if (checked)
    		{
    			mTotalTracksAdded -= mArtistTracks.get(artistId).size();
    			mArtistTracks.remove(artistId);
    			int tracks[] = DataStore.getInstance().getAudioIDsByArtist(artist);
                HashSet<Integer> hs = new HashSet<Integer>();
                for (int i = 0; i < tracks.length; i++)
                	hs.add(tracks[i]);
                mArtistTracks.put(artistId, hs);
    			tracksAdded = tracks.length;
    		} else
    		{
    	    	HashSet<Integer> hs = mArtistTracks.get(artistId);
    	    	if (hs != null)
    	    	{
    	       		// Negative, so the shared tail lowers the counter by the number of tracks
    	       		// dropped.
    	       		tracksAdded = - hs.size();
    	       		hs.clear();
    	    	}
    	    	mArtistTracks.remove(artistId);
    		}
    	}
    	else
    	{
    		if (checked)
    		{
    			int tracks[] = DataStore.getInstance().getAudioIDsByArtist(artist);
                HashSet<Integer> hs = new HashSet<Integer>();
                for (int i = 0; i < tracks.length; i++)
                	hs.add(tracks[i]);
                mArtistTracks.put(artistId, hs);
   				tracksAdded = tracks.length;
    		}
    	}
    	// The button is refreshed only when the counter actually moved.
    	if (tracksAdded != 0)
    	{
    		mTotalTracksAdded += tracksAdded;
    		updateAddButton(mTotalTracksAdded);
    	}
    }

    /**
     * Adds or removes one track ID and creates the artist's set on first use; the counter moves by
     * 1 only when the set really changed, so a repeated check or uncheck of the same track does
     * not count twice.
     */
    private void addTrackToBucket(int artistId, int track, boolean check)
    {
    	int tracksAdded = 0;
    	if (mArtistTracks.containsKey(artistId))
    	{
    		if (check)
    		{
    	    	HashSet<Integer> hs = mArtistTracks.get(artistId);
    	    	if (!hs.contains(track))
    	    	{
    	    		hs.add(track);
    	    		tracksAdded = 1;
    	    	}
    		} else
    		{
    	    	HashSet<Integer> hs = mArtistTracks.get(artistId);
    	    	if (hs.remove(track))
   					tracksAdded = -1;
    		}
    	}
    	else
    	{
    		if (check)
    		{
                HashSet<Integer> hs = new HashSet<Integer>();
                hs.add(track);
                mArtistTracks.put(artistId, hs);
   				tracksAdded = 1;
    		}
    	}
    	if (tracksAdded != 0 && mTotalTracksAdded >= 0)
    	{
    		mTotalTracksAdded += tracksAdded;
    		updateAddButton(mTotalTracksAdded);
    	}
    }
    
    /**
     * True only when the artist has a set and that set holds the track ID.
     */
    private boolean isTrackAdded(int artistId, int trackId)
    {
    	boolean result = false;
    	if (mArtistTracks.containsKey(artistId))
    	{
	    	HashSet<Integer> hs = mArtistTracks.get(artistId);
	    	if (hs.contains(trackId))
	    		result = true;
    	}
    	return result;
    }
    
    /**
     * An artist counts as checked only when every one of its tracks is selected; for example, 4 of
     * 5 selected shows the artist unchecked.
     */
    private boolean isArtistChecked(int artistID, int totalTracks)
    {
    	return (mArtistTracks.containsKey(artistID) && (mArtistTracks.get(artistID).size() == totalTracks));
    }

	/**
	 * Builds the label as the add string followed by the count in parentheses and enables the
	 * button only for a positive count.
	 */
	private void updateAddButton(int totalTracksAdded)
	{
		String add = getResources().getString(R.string.add);
		mAddButton.setText(add + " (" + totalTracksAdded +")");
		if (totalTracksAdded > 0)
			mAddButton.setEnabled(true);
		else
			mAddButton.setEnabled(false);
	}

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
	    MenuInflater inflater = getMenuInflater();
	    inflater.inflate(R.menu.add_playlist_menu, menu);
	    return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case R.id.selectAll:
        	selectAllTracks(true);
            return true;
        case R.id.unselectAll:
        	selectAllTracks(false);
        	return true;
        default:
            return super.onOptionsItemSelected(item);
          }
       }
    
    private void selectAllTracks(boolean select)
    {
    	if (select)
    	{
            // getGroup returns the group cursor moved to row i, so the artist ID and name are read
            // from that row before it is checked like a user tap.
            for (int i = 0; i < mAdapter.getGroupCount(); i++) {
        	    Cursor cursor = mAdapter.getGroup(i);
        	    int artistID = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists._ID));
        	    String artist = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Audio.Artists.ARTIST));
        	    addArtistToBucket(artistID, artist, true);
        	}
            // Forces the visible rows to rebind so their checkboxes show the new selection.
            mAdapter.notifyDataSetChanged();
    	} else
    	{
            // Empties each artist's set, then the map itself, and resets the counter so the button
            // goes back to zero and disabled.
            Set<Integer> artistSet = mArtistTracks.keySet();
            for (Integer j : artistSet) {
            	HashSet<Integer> trackSet = mArtistTracks.get(j);
            	trackSet.clear();
            }
            artistSet.clear();
            mArtistTracks.clear();
            mAdapter.notifyDataSetChanged();
            mTotalTracksAdded = 0;
            updateAddButton(mTotalTracksAdded);
    	}
    }

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);	
	}
	
    @Override
	protected void onSDCardUnmounted() {
		super.onSDCardUnmounted();
		finish();
	}
	
    @Override
    public void finish() {
        // Cancel, Home, Add to an existing playlist and unmounting all close through finish, so
        // this broadcast is sent before each of those exits.
        sendBroadcast(new Intent("RealPlayer.music.playlsit_broadcast_intent")); 
        super.finish();
    }
    
    /**
     * Shows the on-screen menu button, which opens the options menu with select-all and
     * unselect-all; addRule with 0 removes the right-edge alignment so the search button sits left
     * of the menu button.
     */
    private void showMenuButton(){
    	Button menuButton = (Button) findViewById(R.id.btn_menu);
    	if(menuButton != null){
    		menuButton.setVisibility(View.VISIBLE);
    		menuButton.setOnClickListener(new View.OnClickListener() {
    			
    			@Override
    			public void onClick(View v) {
    				openOptionsMenu();
    			}
    		});
    	}
    	
    	Button searchButton = (Button) findViewById(R.id.btn_search);
    	if(searchButton != null){
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
    		params.rightMargin = 0;
    		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
    		params.addRule(RelativeLayout.LEFT_OF, R.id.btn_menu);
    		searchButton.setLayoutParams(params);
    	}
    }
}
