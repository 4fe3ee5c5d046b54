/*
 * Runs audio playback in the background: one RPPlayer plays the current entry of a Playlister
 * queue, and commands reach it four ways, through start intents (onStart), broadcasts
 * (mIntentReceiver), the binder stub mBinder and phone call state. Those paths end in play, pause,
 * stop, prev, next and seek, which first offer the event to the IMediaSource registered for the
 * current player type and act on the player and queue only when that source declines. Player
 * events come back as messages on mMediaplayerHandler. State changes go out through notifyChange,
 * which also saves the queue and refreshes home-screen widgets. While playing, the service shows
 * an ongoing notification until gotoIdleState removes it. A queue position change takes effect
 * only after openCurrent reloads the player.
 */
package com.altarel.IMP;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import com.altarel.IMP.activity.music.RPLargeWidgetProvider;
import com.altarel.IMP.activity.music.RPWidgetProvider;
import com.altarel.IMP.activity.music.UnlockScreenActivity;
import com.altarel.IMP.activity.video.VideoPlayer;
import com.altarel.IMP.equalizer.HXEqualizer;
import com.altarel.IMP.receiver.MediaKeyReceiver;
import com.altarel.IMP.scrobbling.Scrobbler;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.util.HashMap;

public class MediaPlaybackService extends Service {
    private static final String TAG = "RP-MediaPlaybackService";

    /**
     * Both command actions are in the filter registered in onCreate; the operation is then chosen
     * by the string in the CMDNAME extra, not by the action.
     */
    public static final String SERVICECMD = "com.RealPlayer.music.musicservicecommand";
    public static final String IMPSERVICECMD = "com.altarel.RealPlayer.musicservicecommand";
    public static final String CMDNAME = "command";
    public static final String CMDTOGGLEPAUSE = "togglepause";
    public static final String CMDPAUSE = "pause";
    public static final String CMDSTOP = "stop";
    public static final String CMDPREV = "prev";
    public static final String CMDNEXT = "next";
    /**
     * Media-key commands carry this prefix. onStart strips it only while audio focus is held, so
     * "KEYnext" becomes "next"; otherwise the prefixed string matches no branch and the key press
     * is ignored.
     */
    public static final String CMDKEYPREFIX = "KEY";
    public static final String CMDKEYTOGGLEPAUSE = "KEYtogglepause";
    public static final String CMDKEYPAUSE = "KEYpause";
    public static final String CMDKEYPREV = "KEYprev";
    public static final String CMDKEYNEXT = "KEYnext";
    public static final String CMDREPEAT = "repeat";
    public static final String CMDSHUFFLE = "shuffle";

    /**
     * Actions broadcast by notifyChange; each one carries the extras id, artist, album, track and
     * isplaying.
     */
    public static final String META_CHANGED = "com.altarel.RealPlayer.metachanged";
    public static final String QUEUE_CHANGED = "com.altarel.RealPlayer.queuechanged";

    public static final String PLAYING_NEXT = "com.altarel.RealPlayer.playingnext";
    public static final String PLAYBACK_COMPLETE = "com.altarel.RealPlayer.playbackcomplete";
    public static final String PLAYBACK_TRACK_ENDED = "com.altarel.RealPlayer.playbacktrackended";

    public static final String PLAYSTATE_CHANGED = "com.altarel.RealPlayer.playstatechanged";
    public static final String PLAYBACK_SERVER_DIED = "com.altarel.RealPlayer.playbackserverdied";
    public static final String INTENT_KILL_NP_UI = "com.altarel.RealPlayer.kill_np_ui";

    public static final String MUSIC_PLAYER_INTENT = "com.altarel.RealPlayer.PLAYBACK_VIEWER";
    public static final String FM_PLAYER_INTENT = "com.altarel.RealPlayer.FM_PLAYBACK_VIEWER";

    public static final String ASYNC_OPEN_COMPLETE = "com.altarel.RealPlayer.asyncopencomplete";

    public static final String MEDIA_PLAYBACK_SERVICE_CONNECTED = "com.altarel.RealPlayer.MediaPlaybackServiceCONNECTED";
    public static final String MEDIA_PLAYBACK_SERVICE_ERROR = "com.altarel.RealPlayer.MediaPlaybackServiceERROR";
    public static final String SDCARD_EJECTED = "com.altarel.RealPlayer.sdcardejected";

    public static final String START_POSITION_UPDATE = "com.altarel.RealPlayer.startpositionupdate";
    // appwidget constants
    public static final String CHECK_STATUS_ACTION = "com.RealPlayer.music.musicservicecommand.checkplaystatus";
    public static final String NEXT_ACTION = "com.RealPlayer.music.musicservicecommand.next";
    public static final String PREVIOUS_ACTION = "com.RealPlayer.music.musicservicecommand.previous";
    public static final String PAUSE_ACTION = "com.RealPlayer.music.musicservicecommand.pause";
    public static final String TOGGLEPAUSE_ACTION = "com.RealPlayer.music.musicservicecommand.togglepause";
    public static final String SEND_MEDIA_INFO = "com.RealPlayer.music.musicservicecommand.mediainfo";

    private static final boolean DO_UNLOCK_SCREEN_ACTIVITY = true;

    public static final String INIT_WIDGET = "com.altarel.RealPlayer.initwidget";
    public static boolean mWidgetProgress = true;

    /**
     * Controls whether stopping the foreground state also removes the
     * notification when the service goes idle.
     */
    public static boolean bClearNotificationOnAudioFocusLoss = false;

    /**
     * Handler message code for a reopen of the current track; its value is kept apart from the
     * codes declared beside mMediaplayerHandler.
     */
    public static final int NATIVE_PLAYER_FALLBACK = 12;
    /**
     * Notification id shared by notify, cancel and startForeground, so each of them acts on the
     * same status entry.
     */
    public static final int PLAYBACKSERVICE_STATUS = 1;

    /**
     * Values returned by getPlayMode; STOPPED is also what it returns once mPlayer has been
     * released.
     */
    public static final int STOPPED = 0;
    public static final int PAUSED = 2;
    public static final int PLAYING = 1;

    public static final int MAX_HISTORY_SIZE = 10;

    /**
     * Enqueue actions: NOW starts the new entries at once, and any other value starts playback
     * only when the queue had no current position.
     */
    public static final int NOW = 1;
    public static final int NEXT = 2;
    public static final int LAST = 3;

    public static final int SHUFFLE_NONE = 0;
    public static final int SHUFFLE_NORMAL = 1;
    public static final int SHUFFLE_AUTO = 2;

    /**
     * Repeat modes are stored in Playlister; onTrackEnded reads REPEAT_CURRENT itself and restarts
     * the same track.
     */
    public static final int REPEAT_NONE = 0;
    public static final int REPEAT_CURRENT = 1;
    public static final int REPEAT_ALL = 2;

    private AudioManager mAudioManager = null;
    protected RPPlayer mPlayer = null;
    /**
     * Stored and returned as given; 1.0f means full volume until someone calls setTargetVolume.
     */
    private float mTargetVolume = 1.0f;
    /**
     * Incremented on each finished media scan and exposed through the binder, so clients can see
     * that storage was mounted again.
     */
    private int mMediaMountedCount = 0;
    /**
     * Consecutive failed opens; open uses it to skip ahead at most ten times and to report
     * playback_failed only once per chain of failures.
     */
    private int mOpenFailedCounter = 0;
    private BroadcastReceiver mUnmountReceiver = null;
    private int mServiceStartId = -1;
    /**
     * True while at least one client is bound; onUnbind clears it when mBindCount drops to zero or
     * below.
     */
    private boolean mServiceInUse = false;
    /**
     * Set when a call interrupts playback; CALL_STATE_IDLE resumes only when this and the resume
     * preference are both true.
     */
    private boolean mResumeAfterCall = false;

    private int mPlayerType = PLAYER_MUSIC;

    private boolean mHaveWidgets = false;

    private String mSDCardAction = null;

    /**
     * Keyed by player type. When an entry exists for mPlayerType, its onEvent gets the first
     * chance at each transport event, and a true result means the service skips its own handling;
     * it also supplies metadata, art and the notification intent.
     */
    private HashMap<Integer, IMediaSource> mMediaSourceMap =
            new HashMap<Integer, IMediaSource>();

    private AudioManager.OnAudioFocusChangeListener mAudioFocusListener = null;
    private int mBindCount = 0;

    /**
     * Owns the queue, the current path, the one-shot flag, shuffle and repeat modes and playback
     * history; the service reads it for everything about what to play.
     */
    private Playlister mPlaylister = null;
    /**
     * True only when the helper was built on API 8 or later without a VerifyError; every helper
     * call below is guarded by this and by a null check.
     */
    private boolean mAudioFocusSupported = false;
    private AudioManagerHelper mAudioManagerHelper = null;
    /**
     * Generation counter for scrobbling: each scrobble-eligible play increments it, and a delayed
     * scrobble message runs only if the counter still matches.
     */
    private int mCurrentPlayCount = 0;
    /**
     * Mirrors the player's crossfade flag; it decides whether next asks the player or the queue
     * for the next position and whether the play count is saved on track end.
     */
    private boolean isCrossfading = false;
    /**
     * Partial lock, not reference-counted, so one release frees it however many timed
     * acquire(30000) calls came before.
     */
    private PowerManager.WakeLock mWakeLock;
    private ComponentName mMediaKeyResponder;
    /**
     * Filesystem id of the external storage, used to pick which saved queue reloadQueue restores.
     */
    private int mCardId;
    private Context mContext = null;
    private Intent mIntent = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "SERVICE: onCreate");

        mAudioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

        mMediaKeyResponder = new ComponentName(getPackageName(), MediaKeyReceiver.class.getName());

        // The id must be known before reloadQueue below, which restores the queue saved for that
        // storage.
        mCardId = IMPUtil.getFileSystemId(Environment.getExternalStorageDirectory().getPath());

        registerExternalStorageListener();

        // The player exists before its handler is set, and both happen before the first
        // openCurrent, so track-end and error messages from the first track reach
        // mMediaplayerHandler.
        mPlayer = new RPPlayer(getApplicationContext(),isCrossfading);

        mPlayer.setHandler(mMediaplayerHandler);

        // Clears any status notification and foreground state left behind, so a fresh service
        // starts idle.
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        nm.cancel(PLAYBACKSERVICE_STATUS);
        _stopForeground(true);

        mPlaylister = new Playlister(getApplicationContext());
        mPlaylister.reloadQueue(mCardId);

        // Restore the saved queue; drop it if the current track cannot be opened.
        if (mPlaylister.getPlaylistLen() > 0) {
            // openCurrent only loads the track; it never starts playback. open may skip to later
            // entries on failure, and if no entry loads the whole restored queue is dropped.
            openCurrent();
            if (mPlayer.isInitialized() == false) {
                mPlaylister.clear();
            }
        }

        // ACTION_SCREEN_OFF is only delivered to receivers registered at run time, which is why it
        // sits in this filter rather than in a manifest.
        IntentFilter commandFilter = new IntentFilter();
        commandFilter.addAction(SERVICECMD);
        commandFilter.addAction(IMPSERVICECMD);
        commandFilter.addAction(TOGGLEPAUSE_ACTION);
        commandFilter.addAction(PAUSE_ACTION);
        commandFilter.addAction(NEXT_ACTION);
        commandFilter.addAction(PREVIOUS_ACTION);
        commandFilter.addAction(CHECK_STATUS_ACTION);
        commandFilter.addAction(Intent.ACTION_SCREEN_OFF);
        registerReceiver(mIntentReceiver, commandFilter);

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // mPhoneListener pauses and resumes playback around calls; onDestroy removes it with
        // LISTEN_NONE.
        tm.listen(mPhoneListener, PhoneStateListener.LISTEN_CALL_STATE);

        PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
        mWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, this.getClass().getName());
        // Without reference counting, the single release in onDestroy or on RELEASE_WAKELOCK
        // always frees the lock.
        mWakeLock.setReferenceCounted(false);

        // The static flags set here decide which widget types updateWidgets and widgetHandler
        // rebuild; mHaveWidgets set here is only read by onUnbind.
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        int[] appWidgetIds = appWidgetManager
                .getAppWidgetIds(RPWidgetProvider.IMP_MUSIC_APPWIDGET);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            isHasWidget = true;
            mHaveWidgets = true;
        }
        appWidgetIds = appWidgetManager.getAppWidgetIds(RPLargeWidgetProvider.IMP_MUSIC_APPWIDGET);
        if (appWidgetIds != null && appWidgetIds.length > 0) {
            isHasLargeWidget = true;
            mHaveWidgets = true;
        }
        updateWidgets(INIT_WIDGET);

        // Decoded once and returned by getAlbumArtBitmap whenever no artwork is found.
        mDefaultAlbumIcon = BitmapFactory.decodeResource(this.getResources(),
                R.drawable.missing_music);

        // Build.VERSION.SDK is the API level as a string; the helper uses audio-focus APIs, and a
        // VerifyError while building it leaves focus support off.
        if (Integer.parseInt(Build.VERSION.SDK) >= 8) {
            try {
                mAudioManagerHelper = new AudioManagerHelper();
                mAudioFocusListener = mAudioManagerHelper.createAudioFocusChangeListener(this);
                mAudioFocusSupported = true;
            } catch (VerifyError e) {
                Log.w(TAG, "Audio focus not supported in version before froyo.");
            }
        }
    }

    /*
     * Service.stopForeground is only called on API level 5 and above.
     */

    private void _stopForeground(boolean remove_status_icon) {
        // Calls through the nested helper class, so the stopForeground reference sits in another
        // class; a runtime without it raises a VerifyError here, which is logged, and the service
        // carries on.
        try {
            if (Integer.parseInt(Build.VERSION.SDK) >= 5) {
                MediaPlaybackServiceHelper.stopForeground(this, remove_status_icon);
            }
        }
        catch (VerifyError e) {
            Log.e(TAG, "stopForeground not supported.");
        }
    }

    /**
     * Holds the only direct reference to Service.stopForeground, keeping it out of this class's
     * own method bodies.
     */
    public static class MediaPlaybackServiceHelper {
        public static void stopForeground(Service s, boolean notification) {
            s.stopForeground(notification);
        }
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");

        Log.d(TAG, "Removing pending mDelayedStop request...");
        // A null token removes every pending callback and message, including a pending fallback or
        // wake-lock release.
        mMediaplayerHandler.removeCallbacksAndMessages(null);
        mMediaplayerHandler = null;

        mPlayer.release();
        mPlayer = null;

        unregisterReceiver(mIntentReceiver);
        mIntentReceiver = null;

        if (mUnmountReceiver != null) {
            unregisterReceiver(mUnmountReceiver);
            mUnmountReceiver = null;
        }

        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Passing 0 (LISTEN_NONE) stops all call-state callbacks to this listener.
        tm.listen(mPhoneListener, 0);

        mWakeLock.release();
        mServiceInUse = false;

        checkForDBCleanUp();

        super.onDestroy();
        Log.d(TAG, "super.onDestroy() done");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        updateWidgets(INIT_WIDGET);
        Log.d(TAG, "onConfigurationChanged");
    }

    /**
     * Closes the shared DataStore only when the app has not flagged itself as launched and neither
     * the media scan nor the data scan is running; a missing "appLaunch" preference counts as not
     * launched.
     */
    private void checkForDBCleanUp() {
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        boolean appOpen = sp.getBoolean("appLaunch", false);
        if (!appOpen) {
            if ((RealMediaStore.getMediaStore().isMediaScanning() == false)
                    && (RealMediaStore.getMediaStore().isRealDataScanning() == false)) {
                Log.v(TAG, "Closing DB");
                DataStore.cleanUp();
            }
        }
        Log.d(TAG, "checkForDBCleanUp() Done");
    }

    /**
     * Starts the volume fade-in of the player.
     */
    void startAndFadeIn() {
        // Posts FADEIN after 10 ms; the handler passes it to the audio-focus helper, so without
        // focus support the message has no effect.
        mMediaplayerHandler.sendEmptyMessageDelayed(FADEIN, 10);
    }

    /**
     * Message codes for mMediaplayerHandler. The EVENT_ codes are not handled there; they go to
     * IMediaSource.onEvent, and TRACK_ENDED is used as an onEvent code as well.
     */
    public static final int FADEIN = 4;
    public static final int TRACK_ENDED = 1;
    public static final int RELEASE_WAKELOCK = 2;
    public static final int SERVER_DIED = 3;
    public static final int EVENT_PLAY = 5;
    public static final int EVENT_PAUSE = 6;
    public static final int EVENT_STOP = 7;
    public static final int EVENT_PREV = 8;
    public static final int EVENT_NEXT = 9;
    public static final int EVENT_SEEK = 10;
    public static final int EVENT_OPEN_ASYNC = 11;
    /**
     * Receives messages from RPPlayer on the thread that created the service; codes it does not
     * know, including the EVENT_ values, are ignored.
     */
    private Handler mMediaplayerHandler = new Handler() {
        public void handleMessage(Message msg) {
            switch (msg.what) {

                case NATIVE_PLAYER_FALLBACK:
                    startNativePlayerFallback();
                    break;

                case FADEIN:
                    if (mAudioFocusSupported && mAudioManagerHelper != null) {
                        mAudioManagerHelper.handleFadeIn(this, mPlayer);
                    }
                    break;

                case TRACK_ENDED:
                    onTrackEnded();
                    break;

                case RELEASE_WAKELOCK:
                    // Ends the 30-second wake lock taken at track end or fallback before its
                    // timeout.
                    mWakeLock.release();
                    break;

                case SERVER_DIED:
                    Log.w(TAG, "Received SERVER_DIED message.");
                    notifyChange(PLAYBACK_SERVER_DIED);
                    // After the broadcast, stop() also removes the notification and tells the
                    // now-playing UI to close.
                    stop();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Reloads the current queue entry and plays it again; stop(false) keeps the notification and
     * foreground state during the reopen.
     */
    private void startNativePlayerFallback() {
        notifyChange(PLAYBACK_TRACK_ENDED);
        // The timed acquire frees itself after 30 s if RELEASE_WAKELOCK never arrives, and it
        // keeps the CPU awake while the next track opens.
        mWakeLock.acquire(30000);

        // Reopen the current track without removing the status icon.
        stop(false);

        openCurrent();
        play();
        notifyChange(META_CHANGED);
    }

    /**
     * Decides what follows the end of a track. A registered source may take over. With no current
     * media it goes idle. Otherwise the play count is saved, and then: REPEAT_CURRENT rewinds and
     * plays, one-shot mode goes idle, and any other case advances with next(false) unless
     * something is already playing.
     */
    private void onTrackEnded() {
        notifyChange(PLAYBACK_TRACK_ENDED);

        mWakeLock.acquire(30000);

        if (mMediaSourceMap.containsKey(mPlayerType)) {
            if (mMediaSourceMap.get(mPlayerType).onEvent(TRACK_ENDED,
                    null)) {
                return;
            }
        }

        // mMedia is null after a one-shot open (open clears it), so the end of a single file goes
        // straight to PLAYBACK_COMPLETE without queue handling.
        if (mMedia == null) {
            gotoIdleState();
            notifyChange(PLAYBACK_COMPLETE);
        } else {
            // The string is built before Log.v is called, so mPlayer.endTrack() runs every time
            // this branch does.
            Log.v(TAG, "mMediaplayerHandler():TRACK_ENDED, do play count stuff for :" + mPlayer.endTrack());

            // updateAudioPlayCount should be saved for crossfading
            if (!isCrossfading || !isPlaying()) {
                mMedia.incrementPlayCount();
                DataStore.getInstance(this).
                    updateAudioPlayCount(mMedia.getId(), mMedia.getTitle(), mMedia.getPlayCount());
            }

            sendBroadcast(new Intent("RealPlayer.music.playlsit_broadcast_intent"));

            if (getRepeatMode() == REPEAT_CURRENT) {
                seek(0);
                play();
            } else {
                if (mPlaylister.getOneShot()) {

                    gotoIdleState();
                    notifyChange(PLAYBACK_COMPLETE);
                } else {
                    // Under crossfading the next track may already be running when the old one
                    // ends; calling next then would skip a track.
                    if (isPlaying() == false) {
                        next(false);
                    }
                }
            }
        }
    }

    /**
     * Changing the type stops playback first. Any type other than PLAYER_MUSIC clears the queue,
     * even when the type is unchanged: for example, setting type 3 while already on 3 keeps
     * playing but still empties the queue.
     */
    private void setPlayerType(int playerType) {
        if (mPlayerType != playerType) {
            stop();
        }

        mPlayerType = playerType;

        // Reset the playlist when switching between the audio player and a
        // custom player.
        if (mPlayerType != PLAYER_MUSIC) {
            resetPlaylist();
        }
    }

    private void setContext(Context context) {
        mContext = context;
    }

    private void setIntent(Intent intent) {
        // Clearing mMedia makes the next open(String, ...) build its MediaFile from this intent's
        // data string and MIME type.
        mMedia = null;
        mIntent = intent;
    }

    public int getPlayerType() {
        return mPlayerType;
    }

    /**
     * Reads the resume preference (default true) on every state change. A ring with ring volume 0
     * is ignored; a ring with any other volume falls through to the off-hook case. Playback is
     * paused only if playing and not paused. mResumeAfterCall is set whatever the preference says,
     * and the player's resume-after-call mode is set only when resuming is enabled.
     */
    private PhoneStateListener mPhoneListener = new PhoneStateListener() {
        @Override
        public void onCallStateChanged(int state, String incomingNumber) {
            boolean resume_music = IMPUtil.getPref(
                    MediaPlaybackService.this,
                    "RealPlayer.general.setting.resume_music_key", true);
            try {
                switch (state) {
                    case TelephonyManager.CALL_STATE_RINGING:
                        int ringvol = mAudioManager
                                .getStreamVolume(AudioManager.STREAM_RING);
                        if (ringvol == 0) {
                            break;
                        }
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        // The binder is this service's own stub, so these calls run the service
                        // methods directly on this thread.
                        if (mBinder.isPlaying() == true
                                && mBinder.isPaused() == false) {
                            mResumeAfterCall = true;
                            mBinder.pause();
                            if (resume_music == true) {
                                mPlayer.setPlayMode(MultiPlayer.PAUSED_RESUME_AFTER_CALL);
                            }
                        }
                        break;

                    case TelephonyManager.CALL_STATE_IDLE:
                        // Resumes only if the call paused playback and resuming is enabled; the
                        // flag is cleared only when the resume happens.
                        if (mResumeAfterCall && resume_music) {
                            mBinder.play();
                            mResumeAfterCall = false;
                        }
                        break;

                    default:
                        Log.d(TAG, "Unknown phone state=" + state);
                }
            } catch (RemoteException ex) {
            }
        }
    };

    /**
     * PLAYER_MUSIC is the default type and the only one that keeps its queue across setPlayerType.
     */
    public static final int PLAYER_NONE = -1;
    public static final int PLAYER_MUSIC = 0;

    private void updateWidgets(String what) {
        // Recording the time delays widgetHandler's next tick until 1000 ms have passed since this
        // full rebuild.
        time = System.currentTimeMillis();
        AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(this);
        if (isHasWidget) {
            RemoteViews views = RPWidgetProvider.getInstance().buildUpdate(this, what);
            appWidgetManager.updateAppWidget(RPWidgetProvider.IMP_MUSIC_APPWIDGET, views);
        }
        if (isHasLargeWidget) {
            RemoteViews views = RPLargeWidgetProvider.getInstance().buildUpdate(this, what);
            appWidgetManager.updateAppWidget(RPLargeWidgetProvider.IMP_MUSIC_APPWIDGET, views);
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        Log.i(TAG, "MUSICSERVICE: onBind");
        mServiceInUse = true;
        mBindCount++;

        Log.i(TAG, "MUSICSERVICE: onBind, count=" + mBindCount);

        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        Log.i(TAG, "MUSICSERVICE: onRebind");
        mServiceInUse = true;
        mBindCount++;

        Log.i(TAG, "MUSICSERVICE: onRebind, count=" + mBindCount);
    }

    /**
     * Static, so they persist while the process lives; onCreate sets them from the installed
     * widget ids.
     */
    public static boolean isHasWidget = false;
    public static boolean isHasLargeWidget = false;
    /**
     * Flipped on each tick, so ticks alternate between the short buildUpdateSecond refresh and a
     * full INIT_WIDGET rebuild.
     */
    private static boolean updateCount = false;
    private static long time = 0;

    /**
     * One-second widget ticker. It first removes pending ticks so only one is ever queued. If
     * fewer than 1000 ms passed since the last update it re-posts for the rest: an update at t=0
     * and a tick at t=400 give a new tick at t=1000. It keeps ticking only while playing.
     */
    private Handler widgetHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            widgetHandler.removeMessages(0);
            if ((System.currentTimeMillis() - time) < 1000) {
                widgetHandler.sendEmptyMessageDelayed(0, 1000 - (System.currentTimeMillis() - time));
            } else {
                AppWidgetManager appWidgetManager = AppWidgetManager.getInstance(MediaPlaybackService.this);
                if (updateCount) {
                    if (isHasWidget) {
                        RemoteViews views = RPWidgetProvider.getInstance().buildUpdateSecond(MediaPlaybackService.this);
                        appWidgetManager.updateAppWidget(RPWidgetProvider.IMP_MUSIC_APPWIDGET, views);
                    }
                    if (isHasLargeWidget) {
                        RemoteViews views = RPLargeWidgetProvider.getInstance()
                                .buildUpdateSecond(MediaPlaybackService.this);
                        appWidgetManager
                                .updateAppWidget(
                                        RPLargeWidgetProvider.IMP_MUSIC_APPWIDGET,
                                        views);
                    }
                } else {
                    if (isHasWidget) {
                        RemoteViews views = RPWidgetProvider.getInstance().buildUpdate(MediaPlaybackService.this,
                                INIT_WIDGET);
                        appWidgetManager.updateAppWidget(RPWidgetProvider.IMP_MUSIC_APPWIDGET, views);
                    }
                    if (isHasLargeWidget) {
                        RemoteViews views = RPLargeWidgetProvider.getInstance().buildUpdate(MediaPlaybackService.this,
                                INIT_WIDGET);
                        appWidgetManager.updateAppWidget(RPLargeWidgetProvider.IMP_MUSIC_APPWIDGET, views);
                    }
                }
                updateCount = !updateCount;
                // A tick that finds playback stopped does not re-post; play() restarts the ticker,
                // and gotoIdleState cancels it.
                if (isPlaying()) {
                    widgetHandler.removeMessages(0);
                    widgetHandler.sendEmptyMessageDelayed(0, 1000);
                }
                time = System.currentTimeMillis();
            }
        }
    };

    @Override
    public void onStart(Intent intent, int startId) {
        Log.i(TAG, "MUSICSERVICE: onStartCommand, startId=" + startId);

        super.onStart(intent, startId);
        // The returned store is discarded; the call is made before any command runs.
        DataStore.getInstance(this);

        mServiceStartId = startId;

        if (intent != null) {
            String action = intent.getAction();
            String cmd = intent.getStringExtra(CMDNAME);
            if (cmd == null)
                cmd = intent.getAction();
            Log.i(TAG, "MUSICSERVICE: onStartCommand, cmd=" + cmd);

            // With focus held, "KEYpause" becomes "pause". Without focus, or without focus
            // support, it stays "KEYpause" and no branch below matches.
            if ((cmd != null) && (cmd.startsWith(CMDKEYPREFIX))) {
                if ((mAudioFocusSupported && mAudioManagerHelper != null)
                        && (mAudioManagerHelper.getAudioFocusState() ==
                        AudioManager.AUDIOFOCUS_GAIN)) {
                    cmd = cmd.substring(CMDKEYPREFIX.length());
                }
            }

            if (CMDNEXT.equals(cmd) || NEXT_ACTION.equals(action)) {
                next(true);
            } else if (CMDPREV.equals(cmd) || PREVIOUS_ACTION.equals(action)) {
                prev();
            } else if (CMDTOGGLEPAUSE.equals(cmd) || TOGGLEPAUSE_ACTION.equals(action)) {
                if (isPlaying()) {
                    pause();
                    if (mAudioFocusSupported && mAudioManagerHelper != null) {
                        // Each explicit pause or stop clears this helper flag, which onUnbind also
                        // reads.
                        mAudioManagerHelper.setPausedByTransientLossOfFocus(false);
                    }
                } else {
                    play();
                }
            } else if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
                pause();
                if (mAudioFocusSupported && mAudioManagerHelper != null) {
                    mAudioManagerHelper.setPausedByTransientLossOfFocus(false);
                }
            } else if (CMDSTOP.equals(cmd)) {
                // CMDSTOP does not call stop(): the track stays loaded and is rewound to 0, while
                // pause removes the notification if it was playing.
                pause();
                if (mAudioFocusSupported && mAudioManagerHelper != null) {
                    mAudioManagerHelper.setPausedByTransientLossOfFocus(false);
                }
                seek(0);
            } else if (CMDSHUFFLE.equals(cmd)) {
                toggleShuffleMode();
            } else if (CMDREPEAT.equals(cmd)) {
                toggleRepeatMode();
            } else if ("appwidgetupdate".equals(cmd)) {
                updateWidgets(INIT_WIDGET);
            }
        }
    }

    private long getCurrentPosition() {
        // Returns 0 rather than position()'s -1 when nothing is loaded, so a queue save always
        // gets a valid offset.
        return isInitialized() ? mPlayer.position() : 0;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.i(TAG, "MUSICSERVICE: onUnbind");

        // The count may go below zero; any value at or under zero marks the service as not in use.
        if (--mBindCount <= 0) {
            mServiceInUse = false;
        }
        Log.i(TAG, "MUSICSERVICE: onUnbind, count=" + mBindCount);

        // Save our queue and position
        mPlaylister.saveQueue(true, getCurrentPosition());

        if (mHaveWidgets == false) {
            if ((isPlaying() == false)
                    && (mResumeAfterCall == false)
                    && ((mHaveWidgets == false))
                    && (mAudioFocusSupported == false
                            || mAudioManagerHelper == null || mAudioManagerHelper
                            .isPausedByTransientLossOfFocus() == false)
                    && (mServiceInUse == false)) {
                Log.w(TAG, "MUSICSERVICE: onUnbind - NOT STOPPING SERVICE.");
                Log.i(TAG, "stoped Self(" + mServiceStartId + ")");
            }
        }
        return true;
    }

    public boolean isActive() {
        return mServiceInUse;
    }

    /**
     * Handles command broadcasts. Unlike onStart, it ignores key prefixes, only logs status
     * checks, can load a list on toggle, marks widgets present on widget updates and reacts to
     * screen-off.
     */
    private BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            // we do not think it is right to control the music playing, if
            // mediaplayer is active.
            if (VideoPlayer.isActive) {
                return;
            }
            String action = intent.getAction();
            String cmd = intent.getStringExtra("command");

            if (CHECK_STATUS_ACTION.equals(action)) {
                Log.d(TAG, CHECK_STATUS_ACTION);
            } else if (CMDNEXT.equals(cmd) || NEXT_ACTION.equals(action)) {
                next(true);
            } else if (CMDPREV.equals(cmd) || PREVIOUS_ACTION.equals(action)) {
                prev();
            } else if (CMDTOGGLEPAUSE.equals(cmd) || TOGGLEPAUSE_ACTION.equals(action)) {
                if (isPlaying()) {
                    pause();
                    if (mAudioFocusSupported && mAudioManagerHelper != null) {
                        mAudioManagerHelper.setPausedByTransientLossOfFocus(false);
                    }
                } else {
                    // If nothing is loaded yet, open the list passed with the
                    // intent before playing.
                    if (!isInitialized() || mPlaylister.getPlaylistLen() <= 0) {
                        Log.v(TAG, "isInitialized=" + isInitialized());
                        // "forceList" must be an int array; it is opened from index 0. Without it,
                        // play() on an empty player goes idle and may report playback_failed.
                        int[] list = (int[]) intent.getSerializableExtra("forceList");
                        if (list != null) {
                            open(list, 0);
                        }
                    }
                    play();

                }
            } else if (CMDPAUSE.equals(cmd) || PAUSE_ACTION.equals(action)) {
                pause();
                if (mAudioFocusSupported && mAudioManagerHelper != null) {
                    mAudioManagerHelper.setPausedByTransientLossOfFocus(false);
                }
            } else if (CMDSTOP.equals(cmd)) {
                pause();
                if (mAudioFocusSupported && mAudioManagerHelper != null) {
                    mAudioManagerHelper.setPausedByTransientLossOfFocus(false);
                }
                seek(0);
            } else if ("appwidgetupdate".equals(cmd)) {
                mHaveWidgets = true;
                Log.d(TAG, "WIDGET: MediaPlaybackService:onReceive");
                updateWidgets(INIT_WIDGET);
            } else if (CMDSHUFFLE.equals(cmd)) {
                toggleShuffleMode();
            } else if (CMDREPEAT.equals(cmd)) {
                toggleRepeatMode();
            } else if (Intent.ACTION_SCREEN_OFF.equals(action)) {
                // DO_UNLOCK_SCREEN_ACTIVITY is a compile-time true, so this depends only on
                // whether audio is playing.
                if (isPlaying() && DO_UNLOCK_SCREEN_ACTIVITY) {
                    // start the UnlockScreenActivity
                    Intent intent2 = new Intent(MediaPlaybackService.this, UnlockScreenActivity.class);
                    // FLAG_ACTIVITY_NEW_TASK is required to start an activity from a service
                    // context; CLEAR_TOP brings back an existing instance instead of stacking
                    // another.
                    intent2.addFlags(
                            Intent.FLAG_ACTIVITY_NEW_TASK
                                    | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    startActivity(intent2);
                }
            }
        }
    };

    public boolean isStreaming() {
        // Set by play() for http or rtsp paths, or for one-shot content of type 1, and cleared by
        // stop.
        return mIsStreaming;
    }

    public void closeExternalStorageFiles(String storagePath) {
        if (mPlayerType == PLAYER_MUSIC) {
        }
        // Each of the three broadcasts also saves the queue through notifyChange.
        notifyChange(QUEUE_CHANGED);
        notifyChange(META_CHANGED);
        notifyChange(SDCARD_EJECTED);
    }

    /**
     * Registered once; the null check keeps a second call from adding a duplicate receiver.
     */
    public void registerExternalStorageListener() {
        if (mUnmountReceiver == null) {
            mUnmountReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    mSDCardAction = intent.getAction();
                    Log.i(TAG, "SDCARD onReceive: " + mSDCardAction);
                    // On eject or unmount, the queue and position are saved first. One-shot mode
                    // is set so next, prev and track end stop advancing the queue, and playback is
                    // then stopped with the notification removed.
                    if (mSDCardAction.equals(Intent.ACTION_MEDIA_EJECT) || mSDCardAction.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
                        // first save current playlist
                        mPlaylister.saveQueue(true, getCurrentPosition());
                        mPlaylister.setOneShot(true);

                        String ejectedPath = intent.getData().getPath();
                        closeExternalStorageFiles(ejectedPath);
                        stop(true);
                    } else if (mSDCardAction.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                        mMediaMountedCount++;

                        // The card id is recomputed from the mounted volume's path so reloadQueue
                        // picks that volume's saved queue.
                        mCardId = IMPUtil.getFileSystemId(intent.getData().getPath());

                        // if current audio is not streaming audio, then reload
                        // the playlist.
                        if (!mIsStreaming && !isPlaying()) {
                            mPlaylister.reloadQueue(mCardId);
                            notifyChange(QUEUE_CHANGED);
                            notifyChange(META_CHANGED);
                        }
                    }
                }
            };
            IntentFilter iFilter = new IntentFilter();
            iFilter.addAction(Intent.ACTION_MEDIA_EJECT);
            iFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
            iFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
            // These broadcasts carry a file: URI, and a filter with no data scheme would not match
            // intents that have data.
            iFilter.addDataScheme("file");
            registerReceiver(mUnmountReceiver, iFilter);
        }
    }

    /**
     * Broadcasts the state with current metadata, then saves the queue, passing true only for
     * QUEUE_CHANGED. Widgets are refreshed for META_CHANGED and PLAYBACK_COMPLETE, and for
     * PLAYSTATE_CHANGED only while the player is playing or paused, so a stop does not refresh
     * them here.
     */
    private void notifyChange(String what) {
        Intent i = new Intent(what);
        i.putExtra("id", Integer.valueOf(getAudioId()));
        i.putExtra("artist", getArtistName());
        i.putExtra("album", getAlbumName());
        i.putExtra("track", getTrackName());
        i.putExtra("isplaying", isPlaying());
        sendBroadcast(i);

        if (what.equals(QUEUE_CHANGED)) {
            mPlaylister.saveQueue(true, getCurrentPosition());
        } else {
            mPlaylister.saveQueue(false, getCurrentPosition());
        }

        if ((META_CHANGED.equals(what) ||
                PLAYBACK_COMPLETE.equals(what)) ||
                (PLAYSTATE_CHANGED.equals(what) &&
                (mPlayer.isPlaying() || mPlayer.isPaused()))) {
            updateWidgets(what);
        }
    }

    /**
     * Static so any component with a Context can report errors; "error" holds a string resource id
     * such as playback_failed.
     */
    public static void notifyError(Context ctx, int what) {
        Intent i = new Intent(MEDIA_PLAYBACK_SERVICE_ERROR);
        i.putExtra("error", what);
        ctx.sendBroadcast(i);
    }

    protected void notifyMessage(String intent, int msgId) {
        // Only the error action and three change actions are forwarded; any other intent string is
        // ignored.
        if (MEDIA_PLAYBACK_SERVICE_ERROR.equals(intent)) {
            notifyError(this, msgId);
        } else if ((PLAYING_NEXT.equals(intent)) || (PLAYBACK_COMPLETE.equals(intent))
                || (META_CHANGED.equals(intent))) {
            notifyChange(intent);
        }
    }

    /**
     * Library entry for the current track; null when nothing is loaded or after a one-shot open,
     * and the metadata getters then return null.
     */
    private RealMediaStore.MediaFile mMedia = null;

    private void resetPlaylist() {
        mPlaylister.clear();
    }

    /**
     * Queues the list, then either plays at once for NOW or, for other actions, starts only when
     * there was no current position: for example, NEXT on an empty queue (position -1) sets
     * position 0 and starts playing.
     */
    public void enqueue(int[] list, int action) {
        synchronized (this) {
            mPlaylister.enqueue(list, action);
            notifyChange(QUEUE_CHANGED);

            if (action == NOW) {
                openCurrent();
                play();
                notifyChange(META_CHANGED);
            } else {
                if (mPlaylister.getQueuePosition() < 0) {
                    mPlaylister.setQueuePosition(0);
                    openCurrent();
                    play();
                    notifyChange(META_CHANGED);
                }
            }
        }
    }

    /**
     * Replaces the queue and loads the entry at position without starting playback.
     */
    public void open(int[] list, int position) {
        synchronized (this) {
            mPlaylister.setPlaylist(list, position);
            openCurrent();
        }
    }

    public int[] getQueue() {
        synchronized (this) {
            return mPlaylister.getQueue();
        }
    }

    /**
     * Loads the queue's current entry into the player. stop(false) keeps the notification so
     * switching tracks does not make it flicker. mMedia is set before the open so getAlbumArtPath
     * returns this track's thumbnail. An empty queue is left untouched.
     */
    private void openCurrent() {
        synchronized (this) {
            if (mPlaylister.getPlaylistLen() == 0) {
                return;
            }

            stop(false);

            mMedia = MediaUtils.getCurrentAudioMedia(this);
            if (mMedia != null) {
                open(mMedia.getUri(), getAlbumArtPath(), false);
            }
        }
    }

    /**
     * Fires when an async open finishes preparing; clients learn it from the ASYNC_OPEN_COMPLETE
     * broadcast.
     */
    MediaPlayer.OnPreparedListener mPreparedListener = new MediaPlayer.OnPreparedListener() {
        @Override
        public void onPrepared(MediaPlayer mp) {
            notifyChange(ASYNC_OPEN_COMPLETE);
        }
    };

    /**
     * Opens a path without blocking, always in one-shot mode. A registered source may consume the
     * open, or it may rewrite the "URL" entry. The player then gets the rewritten URL while the
     * queue keeps the original path. A null path does nothing.
     */
    public void openAsync(String path, String image_path) {
        synchronized (this) {

            if (path != null) {
                String sPath = path;
                if (mMediaSourceMap.containsKey(mPlayerType)) {
                    Bundle args = new Bundle();
                    args.putString("URL", path);
                    if (mMediaSourceMap.get(mPlayerType).onEvent(
                            EVENT_OPEN_ASYNC, args)) {
                        return;
                    }
                    sPath = args.getString("URL");
                }

                mPlaylister.setFileToPlay(path, image_path, true);
                mPlayer.setDataSourceAsync(
                        sPath, mPlaylister,
                        mPreparedListener);

                DLPStatsManager.getInstance(this).trackEvent("mp", 1);
            }
        }
    }

    private boolean mIsStreaming = false;

    /**
     * Loads one path synchronously. It records the last played id, builds a MediaFile from the
     * stored intent when no library entry exists, and hands both to the player. On failure it may
     * skip ahead; in one-shot mode it forgets mMedia afterwards.
     */
    public void open(String path, String imagePath, boolean oneShot) {
        synchronized (this) {
            Log.v(TAG, "open:" + path);

            if (path == null) {
                return;
            }

            if (mPlayer == null) {
                return;
            }

            /*
             * Store off last track played as a specific pref so any component
             * can check for the last played track and related seek position.
             */
            if (mPlaylister.getCurrentId() > 0) {
                // Stored under LAST_TRACK_PLAYED_PREF only when the queue has a positive current
                // id; commit() writes synchronously.
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
                SharedPreferences.Editor sed = sp.edit();

                sed.putInt(MediaUtils.LAST_TRACK_PLAYED_PREF, mPlaylister.getCurrentId());
                sed.commit();
            }

            if (mMedia == null && mIntent != null) {
                RealMediaStore.MediaFile med = RealMediaStore.getMediaStore().new MediaFile();
                med.setUri(mIntent.getDataString());
                med.setMimeType(mIntent.getType());
                mMedia = med;
            }
            mPlaylister.setFileToPlay(path, imagePath, oneShot);

            mPlayer.setDataSource(path, mMedia, mPlaylister);

            DLPStatsManager.getInstance(this).trackEvent("mp", 1);

            // Failure trace for a queue of three unreadable tracks: the first open raises the
            // counter from 0 to 1 and calls next, which opens again (1 to 2), and so on until next
            // finds no entry or ten attempts are used. The innermost call sees the counter
            // non-zero, resets it and reports once; the outer calls then see 0 and stay quiet. A
            // one-track queue still raises the counter, so it reports at once.
            if (mPlayer.isInitialized() == false) {
                stop(true);
                if (mOpenFailedCounter++ < 10 && mPlaylister.getPlaylistLen() > 1) {
                    next(false);
                }

                if (mPlayer.isInitialized() == false && mOpenFailedCounter != 0) {

                    mOpenFailedCounter = 0;

                    notifyError(this, R.string.playback_failed);
                }
            } else {
                notifyChange(PLAYSTATE_CHANGED);
                mOpenFailedCounter = 0;
            }

            // Do not save current media in one shot mode
            if (mPlaylister.getOneShot()) {
                mMedia = null;
            }
        }
    }

    public int[] getPlaybackHistory() {
        return mPlaylister.getPlaybackHistory();
    }
    /**
     * Starts playback of the loaded track and shows the status bar
     * notification; goes idle if the player cannot start.
     */

    public void play() {
        if (mMediaSourceMap.containsKey(mPlayerType)) {
            if (mMediaSourceMap.get(mPlayerType).onEvent(
                    EVENT_PLAY, null)) {
                return;
            }
        }

        // Focus is requested before start, so other audio can duck or pause before this track
        // sounds.
        if (mAudioFocusSupported && mAudioManagerHelper != null) {
            mAudioManagerHelper.requestAudioFocus(mAudioManager, mAudioFocusListener);
        }

        // Reset here and set again below for stream paths or streaming one-shot content.
        mIsStreaming = false;
        MediaUtils.CheckEqualizer(this);
        // Playback counts as started only when the player is loaded and start() succeeds;
        // otherwise the else branch goes idle.
        if (isInitialized() && mPlayer.start()) {
            NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);

            RemoteViews views = new RemoteViews(this.getPackageName(), R.layout.statusbar);

            String strIntent = getPlaybackIntent();
            String trackName = getTrackName();

            String path = getPath();

            // Streams are never scrobbled. Local tracks with a known artist schedule a scrobble 8
            // s later, tagged with the audio id and play generation: id 42 played as generation 5,
            // then skipped at 3 s to generation 6, makes the pending message a no-op.
            if (path != null && (path.startsWith("http") || path.startsWith("rtsp")))
                mIsStreaming = true;
            else if (getArtistName() != null) {
                mCurrentPlayCount++;
                Message msg = Message.obtain();
                msg.arg1 = getAudioId();
                msg.arg2 = mCurrentPlayCount;
                mScroHandler.sendMessageDelayed(msg, 8000);
            }

            // Missing artist or album fall back to the unknown labels, giving "artist-album" on
            // the second line.
            if (trackName != null && trackName.length() > 0) {
                views.setTextViewText(R.id.trackname, trackName);
                String artist = getArtistName();
                if (artist == null || artist.length() == 0) {
                    artist = this.getString(R.string.unknown_artist_name);
                }

                String album = getAlbumName();
                if (album == null || album.length() == 0) {
                    album = this.getString(R.string.unknown_album_name);
                }

                views.setTextViewText(R.id.artistalbum, artist + "-" + album);
            } else {
                String title = getPath();
                // Without a track name, the text is set only in one-shot mode: the path as title
                // and a label chosen by MediaUtils.getContentType, where only type 1 also marks
                // the playback as streaming.
                if (mPlaylister.getOneShot() && title != null && title.length() > 0) {
                    views.setTextViewText(R.id.trackname, title);

                    int contentType = MediaUtils.getContentType(title);
                    switch (contentType) {
                        case 1:
                            views.setTextViewText(R.id.artistalbum, getResources().getString(
                                    R.string.streaming));
                            mIsStreaming = true;
                            break;

                        case 2:
                        case 6:
                            views.setTextViewText(R.id.artistalbum, getResources().getString(
                                    R.string.local_file));
                            break;

                        case 3:
                            views.setTextViewText(R.id.artistalbum, getResources().getString(
                                    R.string.email_attachment));
                            break;

                        case 4:
                            views.setTextViewText(R.id.artistalbum, getResources().getString(
                                    R.string.mms_attachment));
                            break;

                        case 5:
                            views.setTextViewText(R.id.artistalbum, getResources().getString(
                                    R.string.drm_file));
                            break;

                        default:
                            views.setTextViewText(R.id.artistalbum, getResources().getString(
                                    R.string.unknown));
                            break;
                    }
                }
            }

            Bitmap bitmap = getAlbumArtBitmap();
            if (bitmap != null)
                views.setImageViewBitmap(R.id.impicon, bitmap);
            else
                views.setImageViewResource(R.id.impicon, getDefaultResId());

            if (nm != null) {
                Intent statusintent = new Intent(strIntent);
                // Since API 26 a notification is only shown on a channel.
                nm.createNotificationChannel(new NotificationChannel(TAG,
                        getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
                Notification status = new Notification.Builder(this, TAG)
                        .setCustomContentView(views)
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.icon_status)
                        .setContentIntent(PendingIntent.getActivity(this, 0, statusintent,
                                PendingIntent.FLAG_IMMUTABLE))
                        .build();
                if (status.contentIntent != null) {
                    try {
                        nm.notify(PLAYBACKSERVICE_STATUS, status);
                    } catch (Exception e) {
                        Log.e(TAG, "notify failed. " + e.getMessage());
                    }
                    if (mAudioFocusSupported && mAudioManagerHelper != null) {
                        // Foreground state is entered only through the focus helper, so without
                        // focus support the notification is shown but the service stays in the
                        // background.
                        mAudioManagerHelper.startForeground(PLAYBACKSERVICE_STATUS, status);
                    }
                }
            }

            notifyChange(PLAYSTATE_CHANGED);

            try {
                if (mAudioFocusSupported && mAudioManagerHelper != null) {
                    // Registering on each play keeps the media-button receiver current;
                    // NoSuchMethodError is caught so a missing API does not stop playback.
                    mAudioManagerHelper.registerMediaButtonEventReceiver(mAudioManager, mMediaKeyResponder);
                }
            } catch (NoSuchMethodError e) {
                Log.e(TAG, "No registerMediaButtonEventReceiver found, must be below 2.2 device");
            }

            // Starts the one-second widget ticker, which keeps running while isPlaying is true.
            widgetHandler.sendEmptyMessageDelayed(0, 1000);

            Log.e(TAG, "play: Player is playing.");
        } else {
            Log.e(TAG, "play: Player is not initialized.");
            // The error is broadcast only when checkIsPremiumWithToastForAudio returns true;
            // widgets are rebuilt either way.
            gotoIdleState();

            if (IMPUtil.checkIsPremiumWithToastForAudio(this, mMedia) == true) {
                notifyError(this, R.string.playback_failed);
            }

            updateWidgets(INIT_WIDGET);
        }
    }

    private Handler mScroHandler = new Handler() {
        public void handleMessage(Message msg) {
            // Scrobbles only when both the track and the play generation still match the values
            // captured when play() posted the message.
            if (msg.arg1 == getAudioId() && msg.arg2 == mCurrentPlayCount) {
                Scrobbler.getInstance(MediaPlaybackService.this).executeScrobbling(getTrackName(),
                        getArtistName());
            }
        }
    };

    /**
     * Stops the player and clears the queue's current path, then always broadcasts
     * PLAYSTATE_CHANGED. Pass false when another track is about to open, so the notification and
     * foreground state stay up.
     */
    private void stop(boolean remove_status_icon) {

        if (isInitialized()) {
            mPlayer.stop();
        }

        mPlaylister.setFileToPlay(null, null, false);

        if (remove_status_icon) {
            gotoIdleState();
            _stopForeground(true);
        }

        mIsStreaming = false;
        notifyChange(PLAYSTATE_CHANGED);
    }

    public void stop() {
        // Unlike stop(false), this public path removes the notification and tells the now-playing
        // screen to close, unless a registered source handles the stop.
        if (mMediaSourceMap.containsKey(mPlayerType)) {
            if (mMediaSourceMap.get(mPlayerType).onEvent(EVENT_STOP, null)) {
                return;
            }
        }

        stop(true);

        // Tell the now-playing UI to close.
        Intent intent = new Intent(INTENT_KILL_NP_UI);
        sendBroadcast(intent);
    }

    public void pause() {
        if (mMediaSourceMap.containsKey(mPlayerType)) {
            if (mMediaSourceMap.get(mPlayerType).onEvent(EVENT_PAUSE, null)) {
                return;
            }
        }

        // A pause when not playing does nothing, not even a broadcast; a real pause also removes
        // the notification and stops the widget ticker.
        if (isPlaying()) {
            mPlayer.pause();
            gotoIdleState();
            notifyChange(PLAYSTATE_CHANGED);
        }
    }

    public boolean isPlaying() {
        // Null-checked because onDestroy sets mPlayer to null while binder calls may still arrive.
        if (mPlayer != null && mPlayer.isPlaying() == true) {
            return true;
        }
        return false;
    }

    public boolean isPaused() {
        if (mPlayer != null && mPlayer.isPaused() == true) {
            return true;
        }
        return false;
    }

    public int getPlayMode() {
        if (mPlayer != null) {
            return mPlayer.getPlayMode();
        }
        return STOPPED;
    }

    public void setTargetVolume(float volume) {
        mTargetVolume = volume;
    }

    public float getTargetVolume() {
        return mTargetVolume;
    }

    public boolean getClearNotificationOnAudioFocusLossConfig() {
        return bClearNotificationOnAudioFocusLoss;
    }
    /**
     * In one-shot mode, prev just restarts the file. Otherwise it moves the queue back one entry,
     * reloads and plays it, and broadcasts the new metadata.
     */
    public void prev() {
        if (mMediaSourceMap.containsKey(mPlayerType)) {
            if (mMediaSourceMap.get(mPlayerType).onEvent(EVENT_PREV, null)) {
                return;
            }
        }

        synchronized (this) {
            if (mPlaylister.getOneShot()) {
                seek(0);
                play();
            } else {
                mPlaylister.prev();
                stop(false);
                openCurrent();
                play();
                notifyChange(META_CHANGED);
            }
        }
    }

    /**
     * force is passed on to the queue or, when crossfading, to the player; false means a track
     * ended on its own and also sends PLAYING_NEXT. A negative position means there is no next
     * entry: the old position is restored and playback goes idle with PLAYBACK_COMPLETE.
     */
    public void next(boolean force) {
        if (mMediaSourceMap.containsKey(mPlayerType)) {
            if (mMediaSourceMap.get(mPlayerType).onEvent(EVENT_NEXT, null)) {
                return;
            }
        }

        synchronized (this) {
            if (mPlaylister.getOneShot()) {
                seek(0);
                play();
            } else {
                int curPos = mPlaylister.getQueuePosition();

                int pos;
                if (isCrossfading) {
                    pos = mPlayer.next(force);
                } else {
                    pos = mPlaylister.next(force);
                }
                if (pos >= 0) {
                    if (force == false) {
                        notifyChange(PLAYING_NEXT);
                    }
                    stop(false);
                    openCurrent();
                    play();
                    notifyChange(META_CHANGED);
                } else {
                    // Restore original position.
                    if (curPos >= 0) {
                        // The lookup for the next entry may have moved the position; restoring it
                        // keeps the last-played entry current.
                        mPlaylister.setQueuePosition(curPos);
                    }

                    gotoIdleState();
                    notifyChange(PLAYBACK_COMPLETE);
                }
            }
        }
    }

    private void gotoIdleState() {
        NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        if (nm != null) {
            nm.cancel(PLAYBACKSERVICE_STATUS);
            // With the default false flag this passes true, removing the notification as
            // foreground ends; setting the flag true keeps the notification through
            // stopForeground.
            _stopForeground(bClearNotificationOnAudioFocusLoss ? false : true);
        }
        widgetHandler.removeMessages(0);
    }

    /**
     * Removes queue entries first..last inclusive, clamping last to the queue end. With 10 entries
     * and position 7, removing 2..4 moves the position to 4. With position 3 it moves to 2 and the
     * entry now there is loaded, and played only if audio was playing. Returns the clamped count.
     */
    public int removeTracks(int first, int last) {

        if (first < 0 || last < first)
            return 0;
        synchronized (this) {
            boolean gotonext = false;
            int pos = mPlaylister.getQueuePosition();
            int newPos = pos;
            if (last >= mPlaylister.getPlaylistLen()) {
                last = mPlaylister.getPlaylistLen() - 1;
            }
            if (pos >= first && pos <= last) {
                gotonext = true;
                newPos = first;
            } else if (pos > last) {
                newPos -= (last - first + 1);
            }

            mPlaylister.removeTracks(first, last);
            mPlaylister.setQueuePosition(newPos);

            if (gotonext) {
                // If the queue is now empty or nothing was playing, playback stops with the
                // notification removed instead of loading the replacement entry.
                if (mPlaylister.getPlaylistLen() == 0 || isPlaying() == false) {
                    stop(true);
                    if (mPlaylister.getPlaylistLen() == 0) {
                        mPlaylister.clear();
                    }
                } else {
                    stop(false);
                    openCurrent();
                    play();
                    notifyChange(META_CHANGED);
                }
            }
            notifyChange(QUEUE_CHANGED);
            return last - first + 1;
        }
    }

    public int removeTrack(int id) {

        synchronized (this) {
            // Checked before removal, since the id's position cannot be looked up once it has been
            // removed.
            boolean removingCurrent = isRemovingCurrent(id);
            int removed = mPlaylister.removeTrack(id);
            if (removingCurrent) {
                // The replacement entry is loaded but not played; widgets show PLAYBACK_COMPLETE
                // when the queue is now empty.
                stop(false);
                openCurrent();
            }
            notifyChange(QUEUE_CHANGED);
            if (mPlaylister.isEmpty()) {
                updateWidgets(MediaPlaybackService.PLAYBACK_COMPLETE);
            } else {
                updateWidgets(INIT_WIDGET);
            }

            return removed;
        }
    }

    private boolean isRemovingCurrent(int id) {
        // A position of -1 means no current entry, so nothing can be the current track.
        if (mPlaylister.getQueuePosition() != -1
                && mPlaylister.getQueuePosition() == mPlaylister.getPositionById(id)) {
            return true;
        }
        return false;
    }

    public void setShuffleMode(int shufflemode) {
        synchronized (this) {
            // The mode and widgets change only when the value differs, so setting the same mode
            // repeatedly costs nothing.
            if (getShuffleMode() != shufflemode) {
                mPlaylister.setShuffleMode(shufflemode);
                updateWidgets(CMDSHUFFLE);
            }
        }
    }

    public int getShuffleMode() {
        return mPlaylister.getShuffleMode();
    }

    public void setRepeatMode(int repeatmode) {
        synchronized (this) {
            if (getRepeatMode() != repeatmode) {
                mPlaylister.setRepeatMode(repeatmode);
                updateWidgets(CMDREPEAT);
            }
        }
    }

    public int getRepeatMode() {
        return mPlaylister.getRepeatMode();
    }

    public int getMediaMountedCount() {
        return mMediaMountedCount;
    }

    public int getBufferedPecentage() {
        return mPlayer.getBuffered();
    }

    public int toggleShuffleMode() {
        // Playlister decides the next mode in the cycle; the widgets are redrawn with it.
        int mode = mPlaylister.toggleShuffleMode();
        updateWidgets(CMDSHUFFLE);
        return mode;
    }

    public int toggleRepeatMode() {
        int mode = mPlaylister.toggleRepeatMode();
        updateWidgets(CMDREPEAT);
        return mode;
    }

    public String getPath() {
        return mPlaylister.getPath();
    }

    public int getAudioId() {
        synchronized (this) {
            return mPlaylister.getCurrentId();
        }
    }

    public int getQueuePosition() {
        synchronized (this) {
            return mPlaylister.getQueuePosition();
        }
    }

    public String getArtistName() {
        // A registered source supplies metadata for its player type; otherwise it comes from
        // mMedia, which is null after a one-shot open.
        return (mMediaSourceMap.containsKey(mPlayerType)) ?
                mMediaSourceMap.get(mPlayerType).getArtist() :
                    (mMedia == null) ? null : mMedia.getArtist();
    }

    public String getAlbumName() {
        return (mMediaSourceMap.containsKey(mPlayerType)) ?
                mMediaSourceMap.get(mPlayerType).getAlbum() :
                    (mMedia == null) ? null : mMedia.getAlbum();
    }

    public String getTrackName() {
        return (mMediaSourceMap.containsKey(mPlayerType)) ?
                mMediaSourceMap.get(mPlayerType).getTitle() :
                    (mMedia == null) ? null : mMedia.getTitle();
    }

    private String getPlaybackIntent() {
        return (mMediaSourceMap.containsKey(mPlayerType)) ?
                mMediaSourceMap.get(mPlayerType).getPlaybackIntent() :
                    MUSIC_PLAYER_INTENT;
    }

    public long duration() {
        // -1 signals that no track is loaded, unlike getCurrentPosition's 0.
        return isInitialized() ? mPlayer.duration() : -1;
    }

    public long position() {
        return isInitialized() ? mPlayer.position() : -1;
    }

    /**
     * A source that handles the seek makes this return -1. Otherwise the position is clamped to
     * the track: -5 becomes 0, and 400000 on a 180000 ms track becomes 180000. It returns -1 when
     * nothing is loaded.
     */
    public long seek(long pos) {
        if (mMediaSourceMap.containsKey(mPlayerType)) {
            Bundle args = new Bundle();
            args.putLong("position", pos);
            if (mMediaSourceMap.get(mPlayerType).onEvent(EVENT_SEEK,
                    args)) {
                return -1;
            }
        }

        long result;
        if (isInitialized()) {
            if (pos < 0)
                pos = 0;
            if (pos > mPlayer.duration())
                pos = mPlayer.duration();
            result = mPlayer.seek(pos);
        } else {
            result = -1;
        }
        return result;
    }

    public HXEqualizer getEqualizer() {
        Log.d(TAG, "Get Equalizer " + (mPlayer != null ? mPlayer.hashCode() : 0));
        return mPlayer != null ? mPlayer.getEqualizer() : null;
    }

    public void setMediaVolume(float leftVolume, float rightVolume) {
        if (mPlayer != null) {
            mPlayer.setVolume(leftVolume, rightVolume);
        } else {
            Log.w(TAG, "can not setVolume since mPlayer is null.");
        }
    }

    private boolean isInitialized() {
        return mPlayer != null && mPlayer.isInitialized();
    }

    private Bitmap getAlbumArtBitmap() {
        if (mMediaSourceMap.containsKey(mPlayerType)) {
            return mMediaSourceMap.get(mPlayerType).getAlbumArtBitmap();
        } else {
            if (mMedia == null) {
                return mDefaultAlbumIcon;
            }

            Log.v(TAG, "getAlbumArtBitmap:" + mMedia.getThumbnailFile());
            Bitmap bitmap = null;

            long album_id = mMedia.getAlbumId();
            // An album id of -1 means the track has no library album, so embedded art is used;
            // otherwise the cached album artwork is looked up, and either miss falls back to the
            // default icon.
            if (album_id == -1) {
                bitmap = mMedia.getAlbumArt();
            } else {
                MediaUtils.FastBitmapDrawable artwork = MediaUtils.getCachedArtwork(
                        getApplicationContext(), album_id, null);
                if (artwork != null) {
                    bitmap = artwork.getBitmap();
                }
            }

            return (bitmap != null) ?
                    bitmap : mDefaultAlbumIcon;
        }
    }

    private int getDefaultResId() {
        return (mMediaSourceMap.containsKey(mPlayerType)) ?
                mMediaSourceMap.get(mPlayerType).getDefaultResId() :
                    R.drawable.missing_music;
    }

    private String getAlbumArtPath() {
        // Chooses in order: the registered source's path, the queue's stored art path when there
        // is no MediaFile, else the MediaFile's thumbnail file.
        return (mMediaSourceMap.containsKey(mPlayerType)) ?
                mMediaSourceMap.get(mPlayerType).getAlbumArtPath() :
                    (mMedia == null) ? mPlaylister.getAlbumArtPath() :
                        mMedia.getThumbnailFile();
    }

    private Bitmap mDefaultAlbumIcon;

    private void toggleCrossfading() {
        if (mPlayer != null) {
            mPlayer.toggleCrossfading();
            // The service flag is re-read from the player after toggling, so both agree even if
            // the player refuses the change.
            isCrossfading = mPlayer.isCrossfading();
        }
    }

    private void resetCrossfading() {
        if (mPlayer != null) {
            // Re-syncs the service flag with the player without changing the player.
            isCrossfading = mPlayer.isCrossfading();
        }
    }

    /**
     * Remote interface that forwards each call to the service. next() always forces the skip,
     * openfile always opens in one-shot mode, and startPositionUpdate rebuilds the widgets with
     * START_POSITION_UPDATE.
     */
    private final IMediaPlaybackService.Stub mBinder = new IMediaPlaybackService.Stub() {

        public void open(int[] list, int position) {
            MediaPlaybackService.this.open(list, position);
        }

        public int getQueuePosition() {
            return MediaPlaybackService.this.getQueuePosition();
        }

        public boolean isPlaying() {
            return MediaPlaybackService.this.isPlaying();
        }

        public boolean isPaused() {
            return MediaPlaybackService.this.isPaused();
        }

        public void stop() {
            MediaPlaybackService.this.stop();
        }

        public void pause() {
            MediaPlaybackService.this.pause();
        }

        public void play() {
            MediaPlaybackService.this.play();
        }

        public void prev() {
            MediaPlaybackService.this.prev();
        }

        public void next() {
            MediaPlaybackService.this.next(true);
        }

        public void enqueue(int[] list, int action) {
            MediaPlaybackService.this.enqueue(list, action);
        }

        public int[] getQueue() {
            return MediaPlaybackService.this.getQueue();
        }

        public String getPath() {
            return MediaPlaybackService.this.getPath();
        }

        public int getAudioId() {
            return MediaPlaybackService.this.getAudioId();
        }

        public long position() {
            return MediaPlaybackService.this.position();
        }

        public long duration() {
            return MediaPlaybackService.this.duration();
        }

        public long seek(long pos) {
            return MediaPlaybackService.this.seek(pos);
        }

        public void setShuffleMode(int shufflemode) {
            MediaPlaybackService.this.setShuffleMode(shufflemode);
        }

        public int getShuffleMode() {
            return MediaPlaybackService.this.getShuffleMode();
        }

        public int removeTracks(int first, int last) {
            return MediaPlaybackService.this.removeTracks(first, last);
        }

        public int removeTrack(int id) {
            return MediaPlaybackService.this.removeTrack(id);
        }

        public void setRepeatMode(int repeatmode) {
            MediaPlaybackService.this.setRepeatMode(repeatmode);
        }

        public int getRepeatMode() {
            return MediaPlaybackService.this.getRepeatMode();
        }

        public int getMediaMountedCount() {
            return MediaPlaybackService.this.getMediaMountedCount();
        }

        public int getBufferedPecentage() {
            return MediaPlaybackService.this.getBufferedPecentage();
        }

        public int getPlayMode() {
            return MediaPlaybackService.this.getPlayMode();
        }

        public void openfileAsync(String path, String image_path) {
            MediaPlaybackService.this.openAsync(path, image_path);
        }

        public void openfile(String path, String image_path) {
            MediaPlaybackService.this.open(path, image_path, true);
        }

        public String getAlbumArtPath() throws RemoteException {
            return MediaPlaybackService.this.getAlbumArtPath();
        }

        public String getTrackName() throws RemoteException {
            return MediaPlaybackService.this.getTrackName();
        }

        public void setPlayerType(int playerType) {
            MediaPlaybackService.this.setPlayerType(playerType);
        }

        public void setContext(Context context) {
            MediaPlaybackService.this.setContext(context);
        }

        public void setIntent(Intent intent) {
            MediaPlaybackService.this.setIntent(intent);
        }

        public int getPlayerType() {
            return MediaPlaybackService.this.getPlayerType();
        }

        public String getAlbumName() throws RemoteException {
            return MediaPlaybackService.this.getAlbumName();
        }

        public String getArtistName() throws RemoteException {
            return MediaPlaybackService.this.getArtistName();
        }

        public int toggleRepeatMode() throws RemoteException {
            return MediaPlaybackService.this.toggleRepeatMode();
        }

        public int toggleShuffleMode() throws RemoteException {
            return MediaPlaybackService.this.toggleShuffleMode();
        }

        public void startPositionUpdate() throws RemoteException {
            updateWidgets(START_POSITION_UPDATE);
        }

        public boolean isActive() throws RemoteException {
            return MediaPlaybackService.this.isActive();
        }

        public boolean isStreaming() throws RemoteException {
            return MediaPlaybackService.this.isStreaming();
        }

        public int[] getPlaybackHistory() throws RemoteException {
            return MediaPlaybackService.this.getPlaybackHistory();
        }

        public boolean isInitialized() throws RemoteException {
            return MediaPlaybackService.this.isInitialized();
        }

        public void notifyMessage(String intent, int msgId) throws RemoteException {
            MediaPlaybackService.this.notifyMessage(intent, msgId);
        }

        public void toggleCrossfading() throws RemoteException {
            MediaPlaybackService.this.toggleCrossfading();
        }

        public void resetCrossfading() throws RemoteException {
            MediaPlaybackService.this.resetCrossfading();
        }

        public HXEqualizer getEqualizer() {
            return MediaPlaybackService.this.getEqualizer();
        }

        public void setMediaVolume(float leftVolume, float rightVolume) {
            MediaPlaybackService.this.setMediaVolume(leftVolume, rightVolume);
        }
    };
}
