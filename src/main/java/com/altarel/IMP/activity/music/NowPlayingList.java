/*
 * Shows the now-playing screen: album art, artist and album text, transport controls and, when
 * more than one track is queued, a list of the queued tracks. onCreate binds the views and builds
 * the fallback album icon once per process. populateView reads the current media from MediaUtils,
 * fills the header, shows or hides controls by content type, refreshes duration and position, and
 * rebuilds the list adapter. mInPlayIndex is shared by populateView, onItemClick and the adapter,
 * which highlights the row at that position.
 */
package com.altarel.IMP.activity.music;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.RealPlayer.R;

public class NowPlayingList extends NowPlayingCommon implements AdapterView.OnItemClickListener {

	static final String TAG = "RP-NowPlayingList";

	/**
	 * Static, so the first instance decodes and scales the fallback icon and later instances reuse
	 * it.
	 */
	private static MediaUtils.FastBitmapDrawable	mDefaultAlbumIcon	= null;
	public int										current_text_color;
	public int										default_text_color;
	private ListView							mCurrentPlaylist;
	protected View										mHeader;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Assigned before super.onCreate, so they already hold these values whenever the base
		// class's onCreate reads them.
		mActivity = this;
		mLayout = R.layout.now_playing_list_view_layout;
		super.onCreate(savedInstanceState);

		mCurrentPlaylist = (ListView) findViewById(R.id.CurrentPlaylistListView);
		mCurrentPlaylist.setOnItemClickListener(this);
		// A cache color hint of 0 is transparent, so scrolling rows are drawn over whatever
		// background lies behind the list.
		mCurrentPlaylist.setCacheColorHint(0);

		mHeader = getLayoutInflater().inflate(R.layout.now_playing_list_artist_album, null);

		mAlbumArtImage = (ImageView) findViewById(R.id.now_playing_list_AlbumArt);
		mArtist = (TextView) findViewById(R.id.now_playing_Artist_Text);
		mAlbum = (TextView) findViewById(R.id.now_playing_Album_Text);

		Resources r = getResources();
		default_text_color = r.getColor(R.color.durationTimeColor);
		current_text_color = r.getColor(R.color.playlistItemColor);

		if (mDefaultAlbumIcon == null) {
			Bitmap b = BitmapFactory
					.decodeResource(mActivity.getResources(), R.drawable.missing_music);
			b = MediaUtils.getScaledBitmap(mActivity, b);
			mDefaultAlbumIcon = new MediaUtils.FastBitmapDrawable(b);
		}

	}

	@Override
	protected void setup() {
		// Cleared before the base setup runs; populateView invalidates it only if it is non-null
		// afterwards.
		mRelativeLayout1 = null;
		super.setup();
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
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	protected void populateView() {

		// Taken before any playback change below; a null or one-element track array means no list
		// is shown.
		boolean oneSongOnly = mCurrentPlaylistTracks == null || mCurrentPlaylistTracks.length <= 1;

		RealMediaStore.MediaFile media = MediaUtils.getCurrentAudioMedia();
		// With no current media, one advance is tried; if that still yields nothing, the outer
		// else branch runs.
		if (media == null) {
			MediaUtils.next();
			media = MediaUtils.getCurrentAudioMedia();
		}

		if (media != null) {
			String title = media.getTitle();
			int contentType = MediaUtils.getContentType(title);

			String Album = media.getAlbum();
			// The literal <unknown> tag becomes localized text; null passes through unchanged.
			if (Album != null && Album.equals("<unknown>")) {
				Album = getString(R.string.unknown_album_name);

			}

			String Artist = media.getArtist();
			if (Artist != null && Artist.equals("<unknown>")) {
				Artist = getString(R.string.unknown_artist_name);
			}

			mIsStreaming = false;

			// A nonzero content type hides shuffle, previous, next, repeat and the view toggle,
			// and puts a source label in the artist field; type 1 also sets mIsStreaming, and
			// types 2 and 6 share one label.
			if (contentType != 0) {
				mshuffleButton.setVisibility(View.GONE);
				mPreviousTrack.setVisibility(View.GONE);
				mNextTrack.setVisibility(View.GONE);
				mrepeatButton.setVisibility(View.GONE);

				if (mToggleAlbumArtPlaylistView != null) {
					mToggleAlbumArtPlaylistView.setVisibility(View.GONE);
				}
				mAlbum.setText("");

				switch (contentType) {
				case 1:
					mIsStreaming = true;
					mArtist.setText(R.string.streaming);
					break;

				case 2:
				case 6:
					mArtist.setText(R.string.local_file);
					break;

				case 3:
					mArtist.setText(R.string.email_attachment);
					break;

				case 4:
					mArtist.setText(R.string.mms_attachment);
					break;

				case 5:
					mArtist.setText(R.string.drm_file);
					break;

				default:
					Log.e(TAG, "Unknown content type");

				}

			}
			else if (mArtist != null) {
				// Type 0 restores artist, album, cached art for the album ID with the shared icon
				// as fallback, and all controls.
				mArtist.setText(Artist);
				mAlbum.setText(Album);

				Drawable d = MediaUtils.getCachedArtwork(getBaseContext(), media.getAlbumId(),
						mDefaultAlbumIcon);
				mAlbumArtImage.setImageDrawable(d);

				mshuffleButton.setVisibility(View.VISIBLE);
				mPreviousTrack.setVisibility(View.VISIBLE);
				mNextTrack.setVisibility(View.VISIBLE);
				mrepeatButton.setVisibility(View.VISIBLE);

				if (mToggleAlbumArtPlaylistView != null) {
					mToggleAlbumArtPlaylistView.setVisibility(View.VISIBLE);
				}

			}

			mDuration = media.getDuration();

			updateDuration();

			// Runs after updateDuration, so whatever mDuration holds then is stored into a media
			// file that reports no positive duration.
			if (media.getDuration() <= 0) {
				media.setDuration((int) mDuration);
			}

			updatePosition();

			// The index comes from the player queue, so it lines up with adapter positions only
			// while mCurrentPlaylistTracks is that queue; a fresh adapter is built and scrolled to
			// the playing row.
			if (oneSongOnly == false) {
				mInPlayIndex = MediaUtils.getQueuePosition();

				if (mToggleAlbumArtPlaylistView != null) {
					mToggleAlbumArtPlaylistView.setVisibility(View.VISIBLE);
				}

				BaseAdapter adapter = new PlaylistListAdapter(this, mCurrentPlaylistTracks);

				mCurrentPlaylist.setAdapter(adapter);
				mCurrentPlaylist.setSelection(mInPlayIndex);
			}
			else {

				// -1 matches no adapter position, so no row is highlighted.
				mPlaylistShown = false;
				mCurrentPlaylistTracks = null;
				mInPlayIndex = -1;
			}
		}
		else {

			mDuration = MediaUtils.getDuration();

			updateDuration();
			updatePosition();
		}

		if (mIsScreenVisible) {
			updateProgress();
		}

		if (mRelativeLayout1 != null) {
			mRelativeLayout1.invalidate();
		}

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {

		// Tapping the playing row does nothing; any other row restarts playback there, and
		// populateView then rereads the queue position into mInPlayIndex.
		if (pos != mInPlayIndex) {
			MediaUtils.playAll(mActivity, mCurrentPlaylistTracks, pos);

			populateView();
		}
	}

	/**
	 * Each row holds a media ID; binding looks the track up by ID and reads mInPlayIndex and both
	 * colors from the activity at that moment.
	 */
	class PlaylistListAdapter extends BaseAdapter {

		private class ViewHolder {

			ImageView	curImage;	// current selected song playing
			TextView		title;				// track name
			TextView		duration;			// track duration

			ViewHolder() {
			}
		}

		private int[]				mData;
		private LayoutInflater	mInflater;

		private static final String	UNKNOWN_STRING	= "<unknown>";

		public PlaylistListAdapter(Context context, int[] IDs) {
			mInflater = LayoutInflater.from(context);

			mData = IDs;

		}

		@Override
		public int getCount() {
			return mData.length;
		}

		@Override
		public Object getItem(int pos) {
			return mData[pos];
		}


		@Override
		public long getItemId(int pos) {
			return (long) pos;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh;
			// Reuses the recycled row's holder, so findViewById runs only when a row is first
			// inflated.
			if (convertView == null) {
				convertView = mInflater.inflate(R.layout.now_playing_list_song, null);

				vh = new ViewHolder();

				vh.title = (TextView) convertView.findViewById(R.id.now_playing_SongTitle);
				vh.duration = (TextView) convertView.findViewById(R.id.DurationTextView);
				vh.curImage = (ImageView) convertView.findViewById(R.id.now_playing_ImageView);

				convertView.setTag(vh);

			}
			else {
				vh = (ViewHolder) convertView.getTag();
			}

			RealMediaStore.MediaFile m = MediaUtils.getMediaById(mData[position], false);

			String title = m.getTitle();
			String duration = MediaUtils.formatTime(m.getDuration());

			vh.duration.setText(duration);

			// The playing row gets the current color, the marker image and a bare title; other
			// rows are numbered from 1, so position 0 reads "1." plus two spaces and the title.
			if (position == mInPlayIndex) {

				vh.title.setTextColor(current_text_color);
				vh.duration.setTextColor(current_text_color);
				vh.curImage.setVisibility(View.VISIBLE);
				vh.title.setText(title);

			}
			else {

				vh.title.setTextColor(default_text_color);
				vh.duration.setTextColor(default_text_color);
				vh.curImage.setVisibility(View.GONE);
				vh.title.setText((position + 1) + ".  " + title);
			}

			return convertView;
		}

	}
}
