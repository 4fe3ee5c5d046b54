/*
 * Drives the music now-playing screen on top of NowPlayingCommon, filling it from the current
 * audio media in MediaUtils. The seek bar maps to a percentage of mDuration both ways: a drag
 * seeks to that share of the track, and updatePosition sets the bar from the current position. A
 * Handler made in setup refreshes the position about once a second while music plays and the
 * screen is visible. Rating changes by the user are written to DataStore, applied to the media
 * object and announced through two broadcasts. populateView shows or hides the library controls
 * depending on the media's content type.
 */
package com.altarel.IMP.activity.music;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.View;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.Log;

public class NowPlaying extends NowPlayingCommon {
    private static String TAG = "RP-NowPlaying";
    /**
     * Time of the last seek that was sent, from the elapsed-realtime clock; used to drop seeks
     * that come too quickly.
     */
    private long mLastSeekEventTime;

    private SeekBar.OnSeekBarChangeListener mProgressTouched = new SeekBar.OnSeekBarChangeListener() {
        @Override
        public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
        }

        @Override
        public void onStartTrackingTouch(SeekBar bar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar bar) {
            // ignore seek events arriving within 250 ms of the previous one
            long eventTime = SystemClock.elapsedRealtime();
            // Drops a seek that comes within 250 ms of the last one that was sent; updatePosition
            // still runs, so the bar snaps back to where the player really is.
            if (eventTime - mLastSeekEventTime > 250) {
                mLastSeekEventTime = eventTime;
                // Progress is treated as a percentage of mDuration: with mDuration 200000 and
                // progress 25, the seek target is 50000.
                MediaUtils.seek((mDuration * bar.getProgress()) / 100);
            }

            updatePosition();
        }
    };

    protected RatingBar.OnRatingBarChangeListener mRatingChangeListener = new RatingBar.OnRatingBarChangeListener() {
        @Override
        public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
            // Only changes made by the user are stored, so the setRating calls in populateView and
            // in the failure branch below do not write back.
            if (fromUser) {
                RealMediaStore.MediaFile media = MediaUtils.getCurrentAudioMedia();

                if (media != null) {

                    // The float rating is cast to int, which truncates; the step size of 1 set in
                    // populateView keeps ratings whole.
                    boolean b = DataStore.getInstance().updateAudioRating(media.getId(), media.getTitle(), (int) rating);
                    if (b) {
                        media.setRating((int) rating);

                        Intent intent = new Intent("RealPlayer.music.rated_broadcast_intent");
                        sendBroadcast(intent);

                        intent = new Intent("RealPlayer.music.playlsit_broadcast_intent");
                        sendBroadcast(intent);
                    } else {
                        // store update failed, restore the previous rating
                        ratingBar.setRating(media.getRating());
                    }

                    // The stats event is tracked whether or not the store update worked.
                    DLPStatsManager.getInstance(NowPlaying.this).trackEvent("sr", 1);
                }
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Assigned before super.onCreate, so it is already set while the base class's onCreate
        // runs.
        mActivity = this;

        super.onCreate(savedInstanceState);
    }

    @Override
    protected void setup() {
        // Looked up before super.setup() runs, so it is already set during the base class setup.
        mRelativeLayout1 = (RelativeLayout) findViewById(R.id.now_playing_AlbumArtLayout);

        super.setup();

        mRating = (RatingBar) findViewById(R.id.AudioRatingBar);
        mProgress = (SeekBar) findViewById(R.id.TimeSeekBar);

        mProgress.setOnSeekBarChangeListener(mProgressTouched);
        mRating.setOnRatingBarChangeListener(mRatingChangeListener);

        // Each message refreshes the position and then schedules the next one 950 ms later, but
        // only while music plays and the screen is visible. The hasMessages check keeps a second
        // chain from starting.
        mProgressUpdater = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);

                updatePosition();

                if (MediaUtils.isPlaying() && mIsScreenVisible && !mProgressUpdater.hasMessages(0))
                    mProgressUpdater.sendEmptyMessageDelayed(0, 950L);
            }
        };
    }

    @Override
    protected void updatePosition() {
        super.updatePosition();

        long pos = MediaUtils.getPosition();
        // Guarded so that a zero or unknown duration never divides; with pos 30000 and mDuration
        // 120000 the bar shows 25.
        if (mDuration > 0)
            mProgress.setProgress((int) (100 * pos / mDuration));

        mPositionText.setText(MediaUtils.formatTime(pos));
        mRelativeLayout1.invalidate();
    }

    @Override
    protected void populateView() {
        // A null track list or a list of at most one track counts as a single song, which hides
        // the playlist toggle further down.
        boolean oneSongOnly = mCurrentPlaylistTracks == null || (mCurrentPlaylistTracks != null && mCurrentPlaylistTracks.length <= 1);

        RealMediaStore.MediaFile media = MediaUtils.getCurrentAudioMedia();

        if (media != null) {
            String album = media.getAlbum();
            if (album != null && album.equals("<unknown>"))
                album = getString(R.string.unknown_album_name);

            String artist = media.getArtist();
            if (artist != null && artist.equals("<unknown>"))
                artist = getString(R.string.unknown_artist_name);

            String separator = " - ";
            // The separator is chosen from the raw artist and album values, before any "<unknown>"
            // text is replaced.
            if ("".equals(media.getArtist()) || "".equals(media.getAlbum()))
                separator = "";

            mIsStreaming = false;

            String path = media.getTitle();
            int type = MediaUtils.getContentType(path);

            // 0 = regular library track
            if (type != 0) {
                mRating.setVisibility(View.GONE);
                mshuffleButton.setVisibility(View.GONE);
                mPreviousTrack.setVisibility(View.GONE);
                mNextTrack.setVisibility(View.GONE);
                mrepeatButton.setVisibility(View.GONE);

                if (mToggleAlbumArtPlaylistView != null)
                    mToggleAlbumArtPlaylistView.setVisibility(View.GONE);

                switch (type) {
                    case 1:
                        mIsStreaming = true;
                        mArtist.setText(R.string.streaming);

                        mBufferedText.setVisibility(View.VISIBLE);
                        break;
                    case 5:
                        mArtist.setText(R.string.drm_file);
                        break;
                    case 3:
                        mArtist.setText(R.string.email_attachment);
                        break;
                    case 4:
                        mArtist.setText(R.string.mms_attachment);
                        break;
                    case 2:
                    case 6:
                        mArtist.setText(R.string.local_file);
                        break;
                    default:
                        Log.e(TAG, "Unknown content type");
                        break;
                }

                String title = media.getTitle();
                if (title == null || title.trim().equals("") || title != null && title.equals("<unknown>"))
                    title = getString(R.string.unknown);
                mSongTitle.setText(title);
            } else {
                mArtist.setText(artist + separator + album);

                String title = media.getTitle();
                if (title == null || title.trim().equals("") || title != null && title.equals("<unknown>"))
                    title = getString(R.string.unknown);
                mSongTitle.setText(title);

                mRating.setStepSize(1.0f);
                mRating.setRating(media.getRating());

                mRating.setVisibility(View.VISIBLE);
                mshuffleButton.setVisibility(View.VISIBLE);
                mPreviousTrack.setVisibility(View.VISIBLE);
                mNextTrack.setVisibility(View.VISIBLE);
                mrepeatButton.setVisibility(View.VISIBLE);

                if (mToggleAlbumArtPlaylistView != null)
                    mToggleAlbumArtPlaylistView.setVisibility(View.VISIBLE);
            }

            // After updateDuration runs, a stored duration of zero or less is replaced with the
            // value mDuration then holds.
            mDuration = media.getDuration();

            updateDuration();

            if (media.getDuration() <= 0)
                media.setDuration((int) mDuration);

            updatePosition();

            mSongTitle.requestFocus();

            if (media.hasAlbumArtImage()) {
                Bitmap albumArtBitmap = media.getAlbumArt();
                if (albumArtBitmap == null)
                    mAlbumArtImage.setImageResource(R.drawable.missing_music);
                else
                    mAlbumArtImage.setImageBitmap(albumArtBitmap);
            } else {
                if (mIsStreaming)
                    mAlbumArtImage.setImageResource(R.drawable.missing_streaming);
                else
                    mAlbumArtImage.setImageResource(R.drawable.missing_music);
            }

            if (!oneSongOnly && !mIsStreaming) {
                mInPlayIndex = MediaUtils.getQueuePosition();

                if (mToggleAlbumArtPlaylistView != null)
                    mToggleAlbumArtPlaylistView.setVisibility(View.VISIBLE);
            } else {
                mPlaylistShown = false;  // no playlist for a single track or a stream
                if (mToggleAlbumArtPlaylistView != null)
                    mToggleAlbumArtPlaylistView.setVisibility(View.GONE);

                // -1 marks that no playlist row is in play.
                mInPlayIndex = -1;
            }
        } else {
            Log.w(TAG, "populateView: Cannot get current media.");
            mDuration = MediaUtils.getDuration();
            updateDuration();
            updatePosition();
        }

        // The album art area is hidden while the playlist is shown and visible otherwise.
        if (mPlaylistShown)
            mAlbumArts.setVisibility(View.GONE);
        else
            mAlbumArts.setVisibility(View.VISIBLE);

        if (mIsScreenVisible)
            updateProgress();

        mRelativeLayout1.invalidate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Progress updates restart every time the screen comes back to the front.
        updateProgress();
    }

    @Override
    public void onStart() {
        super.onStart();
    }
}
