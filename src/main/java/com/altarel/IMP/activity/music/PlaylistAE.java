/*
 * Offers a dialog for adding a set of track IDs to a playlist. Row 0 is a create-new entry and
 * each later row is a stored playlist, so the adapter and the click handler both read the shared
 * cursor at position minus one. Choosing row 0 starts PlaylistCTSActivity for a result with the
 * IDs. Choosing a playlist inserts the IDs and shows a toast. After any choice the cursor is
 * closed, a broadcast is sent, and the parent activity finishes if the constructor asked for it.
 */
package com.altarel.IMP.activity.music;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.RealPlayer.R;
import com.altarel.widget.RealAlertDialog;

public class PlaylistAE {

	private static String				TAG							= "RP-PlaylistAE";

	private Cursor							mPlaylistCursor;
	private int									mPlaylistIdIndex;
	private int									mPlaylistNameIndex;
	/**
	 * Stays 0 when the query returns null, so the dialog then shows only the create row.
	 */
	private int									mPlaylistCount					= 0;

	private int[]								IDs;
	protected Activity					mParentActivity;
	private boolean						finishActivity	= false;

	public PlaylistAE(Activity activity, int[] ids) {
		mParentActivity = activity;
		IDs = ids;
	}

	public PlaylistAE(Activity activity, int[] ids, boolean isClose) {
		mParentActivity = activity;
		IDs = ids;
		finishActivity = isClose;
	}

	public void showPlaylistDialog() {
		getPlaylistCursor();

		BaseAdapter adapter = new Adapter();

		new RealAlertDialog.Builder(mParentActivity)
				.setTitle(R.string.playlist).setAdapter(adapter, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The IDs travel as an int array extra, and request code 8989 is what the
						// parent sees in its result callback.
						if (which == 0) {
							Intent intent = new Intent();
							intent.putExtra("RealPlayer.music.playlist_ids", IDs);
							intent.setClass(mParentActivity, PlaylistCTSActivity.class);
							mParentActivity.startActivityForResult(intent, 8989);
						}
						else if (which > 0 && mPlaylistCursor != null) {
							mPlaylistCursor.moveToPosition(which - 1);
							addToPlaylist(mPlaylistCursor.getInt(mPlaylistIdIndex));
						}

						// Closing here means the cursor stays open for the whole time the dialog
						// is visible.
						closePlaylistCursor();
						mParentActivity.sendBroadcast(new Intent(
								"RealPlayer.music.playlsit_broadcast_intent"));
						if (finishActivity) {
							mParentActivity.finish();
						}
					}
				}).create().show();
	}

	private void getPlaylistCursor() {
		// Closes any earlier cursor so repeated calls do not leave one open.
		closePlaylistCursor();

		mPlaylistCursor = DataStore.getInstance(mParentActivity).getPlaylists();
		if (mPlaylistCursor != null) {
			mPlaylistCount = mPlaylistCursor.getCount();
			mPlaylistIdIndex = mPlaylistCursor.getColumnIndex("_id");
			mPlaylistNameIndex = mPlaylistCursor.getColumnIndex("name");
		}
	}

	private void closePlaylistCursor() {
		if (mPlaylistCursor != null) {
			mPlaylistCursor.close();
			mPlaylistCursor = null;
		}
	}

	private void addToPlaylist(int id) {
		// A null or empty ID array skips the insert, and the toast appears only when the insert
		// reports success.
		if (IDs != null && IDs.length > 0) {
			boolean success = DataStore.getInstance(mParentActivity).insertAudioToPlaylist(IDs, id);

			if (success) {
				ShowToast(mParentActivity, id);
			}
		}
	}

	private class Adapter extends BaseAdapter {

		public Adapter() {
		}

		@Override
		public int getCount() {
			// first index should be for creating a new playlist
			return mPlaylistCount + 1;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PlaylistViewHolder vh = null;

			// A recycled view without a holder tag is replaced by a fresh inflation.
			if (convertView == null || convertView.getTag() == null) {
				convertView = LayoutInflater.from(mParentActivity).inflate(R.layout.playlist_item,
						null);

				vh = new PlaylistViewHolder();
				vh.tv = (TextView) convertView.findViewById(R.id.itemName);

				convertView.setTag(vh);
			}
			else {
				vh = (PlaylistViewHolder) convertView.getTag();
			}

			String str = "";
			if (position == 0) {
				str = mParentActivity.getResources().getString(R.string.create_new_playlist);
			}
			else if (mPlaylistCursor != null) {
				try {
					mPlaylistCursor.moveToPosition(position - 1);
					str = mPlaylistCursor.getString(mPlaylistNameIndex);
					vh.id = mPlaylistCursor.getInt(mPlaylistIdIndex);
				}
				catch (Exception e) {
					Log.e(TAG, e.getMessage());
				}
			}

			vh.tv.setText(str);

			return convertView;
		}

		class PlaylistViewHolder {

			int			id;

			TextView	tv;

		}

	}

	/**
	 * Builds the message as the add_to text, a space, then the playlist name, so a name of Mix
	 * gives the add_to text followed by " Mix".
	 */
	public static void ShowToast(Context context, int playlistID) {
		String name = DataStore.getInstance(context).getPlaylistNameByID(playlistID);
		String str = context.getResources().getString(R.string.add_to);
		Toast.makeText(context, str + " " + name, Toast.LENGTH_SHORT).show();
	}

}
