/*
 * Shows the current track over the lock screen with play/pause, previous and next buttons, and
 * closes when the unlock button is pressed, when playback completes, or when the SD card unmounts
 * during local playback. onCreate builds the views, wires the click listeners, registers a
 * receiver for player broadcasts and binds to the music service if MediaUtils reports it inactive.
 * onDestroy undoes the registration and unbinds. Player state is not kept here: populateView and
 * updatePlayPauseButtonImage read it afresh from MediaUtils on each resume and on each matching
 * broadcast.
 */
package com.altarel.IMP.activity.music;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.activity.core.IMPActivity;
import com.altarel.RealPlayer.R;

public class UnlockScreenActivity extends IMPActivity {

    private static final String TAG = "RP-UnlockScreenActivity";

    private Button mUnlock;
    private Button mPlayPause;
    private Button mPreviousTrack;
    private Button mNextTrack;

    private ImageView mAlbumArtImage;
    private TextView mSongTitle;
    private TextView mArtist;

    private RelativeLayout mRelativeLayout1;

    /**
     * Finishing the activity is the whole unlock action; no playback call is made.
     */
    private View.OnClickListener mUnlockClickedListener = new View.OnClickListener() {
        public void onClick(View vBtn) {
            finish();
        }
    };

    /**
     * One listener serves all three transport buttons and picks the action by view id; a click
     * from any other view does nothing.
     */
    private View.OnClickListener mTransportControlClickedListener = new View.OnClickListener() {
        public void onClick(View vBtn) {
            int id = vBtn.getId();
            if (R.id.PlayPauseButton == id) {
                togglePlayPause();
            } else if (R.id.PreviousTrackButton == id) {
                previousTrack();
            } else if (R.id.NextTrackButton == id) {
                nextTrack();
            }
        }
    };

    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Broadcasts that arrive after finish() has been called are dropped, so a late
            // metachanged cannot touch the views of a closing activity.
            if (!isFinishing())
            {
                String action = intent.getAction();
                // Any exception from the refresh calls is logged here and not rethrown out of
                // onReceive. A broadcast with a null action also ends up here, since equals is
                // called on the action.
                try
                {
                    // Completion closes the screen instead of refreshing it.
                    if (action.equals("com.altarel.RealPlayer.playbackcomplete")) {
                        finish();
                    } else if (action.equals("com.altarel.RealPlayer.playstatechanged")) {
                        updatePlayPauseButtonImage();
                    } else if (action.equals("com.altarel.RealPlayer.metachanged")) {
                        populateView();
                    }
                }
                catch (Exception ex)
                {
                    Log.e(TAG, "Exception: onReceive");
                    ex.printStackTrace();
                }
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before setContentView, since Android rejects window features requested after
        // content is added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // FLAG_SHOW_WHEN_LOCKED exists from API level 5, so the flag is touched only through the
        // nested helper and only on level 5 or higher; on older levels the activity opens without
        // it.
        boolean sdk5OrHigher = Integer.parseInt(Build.VERSION.SDK) >= 5;
        if (sdk5OrHigher) {
            UnlockScreenActivityHelper.addShowWhenLockedFlag(this);
        }

        // The layout must be set before the findViewById calls below, which would otherwise return
        // null.
        setContentView(R.layout.unlock_screen);

        mAlbumArtImage = (ImageView) findViewById(R.id.AlbumArtImageView);
        mSongTitle = (TextView) findViewById(R.id.TitleText);
        mArtist = (TextView) findViewById(R.id.TopText);
        mPreviousTrack = (Button) findViewById(R.id.PreviousTrackButton);
        mPlayPause = (Button) findViewById(R.id.PlayPauseButton);
        mNextTrack = (Button) findViewById(R.id.NextTrackButton);
        mUnlock = (Button) findViewById(R.id.UnlockButton);
        mRelativeLayout1 = (RelativeLayout) findViewById(R.id.now_playing_AlbumArtLayout);

        mPlayPause.setOnClickListener(mTransportControlClickedListener);

        mPreviousTrack.setOnClickListener(mTransportControlClickedListener);

        mNextTrack.setOnClickListener(mTransportControlClickedListener);

        mUnlock.setOnClickListener(mUnlockClickedListener);

        // The receiver stays registered from here until onDestroy, so the screen also refreshes
        // while it is paused or hidden.
        IntentFilter f = new IntentFilter();
        f.addAction("com.altarel.RealPlayer.playstatechanged");
        f.addAction("com.altarel.RealPlayer.playbackcomplete");
        f.addAction("com.altarel.RealPlayer.playingnext");
        f.addAction("com.altarel.RealPlayer.metachanged");
        // The filter is passed as a copy made by the IntentFilter copy constructor.
        registerReceiver(mStatusListener, new IntentFilter(f));

        // Binding is attempted only when no service connection is active. A failed bind is only
        // logged, and the screen still opens, with the refresh calls reading whatever MediaUtils
        // returns.
        if (!MediaUtils.isActive()) {
            Log.d(TAG, "Service not bound yet, try to bind it...");
            if (!MediaUtils.bindToMusicService(UnlockScreenActivity.this)) {
                Log.e(TAG, "Unable to bind to IMP service");
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Runs the base-class SD card and network checks on every resume, then redraws the track
        // details and the play/pause image from the current player state.
        checkSDCardStateWithChangeActions();
        checkNetworkConnectivityWithChangeActions();

        populateView();
        updatePlayPauseButtonImage();
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the service is unbound and before super.onDestroy,
        // pairing with the registration made in onCreate.
        unregisterReceiver(mStatusListener);

        // Unbind from the service
        MediaUtils.unbindFromMusicService(this);

        super.onDestroy();
    }

    // Override from base class
    @Override
    protected void onSDCardUnmounted() {
        // Stop audio playback when sdcard unmounts
        RealMediaStore.MediaFile media = MediaUtils.getCurrentAudioMedia();
        // With no current media there is nothing to stop, and the screen stays open.
        if (media == null)
            return;
        String title = media.getTitle();
        // Types 0, 2, 3, 4 and 5 stop playback and close the screen. Type 1, which populateView
        // labels as streaming, and type 6 keep playing with the screen open.
        int type = MediaUtils.getContentType(title);
        if (type == 0
                || type == 2
                || type == 3
                || type == 4
                || type == 5) {
            stop();
            finish();
        }
    }

    // Helper for API level compatibility
    public static class UnlockScreenActivityHelper {
        /**
         * Adds the window flag that lets this activity show above the keyguard; callers must check
         * the API level first.
         */
        public static void addShowWhenLockedFlag(Activity activity) {
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        }
    }

    /**
     * Chooses pause or play from MediaUtils.isPlaying. The button image is not changed here and is
     * only redrawn by onResume or a playstatechanged broadcast.
     */
    private void togglePlayPause() {
        Log.d(TAG, "togglePlayPause");
        if (MediaUtils.isPlaying()) {
            MediaUtils.pause();
        } else {
            MediaUtils.play();
        }
    }

    protected void nextTrack()
    {
        MediaUtils.next();
    }

    private void previousTrack()
    {
        MediaUtils.prev();
    }

    /**
     * Play mode 0 always shows the play image. Otherwise a paused player shows play, a playing one
     * shows pause, and a player that reports neither keeps whatever image the button already had.
     * Exceptions from the MediaUtils queries are logged and leave the image unchanged.
     */
    private void updatePlayPauseButtonImage()
    {
        try
        {
            if (MediaUtils.getPlayMode() == 0)
            {
                mPlayPause.setBackgroundResource(R.drawable.play_av);
            }
            else
            {
                if (MediaUtils.isPaused())
                {
                    mPlayPause.setBackgroundResource(R.drawable.play_av);
                }
                else if (MediaUtils.isPlaying())
                {
                    mPlayPause.setBackgroundResource(R.drawable.pause);
                }
            }
        }
        // catch all
        catch (Exception ex)
        {
            Log.e(TAG, "Exception:" + ex.getMessage());
            ex.printStackTrace();
        }
    }

    /**
     * Calls stop only while playing, so a paused track is left paused.
     */
    private void stop()
    {
        if (MediaUtils.isPlaying()) {
            MediaUtils.stop();
        }
    }

    /**
     * Fills the artist and title text, the track arrows and the album art from the current media,
     * then redraws the album art layout. With no current media the views keep their previous
     * content.
     */
    protected void populateView()
    {
        int [] playlist = MediaUtils.getCurrentPlaylist();
        // A playlist of zero or one entries counts as a single song. A null playlist does not, so
        // for type 0 the arrows stay visible when no playlist is returned.
        boolean isSingleSong = false;
        if ((playlist != null) && (playlist.length <= 1))
        {
            isSingleSong = true;
        }

        RealMediaStore.MediaFile media = MediaUtils.getCurrentAudioMedia();
        if (media != null)
        {
            String album = media.getAlbum();
            String artistName = media.getArtist();
            String separator = " - ";
            // Drops the separator when either field is empty. For example, artist Band with an
            // empty album gives Band, so the line never starts or ends with a stray dash.
            if ("".equals(media.getArtist()) || "".equals(media.getAlbum()))
                separator = "";
            String title_media = media.getTitle();
            int songType = MediaUtils.getContentType(title_media);

            // Any type other than 0 removes both arrows with GONE, taking their space out of the
            // layout, and shows a source label in place of the artist and album.
            if (songType != 0)
            {
                mPreviousTrack.setVisibility(View.GONE);
                mNextTrack.setVisibility(View.GONE);
                switch (songType)
                {
                    case 1:
                        mArtist.setText(R.string.streaming);
                        break;
                    case 2:
                    case 6:
                        mArtist.setText(R.string.local_file);
                        break;
                    case 3: // song attached to Email
                        mArtist.setText(R.string.email_attachment);
                        break;
                    case 4: // song attached to MMS
                        mArtist.setText(R.string.mms_attachment);
                        break;
                    case 5:
                        mArtist.setText(R.string.drm_file);
                        break;
                    default:
                        // An unknown type leaves the artist text from the previous track in place.
                        Log.e(TAG, "Unknown content type");
                        break;
                }
                // set song title
                mSongTitle.setText(media.getTitle());
            }
            else
            {
                mArtist.setText(artistName + separator + album);
                mSongTitle.setText(media.getTitle());

                // For type 0, a single song hides the arrows with INVISIBLE, which keeps their
                // space so the layout does not shift.
                if (isSingleSong)
                {
                    mPreviousTrack.setVisibility(View.INVISIBLE);
                    mNextTrack.setVisibility(View.INVISIBLE);
                }
                else
                {
                    mPreviousTrack.setVisibility(View.VISIBLE);
                    mNextTrack.setVisibility(View.VISIBLE);
                }
            }

            // request focus
            mSongTitle.requestFocus();

            // has image, set image
            if (media.hasAlbumArtImage()) {
                Bitmap albumArtBitmap = media.getAlbumArt();
                if (albumArtBitmap == null) {
                    // no thumbnail data exists, set default
                    mAlbumArtImage.setImageResource(R.drawable.missing_music);
                } else {
                    mAlbumArtImage.setImageBitmap(albumArtBitmap);
                }
            } else {
                // no thumbnail exists, set default image
                mAlbumArtImage.setImageResource(R.drawable.missing_music);
            }
        }

        // Runs even when no media was found.
        mRelativeLayout1.invalidate();
    }
}
