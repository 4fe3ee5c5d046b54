/*
 * Builds the widget views in buildUpdate, which reads track data only when the calling Context is
 * the MediaPlaybackService itself. From any other context it shows the idle state. onUpdate sets
 * the widget flag, shows idle views, and broadcasts an "appwidgetupdate" command so a running
 * service can push full views. getArt keeps the last track's art in instance fields, so repeated
 * calls on the same instance reuse it.
 */
package com.altarel.IMP.activity.music;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.widget.RemoteViews;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaPlaybackService;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.com.Constants;
import com.altarel.RealPlayer.R;

/**
 * The small home-screen music widget (layout widget_layout). MediaPlaybackService pushes its views
 * through getInstance().buildUpdate / buildUpdateSecond; the system's own update shows what can be
 * had without the service and asks a running service to push. The buttons start the service with
 * its previous, toggle-pause and next actions.
 */
public class RPWidgetProvider extends AppWidgetProvider {
    public static final ComponentName IMP_MUSIC_APPWIDGET =
            new ComponentName(Constants.IMP, RPWidgetProvider.class.getName());

    /**
     * The system builds its own receiver instances for onUpdate and onDisabled; only calls made
     * through getInstance share this one and its art cache.
     */
    private static RPWidgetProvider sInstance;

    /** Art of the track last shown, so the once-a-second updates do not reload it. */
    private int mArtAudioId = -1;
    private Bitmap mArt = null;

    /**
     * Synchronized so that concurrent first calls still create a single instance.
     */
    public static synchronized RPWidgetProvider getInstance() {
        if (sInstance == null) {
            sInstance = new RPWidgetProvider();
        }
        return sInstance;
    }

    /**
     * Overridden by RPLargeWidgetProvider; buildUpdate uses it, so both sizes share all other
     * logic.
     */
    protected int getLayoutId() {
        return R.layout.widget_layout;
    }

    protected void setHasWidget(boolean has) {
        MediaPlaybackService.isHasWidget = has;
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager, int[] appWidgetIds) {
        setHasWidget(true);
        // The context here is not the service, so these are the idle views until the service
        // answers the broadcast below.
        appWidgetManager.updateAppWidget(appWidgetIds,
                buildUpdate(context, MediaPlaybackService.INIT_WIDGET));
        Intent update = new Intent(MediaPlaybackService.IMPSERVICECMD);
        update.putExtra(MediaPlaybackService.CMDNAME, "appwidgetupdate");
        // setPackage limits the command to receivers in this app's own package.
        update.setPackage(context.getPackageName());
        context.sendBroadcast(update);
    }

    @Override
    public void onDisabled(Context context) {
        setHasWidget(false);
    }

    /**
     * The widget's views. Built from the service when it is the caller, otherwise idle: the app
     * name and a play button. PLAYBACK_COMPLETE shows the track stopped.
     */
    public RemoteViews buildUpdate(Context context, String what) {
        RemoteViews views = new RemoteViews(context.getPackageName(), getLayoutId());
        MediaPlaybackService service =
                context instanceof MediaPlaybackService ? (MediaPlaybackService) context : null;
        // The title falls back from track name, to the service's path, to the app name. For
        // example, an empty track name with path "/sdcard/a.mp3" shows the path.
        String title = service != null ? service.getTrackName() : null;
        String artist = service != null ? service.getArtistName() : null;
        if (service != null && (title == null || title.length() == 0)) {
            title = service.getPath();
        }
        // The artist is replaced only when a title exists; with the app-name title it stays null
        // and is shown blank.
        if (title == null) {
            title = context.getString(R.string.app_name);
        } else if (artist == null || artist.length() == 0 || "<unknown>".equals(artist)) {
            artist = context.getString(R.string.unknown_artist_name);
        }
        views.setTextViewText(R.id.widget_song_title, title);
        views.setTextViewText(R.id.widget_song_artist, artist == null ? "" : artist);

        // A stopped widget shows the play icon, zero times and an empty bar, whatever state the
        // service reports.
        boolean stopped = service == null || MediaPlaybackService.PLAYBACK_COMPLETE.equals(what);
        boolean playing = !stopped && service.isPlaying();
        views.setImageViewResource(R.id.PlayPauseButton,
                playing ? R.drawable.widget_pause_norm : R.drawable.widget_play_av_norm);

        // Negative durations or positions from the service are clamped to 0.
        long duration = stopped ? 0 : Math.max(0, service.duration());
        long position = stopped ? 0 : Math.max(0, service.position());
        views.setTextViewText(R.id.MusicTimeSeek, MediaUtils.formatTime(position));
        views.setTextViewText(R.id.DurTextView, MediaUtils.formatTime(duration));
        // The bar runs from 0 to 1000. Position 30000 with duration 120000 gives 250; a zero
        // duration gives 0 instead of dividing by zero.
        views.setProgressBar(R.id.progressbar, 1000,
                duration > 0 ? (int) (position * 1000 / duration) : 0, false);

        Bitmap art = service != null ? getArt(context, service.getAudioId()) : null;
        if (art != null) {
            views.setImageViewBitmap(R.id.album_image, art);
        } else {
            views.setImageViewResource(R.id.album_image, R.drawable.missing_music);
        }

        Intent nowPlaying = new Intent(context, NowPlaying.class);
        nowPlaying.putExtra("com.altarel.RealPlayer", true);
        // FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent;
        // FLAG_IMMUTABLE stops senders from changing its intent.
        PendingIntent open = PendingIntent.getActivity(context, 0, nowPlaying,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        views.setOnClickPendingIntent(R.id.album_image, open);
        views.setOnClickPendingIntent(R.id.MusicInfoLayout, open);
        views.setOnClickPendingIntent(R.id.PreviousTrackButton,
                command(context, MediaPlaybackService.PREVIOUS_ACTION));
        views.setOnClickPendingIntent(R.id.PlayPauseButton,
                command(context, MediaPlaybackService.TOGGLEPAUSE_ACTION));
        views.setOnClickPendingIntent(R.id.NextTrackButton,
                command(context, MediaPlaybackService.NEXT_ACTION));
        return views;
    }

    /** The once-a-second refresh while playing: the same views with the new position. */
    public RemoteViews buildUpdateSecond(Context context) {
        return buildUpdate(context, MediaPlaybackService.START_POSITION_UPDATE);
    }

    /**
     * Every command uses request code 0, but the different actions keep each PendingIntent
     * distinct.
     */
    private static PendingIntent command(Context context, String action) {
        Intent intent = new Intent(action);
        intent.setComponent(new ComponentName(context, MediaPlaybackService.class));
        return PendingIntent.getService(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
    }

    /** The album art of a library track, kept while that track is shown; null for none. */
    private synchronized Bitmap getArt(Context context, int audioId) {
        // The art is reloaded only when the audio ID changes, so per-second updates for the same
        // track return the cached bitmap. A negative ID caches null.
        if (audioId != mArtAudioId) {
            mArtAudioId = audioId;
            mArt = null;
            if (audioId >= 0) {
                int albumId = DataStore.getInstance(context).getAlbumIDByAudioID(audioId);
                // A negative album ID means there is no album to read art for.
                MediaUtils.FastBitmapDrawable d = albumId < 0 ? null
                        : MediaUtils.getCachedArtwork(context, albumId, null);
                mArt = d != null ? d.getBitmap() : null;
            }
        }
        return mArt;
    }
}
