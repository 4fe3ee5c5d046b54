/*
 * Turns audio focus changes into pauses and fade-in restarts for the music service and the video
 * player. It also runs the service's stepwise fade-in and forwards foreground and media-button
 * calls. Both listeners share mAudioFocusState and mPausedByTransientLossOfFocus, so a focus gain
 * resumes whichever player was paused by a transient loss. createAudioFocusChangeListener must run
 * before handleFadeIn or startForeground, because it is what sets mService.
 */
package com.altarel.IMP;

import android.app.Notification;
import android.content.ComponentName;
import android.media.AudioManager;
import android.os.Handler;

import com.altarel.IMP.activity.video.VideoPlayer;
import com.altarel.util.Log;

/**
 * Audio focus, fade-in, foreground and media-button calls for MediaPlaybackService and
 * VideoPlayer (the APIs that came with API level 8). A transient loss pauses the player and a
 * later gain fades it back in; a permanent loss only pauses.
 */
public class AudioManagerHelper {
    private static final String TAG = "RP-AudioManagerHelper";

    private MediaPlaybackService mService = null;
    /**
     * Stays AUDIOFOCUS_LOSS until a request is granted; after that, each listener callback
     * overwrites it with the raw change code.
     */
    private int mAudioFocusState = AudioManager.AUDIOFOCUS_LOSS;
    /**
     * A focus gain restarts playback only while this is true, so a permanent loss or a user pause
     * never leads to an automatic resume.
     */
    private boolean mPausedByTransientLossOfFocus = false;
    /** Volume reached so far by the service's fade-in, 0..target. */
    private float mFadeVolume = 0f;

    public AudioManagerHelper() {
    }

    public AudioManager.OnAudioFocusChangeListener createAudioFocusChangeListener(
            final MediaPlaybackService service) {
        // Until this runs, mService is null, so handleFadeIn and startForeground return without
        // doing anything.
        mService = service;
        return new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.v(TAG, "service focus change: " + focusChange);
                // Stores the raw code, so getAudioFocusState can also report the transient and
                // ducking losses.
                mAudioFocusState = focusChange;
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                        if (service.isPlaying()) {
                            // Clears the flag so that a later gain leaves the player paused.
                            mPausedByTransientLossOfFocus = false;
                            service.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    // A duck request is handled like any transient loss: playback pauses instead
                    // of getting quieter.
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (service.isPlaying()) {
                            mPausedByTransientLossOfFocus = true;
                            service.pause();
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        // Resumes only if playback is still stopped and the pause came from a
                        // transient loss; anything that restarted play in the meantime wins.
                        if (!service.isPlaying() && mPausedByTransientLossOfFocus) {
                            mPausedByTransientLossOfFocus = false;
                            service.startAndFadeIn();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public AudioManager.OnAudioFocusChangeListener createAudioFocusListener(final VideoPlayer player) {
        return new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                Log.v(TAG, "video focus change: " + focusChange);
                mAudioFocusState = focusChange;
                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        if (player.isPlaying()) {
                            // True for the two transient kinds and false for a permanent loss,
                            // which is the same split the service listener makes.
                            mPausedByTransientLossOfFocus = focusChange != AudioManager.AUDIOFOCUS_LOSS;
                            // remember the stream volume (0..100) for the fade-in after the gain
                            AudioManager am = player.getAudioManager();
                            if (am != null && player.getMaxVol() > 0) {
                                // Multiplying before dividing keeps integer precision: stream
                                // volume 7 of max 15 gives 700 / 15 = 46. The getMaxVol() check
                                // above guards this division against zero.
                                player.setLastVolume((int) (am.getStreamVolume(AudioManager.STREAM_MUSIC)
                                        * 100 / player.getMaxVol()));
                            }
                            player.helixCall(VideoPlayer.HX_PAUSE, "");
                        }
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        if (!player.isPlaying() && mPausedByTransientLossOfFocus) {
                            mPausedByTransientLossOfFocus = false;
                            player.startAndFadeIn();
                        }
                        break;
                    default:
                        break;
                }
            }
        };
    }

    public void requestAudioFocus(AudioManager am, AudioManager.OnAudioFocusChangeListener listener) {
        // The state changes only when the request is granted; a refused request leaves the
        // previous value.
        if (am.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) {
            mAudioFocusState = AudioManager.AUDIOFOCUS_GAIN;
        }
    }

    /**
     * Takes the focus for the video and pauses the music service, which would otherwise only
     * pause once its own listener hears of the loss.
     */
    public void grabAudioFocus(AudioManager am, AudioManager.OnAudioFocusChangeListener listener) {
        requestAudioFocus(am, listener);
        if (MediaUtils.isPlaying()) {
            MediaUtils.pause();
        }
    }

    public void abandonAudioFocus(AudioManager am, AudioManager.OnAudioFocusChangeListener listener) {
        am.abandonAudioFocus(listener);
        // Recorded as a loss whatever abandonAudioFocus returns.
        mAudioFocusState = AudioManager.AUDIOFOCUS_LOSS;
    }

    public int getAudioFocusState() {
        return mAudioFocusState;
    }

    public void setPausedByTransientLossOfFocus(boolean paused) {
        mPausedByTransientLossOfFocus = paused;
    }

    public boolean isPausedByTransientLossOfFocus() {
        return mPausedByTransientLossOfFocus;
    }

    /**
     * One step of the service's fade-in (message MediaPlaybackService.FADEIN): the first step
     * starts playback muted, each later one raises the volume by 0.01 every 10 ms up to the
     * service's target volume.
     */
    public void handleFadeIn(Handler handler, RPPlayer player) {
        if (mService == null || player == null) {
            return;
        }
        // A stopped player marks the first step of a fade; later steps find it already playing.
        if (!player.isPlaying()) {
            // play() applies the equalizer balance, so the volume is muted after it
            mFadeVolume = 0f;
            mService.play();
            player.setVolume(mFadeVolume);
            // The next step is queued only if play() really started; otherwise the fade ends here.
            if (player.isPlaying()) {
                handler.sendEmptyMessageDelayed(MediaPlaybackService.FADEIN, 10);
            }
        } else {
            // Each step adds 0.01. For a target of 0.5 that is about 50 steps of 10 ms, so roughly
            // half a second.
            mFadeVolume += 0.01f;
            if (mFadeVolume < mService.getTargetVolume()) {
                handler.sendEmptyMessageDelayed(MediaPlaybackService.FADEIN, 10);
            } else {
                // Clamps the last step so float rounding cannot leave the volume above the target.
                mFadeVolume = mService.getTargetVolume();
            }
            player.setVolume(mFadeVolume);
        }
    }

    public void startForeground(int id, Notification notification) {
        // Does nothing until a service listener has been created.
        if (mService != null) {
            mService.startForeground(id, notification);
        }
    }

    public void registerMediaButtonEventReceiver(AudioManager am, ComponentName receiver) {
        am.registerMediaButtonEventReceiver(receiver);
    }
}
