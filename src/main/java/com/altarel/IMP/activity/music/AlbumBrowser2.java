/*
 * Shows one artist's albums in a list whose position 0 is an "All songs (n)" header, so each album
 * row sits one position after its cursor row. The artist id and name come in through the intent,
 * and each onResume rebuilds the AlbumsListController adapter from a DataStore albums cursor that
 * the activity and adapter share through mAlbumsCursor. Context menu actions play, queue, delete
 * or re-art the artist's songs or one album. Fetching art is a chain of callbacks: a progress
 * dialog, a GNOperations recognition of the album's first track, a result picker, a
 * GetCoverArtImage task, then an Observer that saves the bytes. albumSelectedId carries the target
 * album across these steps.
 */
package com.altarel.IMP.activity.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixdavan.mmid.MobileSDK.GNCoverArt;
import com.ixdavan.mmid.MobileSDK.GNOperations;
import com.ixdavan.mmid.MobileSDK.GNSearchResponse;
import com.ixdavan.mmid.MobileSDK.GNSearchResult;
import com.ixdavan.mmid.MobileSDK.GNSearchResultReady;
import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.photo.PhotosBrowser;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.util.Observable;
import java.util.Observer;

/**
 *  Browses the albums of a selected artist.
 */
public class AlbumBrowser2 extends MusicMediaViewer
		implements View.OnCreateContextMenuListener {

    private static String TAG = "RP-AlbumBrowser2";
    
	/**
	 * Intent extra keys read in onCreate; a missing ARTIST_ID leaves mArtistId at -1.
	 */
	public static final String ARTIST_NAME = "com.altarel.RealPlayer.AlbumBrowser2.artistString";    
	public static final String ARTIST_ID = "com.altarel.RealPlayer.AlbumBrowser2.artistID";
	public static final int ARTIST_ALBUM_REQUEST = 12;
    /**
     * Context menu item ids, handled in onContextItemSelected; the two album-art ids are only
     * added for album rows.
     */
    protected static final int GROUP_PLAY = 1;
    protected static final int GROUP_ADD_TO_PLAYLIST = 2;
    protected static final int GROUP_DELETE = 3; 
    /**
     * Static, so the scaled placeholder is decoded once by the first adapter built and then shared
     * by every later adapter and every row without art.
     */
    private static MediaUtils.FastBitmapDrawable mDefaultAlbumIcon = null;
    private final static int GROUP_ALBUM_ART_UPDATE = 4;
    private final static int GROUP_ALBUM_ART_EDIT = 5;  
    private final static int ALBUM_ART_PICKER = 91;
    private static final int DIALOG_GRACE_ERROR = 1;
    /**
     * Chooses which title showProgressDialog puts on the progress dialog.
     */
    private static final int STEP_ALBUM_ART = 1;
    private static final int STEP_METADATA = 0; 
    
    private String mArtist; 
	private int mArtistId;
    /**
     * Same object the adapter is showing; AlbumsListController.changeCursor assigns it, and it is
     * closed on destroy or before a reload.
     */
    private Cursor mAlbumsCursor = null;
    private AlbumsListController albumsListCtrl;
    private AlertDialog progressDialog;
    private View allSongsHeaderView = null;

	/**
	* Default constructor
	*/
	public AlbumBrowser2() {
		// The superclass receives the layout id; onCreate then finds the list inside it.
		super(R.layout.tracks_browser);
	}

    /**
     * Called by GNOperations with the recognition result started from the album-art update menu
     * item; it closes the progress dialog that was opened before the request.
     */
    private GNSearchResultReady resultReady = new GNSearchResultReady() {
		@SuppressWarnings("deprecation")
		@Override
		public void GNResultReady(GNSearchResult result) {
            progressDialog.dismiss();

	        // A null result, a failure or a no-match status all end with the same toast and no
	        // picker.
	        if (result == null || result.isFailure() || result.isAnySearchNoMatchStatus()) {
	        	Toast.makeText(AlbumBrowser2.this, R.string.meta_get_info_no_match,
	        			Toast.LENGTH_LONG).show();
	            return;
	        }
	        
	        // Let the user pick one of the matching results
	        GNSearchResponse[] responses = result.getResponses();
	        // The picker opens only when at least one response exists, so an empty array ends
	        // silently with the dialog already closed.
	        if (responses.length != 0) {
	            showResultSelector(responses);
	        }
		}
    };
    /**
     * Index of the response chosen in the picker, read when Done is pressed and again when the
     * image is saved.
     */
    private int resultSelectIndex = 0;
    /**
     * Set only by the album-art edit action and passed with the picked image when it is saved.
     */
    private String albumName = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // mMediaView must be assigned here, before addAllSongsHeaderView casts it to a ListView.
        mMediaView = (ListView) findViewById(R.id.MediaItemListView);
        Intent intent = getIntent();
        mArtist = intent.getStringExtra(ARTIST_NAME);
        mArtistId = intent.getIntExtra(ARTIST_ID, -1);
        ((ListView)mMediaView).setOnCreateContextMenuListener(this);
        // The header is added here, before invalidateView first sets an adapter in onResume,
        // because ListView on older platforms rejects addHeaderView after setAdapter.
        addAllSongsHeaderView();
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        mTitleBar.setTopTitle(R.string.artists);
        mTitleBar.setTitle(IMPUtil.formatUnknownString(this, mArtist));
        // Reloading on every resume keeps the album list and song count current after returning
        // from the track, album or photo screens.
        invalidateView();
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();
        if (mAlbumsCursor != null){
            mAlbumsCursor.close();
            mAlbumsCursor = null;
        }
    }        

	/**
	 * Only playAll is handled; any other item returns false without passing to the superclass.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.playAll:
            	super.playAllSongs(getSongsForAnArtistCursor());
                handled = true;
                break;
        }
        return handled;
    }
    
	/**
	 * Rebuilds the adapter from scratch: detach the old one, attach a new one with no cursor, then
	 * load albums into it, update the header and restore the list position.
	 */
	public void invalidateView() {
		((ListView) mMediaView).setAdapter(null);
		((ListView) mMediaView).setOnItemClickListener(null);
		albumsListCtrl = new AlbumsListController(this, R.layout.album_list_item,
				null, new String[] {}, new int[] {});
		((ListView) mMediaView).setOnItemClickListener(albumsListCtrl);
        ((ListView) mMediaView).setAdapter(albumsListCtrl);
        
        // The new adapter was built with a null cursor and never owned the old one, so its
        // changeCursor would not close it; it is closed here, and nulling it lets the next
        // changeCursor see the fresh cursor as different.
        if ( mAlbumsCursor != null ) {
            mAlbumsCursor.close();
            mAlbumsCursor = null;
        }
        init(getAlbumsCursor());
             
        invalidateAllSongsHeaderView();
        
        restoreSavedListPos();
	}

	void addAllSongsHeaderView() {
    	allSongsHeaderView = getLayoutInflater().inflate(
				R.layout.artist_first_item, null);
    	((ListView)mMediaView).addHeaderView(allSongsHeaderView);
	}
	
	/**
	 * Writes the header text, e.g. with 12 songs for the artist it reads the allSongs string
	 * followed by " (12)".
	 */
	void invalidateAllSongsHeaderView() {
		if ( allSongsHeaderView != null) {
			int songsNum = DataStore.getInstance(this).getAudioCountByArtistID(mArtistId);
			TextView allSongs = (TextView) allSongsHeaderView
					.findViewById(R.id.AllSongsTextView);
			StringBuffer sb = new StringBuffer();
			sb.append(getString(R.string.allSongs));
			sb.append(" (").append(songsNum).append(")");
			allSongs.setText(sb.toString());
		}
	}
	
	/**
	 * Does nothing if no adapter exists yet; otherwise the adapter records the cursor and its
	 * column indices.
	 */
	public void init(Cursor c) {
		if (albumsListCtrl != null) {
			albumsListCtrl.changeCursor(c);
		}
	}

	protected Cursor getAlbumsCursor() {
		return DataStore.getInstance(this).getAlbumsByArtistID(mArtistId);        
	}

    protected Cursor getSongsForAnArtistCursor() {

        return DataStore.getInstance(this).getAudiosByArtistID(mArtistId);
    }
    
    /**
     * pos is the list position, so pos 0 is the All songs header and gets only play, add and
     * delete.
     */
    protected void createGroupContextMenu(ContextMenu menu,int pos) {
        menu.add(0, GROUP_PLAY, 0, R.string.play);
        menu.add(0, GROUP_ADD_TO_PLAYLIST, 0, R.string.add_to_playlist);
        menu.add(0, GROUP_DELETE, 0, R.string.delete);

        // Album-art items need a real album row and premium features enabled.
        if (pos > 0 &&!Constants.DisablePremiumFeatures) {
        	menu.add(0, GROUP_ALBUM_ART_UPDATE, 0, R.string.album_art_update);
        	menu.add(0, GROUP_ALBUM_ART_EDIT, 0, R.string.album_art_edit);
        }
    }
    
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        Log.v(TAG, "onCreateContextMenu");
        AdapterView.AdapterContextMenuInfo mi = 
        	(AdapterView.AdapterContextMenuInfo) menuInfo;
        createGroupContextMenu(menu,mi.position);
    }
    
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        
    	boolean handled = false;
        Intent intent;
        
        // mi.position counts the header, so pos 0 means all the artist's songs and album rows need
        // pos-- to become a cursor position.
        AdapterView.AdapterContextMenuInfo mi = ((AdapterView.AdapterContextMenuInfo)item.getMenuInfo());
        int pos = mi.position;              
                
        switch (item.getItemId()) {
            case GROUP_PLAY:
                if (pos == 0){
	                IMPUtil.playTracks(this, DataStore.getInstance(this).getAudioIDsByArtistID(mArtistId), 0);
                } else {
                	pos--;
	                int[] trackIds = getAlbumTrackIDs(pos);
	                IMPUtil.playTracks(this, trackIds, 0);
                }
              handled = true;                              
              break;
            case GROUP_ADD_TO_PLAYLIST:
                if (pos == 0){
                	int[] trackIds = 
                		DataStore.getInstance(this).getAudioIDsByArtistID(mArtistId);
	                new PlaylistAE(AlbumBrowser2.this,
	                		trackIds).showPlaylistDialog();
                } else {
                	pos--;
                	new PlaylistAE(AlbumBrowser2.this,
                			getAlbumTrackIDs(pos)).showPlaylistDialog();
                }
                handled = true;
                break;
            case GROUP_DELETE:
            	int[] trackIds;
                if (pos == 0){
                    trackIds = DataStore.getInstance(this).getAudioIDsByArtistID(mArtistId);
                } else {
                	pos--;
                    trackIds = getAlbumTrackIDs(pos);
                }
                
                // For the header pos stays 0; for an album it is the cursor position after the
                // decrement.
                IMPUtil.deleteTracks(this, albumsListCtrl, pos, mArtist, 
	                    getResources().getString(R.string.artist_delete_confirmation), trackIds);
                
                handled = true;
                break;
                
            case GROUP_ALBUM_ART_UPDATE:
            	// These items are only offered for album rows, so the decrement always turns a
            	// list position of at least 1 into a cursor position.
            	pos--;
            	if (IMPUtil.checkIsPremiumWithActivity(this)){
            		// The dialog is shown before the request so resultReady can dismiss it, and
            		// cancelling it cancels the request.
            		showProgressDialog(STEP_METADATA);
	            	albumSelectedId = getAlbumId(pos);
	            	// The album's first track, by the order DataStore returns its ids, is the file
	            	// sent for recognition.
	            	String audioPath = DataStore.getInstance(this)
	            		.getAudioPath(getAlbumTrackIDs(pos)[0]);
	            	GNOperations.recognizeMIDFileFromFile(resultReady, 
	            			IMPUtil.getIxdaVanConfig(this), audioPath);
            	}
            	handled = true;
            	break;
            case GROUP_ALBUM_ART_EDIT:
            	pos--;
            	if (IMPUtil.checkIsPremiumWithActivity(this)){
	            	intent = new Intent(this, PhotosBrowser.class);
	            	intent.putExtra("action", 2);
	            	// Album id and title are stored now because the photo picker answers later
	            	// through onActivityResult.
	            	albumSelectedId = getAlbumId(pos);
	            	albumName = getAblumTitle(pos);
	            	startActivityForResult(intent, ALBUM_ART_PICKER);
            	}
            	handled = true;
            	break;
            default:
                handled = super.onContextItemSelected(item);
                break;
        }
        return handled;
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Only a successful return from the photo picker started above is handled; -1 is the
    	// default when no imageId extra comes back.
    	if (requestCode == ALBUM_ART_PICKER && resultCode == RESULT_OK) {
    		int imgId = data.getIntExtra("imageId", -1);
    		if (imgId != -1) {
    			String originalPath = DataStore.getInstance(this)
    					.getImagePathById(imgId);
    			String thumbnailPath = DataStore.getInstance(this)
    					.getPhotoThumbPath(imgId);
    			// A false status is treated as a full disk; on success the cached artwork for that
    			// album is dropped so bindView loads the new image.
    			boolean status = DataStore.getInstance(this).saveAlbumArtToDatabase
    					(albumSelectedId, originalPath, thumbnailPath, albumName);
    			if (!status) {
    				IMPUtil.diskFullAlert(this);
    			} else {
    				MediaUtils.clearArblumArtByAlbumId(albumSelectedId);
    				albumsListCtrl.notifyDataSetChanged();
    			}
    		}
    	}
    }
    
    /**
     * Show a dialog of all results available to select from
     * @param responses list of results
     */
    private void showResultSelector(GNSearchResponse[] responses) {
        // Builds the picker from each response's artist string; name is final so the Done handler
        // and observer can read it.
        int size = responses.length;
        // Reset to 0 to match the item preselected in setSingleChoiceItems, so Done without a tap
        // uses the first response.
        resultSelectIndex = 0;
        final String[] name = new String[size];
        for (int i = 0; i < size; i++) {
            name[i] = responses[i].getArtist();
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_one_result);
        builder.setSingleChoiceItems(
                name, 0, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                resultSelectIndex = which;
            }
        });
        
        builder.setPositiveButton(R.string.done, new 
        		DialogInterface.OnClickListener() {
			@Override
            public void onClick(DialogInterface dialog, int which) {
                // Reuses showProgressDialog with the album-art title while the image bytes
                // download.
                showProgressDialog(STEP_ALBUM_ART);
                
                // Create an observer to react when a workthrough has finished and obtain the byte[] of
                // the associated artwork and store it as the album art.
                GetCoverArtImage getCoverArtImage = new GetCoverArtImage(new Observer() {
                    // Runs after the download, on the UI thread through onPostExecute; a null
                    // array means the chosen response had no cover art.
                    public void update(Observable observable, Object data) {
                        byte[] image = (byte[]) data;
                        progressDialog.dismiss();
                        if (image == null) {
                        	showDialog(DIALOG_GRACE_ERROR);
                        } else {
                        	boolean status = DataStore.getInstance(
                        			AlbumBrowser2.this).saveAlbumArtToDatabase
                        			(albumSelectedId, image, name[resultSelectIndex]);
                        	if (!status) {
                        		IMPUtil.diskFullAlert(AlbumBrowser2.this);
                        	} else {
                        		// Clears the cached bitmap before refreshing, then invalidateView
                        		// rebuilds the list so the new art shows.
                        		MediaUtils.clearArblumArtByAlbumId(albumSelectedId);
                        		albumsListCtrl.notifyDataSetChanged();
                        		invalidateView();
                        	}
                        }
                    }
                });
                // Start the workthrough
                getCoverArtImage.execute(responses[resultSelectIndex]);
			}
		});
        Dialog dialog = builder.create();
        dialog.show();
    }
    
    @Override
    protected Dialog onCreateDialog(int id) {
	    Dialog dialog;
	    switch(id) {
		    // Shown by the download observer when no image bytes came back.
		    case DIALOG_GRACE_ERROR:
		        dialog = new AlertDialog.Builder(this)
		        	.setTitle(R.string.meta_get_info_dialog_title)
		        	.setMessage(R.string.meta_artwork_dialog_title)
		        	.setPositiveButton(R.string.done, null).create();
		        break;
		    default:
		        dialog = super.onCreateDialog(id);
	    }
	    return dialog;
    }
    
    /**
     * Each call builds a fresh dialog and stores it in progressDialog, which the result callbacks
     * dismiss.
     */
    private void showProgressDialog(int step) {
        LayoutInflater inflater = LayoutInflater.from(this);
        View customView = inflater.inflate(R.layout.grace_note_progress_dialog, null);
        progressDialog = new AlertDialog.Builder(this)
            .setView(customView).setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // Cancel MID / Workthrough as dialog has been cancelled
                    GNOperations.cancel(resultReady);
                }
            }).create();
        
        // Any step value other than the two constants leaves the dialog untitled.
        if (step == STEP_ALBUM_ART) {
        	progressDialog.setTitle(R.string.meta_get_info_dialog_album_art);
        } else if (step == STEP_METADATA) {
        	progressDialog.setTitle(R.string.meta_get_info_dialog_title);
        }
        progressDialog.show();
    }
    
    /**
     * position is a cursor position, not a list position; callers subtract the header first.
     */
    private String getAblumTitle(int position) {
    	return albumsListCtrl.getItem(position);
    }
    
    private int getAlbumId(int pos) {
    	return (int)(albumsListCtrl.getItemId(pos));
    }
    
	/**
	 * Album targeted by the current art update or edit; set before the async step and read when
	 * its result arrives.
	 */
	private int albumSelectedId;
    /**
     * Takes a cursor position: list position 3 becomes pos 2, the third album row, whose _id
     * selects that artist's tracks on that album.
     */
    private int[] getAlbumTrackIDs(int pos){
    	int albumId = (int) albumsListCtrl.getItemId(pos);
        return DataStore.getInstance(this).getAudioIDsByArtistIDAndAlbumID(mArtistId, albumId);
    }
    
    /**
     * Downloads the bytes of one response's cover art off the UI thread and hands them to the
     * observer given to the constructor.
     */
    class GetCoverArtImage extends AsyncTask<GNSearchResponse, Integer, byte[]> {
        // Holds the reference to the byte data we actually want
        byte[] response;
        // Holds the Observers registered with this object
        DelegatedObservable obs = new DelegatedObservable();
        // Subclass of Observable which provides a clearChanged() and a setChanged() that are
        // accessible from the outer class.
        class DelegatedObservable extends Observable {
            /**
             * Observable's setChanged and clearChanged are protected, and notifyObservers does
             * nothing unless setChanged was called first, so this subclass exposes them to the
             * task.
             */
            public void clearChanged() { super.clearChanged(); }
            public void setChanged() { super.setChanged(); }
        }
        public GetCoverArtImage(Observer o) {
            obs.addObserver(o);
        }
        @Override
        protected byte[] doInBackground(GNSearchResponse... args) {
            // Only the first argument is used; with no cover art the task yields null.
            GNCoverArt ca = args[0].getCoverArt();
            return ca == null ? null : (response = ca.getData());
        }
        @Override
        protected void onPostExecute(byte[] result) {
            // Without setChanged the notifyObservers call would not reach the observer.
            obs.setChanged();
            obs.notifyObservers(response);
        }
    }
    
    private class AlbumsListController extends SimpleCursorAdapter implements
            AdapterView.OnItemClickListener {

        public AlbumsListController(Context context, int layout, Cursor c,
                String[] from, int[] to) {
            super(context, layout, c, from, to);

            // The placeholder is built only while the static field is still null, so later
            // adapters reuse it.
            if (mDefaultAlbumIcon == null) {
                Bitmap b = BitmapFactory.decodeResource(getResources(),
                        R.drawable.missing_music);

                b = MediaUtils.getScaledBitmap(context, b);

                mDefaultAlbumIcon = new MediaUtils.FastBitmapDrawable(b);

            }

        }

        @Override
        public void changeCursor(Cursor cursor) {
        	Log.e("RP-AlbumsListController", "changeCursor");
            // Setting the same cursor again does nothing; otherwise the shared field and column
            // indices are updated before the superclass swaps the cursor and refreshes rows.
            if (cursor != mAlbumsCursor) {
                mAlbumsCursor = cursor;
                getColumnIndices(cursor);
                super.changeCursor(cursor);
            }
        }

        /**
         * Throws if any of _id, album, artist or rp_count is missing from the cursor; a null
         * cursor leaves the indices unchanged.
         */
        private void getColumnIndices(Cursor cursor) {
            if (cursor != null) {
                mAlbumIdx = cursor
                        .getColumnIndexOrThrow("_id");
                mAlbumNamex = cursor
                        .getColumnIndexOrThrow("album");
                mArtistNameIdx = cursor
                        .getColumnIndexOrThrow("artist");
                mNumOfTracksIdx = cursor.getColumnIndexOrThrow("rp_count");
            }
        }

        @Override
        public String getItem(int position) {
            // Moves the shared cursor, so any later read of mAlbumsCursor starts from this row.
            mAlbumsCursor.moveToPosition(position);

            return mAlbumsCursor.getString(mAlbumNamex);
        }

        @Override
        public long getItemId(int position) {
            mAlbumsCursor.moveToPosition(position);

            return mAlbumsCursor.getInt(mAlbumIdx);

        }

        /**
         * Looks up the row's views once and stores them in the tag so bindView avoids repeated
         * findViewById calls.
         */
        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            View v = super.newView(context, cursor, parent);
            ViewHolder vh = new ViewHolder();
            vh.albumArt = (ImageView) v.findViewById(R.id.AlbumArtImageView);
            vh.album = (TextView) v.findViewById(R.id.AlbumTextView);
            vh.artist = (TextView) v.findViewById(R.id.ArtistTextView);
            vh.numSongs = (TextView) v.findViewById(R.id.NumSongsTextView);
            v.setTag(vh);
            return v;
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ViewHolder vh = (ViewHolder) view.getTag();
            String artistName = cursor.getString(mArtistNameIdx);

            // A null or "<unknown>" artist (any case) shows the localized unknown-artist text;
            // album names get the same handling below.
            if ((artistName == null) || (artistName.equalsIgnoreCase("<unknown>"))) {
                artistName = context.getString(R.string.unknown_artist_name);
            }

            vh.artist.setText(artistName);

            String albumName = cursor.getString(mAlbumNamex);

            if ((albumName == null) || (albumName.equalsIgnoreCase("<unknown>"))) {
                albumName = context.getString(R.string.unknown_album_name);
            }

            vh.album.setText(albumName);

            int album_id = cursor.getInt(mAlbumIdx);
            
            // Gets the album's cached artwork, with the shared placeholder as the fallback.
            MediaUtils.FastBitmapDrawable b = MediaUtils.getCachedArtwork(context, 
                    album_id, mDefaultAlbumIcon);

            vh.albumArt.setImageBitmap(b.getBitmap());
            
            int num = cursor.getInt(mNumOfTracksIdx);

            StringBuilder sb = new StringBuilder();

            sb.append(num);

            sb.append(" ");
            
            // Exactly 1 uses the singular string; 0 and larger counts use the plural one.
            if (num == 1) {
                sb.append(getResources().getString(R.string.song));
            } else {
                sb.append(getResources().getString(R.string.Nsongs));
            }

            vh.numSongs.setText(sb.toString());
        }

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

			// pos counts the header, so 0 opens all of the artist's songs and other rows map to
			// cursor row pos-1.
			if (pos == 0) {
				Intent intent = new Intent(AlbumBrowser2.this,
						TrackBrowser3.class);
				
				intent.putExtra(TrackBrowser3.REQUEST_FOR_TRACKBROWSER, TrackBrowser3.ARTIST_ALLSONGS_REQUEST);
				intent.putExtra("com.altarel.RealPlayer.musicmedia.topString", mArtist);
				intent.putExtra("com.altarel.RealPlayer.musicmedia.titleString", 
						getResources().getString(R.string.allSongs));
				intent.putExtra("artist_id", mArtistId);
				startActivityForResult(intent, 2);
			} else {
				MediaUtils.currentPlaylist = 1;
				mAlbumsCursor.moveToPosition(pos-1);
				Intent intent = new Intent(AlbumBrowser2.this,
						AlbumDetailsBrowser.class);				
				
				intent.putExtra(AlbumDetailsBrowser.REQUEST_FOR_TRACKBROWSER, TrackBrowser3.ALBUMBROWSER2_REQUEST);
				intent.putExtra("com.altarel.RealPlayer.musicmedia.topString", 
						getResources().getString(R.string.artists));
				intent.putExtra("com.altarel.RealPlayer.musicmedia.titleString", mArtist);
				intent.putExtra(AlbumDetailsBrowser.ALBUM_NAME, 
						mAlbumsCursor.getString(mAlbumNamex));
				intent.putExtra(AlbumDetailsBrowser.ARTIST_NAME, 
						mAlbumsCursor.getString(mArtistNameIdx));
				intent.putExtra("album_id", 
						mAlbumsCursor.getInt(mAlbumIdx));
				// The list position sent here still includes the header offset.
				intent.putExtra("com.altarel.RealPlayer.TrackBrowser3.albumbrowser2_pos", pos);
				intent.putExtra("artist_id", mArtistId);
				startActivityForResult(intent, 2);
			}
		}

        private class ViewHolder {
            ImageView albumArt;
            TextView album;
            TextView artist;
            TextView numSongs;
        }

		/**
		 * Column indices set by getColumnIndices and used by the row and item lookups; they are
		 * meaningful only once a non-null cursor has been set.
		 */
		private int mAlbumIdx;
		private int mAlbumNamex;
		private int mArtistNameIdx;
		private int mNumOfTracksIdx;

		/**
		 * Also refreshes the header count, since art updates or deletions that notify the adapter
		 * can change the artist's song total.
		 */
		@Override
		public void notifyDataSetChanged() {
			super.notifyDataSetChanged();
			invalidateAllSongsHeaderView();
		}
    }
}
