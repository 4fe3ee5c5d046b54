/*
 * Shows one list of audio tracks, chosen by the REQUEST_FOR_TRACKBROWSER int extra: album, artist
 * and album, genre, user playlist, most played, recently added, top rated, playback folder or all
 * songs of an artist. onCreate reads the extras and registers a broadcast receiver, and onResume
 * calls invalidateView. invalidateView sets mCurrentPlaylistCode, builds a fresh
 * TrackBrowserController and gives it the cursor from getTracksCursor. The adapter's changeCursor
 * stores that cursor in the activity's mTracksCursor, which invalidateView and onDestroy close.
 * Row taps play the whole list and open NowPlaying, long-presses open a context menu of song
 * actions, and broadcasts or a settings result trigger invalidateView again.
 */
package com.altarel.IMP.activity.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.provider.MediaStore.Audio.AudioColumns;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.folderbrower.AudioSettings;
import com.altarel.IMP.metadata.MetadataEditActivity;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;

public class TrackBrowser3
    extends MusicMediaViewer
    implements View.OnCreateContextMenuListener
{
    private static String TAG = "RP-TrackBrowser3";
    //request id passed in by extra
    public static final int ALBUM_REQUEST = 1;
    /**
     * Values of the REQUEST_FOR_TRACKBROWSER extra; each selects a query in getTracksCursor and a
     * playlist-code form in invalidateView. The value 10 belongs to SET_MUSIC_FOLDER, an activity
     * request code, not a browser request.
     */
    public static final int ALBUMBROWSER2_REQUEST = 2;
    public static final int GENRES_REQUEST = 3;
    public static final int PLAYLIST_REQUEST = 4;
    public static final int RECENTLY_ADDED_REQUEST = 5;
    public static final int TOP_RATED_REQUEST = 6;
    public static final int MOST_PLAYED_REQUEST = 7;
    public static final int FOLDER_PLAYBACK_REQUEST = 8;
    public static final int USER_PLAYLIST_REQUEST = 9;
    public static  final int ARTIST_ALLSONGS_REQUEST = 11;

    /**
     * Ids handed to showDialog, and built in onCreateDialog.
     */
    private final int DELETE_SONG_DIALOG = 1;
    private final int DIALOG_PLAYBACK_FOLDER_NEVER_SET = 2;
    
    /**
     * Intent extra keys read in onCreate.
     */
    public static final String ARTIST_ID            = "artist_id";
    public static final String ALBUM_ID     = "album_id";
    public static final String ALBUM_NAME   = "album_name";
    public static final String GENRE_NAME   = "genre_name";
    public static final String ALBUMBROWSER2_POS    ="com.altarel.RealPlayer.TrackBrowser3.albumbrowser2_pos";
    
    public static final int SET_MUSIC_FOLDER= 10;
    
    /**
     * Result code passed to setResult after a successful delete; it shares the value 6 with
     * TOP_RATED_REQUEST, but the two are used in separate contexts.
     */
    public static final int TRACK_DELETED_RESULT = 6;

    //The broadcast info
    public static String REQUEST_FOR_TRACKBROWSER   = "request_for_trackbrowser";
    /**
     * Int-array extra of request codes; a reload happens only when one matches mRequest and is
     * recently added, most played or top rated.
     */
    public static final String TB_LIST_TO_UPDATE            = "trackBrowser_list_to_update";

    /**
     * Static, so it is decoded once, by the first controller built, and then shared by every
     * instance.
     */
    private static MediaUtils.FastBitmapDrawable sDefaultAlbumIcon = null;
  
    
    //The used for context menu item
    protected int mSelectedSongID = -1;
    /**
     * Filled by onContextItemSelected from the long-pressed row; the delete dialog reads the title
     * and id, and uses the position to restore the selection.
     */
    protected String mSelectedSongTitle = null;
    protected int mSelectedSongPos = -1;


    //The request id for audio setting result.
    int mRequestCodeForAudioSettings = -1;

    //The request value
    protected int mRequest;
    /**
     * Each stays -1 when its extra is missing.
     */
    int mArtistId = -1;
    int mAlbumId = -1;
    int mPlaylistId = -1;
    /**
     * Derived as 5 - list position: position 0 gives 5, position 4 gives 1, position 5 gives 0. A
     * missing position (-1) gives 6, which getTracksCursor treats like 0 because it falls outside
     * 1..5.
     */
    private int mRating = 0;
    protected int albumBrowser2_pos;
    private String mGenreName = null;

    /**
     * Set only through TrackBrowserController.changeCursor; closed and nulled in invalidateView
     * and onDestroy.
     */
    protected Cursor mTracksCursor = null;
    
    
    public TrackBrowser3()
    {
        super(R.layout.tracks_browser);
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        
        final IntentFilter filter = new IntentFilter();
        filter.addAction("com.altarel.RealPlayer.updatelist");
        filter.addAction("RealPlayer.music.playlsit_broadcast_intent");

        // Paired with unregisterReceiver in onDestroy.
        registerReceiver(mViewSelectionListener, new IntentFilter(filter));
        
        final Intent intent = getIntent();

        // Without the extra, the browser behaves as an artist-and-album listing.
        mRequest = intent.getIntExtra(REQUEST_FOR_TRACKBROWSER, ALBUMBROWSER2_REQUEST);
        mPlaylistId = intent.getIntExtra("com.altarel.RealPlayer.musicmedia.playlistId", -1);
        mArtistId = intent.getIntExtra(ARTIST_ID, -1);
        mAlbumId = intent.getIntExtra(ALBUM_ID, -1);
        int pos = intent.getIntExtra("com.altarel.RealPlayer.musicmedia.posinlist", -1);
        // Example: the third entry (pos 2) of the rating list yields mRating 3.
        mRating = 5 - pos;
        albumBrowser2_pos = intent.getIntExtra(ALBUMBROWSER2_POS, -1);

        mGenreName = intent.getStringExtra(GENRE_NAME);
        
        topText = (TextView)findViewById(R.id.TopText);
        
        topText.setText(IMPUtil.formatUnknownString(this,intent.getStringExtra("com.altarel.RealPlayer.musicmedia.topString")));
        titleText.setText(IMPUtil.formatUnknownString(this,intent.getStringExtra("com.altarel.RealPlayer.musicmedia.titleString")));
        
        ((ListView)mMediaView).setOnCreateContextMenuListener(this);
        
        // With no playback folder saved, the dialog is shown and onCreate returns before fast
        // scroll is enabled. invalidateView performs the same check again when onResume runs.
        if(mRequest == FOLDER_PLAYBACK_REQUEST){
        	SharedPreferences  sp = PreferenceManager.getDefaultSharedPreferences(this);
        	String playbackFolder = sp.getString("pref_playBackFolder", null);
        	if(playbackFolder==null){
        		
        		showDialog(DIALOG_PLAYBACK_FOLDER_NEVER_SET);
        		return;
        	}
        }
        
        ((ListView)mMediaView).setFastScrollEnabled(true);
      
    }
    
      
    @Override
    public void onResume() {
    	// Rebuilding on every resume reloads the list after returning from other screens, such as
    	// the metadata editor or playlist dialog.
    	super.onResume();
    	Log.d(TAG, "onResume");
    	// Prep our list adapter

    	 invalidateView();

    	
    }

    @Override
    public void onDestroy() {
    	super.onDestroy();
    	Log.d(TAG, "onDestroy");
	    // Must stay balanced with the registerReceiver call in onCreate.
	    unregisterReceiver(mViewSelectionListener);
	    if(mTracksCursor!=null){
	    	mTracksCursor.close();
	    	mTracksCursor=null;
	    }
    }
    

    
	/**
	 * Play-all for a user playlist goes by playlist id; every other request plays a freshly
	 * queried cursor. Unknown items return false so they fall through to default handling.
	 */
	@Override
    public boolean onOptionsItemSelected(MenuItem item){
		boolean handled = true;
    	switch(item.getItemId()){
    		case R.id.playAll:
    		    if(mRequest == USER_PLAYLIST_REQUEST)
    	            playAllPlaylistSongs(mPlaylistId);
    			else
    			    playAllSongs(getTracksCursor());
    			break;
 
    		default:
    			handled = false;
    	}
    	
    	return handled;
    }	

    /**
     * Detaching the listener and adapter first keeps the old list from reacting while it is
     * rebuilt. The playlist code is a type digit plus details: genre "Jazz" gives "3Jazz", most
     * played gives "47", recently added gives "45", and playlist "Road" gives "49Road". Album and
     * artist-all-songs requests leave the code unchanged.
     */
    @Override
    public void invalidateView(){

    	((ListView)mMediaView).setOnItemClickListener(null);
 
    	((ListView)mMediaView).setAdapter(null);
    	switch(mRequest){
    		case ALBUM_REQUEST:
    		    break;
    		case ALBUMBROWSER2_REQUEST:
    		    mCurrentPlaylistCode = "1"+ titleText.getText();
    		    break;
    		case MOST_PLAYED_REQUEST:
    		case RECENTLY_ADDED_REQUEST:
    			mCurrentPlaylistCode = "4"+ mRequest;
    			break;
    		case TOP_RATED_REQUEST:
    			// The first character of the title is taken as the rating, so the title must not
    			// be empty here. Example: "4" + 6 + '5' concatenates to "465".
    			String ratingType = titleText.getText().toString();
    			char rating = ratingType.charAt(0);
    			mCurrentPlaylistCode = "4"+ mRequest + rating;
    			break;
    		case GENRES_REQUEST:
    			mCurrentPlaylistCode = "3" + titleText.getText();
    			break;
    		case USER_PLAYLIST_REQUEST:
    		    mCurrentPlaylistCode = "4" + mRequest + titleText.getText();
    		    break;
        	case FOLDER_PLAYBACK_REQUEST: 
        		SharedPreferences  sp = PreferenceManager.getDefaultSharedPreferences(this);
        		String playbackFolder = sp.getString("pref_playBackFolder", null);
        		// Returning here leaves the list with no adapter until a folder is set.
        		if(playbackFolder==null){
        			
        			showDialog(DIALOG_PLAYBACK_FOLDER_NEVER_SET);
        			return;
        		}
    			mCurrentPlaylistCode = "4"+ mRequest + playbackFolder;
    			break;
    		
    	}
    	
    	
    	// The null cursor and empty from/to arrays mean binding is done by hand in bindView, not
    	// by SimpleCursorAdapter's column mapping.
    	tracksListCtrl = new TrackBrowserController(this, R.layout.song_list_item,
                                                   null, new String[] {}, new int[] {});
    	
    	((ListView)mMediaView).setAdapter(tracksListCtrl);
    	((ListView)mMediaView).setOnItemClickListener(tracksListCtrl);
    	((ListView)mMediaView).setFastScrollEnabled(true);
    	
    	// The old adapter is already detached, so its cursor can be closed. Nulling the field lets
    	// changeCursor accept the new cursor, while a null result from getTracksCursor is skipped
    	// there.
    	if(mTracksCursor!=null){
    		mTracksCursor.close();
    		mTracksCursor=null;
    	}

        init(getTracksCursor());
        restoreSavedListPos();
    }
    
    /**
     * Forwards to the adapter; does nothing before the first invalidateView.
     */
    public void init(Cursor c) {
        if (tracksListCtrl != null) {
            tracksListCtrl.changeCursor(c);
        }
    }

    protected TrackBrowserController tracksListCtrl;
    
    
    /**
     * Remove-from-playlist appears only for user playlists, and edit-metadata only when premium
     * features are not disabled.
     */
    protected void createContextMenu(ContextMenu menu, int pos){
    	
        menu.add(0, SONG_PLAY, 0, R.string.play);
        menu.add(0, SONG_DELETE, 0, R.string.delete);
        menu.add(0, SONG_SHARE, 0, R.string.share);
        menu.add(0, SONG_ADD_TO_PLAYLIST, 0, R.string.add_to_playlist);
        if(mRequest == USER_PLAYLIST_REQUEST){
    		menu.add(0, IMPListView.SONG_REMOVE_FROM_PLAYLIST, 0, R.string.remove_from_playlist);
    	}
    	if(!Constants.DisablePremiumFeatures) {
    	    menu.add(0, IMPListView.SONG_EDIT_METADATA, 0, R.string.edit_metadata);
    	}
    }
    
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v,
                                    ContextMenu.ContextMenuInfo menuInfo) {
      Log.v(TAG, "onCreateContextMenu");
      AdapterContextMenuInfo mi;
      // A menuInfo that is not an AdapterContextMenuInfo is logged and gets no menu.
      try {
          mi = (AdapterContextMenuInfo) menuInfo;
      } catch (ClassCastException ex) {
          Log.e(TAG, "bad menuInfo", ex);
          return;
      }
      if(mi.position >= 0){
    	  createContextMenu(menu, mi.position);
      }
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // getItem moves the adapter cursor to the pressed row, so the id and title reads below
        // come from that row. They are stored before the switch so the delete dialog can use them.
        // The method returns true for every item id.
        int pos = ((AdapterContextMenuInfo)item.getMenuInfo()).position;
        mSelectedSongPos = pos;
        
        AdapterContextMenuInfo mi = (AdapterContextMenuInfo) item.getMenuInfo();
        Cursor c = (Cursor)tracksListCtrl.getItem(mi.position);

        int audioIdIdx = c.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
        mSelectedSongID = c.getInt(audioIdIdx);

        mSelectedSongTitle = c.getString(c.getColumnIndex(MediaStore.Audio.AudioColumns.TITLE));
        
        switch (item.getItemId()) {            
            case SONG_PLAY:
            	IMPUtil.playTracks(this,new int[]{mSelectedSongID},0);
                break;
            case SONG_DELETE:
                showDialog(DELETE_SONG_DIALOG);
                break;
            case SONG_ADD_TO_PLAYLIST:{
                // The list position is saved before the dialog, so it can be restored by
                // restoreSavedListPos on the next rebuild.
                persistListPos();
                int[] id = new int[]{mSelectedSongID};
                PlaylistAE plista = new PlaylistAE(this, id);
                plista.showPlaylistDialog();
              }
              break;
            case IMPListView.SONG_REMOVE_FROM_PLAYLIST:{
                // "pl_id" identifies the row within the playlist, not the audio id. Removal
                // happens only when a playlist id was supplied.
                int songInPlaylistId = c.getInt(c.getColumnIndex("pl_id"));
                if(mPlaylistId >= 0) {
                    removeSongFromPlaylist(mPlaylistId, songInPlaylistId);
                    invalidateView();
                }
                break;
            }
            case SONG_SHARE:{
            	  // The DATA column holds the media file path, which is what gets shared.
            	  String mediaUri = c.getString(c.getColumnIndex(MediaStore.Audio.Media.DATA));
                  IMPUtil.shareContent(this, mediaUri, IMPUtil.AudioType);
              }
            	
              break;
            case IMPListView.SONG_EDIT_METADATA:{
                // Premium status is checked again when the item is chosen, not only when the menu
                // is built.
                if (IMPUtil.checkIsPremiumWithActivity(this)) {
                    Intent intent = new Intent(this, MetadataEditActivity.class);
                    intent.putExtra(MediaStore.Audio.Media._ID, mSelectedSongID);
                    startActivity(intent);
                }
                break;
            }
            
        }
        return true;
    }
  
  
  /**
   * Managed dialogs are created once and reused, so the title is refreshed on each show to match
   * the currently selected song.
   */
  @Override
  protected void onPrepareDialog(int id, Dialog d) {
      switch (id) {
          case DELETE_SONG_DIALOG:
              d.setTitle(mSelectedSongTitle);
              break;
      }
  }
  
  @Override
  public Dialog onCreateDialog(int id) {
      switch (id) {
          case DELETE_SONG_DIALOG: 
              return new AlertDialog.Builder(this)
                             .setTitle(mSelectedSongTitle)
                             .setMessage(R.string.song_delete_confirmation)
                             .setPositiveButton(R.string.ok,
                                     new DialogInterface.OnClickListener() {
                                         public void onClick(DialogInterface dialog, int whichButton) {
                                          // On success the list is reloaded and the old position
                                          // is kept if it still exists. Example: deleting row 3 of
                                          // 10 leaves 9 rows, and row 3 is selected again.
                                          if(MediaUtils.deleteTracks(TrackBrowser3.this, new int[]{mSelectedSongID})){
                                              setResult(TRACK_DELETED_RESULT);
                                              invalidateView();
                                              ListAdapter bAdapter = ((ListView)mMediaView).getAdapter();
                                              ((ListView)mMediaView).setSelection(mSelectedSongPos < bAdapter.getCount() ? mSelectedSongPos : bAdapter.getCount());
                                          }
                                          
                                          // Sent whether or not the delete succeeded; this
                                          // activity's own receiver also gets it and reloads
                                          // again.
                                          TrackBrowser3.this.sendBroadcast(new Intent("RealPlayer.music.playlsit_broadcast_intent"));
                                         }
                                     })
                             .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                 public void onClick(DialogInterface dialog, int whichButton) {
                                     /* User clicked Cancel */
                                 }
                             })
                             .create();
           // OK opens AudioSettings for SET_MUSIC_FOLDER, and onActivityResult reloads the list on
           // RESULT_OK.
           case DIALOG_PLAYBACK_FOLDER_NEVER_SET:
               return new AlertDialog.Builder(this)
                              .setMessage(getResources().getString(R.string.playbackFolderNeverSet))
                              .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                                     public void onClick(DialogInterface dialog, int whichButton) {
                                      Intent setMusicFolder = new Intent(TrackBrowser3.this, AudioSettings.class);
                                      TrackBrowser3.this.startActivityForResult(setMusicFolder, SET_MUSIC_FOLDER);
                                     }}
                               )
                               .create();
      }
      return null;
  }
  
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
      // Other result codes, such as a cancelled settings screen, leave the list as it is.
      if (resultCode == RESULT_OK) {
          switch (requestCode) {
              case SET_MUSIC_FOLDER:
                  invalidateView();
                  break;
          }
      }
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    super.onConfigurationChanged(newConfig);
  }

  /**
   * Adapter and row-click handler in one. Column indices are cached per cursor in changeCursor,
   * and each row view carries a ViewHolder in its tag, so bindView does no view lookups.
   */
  protected class TrackBrowserController extends SimpleCursorAdapter implements  AdapterView.OnItemClickListener{
      int         mTitleIdx; 
      int         mArtistIdx;
      int         mAlbumIdx;
      int         mDurationIdx;
      int         mAudioIdIdx;

      protected boolean     shuffle = false;
      protected int         repeat = 0;
      /**
       * Compared case-insensitively against the artist and album columns to substitute localized
       * names.
       */
      String UNKNOWN_STRING = "<unknown>";
    protected LayoutInflater mInflater;

    private String mUnknownArtist;
    private String mUnknownAlbum;

      

      /**
       * Localized names are fetched once here, not on each bind.
       */
      TrackBrowserController(Context context, int layout, Cursor cursor, String[] from, int[] to) {
          super(context, layout, cursor, from, to);
          mInflater = LayoutInflater.from(context);
          if (sDefaultAlbumIcon == null) {
              Bitmap b = BitmapFactory.decodeResource(getResources(),
                      R.drawable.missing_music);
              sDefaultAlbumIcon = new MediaUtils.FastBitmapDrawable(b);
          }
          // for the cache:
          mUnknownArtist = getString(R.string.unknown_artist_name);
          mUnknownAlbum = getString(R.string.unknown_album_name);
      }
      
      /**
       * Throws if any required column is missing; a null cursor leaves the previous indices in
       * place.
       */
      private void getColumnIndices(Cursor cursor) {
          if (cursor != null) {
              mTitleIdx = cursor.getColumnIndexOrThrow(AudioColumns.TITLE);
              mArtistIdx = cursor.getColumnIndexOrThrow(AudioColumns.ARTIST);
              mAlbumIdx = cursor.getColumnIndexOrThrow(AudioColumns.ALBUM);
              mDurationIdx = cursor.getColumnIndexOrThrow(AudioColumns.DURATION);
              mAudioIdIdx = cursor.getColumnIndexOrThrow(MediaStore.Audio.Media._ID);
          }
      }

      @Override
      public View newView(Context context, Cursor cursor, ViewGroup parent) {
          View v = super.newView(context, cursor, parent);
          ViewHolder vh = new ViewHolder();
          vh.title = (TextView) v.findViewById(R.id.TitleTextView);
          vh.artistAlbum = (TextView) v.findViewById(R.id.ArtistAlbumTextView);
          vh.duration = (TextView) v.findViewById(R.id.DurationTextView);
          // The title is copied into this reusable buffer in bindView, so no String is built for
          // it.
          vh.buffer1 = new CharArrayBuffer(100);
          v.setTag(vh);
          return v;
      }
      
      @Override
      public void bindView(View view, Context context, Cursor cursor) {

          ViewHolder vh = (ViewHolder) view.getTag();
          
          cursor.copyStringToBuffer(mTitleIdx, vh.buffer1);
          vh.title.setText(vh.buffer1.data, 0, vh.buffer1.sizeCopied);

          
          long duration = cursor.getLong(mDurationIdx);
          // A zero duration shows blank, not "0:00"-style text.
          if (duration == 0) {
              vh.duration.setText("");
          } else {
              vh.duration.setText(MediaUtils.formatTime(duration));
          }

          
          String artistName = cursor.getString(mArtistIdx);
          // A null or "<unknown>" value becomes the localized name, so a row may read e.g.
          // "Unknown artist - Album".
          if (artistName == null || artistName.equalsIgnoreCase(UNKNOWN_STRING)) {
              artistName = mUnknownArtist;
          }

          String albumName = cursor.getString(mAlbumIdx);
          if (albumName == null || albumName.equalsIgnoreCase(UNKNOWN_STRING)) {
              albumName = mUnknownAlbum;
          }

          vh.artistAlbum.setText(artistName + " - " + albumName);
      }

      /**
       * Installs only a cursor that differs from mTracksCursor, and writes it back into that
       * activity field. CursorAdapter.changeCursor closes the old cursor.
       */
      @Override
      public void changeCursor(Cursor cursor) {
          if (cursor != mTracksCursor) {
              mTracksCursor = cursor;
              getColumnIndices(cursor);
              super.changeCursor(cursor);
              notifyDataSetChanged();
          }
      }
      
      /**
       * Nothing happens for an empty list. Playlists play every row in list order, starting at the
       * tapped position. Other lists build ids from the cursor and find the start index by the
       * tapped song's id. NowPlaying opens only when playAll reports success.
       */
      public void onItemClick(AdapterView<?> parent, View v, int pos, long id){
    	  
    	  
    	  if(mTracksCursor.getCount() == 0){
    		  return;
    	  }
    	  
    	  Cursor c = (Cursor)getItem(pos);
    	  
    	  int [] IDs;
    	  int index = pos;
          if(mRequest == USER_PLAYLIST_REQUEST) {
              IDs = getPlaylistTracks(c);
          }else{
              int audioId = c.getInt(c.getColumnIndex(MediaStore.Audio.Media._ID)); 
        	  IDs = MediaUtils.getCurrentPlaylistFromCursor(c); 
        	  index = MediaUtils.getPositionByID(IDs,audioId); 
        	 
    	  }
    	  
    	  if(MediaUtils.playAll(TrackBrowser3.this,IDs,index)){
    		  Intent intent = new Intent(TrackBrowser3.this,NowPlaying.class);
              intent.putExtra("com.altarel.RealPlayer", true);
              startActivity(intent);
    	  }
    	  
    	  
      }
      
      /**
       * Walks the cursor from the first row, collecting audio ids in row order; 3 rows give {id0,
       * id1, id2}. Returns null for a null or empty cursor, or if reading fails. The cursor is
       * left moved, not at its original row.
       */
      private int[] getPlaylistTracks(Cursor c) {
          int [] IDs = null;

          
          try{
        	  if(c!=null){
        		  int count = c.getCount();
        		  if(count>0){
        			  IDs = new int[count];
        			  int i  = 0;
        		  
        			  if(c.moveToFirst()) {
        				  do{
        					  IDs[i++] = c.getInt(mAudioIdIdx);
        				  }while(c.moveToNext());
        			  }
        		  }
        	  }
        	     
          }
          catch (Exception e) {
	        	  Log.e(TAG, "Exception creating playlist: " + e.getMessage());
          }

          return IDs;
      
      }
      
      protected class ViewHolder {
          TextView title;
          TextView artistAlbum;
          TextView duration;
          TextView index;
          CharArrayBuffer buffer1;
      }
  }
  
  /**
   * Any exception, or a request code with no case, yields null; the adapter then shows no rows.
   */
  protected Cursor getTracksCursor(){
	  Cursor c = null;
	  try{
		   switch (mRequest){
		     
			   case ALBUM_REQUEST:
			         c = DataStore.getInstance(this).getAudiosByAlbumId(mAlbumId);
			     break;
			   case ALBUMBROWSER2_REQUEST:
			       c = DataStore.getInstance(this).getAudiosByArtistIDAndAlbumID(mArtistId, mAlbumId);
			        break;
			   case GENRES_REQUEST:
			       c = DataStore.getInstance(this).getAudiosByGenre(mGenreName);
			         break;
			   case USER_PLAYLIST_REQUEST:
			       c = DataStore.getInstance(this).getAudiosByPlaylistId(mPlaylistId);
			      
                     break;
			   case MOST_PLAYED_REQUEST:
			       // Fetches the 25 most played ids, and SortedCursor keeps them in play-count
			       // order, not the query's order.
			       int[] IDs = DataStore.getInstance().getAudioListByPlayCount(25);
			       Cursor cursor = DataStore.getInstance(this).getAudiosByIDs(IDs);
			       // keep the play-count order of the ids
			       c = new SortedCursor(cursor, IDs);
			     break;
			   case RECENTLY_ADDED_REQUEST:
				    
			       long sinceTime = DataStore.getInstance().getAddedonStartTime(this);
                   // The stored start time is divided by 1000 before querying, e.g. 5000 becomes
                   // 5.
                   c = DataStore.getInstance(this).getAudiosByRecentTime(sinceTime/1000);
                     break;

			   case TOP_RATED_REQUEST:
			       // Ratings 1..5 query that rating; any other value lists tracks with zero
			       // rating.
			       if(mRating >= 1 && mRating <= 5) {
			           IDs = DataStore.getInstance().getAudioListByRating(mRating);
			       } else {
			           IDs = DataStore.getInstance().getAudioListByZeroRating();
			       }
			   
                     c = DataStore.getInstance(this).getTitleOrderedAudiosByIDs(IDs);
				 break;
		       case FOLDER_PLAYBACK_REQUEST: 
		    	   SharedPreferences  sp = PreferenceManager.getDefaultSharedPreferences(this);
		    	   String playbackFolder = sp.getString("pref_playBackFolder", null);
		    	   // The dialog only prompts the user; the query below still runs.
		    	   if(playbackFolder==null){
		    		   showDialog(DIALOG_PLAYBACK_FOLDER_NEVER_SET);
		    	   }
		       
                c = DataStore.getInstance(this).getAudiosByFolder(playbackFolder);
			  
		    	   break;
		       case ARTIST_ALLSONGS_REQUEST:
		    	   c = DataStore.getInstance(this).getAudiosByArtistID(mArtistId);
		    	   break;
		   }
	  }catch(Exception e){
		  c = null;
	  }
	  
	  return c;
  }
  
  /**
   * The broadcast makes this activity, and any other receiver of it, reload its list.
   */
  public void removeSongFromPlaylist(int PlaylistId, int songInPlaylistId){
      DataStore.getInstance(this).removeAudioInPlaylist(songInPlaylistId, PlaylistId);
      this.sendBroadcast(new Intent("RealPlayer.music.playlsit_broadcast_intent")); 
    
  }
  
  /**
   * Registered in onCreate for both actions, and unregistered in onDestroy.
   */
  private BroadcastReceiver mViewSelectionListener = new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) { 
     
          String action = intent.getAction();

          if(action.equals("com.altarel.RealPlayer.updatelist")){
              int []viewsToUpdate = intent.getIntArrayExtra(TB_LIST_TO_UPDATE);          
              if(viewsToUpdate==null || viewsToUpdate.length ==0){
                  return;                
              }
              for(int i = 0 ; i < viewsToUpdate.length; i++){
                
                  int viewIndex = viewsToUpdate[i];
                  // Only the dynamic lists reload, and only when they are the one shown; the loop
                  // stops after the first match.
                  if(viewIndex == mRequest && (viewIndex == RECENTLY_ADDED_REQUEST || viewIndex == MOST_PLAYED_REQUEST || viewIndex == TOP_RATED_REQUEST )){
                      Log.d(TAG, "Received Broadcast, update list:" + viewIndex);
                      invalidateView();
                      break;
                  }
              }
          } else if(action.equals("RealPlayer.music.playlsit_broadcast_intent")) {
                  // Any playlist change reloads this list, whatever the current request.
                  invalidateView();
          }
      }
  };
}
