/*
 * Answers play-state and status-check intents by reading the current track from MediaUtils and
 * broadcasting it as one media-info intent with URI, play and stop flags, title and artist.
 */
package com.altarel.IMP;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

/*
 * BroadcastReceiver which listens for play state intents and broadcasts data
 * such as display artist or playstate etc.
 *  
 * For Samsung set intent:"com.android.music.musicservicecommand.mediainfo" to send artist title to application
 */
public class SamsungReceiver extends BroadcastReceiver {

	private static final String TAG = "RP-SamsungReceiver";

	public static final String SEND_MEDIA_INFO = "com.android.music.musicservicecommand.mediainfo";

	@Override
	public void onReceive(Context context, Intent intent) {
		String command = intent.getAction();

		// Play-state changes, open completion and status checks all trigger the same broadcast;
		// other actions are ignored.
		if (command.equals("com.altarel.RealPlayer.playstatechanged") || command.equals("com.altarel.RealPlayer.asyncopencomplete")) {
			sendMediaPlayInfo(context);
		} else if (command.equals("com.RealPlayer.music.musicservicecommand.checkplaystatus")) {
			sendMediaPlayInfo(context);
		}
	}

	private void sendMediaPlayInfo(Context ctx) {
		int id = MediaUtils.getAudioId();
		Uri mMediaUri = null;
		String mTitle = null;
		String mArtist = null;
		boolean isPlaying = false;
		boolean isStop = false;

		isPlaying = MediaUtils.isPlaying();
		// isStop is set only when the player is initialised but not playing, so an uninitialised
		// player reports both flags false.
		if ((MediaUtils.isInitialized() == true) && (isPlaying != true)) {
			//displays Nothing playing status like other apps
			isStop = true;
		}
		// A non-negative audio id becomes a row URI, e.g. id 42 appends 42 to the external audio
		// URI, leaving title and artist null; player type 1 sends the album-art path plus title
		// and artist; otherwise the path goes out as the title.
		if (0 <= id) {
			mMediaUri = ContentUris.withAppendedId(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, id);
		} else if (MediaUtils.getPlayerType() == 1) {
			String path = MediaUtils.getAlbumArtPath();
			if (path != null) {
				mMediaUri = Uri.parse(path);
			}
			mTitle = MediaUtils.getTitle();
			mArtist = MediaUtils.getArtist();
		} else {
			mTitle = MediaUtils.getPath();
		}

		Intent dataInfo = new Intent(SEND_MEDIA_INFO);
		dataInfo.putExtra("mediauri", mMediaUri);
		dataInfo.putExtra("playing", isPlaying);
		dataInfo.putExtra("isStop", isStop);
		dataInfo.putExtra("streamtitle", mTitle);
		dataInfo.putExtra("streamartist", mArtist);
		ctx.sendBroadcast(dataInfo);

		Log.d(TAG, String.format("sendMediaPlayInfo() is Ended:mMediaUri=%s,%s,%s,%s", mMediaUri, mTitle, mArtist, isStop));
	}
}
