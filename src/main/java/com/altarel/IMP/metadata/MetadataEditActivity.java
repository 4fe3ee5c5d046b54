/*
 * Lets the user edit one audio track's tags (artist, title, album, genre, year, track number) and
 * its album art, then writes them back through DataStore. onCreate reads the audio id from the
 * intent, fills the fields from the stored MediaFile, and wires three buttons: one starts a
 * GNOperations recognition of the file, one opens PhotosBrowser to pick a device image, and one
 * saves. Recognition results arrive in resultReady and are cached in responses. The user picks one
 * in a single-choice dialog, whose values overwrite the fields and whose cover art is fetched by
 * GetCoverArtImage. albumArtFromType records which art source was chosen last, and saveMetadata
 * uses it to decide which art path to store.
 */
package com.altarel.IMP.metadata;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.ixdavan.mmid.MobileSDK.GNOperations;
import com.ixdavan.mmid.MobileSDK.GNSearchResponse;
import com.ixdavan.mmid.MobileSDK.GNSearchResult;
import com.ixdavan.mmid.MobileSDK.GNSearchResultReady;
import com.altarel.IMP.BitmapUtils;
import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.photo.PhotosBrowser;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Observable;
import java.util.Observer;

public class MetadataEditActivity extends Activity {

	/**
	 * Loaded in onCreate only when a valid audio id was passed; saveMetadata reads its album and
	 * artist ids.
	 */
	private RealMediaStore.MediaFile media;
	private static final String TAG = "RP_MetadataEditActivity";
	private Toast toast = null;
	/**
	 * Callers must put the audio id in the intent under this key.
	 */
	public static final String KEY_AUDIO_ID = BaseColumns._ID;
	private EditText mArtistText = null;
	private EditText mSongText = null;
	private EditText mAlbumText = null;
	private EditText mGenreText = null;
	private ImageView mArtwork = null;
	private EditText mYearText = null;
	private EditText mTrackNumberText = null;
	private EditText mTrackCountText = null;
	
	/**
	 * Once set true it stays true for this activity instance, so later Get Info taps only show the
	 * no-match toast and never query again.
	 */
	private boolean isNoMatch = false;
	/**
	 * Index into responses of the chosen result; saveMetadata also uses it to pick which
	 * response's cover art to write.
	 */
	private int resultSelectIndex = 0;
	private final static int DIALOG_GRACE_NOTE_META = 1;
	private final static int DIALOG_GRACE_NOTE_ALBUM = 2;
	private final static int DIALOG_GRACE_NOTE_ERROR = 3;
	/**
	 * While non-null and non-empty, Get Info reopens the selector on these cached results instead
	 * of starting a new recognition.
	 */
	private GNSearchResponse[] responses = null;

	private int audioId;
	private int imageId;
	private final static int REQ_CODE_GET_IMG = 1;
	/**
	 * Set to the device value in onActivityResult and to the recognition value in
	 * setValuesFromResponse; whichever ran last decides the art that is saved.
	 */
	private int albumArtFromType = 0; // 0: no action; 1: grace note; 2: device
	private final static int ALBUM_ART_NO_ACTION = 0;
	private final static int ALBUM_ART_FROM_GRACE_NOTE = 1;
	private final static int ALBUM_ART_FROM_DEVICE = 2;
	
	/**
	 * Path of the device image picked through PhotosBrowser; only read when albumArtFromType is
	 * the device value.
	 */
	private String imageUrl = "";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.metadata_edit);
		// With the default -1 nothing below runs, so the views get no values and the buttons get
		// no listeners.
		audioId = getIntent().getIntExtra(KEY_AUDIO_ID, -1);
		if (audioId != -1) {
			media = DataStore.getInstance(this).getAudioById(audioId);
			
			mArtistText = (EditText) findViewById(R.id.artistEditText);
			mSongText = (EditText) findViewById(R.id.songEditText);
			mAlbumText = (EditText) findViewById(R.id.albumEditText);
			mGenreText = (EditText) findViewById(R.id.genreEditText);
			mYearText = (EditText) findViewById(R.id.yearEditText);
			mTrackNumberText = (EditText) findViewById(R.id.trackNumberEditText);
			mTrackCountText = (EditText) findViewById(R.id.trackNumberTotalEditText);
			mArtwork = (ImageView) findViewById(R.id.artworkImageView);
			
			// Must follow the findViewById calls, because the setters write straight into these
			// fields.
			setMetadataFromProvider(media);
			
			Button getInfoBut = (Button) findViewById(R.id.getInfoButton);
			getInfoBut.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// The network check comes before the cache check, so even reopening cached
					// results needs a connection.
					if (!IMPUtil.checkNetworkConnection(MetadataEditActivity.this, false)) {
						IMPUtil.showLostNetwordDialog(MetadataEditActivity.this, R.string.need_network);
						return;
					}
					
					//select from cache if already matching
					if (isNoMatch) {
						showToast(R.string.meta_get_info_no_match);
					} else if (responses != null && responses.length != 0) {
						showResultSelector();
					} else {
						// The progress dialog is shown before the asynchronous call; resultReady
						// removes it, and cancelling it cancels the request.
						showDialog(DIALOG_GRACE_NOTE_META);
						
						String filePath = DataStore.getInstance(MetadataEditActivity.this).getAudioPath(audioId);
						GNOperations.recognizeMIDFileFromFile(resultReady, IMPUtil.getIxdaVanConfig(MetadataEditActivity.this), filePath);
					}
					
				}
			});
			Button artworkBut = (Button) findViewById(R.id.editArtworkButton);
			artworkBut.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					try {
						Intent intent = new Intent(MetadataEditActivity.this, PhotosBrowser.class);
						intent.putExtra("action", 2);
						// The chosen image comes back in onActivityResult under REQ_CODE_GET_IMG
						// as an "imageId" extra.
						startActivityForResult(intent, REQ_CODE_GET_IMG);
					} catch (Exception e) {
						showToast(R.string.meta_artwork_dialog_message);
					} 
				}
			});
			
			Button saveBut = (Button) findViewById(R.id.saveButton);
			saveBut.setOnClickListener(new Button.OnClickListener() {
				public void onClick(View v) {
					// A false result leaves the screen open after the disk-full alert; on success,
					// cached media and this album's art are cleared, the change is broadcast, and
					// the screen closes.
					boolean success = saveMetadata(audioId);
					if (!success) {
						IMPUtil.diskFullAlert(MetadataEditActivity.this);
					} else {
						MediaUtils.clearMediaFile();
						MediaUtils.clearArblumArtByAlbumId(DataStore.getInstance().getAlbumIDByAudioID(audioId));
						MediaUtils.notifyMessage("com.altarel.RealPlayer.metachanged", -1);
						finish();
					}
				}
			});
			
			DLPStatsManager.getInstance(this).trackEvent(
					"mtb", 1);//metadata editscreen
		}
	}
	
	
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
			case DIALOG_GRACE_NOTE_META:
			case DIALOG_GRACE_NOTE_ALBUM:
				// Both progress dialogs share one layout and cancel listener and differ only in
				// title; the literals 2 and 1 below equal DIALOG_GRACE_NOTE_ALBUM and
				// DIALOG_GRACE_NOTE_META.
				View progressView = LayoutInflater.from(this).inflate(R.layout.grace_note_progress_dialog, null);
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this).setView(progressView);
				builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						GNOperations.cancel(resultReady);
					}
				});
				dialog = builder.create();
				if (id == 2) {
					((AlertDialog)dialog).setTitle(R.string.meta_get_info_dialog_album_art);
				} else if (id == 1) {
					((AlertDialog)dialog).setTitle(R.string.meta_get_info_dialog_title);
				}
				break;
				
			// Shown by setArtwork's observer when the chosen response yielded no cover bytes.
			case DIALOG_GRACE_NOTE_ERROR:
				 dialog = new AlertDialog.Builder(this)
				 .setTitle(R.string.meta_get_info_dialog_title)
				 .setMessage(R.string.meta_artwork_dialog_title)
				 .setPositiveButton(R.string.done, null)
				 .create();
				 break;
				
			default :
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}


	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK && requestCode == REQ_CODE_GET_IMG) {
			// A missing extra gives -1, in which case nothing on screen changes.
			imageId = data.getIntExtra("imageId", -1);
			if (imageId != -1) {
				imageUrl = DataStore.getInstance(this).getImagePathById(imageId);
				// With no stored path a placeholder is shown but albumArtFromType is left as it
				// was, so saving keeps the earlier art choice.
				if (imageUrl == null) {
					mArtwork.setImageResource(R.drawable.missing_music);
				} else {
					Bitmap bitmap = BitmapUtils.getAlbumArtLargeImage(imageUrl);
					mArtwork.setImageBitmap(bitmap);
					albumArtFromType = ALBUM_ART_FROM_DEVICE;
				}
			}
		}
	}
	
	/**
	 * Returns updateAudio's result. Empty or blank fields, or fields still showing the localized
	 * unknown text set by setMetadataFromProvider, are stored as "<unknown>"; for example an
	 * artist of "   " becomes "<unknown>". Year is stored exactly as typed.
	 */
	private boolean saveMetadata(int audioId) {
		String artist = "";
		if (mArtistText != null) {
			artist = mArtistText.getText().toString();
		}
		if (artist == null || artist.trim().equals("") || artist.equals(getString(R.string.unknown_artist_name))) {
			artist = "<unknown>";
		}
		String title = "";
		if (mSongText != null) {
			title = mSongText.getText().toString();
		}
		if (title == null || title.trim().equals("") || title.equals(getString(R.string.unknown))) {
			title = "<unknown>";
		}
		String album = "";
		if (mAlbumText != null) {
			album = mAlbumText.getText().toString();
		}
		if (album == null || album.trim().equals("") || album.equals(getString(R.string.unknown_album_name))) {
			album = "<unknown>";
		}

		String year = "";
		if (mYearText != null) {
			year = mYearText.getText().toString();
		}
		String genre = "";
		if (mGenreText != null) {
			genre = mGenreText.getText().toString();
		}
		if (genre == null || genre.trim().equals("")  || genre.equals(getString(R.string.unknown_genre_name))) {
			genre = "<unknown>";
		}
		int track = 0;
		if (mTrackNumberText != null) {
			String num = mTrackNumberText.getText().toString();
			try {
				// Any parse failure leaves track at 0; for example "" or "7a" both save as 0.
				track = Integer.parseInt(num);
			} catch (Exception e) {}
		}
		
		int albumId = media.getAlbumId();
		int artistId = media.getArtistId();
		
		String albumArt = "";
		// Device choice stores imageUrl. Recognition choice writes the selected response's cover
		// bytes to a new file and falls back to the album's current art path when there are no
		// bytes or the write returns null. No action keeps the current art path.
		if (albumArtFromType == ALBUM_ART_FROM_DEVICE) {
			albumArt = imageUrl;//save image url or null
		} else if (albumArtFromType == ALBUM_ART_FROM_GRACE_NOTE) {
			if (responses != null 
				&& responses.length > resultSelectIndex 
				&& responses[resultSelectIndex] != null
				&& responses[resultSelectIndex].getCoverArt() != null) {
				albumArt = saveToFile(responses[resultSelectIndex].getCoverArt().getData());
				if (albumArt == null) {//error
					albumArt = DataStore.getInstance(this).getAlbumArtByAlbumId(albumId);
				}
			} else {
				albumArt = DataStore.getInstance(this).getAlbumArtByAlbumId(albumId);
			}
		} else if (albumArtFromType == ALBUM_ART_NO_ACTION) {//no action
			albumArt = DataStore.getInstance(this).getAlbumArtByAlbumId(albumId);
		}
		
		return DataStore.getInstance(this).updateAudio(audioId, title,
				albumId, album,albumArt, artistId, artist, genre,
				track,year);
	}

	/**
	 * Requires responses to be non-null. Each entry is labelled only by its artist name, so
	 * results with the same artist show identical labels.
	 */
	private void showResultSelector() {
		int count = responses.length;
		String[] name = new String[count];
		for (int i = 0; i < count; i++) {
			name[i] = responses[i].getArtist();
		}
		// Reset on every opening so it matches the item preselected by setSingleChoiceItems below.
		resultSelectIndex = 0;
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle(R.string.select_one_result);
		builder.setSingleChoiceItems(name, 0, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				resultSelectIndex = which;
			}
		});
		// Done applies the index tapped in this opening of the selector, or 0 if none was tapped.
		builder.setPositiveButton(R.string.done,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				setValuesFromResponse(responses[resultSelectIndex]);
			}
		});
		Dialog dialog = builder.create();
		dialog.show();
	}

	/**
	 * Overwrites every field except genre, which keeps its current text. The art source is marked
	 * as recognition before the cover download finishes, so a save made meanwhile still writes the
	 * response's cover bytes through saveMetadata.
	 */
	private void setValuesFromResponse(GNSearchResponse response) {
		setArtistName(response.getArtist());
		setSongTitle(response.getTrackTitle());
		setAlbumTitle(response.getAlbumTitle());
		setTrackNumber(response.getTrackNumber(),response.getAlbumTrackCount());
		setYear(response.getAlbumReleaseYear());
		showDialog(DIALOG_GRACE_NOTE_ALBUM);
		setArtwork(response);
		albumArtFromType = ALBUM_ART_FROM_GRACE_NOTE;
	}

	/**
	 * Stored "<unknown>" values are shown as localized text; saveMetadata maps that text back to
	 * "<unknown>".
	 */
	private void setMetadataFromProvider(RealMediaStore.MediaFile media) {
		// Get unknown-string from resource 
		String value = media.getArtist();
		
		if (value != null && value.equals("<unknown>")) {
			value = getString(R.string.unknown_artist_name);
		}
		
		setArtistName(value);
		value = media.getTitle();
		if (value != null && value.equals("<unknown>")) {
			value = getString(R.string.unknown);
		}
		setSongTitle(value);
		value = media.getAlbum();
		if (value != null && value.equals("<unknown>")) {
			value = getString(R.string.unknown_album_name);
		}
		
		setAlbumTitle(value);
		setYear(media.getYear());
		setTrackNumber(media.getTrackNumber(),media.getTrackOfAlbum());

		Bitmap bitmap = media.getAlbumArt();
		// A track with no album art shows the streaming placeholder.
		if(bitmap == null) {
			mArtwork.setImageResource(R.drawable.missing_streaming);
		} else {
			mArtwork.setImageBitmap(bitmap);
		}
		value = media.getGenre();
		if (value != null && value.equals("<unknown>")) {
			value = getString(R.string.unknown_genre_name);
		}
		setGenre(value);
	}

	private void setArtistName(String name) {
		mArtistText.setText(name);
	}

	private void setSongTitle(String title) {
		mSongText.setText(title);
	}

	private void setAlbumTitle(String album) {
		mAlbumText.setText(album);
	}

	private void setYear(String year) {
		mYearText.setText(year);
	}

	/**
	 * Both numbers appear as decimal text; for example 0 and 12 show as "0" and "12".
	 */
	private void setTrackNumber(int number,int count) {
		mTrackNumberText.setText("" + number);
		mTrackCountText.setText("" + count);
	}

	private void setGenre(String genre) {
		mGenreText.setText(genre);
	}

	/**
	 * GetCoverArtImage reads the cover bytes on a background thread; the observer runs on the UI
	 * thread from onPostExecute. It removes the progress dialog, decodes the bytes, scales them to
	 * exactly 512 by 512 without keeping the aspect ratio, shows a placeholder if decoding fails,
	 * and shows the error dialog if there were no bytes.
	 */
	private void setArtwork(final GNSearchResponse bestResponse) {
		final GetCoverArtImage getCoverArtImage = new GetCoverArtImage(new Observer() {
			@Override
			public void update(Observable observable, Object data) {
				removeDialog(DIALOG_GRACE_NOTE_ALBUM);
				if (data != null) {
					Bitmap decoded = BitmapUtils.getBitmapFromBytes(((byte[])data));
					Bitmap bitmap = decoded != null ? Bitmap.createScaledBitmap(decoded, 512, 512, 
							false) : null;
					if (bitmap != null) {
						mArtwork.setImageBitmap(bitmap);
						
					} else {
						mArtwork.setImageDrawable(getResources()
								.getDrawable(R.drawable.missing_streaming));	
					}
				} else {
					showDialog(DIALOG_GRACE_NOTE_ERROR);
				}
			}
		});
		getCoverArtImage.execute(bestResponse);
	}

	 /**
	  * Runs when recognition completes. A success without a no-match status caches the responses
	  * and opens the selector; any other outcome sets isNoMatch so later taps skip the query.
	  */
	 private GNSearchResultReady resultReady = new GNSearchResultReady() {
		 @Override
		 public void GNResultReady(GNSearchResult result) {
			 removeDialog(DIALOG_GRACE_NOTE_META);
			 // get results or display error code
			 String error = result.getErrCode() + result.getErrMessage();
			 Log.i(TAG, "error = " +error);
			 if ((result != null && !result.isFailure() && !result.isAnySearchNoMatchStatus())){
				 	responses = result.getResponses();
				 	// An empty array opens nothing, and because the click handler tests for a
				 	// non-zero length, the next Get Info tap queries again.
				 	if (responses.length != 0) {
					 	showResultSelector();
				 	}
			 } else {
				 	isNoMatch = true;
				 	showToast(R.string.meta_get_info_no_match);
			 }
		 }
	 };
	
	/**
	 * One Toast is reused, so a new message replaces the text shown instead of queueing behind it;
	 * onPause cancels it.
	 */
	private void showToast(int id) {
		if(toast == null) {
			toast = Toast.makeText(MetadataEditActivity.this, id, Toast.LENGTH_LONG);
		}
		
		toast.setText(id);
		toast.show();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		
		if(toast != null) {
			toast.cancel();
		}
	}
	
	/**
	 * Returns the written file's path, or null for empty input or any write failure. Only the last
	 * directory level is created, and the file name is the current time in milliseconds.
	 */
	private String saveToFile(byte[] data) {
		if (data == null || data.length == 0) {
			return null;
		}
		String url = null;
		// The file holds the bytes as returned by BitmapUtils.encryptionForIxdaVan, not the raw
		// image.
		byte[] dataAfter = BitmapUtils.encryptionForIxdaVan(data);
		File file = new File(DataStore.IXDAVAN_STORAGE_DIR);
		if (!file.exists()) {
			file.mkdir();
		}
		url = DataStore.IXDAVAN_STORAGE_DIR + "/" + System.currentTimeMillis();
		File imageFile = new File(url);
		if (imageFile.exists()) {
			imageFile.delete();
		}
		FileOutputStream fos = null;
		try {
			fos = new FileOutputStream(url);
			fos.write(dataAfter, 0, dataAfter.length);
			fos.flush();
			fos.close();
		} catch (IOException e) {
			e.printStackTrace();
			// Only I/O failures show the disk alert; other exceptions just return null.
			IMPUtil.diskIOAlert(this);
			url = null;
		} catch (Exception e) {
			e.printStackTrace();
			url = null;
		} finally {
			// Closes the stream when the write threw before the close inside the try.
			if (fos != null) {
				try {
					fos.close();
				} catch (IOException e) {
				}
			}
		}
		return url;
		
	}
	/**
	 * Reads the chosen response's cover bytes off the UI thread and hands them, or null when the
	 * response or its cover art is missing, to the single observer passed to the constructor.
	 */
	class GetCoverArtImage extends AsyncTask<GNSearchResponse, Integer, byte[]> {
		GNSearchResponse bestResponse;
		byte[] response;
		DelegatedObservable obs = new DelegatedObservable();

		public GetCoverArtImage(Observer o) {
			this.obs.addObserver(o);
		}

		@Override
		protected byte[] doInBackground(GNSearchResponse... params) {
			bestResponse = params[0];
			if ((bestResponse != null) && (bestResponse.getCoverArt() != null)) {
				response = bestResponse.getCoverArt().getData();
			}
			return response;
		}

		@Override
		protected void onPostExecute(byte[] result) {
			obs.setChanged();
			// response holds the same value as result; null reaches the observer when there was no
			// cover art.
			obs.notifyObservers(response);
		}
		
		/**
		 * Observable.setChanged is protected; overriding it here lets the task call it, and
		 * notifyObservers does nothing unless that flag is set.
		 */
		class DelegatedObservable extends Observable {
			@Override
			public void clearChanged() {
				super.clearChanged();
			}
			@Override
			public void setChanged() {
				super.setChanged();
			}
		}
	}
}
