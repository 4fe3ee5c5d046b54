/*
 * Hosts the music tab as a stack of list views and picks the first view when the activity is
 * created. If the SD card is mounted and audio exists, it shows the view named in the intent.
 * Otherwise it shows a placeholder message. It binds to the music service on create and unbinds on
 * destroy. Context menu choices and data-change notices are passed to whichever view is on top. SD
 * card mount and unmount events rebuild the stack or refresh the current view.
 */
package com.altarel.IMP.activity.music;

import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.NoSDCardView;
import com.altarel.IMP.activity.core.IMPTabActivity;
import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;

import java.util.HashMap;

public class MusicMainActivity extends IMPTabActivity {
	public static final String SELECT_VIEW = "selectView";
	private final String TAG = "RP-MusicMainActivity";

	private int mSelectView = -1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Called only for its effect; the returned instance is discarded.
		DataStore.getInstance(getApplicationContext());

		View view = null;
		if (isSDMounted()) {
			if (DataStore.getInstance(getApplicationContext()).hasAudioFiles()) {
				// The SELECT_VIEW extra chooses the starting list, for example MUSIC_ARTISTS; when
				// absent it falls back to MUSIC_PLAYLISTS.
				mSelectView = getIntent().getIntExtra(SELECT_VIEW, MUSIC_PLAYLISTS);
				pushViewStack(mSelectView);
			} else {
				view = new NoSDCardView(this, String.valueOf(getText(R.string.no_music)));
				setTitleBar(R.string.music_title);
				restartViewStack(view);
			}
		} else {
			view = new NoSDCardView(this, String.valueOf(getText(R.string.no_sdcard_music)));
			setTitleBar(R.string.music_title);
			restartViewStack(view);
		}

		// Service Binding
		if (!MediaUtils.bindToMusicService(getApplicationContext())) {
			Log.e(TAG, "Unable to bind to RealPlayer service");
		}
	}

	@Override
	protected void onMediaScanning() {
		super.onMediaScanning();
	}

	@Override
	protected void onMediaScanned() {
		super.onMediaScanned();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		Log.d(TAG, "onDestroy");
		MediaUtils.unbindFromMusicService(getApplicationContext());
	}

	public void pushViewStack(int index) {
		pushViewStack(index, null);
	}

	public void pushViewStack(int index, HashMap<String, Object> params) {
		// An index matching no case pushes nothing, leaving the stack unchanged.
		switch (index) {
		case MUSIC_PLAYLISTS:
			pushViewStack(new PlaylistView(this));
			break;
		case MUSIC_ARTISTS:
			pushViewStack(new ArtistsView(this));
			break;
		case MUSIC_ALBUMS:
			pushViewStack(new AlbumsView(this));
			break;
		case MUSIC_SONGS:
			pushViewStack(new AllSongsView(this));
			break;
		case MUSIC_GENRES:
			pushViewStack(new GenresView(this));
			break;
		case MUSIC_RATED:
			pushViewStack(new RatingsView(this));
			break;
        default:
            break;
		}
	}

	public void playAllSongs() {
		int[] ids = null;
		Cursor c = DataStore.getInstance(getApplicationContext()).getAllAudios();
		// If the query returns null, ids stays null and is still passed to playAll.
		if (c != null) {
			ids = DataStore.getInstance().getIdsFromCursor(BaseColumns._ID, c);
			c.close();
		}
		// The now-playing screen opens only when playAll reports success.
		if (MediaUtils.playAll(this, ids, 0)) {
			Intent intent = new Intent(this, NowPlaying.class);
			intent.putExtra("com.altarel.RealPlayer", true);
			startActivity(intent);
		}
	}

	/**
	 * Call for the current view to run its notifyDataSetChanged method if it implements the interface
	 */
	public void notifyDataSetChanged() {
		ViewAnimatorChild cv = getCurrentView();
		if (cv instanceof ViewAnimatorChild.INotifyDataSetChanged) {
			((ViewAnimatorChild.INotifyDataSetChanged) cv).notifyDataSetChanged();
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ViewAnimatorChild currentView = getCurrentView();
		return currentView.onContextItemSelected(item);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The branch is chosen by resultCode, not requestCode. With no SD card, the playlist case
		// has no break and falls through to default.
		switch (resultCode) {
		case MUSIC_PLAYLIST_RESULT: {
			if (IMPUtil.sdcardExists()) {
				// Replaces the top view with a fresh PlaylistView so the list reloads.
				popViewStack();
				pushViewStack(new PlaylistView(this));
				break;
			}
		}
		default: {
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Re-checks the card state every time the activity returns to the foreground.
		checkSDCardStateWithChangeActions();
	}

	@Override
	protected void onSDCardMounted() {
		super.onSDCardMounted();
		if (DataStore.getInstance(getApplicationContext()).hasAudioFiles()) {
			// If the placeholder is showing, it is replaced by the view the intent selects.
			// Otherwise the existing view only reloads its data.
			if (getCurrentView() instanceof NoSDCardView) {
				mSelectView = getIntent().getIntExtra(SELECT_VIEW, MUSIC_PLAYLISTS);
				popViewStack();
				pushViewStack(mSelectView);
			} else {
				notifyDataSetChanged();
			}
		} else {
			View view = new NoSDCardView(this, String.valueOf(getText(R.string.no_music)));
			setTitleBar(R.string.music_title);
			restartViewStack(view);
		}
	}

	@Override
	protected void onSDCardUnmounted() {
		super.onSDCardUnmounted();
		// Any unmount resets the whole stack to the no-card placeholder; the title bar is left as
		// it was.
		View view = new NoSDCardView(this, String.valueOf(getText(R.string.no_sdcard_music)));
		restartViewStack(view);
	}
}
