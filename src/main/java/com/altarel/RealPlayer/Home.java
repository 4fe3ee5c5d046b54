/*
 * Home screen activity that checks EULA acceptance, then wires browse buttons that each confirm
 * external storage is mounted before launching a browser activity. onCreate records the screen
 * size and sets the shared "appLaunch" preference to true. onDestroy sets it to false, stops an
 * idle music service, and closes the data stores only when no music, scan or download service is
 * active. If the EULA is not yet accepted, setup waits for onActivityResult, which also requests a
 * full media scan when content is stale. The options menu opens an about dialog, settings or the
 * download manager.
 */
package com.altarel.RealPlayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;

import com.altarel.reporting.ReportingManager;
import com.altarel.streaming.DMUtils;
import com.altarel.streaming.DownloadManagerUI;

/**
 * class Home Home class provides the UI for the Home Screen which
 * basically provides type based browse options. 
 */
public class Home extends RealActivity {

	private static String TAG = "RP-HOME";
	/**
	 * Request code that onActivityResult matches to recognise the result coming back from the EULA
	 * screen.
	 */
	private static final int EULA_REQUEST_CODE = 11;
	private Button mVideosBtn;
	private Button mPhotosBtn;
	/**
	 * Id passed to showDialog and matched in onCreateDialog to build the about dialog.
	 */
	private final int ABOUT_DIALOG = 1;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogEngine.d(TAG, "onCreate");
		// Screen size is captured before the layout is set, so BitmapUtils has dimensions before
		// any browse screen can be started.
		getSystemInfo();
		setContentView(R.layout.home);
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		// appLaunch is set true on every create and reset to false in onDestroy; checkForDBCleanUp
		// reads it only for its log line.
		editor.putBoolean("appLaunch", true);
		editor.commit();
		// When the terms are not yet accepted, setup and page tracking wait for onActivityResult,
		// and until then the buttons have no listeners.
		if(!EULAScreen.checkForEULATermsAccepted(Home.this)){
			/* Display EULA screen*/
			Intent intent = new Intent(Home.this, EULAScreen.class);
			startActivityForResult(intent, EULA_REQUEST_CODE);
			LogEngine.d(TAG, "onCreate:EULA SHOWN");
		}else{
			setup();
			/* Track home screen page view*/
			ReportingManager.getReportingManager(getApplicationContext())
					.trackPageView("/homeScreen");
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outstate) {
		// getChangingConfigurations returns a nonzero mask when the activity is being recreated
		// for a configuration change, so this flag is true only in that case.
		outstate
				.putBoolean("configchange", getChangingConfigurations() != 0);
		super.onSaveInstanceState(outstate);
	}
	
	/**
	 * Called from the finally block in onDestroy, so it runs even when stopping the music service
	 * throws; if any one of the three static checks finds a service or scan active, the stores
	 * stay open.
	 */
	private void checkForDBCleanUp() {
		/*
		 * Closes DB if no music service, media scan or download service
		 * is active
		 */
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getApplicationContext());
		boolean appOpen = prefs.getBoolean("appLaunch", false);
		LogEngine.i(TAG, "checkForCleanUp: appOpen:" + appOpen
				+ " and mIsMediaScanning:" + RealMediaStore.mIsMediaScanning);
		LogEngine.i(TAG, "sService:" + MediaUtils.sService
				+ ", sScanner:" + MediaUtils.sScanner + ", sDMService:"
				+ DMUtils.sDMService);
		if (MediaUtils.sService == null && !RealMediaStore.mIsMediaScanning && DMUtils.sDMService == null) {
			LogEngine.v(TAG, "Closing DB");
			/* Closing all the media providers like songs, artist, album etc */
			DataStore.cleanUp();
		}
	}

	/**
	 * Calls super.onDestroy in finally, so it runs even after a RemoteException; session reporting
	 * comes afterwards and is skipped if anything other than a RemoteException escapes.
	 */
	public void onDestroy() {
		LogEngine.d(TAG, "onDestroy");
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		SharedPreferences.Editor editor = prefs.edit();
		editor.putBoolean("appLaunch", false);
		editor.commit();
		/* stop the audio service if playback has been stopped */
		try {
			// isPlaying is a remote call and can throw RemoteException, which is caught below; a
			// service that is still playing is left running.
			if (MediaUtils.sService != null && !MediaUtils.sService.isPlaying()) {
				MediaUtils.stopMusicService(this);
			}
		} catch (RemoteException e) {
			LogEngine.e(TAG, e.getMessage());
		}finally{
			checkForDBCleanUp();
			super.onDestroy();
		}
		/*Track closing session for analytics*/
		ReportingManager.onStopAppSession(getApplicationContext());
	}

	/**
	 * method to get the system information
	 * 1. Screen dimensions
	 */
	private void getSystemInfo() {
		/* Screen dimensions */
		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		// These give the pixel size for the current orientation, so a portrait launch on a 480x800
		// screen passes width 480 and height 800.
		int width = display.getWidth();
		int height = display.getHeight();
		BitmapUtils.setScreenSize(width, height);
	}

	/**
	 * Setup the View to display the Home screen 
	 */
	private void setup() {
		// setup must run after setContentView, because findViewById searches the inflated home
		// layout.
		mVideosBtn = (Button) findViewById(R.id.videos_button);
		mPhotosBtn = (Button) findViewById(R.id.pictures_button);

		mVideosBtn.setOnClickListener(mVideosBtnListener);
		mPhotosBtn.setOnClickListener(mPhotosBtnListener);

		
		// The five audio buttons all open AudioBrowser1 and differ only in the SELECT_VIEW extra
		// that chooses its starting view.
		Button playlistsbtn = (Button) findViewById(R.id.playlists_button);
		playlistsbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasSDCard()) {
					Intent intent = new Intent(Home.this, AudioBrowser1.class);
					intent.putExtra(AudioBrowser1.SELECT_VIEW, AudioBrowser1.PLAYLIST);
					startActivity(intent);
				}
			}
		});

		Button artistsbtn = (Button) findViewById(R.id.artists_button);
		artistsbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasSDCard()) {
					Intent intent = new Intent(Home.this, AudioBrowser1.class);
					intent.putExtra(AudioBrowser1.SELECT_VIEW, AudioBrowser1.ARTISTS);
					startActivity(intent);
				}
			}
		});

		Button albumsbtn = (Button) findViewById(R.id.albums_button);
		albumsbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasSDCard()) {
					Intent intent = new Intent(Home.this, AudioBrowser1.class);
					intent.putExtra(AudioBrowser1.SELECT_VIEW, AudioBrowser1.ALBUMS);
					startActivity(intent);
				}
			}
		});

		Button songsbtn = (Button) findViewById(R.id.songs_button);
		songsbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasSDCard()) {
					Intent intent = new Intent(Home.this, AudioBrowser1.class);
					intent.putExtra(AudioBrowser1.SELECT_VIEW, AudioBrowser1.ALL_MUSIC);
					startActivity(intent);
				}
			}
		});

		Button genresbtn = (Button) findViewById(R.id.genres_button);
		genresbtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				if (hasSDCard()) {
					Intent intent = new Intent(Home.this, AudioBrowser1.class);
					intent.putExtra(AudioBrowser1.SELECT_VIEW, AudioBrowser1.GENRES);
					startActivity(intent);
				}
			}
		});

	}
	
	/**
	 * This method checks whether the SDCard is mounted 
	 * @return boolean
	 */
	private boolean hasSDCard() {
		// Any state other than mounted, including read-only, counts as no card; the method then
		// starts NoSDCard itself, so callers only skip their own launch.
		boolean value = true;
		String ext_root = Environment.getExternalStorageState();
		if (!ext_root.equals(Environment.MEDIA_MOUNTED)) {
			value = false;

			/* SDCARD is not inserted , So launch the sdcard not inserted
			 * activity, seamlessly
			 */
			Intent intent = new Intent(Home.this, NoSDCard.class);
			startActivity(intent);
		}
		return value;

	}

	/**
	 * Field initialisers run before onCreate, so both listeners already exist when setup attaches
	 * them.
	 */
	private View.OnClickListener mVideosBtnListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (hasSDCard()) {
				Intent intent = new Intent(Home.this, VideosBrowser.class);
				startActivity(intent);
			}
		}
	};


	private View.OnClickListener mPhotosBtnListener = new View.OnClickListener() {

		public void onClick(View v) {
			if (hasSDCard()) {
				Intent intent = new Intent(Home.this, PhotosBrowser.class);
				startActivity(intent);
			}
		}
	};

	/**
	 * Create the Options Menu 
	 * shown when menu key is pressed
	 * @param menu Menu
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);
		return true;
	}

	/**
	 * Shows appropriate action on selecting the menu item. 
	 * menu item can be about, settings or download manager.
	 * @param item MenuItem
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The download manager item returns true even without a card, because showing NoSDCard
		// handles the selection; unknown ids return false and are left to the framework.
		switch (item.getItemId()) {
		case R.id.about:
			// showDialog builds the dialog through onCreateDialog the first time and reuses that
			// instance afterwards.
			showDialog(ABOUT_DIALOG);
			return true;
		case R.id.setting_home:
			/* Start Settings Activity */
			Intent intent = new Intent(Home.this, RPSettings.class);
			startActivity(intent);
			return true;
		case R.id.dmanager:
			if (hasSDCard()) {
				/* Launch Download manager*/
				Intent downloadManagerIntent = new Intent(Home.this,
						DownloadManagerUI.class);
				startActivity(downloadManagerIntent);
			}
			return true;
			
		default:
			return false;
		}
	}

	@Override
	public Dialog onCreateDialog(int id) {
		// Only ABOUT_DIALOG is built; any other id returns null.
		LayoutInflater factory = LayoutInflater.from(this);
		switch (id) {
		/** About dialog */
		case ABOUT_DIALOG: {
			final View realPlayerinfo = factory.inflate(
					R.layout.about_dialog, null);
			String str = "<a href=\"http://help.example/app/answers/list/p/3/c/2299/catname/Mobile+Application\">Knowledge Base</a>";
			TextView textView = (TextView) realPlayerinfo
			.findViewById(R.id.knowledgebase);
			// The anchor is rendered from HTML, and LinkMovementMethod makes it tappable so it
			// opens its target.
			textView.setText(Html.fromHtml(str));
			textView.setMovementMethod(LinkMovementMethod.getInstance());
			return new AlertDialog.Builder(this).setTitle(
					getResources().getString(R.string.aboutRealPlayer))
					.setView(realPlayerinfo).create();
		}
		
		default:
			return null;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Results for other request codes are ignored.
		if (requestCode == EULA_REQUEST_CODE) {
		 	// A result code of 2 finishes Home; any other result, including RESULT_CANCELED, goes
		 	// on to the same setup and tracking that onCreate runs when the terms were already
		 	// accepted.
		 	if(resultCode == 2){
				LogEngine.i(TAG,"onActivityResult:EULA reject, exiting...");
				finish();
			}else{
				setup();
				/*Track home screen page view*/
				ReportingManager.getReportingManager(getApplicationContext())
						.trackPageView("/homeScreen");
				
				/*Request a full media scan if media content is stale*/ 
				boolean isMetaDataStale = MediaScannerService
						.getMediaContentStaleStatus(Home.this);
				// Only this path checks for stale media and broadcasts a full scan request; the
				// already-accepted path in onCreate does not.
				if (isMetaDataStale) {
					LogEngine
							.i(TAG,
									"onCreate:IMAGE METADATA STALE, SENDING BROADCAST FOR SCAN");
					sendBroadcast(new Intent(
							"com.altarel.RealPlayer.fullmediascan"));
				}
			}
		 }
	}
	
}
