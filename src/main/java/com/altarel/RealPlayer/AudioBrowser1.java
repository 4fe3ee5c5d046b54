/*
 * Shows the music library as a list that switches between five views: all songs, artists, albums,
 * genres and playlists. Each view is a list adapter, built by selectView, that also handles clicks
 * on its rows. A click either starts playback or opens a deeper browser with a request code, and
 * onActivityResult reads that code back to decide whether the list must be rebuilt. The view shown
 * is saved to preferences on pause and restored on resume. A broadcast, a deleted track or a
 * settings change sets a static force flag, so that the next selectView rebuilds the list even
 * when the view is unchanged.
 */
package com.altarel.RealPlayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.RemoteException;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.reporting.ReportingManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Activity that owns the single ListView (mMediaView), swaps a controller into it for each view,
 * and keeps the state for the delete-song dialog that the all-songs context menu uses.
 */
public class AudioBrowser1 extends MusicMediaViewer {

    private final String TAG = "RP-AudioBrowser1";
    /**
     * Preference key under which onPause stores mCurrentView and onResume reads it back.
     */
    private final String CURRENT_VIEW = "currentView";

    public static String INTENT_AUDIO_LIST = "com.altarel.RealPlayer.audioList";

    /**
     * View identifiers. They are the cases of selectView, the value saved under CURRENT_VIEW, and
     * the value the UPDATE_LIST broadcast compares against.
     */
    public  static final int ALL_MUSIC        = 0;
    public  static final int ARTISTS          = 1;
    public  static final int ALBUMS           = 2;
    public  static final int GENRES           = 3;
    public  static final int PLAYLIST         = 4;

    public  static final String SELECT_VIEW      = "selectView";

    /**
     * Action to listen for to trigger a view update
     */
    public static final String UPDATE_LIST = "com.altarel.RealPlayer.updatelist";

    /**
     * Extra holding the view to update
     */
    public static final String AB_LIST_TO_UPDATE = "audioBrowser_list_to_update";

    /**
     * Static, so one instance can set it and another can see it. Any call to selectView that runs
     * while it is true rebuilds the list and clears it.
     */
    private static boolean mForceUpdate = false;

    /**
     * Dialogs
     */
    private final int DELETE_SONG_DIALOG = 1;

    /**
     * Title resource for the current view. selectView sets it and onResume pushes it to the title
     * bar.
     */
    private int mTitleStringID = R.string.artists;

    /**
     * -1 means no list has been built yet, so any valid view number differs from it and forces a
     * rebuild.
     */
    private int mCurrentView = -1;
    /**
     * Requested view from the launching intent. It is read only once, in onCreate.
     */
    private int mSelectView = -1;

    // Used by the delete dialog and the On Create Context menu.
    private int     mDeleteSongID = -1;
    /**
     * Adapter position of the song picked in the context menu, or -1. The delete dialog uses it to
     * remove the row and to place the selection afterwards.
     */
    private int     mDeleteSongPos = -1;
    private String  mDeleteSongTitle = null;

    /**
     * Created in onCreate and used by every controller's getView to inflate its row layout.
     */
    protected LayoutInflater mInflater;

    /**
     * Registered in onCreate and unregistered in onDestroy. It rebuilds the list only when the
     * broadcast names the playlist view and that view is the one on screen. Any other view number,
     * including the default -1 for a missing extra, is ignored.
     */
    private BroadcastReceiver mViewSelectionListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent.getAction().equals(UPDATE_LIST)) {
                int viewToUpdate = intent.getIntExtra(AB_LIST_TO_UPDATE, -1);
                if (viewToUpdate == PLAYLIST && mCurrentView == viewToUpdate) {
                    LogEngine.d(TAG, "Received Broadcast, update list:" + viewToUpdate);
                    AudioBrowser1.this.invalidateView();
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogEngine.d(TAG, "onCreate");

        launchIntentAction = getIntent().getAction();

        // When the terms have not been accepted, the EULA screen starts with request code 11.
        // onActivityResult finishes this activity if that screen returns result 2. Setup below
        // goes on either way.
        if (!EULAScreen.checkForEULATermsAccepted(this)) {
            Intent intent = new Intent(this, EULAScreen.class);
            startActivityForResult(intent, 11);
            LogEngine.d(TAG, "onCreate:EULA SHOWN");
        }

        mInflater = LayoutInflater.from(this);

        IntentFilter f = new IntentFilter();
        f.addAction(UPDATE_LIST);
        // The filter passed here is a copy of f, which carries only UPDATE_LIST.
        registerReceiver(mViewSelectionListener, new IntentFilter(f));

        ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/audioBrowser");
        // Defaults to ALL_MUSIC when the extra is absent. Because of that, the saved-preference
        // path in onResume is taken only when the intent carries SELECT_VIEW set to -1 explicitly.
        mSelectView = getIntent().getIntExtra(SELECT_VIEW, ALL_MUSIC);
    }

    @Override
    public void onResume() {
        super.onResume();

        LogEngine.d(TAG, "onResume");
        // Resetting to -1 makes the following selectView see a changed view, so every resume
        // rebuilds the adapter and reloads its data from mDataStore.
        mCurrentView = -1;
        try {
            // Example: an intent with SELECT_VIEW = -1 and a saved value of 2 opens the albums
            // view. An intent with SELECT_VIEW = 4 opens playlists whatever was saved.
            if (mSelectView == -1) {
                int savedView = getPreferences(MODE_PRIVATE).getInt(CURRENT_VIEW, ALL_MUSIC);
                updateView(savedView);
            }
            else
                updateView(mSelectView);
        } catch (Exception e) {
            LogEngine.e(TAG, "onResume:" + e.getMessage());
        }
        // Set after updateView, because selectView is what picks mTitleStringID for the view just
        // built.
        mTitleBar.setTitle(mTitleStringID);
    }

    @Override
    public void onPause() {
        super.onPause();
        LogEngine.d(TAG, "onPause");
        // Closes the data store cursor before the activity leaves the foreground. A fresh adapter
        // reopens data on the next resume.
        mDataStore.closeCursor();

        // Save the view data
        SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
        // Stores whichever view was last built. If no view was built, -1 is stored.
        editor.putInt(CURRENT_VIEW, mCurrentView);
        editor.commit();
    }

    @Override
    public void onRestart() {
        super.onRestart();
        LogEngine.d(TAG, "onRestart");
    }

    @Override
    public void onStop() {
        LogEngine.d(TAG, "onStop");
        // The cursor is closed before super.onStop. onPause and onDestroy also close it, so the
        // data store must accept repeated closes.
        mDataStore.closeCursor();
        super.onStop();
    }

    @Override
    public void invalidateView() {
        // Set before the call so that selectView passes its change check even though mCurrentView
        // is passed back unchanged.
        mForceUpdate = true;
        // Rebuilds mCurrentView, with the static force flag set so the rebuild
        // happens even if the view is unchanged.
        updateView(mCurrentView);
    }

    /**
     * Removes the click listener, context-menu listener and adapter of the current controller, so
     * that none of them lingers when selectView attaches a different set.
     */
    private void invalidateData() {
        ((ListView) mMediaView).setOnItemClickListener(null);
        ((ListView) mMediaView).setOnCreateContextMenuListener(null);
        ((ListView) mMediaView).setAdapter(null);
    }

    /**
     * Single entry point used by onResume and invalidateView to change or rebuild the list.
     */
    private void updateView(int view) {
        selectView(view);
    }

    @Override
    public void onDestroy() {
        LogEngine.d(TAG, "onDestroy");
        // Pairs with the registerReceiver call in onCreate. The cursor is then closed only when
        // the data store exists.
        unregisterReceiver(mViewSelectionListener);
        if (mDataStore != null) {
            mDataStore.closeCursor();
        }
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Cleared on every menu selection. It takes a value only in the case below, before super
        // handles the item.
        mRequestCodeForAudioSettings = -1;

        switch (item.getItemId()) {
            case R.id.audio_settings:
               // Set to PLAYLIST only when the activity was launched into the playlist view.
               // mSelectView is used here, not the view now on screen.
               if (mSelectView == PLAYLIST)
                    mRequestCodeForAudioSettings = mSelectView;
        }
        return super.onOptionsItemSelected(item);
    }

    private void selectView(int v) {
        LogEngine.v(TAG, "selectView: v:" + v + ", mCurrentView:" + mCurrentView);
        // Rebuilds only on a real view change or when the force flag is set. Selecting the view
        // already shown is otherwise a no-op and keeps the current adapter and scroll position.
        if (mForceUpdate || v != mCurrentView) {
            LogEngine.d(TAG, "selectView: UPDATING LIST");

            // Cleared first, so a force request is used up by exactly one rebuild.
            mForceUpdate = false;
            // Closed before any controller is built, because each controller constructor queries
            // mDataStore for its data.
            mDataStore.closeCursor();
            // Assigned before the switch, so the controllers read the new value when they copy
            // mCurrentView into MediaUtils.currentPlaylist on a click.
            mCurrentView = v;

            switch (mCurrentView) {
                case ALL_MUSIC: {
                    invalidateData();
                    // Only the all-songs view sets this code. The other views leave the inherited
                    // value as it was.
                    mCurrentPlaylistCode = "0";
                    AllMusicBrowserController mAllMusicBrowserController = new AllMusicBrowserController();
                    ((ListView)mMediaView).setOnItemClickListener(mAllMusicBrowserController);
                    ((ListView)mMediaView).setAdapter(mAllMusicBrowserController);
                    ((ListView)mMediaView).setOnCreateContextMenuListener(mAllMusicBrowserController);

                    mTitleStringID = R.string.all_songs;
                    // The shuffle button is made visible and wired only in the all-songs view. Its
                    // click goes to the controller's onClick.
                    shuffleButton.setVisibility(View.VISIBLE);
                    shuffleButton.setOnClickListener(mAllMusicBrowserController);

                    // Shuffle and repeat controls are enabled only when there is at least one song
                    // to play.
                    initShuffleRepeatUI(mAllMusicBrowserController.getCount() > 0);
                    // Called after the new adapter is attached, so the restored position applies
                    // to the new rows.
                    restoreSavedListPos();
                    ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/allMusic");
                    break;
                }
                case ARTISTS: {
                    // Artists, albums and genres attach an item-click listener only.
                    // invalidateData has already removed the context menu, so long-press delete
                    // exists only in the all-songs view.
                    invalidateData();
                    ArtistsBrowserController ctrl = new ArtistsBrowserController();
                    ((ListView)mMediaView).setOnItemClickListener(ctrl);
                    ((ListView)mMediaView).setAdapter(ctrl);
                    mTitleStringID = R.string.artists;

                    restoreSavedListPos();
                    ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/artists");
                    break;
                }

                case ALBUMS: {
                    invalidateData();
                    AlbumsBrowserController ctrl = new AlbumsBrowserController();
                    ((ListView)mMediaView).setOnItemClickListener(ctrl);
                    ((ListView)mMediaView).setAdapter(ctrl);
                    mTitleStringID = R.string.albums;

                    restoreSavedListPos();
                    ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/albums");
                    break;
                }
                case GENRES: {
                    invalidateData();
                    GenresBrowserController mGenresBrowserController = new GenresBrowserController();
                    ((ListView)mMediaView).setOnItemClickListener(mGenresBrowserController);
                    ((ListView)mMediaView).setAdapter(mGenresBrowserController);
                    mTitleStringID = R.string.genres;

                    restoreSavedListPos();
                    ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/genres");
                    break;
                }

                case PLAYLIST:{
                    invalidateData();
                    PlaylistController mPlaylistController= new PlaylistController();
                    ((ListView)mMediaView).setOnItemClickListener(mPlaylistController);
                    ((ListView)mMediaView).setAdapter(mPlaylistController);
                    mTitleStringID = R.string.playlists;

                    restoreSavedListPos();
                    ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/playlists");
                    break;
                }
            }
        }
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {

        switch(id){
            case DELETE_SONG_DIALOG :
                // The dialog is built once in onCreateDialog and reused. This runs before each
                // showing, so the title of the song now chosen replaces the previous one.
                TextView deleteTitle = (TextView) dialog.findViewById(R.id.deleteTitle);
                deleteTitle.setText(mDeleteSongTitle);
           break;
        }
     }

    @Override
    public Dialog onCreateDialog(int dialogID){
        // Stays null for any id other than DELETE_SONG_DIALOG.
        Dialog dialog = null;
        switch(dialogID){
            case DELETE_SONG_DIALOG :
            {
                LayoutInflater factory = getLayoutInflater();
                // The layout supplies the deleteTitle view that onPrepareDialog fills in, which is
                // why no title or message is set on the builder.
                final View v = factory.inflate(R.layout.delete_item, null);

                dialog = new AlertDialog.Builder(AudioBrowser1.this)
                .setTitle(null)
                .setMessage(null)
                .setView(v)
                .setPositiveButton("OK",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The list changes only when the store reports a successful delete. On
                            // failure the dialog closes and the list is left as it was.
                            if (mDataStore.deleteAudioById(mDeleteSongID)) {
                                //
                                // Update current listview
                                //
                                ListAdapter bAdapter = ((ListView)mMediaView).getAdapter();

                                // The row is removed from the adapter only when the all-songs
                                // controller is attached, since only that controller holds a list
                                // of song ids.
                                if (bAdapter instanceof AllMusicBrowserController) {

                                    ((AllMusicBrowserController)bAdapter).removeItemAtPos(mDeleteSongPos);

                                    // Rebuilds the view through the force flag. A new controller
                                    // then reloads the id list from the store.
                                    invalidateView();
                                    //
                                    // Reset the selection
                                    //
                                    ((ListView)mMediaView).setSelection((mDeleteSongPos < bAdapter.getCount()) ? mDeleteSongPos : bAdapter.getCount());
                                }
                            }
                        }
                    }
                )
                .setNegativeButton("Cancel",
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                        }
                    }
                ).create();
            }
            break;
        }
        return dialog;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogEngine.v(TAG, "requestCode:" + requestCode + ", resultCode:" + resultCode);
        // Result 2 from the EULA screen, launched with code 11, closes this activity.
        if(requestCode == 11 && resultCode == 2 ) {
            finish();
        }
        else if(requestCode == 4 && resultCode == RESULT_OK){
            // Code 4 is the request the favorites row uses to open TopRatedBrowser. An OK result
            // there forces a rebuild.
            mForceUpdate = true;
        }else {
            // These request codes are checked only for a track-deleted result, which forces a
            // rebuild. Code 12 comes from the artist click. Code 4 reaches this point only when
            // its result is not RESULT_OK.
            switch(requestCode) {
                case 1:
                case 3:
                case 4:
                case 6:
                case 12:
                    if (resultCode == TrackBrowser3.TRACK_DELETED_RESULT) {
                        LogEngine.v(TAG, "requestCode:" + requestCode + ", TrackBrowser3.TRACK_DELETED_RESULT");
                        mForceUpdate = true;
                    }
                    break;
            }
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adapter that also handles item clicks, so one object can be given to the ListView as both
     * adapter and click listener.
     */
    abstract static class AudioBrowserController extends BaseAdapter implements AdapterView.OnItemClickListener {
    }

    /**
     * Base for the views backed by a plain array of names, where the row position is also the
     * array index.
     */
    protected abstract class AudioBrowserControllerStringArraryData extends AudioBrowserController {
        protected String[] mData;

        public AudioBrowserControllerStringArraryData(String[] data) {
            mData = data;
        }

        @Override
        public int getCount() {
            // A null array from the store is shown as an empty list, not as an exception.
            return mData == null ? 0 : mData.length;
        }

        @Override
        public Object getItem(int pos) {
            return mData[pos];
        }

        @Override
        public long getItemId(int pos) {
            // The id is the position, so ids are not stable when the array changes.
            return pos;
        }
    }

    //
    // Playlist
    //
    private class PlaylistController extends AudioBrowserControllerStringArraryData {

        /**
         * Counts are computed once, when the controller is created in selectView. They stay the
         * same until the view is rebuilt.
         */
        private int  recentlyAddedCount =
            mDataStore.getAudioListByAddedon(AudioBrowser1.this).size();

        private  int  mostPlayedCount =
            mDataStore.getAudioListByPlayCount(-1).size();

        private  int  favoritesCount  = 0;
        private  int  folderPlaybackCount = 0;

        public PlaylistController() {
            // The user playlists become mData. The four built-in rows are not part of the array.
            super(
                // Get User default playlists
                mDataStore.getAudioPlaylists(AudioBrowser1.this));

            // Favorites count is the sum of the tracks at ratings 5, 4, 3, 2 and 1. Example: 2
            // five-star tracks and 3 one-star tracks give 5.
            int count = 0;
            ArrayList<Integer> trackIds;
            for(int i = 5; i>=1; i--){

                trackIds = mDataStore.getAudioListByRating(i);

                if(trackIds != null){
                    count += trackIds.size();
                    // Only the size is kept, so each list is cleared once counted.
                    trackIds.clear();
                }
            }
            favoritesCount = count;

            ArrayList<Integer> ids =
                mDataStore.getAudioListByFolder(AudioBrowser1.this);

            // A null folder list counts as zero tracks.
            folderPlaybackCount = (ids == null)? 0:ids.size();
        }

        // Four fixed entries precede the user playlists
        @Override
        public int getCount() {

            // Example: with 3 user playlists the list has 7 rows. With a null array it still shows
            // the 4 built-in rows.
            return mData == null ? 4 :
                mData.length + 4;
        }

        private class ViewHolder {
            TextView playlist;
            TextView tracksCount;
            ImageView icon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;

            // A view is reused only if it carries a holder tag. Otherwise a new row is inflated
            // and tagged.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.playlist_list_item, null);
                vh = new ViewHolder();
                vh.playlist = (TextView) convertView.findViewById(R.id.Playlist);
                vh.tracksCount = (TextView) convertView.findViewById(R.id.PlaylistNumTracks);
                vh.icon = (ImageView) convertView.findViewById(R.id.PlaylistIcon);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            String playlist;
            int numTracks;

            // Rows 0 to 3 are the built-in lists, each with its own icon and count taken from the
            // constructor fields.
            if (position ==  0) {
                playlist = getString(R.string.recently_added);
                numTracks =  recentlyAddedCount;
                vh.icon.setImageResource(R.drawable.icn_playlist_recent);
            } else if(position == 1) {
                playlist = getString(R.string.favorites);
                numTracks = favoritesCount;
                vh.icon.setImageResource(R.drawable.icn_playlist_favorite);
            }else if (position == 2) {
                playlist = getString(R.string.most_played);
                numTracks = mostPlayedCount;
                vh.icon.setImageResource(R.drawable.icn_playlist_most);
            } else if (position ==  3) {
                playlist = getString(R.string.folder);
                numTracks =  folderPlaybackCount;
                vh.icon.setImageResource(R.drawable.icn_playlist_folder);
            }else {
                // User playlist rows are shifted by the four built-in rows. Example: position 6
                // shows mData[2] and the track count of playlist 2.
                playlist = mData[position - 4];
                numTracks = mDataStore.getPlaylistTrackCount(position - 4);

                vh.icon.setImageResource(R.drawable.icn_playlist);
            }

            Resources res = AudioBrowser1.this.getResources();
            // An empty playlist name is shown as the unknown-playlist string.
            if (playlist.length() == 0) {
                vh.playlist.setText(res.getString(R.string.unknownPlaylist));
            } else {
                vh.playlist.setText(playlist);
            }

            StringBuilder sb = new StringBuilder();
            sb.append(numTracks);

            // Counts of 0 and 1 use the singular suffix. Any other count uses the plural one, so 0
            // reads as "0" plus the singular string.
            if (numTracks == 1 || numTracks == 0) {
                sb.append(res.getString(R.string.song));
            } else {
                sb.append(res.getString(R.string.Nsongs));
            }
            vh.tracksCount.setText(sb.toString());

            convertView.setBackgroundResource(R.drawable.audio_list_item_background);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            int playlistRequest;
            String playlist;
            ArrayList<Integer> IDs;
            // Each row picks a request code, title and id list for TrackBrowser3. The request code
            // is also the code used to start that activity.
            if ( pos ==  0 ) {
                playlistRequest = TrackBrowser3.RECENTLY_ADDED_REQUEST;
                playlist = getString(R.string.recently_added);
                IDs = mDataStore.getAudioListByAddedon(AudioBrowser1.this);

                ReportingManager.getReportingManager(getApplicationContext()).
                trackPageView("/playlistsRecentTB");
            } else if (pos == 1) {

                playlist = getString(R.string.favorites);
                 // Favorites opens a separate rated browser instead of TrackBrowser3, with request
                 // code 4. onActivityResult treats code 4 specially.
                 Intent intent = new Intent(AudioBrowser1.this, TopRatedBrowser.class);
                 intent.putExtra("com.altarel.RealPlayer.musicmedia.topString", AudioBrowser1.this.getResources().getString(R.string.playlists));
                 intent.putExtra("com.altarel.RealPlayer.musicmedia.titleString", playlist);
                 startActivityForResult(intent, 4);
                 ReportingManager.getReportingManager(getApplicationContext()).
                     trackPageView("/playlistsTopRated");
                 // Returns early, so the shared TrackBrowser3 launch below runs only for the other
                 // rows.
                 return;
             } else if (pos == 2) {
                playlistRequest = TrackBrowser3.MOST_PLAYED_REQUEST;
                playlist = getString(R.string.most_played);
                IDs = mDataStore.getAudioListByPlayCount(-1);

                ReportingManager.getReportingManager(getApplicationContext()).
                trackPageView("/playlistsMostPlayedTB");
            } else if (pos == 3) {
                playlistRequest = TrackBrowser3.FOLDER_PLAYBACK_REQUEST;
                playlist = getString(R.string.folder);
                IDs = mDataStore.getAudioListByFolder(AudioBrowser1.this);
                ReportingManager.getReportingManager(getApplicationContext()).
                trackPageView("/playlistsFolderPlaybackTB");
            } else {
                playlistRequest = TrackBrowser3.USER_PLAYLIST_REQUEST;

                // Same four-row offset as in getView.
                playlist = mData[pos - 4];

                 // user defined playlist
                IDs = mDataStore.getAudioListByPlaylistPos(pos - 4);
            }

            // Records which browser view started playback. Here that is PLAYLIST, because this
            // adapter is attached only in that view.
            MediaUtils.currentPlaylist = mCurrentView;

            Intent intent = new Intent(AudioBrowser1.this, TrackBrowser3.class);
            intent.putExtra(TrackBrowser3.REQUEST_FOR_TRACKBROWSER, playlistRequest);
            intent.putExtra("com.altarel.RealPlayer.musicmedia.tracks", IDs);
            intent.putExtra("com.altarel.RealPlayer.musicmedia.topString",      AudioBrowser1.this.getResources().getString(R.string.playlists));
            intent.putExtra("com.altarel.RealPlayer.musicmedia.titleString", playlist);
            // Playlist lists always open at position 0, unlike the genre and album launches, which
            // pass the clicked row's position.
            intent.putExtra("com.altarel.RealPlayer.musicmedia.posinlist", 0);
            startActivityForResult(intent, playlistRequest);
            ReportingManager.getReportingManager(getApplicationContext()).
            trackEvent("list_item_clicked", "list-item", "audioBrowserPlaylist", 1);
        }
    }

    //
    // Genre
    //
    private class GenresBrowserController extends AudioBrowserControllerStringArraryData {

        public GenresBrowserController() {
            // Genre names from the store become mData. The row position is the genre index.
            super(mDataStore.getGenres());
        }

        private class ViewHolder {
            TextView title;
            TextView line2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;

            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.audio_text_list_item, null);
                vh = new ViewHolder();
                vh.title = (TextView) convertView.findViewById(R.id.TitleTextView);
                vh.line2 = (TextView) convertView.findViewById(R.id.RightTextView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            // An empty genre name is shown as the unknown-genre string.
            if (mData[position].length() == 0) {
                vh.title.setText(AudioBrowser1.this.getResources().getString(R.string.unknown_genre_name));
            } else {
                vh.title.setText(mData[position]);
            }

            // The track count is fetched from the store each time the row is drawn, by name and
            // position.
            int num = mDataStore.getAudioListByGenre(mData[position], position).size();

            StringBuilder sb = new StringBuilder();
            sb.append(num);

            if (num == 1 || num == 0) {
                sb.append(AudioBrowser1.this.getResources().getString(R.string.song));
            } else {
                sb.append(AudioBrowser1.this.getResources().getString(R.string.Nsongs));
            }

            vh.line2.setText(sb.toString());

            convertView.setBackgroundResource(R.drawable.audio_list_item_background);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            ArrayList<Integer> IDs = mDataStore.getAudioListByGenre(mData[pos], pos);

            // A genre with no tracks does nothing on click. No activity opens.
            if (IDs.size() != 0) {
                MediaUtils.currentPlaylist = mCurrentView;

                Intent intent = new Intent(AudioBrowser1.this, TrackBrowser3.class);
                intent.putExtra(TrackBrowser3.REQUEST_FOR_TRACKBROWSER, TrackBrowser3.GENRES_REQUEST);
                intent.putExtra("com.altarel.RealPlayer.musicmedia.topString",      AudioBrowser1.this.getResources().getString(R.string.genres));
                intent.putExtra("com.altarel.RealPlayer.musicmedia.titleString", mData[pos]);
                intent.putExtra("com.altarel.RealPlayer.musicmedia.tracks", IDs);
                // The clicked position is passed on together with the genre's track ids.
                intent.putExtra("com.altarel.RealPlayer.musicmedia.posinlist", pos);

                startActivityForResult(intent, TrackBrowser3.GENRES_REQUEST);
                ReportingManager.getReportingManager(getApplicationContext()).
                trackEvent("list_item_clicked", "list-item", "audioBrowserGenres", 1);
                ReportingManager.getReportingManager(getApplicationContext()).
                trackPageView("/genresTB");
            }
        }
    }

    //
    // Artists
    //
    private class ArtistsBrowserController extends AudioBrowserControllerStringArraryData {

        public ArtistsBrowserController() {
            // Artist names from the store become mData.
            super(mDataStore.getArtists());
        }

        private class ViewHolder {
            TextView title;
            TextView line2;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;

            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.audio_text_list_item, null);
                vh = new ViewHolder();
                vh.title = (TextView) convertView.findViewById(R.id.TitleTextView);
                vh.line2 = (TextView) convertView.findViewById(R.id.RightTextView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            if (mData[position].length() == 0) {
                vh.title.setText(AudioBrowser1.this.getResources().getString(R.string.unknown_artist_name));
            } else {
                vh.title.setText(mData[position]);
            }

            // The second line shows how many albums the artist has, not how many songs, with the
            // same rule for singular and plural.
            int num = mDataStore.getAlbumCountByArtist(mData[position], position);

            StringBuilder sb = new StringBuilder();
            sb.append(num);

            if (num == 0 || num == 1) {
                sb.append(AudioBrowser1.this.getResources().getString(R.string.album));
            } else {
                sb.append(AudioBrowser1.this.getResources().getString(R.string.Nalbums));
            }

            vh.line2.setText(sb.toString());
            convertView.setBackgroundResource(R.drawable.audio_list_item_background);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            // The artist's track ids are looked up first and passed one by one, with their loop
            // index, to getAudioById below.
            ArrayList<Integer> IDs = mDataStore.getAudioListByArtist(mData[pos]);

            // Build the album/artist map for the songs of this artist
            LinkedHashMap<String, RealMediaStore.AlbumArtist> mediaMap = new LinkedHashMap<String, RealMediaStore.AlbumArtist>();
            RealMediaStore mediaStore = RealMediaStore.getMediaStore();

            for (int i=0; i < IDs.size(); i++) {
                RealMediaStore.MediaFile m = mDataStore.getAudioById(IDs.get(i), i);
                mediaStore.addAlbumArtistMap(m, mediaMap);
            }

            // Opens the album browser filtered by artist name. Only the name goes into the intent.
            Intent intent = new Intent(AudioBrowser1.this, AlbumBrowser2.class);
            intent.putExtra("com.altarel.RealPlayer.AlbumBrowser2.artistString", mData[pos]);

            // Request code 12 is one that onActivityResult checks for a track-deleted result.
            startActivityForResult(intent, 12);
            ReportingManager.getReportingManager(getApplicationContext()).
            trackEvent("list_item_clicked", "list-item", "audioBrowserArtist", 1);
        }
    }

    //
    // Albums
    //
    private class AlbumsBrowserController extends AudioBrowserControllerStringArraryData {

        public AlbumsBrowserController() {
            // Album names from the store become mData.
            super(mDataStore.getAlbums());
        }

        private class ViewHolder {
            TextView title;
            TextView artist;
            TextView numSongs;
            ImageView icon;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder vh;

            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.album_list_item, null);
                vh = new ViewHolder();
                vh.title = (TextView) convertView.findViewById(R.id.AlbumTextView);
                vh.artist = (TextView) convertView.findViewById(R.id.ArtistTextView);
                vh.numSongs = (TextView) convertView.findViewById(R.id.NumSongsTextView);
                vh.icon = (ImageView) convertView.findViewById(R.id.AlbumArtImageView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            // An empty album name shows both the unknown-album and the unknown-artist strings.
            // Otherwise the artist is looked up by row position.
            if (mData[position].length() == 0) {
                vh.title.setText(AudioBrowser1.this.getResources().getString(R.string.unknown_album_name));
                vh.artist.setText(AudioBrowser1.this.getResources().getString(R.string.unknown_artist_name));
            } else {
                vh.title.setText(mData[position]);
                vh.artist.setText(mDataStore.getStringByName("artist", position));
            }

            // Song count for the album, by name and position, with the usual singular rule for 0
            // and 1.
            int num = mDataStore.getAudioCountByAlbum(mData[position], position);

            StringBuilder sb = new StringBuilder();
            sb.append(num);

            if (num == 1 || num == 0) {
                sb.append(AudioBrowser1.this.getResources().getString(R.string.song));
            } else {
                sb.append(AudioBrowser1.this.getResources().getString(R.string.Nsongs));
            }

            vh.numSongs.setText(sb.toString());

            // Falls back to the missing-album image when there is no art path, when the path is
            // empty, or when no thumbnail can be decoded from it.
            String bitmapFile = mDataStore.getAlbumArtByAlbum(mData[position]);
            if (bitmapFile != null && bitmapFile.length() != 0) {
                Bitmap b = BitmapUtils.getThumbnailFromFile(bitmapFile);
                if (b != null) {
                    vh.icon.setImageBitmap(b);
                } else {
                    vh.icon.setImageResource(R.drawable.missing_album);
                }
            } else {
                vh.icon.setImageResource(R.drawable.missing_album);
            }

            convertView.setBackgroundResource(R.drawable.audio_list_item_background);

            return convertView;
        }

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            ArrayList<Integer> IDs = mDataStore.getAudioListByAlbum(mData[pos]);

            // Records the albums view as the source of playback before opening the album details.
            MediaUtils.currentPlaylist = mCurrentView;

            Intent intent = new Intent(AudioBrowser1.this, AlbumDetailsBrowser.class);
            intent.putExtra(AlbumDetailsBrowser.REQUEST_FOR_TRACKBROWSER, TrackBrowser3.ALBUM_REQUEST);
            intent.putExtra("com.altarel.RealPlayer.musicmedia.topString", AudioBrowser1.this.getResources().getString(R.string.albums));
            intent.putExtra("com.altarel.RealPlayer.musicmedia.titleString", mData[pos]);

            // Adding albumName, artistName and albumArtUri to the Intent to be used in the activity
            // to populate the AlbumDetails header
            intent.putExtra(AlbumDetailsBrowser.ALBUM_NAME, mData[pos]);
            // The artist is looked up by the clicked position, the same way getView fills the
            // artist line.
            intent.putExtra(AlbumDetailsBrowser.ARTIST_NAME, mDataStore.getStringByName("artist", pos));

            intent.putExtra(AlbumDetailsBrowser.ALBUM_ART_URI, mDataStore.getAlbumArtByAlbum(mData[pos]));
            intent.putExtra("com.altarel.RealPlayer.musicmedia.tracks", IDs);
            intent.putExtra("com.altarel.RealPlayer.musicmedia.posinlist", pos);

            // Started with ALBUM_REQUEST as the request code, the same value given as the
            // REQUEST_FOR_TRACKBROWSER extra.
            startActivityForResult(intent, TrackBrowser3.ALBUM_REQUEST);
            ReportingManager.getReportingManager(getApplicationContext()).
            trackEvent("list_item_clicked", "list-item", "audioBrowserAlbum", 1);
            ReportingManager.getReportingManager(getApplicationContext()).
            trackPageView("/albumsAlbumDetails");
        }
    }

    // /////////////////////////////////////////////
    // All Music
    // /////////////////////////////////////////////
    private class AllMusicBrowserController extends AudioBrowserController
    implements View.OnClickListener, View.OnCreateContextMenuListener {

        /**
         * Song ids in list order. Row position indexes this list, and getItem returns the Integer
         * id.
         */
        protected ArrayList<Integer> mData;

        public AllMusicBrowserController() {
            LogEngine.v(TAG, "AllMusic()");
            // Loaded once per controller. A rebuild through selectView creates a new controller
            // and reloads the list.
            mData = mDataStore.getAudioList();
        }

        @Override
        public int getCount() {
            // No null check here, unlike the array-backed controllers, so mData must be non-null.
            int retVal = mData.size();
            LogEngine.v(TAG, "AllMusic:getCount():" + retVal);

            return retVal;
        }

        @Override
        public Object getItem(int pos) {
            return mData.get(pos);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        public int removeItemAtPos(int pos) {
            // With an int argument, ArrayList.remove(int) removes by index and not by value. The
            // returned value is the removed id, unboxed.
            return mData.remove(pos);
        }

        private class ViewHolder {
            TextView title;
            TextView artistAlbum;
            TextView duration;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;

            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.song_list_item, null);
                vh = new ViewHolder();
                vh.title = (TextView) convertView.findViewById(R.id.TitleTextView);
                vh.artistAlbum = (TextView) convertView.findViewById(R.id.ArtistAlbumTextView);
                vh.duration = (TextView) convertView.findViewById(R.id.DurationTextView);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder)convertView.getTag();
            }

            // Each row reads its media record by id when drawn, so title, artist, album and
            // duration reflect the store at that moment.
            RealMediaStore.MediaFile m = mDataStore.getAudioById(mData.get(position), position);
            vh.title.setText(m.getTitle());
            vh.artistAlbum.setText(m.getArtist() + " - " + m.getAlbum());
            vh.duration.setText(MediaUtils.formatTime(m.getDuration()));
            convertView.setBackgroundResource(R.drawable.audio_list_item_background);

            return convertView;
        }

        // /////////////////////////////////////////////
        //  Item Click listener
        // /////////////////////////////////////////////
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            //  play and show the now playing screen
            if (mData.size() != 0) {
                // Marks the all-songs view as the source of playback before playback starts.
                MediaUtils.currentPlaylist = mCurrentView;

                startActivity(new Intent(AudioBrowser1.this, NowPlaying.class));
                // Plays every song in list order, starting at the clicked row. Example: clicking
                // row 4 of 20 starts at the fifth song with all 20 queued.
                MediaUtils.playAll(parent.getContext(), MediaUtils.convertArrayListToArray(mData), pos);
                // Shuffle and repeat are saved and the controls refreshed after playback is
                // started.
                saveShuffleRepeatInfo();
                initShuffleRepeatUI(getCount() > 0);
                ReportingManager.getReportingManager(getApplicationContext()).
                trackEvent("list_item_clicked", "list-item", "all-music", 1);
            }
        }

        // /////////////////////////////////////////////
        // OnClickListener
        // /////////////////////////////////////////////
        @Override
        public void onClick(View v) {
            if (v == shuffleButton) {
                try {
                    // The shuffle flag is toggled before it is saved and before the controls are
                    // redrawn, so both reflect the new state.
                    mShuffle = !mShuffle;
                    // Captured before MediaUtils.currentPlaylist is set to this view below, so it
                    // reflects the state before this click.
                    final boolean isCurrent = isCurrentPlaylist();
                    saveShuffleRepeatInfo();
                    initShuffleRepeatUI(getCount() > 0);
                    MediaUtils.currentPlaylist = mCurrentView;

                    // Starts the whole list from the first song when another list was the source,
                    // or when the service is not playing. Otherwise only the shuffle state changes
                    // and the current playback continues.
                    if (!isCurrent || !MediaUtils.sService.isPlaying()) {
                        startActivity(new Intent(AudioBrowser1.this, NowPlaying.class));
                        MediaUtils.playAll(getApplicationContext(), MediaUtils.convertArrayListToArray(mData), 0);
                    }
                } catch (RemoteException ignore) {
                }
            }
        }

        // /////////////////////////////////////////////
        // Context menu
        // /////////////////////////////////////////////
        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
            LogEngine.v(TAG, "onCreateContextMenu");
            // Cleared first, so a failed cast below leaves no stale song from an earlier
            // long-press.
            mDeleteSongID = -1;
            mDeleteSongPos = -1;
            mDeleteSongTitle = null;

            AdapterView.AdapterContextMenuInfo info;

            try {
                // Get the pos of the selected item
                info = (AdapterView.AdapterContextMenuInfo) menuInfo;
            }
            catch (ClassCastException e) {
                LogEngine.e(TAG, "bad menuInfo", e);
                // Without adapter info no row can be identified, so no dialog is shown.
                return;
            }

            // Get the id of the selected item
            mDeleteSongPos = info.position;
            // getItem returns the boxed song id at that position, and it is unboxed here.
            mDeleteSongID = (Integer)getItem(mDeleteSongPos);

            // Get the name of the media
            RealMediaStore.MediaFile m = mDataStore.getAudioById(mDeleteSongID, false, false);

            mDeleteSongTitle = m.getTitle();
            LogEngine.v(TAG,"mDeleteSongID:" +  mDeleteSongID + ", mDeleteSongTitle:" + mDeleteSongTitle);

           // A long-press opens the delete confirmation dialog directly. No items are added to the
           // context menu.
           showDialog(DELETE_SONG_DIALOG);

        }
    }
}
