/*
 * Lets the user drag a playlist's tracks into a new order and save it. onCreate loads the
 * playlist's track ids into a list that the adapter owns; each drop moves one id inside that list,
 * and Save passes the same list to DataStore before closing. Cancel, Home and an unmounted SD card
 * close the screen without writing anything.
 */
package com.altarel.IMP.activity.music;

import android.app.Activity;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.activity.core.IMPActivity;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.widget.MovingListView;

import java.util.ArrayList;
import java.util.List;

public class ReorderActivity extends IMPActivity {

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.music_reorder);

		// Playlist id and name come from the launching intent; a missing id reads as 0.
		final int playlistId = getIntent().getIntExtra("RealPlayer.music.reorder.id", 0);
		
        TextView title = (TextView) findViewById(R.id.title_7_txt_1x1);
        title.setText((getString(R.string.reorder) + " " + getIntent().getStringExtra("RealPlayer.music.reorder.name")).toUpperCase());

        Button mHomeButton = (Button) findViewById(R.id.HomeButton);
        mHomeButton.setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
            	IMPUtil.goHome(ReorderActivity.this);
            	finish();
            }
        });   
        
		MovingListView reorderListView = (MovingListView) findViewById(R.id.music_reorder_list);
		// The adapter keeps this list by reference, and both the drop listener and Save work on
		// it.
		final ReorderAdapter mAdapter = new ReorderAdapter(getPlaylistTracks(playlistId));

		reorderListView.setAdapter(mAdapter);
		reorderListView.setDropListener(new MovingListView.DropListener() {
		    public void drop(int from, int to) {
		    	// Example with ids [10, 20, 30] and drop(0, 2): 10 is taken out, leaving [20, 30],
		    	// then inserted at index 2 to give [20, 30, 10].
		    	int id = (Integer) mAdapter.getItem(from);
		    	mAdapter.remove(from);
		    	mAdapter.insert(to, id);
		    	mAdapter.notifyDataSetChanged();
		    }
		});		

		Button save =  (Button) findViewById(R.id.cmd_bar_btn_1);
		save.setText(R.string.save);

		save.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View arg0) {
		    	// The result is set before the write; reorderPlaylist then finishes the activity
		    	// on both of its paths.
		    	setResult(Activity.RESULT_OK);
		    	reorderPlaylist(mAdapter.ids, playlistId);
		    }
		});

		Button cancel = (Button) findViewById(R.id.cmd_bar_btn_2);
		cancel.setText(R.string.cancel);

		cancel.setOnClickListener(new View.OnClickListener() {
		    public void onClick(View arg0) {
		    	// Leaves without setting a result, so the caller gets the default RESULT_CANCELED.
		    	finish();
		    }
		});
    }	
	
	/**
	 * Returns track ids in cursor order, or an empty list when the playlist has no rows. The cursor is
	 * closed on both paths.
	 */
	private List<Integer> getPlaylistTracks(int playlistId) {
        Cursor cursor = DataStore.getInstance().getAudiosByPlaylistId(playlistId);

        int idIdx = cursor.getColumnIndex(android.provider.MediaStore.MediaColumns._ID);
        List<Integer> ids = new ArrayList<Integer>();
        
        if (cursor.getCount() > 0 && cursor.moveToFirst()) {
	        ids = new ArrayList<Integer>();
	        do {
            	int id = cursor.getInt(idIdx);
            	ids.add(Integer.valueOf(id));
            } while (cursor.moveToNext());
            
            cursor.close();
        } else {
	        cursor.close();
        }
        
        return ids;
	}
	
	private void reorderPlaylist(List<Integer> ids, int playlistId) {
		// Without an SD card the new order is not written; the activity still closes.
		if ( !IMPUtil.sdcardExists() ){
	    	finish();
			return;
	    } 

		DataStore.getInstance().reorderPlaylistSongs(playlistId, ids);
		
		finish();
	}
	
	@Override
	protected void onSDCardUnmounted() {
		super.onSDCardUnmounted();
		finish();
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	/*
	 * Adapter
	 */
	
	class ReorderAdapter extends BaseAdapter {
		private MediaUtils.FastBitmapDrawable mDefaultAlbumIcon;
		private LayoutInflater mLayoutInflater = getLayoutInflater();
		private List<Integer> ids;
		
		public ReorderAdapter(List<Integer> ids) {
			final Bitmap bmap = BitmapFactory.decodeResource(getResources(),
					R.drawable.missing_music);
			// Fallback icon passed to getCachedArtwork for every row.
			mDefaultAlbumIcon = new MediaUtils.FastBitmapDrawable(bmap);

			this.ids = ids;
		}

		public int getCount() {
			return ids.size();
		}

		public Object getItem(int position) {
			return ids.get(position);
		}

		/**
		 * The row id is the track id itself, not the position.
		 */
		public long getItemId(int position) {
			return ids.get(position).intValue();
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = mLayoutInflater.inflate(R.layout.music_reorder_list_item, null);
			}
			
			// Each row looks its track up in DataStore by id on every draw; rows are reused
			// without a view holder, so the views are found again each time.
			RealMediaStore.MediaFile m = DataStore.getInstance().getAudioById(ids.get(position).intValue());
			String value;
			TextView title = (TextView) convertView.findViewById(R.id.TitleTextView);

			// The "<unknown>" placeholder is swapped for a localized string; other values, null
			// included, are shown as they are.
			if ((value = m.getTitle()) != null && value.equals("<unknown>")) {
				value = getString(R.string.unknown);
			}
			title.setText(value);

			TextView artist = (TextView) convertView.findViewById(R.id.ArtistTextView);
			if ((value = m.getArtist()) != null
					&& value.equals("<unknown>")) {
				value = getString(R.string.unknown_artist_name);
			}
			artist.setText(value);

			TextView album = (TextView) convertView.findViewById(R.id.AlbumTextView);
			if ((value = m.getAlbum()) != null
					&& value.equals("<unknown>")) {
				value = getString(R.string.unknown_album_name);
			}
			album.setText(value);

			// album art
			ImageView albumArt = (ImageView) convertView.findViewById(R.id.MusicIconImageView);
			MediaUtils.FastBitmapDrawable d;
			d = MediaUtils.getCachedArtwork(ReorderActivity.this, m.getAlbumId(), mDefaultAlbumIcon);

			albumArt.setImageDrawable(d);

			return convertView;
		}

		public void remove(int position) {
			// With an int argument this calls List.remove(int index), removing by position, not
			// the element equal to that id.
			ids.remove(position);
		}

		public void insert(int to, int id) {
			// Adds only when to is at most the list size; to equal to the size appends at the end.
			if (to <= getCount())
				ids.add(to, Integer.valueOf(id));
		}
	}	
}
