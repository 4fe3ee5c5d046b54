/*
 * Shows a name field with Save and Cancel buttons. Save trims the name, rejects an empty name, a
 * missing SD card, a name already in use or a failed create, then adds the passed tracks,
 * broadcasts, sets RESULT_OK and closes. Any rejection returns early and leaves the screen open.
 * Cancel and an SD card unmount both close the screen without setting a result.
 */
package com.altarel.IMP.activity.music;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.activity.core.IMPActivity;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;

/**
 * Names a new playlist and adds the tracks passed in MUSIC_PLAYLIST_IDS to it (PlaylistAE row 0).
 * Returns RESULT_OK once the playlist is created.
 */
public class PlaylistCTSActivity extends IMPActivity {

	private int[] mIDs;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.playlist_name);

		// May be null; the insert below is skipped for a null or empty array.
		mIDs = getIntent().getIntArrayExtra(MUSIC_PLAYLIST_IDS);

		final EditText nameView = (EditText) findViewById(R.id.itemName);
		((TextView) findViewById(R.id.playlist_cmd)).setText(R.string.create_new_playlist);

		Button btnSave = (Button) findViewById(R.id.cmd_bar_btn_1);
		Button btnCancel = (Button) findViewById(R.id.cmd_bar_btn_2);
		btnSave.setText(R.string.save);
		btnCancel.setText(R.string.cancel);
		btnSave.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String name = nameView.getEditableText().toString().trim();
				// An empty name, or no SD card, leaves the screen open and changes nothing.
				if (name.length() <= 0 || !IMPUtil.sdcardExists()) {
					return;
				}
				// An ID above 0 means the name is taken; a toast appears and nothing is created.
				if (DataStore.getInstance(PlaylistCTSActivity.this).getPlaylistIDByName(name) > 0) {
					Toast.makeText(PlaylistCTSActivity.this, R.string.playlist_already_exists, Toast.LENGTH_SHORT).show();
					return;
				}
				// The long ID is narrowed to int; a negative value means the create failed and the
				// screen stays open.
				int playlistID = (int) DataStore.getInstance(PlaylistCTSActivity.this).createPlaylist(name);
				if (playlistID < 0) {
					return;
				}
				// The playlist is kept and RESULT_OK still set even when no tracks are given or
				// the insert fails; only the toast depends on it.
				if (mIDs != null && mIDs.length > 0
						&& DataStore.getInstance(PlaylistCTSActivity.this).insertAudioToPlaylist(mIDs, playlistID)) {
					PlaylistAE.ShowToast(PlaylistCTSActivity.this, playlistID);
				}
				sendBroadcast(new Intent("RealPlayer.music.playlsit_broadcast_intent"));
				setResult(RESULT_OK);
				finish();
			}
		});
		btnCancel.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// No setResult call here, so the caller receives Android's default
				// RESULT_CANCELED.
				finish();
			}
		});
	}

	@Override
	protected void onSDCardUnmounted() {
		super.onSDCardUnmounted();
		finish();
	}
}
