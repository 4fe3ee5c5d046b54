package com.altarel.IMP;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.IBinder;
import android.os.RemoteException;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;

import com.altarel.IMP.equalizer.HXEqualizer;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.io.File;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Static front of MediaPlaybackService. sService is set by MusicServiceBinder once a binding is
 * connected and stays set while the service lives. Every remote call answers a neutral value
 * (false, 0, -1 or null) when nothing is bound or the call raises RemoteException.
 */
public class MediaUtils {
    private static final String TAG = "RP-MediaUtils";

    public static IMediaPlaybackService sService = null;

    /** Set while the download service or a scan needs the database kept open. */
    public static boolean sSystemUsingDB = false;

    /** Which browser view started the current queue. */
    public static int currentPlaylist = -1;

    public static final String LAST_TRACK_PLAYED_PREF = "RealPlayer.music.last_track_played";

    private static HashMap<Context, MusicServiceBinder> sConnectionMap =
            new HashMap<Context, MusicServiceBinder>();

    // ------------------------------------------------------------ binding

    public static boolean bindToMusicService(Context context) {
        boolean ret = false;
        try {
            context.startService(new Intent(context, MediaPlaybackService.class));
            MusicServiceBinder sb = new MusicServiceBinder(context);
            sConnectionMap.put(context, sb);
            ret = context.bindService(new Intent(context, MediaPlaybackService.class), sb, 0);
        } catch (Exception e) {
            Log.e(TAG, "bindToMusicService: " + e.getMessage());
        }
        return ret;
    }

    public static void unbindFromMusicService(Context context) {
        MusicServiceBinder sb = sConnectionMap.remove(context);
        if (sb == null) {
            Log.e(TAG, "Trying to unbind for unknown Context");
            return;
        }
        context.unbindService(sb);
    }

    /** True while a client is bound to the connected service. */
    public static boolean isActive() {
        IMediaPlaybackService s = sService;
        try {
            return s != null && s.isActive();
        } catch (RemoteException e) {
            Log.e(TAG, "isActive: " + e);
            return false;
        }
    }

    public static boolean isInitialized() {
        IMediaPlaybackService s = sService;
        try {
            return s != null && s.isInitialized();
        } catch (RemoteException e) {
            Log.e(TAG, "isInitialized: " + e);
            return false;
        }
    }

    private static class MusicServiceBinder implements ServiceConnection {
        private Context mContext;

        MusicServiceBinder(Context context) {
            mContext = context;
        }

        public void onServiceConnected(ComponentName className, IBinder service) {
            sService = IMediaPlaybackService.Stub.asInterface(service);
            mContext.sendBroadcast(
                    new Intent(MediaPlaybackService.MEDIA_PLAYBACK_SERVICE_CONNECTED));
        }

        public void onServiceDisconnected(ComponentName className) {
            sService = null;
        }
    }

    // ------------------------------------------------------------ transport

    public static void play() {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.play();
        } catch (RemoteException e) {
            Log.e(TAG, "play: " + e);
        }
    }

    public static void pause() {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.pause();
        } catch (RemoteException e) {
            Log.e(TAG, "pause: " + e);
        }
    }

    public static void stop() {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.stop();
        } catch (RemoteException e) {
            Log.e(TAG, "stop: " + e);
        }
    }

    public static void next() {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.next();
        } catch (RemoteException e) {
            Log.e(TAG, "next: " + e);
        }
    }

    public static void prev() {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.prev();
        } catch (RemoteException e) {
            Log.e(TAG, "prev: " + e);
        }
    }

    public static long seek(long pos) {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.seek(pos) : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "seek: " + e);
            return -1;
        }
    }

    public static boolean isPlaying() {
        IMediaPlaybackService s = sService;
        try {
            return s != null && s.isPlaying();
        } catch (RemoteException e) {
            Log.e(TAG, "isPlaying: " + e);
            return false;
        }
    }

    public static boolean isPaused() {
        IMediaPlaybackService s = sService;
        try {
            return s != null && s.isPaused();
        } catch (RemoteException e) {
            Log.e(TAG, "isPaused: " + e);
            return false;
        }
    }

    public static long getPosition() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.position() : 0;
        } catch (RemoteException e) {
            Log.e(TAG, "getPosition: " + e);
            return 0;
        }
    }

    public static long getDuration() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.duration() : 0;
        } catch (RemoteException e) {
            Log.e(TAG, "getDuration: " + e);
            return 0;
        }
    }

    public static int getBufferedPecentage() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getBufferedPecentage() : 0;
        } catch (RemoteException e) {
            Log.e(TAG, "getBufferedPecentage: " + e);
            return 0;
        }
    }

    public static void startPositionUpdate() {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.startPositionUpdate();
        } catch (RemoteException e) {
            Log.e(TAG, "startPositionUpdate: " + e);
        }
    }

    public static void openfile(String path, String imagePath) {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.openfile(path, imagePath);
        } catch (RemoteException e) {
            Log.e(TAG, "openfile: " + e);
        }
    }

    /** Reopens the queue's current track, for a service that has a queue but nothing loaded. */
    public static void openCurrent() {
        IMediaPlaybackService s = sService;
        try {
            int[] queue = s != null ? s.getQueue() : null;
            if (queue != null && queue.length > 0) {
                s.open(queue, Math.max(0, s.getQueuePosition()));
            }
        } catch (RemoteException e) {
            Log.e(TAG, "openCurrent: " + e);
        }
    }

    public static void playURL(Context context, String url) {
        playURL(context, url, null);
    }

    /**
     * Plays one path or URL outside the queue and puts it first in the recent list as audio. The
     * intent, when given, supplies the mime type; setIntent also drops the previous track's media
     * so the one-shot file is shown by its path.
     */
    public static void playURL(Context context, String url, Intent intent) {
        addToRecents(context, url, 0);
        IMediaPlaybackService s = sService;
        try {
            if (s != null) {
                s.setPlayerType(MediaPlaybackService.PLAYER_MUSIC);
                s.setIntent(intent);
                s.openfile(url, null);
                s.play();
            }
        } catch (RemoteException e) {
            Log.e(TAG, "playURL: " + e);
        }
    }

    // ------------------------------------------------------------ modes

    public static int getRepeatMode() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getRepeatMode() : MediaPlaybackService.REPEAT_NONE;
        } catch (RemoteException e) {
            Log.e(TAG, "getRepeatMode: " + e);
            return MediaPlaybackService.REPEAT_NONE;
        }
    }

    public static void setRepeatMode(int mode) {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.setRepeatMode(mode);
        } catch (RemoteException e) {
            Log.e(TAG, "setRepeatMode: " + e);
        }
    }

    public static int toggleRepeatMode() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.toggleRepeatMode() : MediaPlaybackService.REPEAT_NONE;
        } catch (RemoteException e) {
            Log.e(TAG, "toggleRepeatMode: " + e);
            return MediaPlaybackService.REPEAT_NONE;
        }
    }

    public static int getShuffleMode() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getShuffleMode() : MediaPlaybackService.SHUFFLE_NONE;
        } catch (RemoteException e) {
            Log.e(TAG, "getShuffleMode: " + e);
            return MediaPlaybackService.SHUFFLE_NONE;
        }
    }

    public static void setShuffleMode(int mode) {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.setShuffleMode(mode);
        } catch (RemoteException e) {
            Log.e(TAG, "setShuffleMode: " + e);
        }
    }

    public static int toggleShuffleMode() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.toggleShuffleMode() : MediaPlaybackService.SHUFFLE_NONE;
        } catch (RemoteException e) {
            Log.e(TAG, "toggleShuffleMode: " + e);
            return MediaPlaybackService.SHUFFLE_NONE;
        }
    }

    /** MediaPlaybackService.STOPPED, PLAYING or PAUSED. */
    public static int getPlayMode() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getPlayMode() : MediaPlaybackService.STOPPED;
        } catch (RemoteException e) {
            Log.e(TAG, "getPlayMode: " + e);
            return MediaPlaybackService.STOPPED;
        }
    }

    public static int getPlayerType() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getPlayerType() : MediaPlaybackService.PLAYER_NONE;
        } catch (RemoteException e) {
            Log.e(TAG, "getPlayerType: " + e);
            return MediaPlaybackService.PLAYER_NONE;
        }
    }

    public static void setPlayerType(int type) {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.setPlayerType(type);
        } catch (RemoteException e) {
            Log.e(TAG, "setPlayerType: " + e);
        }
    }

    public static boolean isStreaming() {
        IMediaPlaybackService s = sService;
        try {
            return s != null && s.isStreaming();
        } catch (RemoteException e) {
            Log.e(TAG, "isStreaming: " + e);
            return false;
        }
    }

    public static void toggleCrossfading() {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.toggleCrossfading();
        } catch (RemoteException e) {
            Log.e(TAG, "toggleCrossfading: " + e);
        }
    }

    public static void resetCrossfading() {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.resetCrossfading();
        } catch (RemoteException e) {
            Log.e(TAG, "resetCrossfading: " + e);
        }
    }

    // ------------------------------------------------------------ queue

    /** Replaces the queue with list, starts at position and plays; false when nothing started. */
    public static boolean playAll(Context context, int[] list, int position) {
        IMediaPlaybackService s = sService;
        if (list == null || list.length == 0 || s == null) {
            Log.w(TAG, "playAll: nothing to play or service not bound");
            return false;
        }
        try {
            s.setPlayerType(MediaPlaybackService.PLAYER_MUSIC);
            s.open(list, position);
            s.play();
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "playAll: " + e);
            return false;
        }
    }

    public static int[] getCurrentPlaylist() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getQueue() : null;
        } catch (RemoteException e) {
            Log.e(TAG, "getCurrentPlaylist: " + e);
            return null;
        }
    }

    /** The _id column of every row; the cursor is left on the row it was on. */
    public static int[] getCurrentPlaylistFromCursor(Cursor c) {
        int pos = c.getPosition();
        int[] ids = DataStore.getInstance().getIdsFromCursor("_id", c);
        c.moveToPosition(pos);
        return ids;
    }

    /** Index of id in ids, or 0 when it is not there. */
    public static int getPositionByID(int[] ids, int id) {
        for (int i = 0; ids != null && i < ids.length; i++) {
            if (ids[i] == id) {
                return i;
            }
        }
        return 0;
    }

    public static int getQueuePosition() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getQueuePosition() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "getQueuePosition: " + e);
            return -1;
        }
    }

    /**
     * Removes the tracks from the queue, the library and the card. Returns false only when there
     * is nothing to delete.
     */
    public static boolean deleteTracks(Context context, int[] ids) {
        if (ids == null || ids.length == 0) {
            return false;
        }
        DataStore ds = DataStore.getInstance(context);
        for (int id : ids) {
            String path = ds.getAudioPath(id);
            IMediaPlaybackService s = sService;
            try {
                if (s != null) s.removeTrack(id);
            } catch (RemoteException e) {
                Log.e(TAG, "deleteTracks: " + e);
            }
            ds.deleteAudioByID(id);
            if (path != null && !new File(path).delete()) {
                Log.w(TAG, "deleteTracks: could not delete " + path);
            }
        }
        ds.deleteTracksFromRP(ids);
        clearMediaFile();
        return true;
    }

    // ------------------------------------------------------------ current track

    private static RealMediaStore.MediaFile sMediaFile = null;

    /**
     * The current track: the library entry for a queued id, or, for a one-shot file, a media
     * whose uri and title are the path (so getContentType can classify it). Kept until the id or
     * path changes or clearMediaFile() is called.
     */
    public static RealMediaStore.MediaFile getCurrentAudioMedia() {
        // asked before taking the lock: the service may call in while holding its own
        int id = getAudioId();
        String path = getPath();
        synchronized (MediaUtils.class) {
            return currentMedia(id, path);
        }
    }

    /** The service's own current track: it opens tracks before anything binds (queue restore). */
    static RealMediaStore.MediaFile getCurrentAudioMedia(MediaPlaybackService service) {
        int id = service.getAudioId();
        String path = service.getPath();
        synchronized (MediaUtils.class) {
            return currentMedia(id, path);
        }
    }

    private static RealMediaStore.MediaFile currentMedia(int id, String path) {
        if (sMediaFile == null || sMediaFile.getId() != id
                || (id < 0 && (path == null || !path.equals(sMediaFile.getUri())))) {
            sMediaFile = null;
            if (id >= 0) {
                sMediaFile = getMediaById(id, true);
            } else if (path != null) {
                sMediaFile = RealMediaStore.getMediaStore().new MediaFile();
                sMediaFile.setUri(path);
                sMediaFile.setTitle(path);
            }
        }
        return sMediaFile;
    }

    public static synchronized void clearMediaFile() {
        sMediaFile = null;
    }

    public static RealMediaStore.MediaFile getMediaById(int id, boolean getExtra) {
        return DataStore.getInstance().getAudioById(id, getExtra);
    }

    public static int getAudioId() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getAudioId() : -1;
        } catch (RemoteException e) {
            Log.e(TAG, "getAudioId: " + e);
            return -1;
        }
    }

    public static String getPath() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getPath() : null;
        } catch (RemoteException e) {
            Log.e(TAG, "getPath: " + e);
            return null;
        }
    }

    public static String getTitle() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getTrackName() : null;
        } catch (RemoteException e) {
            Log.e(TAG, "getTitle: " + e);
            return null;
        }
    }

    public static String getArtist() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getArtistName() : null;
        } catch (RemoteException e) {
            Log.e(TAG, "getArtist: " + e);
            return null;
        }
    }

    public static String getAlbumArtPath() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getAlbumArtPath() : null;
        } catch (RemoteException e) {
            Log.e(TAG, "getAlbumArtPath: " + e);
            return null;
        }
    }

    public static void notifyMessage(String intent, int msgId) {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.notifyMessage(intent, msgId);
        } catch (RemoteException e) {
            Log.e(TAG, "notifyMessage: " + e);
        }
    }

    /**
     * Puts url first in the open-URL dialog's recent list (ECPREFS recent0..recent4, no
     * duplicates) and remembers its player type (0 audio, 1 video) in ECPREFS_PLAYER.
     */
    public static void addToRecents(Context context, String url, int type) {
        if (url == null) {
            return;
        }
        SharedPreferences prefs = context.getSharedPreferences("ECPREFS", Context.MODE_PRIVATE);
        SharedPreferences.Editor ed = prefs.edit();
        String value = url;
        for (int i = 0; i < 5 && value != null; i++) {
            String old = prefs.getString("recent" + i, null);
            ed.putString("recent" + i, value);
            value = url.equals(old) ? null : old;
        }
        ed.commit();
        context.getSharedPreferences("ECPREFS_PLAYER", Context.MODE_PRIVATE).edit().putInt(url, type).commit();
    }

    // ------------------------------------------------------------ content

    /**
     * Classifies a path, URI or title: 1 network stream, 4 MMS part, 5 DRM, 3 mail attachment,
     * 2 local file on external storage, 6 local file elsewhere, 0 anything else (a library
     * track's title).
     */
    public static int getContentType(String path) {
        if (path == null) {
            return 0;
        }
        String p = path.toLowerCase();
        if (p.startsWith("http://") || p.startsWith("https://") || p.startsWith("rtsp://")
                || p.startsWith("mms://") || p.startsWith("mmsh://")) {
            return 1;
        }
        if (p.startsWith("content://mms")) {
            return 4;
        }
        if (p.startsWith("content://drm") || p.endsWith(".dcf") || p.endsWith(".dm")) {
            return 5;
        }
        if (p.startsWith("content://") && (p.contains("mail") || p.contains("attachment"))) {
            return 3;
        }
        if (p.startsWith("file://")) {
            p = p.substring(7);
        }
        if (p.startsWith("/")) {
            String sd = Environment.getExternalStorageDirectory().getPath().toLowerCase();
            return (p.startsWith(sd + "/") || p.startsWith("/sdcard/")) ? 2 : 6;
        }
        return 0;
    }

    /** For DRM content shows that it is protected and returns true. */
    public static boolean isDRMWithDialog(String uri, Activity activity) {
        if (getContentType(uri) != 5) {
            return false;
        }
        new AlertDialog.Builder(activity)
                .setMessage(R.string.drm_protected_content)
                .setPositiveButton(R.string.ok, null)
                .show();
        return true;
    }

    private static final Set<String> AUDIO_EXT = new HashSet<String>(Arrays.asList(
            "mp3", "m4a", "aac", "wav", "ogg", "oga", "flac", "amr", "awb", "wma", "mid", "midi",
            "xmf", "imy", "ota", "rtttl", "ra", "m4b", "aa", "aax", "opus", "mka"));
    private static final Set<String> VIDEO_EXT = new HashSet<String>(Arrays.asList(
            "mp4", "m4v", "3gp", "3gpp", "3g2", "3gpp2", "mkv", "webm", "avi", "wmv", "asf",
            "mov", "flv", "rm", "rmvb", "rv", "ts", "mpg", "mpeg"));
    private static final Set<String> IMAGE_EXT = new HashSet<String>(Arrays.asList(
            "jpg", "jpeg", "gif", "png", "bmp", "wbmp", "webp"));

    /** Lower-case extension of a file name, path or URL (query and fragment dropped), or "". */
    private static String extension(String name) {
        if (name == null) {
            return "";
        }
        int end = name.length();
        int q = name.indexOf('?');
        if (q >= 0) end = q;
        int h = name.indexOf('#');
        if (h >= 0 && h < end) end = h;
        String s = name.substring(0, end);
        int dot = s.lastIndexOf('.');
        return (dot < 0 || dot < s.lastIndexOf('/')) ? "" : s.substring(dot + 1).toLowerCase();
    }

    public static boolean isAudio(String name) {
        return AUDIO_EXT.contains(extension(name));
    }

    public static boolean isVideo(String name) {
        return VIDEO_EXT.contains(extension(name));
    }

    public static boolean isImage(String name) {
        return IMAGE_EXT.contains(extension(name));
    }

    /**
     * Whether a folder's media is imported. The nearest configured folder at or above it decides
     * (imported or blocked); with none configured it is imported.
     */
    public static boolean checkIfImported(Set<String> imported, Set<String> blocked, String path) {
        int in = nearest(imported, path);
        int out = nearest(blocked, path);
        return in >= out;
    }

    /** Whether folders holds path itself or a folder above it. */
    public static boolean checkForParentFolder(Set<String> folders, String path) {
        return nearest(folders, path) >= 0;
    }

    /** Length of the longest folder in folders that is path or above it, or -1. */
    private static int nearest(Set<String> folders, String path) {
        int best = -1;
        if (folders != null && path != null) {
            for (String f : folders) {
                if (f != null && f.length() > best
                        && (path.equals(f) || path.startsWith(f.endsWith("/") ? f : f + "/"))) {
                    best = f.length();
                }
            }
        }
        return best;
    }

    // ------------------------------------------------------------ UI

    /** Milliseconds as m:ss, or h:mm:ss from one hour. */
    public static String formatTime(long ms) {
        long secs = Math.max(0, ms) / 1000;
        long h = secs / 3600;
        long m = (secs / 60) % 60;
        long s = secs % 60;
        return h > 0 ? String.format("%d:%02d:%02d", h, m, s) : String.format("%d:%02d", m, s);
    }

    /** text followed by " (extra)", extra in the highlight colour; text alone without extra. */
    public static CharSequence highLightText(Context context, CharSequence text, String extra) {
        SpannableStringBuilder ssb = new SpannableStringBuilder(text == null ? "" : text);
        if (extra != null && extra.length() > 0) {
            ssb.append(" (");
            int start = ssb.length();
            ssb.append(extra);
            int color = context.getResources().getColor(R.color.spec_blue);
            ssb.setSpan(new ForegroundColorSpan(color), start, ssb.length(),
                    Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            ssb.append(")");
        }
        return ssb;
    }

    /** Side of the square list artwork, in dp. */
    private static final int ARTWORK_DP = 96;

    public static Bitmap getScaledBitmap(Context context, Bitmap b) {
        if (b == null) {
            return null;
        }
        int size = (int) (ARTWORK_DP * context.getResources().getDisplayMetrics().density);
        return Bitmap.createScaledBitmap(b, size, size, true);
    }

    private static final HashMap<Long, FastBitmapDrawable> sArtCache =
            new HashMap<Long, FastBitmapDrawable>();

    /**
     * The album's art scaled for lists, cached by album id; defaultArtwork (which may be null)
     * when the album has none.
     */
    public static FastBitmapDrawable getCachedArtwork(Context context, long albumId,
            FastBitmapDrawable defaultArtwork) {
        synchronized (sArtCache) {
            FastBitmapDrawable d = sArtCache.get(albumId);
            if (d != null) {
                return d;
            }
        }
        String path = DataStore.getInstance(context).getAlbumArtByAlbumId((int) albumId);
        Bitmap b = path == null ? null : BitmapUtils.getAlbumArtLargeImage(path);
        if (b == null) {
            return defaultArtwork;
        }
        FastBitmapDrawable d = new FastBitmapDrawable(getScaledBitmap(context, b));
        synchronized (sArtCache) {
            sArtCache.put(albumId, d);
        }
        return d;
    }

    /** Drops the album's cached art, e.g. after new art was saved for it. */
    public static void clearArblumArtByAlbumId(int albumId) {
        synchronized (sArtCache) {
            sArtCache.remove((long) albumId);
        }
    }

    /** Slideshow music button: pauses, resumes, or plays the whole library if nothing is loaded. */
    public static void togglePlaybackForSlideShow(Context context) {
        if (isPlaying()) {
            pause();
        } else if (isInitialized()) {
            play();
        } else {
            playAll(context, DataStore.getInstance(context).getAllAudioIDs(), 0);
        }
    }

    /** A drawable that only draws its bitmap, scaled into its bounds. */
    public static class FastBitmapDrawable extends Drawable {
        private final Bitmap mBitmap;
        private final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);

        public FastBitmapDrawable(Bitmap b) {
            mBitmap = b;
        }

        public Bitmap getBitmap() {
            return mBitmap;
        }

        @Override
        public void draw(Canvas canvas) {
            if (mBitmap != null) {
                canvas.drawBitmap(mBitmap, null, getBounds(), mPaint);
            }
        }

        @Override
        public int getIntrinsicWidth() {
            return mBitmap == null ? -1 : mBitmap.getWidth();
        }

        @Override
        public int getIntrinsicHeight() {
            return mBitmap == null ? -1 : mBitmap.getHeight();
        }

        @Override
        public int getOpacity() {
            return PixelFormat.TRANSLUCENT;
        }

        @Override
        public void setAlpha(int alpha) {
            mPaint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter cf) {
            mPaint.setColorFilter(cf);
        }
    }

    // ------------------------------------------------------------ equalizer

    /** Balance bar range and its centre, as in EqualizerActivity. */
    private static final int BALANCE_LEVEL = 200;
    /** Flat band value; bands are stored 0..24 and applied as value - 12. */
    private static final int FLAT_GAIN = 12;

    public static HXEqualizer getEqualizer() {
        IMediaPlaybackService s = sService;
        try {
            return s != null ? s.getEqualizer() : null;
        } catch (RemoteException e) {
            Log.e(TAG, "getEqualizer: " + e);
            return null;
        }
    }

    /** The service's own equalizer when called from it (it may run before anything binds). */
    private static HXEqualizer equalizer(Context context) {
        return context instanceof MediaPlaybackService
                ? ((MediaPlaybackService) context).getEqualizer() : getEqualizer();
    }

    public static void setMediaVolume(float left, float right) {
        IMediaPlaybackService s = sService;
        try {
            if (s != null) s.setMediaVolume(left, right);
        } catch (RemoteException e) {
            Log.e(TAG, "setMediaVolume: " + e);
        }
    }

    /** Applies the stored equalizer settings (on/off, bands, preamp, balance) to the player. */
    public static void CheckEqualizer(Context context) {
        HXEqualizer eq = equalizer(context);
        if (eq == null) {
            return;
        }
        boolean enable = IMPUtil.getPref(context, "enableEqualizer", false);
        eq.enable(enable);
        if (enable) {
            int n = (int) IMPUtil.getPref(context, "equalizerTotalBands", 7L);
            eq.setNumberOfBands(n);
            int[] bands = parseGains(IMPUtil.getPref(context, "equalizerBandValues", ""), n);
            for (int i = 0; i < n; i++) {
                eq.setBand(i, bands[i] - FLAT_GAIN);
            }
        }
        // applied either way, so turning the equalizer off re-centres the balance
        SetEqualizerBalance(context, enable);
        SetEqualizerPreAmp(context, enable);
    }

    /** Left/right volume from the stored balance, or centred when the equalizer is off. */
    public static void SetEqualizerBalance(Context context, boolean enable) {
        int s = enable ? BALANCE_LEVEL / 2
                - (int) IMPUtil.getPref(context, "equalizerBalance", BALANCE_LEVEL / 2L) : 0;
        float half = BALANCE_LEVEL / 2f;
        float left = s > 0 ? (half - s) / half : 1.0f;
        float right = s < 0 ? (half + s) / half : 1.0f;
        if (context instanceof MediaPlaybackService) {
            ((MediaPlaybackService) context).setMediaVolume(left, right);
        } else {
            setMediaVolume(left, right);
        }
    }

    /** Stored preamp (bar 0..20, 10 flat) as a gain, or no gain when the equalizer is off. */
    public static void SetEqualizerPreAmp(Context context, boolean enable) {
        HXEqualizer eq = equalizer(context);
        if (eq != null) {
            eq.SetPreAmpGain(enable ? IMPUtil.getPref(context, "equalizerPreamp", 10L) - 10 : 0);
        }
    }

    /**
     * Parses "12,14,...," into count band values; bands missing from the string are flat. A
     * value that is not a number throws NumberFormatException.
     */
    public static int[] parseGains(String values, int count) {
        int[] gains = new int[count];
        Arrays.fill(gains, FLAT_GAIN);
        String[] parts = values == null ? new String[0] : values.split(",");
        for (int i = 0; i < count && i < parts.length; i++) {
            if (parts[i].trim().length() > 0) {
                gains[i] = Integer.parseInt(parts[i].trim());
            }
        }
        return gains;
    }
}
