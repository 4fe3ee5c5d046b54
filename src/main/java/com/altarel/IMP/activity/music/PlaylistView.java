/*
 * Shows the music playlist screen as a list whose first five rows are fixed entries (an
 * add-playlist row and four generated lists), followed by one row per stored playlist read from a
 * DataStore cursor. The view caches the generated lists' ID arrays and counts and the playlist
 * cursor. initView fills them, and invalidateView, the adapter's notifyDataSetChanged and a
 * broadcast-driven Handler refresh them. List positions of 5 or more map to cursor rows by
 * subtracting GROUP_ID_OFFSET. Row clicks and menu items start activities for a result, play
 * tracks, or rename and delete playlists. initView registers a broadcast receiver that destroyView
 * unregisters.
 */
package com.altarel.IMP.activity.music;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Handler;
import android.os.Message;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.activity.core.IMPBase;
import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.IMP.folderbrower.AudioSettings;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.IMPUtil;
import com.altarel.widget.RealAlertDialog;

import java.util.Map;

public class PlaylistView extends IMPListView implements ViewAnimatorChild, ViewAnimatorChild.INotifyDataSetChanged {
	private final String TAG = "IMP-PlaylistView";
	/**
	 * Request codes passed to startActivityForResult and compared in onActivityResult;
	 * PLAYLIST_RESPONSE_OK is public so other classes can use it.
	 */
	private static int PLAYLIST_REQUEST = 1;
	public static int PLAYLIST_RESPONSE_OK = 2;
	private static int PLAYLIST_REORDER = 3;
	private static int PLAYLIST_SET_MUSIC_FOLDER = 3;

	private PlaylistAdapter mAdapter;

	/**
	 * Item IDs for the context menu built in onCreateContextMenu and dispatched in
	 * onContextItemSelected.
	 */
	private static final int        PLAY = 1;
	private static final int        ADD_SONGS = 2;
	private static final int        REORDER = 3;
	private static final int        RENAME = 4;
	private static final int        DELETE_PLAYLIST = 5;

	/**
	 * Cursor over the stored playlists; its row r is shown at list position r + GROUP_ID_OFFSET.
	 * mPlaylistCount and the two column indexes are read from it when it is queried.
	 */
	private Cursor mPlaylistCursor;
	private int mPlaylistCount = 0;
	private int mPlaylistIdIndex;
	private int mPlaylistNameIndex;

	/**
	 * Fixed list positions of the built-in rows, which always come before any stored playlist.
	 */
	private static final int  POS_ADD_TO_PLAYLIST = 0;
	private static final int  POS_RECENTLY_ADDED = 1;
	private static final int  POS_FAVORITES = 2;
	private static final int  POS_MOST_PLAYED = 3;
	private static final int  POS_FOLDER = 4;
	/**
	 * Number of built-in rows: a list position p >= 5 is cursor row p - 5, e.g. position 7 is the
	 * third stored playlist.
	 */
	private static final int  GROUP_ID_OFFSET = 5;
	/**
	 * Track IDs and counts for the generated lists, cached so rows can be drawn and played without
	 * querying each time; a null array is counted as 0 tracks.
	 */
	private int[] mMostPlayedIds;
	private int mostPlayedTracksCount;
	private int[] mRecentlyAddedIds;
	private int recentlyAddedTracksCount;
	private int[] mInFolderIds;
	private int folderTracksCount;

	private int mFavoriteCount = 0;

	/**
	 * The receiver is registered by initView here, so a PlaylistView must later be torn down with
	 * destroyView to unregister it.
	 */
	public PlaylistView(MusicMainActivity parentActivity) {
		super(parentActivity);
		initView(null);
		optionsMenuID = R.menu.playlists_menu;
	}

	/**
	 * Loads every cached count and ID array before the adapter is created, because the adapter
	 * reads them as soon as rows are drawn.
	 */
	public void initView(Map<String, Object> data) {
		super.initView(data);

		mFavoriteCount = DataStore.getInstance().getRatedAudioCount();
		mMostPlayedIds = DataStore.getInstance().getAudioListByPlayCount(1);
		mostPlayedTracksCount = (mMostPlayedIds == null) ? 0 : mMostPlayedIds.length;
		mRecentlyAddedIds = DataStore.getInstance().getAudioIDsByRecentTime(mParentActivity);
		recentlyAddedTracksCount = (mRecentlyAddedIds == null) ? 0 : mRecentlyAddedIds.length;
		mInFolderIds = DataStore.getInstance().getAudioIDsByFolder(mParentActivity);
		folderTracksCount = (mInFolderIds != null)? mInFolderIds.length : 0;


		// The cursor must exist before setAdapter, since getCount and getView read mPlaylistCount
		// and the cursor.
		getPlaylistCursor();
		mAdapter = new PlaylistAdapter(this);
		setAdapter(mAdapter);

		// Both actions are delivered to mStatusListener, but only the playlist action leads to a
		// refresh.
		IntentFilter f = new IntentFilter();
		f.addAction("com.altarel.RealPlayer.playstatechanged");
		f.addAction("RealPlayer.music.playlsit_broadcast_intent");
		mParentActivity.registerReceiver(mStatusListener, new IntentFilter(f));
	}

	public void setTitleBar() {
		mParentActivity.setTitleBar(R.string.playlists);
	}

	/**
	 * Re-reads the same data as initView and re-queries the cursor, then redraws without notifying
	 * the adapter; callers that change row counts also call notifyDataSetChanged.
	 */
	private void invalidateView() {
		mFavoriteCount = DataStore.getInstance().getRatedAudioCount();
		mMostPlayedIds = DataStore.getInstance().getAudioListByPlayCount(1);
		mostPlayedTracksCount = (mMostPlayedIds == null) ? 0 : mMostPlayedIds.length;
		mRecentlyAddedIds = DataStore.getInstance().getAudioIDsByRecentTime(mParentActivity);
		recentlyAddedTracksCount = (mRecentlyAddedIds == null) ? 0 : mRecentlyAddedIds.length;
		mInFolderIds = DataStore.getInstance().getAudioIDsByFolder(mParentActivity);
		folderTracksCount = (mInFolderIds != null)? mInFolderIds.length : 0;

		getPlaylistCursor();
		invalidate();
	}

	@Override
	public void notifyDataSetChanged() {
		if (mAdapter != null) {
			mAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * Releases the cursor, detaches the adapter and drops the cached arrays.
	 */
	public void destroyView() {
		if (mPlaylistCursor != null) {
			mPlaylistCursor.close();
		}

		mAdapter = null;

		setAdapter(mAdapter);

		mMostPlayedIds = null;
		mRecentlyAddedIds= null;
		mInFolderIds = null;

		// Undoes the context-menu and receiver registrations so the activity no longer calls back
		// into this view.
		mParentActivity.unregisterForContextMenu(this);

		if(mStatusListener != null)
		mParentActivity.unregisterReceiver(mStatusListener);

	}

	/**
	 * A folder-settings result also refreshes the cached generated lists; every result re-queries
	 * the playlist cursor, because the adapter's notifyDataSetChanged refreshes only the generated
	 * lists and not the stored playlists.
	 */
	public void onActivityResult(int requestCode, int resultCode, Intent intent) {

		if (requestCode == PLAYLIST_SET_MUSIC_FOLDER) {
			invalidateView();
		}

		getPlaylistCursor();
		mAdapter.notifyDataSetChanged();
	}

	/**
	 * Fixed rows get localized names; any other position reads the name column of cursor row
	 * position - 5.
	 */
	private String getPlaylistName(int position) {
		String str;
		switch(position) {
			case POS_ADD_TO_PLAYLIST:
				str = getContext().getString(R.string.add_to_playlist);
				break;
			case POS_RECENTLY_ADDED:
				str = getContext().getString(R.string.recently_added);
				break;
			case POS_FAVORITES:
				str = getContext().getString(R.string.favorites);
				break;
			case POS_MOST_PLAYED:
				str = getContext().getString(R.string.most_played);
				break;
			case POS_FOLDER:
				str = getContext().getString(R.string.folder);
				break;
			default:
				str = getPlaylistNameFromCursor(position);
				break;
		}

		return str;
	}

	/**
	 * Returns the track IDs to play for a row, or null for the add row and Favorites, which have
	 * no branch here. A stored playlist's IDs are read fresh: a playlist cursor with 3 rows gives
	 * a 3-element array in cursor order.
	 */
	private int[] getPlaylistSongIDs(int position) {
		int[] ids = null;

		if (position == POS_MOST_PLAYED) {
			ids = mMostPlayedIds;
		} else if (position == POS_RECENTLY_ADDED) {
			ids = mRecentlyAddedIds;
		} else if (position == POS_FOLDER) {
			ids = mInFolderIds;
		} else if (position >= GROUP_ID_OFFSET) {
			if (position >= GROUP_ID_OFFSET) {
				int playlist_id = getPlaylistIdFromCursor(position);
				Cursor songs = DataStore.getInstance(mParentActivity).getAudiosByPlaylistId(playlist_id);

				// An empty result leaves ids null so the caller shows the empty-playlist message;
				// the songs cursor is closed on both paths.
				if (songs.moveToFirst()) {
					int ndx = 0;
					int col = songs.getColumnIndex("_id");
					ids = new int[songs.getCount()];
					do {
						ids[ndx++] = songs.getInt(col);
					} while (songs.moveToNext());
					songs.close();
				} else {
					songs.close();
				}
			}
		}
		return ids;
	}

	/**
	 * Built-in rows use the cached counts, and the add row is always 0.
	 */
	private int getPlaylistTracksCount(int position) {
		int ret = 0;

		switch(position) {
			case POS_ADD_TO_PLAYLIST:
				ret = 0;
				break;
			case POS_RECENTLY_ADDED:
				ret = recentlyAddedTracksCount;
				break;
			case POS_FAVORITES:
				ret = mFavoriteCount;
				break;
			case POS_MOST_PLAYED:
				ret = mostPlayedTracksCount;
				break;
			case POS_FOLDER:
				ret = folderTracksCount;
				break;
			default:
				// Stored playlists are counted with a DataStore query on each call, so each drawn
				// row of a stored playlist runs one query.
				if(position >= GROUP_ID_OFFSET) {
					int playlist_id = getPlaylistIdFromCursor(position);
					ret = DataStore.getInstance(mParentActivity).getPlaylistAudioCountByID(playlist_id);
				}
				break;
		}

		return ret;
	}

	/**
	 * Menu items that change playlists or the music folder are started for a result so
	 * onActivityResult can re-query and redraw; unknown items go to the superclass.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = true;

		switch(item.getItemId()) {
		case R.id.addAPlaylist: {
				Intent intent = new Intent(mParentActivity, TrackSelectionActivity.class);
				mParentActivity.startActivityForResult(intent, PLAYLIST_REQUEST); /* these activities return a result */
			}
			break;
		case R.id.deletePlaylists: {
				Intent intent = new Intent(mParentActivity, PlaylistRMActivity.class);
				mParentActivity.startActivityForResult(intent, PLAYLIST_REQUEST); /* these activities return a result */
			}
			break;
		case R.id.setFolder: {
				Intent intent = new Intent(mParentActivity, AudioSettings.class);
				mParentActivity.startActivityForResult(intent, PLAYLIST_SET_MUSIC_FOLDER);
			}
			break;
		default:
			success = super.onOptionsItemSelected(item);
			break;
		}
		return success;
	}

	protected void setContextMenuTitle(ContextMenu menu, int position) {
		menu.setHeaderTitle(getPlaylistName(position));
	}

	/**
	 * Context menus: the add row and Favorites get none, Recently added, Most played and Folder
	 * get only Play, and stored playlists also get add, reorder, rename and delete.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int gpos = info.position;

		if (gpos == POS_ADD_TO_PLAYLIST || gpos == POS_FAVORITES) {
			return;
		}

		setContextMenuTitle(menu, gpos);
		menu.add(0, PLAY, 0, R.string.play);

		if (gpos >= GROUP_ID_OFFSET) {
			menu.add(0, ADD_SONGS, 0, R.string.add_songs);
			menu.add(0, REORDER, 0, R.string.reorder);
			menu.add(0, RENAME, 0, R.string.rename);
			menu.add(0, DELETE_PLAYLIST, 0, R.string.delete_playlist);
		}
	}

	/**
	 * Each action reads the long-pressed list position from the menu info, so the same position
	 * mapping as the row drawing applies.
	 */
	public boolean onContextItemSelected(MenuItem item) {
		boolean ret = true;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		int gpos = info.position;
		switch(item.getItemId()) {
		case PLAY: {
				int[] songIDs = getPlaylistSongIDs(gpos);
				// Playback starts only with at least one ID, beginning at index 0; otherwise a
				// long toast reports an empty playlist.
				if ((songIDs == null) || (songIDs.length == 0)) {
					String msg = mParentActivity.getString(R.string.emptyplaylist);
					Toast.makeText(mParentActivity, msg, Toast.LENGTH_LONG).show();
				} else {
					IMPUtil.playTracks(mParentActivity, songIDs, 0);
				}
			}
			break;
		case ADD_SONGS: {
				Intent intent = new Intent(mParentActivity, TrackSelectionActivity.class);
				// The playlist ID extra is added only for stored playlists, which are the only
				// rows offering this item.
				if (gpos >= GROUP_ID_OFFSET) {
					intent.putExtra("RealPlayer.music.playlist.id", getPlaylistIdFromCursor(gpos));
				}
				mParentActivity.startActivityForResult(intent, PLAYLIST_REQUEST); /* these activities return a result */
			}
			break;
		case REORDER: {
				// The reorder screen opens only when the playlist has tracks; with 0 tracks the
				// item does nothing.
				int trackCount = getPlaylistTracksCount(gpos);
				if (trackCount > 0) {
					Intent intent = new Intent(mParentActivity, ReorderActivity.class);
					if (gpos >= GROUP_ID_OFFSET	) {
						intent.putExtra("RealPlayer.music.reorder.id", getPlaylistIdFromCursor(gpos));
						intent.putExtra("RealPlayer.music.reorder.name", getPlaylistNameFromCursor(gpos));
					}
					mParentActivity.startActivityForResult(intent, PLAYLIST_REORDER);
				}
			}
			break;
		case RENAME:
			renamePlaylist(getPlaylistIdFromCursor(gpos), getPlaylistName(gpos));
			break;
		case DELETE_PLAYLIST:
			// After deleting, this view is replaced on the view stack by a new PlaylistView, whose
			// constructor re-reads all data.
			deletePlaylist(gpos);
			mParentActivity.popViewStack();
			mParentActivity.pushViewStack(new PlaylistView(mParentActivity));
			break;

		default:
			ret = false;
			break;
		}

		return ret;
	}

	/**
	 * Closes any previous cursor before re-querying so only one playlist cursor is held, then
	 * caches the row count and the _id and name column indexes the lookups use.
	 */
	private void getPlaylistCursor() {
		if(mPlaylistCursor != null) {
			mPlaylistCursor.close();
			mPlaylistCursor = null;
		}

		mPlaylistCursor = DataStore.getInstance(mParentActivity).getPlaylists();
		if (mPlaylistCursor != null){
			mPlaylistCount = mPlaylistCursor.getCount();
			mPlaylistIdIndex = mPlaylistCursor.getColumnIndex("_id");
			mPlaylistNameIndex = mPlaylistCursor.getColumnIndex("name");
		}
	}

	/**
	 * The add row and Favorites leave at once; other rows open TrackBrowser3 with a list type
	 * number that is sent both as an extra and as the request code.
	 */
	public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
		int playlistRequest;
		String playlistName = null ;
		int playlist_id = -1;
		Resources res = mParentActivity.getResources();

		// Each built-in row click is also reported to the stats manager with a short event key.
		if (position == POS_ADD_TO_PLAYLIST) { //add to playlist
			Intent intent = new Intent(mParentActivity, TrackSelectionActivity.class);
			mParentActivity.startActivityForResult(intent, PLAYLIST_REQUEST); /* these activities return a result */
                        DLPStatsManager.getInstance(mParentActivity).trackEvent("cap", 1);
			return;
		} else if (position == POS_FAVORITES) { //Favorites
			mParentActivity.pushViewStack(IMPBase.MUSIC_RATED);
                        DLPStatsManager.getInstance(mParentActivity).trackEvent("cf", 1);
			return;
		} else if (position == POS_MOST_PLAYED) { //Most played
			playlistRequest = 7;
			playlistName = res.getString(R.string.most_played);
                        DLPStatsManager.getInstance(mParentActivity).trackEvent("cmp", 1);
		} else if (position == POS_RECENTLY_ADDED) { //Recently added
			playlistRequest = 5;
			playlistName = res.getString(R.string.recently_added);
                        DLPStatsManager.getInstance(mParentActivity).trackEvent("cra", 1);
		} else if (position == POS_FOLDER) { //folder
			playlistRequest = 8;
			playlistName = res.getString(R.string.folder);
                        DLPStatsManager.getInstance(mParentActivity).trackEvent("cof", 1);
		} else {
			// Stored playlists pass their cursor ID; built-in lists keep playlist_id at -1.
			playlistRequest = 9;
			playlist_id = getPlaylistIdFromCursor(position);
			playlistName = getPlaylistName(position);
		}
		Intent intent = new Intent(mParentActivity, TrackBrowser3.class);
		intent.putExtra(TrackBrowser3.REQUEST_FOR_TRACKBROWSER, playlistRequest);
		intent.putExtra("com.altarel.RealPlayer.musicmedia.topString", getResources().getString(R.string.playlists));
		intent.putExtra("com.altarel.RealPlayer.musicmedia.titleString", playlistName);
		intent.putExtra("com.altarel.RealPlayer.musicmedia.posinlist", 0);
		intent.putExtra("com.altarel.RealPlayer.musicmedia.playlistId", playlist_id);
		mParentActivity.startActivityForResult(intent, playlistRequest);

	}

	/**
	 * Shows a dialog prefilled with the trimmed old name; Save keeps the dialog open on failure
	 * and closes it only after a successful update.
	 */
	private void renamePlaylist(final int playlistID, String oldName) {
		final RealAlertDialog renameDlg = new RealAlertDialog.Builder(mParentActivity).create();
		View v = mParentActivity.getLayoutInflater().inflate(R.layout.playlist_name, null);
		final EditText playlistNameView = (EditText) v.findViewById(R.id.itemName);
		String playlistName = oldName.trim();
		playlistNameView.setText(playlistName);

		TextView tv = (TextView)v.findViewById(R.id.playlist_cmd);
		tv.setText(R.string.rename);

		Button btnSave = (Button) v.findViewById(R.id.cmd_bar_btn_1);
		Button btnCancel = (Button) v.findViewById(R.id.cmd_bar_btn_2);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				String newName  = playlistNameView.getEditableText().toString();
				// An empty name, or a missing SD card, makes Save do nothing.
				if (newName == null || newName.length() <= 0 || !IMPUtil.sdcardExists()) {
					return;
				}
				// A positive ID means a playlist with that name exists, so the rename is refused
				// with a short toast.
				int duplidatedID = (int) DataStore.getInstance(mParentActivity).getPlaylistIDByName(newName);
				if(duplidatedID > 0 ) {
					Toast.makeText(mParentActivity, R.string.playlist_already_exists, Toast.LENGTH_SHORT).show();
				} else {
					int updaetResID = DataStore.getInstance(mParentActivity).updatePlaylistNameByID(playlistID, newName);
					// An update result of -1 counts as failure; on success the cursor is
					// re-queried so the new name appears.
					if(updaetResID != -1) {
			    		getPlaylistCursor();
			    		notifyDataSetChanged();
						renameDlg.dismiss();
					}
				}
			}
		});
		btnSave.setText(R.string.save);
		btnCancel.setText(R.string.cancel);
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View arg0) {
				renameDlg.dismiss();
			}
		});
		renameDlg.setView(v);
		renameDlg.show();
	}

	/**
	 * Takes a list position, not a playlist ID; the position is mapped to the cursor row first.
	 */
	private void deletePlaylist(int position) {
		int playlist_id = getPlaylistIdFromCursor(position);
		DataStore.getInstance(mParentActivity).deletePlaylist(playlist_id);
	}

	/**
	 * Moves the shared cursor to row position - 5 before reading, so each read changes the
	 * cursor's current row.
	 */
	private int getPlaylistIdFromCursor(int position) {
		mPlaylistCursor.moveToPosition(position - GROUP_ID_OFFSET);
		return mPlaylistCursor.getInt(mPlaylistIdIndex);
	}

	private String getPlaylistNameFromCursor(int position) {
		mPlaylistCursor.moveToPosition(position - GROUP_ID_OFFSET);
		return mPlaylistCursor.getString(mPlaylistNameIndex);
	}	

	/**
	 * the broadcast receiver used to get playlist changing info
	 */
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		// Runs on the broadcast thread, so it only posts a message and lets mUpdateHandler do the
		// refresh.
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (action != null && action.equals("RealPlayer.music.playlsit_broadcast_intent")) {
				mUpdateHandler.sendEmptyMessage(0);
			}
		}
	};

	/**
	 * Created with no Looper argument, so messages run on the thread that constructed this view;
	 * it refreshes the cached data, then the adapter.
	 */
	private Handler mUpdateHandler = new Handler() {
		public void handleMessage(Message msg) {
			invalidateView();
			notifyDataSetChanged();
		}
	};

	/****************** ADAPTER CLASS ****************************/
	static class PlaylistAdapter extends BaseAdapter {
		/**
		 * Draws rows by calling back into the owning PlaylistView for names and counts, so it
		 * holds no row data of its own.
		 */
		private LayoutInflater mLayoutInflater;
		private PlaylistView mPlaylistView;
		private Context mContext;

		/**
		 * Caches the row's child views in the view tag so recycled rows skip findViewById.
		 */
		static class ViewHolder {
			ImageView icon;
			TextView playlist;
			TextView tracksCount;
		}

		PlaylistAdapter(PlaylistView pv) {
			mPlaylistView = pv;
			mContext = mPlaylistView.mParentActivity;
			mLayoutInflater = mPlaylistView.mParentActivity.getLayoutInflater();
		}

		/**
		 * Reuses convertView only when it carries a ViewHolder tag, otherwise inflates a new row.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			View view;

			if ((convertView == null) || (convertView.getTag() == null)) {
				view = mLayoutInflater.inflate(R.layout.playlist_list_item, null);

				holder = new ViewHolder();
				holder.icon = (ImageView) view.findViewById(R.id.PlaylistIcon);
				holder.icon.setPadding(0, 0, 1, 0);
				holder.playlist = (TextView) view.findViewById(R.id.Playlist);
				holder.tracksCount = (TextView) view.findViewById(R.id.PlaylistNumTracks);
				view.setTag(holder);
			} else {
				view = convertView;
				holder = (ViewHolder) view.getTag();
			}

			// Padding is reset on every call because the add row uses horizontal padding of 8,
			// which a recycled view would otherwise keep.
			holder.icon.setPadding(0, 0, 0, 0);

			// set the playlist icon
			if (position == POS_ADD_TO_PLAYLIST) { // first row (add to playlist)
				holder.icon.setImageResource(R.drawable.player_icon_add_selected);
				holder.icon.setPadding(8, 0, 8, 0);
			} else if (position == POS_FAVORITES) { //favorites
				holder.icon.setImageResource(R.drawable.icn_playlist_favorite);
			} else if (position == POS_MOST_PLAYED) { 
				holder.icon.setImageResource(R.drawable.icn_playlist_most);
			} else if (position == POS_RECENTLY_ADDED) { 
				holder.icon.setImageResource(R.drawable.icn_playlist_recent);
			} else if(position == POS_FOLDER) {
				holder.icon.setImageResource(R.drawable.icn_playlist_folder);
			}  else {
				holder.icon.setImageResource(R.drawable.icn_playlist);
			}

			holder.icon.setVisibility(View.VISIBLE);


			// set the playlist name
			String playlistName = mPlaylistView.getPlaylistName(position);
			Resources res = mContext.getResources();

			// A playlist stored with an empty name is shown with the unknown-playlist string.
			if (playlistName.length() == 0) {
				holder.playlist.setText(res.getString(R.string.unknownPlaylist));
			} else {
				holder.playlist.setText(playlistName);
			}

			// set the playlist track count
			int numTracks = mPlaylistView.getPlaylistTracksCount(position);
			
			StringBuilder sb = new StringBuilder();			
			sb.append(numTracks);
			sb.append(" ");
			// Only a count of exactly 1 takes the singular word; 0 and 2 or more use the plural,
			// e.g. "3 " plus the plural string.
			if (numTracks == 1) {
				sb.append(res.getString(R.string.song));
			} else {
				sb.append(res.getString(R.string.Nsongs));
			}
			
			// The add row is not a list, so its count text is cleared rather than showing "0".
			if (position != POS_ADD_TO_PLAYLIST) {
				holder.tracksCount.setText(sb.toString());
			} else {
				holder.tracksCount.setText("");
			}

			view.setBackgroundResource(R.drawable.audio_list_item_background);

			return view;
		}

		/**
		 * Five built-in rows plus one per stored playlist, e.g. 3 playlists give 8 rows.
		 */
		@Override
		public int getCount() {
			return mPlaylistView.mPlaylistCount + GROUP_ID_OFFSET;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			return position;
		}

		/**
		 * Refreshes the generated lists' arrays and counts before every redraw; the stored
		 * playlist cursor is not re-queried here.
		 */
		@Override
		public void notifyDataSetChanged() {
			mPlaylistView.mFavoriteCount = DataStore.getInstance().getRatedAudioCount();
			int[] mostPlayedIds = DataStore.getInstance().getAudioListByPlayCount(1);
			mPlaylistView.mostPlayedTracksCount =(mostPlayedIds == null) ? 0 : mostPlayedIds.length;
			mPlaylistView.mMostPlayedIds = mostPlayedIds;
			int[] recentlyAddedIds = DataStore.getInstance().getAudioIDsByRecentTime(mPlaylistView.mParentActivity);
			mPlaylistView.recentlyAddedTracksCount = (recentlyAddedIds == null) ? 0 : recentlyAddedIds.length; 
			mPlaylistView.mRecentlyAddedIds = recentlyAddedIds;
			mPlaylistView.mInFolderIds = DataStore.getInstance().getAudioIDsByFolder(mPlaylistView.mParentActivity);
			mPlaylistView.folderTracksCount = (mPlaylistView.mInFolderIds != null)? mPlaylistView.mInFolderIds.length : 0;

			// The parent notification runs last so redrawn rows read the fresh counts.
			super.notifyDataSetChanged();
		}
	}
}
