package com.altarel.IMP.activity.music;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.IMP.BitmapUtils;
import com.altarel.IMP.MediaUtils;
import com.altarel.RealPlayer.LogEngine;
import com.altarel.RealPlayer.R;

/**
 * Track list for one album, with a header showing art, names, song count and total duration.
 */
public class AlbumDetailsBrowser extends TrackBrowser3 implements View.OnCreateContextMenuListener {

	private static String TAG = "RP-AlbumDetailsBrowser";
	public static String ALBUM_NAME = "com.altarel.RealPlayer.AlbumDetailsBrowser.albumName";
	public static String ARTIST_NAME = "com.altarel.RealPlayer.AlbumDetailsBrowser.artistName";
	public static String ALBUM_ART_URI = "com.altarel.RealPlayer.AlbumDetailsBrowser.albumArtUri";

	private String mAlbumName;
	private String mArtistName;
	private String mAlbumArtUri;
	private View mHeaderView;

	
	
	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogEngine.d(TAG, "onCreate");
		mAlbumName = getIntent().getStringExtra(ALBUM_NAME);
		mArtistName = getIntent().getStringExtra(ARTIST_NAME);
		mAlbumArtUri = getIntent().getStringExtra(ALBUM_ART_URI);
		// The header row is not selectable, and list positions count it (see the position fixes below).
		mHeaderView = getLayoutInflater().inflate(R.layout.album_details_header, null);
		((ListView) mMediaView).addHeaderView(mHeaderView, null, false);
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogEngine.d(TAG, "onResume");
	}
	

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();		
		LogEngine.d(TAG, "onDestroy");
	}

	@Override
	public void invalidateView() {
		LogEngine.v(TAG, "invalidateView");
		// The prefix records which request built the list; AlbumsView sends request 1 and
		// AlbumBrowser2 request 2. Any other value leaves mCurrentPlaylistCode unchanged.
		switch (mRequest) {
		case ALBUM_REQUEST:
			mCurrentPlaylistCode = "2" + titleText.getText();
			break;
		case ALBUMBROWSER2_REQUEST:
			mCurrentPlaylistCode = "1" + titleText.getText();
			break;
		}
		
		((ListView) mMediaView).setOnItemClickListener(null);
		
		((ListView) mMediaView).setAdapter(null);
		
        tracksListCtrl = new AlbumDetailsBrowserController(this);
        ((ListView) mMediaView).setAdapter(tracksListCtrl);
		((ListView) mMediaView).setOnItemClickListener(tracksListCtrl);
		// As in TrackBrowser3: the old cursor is closed so changeCursor takes the new one.
		if (mTracksCursor != null) {
			mTracksCursor.close();
			mTracksCursor = null;
		}
		init(getTracksCursor());
		// The header is filled from the new tracks cursor.
		invalidateHeaderView();
		restoreSavedListPos();
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The menu position counts the header row; TrackBrowser3 reads it as a cursor position.
		((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position -= 1;
		return super.onContextItemSelected(item);
	}
	
	private void invalidateHeaderView() {
        final View headerView = mHeaderView;
        final ImageView AlbumArtIcon = (ImageView) headerView.findViewById(R.id.MusicIconImageView);
        final TextView AlbumTextView = (TextView) headerView.findViewById(R.id.AlbumTextView);
        final TextView ArtistTextView = (TextView) headerView.findViewById(R.id.ArtistTextView);
        final TextView AlbumInfoTextView = (TextView) headerView.findViewById(R.id.AlbumInfoTextView);

        AlbumTextView.setText(mAlbumName);
		ArtistTextView.setText(mArtistName);
		
		// Sum of the duration column over every track, formatted once for the header.
		long totalDuration = 0;
		int count = mTracksCursor == null ? 0 : mTracksCursor.getCount();
		for (int i = 0; i < count; i++) {
			mTracksCursor.moveToPosition(i);
			totalDuration += mTracksCursor.getLong(mTracksCursor.getColumnIndexOrThrow(AudioColumns.DURATION));
		}
		if (mAlbumArtUri != null && mAlbumArtUri.length() > 0) {
			Bitmap b = BitmapUtils.getThumbnailBitmap(mAlbumArtUri);
			if (b != null) {
				AlbumArtIcon.setImageBitmap(b);
			} else {
				AlbumArtIcon.setImageResource(R.drawable.missing_music);
			}
		} else {
			// No art path passed in: the album's cached art, by album id.
			MediaUtils.FastBitmapDrawable art = MediaUtils.getCachedArtwork(this, mAlbumId, null);
			if (art != null) {
				AlbumArtIcon.setImageDrawable(art);
			} else {
				AlbumArtIcon.setImageResource(R.drawable.missing_music);
			}
		}
		// For example, 12 tracks read "12 " + songs text + " | " + the formatted total.
		AlbumInfoTextView.setText(count + " " + getResources().getString(R.string.songs) + " | " + MediaUtils.formatTime(totalDuration));
        
        mHeaderView.invalidate();
	}
	
	protected class AlbumDetailsBrowserController extends TrackBrowserController {
		public AlbumDetailsBrowserController(Context context) {
			super(context, R.layout.album_details_list_item, null, new String[] {}, new int[] {});
		}

		@Override
		public void bindView(View v, Context context, Cursor cursor) {
			// TrackBrowserController.newView tagged the holder; title and duration come from super.
			super.bindView(v, context, cursor);
			TrackBrowserController.ViewHolder vh = (TrackBrowserController.ViewHolder) v.getTag();
			vh.index = (TextView) v.findViewById(R.id.IndexTextView);

			// Numbering is 1-based, so position 0 shows "1.".
			vh.index.setText((cursor.getPosition() + 1) + ".");			// Bind the data
			vh.artistAlbum.setText(cursor.getString(mArtistIdx));
						
			v.setBackgroundResource(R.drawable.audio_list_item_background);
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// The list position counts the header row.
			super.onItemClick(parent, v, pos - 1, id);
		}

	}			
	


}
