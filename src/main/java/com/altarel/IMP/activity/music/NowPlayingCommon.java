/*
 * Base screen for playing music: it shows the current track and sends button, key and menu actions
 * to the playback service through MediaUtils. Broadcast receivers registered in onCreate keep the
 * view in step with the service, and subclasses draw the track in populateView. A launch intent
 * carrying an http, https or rtsp URL takes the streaming path. That path plays the URL, queues it
 * for download or does both, using a stored choice or the options dialog. The service is bound
 * only once the EULA check passes, and intent playback waits for both that check and a bound
 * service. Shared flags such as streamingStarted, loadingMusic and isStreamingDialogShow stop
 * actions from repeating across lifecycle callbacks and broadcasts.
 */
package com.altarel.IMP.activity.music;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnLongClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.activity.core.IMPPlayerActivity;
import com.altarel.IMP.activity.search.SearchActivity;
import com.altarel.IMP.com.Constants;
import com.altarel.IMP.equalizer.EqualizerActivity;
import com.altarel.IMP.home.EULAScreen;
import com.altarel.IMP.metadata.MetadataEditActivity;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.streaming.DMUtils;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

/**
 * Common base activity for the now-playing screens. Shows the current song,
 * handles the transport controls and starts playback or download of
 * streaming URLs.
 */

public abstract class NowPlayingCommon extends IMPPlayerActivity {

    /*
     *  Streaming region begin
     */
    private final int STREAMING_OPTIONS_DIALOG = 1;
    /**
     * Each dialog id given to showDialog must be distinct, so these values and the two DIALOG_
     * constants below cover 1 to 4 with no overlap.
     */
    private final int FILE_OVERWRITE_DIALOG = 2;
    /**
     * References kept so the dialogs' own button and key handlers can dismiss them and
     * onCreateDialog can drop an earlier options dialog.
     */
    private Dialog fileOverwriteDialog, optionsDialog;

    /**
     * Preference key for the remembered streaming choice. A stored -1, or no stored value, means
     * no choice was saved, and the options dialog is shown.
     */
    public static final String PREF_STREAMING_SETTINGS_OPTION = "streaming_pref";

    /**
     * These three values serve as the saved preference, the row index in the options list and the
     * option passed to initStreamingDownloadAction, so their order must match the rows drawn by
     * the adapter.
     */
    private static final int STREAMING_PLAYBACK_ONLY = 0;
    private static final int STREAMING_DOWNLOAD_ONLY = 1;
    private static final int STREAMING_PLAYBACK_DOWNLOAD = 2;

    private static final int DIALOG_FORMAT_NOT_SUPPORT = 3;
    private static final int DIALOG_LOADING_STREAMING = 4;
    /**
     * True while the loading dialog is up. Every dismissDialog(DIALOG_LOADING_STREAMING) call is
     * guarded by it and clears it, so the dialog is dismissed only while it is shown.
     */
    private boolean isStreamingDialogShow = false;
    /**
     * Once set, onStart and the service-connected broadcast no longer start playback from the
     * intent. It is kept across recreation through the saved instance state.
     */
    private boolean streamingStarted = false;
    private String mStreamingUrl;
    /**
     * Result of DMUtils.checkToEnqueueDownload, read by checkForFileDownloadCode. The codes 0, -1,
     * -2 and -3 each lead to a different branch there.
     */
    private int fileDownloadResultCode = -1;

    /*
     *  Streaming region end
     */

    protected NowPlayingCommon mActivity;
    /**
     * True between onResume and onPause. The progress handler reads it so it stops rescheduling
     * itself when the screen is hidden.
     */
    protected  boolean mIsScreenVisible = false;
    /**
     * Intent that tryPlayingFromIntent and checkIsStreaming read. onNewIntent replaces it without
     * replaying it, and onCreateSetupService resets it from sStartIntent.
     */
    private Intent mIntent = null;
    /**
     * Static, so it outlives a single activity instance. onCreateSetupService compares the current
     * intent to it by reference to tell a new launch from a recreation.
     */
    private static Intent sStartIntent = null;

    private RelativeLayout mUserSettings;
    private boolean eulaOk = false;

    protected TextView mSongTitle;
    protected TextView mArtist;
    protected TextView mAlbum;
    protected Button mPreviousTrack;
    protected Button mToggleAlbumArtPlaylistView;
    protected Button mNextTrack;
    protected Button mshuffleButton;
    private Button mPlayPause;
    protected Button mrepeatButton;
    protected ImageView mAlbumArtImage;
    protected RelativeLayout mAlbumArts;
    /**
     * Refreshed from the service on each onResume for subclasses to use.
     */
    protected int[] mCurrentPlaylistTracks;

    protected RelativeLayout mRelativeLayout1;
    protected TextView mPositionText;
    private TextView mDurationText;
    protected TextView mBufferedText;
    protected SeekBar mProgress;
    protected RatingBar mRating;

    protected Handler mProgressUpdater;
    /**
     * Cached in milliseconds once it is positive. fastForward uses it as the upper seek bound.
     */
    protected long mDuration; // track total duration
    private Button mBackButton;

    AttributeSet mAttrs;
    protected int mInPlayIndex;
    protected boolean mHasPrev = true,mPlaylistShown=false;

    protected ProgressDialog mProgressDialog;
    protected boolean mIsStreaming = false;
    private boolean mWasFromIMP = false;

    //layout used by setContentView; subclasses may change it
    protected int mLayout=R.layout.now_playing;
    protected Button mHomeBtn = null;

    private static String TAG = "RP-NowPlayingCommon";

    public NowPlayingCommon() {

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Reads the premium status and sets the inline player mode before any view is built.
        super.onCreate(savedInstanceState);
        Log.d(TAG,"onCreate");
        IMPUtil.checkIsPremium(this);
        MusicMainActivity.setInlinePlayer(0);

        mActivity=this;
        // Register for Status Changes to Player
        IntentFilter f = new IntentFilter();
        f.addAction("com.altarel.RealPlayer.playstatechanged");
        f.addAction("com.altarel.RealPlayer.playbackcomplete");
        f.addAction("com.altarel.RealPlayer.playingnext");
        f.addAction("com.altarel.RealPlayer.metachanged");
        f.addAction("com.altarel.RealPlayer.sdcardejected");
        f.addAction("com.altarel.RealPlayer.asyncopencomplete");

        // Both receivers must be registered before the service can broadcast; onDestroy
        // unregisters them.
        registerReceiver(mStatusListener, new IntentFilter(f));
        IntentFilter f2 = new IntentFilter();
        f2.addAction("com.altarel.RealPlayer.MediaPlaybackServiceERROR");
        f2.addAction("com.altarel.RealPlayer.MediaPlaybackServiceCONNECTED");
        registerReceiver(mMediaPlaybackServiceErrorListener, new IntentFilter(f2));

        // Must come before setContentView, because window features cannot be requested after
        // content is set.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        if(getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE){
        }
        setContentView(mLayout);
        DisplayMetrics metrics = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(metrics);
        // Binds views and listeners. This has to happen before the EULA branch, since the
        // receivers and tryPlayingFromIntent use these views.
        setup();
        eulaOk = EULAScreen.checkForEULATermsAccepted(this);
        // Until the EULA is accepted, the service is neither bound nor used. onActivityResult with
        // request code 11 finishes the setup.
        if (!eulaOk) {
            Intent intent = new Intent(this, EULAScreen.class);
            startActivityForResult(intent, 11);
            Log.d(TAG, "onCreate:EULA SHOWN");
        } else {
            onCreateSetupService();
        }
    }

    /**
     * Records the launch intent and binds the playback service if it is not already active.
     * Binding is asynchronous, and the CONNECTED broadcast later drives playback when onStart
     * found no active service.
     */
    private void onCreateSetupService() {
        // The extras are re-read only when the activity got a different intent object than the
        // last recorded launch, or has none yet. A recreated activity with the same intent keeps
        // its flag.
        if (getIntent() != sStartIntent || mIntent == null) {
            sStartIntent = getIntent();
            mIntent = sStartIntent;
            mWasFromIMP = mIntent.getBooleanExtra("com.altarel.RealPlayer",false);
        }
        // Initialises the DataStore singleton with this context before the service or the menu
        // handlers query it.
        DataStore.getInstance(this);
        if (!MediaUtils.isActive()) {
            Log.d(TAG, "Service not bound yet, try to bind it...");
            if(!MediaUtils.bindToMusicService(this))
                android.util.Log.e(TAG, "Unable to bind to RealPlayer service");
        }
    }

    /**
     * Handles only the EULA screen started with code 11. A result code of 2 closes the player; any
     * other result completes setup and sets eulaOk so onStart and onDestroy treat the service as
     * in use. Results for any other request code also finish the activity.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 11) {
            if (resultCode == 2) {
                finish();
            } else {
                onCreateSetupService();
                eulaOk = true;
            }
        } else {
            finish();
        }
    }


    @Override
    public View onCreateView(String name, Context context, AttributeSet attrs) {
        // Keeps the attribute set from the last inflated view. Returning null lets the normal
        // inflation path create the view.
        mAttrs = attrs;
        return null;
    }

    @Override
    public void onNewIntent(Intent intent) {
        Log.d(TAG,"onNewIntent");
        // Only swaps the stored intent. The new data is played only when tryPlayingFromIntent runs
        // again, through onStart or the connected broadcast, and only while streamingStarted is
        // false.
        mIntent = intent;
    }

    private void tryPlayingFromIntent() {
        Log.d(TAG, "playFromIntent");
        if (mIntent != null) {
            Uri uri = mIntent.getData();
            String filename;
            if (uri != null && uri.toString().length() > 0) {
                String scheme = uri.getScheme();
                if ("file".equals(scheme))
                    filename = uri.getPath();
                else
                    filename = uri.toString();
                // A non-null progress dialog means the loading dialog was already created, so the
                // streaming choice is not offered again for the same activity.
                if (("http".equals(scheme) || "https".equals(scheme) || "rtsp".equals(scheme)) && mProgressDialog == null) {
                    mStreamingUrl = filename;
                    checkStreamingSettings();
                    mArtist.setText(R.string.streaming);
                    mSongTitle.setText(mStreamingUrl);
                    mToggleAlbumArtPlaylistView.setVisibility(View.GONE);
                    mBufferedText.setVisibility(View.VISIBLE);
                } else {
                    // Local files restart playback only when the service is not active or is
                    // playing another path, so returning to the screen for the current song does
                    // not restart it.
                    if (!MediaUtils.isActive() || MediaUtils.getPath() == null || !MediaUtils.getPath().equals(filename)) {
                        MediaUtils.playURL(this, filename);
                        streamingStarted = true;
                    }
                }
                DLPStatsManager.getInstance(this).trackEvent("pl", "1");
            } else {
                DLPStatsManager.getInstance(this).trackEvent("pl", "2");
                Log.d(TAG, "No intent received");
            }
        } else {
            DLPStatsManager.getInstance(this).trackEvent("pl", "0");
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Restores the flag so a recreated activity does not replay the URL it already started.
        streamingStarted = savedInstanceState.getBoolean("streamingStarted");
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("streamingStarted", streamingStarted);
    }

    @Override
    public void onStart() {
        super.onStart();
        Log.d(TAG,"onStart");
        // Intent playback needs an accepted EULA and a bound service. When the service is not
        // bound yet, the CONNECTED broadcast handler makes the same calls later.
        if (!streamingStarted && eulaOk) {
            checkIsStreaming();
            if (MediaUtils.isActive()) {
                tryPlayingFromIntent();
            }
        }
    }

    protected void updateProgress() {
        // Starts the 500 ms refresh loop only while playing; the loop stops itself when playback
        // ends.
        if (MediaUtils.isPlaying()) {
            mProgressUpdater.sendEmptyMessage(0);
        }
    }

    protected void onNetworkDisconnected() {
        // Only a stream depends on the network, so local playback shows no alert.
        if (mIsStreaming)
            IMPUtil.networkLostAlert(this, getResources().getString(R.string.lost_network_connection_confirmation));
    }

    protected void onSDCardUnmounted() {
        Log.d(TAG, "onSDCardUnmounted: isStreaming=" + mIsStreaming);
        // Streams do not read from the card, so they keep playing. For local media, the stop
        // depends on the content type derived from the title: types 0 and 2 to 5 stop playback,
        // and any other type keeps playing while the alert is shown.
        if (!mIsStreaming) {
            RealMediaStore.MediaFile media = MediaUtils.getCurrentAudioMedia();
            if (media != null) {
                String title = media.getTitle();
                int contentType = MediaUtils.getContentType(title);
                if (contentType == 0 || contentType == 2
                        || contentType == 3 || contentType == 4
                        || contentType == 5)
                    stop();
            }
            IMPUtil.sdUnmountedAlert(this, getResources().getString(R.string.sd_unmounted_confirmation));

        }
        super.onSDCardUnmounted();
    }

    @Override
    protected void onSDCardMounted() {
        Log.d(TAG, "onSDCardMounted: isStreaming=" + mIsStreaming);
        // Removes the unmounted alert first, then lets the base class react, then redraws the
        // track from the newly available media.
        IMPUtil.removeSdUmountedAlert();
        super.onSDCardMounted();
        populateView();
    }

    @Override
    public void onResume() {
        super.onResume();

        Log.d(TAG, "onResume ");
        mIsScreenVisible = true;
        mCurrentPlaylistTracks=MediaUtils.getCurrentPlaylist();
        // Opens the current queue entry when the service has nothing loaded, so populateView has a
        // track to show.
        if (!MediaUtils.isInitialized()) {
            MediaUtils.openCurrent();
        }
        populateView();
        updatePlayPauseButtonImage();
        setShuffleRepeat();
        // With no card and no stream nothing can play, so the unmounted path runs at once;
        // otherwise the base class checks card state and watches for changes.
        if (!IMPUtil.sdcardExists() && !mIsStreaming) {
            Log.e(TAG, "SDCARD: onResuming from widget when sdcard is not accessible, exit this activity.");
            onSDCardUnmounted();
        } else {
            checkSDCardStateWithChangeActions();
        }
        checkNetworkConnectivityWithChangeActions();

        // Playback may have begun while the screen was hidden and missed the broadcast, so the
        // loading dialog is cleared here as well.
        if (MediaUtils.isPlaying() && !MediaUtils.isPaused() && isStreamingDialogShow ) {
            dismissDialog(DIALOG_LOADING_STREAMING);
            isStreamingDialogShow = false;
        }

        Log.d(TAG, "NP: onResume DONE");
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Set on every pause.
     */
    private boolean onPauseVisited = false;

    @Override
    public void onPause() {
        Log.d(TAG, "onPause " + this.isFinishing());
        onPauseVisited = true;
        mIsScreenVisible = false;
        // Leaving the screen while "playback and download" is active queues the download at this
        // point.
        checkStreamingAndDownload();
        super.onPause();
        Log.d(TAG, "onPause DONE");
    }

    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        unregisterReceiver(mStatusListener);
        unregisterReceiver(mMediaPlaybackServiceErrorListener);

        // Binding happens only after the EULA is accepted, so unbinding is limited to the same
        // case.
        if (eulaOk) {
            MediaUtils.unbindFromMusicService(this);
        }
        super.onDestroy();
    }

    /**
     * Syncs both toggle buttons with the service modes. Repeat 1 shows repeat_one, 2 shows loop_on
     * and any other value shows loop_off. Both buttons are updated only when the shuffle button
     * exists in the layout.
     */
    private void setShuffleRepeat() {
        if (mshuffleButton != null) {
            if (MediaUtils.getShuffleMode() != 0)
                mshuffleButton.setBackgroundResource(R.drawable.shuffle_on);
            else
                mshuffleButton.setBackgroundResource(R.drawable.shuffle_off);
            int repeatState = MediaUtils.getRepeatMode();

            if (repeatState == 1)
                mrepeatButton.setBackgroundResource(R.drawable.repeat_one);
            else if (repeatState == 2)
                mrepeatButton.setBackgroundResource(R.drawable.loop_on);
            else
                mrepeatButton.setBackgroundResource(R.drawable.loop_off);
        }
    }

    protected void setMatrix(){

    }

    /**
     * Looks up the views that may exist in mLayout; any of them may be null in a given layout. The
     * transport buttons get listeners only when the play/pause button is present, and the other
     * transport buttons are then expected to exist as well.
     */
    protected void setup() {
        mAlbumArtImage = (ImageView)findViewById(R.id.AlbumArtImageView);
        mUserSettings = (RelativeLayout)findViewById(R.id.UserSettingsLayout);
        mAlbumArts=(RelativeLayout)findViewById(R.id.now_playing_AlbumArtLayout);
        mSongTitle = (TextView)findViewById(R.id.TitleText);
        mArtist = (TextView)findViewById(R.id.TopText);
        mPositionText = (TextView)findViewById(R.id.PositionTextView);
        mDurationText = (TextView)findViewById(R.id.DurationTextView);

        mshuffleButton=(Button)findViewById(R.id.shuffleButton);

        mPreviousTrack=(Button)findViewById(R.id.PreviousTrackButton);
        mPlayPause = (Button)findViewById(R.id.PlayPauseButton);
        mNextTrack=(Button)findViewById(R.id.NextTrackButton);
        View mEqualizerButton = findViewById(R.id.EqualizerButton);

        // With premium features disabled, the equalizer button is hidden but keeps its listener.
        if (Constants.DisablePremiumFeatures && mEqualizerButton != null) {
            mEqualizerButton.setVisibility(View.GONE);
        }
        mrepeatButton=(Button)findViewById(R.id.repeatButton);

        mBackButton=(Button)findViewById(R.id.back_button);
        mHomeBtn = (Button)findViewById(R.id.HomeButton);
        mBufferedText=(TextView)findViewById(R.id.BufferedTextView);
        mToggleAlbumArtPlaylistView  =  (Button)findViewById(R.id.PlaylistView);
        if ( mToggleAlbumArtPlaylistView != null  )
            mToggleAlbumArtPlaylistView.setOnClickListener(mToggleAlbumartPlaylistViewClickedListener);
        if ( mAlbumArtImage != null  )
            mAlbumArtImage.setOnClickListener(userSettingsControlListener);
        if(mHomeBtn != null){
            mHomeBtn.setOnClickListener(mHomeBtnClickedListener);
        }
        if (mPlayPause != null) {
            mPlayPause.setOnClickListener(mTransportControlClickedListener);
            mPreviousTrack.setOnClickListener(mTransportControlClickedListener);
            mNextTrack.setOnClickListener(mTransportControlClickedListener);
            if (mEqualizerButton != null ) mEqualizerButton.setOnClickListener(mTransportControlClickedListener);
            mshuffleButton.setOnClickListener(mTransportControlClickedListener);
            mrepeatButton.setOnClickListener(mTransportControlClickedListener);
            mPreviousTrack.setOnLongClickListener(mTransportControlLongClickedListener);
            mNextTrack.setOnLongClickListener(mTransportControlLongClickedListener);
            mPreviousTrack.setOnTouchListener(mTransportControlTouchedListener);
            mNextTrack.setOnTouchListener(mTransportControlTouchedListener);

        }
        // Progress loop: each message refreshes the position, then queues one more message 500 ms
        // later while playing and visible. The hasMessages check keeps extra sendEmptyMessage
        // calls from stacking into parallel loops.
        mProgressUpdater=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                updatePosition();
                if (MediaUtils.isPlaying() && mIsScreenVisible && !mProgressUpdater.hasMessages(0)) {
                    mProgressUpdater.sendEmptyMessageDelayed(0, 500L);
                }
            }
        };
        // Check to see if we have a permanent menu button or not
        if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
            ViewConfiguration config = ViewConfiguration.get(this);
            boolean menuKey = config.hasPermanentMenuKey();
            if (!menuKey) showMenuButton();
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The menu is rebuilt on each open. Streams, and screens with no current media, get an
        // empty menu from this method.
        menu.clear();
        if (!mIsStreaming && MediaUtils.getCurrentAudioMedia() != null) {
            getMenuInflater().inflate(R.menu.music_player_menu, menu);
            // An id of -1 means the track has no library entry, so actions that need a media id
            // are hidden.
            if (MediaUtils.getCurrentAudioMedia().getId() == -1) {
                menu.findItem(R.id.addToPlaylist).setVisible(false);
                menu.findItem(R.id.addAsRingtone).setVisible(false);
                menu.findItem(R.id.editMetadata).setVisible(false);
                menu.findItem(R.id.share).setVisible(false);
                menu.findItem(R.id.searchSimilar).setVisible(false);
            }
            if ( Constants.DisablePremiumFeatures ) menu.findItem(R.id.editMetadata).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        boolean ret = true;

        // Return if current media info is not available
        RealMediaStore.MediaFile curMedia = MediaUtils.getCurrentAudioMedia();
        // Returning false without handling covers the case where the service has no current media,
        // so every branch below can use curMedia.
        if (curMedia == null)
            return false;

        switch (itemId) {
            case R.id.addToPlaylist:
                int curTrackId = curMedia.getId();
                if (curTrackId != -1) {
                    // The playlist editor receives the single track id as a one-element array.
                    PlaylistAE add = new PlaylistAE(this, new int[] { curTrackId });
                    add.showPlaylistDialog();
                } else {
                    Toast.makeText(this, R.string.cant_add_song_to_playlist, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.searchSimilar:
                String search_key_words = null;
                String check_str = curMedia.getAlbum();
                if (check_str != null)
                    search_key_words = curMedia.getArtist();
                if (search_key_words != null && !search_key_words.trim().equals("")) {
                    Intent intentSearch = new Intent();
                    intentSearch.setClass(this, SearchActivity.class);
                    intentSearch.putExtra(SearchManager.QUERY, search_key_words);
                    startActivity(intentSearch);
                }
                break;

            case R.id.addAsRingtone:
                String path = curMedia.getUri();
                // The path is mapped to a MediaStore row id. With id -1 there is no row, the
                // ringtone is left unchanged and the failure toast is shown.
                int id = DataStore.getInstance().getProviderIdByMediaPath(this, path);
                Uri myUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
                String toastStatus = getString(R.string.set_current_song_as_ringtone, curMedia.getTitle());

                if (id != -1 && myUri != null && toastStatus != null) {
                    Uri aUri = IMPUtil.fileToContentUri(this, IMPUtil.AudioType, myUri);
                    RingtoneManager.setActualDefaultRingtoneUri(this, RingtoneManager.TYPE_RINGTONE, aUri);
                    // The system default ringtone is set first, then the IS_RINGTONE flags in the
                    // media database are updated for this id.
                    setAudioAsRingtone(id);
                    Toast.makeText(this, toastStatus, Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(this, R.string.cannot_set_song_as_ringtone, Toast.LENGTH_SHORT).show();
                }
                break;
            case R.id.editMetadata:
                // The metadata editor is reached only when the premium check passes, and is given
                // the track's library id.
                if ( IMPUtil.checkIsPremiumWithActivity(mActivity) ) {
                    Intent intent = new Intent();
                    intent.setClass(this, MetadataEditActivity.class);
                    intent.putExtra("_id", curMedia.getId());
                    startActivity(intent);
                }
                break;
            default:
                // Handles the share item. A file with no content URI and no library id falls back
                // to the service's current path.
                String uri = curMedia.getUri();
                if (uri.equals("") && curMedia.getId() == -1)    // if media content uri is empty and _id is -1
                    uri = MediaUtils.getPath();
                if (itemId == R.id.share && uri != null)
                    IMPUtil.shareContent(this, uri, IMPUtil.AudioType);
        }

        // Every handled branch reports the item as consumed, even when it only showed a toast.
        return ret;
    }

    ///////////////////////////////////////////////////////////////////////////
    // Misc Button Listeners
    ///////////////////////////////////////////////////////////////////////////
    private OnClickListener userSettingsControlListener = new OnClickListener(){
      // Tapping the album art toggles the user settings panel between visible and invisible; it is
      // never set to gone.
      @Override
      public void onClick(View v){
          if(mUserSettings.getVisibility()==View.VISIBLE){
              mUserSettings.setVisibility(View.INVISIBLE);
          }
          else{
              mUserSettings.setVisibility(View.VISIBLE);
          }
      }
    };

    private OnClickListener mToggleAlbumartPlaylistViewClickedListener = new OnClickListener(){
        // Swaps between the album-art screen and the list screen. The flag extra is set to true,
        // and this activity is finished so only one now-playing screen stays on the stack.
        public void onClick(View v) {
            Intent intent;
            Log.v(TAG, "onClick: ToggleAlbumartPlaylistView");
            if(mActivity instanceof NowPlaying){
                intent = new Intent(mActivity, NowPlayingList.class);
            }
            else{
                intent = new Intent(mActivity, NowPlaying.class);
            }
            intent.putExtra("com.altarel.RealPlayer", true);
            mActivity.startActivity(intent);
            NowPlayingCommon.this.finish();
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Transport Control Button Listeners
    ///////////////////////////////////////////////////////////////////////////

    private OnClickListener mTransportControlClickedListener = new OnClickListener() {
        public void onClick(View vBtn) {
            // Routes by view id, so one listener serves all transport buttons. Prev, next,
            // equalizer, repeat-to-loop and shuffle-on also log a usage event.
            switch (vBtn.getId()) {
                case R.id.PlayPauseButton:
                    togglePlayPause();
                    break;

                case R.id.PreviousTrackButton:
                    previousTrack();
                    DLPStatsManager.getInstance(NowPlayingCommon.this).trackEvent(
                            "copv", 1);
                    break;

                case R.id.NextTrackButton:
                    nextTrack();
                    DLPStatsManager.getInstance(NowPlayingCommon.this).trackEvent(
                            "con", 1);
                    break;

                case R.id.EqualizerButton:
                    // The equalizer opens only for local playback with an equalizer instance.
                    // Otherwise, after the premium check passes, the format-not-supported dialog
                    // is shown.
                    if ( IMPUtil.checkIsPremiumWithActivity(mActivity) ) {
                        if( !mIsStreaming && MediaUtils.getEqualizer() != null ){
                            Intent intent = new Intent(NowPlayingCommon.this,EqualizerActivity.class);
                            startActivity(intent);
                        } else{
                            showDialog(DIALOG_FORMAT_NOT_SUPPORT);
                        }
                    }
                    DLPStatsManager.getInstance(NowPlayingCommon.this).trackEvent(
                            "coe", 1);
                    break;

                case R.id.repeatButton:
                    // The service returns the new mode, 0, 1 or 2, and the button image follows it
                    // directly instead of being read back later.
                    int mode = MediaUtils.toggleRepeatMode();
                    if (mode == 2) {
                        mrepeatButton.setBackgroundResource(R.drawable.loop_on);
                        DLPStatsManager.getInstance(NowPlayingCommon.this).trackEvent(
                                "co", 1);
                    } else if (mode == 1) {
                        mrepeatButton.setBackgroundResource(R.drawable.repeat_one);
                    } else {
                        mrepeatButton.setBackgroundResource(R.drawable.loop_off);
                    }
                    break;

                case R.id.shuffleButton:
                    int shuffle = MediaUtils.toggleShuffleMode();
                    if (shuffle == 1) {
                        mshuffleButton.setBackgroundResource(R.drawable.shuffle_on);
                        DLPStatsManager.getInstance(NowPlayingCommon.this).trackEvent(
                                "cos", 1);
                    } else {
                        mshuffleButton.setBackgroundResource(R.drawable.shuffle_off);
                    }

                    // The view is redrawn after a shuffle change.
                    populateView();
                    break;
            }
        }

    };

    /**
     * Read and written under the handler's lock. Clearing the flag in endRewind stops the handler
     * from queuing the next step.
     */
    private boolean mRewinding = false;
    private boolean mFastForwarding = false;

    /**
     * Each message seeks back once and, while the flag is set, queues another after REWIND_SPEED
     * ms. Holding the button through 2000 ms gives steps at 0, 500, 1000, 1500 and 2000 ms, which
     * is five 5 s steps, about 25 s.
     */
    private Handler mRewinder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            rewind();
            synchronized (mRewinder) {
                if (mRewinding)
                    mRewinder.sendEmptyMessageDelayed(0, REWIND_SPEED);
            }
        }
    };

    /**
     * Same loop as mRewinder in the forward direction, one 5 s step every FASTFWD_SPEED ms while
     * mFastForwarding holds.
     */
    private Handler mFastForwarder = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            fastForward();
            synchronized (mFastForwarder) {
                if (mFastForwarding)
                    mFastForwarder.sendEmptyMessageDelayed(0, FASTFWD_SPEED);
            }
        }
    };

    private OnLongClickListener mTransportControlLongClickedListener = new OnLongClickListener() {

        public boolean onLongClick(View vBtn) {
            // Seeking is refused while a track change is loading or playback is paused, but the
            // long click is still consumed.
            if (!loadingMusic) {
                int id = vBtn.getId();
                Log.v(TAG, "onClick: TransportControlLong " + id);
                if (!MediaUtils.isPaused()) {
                    if (R.id.NextTrackButton == id) {
                        beginFastForward();
                    } else if (R.id.PreviousTrackButton == id) {
                        beginRewind();
                    }
                }
            }
            // Returning true consumes the long press.
            return true;
        }
    };

    private OnClickListener mHomeBtnClickedListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Finishing after going home keeps this screen from remaining in the back stack.
            IMPUtil.goHome(NowPlayingCommon.this);
            NowPlayingCommon.this.finish();
        }
    };

    private OnTouchListener mTransportControlTouchedListener = new OnTouchListener() {
        // Ends the seek loop begun by a long press when the finger lifts, the gesture is cancelled
        // or the touch leaves the view.
        public boolean onTouch(View vBtn, MotionEvent event) {
            float pt[] = { event.getX(), event.getY() };
            Log.d(TAG, "mTransportControlTouchedListener (" + pt[0] + "," + pt[1] + ")");

            switch (event.getAction()) {
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_OUTSIDE:
                    int id = vBtn.getId();

                    if (R.id.NextTrackButton == id) {
                        endFastForward();
                    } else if (R.id.PreviousTrackButton == id) {
                        endRewind();
                    }
                    break;
            }
            // Returning false lets the button still run its normal click and long-click detection.
            return false;
        }
    };

    ///////////////////////////////////////////////////////////////////////////
    // Transport Control Button Sub-Handlers
    ///////////////////////////////////////////////////////////////////////////

    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive while the activity is finishing are ignored, so views are not
            // updated on a closing screen.
            if (!isFinishing()) {
                String action = intent.getAction();
                if (action.equals("com.altarel.RealPlayer.playbackcomplete")) {
                    updatePlayPauseButtonImage();
                    // When playback completes, a "playback and download" session queues its
                    // download at this point.
                    checkStreamingAndDownload();
                } else if (action.equals("com.altarel.RealPlayer.playingnext")) {
                    // do nothing, let Service handle
                } else if (action.equals("com.altarel.RealPlayer.playstatechanged")) {
                    // Duration is fetched only once playing, when the service can report it. The
                    // progress loop is restarted, and the loading dialog is closed because the
                    // stream has begun.
                    if (MediaUtils.isPlaying()) {
                        updateDuration();
                        mProgressUpdater.sendEmptyMessage(0);
                        if (isStreamingDialogShow) {
                            dismissDialog(DIALOG_LOADING_STREAMING);
                            isStreamingDialogShow = false;
                        }
                    }
                    updatePlayPauseButtonImage();
                } else if (action.equals("com.altarel.RealPlayer.metachanged")) {
                    // Drops the cached media file so populateView reads the new track's details.
                    MediaUtils.clearMediaFile();
                    populateView();
                    // After a 100 ms delay MSG_LOADING_DONE clears loadingMusic, which re-enables next,
                    // previous and seeking.
                    handler.sendEmptyMessageDelayed(MSG_LOADING_DONE, 100);
                } else if (action.equals("com.altarel.RealPlayer.asyncopencomplete")) {
                    if (isStreamingDialogShow) {
                        dismissDialog(DIALOG_LOADING_STREAMING);
                        isStreamingDialogShow = false;
                    }
                }
            }
        }
    };

    /**
     * Receives errors and connection news from the service. Any of these broadcasts first closes a
     * shown loading dialog, so a failed stream does not leave the spinner up.
     */
    private BroadcastReceiver mMediaPlaybackServiceErrorListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (isStreamingDialogShow) {
                dismissDialog(DIALOG_LOADING_STREAMING);
                isStreamingDialogShow = false;
            }
            String action = intent.getAction();
            if ("com.altarel.RealPlayer.MediaPlaybackServiceERROR".equals(action)) {
                // The error extra is passed to Toast as a string resource id; a missing extra
                // yields -1, which is only logged.
                int what = intent.getIntExtra("error", -1);
                if (what == -1) {
                    Log.e(TAG, "Program logic error");
                } else {
                    Toast.makeText(NowPlayingCommon.this, what, Toast.LENGTH_SHORT).show();
                }
            } else if ("com.altarel.RealPlayer.MediaPlaybackServiceCONNECTED".equals(action)) {
                // First point where the service is bound. If onStart found it unbound, intent
                // playback starts here, unless streaming has already begun.
                if (!streamingStarted) {
                    if (mIntent != null)
                        checkIsStreaming();
                    tryPlayingFromIntent();
                    populateView();
                }
            }
        }
    };

    private static final int REWIND_SPEED = 500;
    private static final int FASTFWD_SPEED = 500;

    /**
     * Sends the first step at once, then mRewinder reschedules itself until endRewind. The flag is
     * set under the same lock the handler checks.
     */
    private void beginRewind() {
        synchronized (mRewinder) {
            mRewinding = true;
            mRewinder.sendEmptyMessage(0);
        }
    }

    /**
     * Clearing the flag and removing queued messages together ensure no more seeks run after
     * release.
     */
    private void endRewind() {
        synchronized (mRewinder) {
            mRewinding = false;
            mRewinder.removeMessages(0);
        }
    }

    private void beginFastForward() {
        synchronized (mFastForwarder) {
            mFastForwarding = true;
            mFastForwarder.sendEmptyMessage(0);
        }
    }

    private void endFastForward() {
        synchronized (mFastForwarder) {
            mFastForwarding = false;
            mFastForwarder.removeMessages(0);
        }
    }

    /**
     * Moves back 5000 ms only while the result stays above 0. For example, at 3000 ms the target
     * would be -2000, so nothing happens and the track is not reset to the start.
     */
    private void rewind() {
        long nextPos = MediaUtils.getPosition() - 5000;
        if (nextPos > 0) {
            MediaUtils.seek(nextPos);
        }
    }

    /**
     * Moves forward 5000 ms only while the target stays below the cached duration. With a 180000
     * ms track at 176000 ms, the target of 181000 is skipped.
     */
    private void fastForward() {
        long nextPos = MediaUtils.getPosition() + 5000;
        if (nextPos < mDuration) {
            MediaUtils.seek(nextPos);
        }
    }

    private void updatePlayPauseButtonImage() {
        if (mPlayPause != null) {
            if (MediaUtils.isPlaying()) {
                mPlayPause.setBackgroundResource(R.drawable.pause);
            } else {
                mPlayPause.setBackgroundResource(R.drawable.play_av);
            }
        }
    }
    protected void updateDuration() {
        // Only a zero or negative cached value is replaced, so the first positive duration
        // reported is kept.
        if(mDuration<=0)
            mDuration = MediaUtils.getDuration();
        if (mDurationText != null) {
            mDurationText.setText(MediaUtils.formatTime(mDuration));
        }
    }

    protected void updatePosition() {
        // Only streams update the secondary bar. A buffer level of 42 shows as the buffered label
        // followed by "42 %".
        if (mIsStreaming && mProgress != null) {
            int buffered = MediaUtils.getBufferedPecentage();
            mProgress.setSecondaryProgress(buffered);
            mBufferedText.setText(getString(R.string.buffered) + String.valueOf(buffered) + " %");
        }
    }

    private void nextTrack() {
        // loadingMusic blocks repeated track changes until the metachanged broadcast and the 100
        // ms MSG_LOADING_DONE clear it. removeMessages keeps at most one pending skip.
        if (!loadingMusic) {
            loadingMusic = true;
            handler.removeMessages(NEXT_TRACK);
            handler.sendEmptyMessage(NEXT_TRACK);
        }
    }

    private void previousTrack() {
        if (!loadingMusic) {
            loadingMusic = true;
            handler.removeMessages(PRE_TRACK);
            handler.sendEmptyMessage(PRE_TRACK);
        }
    }

    /**
     * The current play state decides the action, so the same button and the play/pause key both
     * toggle.
     */
    private void togglePlayPause() {
        Log.d(TAG, "togglePlayPause");
        if (MediaUtils.isPlaying()) {
            MediaUtils.pause();
        } else {
            MediaUtils.play();
        }
    }

    private void stop() {
        if (MediaUtils.isPlaying()) {
            MediaUtils.stop();
        }
    }

    private static final int NEXT_TRACK = 1;
    private static final int PRE_TRACK = 2;
    private static final int MSG_LOADING_DONE = 3;

    /**
     * Set by nextTrack and previousTrack, and cleared only by MSG_LOADING_DONE. It also disables
     * long-press seeking while true.
     */
    private Boolean loadingMusic = false;

    /**
     * Runs track changes on the main thread, redrawing the view right after the service moves, and
     * clears the loading flag when MSG_LOADING_DONE arrives.
     */
    private Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case NEXT_TRACK:
                    MediaUtils.next();
                    populateView();
                    break;
                case PRE_TRACK:
                    MediaUtils.prev();
                    populateView();
                    break;
                case MSG_LOADING_DONE:
                    loadingMusic = false;
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean handled = true;
        Log.d(TAG, "keyCode: " + keyCode);
        // Media keys drive the same helpers as the on-screen buttons. Rewind and fast-forward
        // start here and stop in onKeyUp.
        switch (keyCode) {
            case KeyEvent.KEYCODE_MEDIA_STOP:
                stop();
                break;

            case KeyEvent.KEYCODE_HEADSETHOOK:
            case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                togglePlayPause();
                break;

            case KeyEvent.KEYCODE_MEDIA_NEXT:
                nextTrack();
                break;

            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                previousTrack();
                break;

            case KeyEvent.KEYCODE_MEDIA_REWIND:
                beginRewind();
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                beginFastForward();
                break;

            case KeyEvent.KEYCODE_BACK:
                // A pending "playback and download" queues its download here. There is no break,
                // so control falls into default and the base class still handles back.
                checkStreamingAndDownload();

            default:
                handled = super.onKeyDown(keyCode, event);
                break;
        }

        return handled;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        boolean handled = true;
        switch (keyCode) {

            // Ends the seek loop started by the matching key in onKeyDown.
            case KeyEvent.KEYCODE_MEDIA_REWIND:
                endRewind();
                break;

            case KeyEvent.KEYCODE_MEDIA_FAST_FORWARD:
                endFastForward();
                break;

            default:
                handled = super.onKeyUp(keyCode, event);
                break;
        }

        return handled;
    }

    /**
     * Clears IS_RINGTONE on every row that has it, then sets it on the given id, so only this song
     * stays flagged in the media database.
     */
    private void setAudioAsRingtone(int id) {
        ContentResolver resolver = getContentResolver();
        // Set the flag in the database to mark this as a ringtone
        ContentValues values = new ContentValues(1);
        values.put(MediaStore.Audio.Media.IS_RINGTONE, Integer.valueOf(0));
        resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values, MediaStore.Audio.Media.IS_RINGTONE + " = 1",
                null);
        ContentValues values1 = new ContentValues(1);
        values1.put(MediaStore.Audio.Media.IS_RINGTONE, Integer.valueOf(1));
        resolver.update(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values1, MediaStore.Audio.Media._ID + " = " + id,
                null);
    }

    /*
    *  Streaming region begin
     */

    /**
     * check streaming setting in when playing a new streaming URL
     */
    private void checkStreamingSettings() {
        // The -1 default marks "never saved" and opens the options dialog. A saved value is used
        // at once without asking again.
        long option = IMPUtil.getPref(getApplicationContext(), PREF_STREAMING_SETTINGS_OPTION, -1L);
        if (option == -1) {
            showDialog(STREAMING_OPTIONS_DIALOG);
        } else {
            initStreamingDownloadAction(false, (int) option);
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        // Called by showDialog for each dialog id. The activity keeps the created dialog and
        // reuses it for later showDialog calls with the same id.
        Dialog mDialog = null;
        LayoutInflater factory = LayoutInflater.from(this);
        switch (id) {
            case FILE_OVERWRITE_DIALOG:
                fileOverwriteDialog = new AlertDialog.Builder(this).setTitle("File Overwrite Prompt")
                        .setMessage(
                                "The file \"" + DMUtils.getFileNameFromUrl(mStreamingUrl)
                                        + "\" already exists? Continue to overwrite")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Overwrite means deleting the existing file, queuing a fresh
                                // download, starting the download service and closing this screen.
                                DMUtils.deleteDownloadedFile(DMUtils.getFileNameFromUrl(mStreamingUrl));
                                int id = DMUtils.enqueueDownload(NowPlayingCommon.this, mStreamingUrl, null,
                                        1);
                                DMUtils.startDMService(NowPlayingCommon.this, id);
                                NowPlayingCommon.this.finish();
                            }
                        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // On cancel the database may be closed if nothing else is using
                                // it, and the screen closes.
                                checkForDBCleanUp();
                                NowPlayingCommon.this.finish();
                            }
                        }).create();
                return fileOverwriteDialog;
            case DIALOG_FORMAT_NOT_SUPPORT:
                return new AlertDialog.Builder(this)
                        .setTitle(R.string.alert)
                        .setMessage(R.string.equalizer_format_not_support)
                        .setPositiveButton(R.string.close, null).create();
            case DIALOG_LOADING_STREAMING:
                mProgressDialog = new ProgressDialog(this);
                mProgressDialog.setMessage(this.getResources().getString(R.string.loading_audio));
                mProgressDialog.setIndeterminate(true);
                // A cancelable dialog lets the user back out of a slow stream, and its cancel
                // listener finishes the activity.
                mProgressDialog.setCancelable(true);
                mProgressDialog.setOnCancelListener(mProgressCancelListener);
                return mProgressDialog;
            case STREAMING_OPTIONS_DIALOG:
                // Three-row chooser whose row index is the option value: tapping the second row
                // passes pos 1, STREAMING_DOWNLOAD_ONLY.
                View mView = factory.inflate(R.layout.browser_streaming, null);
                ListView lv = (ListView) mView.findViewById(R.id.optionListView);

                lv.setAdapter(new BaseAdapter() {
                    @Override
                    public int getCount() {
                        return 3;
                    }

                    @Override
                    public Object getItem(int position) {
                        return null;
                    }

                    @Override
                    public long getItemId(int position) {
                        return 0;
                    }

                    class ViewHolder {
                        ImageView icon;
                        TextView optionText;
                    }

                    @Override
                    public View getView(int pos, View convertView, ViewGroup parent) {
                        ViewHolder vh;
                        View view;
                        if (convertView != null && convertView.getTag() != null) {
                            vh = (ViewHolder) convertView.getTag();
                            view = convertView;
                        } else {
                            view = factory.inflate(R.layout.browser_streaming_item, null);
                            vh = new ViewHolder();
                            vh.icon = (ImageView) view.findViewById(R.id.icon);
                            vh.optionText = (TextView) view.findViewById(R.id.optionText);
                        }

                        // Row drawing uses the same constants as the options, so any position
                        // other than 0 or 1 draws the combined play-and-download row.
                        if (pos == STREAMING_PLAYBACK_ONLY) {
                            vh.icon.setBackgroundResource(R.drawable.icn_lg_play);
                            vh.optionText.setText(R.string.playback);
                        } else if (pos == STREAMING_DOWNLOAD_ONLY) {
                            vh.icon.setBackgroundResource(R.drawable.icn_lg_download);
                            vh.optionText.setText(R.string.download);
                        } else {
                            vh.icon.setBackgroundResource(R.drawable.icn_lg_play_download);
                            vh.optionText.setText(R.string.playbackDownload);
                        }

                        return view;
                    }
                });

                CheckBox defOption = (CheckBox) mView.findViewById(R.id.st_defaultOption);
                // Any earlier options dialog is dismissed and released first, so only one stays on
                // screen.
                if (optionsDialog != null) {
                    optionsDialog.dismiss();
                    optionsDialog = null;
                }
                optionsDialog = new AlertDialog.Builder(this).setTitle(R.string.complete_action_using).setView(mView)
                        .setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent keyEvent) {
                                // Pressing back on the chooser makes no choice and closes the
                                // player.
                                if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                                    optionsDialog.dismiss();
                                    NowPlayingCommon.this.finish();
                                    return true;
                                }
                                return false;
                            }
                        }).create();
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> parent, View view, int pos, long itemId) {
                        optionsDialog.dismiss();
                        // The checkbox decides whether the chosen option is saved as the default
                        // for later URLs.
                        initStreamingDownloadAction(defOption.isChecked(), pos);
                    }
                });
                mDialog = optionsDialog;
                break;
        }

        return mDialog;
    }

    /**
     * Carries out one streaming option. The download-queued flag is reset first and set again only
     * for "playback and download"; the download then starts when playback ends or the user leaves
     * the screen.
     */
    private void initStreamingDownloadAction(boolean saveSettings, int option) {
        RealMediaStore.isAudioDownloadingQueued = false;
        if (saveSettings) {
            IMPUtil.setPref(getApplicationContext(), PREF_STREAMING_SETTINGS_OPTION, option);
            // Saving a default shows a long toast about how the choice can be reset.
            Toast.makeText(getApplicationContext(), R.string.info_reset_streaming, Toast.LENGTH_LONG).show();
        }

        // Any current playback is stopped first, except for download only, where the song already
        // playing keeps going.
        stopPlayback(option);

        if (option == STREAMING_PLAYBACK_ONLY) {
            Log.v(TAG, "playback");
            initStreaming();
        } else if (option == STREAMING_DOWNLOAD_ONLY) {
            Log.v(TAG, "download");
            // The download path first checks whether the URL can be queued; the returned code
            // picks the next step in checkForFileDownloadCode.
            fileDownloadResultCode = DMUtils.checkToEnqueueDownload(getApplicationContext(), mStreamingUrl, null,
                    1);
            checkForFileDownloadCode();
        } else if (option == STREAMING_PLAYBACK_DOWNLOAD) {
            Log.v(TAG, "playback & download");
            RealMediaStore.isAudioDownloadingQueued = true;
            initStreaming();
        }
    }

    /**
     * Opens the stream off the main thread, since playURL may block on the network, then posts to
     * mStreamingLoader so the view is refreshed on the main thread.
     */
    private class StreamingLoader extends AsyncTask<Object, Integer, Integer> {

        @Override
        protected Integer doInBackground(Object... params) {
            MediaUtils.playURL(NowPlayingCommon.this, mStreamingUrl, mIntent);
            mStreamingLoader.sendEmptyMessage(0);
            return null;
        }
    }

    /**
     * Created on the main thread, so messages sent by StreamingLoader's background thread are
     * handled there.
     */
    private Handler mStreamingLoader = new Handler() {
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            rewind();

            synchronized (mStreamingLoader) {
                populateView();
            }

        }
    };

    private void initStreaming() {
        Log.d(TAG, "initStreaming");
        // Set before the loader starts, so a later onStart or CONNECTED broadcast does not open
        // the URL a second time.
        streamingStarted = true;
        // Hardware volume keys on this screen now adjust the music stream.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        if (MediaUtils.isPlaying()) {
            MediaUtils.stop();
        }
        try {
            // The flag is set before the dialog is shown, so a broadcast handled right after can
            // dismiss it.
            isStreamingDialogShow = true;
            showDialog(DIALOG_LOADING_STREAMING);
            new StreamingLoader().execute();
        } catch (Exception ex) {
            Log.d(TAG, "couldn't start playback: " + ex);
        }
    }

    private void checkForFileDownloadCode() {
        String errorText = getString(R.string.download_error_queue);
        // Code 0 queues the download, starts the download service and closes the screen. Code -3
        // asks to overwrite the existing file. Codes -2 and -1 close the database when idle and
        // show their own message. Any other code shows the generic queue error, and each of these
        // last three paths closes the screen.
        if (fileDownloadResultCode == 0) {
            int id = DMUtils.enqueueDownload(this, mStreamingUrl, null, 1);
            DMUtils.startDMService(this, id);
            finish();
        } else if (fileDownloadResultCode == -3) {
            errorText = getString(R.string.download_error_already_exists);
            showDialog(FILE_OVERWRITE_DIALOG);
        } else {
            if (fileDownloadResultCode == -2) {
                errorText = getString(R.string.download_error_already_queued);
                checkForDBCleanUp();
            } else if (fileDownloadResultCode == -1) {
                errorText = getString(R.string.download_error_mounted_or_full);
                checkForDBCleanUp();
            }
            Toast.makeText(this, errorText, Toast.LENGTH_SHORT).show();
            finish();
        }
    }

    /**
     * Download-only leaves current playback running; every other option stops it before the stream
     * opens.
     */
    private void stopPlayback(int option) {
        // Stop unless the user option is download only
        if (option != STREAMING_DOWNLOAD_ONLY)
            MediaUtils.stop();
    }

    /**
     * The shared database is closed only when none of its users appear active: the app's launch
     * preference is not set, the service is inactive, no scan is running, no system use is flagged
     * and no download service exists.
     */
    private void checkForDBCleanUp() {
        boolean appOpen = IMPUtil.getPref(getApplicationContext(), "appLaunch", false);
        Log.i(TAG, "isActive:" + MediaUtils.isActive() + ", sDMService:" + DMUtils.sDMService);
        if (!appOpen && !MediaUtils.isActive() && !RealMediaStore.mIsMediaScanning && !MediaUtils.sSystemUsingDB
                && DMUtils.sDMService == null) {
            Log.v(TAG, "Closing DB");
            DataStore.cleanUp();
        }
    }

    private void checkStreamingAndDownload() {
        // The flag is cleared before queuing. The back key and the following onPause both call
        // this method, and the download is queued only once.
        if (mIsStreaming && RealMediaStore.isAudioDownloadingQueued) {
            RealMediaStore.isAudioDownloadingQueued = false;
            fileDownloadResultCode = DMUtils.checkToEnqueueDownload(this, mStreamingUrl, null, 1);
            checkForFileDownloadCode();
        }
    }

    private DialogInterface.OnCancelListener mProgressCancelListener = new DialogInterface.OnCancelListener() {
        public void onCancel(DialogInterface dialog) {
            // Cancelling the loading dialog abandons the stream and closes the screen.
            finish();
        }
    };

    private void checkIsStreaming() {
        // Only marks streaming; it never clears the flag, so once set it lasts for the life of
        // this activity.
        Uri uri = mIntent.getData();
        if (uri != null && uri.toString().length() > 0) {
            String scheme = uri.getScheme();
            if ("http".equals(scheme) || "https".equals(scheme) || "rtsp".equals(scheme)) {
                mIsStreaming = true;
            }
        }
    }

    /**
     * show a menu buton if no permanent menu button
     */
    private void showMenuButton() {
        // The on-screen menu button opens the same options menu a hardware key would.
        Button menuBtn = (Button) findViewById(R.id.btn_menu);
        if (menuBtn != null) {
            menuBtn.setVisibility(View.VISIBLE);
            menuBtn.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    openOptionsMenu();
                }
            });
        }
        // move Playlist button to left side of menu button
        Button panelView = (Button) findViewById(R.id.PlaylistView);
        if (panelView != null) {
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) panelView.getLayoutParams();
            params.rightMargin = 0;
            // A value of 0 removes the parent-right rule, so the LEFT_OF rule can place the
            // playlist button beside the menu button without overlap.
            params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
            params.addRule(RelativeLayout.LEFT_OF, R.id.btn_menu);
            panelView.setLayoutParams(params);
        }
    }
    /*
    *  Streaming region end
     */
    /*
     *   Abstracts
     */
    protected abstract void populateView();
}
