package com.altarel.IMP.activity.internetradio;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;

import com.altarel.IMP.IMediaSource;
import com.altarel.IMP.MediaPlaybackService;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.slacker.SlackerHttpClient;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.RealPlayer.R;
import com.altarel.util.DownloadUtils;
import com.altarel.util.IMPUtil;

import java.net.HttpURLConnection;

/**
 * Slacker IR specific media source. Also stores error code from the next operation.
 */
public class SlackerMediaSource implements IMediaSource {
	private static final String TAG = "RP-SlackerMediaSource";
	private static final String IR_PLAYER_INTENT = "com.altarel.RealPlayer.IR_PLAYBACK_VIEWER";

	private Context mContext = null;
	private String mAlbumArtPath = null;
	private Bitmap mDefaultBitmap = null;
	/**
	 * Both fields are static, so every instance shares them; next() overwrites them on each fetch,
	 * and the getters report the most recent fetch by any instance.
	 */
	private static String mLastError = null;
	private static int mRetCode = 0;

	/**
	 * Initialization of object.
	 */
	public SlackerMediaSource(Context ctx) {
		mContext = ctx;
		// The default logo is decoded once here; getAlbumArtBitmap falls back to it whenever no
		// art path is set or the download yields null.
		mDefaultBitmap = BitmapFactory.decodeResource(mContext.getResources(), this.getDefaultResId());
	}

	public static String getLastError() {
		return (mLastError);
	}

	public static int getLastErrorCode() {
		return (mRetCode);
	}

	/**
	 * Called when an ISS message is received.
	 *
	 * @param what - ISS message
	 * @param msg - bundled message data
	 * @return - whether or not it was handled
	 */
	@Override
	public boolean onEvent(int what, Bundle msg) {
		boolean bHandled = false;
		// Track end and next fetch and play the next track, previous is consumed without action,
		// and any other event returns false.
		switch (what) {
		case MediaPlaybackService.TRACK_ENDED:
		case MediaPlaybackService.EVENT_NEXT:
			mRetCode = this.next();
			bHandled = true;
			break;

		case MediaPlaybackService.EVENT_PREV:
			bHandled = true;
			break;

		case MediaPlaybackService.EVENT_PLAY:
			// Play fetches only while the player is not initialized; otherwise it is left
			// unhandled and returns false.
			if (!MediaUtils.isInitialized()) {
				mRetCode = this.next();
				bHandled = true;
			}
			break;

		default:
			break;
		}
		return(bHandled);
	}

	/**
	 * Get album art bitmap using the path of the album art.
	 * @return - bitmap of album art.
	 */
	@Override
	public Bitmap getAlbumArtBitmap() {
		Bitmap bitmap = null;
		if (mAlbumArtPath != null) {
			bitmap = DownloadUtils.downloadImageToBitmap(mAlbumArtPath);
		}
		if (bitmap == null) {
			bitmap = mDefaultBitmap;
		}
		return(bitmap);
	}

	/**
	 * Get path of album art.
	 * @return - string of album art path.
	 */
	@Override
	public String getAlbumArtPath() {
		return (mAlbumArtPath);
	}

	/**
	 * Get player type
	 * @return type of this player: 1 for slacker.
	 */
	@Override
	public int getPlayerType() {
		return (1);
	}

	/**
	 * @return int corresponding to the Slacker default image resource.
	 */
	@Override
	public int getDefaultResId() { return (R.drawable.internet_radio_slacker_header_logo); }

	/**
	 * Get next track of the station and start playback.
	 * Stores the track info in the preferences as it gets the next track.
	 */
	private int next() {
		Log.d(TAG, "MEDIA playNextSlackerTrack...");
		// The stored track id is replaced below with the returned Track.tid, so each call asks for
		// the track after the last one saved.
		String stationId = IMPUtil.getPref(mContext, "ir_station_id", null);
		String trackId = IMPUtil.getPref(mContext, "ir_track_id", null);
		int retCode;

		// get the next track URL.
		SlackerHttpClient mHttpClient = SlackerIMP.getHttpClient();
		// With no shared client, an anonymous client with a null credential is used.
		if (mHttpClient == null) {
			mHttpClient = new SlackerHttpClient();
			mHttpClient.setCredential(null);
		}
		SlackerHttpClient.RequestResult res = mHttpClient.getTrack(stationId, trackId);
		Log.d(TAG, "MEDIA playNextSlackerTrack got track.");
		if (res != null) {
			// The return value is the HTTP response code, or -1 when there is no result at all; it
			// is returned whether or not the fetch succeeded.
			retCode = res.responseCode;
		} else {
			retCode = -1;
		}
		if (res != null && res.values != null && res.responseCode == HttpURLConnection.HTTP_OK) {
			// A successful response clears the previous error.
			mLastError = null;
			String url = null;
			for (int i = 0; i < res.values.size(); i++) {
				ContentValues val = res.values.get(i);
				if (val.containsKey("URL")) {
					Log.d(TAG, "MEDIA next URL= " + val.getAsString("URL"));
					// If several entries carry a URL, the last one wins.
					url = val.getAsString("URL");
				}
				if (val.containsKey("Track.title")) {
					IMPUtil.setPref(mContext, "ir_title", val.getAsString("Track.title"));
					IMPUtil.setPref(mContext, "ir_track_id", val.getAsString("Track.tid"));
					IMPUtil.setPref(mContext, "ir_artist", val.getAsString("Track.artist"));
					IMPUtil.setPref(mContext, "ir_artist_id", val.getAsString("Track.artistid"));
					IMPUtil.setPref(mContext, "ir_album", val.getAsString("Track.album"));
					String albumId = val.getAsString("Track.albumid");
					mAlbumArtPath = IRMediaPlayer.getSlackerAlbumPath(albumId, false);
					IMPUtil.setPref(mContext, "ir_album_id", albumId);
					IMPUtil.setPref(mContext, "ir_upnext", val.getAsString("Track.upnext"));
					IMPUtil.setPref(mContext, "ir_upnext_id", val.getAsString("Track.upnext_albumid"));
					IMPUtil.setPref(mContext, "ir_pid", val.getAsString("Track.pid"));

					// Save the artist, track rating
					int rate = 0;
					// An absent, empty or non-numeric artist rating is stored as 0.
					if (val.containsKey("Track.arate")) {
						String strRate = val.getAsString("Track.arate");
						if (strRate != null && strRate.length() > 0) {
							try {
								rate = Integer.parseInt(strRate);
							} catch (Exception ex) { /* do nothing */ }
						}
					}
					IMPUtil.setPref(mContext, "ir_artist_rating", rate);
					// track rating
					rate = 0;
					if (val.containsKey("Track.trate")) {
						String strRate = val.getAsString("Track.trate");
						if (strRate != null && strRate.length() > 0) {
							try {
								rate = Integer.parseInt(strRate);
							} catch (Exception ex) { /* do nothing */ }
						}
					}
					IMPUtil.setPref(mContext, "ir_track_rating", rate);
				}
				if (val.containsKey("NextTrack.skips")) {
					IMPUtil.setPref(mContext, "ir_skips", val.getAsInteger("NextTrack.skips").intValue());
				}
			}
			// A successful response with no URL opens nothing and leaves the player state
			// unchanged.
			if (url != null) {
				MediaUtils.openfile(url, mAlbumArtPath);
				// openfile may fail to initialize the player; play only on success, otherwise stop
				// and post an error message.
				if (MediaUtils.isInitialized()) {
					MediaUtils.play();
					MediaUtils.notifyMessage("com.altarel.RealPlayer.playingnext", 0);
				} else {
					MediaUtils.stop();
					MediaUtils.notifyMessage("com.altarel.RealPlayer.MediaPlaybackServiceERROR", R.string.unable_to_open_audio);
					Log.e(TAG, "playNextSlackerTrack did not initialize " + url);
				}
			}
		} else {
			// Any non-OK response, or one without values, stops playback; mLastError falls back to
			// "Server error." when the response has no message.
			if (res != null) {
				SlackerHttpClient.checkResponseCode(mContext, res.responseCode);
			}
			mLastError = (res != null && res.responseMessage != null) ? res.responseMessage : "Server error.";
			Log.e(TAG, "MEDIA Could not get next track: " + stationId + " msg=" + mLastError);
			MediaUtils.stop();
		}
		return (retCode);
	}

	/**
	 * Get title of this track.
	 * @return Title of the current track.
	 */
	@Override
	public String getTitle() {
		return (IMPUtil.getPref(mContext, "ir_title", ""));
	}

	/**
	 * Get album name of this track.
	 * @return Album name of the current track.
	 */
	@Override
	public String getAlbum() {
		return (IMPUtil.getPref(mContext, "ir_album", ""));
	}

	/**
	 * Get artist name of this track.
	 * @return Artist name of the current track.
	 */
	@Override
	public String getArtist() { return (IMPUtil.getPref(mContext, "ir_artist", "")); }

	/**
	 * Get playback intent action.
	 * @return Intent string for this player source
	 */
	@Override
	public String getPlaybackIntent() {
		return (SlackerMediaSource.IR_PLAYER_INTENT);
	}

}
