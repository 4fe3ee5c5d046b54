package com.altarel.RealPlayer;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.RealPlayer.RealMediaStore.MediaFile;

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

	
	
	public AlbumDetailsBrowser() {
	    super(R.layout.tracks_browser2, R.layout.album_details_header);
	}
	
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
		// The prefix records which request built the list; AlbumBrowser2 sends request 2. Any
		// other value leaves mCurrentPlaylistCode unchanged.
		switch (mRequest) {
		case 1:
			mCurrentPlaylistCode = "2" + titleText.getText();
			break;
		case 2:
			mCurrentPlaylistCode = "1" + titleText.getText();
			break;
		}
		
		// The header is filled from mIDs before the adapter is replaced.
		invalidateHeaderView();

		((ListView) mMediaView).setOnItemClickListener(null);
		shuffleButton.setOnClickListener(null);
		
		((ListView) mMediaView).setAdapter(null);
		
        tracksListCtrl = new AlbumDetailsBrowserController(this);
        ((ListView) mMediaView).setAdapter(tracksListCtrl);
		((ListView) mMediaView).setOnItemClickListener(tracksListCtrl);
		shuffleButton.setOnClickListener(tracksListCtrl);
	}
	
	private void invalidateHeaderView() {
        final View headerView = mHeaderView;
        final ImageView AlbumArtIcon = (ImageView) headerView.findViewById(R.id.MusicIconImageView);
        final TextView AlbumTextView = (TextView) headerView.findViewById(R.id.AlbumTextView);
        final TextView ArtistTextView = (TextView) headerView.findViewById(R.id.ArtistTextView);
        final TextView AlbumInfoTextView = (TextView) headerView.findViewById(R.id.AlbumInfoTextView);

        AlbumTextView.setText(mAlbumName);
		ArtistTextView.setText(mArtistName);
		
		// Sum of m.getDuration() over every track, formatted once for the header.
		long totalDuration = 0;
		for (int i = 0; i < mIDs.size(); i++) {
			MediaFile m = mDataStore.getAudioById(mIDs.get(i), false, false);
			totalDuration += m.getDuration();
		}
		if (mAlbumArtUri != null && mAlbumArtUri.length() > 0) {
			Bitmap b = BitmapUtils.getThumbnailFromFile(mAlbumArtUri);
			if (b != null) {
				AlbumArtIcon.setImageBitmap(b);
			} else {
				AlbumArtIcon.setImageResource(R.drawable.missing_album);
			}
		} else {
			AlbumArtIcon.setImageResource(R.drawable.missing_album);
		}
		// For example, 12 tracks read "12 " + songs text + " | " + the formatted total.
		AlbumInfoTextView.setText(mIDs.size() + " " + getResources().getString(R.string.songs) + " | " + MediaUtils.formatTime(totalDuration));
        
        mHeaderView.invalidate();
	}
	
	protected class AlbumDetailsBrowserController extends TrackBrowserController {
		public AlbumDetailsBrowserController(Context context) {
			super(context);
			// Replaces the inflater that the superclass constructor set, using the same context.
			mInflater = LayoutInflater.from(context);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			View v;
			TrackBrowserController.ViewHolder vh;
			if (convertView != null && convertView.getTag() != null) {
				// View is usable, use the assigned tag
				vh = (TrackBrowserController.ViewHolder) convertView.getTag();
				v = convertView;
			} else {
				// new view, inflate and store the tag
				v = mInflater.inflate(R.layout.album_details_list_item, null);
				vh = new TrackBrowserController.ViewHolder();

				vh.index = (TextView) v.findViewById(R.id.IndexTextView);
				vh.title = (TextView) v.findViewById(R.id.TitleTextView);
				vh.artistAlbum = (TextView) v.findViewById(R.id.ArtistAlbumTextView);
				vh.duration = (TextView) v.findViewById(R.id.DurationTextView);

				v.setTag(vh);
			}

			// Numbering is 1-based, so position 0 shows "1.".
			vh.index.setText((position + 1) + ".");			// Bind the data
			
			MediaFile m = mDataStore.getAudioById(mIDs.get(position), false, false);
			vh.title.setText(m.getTitle());
			vh.artistAlbum.setText(m.getArtist());
			vh.duration.setText(MediaUtils.formatTime(m.getDuration()));
						
			v.setBackgroundResource(R.drawable.audio_list_item_background);

			return v;
		}

	}			
	


}
