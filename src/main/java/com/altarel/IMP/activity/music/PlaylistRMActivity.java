/*
 * Lists stored playlists with checkboxes so the user can delete several at once. Checked playlist
 * IDs are kept as strings in mTotalPlaylistBucket, which drives both the delete button's label and
 * its enabled state. Delete removes each collected playlist only when external storage is present,
 * otherwise it shows a toast, and either way it closes the screen. finish is overridden so Home,
 * Cancel, Delete and storage unmount all return MUSIC_PLAYLIST_RESULT.
 */
package com.altarel.IMP.activity.music;

import android.database.Cursor;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.activity.core.IMPActivity;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.List;

public class PlaylistRMActivity extends IMPActivity {

	/**
	 * Holds each checked ID at most once, in the order it was checked.
	 */
	private List<String>	mTotalPlaylistBucket	= new ArrayList<String>();

	private Cursor				mPlaylistCursor;
	private int						mPlaylistIdIndex;
	private int						mPlaylistNameIndex;
	private int						mPlaylistCount		= 0;
	private Button				mDeleteButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.playlist_rm);

		final TextView txtTitle = (TextView) findViewById(R.id.title_7_txt_1x1);
		txtTitle.setText(com.altarel.RealPlayer.R.string.playlists);

		Button mHomeButton = (Button) findViewById(R.id.HomeButton);
		mHomeButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				IMPUtil.goHome(PlaylistRMActivity.this);
				PlaylistRMActivity.this.finish();
			}
		});

		mDeleteButton = (Button) findViewById(R.id.cmd_bar_btn_1);
		Button mCancelButton = (Button) findViewById(R.id.cmd_bar_btn_2);
		mDeleteButton.setText(R.string.delete);
		// Starts disabled with the plain label; the counted label appears after the first checkbox
		// change.
		mDeleteButton.setEnabled(false);
		mDeleteButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {
				// Rechecked here so a click arriving while disabled does nothing.
				if (mDeleteButton.isEnabled()) {
					if (IMPUtil.sdcardExists()) {
						deletePlaylist(mTotalPlaylistBucket);
					}
					else {
						Toast.makeText(PlaylistRMActivity.this, R.string.sdcard_missing_message, Toast.LENGTH_LONG)
								.show();
					}

					finish();
				}
			}
		});

		mCancelButton.setText(R.string.cancel);
		mCancelButton.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				finish();
			}
		});

		if (mPlaylistCursor != null) {
			mPlaylistCursor.close();
		}

		mPlaylistCursor = DataStore.getInstance().getPlaylists();

		ListView playlistView = (ListView) findViewById(R.id.playlist_rm_list);
		RMAdapter mAdapter = new RMAdapter();
		playlistView.setAdapter(mAdapter);
	}

	private void addPlaylistToBucket(String playlistID, boolean isChecked) {

		// An unchecked ID already held is removed; a held ID that is checked again is left alone,
		// and a new ID is added only when it is non-null and not blank.
		if (mTotalPlaylistBucket.contains(playlistID)) {
			if (isChecked == false)
				mTotalPlaylistBucket.remove(playlistID);
		}
		else if (playlistID != null && !playlistID.trim().equals("")) {
			// add to bucket
			mTotalPlaylistBucket.add(playlistID);

		}

		updateAddButton(mTotalPlaylistBucket);
	}

	private void updateAddButton(List<String> list) {

		// Two checked playlists give the delete text followed by " (2)", and zero disables the
		// button.
		mDeleteButton.setText(getString(R.string.delete) + " (" + list.size() + ")");

		if (list.size() > 0) {
			mDeleteButton.setEnabled(true);
		}
		else {
			mDeleteButton.setEnabled(false);
		}
	}

	private void getPlaylistCursor() {
		// The count and column indexes come from a separate query that is closed right away, then
		// getView applies them to mPlaylistCursor, so both queries must return the same rows and
		// columns.
		Cursor c = DataStore.getInstance(this).getPlaylists();
		if (c != null) {
			mPlaylistCount = c.getCount();
			mPlaylistIdIndex = c.getColumnIndex("_id");
			mPlaylistNameIndex = c.getColumnIndex("name");
			c.close();
		}
	}

	/**
	 * for delete.
	 */
	private void deletePlaylist(List<String> list) {
		int len = list.size();
		for (int i = 0; i < len; i++) {
			// Each ID string goes back to an int through Integer.parseInt, so every entry must be
			// numeric.
			DataStore.getInstance(this).deletePlaylist(Integer.parseInt(list.get(i)));
		}
	}

	@Override
	protected void onSDCardUnmounted() {
		super.onSDCardUnmounted();

		finish();
	}

	@Override
	public void finish() {
		// Set in finish itself, so every path that closes the screen reports the same result code.
		setResult(MUSIC_PLAYLIST_RESULT);
		super.finish();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mPlaylistCursor != null) {
			mPlaylistCursor.close();
		}
	}

	static class ViewHolder {
		TextView	itemCount;
		TextView	itemName;
		CheckBox	checkBox;
	}

	private class RMAdapter extends BaseAdapter {

		/**
		 * Loads the count before the list first asks for getCount.
		 */
		public RMAdapter() {
			getPlaylistCursor();
		}

		public int getCount() {
			return mPlaylistCount;
		}

		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return 0;
		}

		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder vh = null;

			if (convertView == null || convertView.getTag() == null) {
				convertView = getLayoutInflater().inflate(R.layout.playlist_parent_item, null);

				vh = new ViewHolder();
				vh.itemName = (TextView) convertView.findViewById(R.id.itemName);
				vh.checkBox = (CheckBox) convertView.findViewById(R.id.selected);

				convertView.setTag(vh);
			}
			else {
				vh = (ViewHolder) convertView.getTag();
			}

			// The single shared cursor is moved for each bind, so the ID and name are read right
			// after the move.
			final Cursor c = mPlaylistCursor;
			c.moveToPosition(position);

			final String playlistID = c.getString(mPlaylistIdIndex);
			if (vh != null) {
				vh.itemName.setText(c.getString(mPlaylistNameIndex));

				// Detach the previous row's listener before restoring this row's check state.
				vh.checkBox.setOnCheckedChangeListener(null);
				vh.checkBox.setChecked(mTotalPlaylistBucket.contains(playlistID));

				// The listener captures this bind's playlistID, so a recycled row reports the ID
				// of the playlist it now shows.
				vh.checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					public void onCheckedChanged(CompoundButton button, boolean isChecked) {
						addPlaylistToBucket(playlistID, isChecked);
					}
				});
			}

			return convertView;
		}
	}
}
