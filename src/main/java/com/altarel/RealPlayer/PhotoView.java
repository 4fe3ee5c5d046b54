/*
 * Full-screen photo viewer that shows one photo at a time from a list of photo ids, with arrow
 * buttons, D-pad keys and horizontal swipes to move between photos, plus zoom, rotate, crop,
 * delete and a timed slide show. onCreate wires the views and reads the starting photo from the
 * intent. onResume reloads the id list, resolves the current index, reads the slide show
 * preferences and decodes the first bitmap on a worker thread, whose result is posted back to the
 * main thread for displayImage. loadImage and displayImage share the bitmap field and mPhotoIndex;
 * during a slide show displayImage schedules the next loadNextImage through loadImageHandler, and
 * cancelPost drops pending work whenever the user interacts. onPause saves the current photo id so
 * a later resume can return to it.
 */
package com.altarel.RealPlayer;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.altarel.reporting.ReportingManager;

import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

public class PhotoView extends RealActivity implements View.OnClickListener {
	private static final String TAG = "RP-PhotoView";
	protected Bitmap bitmap;
	private Uri mImageUri;
	protected RelativeLayout rt;
	protected ImageView zoomIn;
	protected ImageView zoomOut;
	protected ImageView rhArr;
	protected ImageView lfArr;
	protected ImageView slidPause;
	protected ImageView slidResume;
	/**
	 * Milliseconds between slides; onResume overwrites it from a preference given in seconds, so
	 * "5" becomes 5000.
	 */
	protected int sNextImageInterval = 5000;
	/**
	 * Transition code used by displayImage: 0 fades, 1 slides in from the right, 2 slides down
	 * from above, 3 picks one of 0 to 2 at random, and 4 or more plays no animation.
	 */
	protected int animationType = 4;
	private ProgressDialog progressDialog;
	/**
	 * Position in mImageList, not a photo id; -1 means the position still has to be resolved in
	 * onResume.
	 */
	protected int mPhotoIndex;
	protected ImageViewTouch mSwitcher;
	/**
	 * Photo id (a value stored in mImageList) to reopen on resume; set from the crop result,
	 * otherwise read from the id saved in onPause.
	 */
	protected int mCurrentId = -1;
	protected boolean photoOnly = true;
	protected boolean confirm = false;
	protected ImageView musicOn;
	protected ImageView musicOff;
	protected boolean shuffleSlide = false;
	protected boolean repeatSlide = false;
	private GestureDetector mGestureDetector;

	private static final boolean sUseBounce = false;
	/**
	 * Photo ids from the data store; every index field in this class points into this list.
	 */
	private ArrayList<Integer> mImageList;

	// request codes for the started activities
	private final int cropActivity = 1;
	private final int settingAct = 2;
	/**
	 * Set by a swipe just before navigating so displayImage plays a directional slide-in even
	 * outside a slide show; cleared after use or when navigation stops at an end of the list.
	 */
	protected boolean leftAnim, rightAnim;

	/* On Slide show or not */
	protected boolean showOn = false;

	@Override
	public void onCreate(Bundle icicle) {
		super.onCreate(icicle);
		LogEngine.v(TAG, "onCreate()");

		// Keeps the screen on while this window is visible, so a running slide show is not
		// interrupted by the display timeout.
		final Window window = getWindow();
		window.setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
				WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		setContentView(R.layout.slide_photo);
		mSwitcher = (ImageViewTouch) findViewById(R.id.photo);
		mSwitcher.setOnClickListener(this);
		/*
		 * Left and right arrows, slide show resume and pause buttons
		 */
		rt = (RelativeLayout) findViewById(R.id.touchLayout);
		lfArr = (ImageView) rt.findViewById(R.id.lftArr);
		rhArr = (ImageView) rt.findViewById(R.id.rhtArr);
		slidPause = (ImageView) rt.findViewById(R.id.slide_pause);
		slidResume = (ImageView) rt.findViewById(R.id.slide_resume);
		zoomOut = (ImageView) rt.findViewById(R.id.zoomOut);
		zoomIn = (ImageView) rt.findViewById(R.id.zoomIn);
		zoomIn.setOnClickListener(this);
		zoomOut.setOnClickListener(this);

		setupGestureDetector();

		musicOn = (ImageView) findViewById(R.id.mus_con);
		musicOn.setOnClickListener(this);
		musicOff = (ImageView) findViewById(R.id.mus_dis);
		musicOff.setOnClickListener(this);

		lfArr.setOnClickListener(this);
		rhArr.setOnClickListener(this);
		slidPause.setOnClickListener(this);
		slidResume.setOnClickListener(this);

		/*
		 * Read the photo to open and the slide show state from the intent
		 */
		Intent openIntent = getIntent();
		mImageUri = openIntent.getData();
		showOn = openIntent.getBooleanExtra("show", false);
		// A data URI takes precedence over the "index" extra; with a URI the index stays -1 and
		// onResume finds the photo by its path.
		if (mImageUri == null) {
			mPhotoIndex = getIntent().getIntExtra("index", -1);
		} else {
			// -1 lets onResume look up the photo by its address.
			mPhotoIndex = -1;
		}
		// The spinner stays up until mInitImageLoader dismisses it, or until onResume finds no
		// photos and finishes.
		loadProgressBar();
		// fade out the on-screen controls
		mDismissOnScreenControlsHandler.sendEmptyMessage(0);

		if (!showOn) {
			Toast.makeText(this, R.string.imageChangeInformation,
					Toast.LENGTH_LONG).show();
		}
		// Listens for the music player's broadcasts to keep the music on/off icons in step; the
		// receiver is unregistered in onDestroy.
		IntentFilter localIntentFilter = new IntentFilter();
		localIntentFilter
				.addAction("com.altarel.RealPlayer.playbackcomplete");
		localIntentFilter
				.addAction("com.altarel.RealPlayer.playstatechanged");
		registerReceiver(mStatusListener, new IntentFilter(
				localIntentFilter));
		// Track Activity performed by the USER
		ReportingManager reportingManager = ReportingManager
				.getReportingManager(getApplicationContext());
		reportingManager.trackPageView("/photoView");
	}

	public void screenControlState() {
		// The index 0 test comes first, so a single photo shows neither arrow. Example: with 5
		// photos, index 4 shows only the left arrow and index 2 shows both.
		if (mPhotoIndex == 0) {
			rhArr.setVisibility(mImageList.size() > 1 ? View.VISIBLE : View.INVISIBLE);
			lfArr.setVisibility(View.INVISIBLE);
		} else if (mPhotoIndex == mImageList.size() - 1) {
			lfArr.setVisibility(View.VISIBLE);
			rhArr.setVisibility(View.INVISIBLE);
		} else {
			rhArr.setVisibility(View.VISIBLE);
			lfArr.setVisibility(View.VISIBLE);
		}

		// Only one of the resume and pause buttons is visible, matching showOn.
		if (showOn) {
			slidResume.setVisibility(View.INVISIBLE);
			slidPause.setVisibility(View.VISIBLE);
		} else {
			slidResume.setVisibility(View.VISIBLE);
			slidPause.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.photo_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {

		case R.id.del:
			deletePhoto(mPhotoIndex);
			return true;
		case R.id.cropMenu:
			Intent photoCrop = new Intent(this, CropImage.class);
			// Hands the photo's stored path to the crop screen; the new photo id comes back in
			// onActivityResult.
			photoCrop.setData(Uri.parse(mDataStore.getPhotoById(
					mImageList.get(mPhotoIndex)).getUri()));
			startActivityForResult(photoCrop, cropActivity);
			return false;
		case R.id.sldSh:
			// The shuffle history is rebuilt from all indexes before the first tick is scheduled.
			showOn = true;
			shuffleHistoryManagement();
			slideShowSetUp();
			return true;
		case R.id.rotLeft:
			rotateLeft();
			dismissOnScreenControls();
			return true;

		case R.id.rotRight:
			rotateRight();
			dismissOnScreenControls();
			return true;
		case R.id.settings:
			Intent intent = new Intent(this, PhotoSettings.class);
			startActivityForResult(intent, settingAct);
			return true;
		default:
			return false;
		}
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Opening the menu stops the slide show and any pending timers and brings the controls
		// back.
		showOn = false;
		cancelPost();
		clickUIChange();
		return true;
	}

	@Override
	public void onOptionsMenuClosed(Menu menu) {
		dismissOnScreenControls();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,
			Intent intent) {
		// After a crop the returned id becomes the target and the index is reset, so the onResume
		// that follows looks the new photo up by id; forceUpdateList asks for the list to be
		// reloaded.
		if (resultCode == RESULT_OK && requestCode == cropActivity) {
			mCurrentId = intent.getIntExtra("id", -1);
			mPhotoIndex = -1;
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean("forceUpdateList", true);
			ed.commit();
		} else if (resultCode == RESULT_OK && requestCode == settingAct) {
			mCurrentId = -1;
		} else {
			// Other results clear the target id, so onResume falls back to the id saved in
			// onPause.
			mCurrentId = -1;
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		LogEngine.v(TAG, "onResume()");
		// The index is resolved in this order: an explicit index, the intent URI, mCurrentId, the
		// saved "photoId", and finally 0. Example: a URI not in the list gives -1 from indexOfUri;
		// a saved id that has since been deleted gives -1 from indexOf; the viewer then opens at
		// 0.
		int tempIndex = mPhotoIndex;

		SharedPreferences pref = PreferenceManager
				.getDefaultSharedPreferences(getBaseContext());
		pref.getBoolean("forceUpdateList", false);
		mImageList = mDataStore.getPhotoList(this);

		// With no photos there is nothing to show, so the spinner is closed and the activity ends.
		if (mImageList == null || mImageList.size() == 0) {
			progressDialog.dismiss();
			finish();
		} else {
			if (tempIndex == -1 && mImageUri != null) {
				tempIndex = indexOfUri(mImageUri);
				// The URI is used only once, so later resumes return to the saved photo instead of
				// the one named in the intent.
				mImageUri = null;
			}
			if (tempIndex == -1) {
				if (mCurrentId == -1) {
					SharedPreferences actPref = getPreferences(MODE_PRIVATE);
					mCurrentId = actPref.getInt("photoId", -1);
				}
				if (mCurrentId != -1) {
					tempIndex = mImageList.indexOf(mCurrentId);
				}
			}

			// Example: tempIndex -1 gives index 0, and tempIndex 3 stays 3.
			mPhotoIndex = tempIndex != -1 ? tempIndex : 0;

			// During a slide show the arrows and zoom buttons stay hidden; otherwise zoom
			// availability is refreshed.
			if (showOn) {
				lfArr.setVisibility(View.INVISIBLE);
				rhArr.setVisibility(View.INVISIBLE);
				zoomIn.setVisibility(View.INVISIBLE);
				zoomOut.setVisibility(View.INVISIBLE);
			} else {
				lfArr.setVisibility(View.VISIBLE);
				rhArr.setVisibility(View.VISIBLE);
				zoomIn.setVisibility(View.VISIBLE);
				zoomOut.setVisibility(View.VISIBLE);
				updateZoomButtonsEnabled();
			}

			SharedPreferences prefs = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			confirm = prefs.getBoolean(
					"pref_confirm_delete_key", true);
			String slide_interval = prefs.getString(
					"pref_gallery_slideshow_interval_key", "5");
			// The interval is stored as a string of seconds and converted to milliseconds.
			sNextImageInterval = Integer.parseInt(slide_interval) * 1000;
			String slide_transaction = prefs.getString(
					"pref_gallery_slideshow_transition_key", "4");
			animationType = Integer.parseInt(slide_transaction);
			repeatSlide = prefs.getBoolean("pref_gallery_slideshow_repeat_key",
					false);
			shuffleSlide = prefs.getBoolean("pref_gallery_slideshow_shuffle_key",
					false);
			// A shuffled show picks from mHistory, so the history has to be filled before the
			// first slide.
			if (showOn && shuffleSlide) {
				shuffleHistoryManagement();
			}
			dismissOnScreenControls();
			// Decoding happens off the main thread; the image appears only when mInitImageLoader
			// runs.
			seprateThreadImageLoading();

		}
	}

	private int indexOfUri(Uri uri) {
		// Linear scan comparing each photo's stored uri string with only the path part of the
		// given URI; returns -1 when nothing matches.
		for (int i = 0; i < mImageList.size(); i++) {
			if (mDataStore.getPhotoById(mImageList.get(i)).getUri()
					.equals(uri.getPath())) {
				return i;
			}
		}
		return -1;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void doOnServiceConnectedWork() {
		try {
			// While music plays, the "off" control is shown so a tap stops it; a RemoteException
			// only logs and leaves the icons unchanged.
			if (MediaUtils.sService.isPlaying()) {
				musicOn.setVisibility(View.INVISIBLE);
				musicOff.setVisibility(View.VISIBLE);
			} else {
				musicOff.setVisibility(View.INVISIBLE);
				musicOn.setVisibility(View.VISIBLE);
			}
		} catch (RemoteException re) {
			LogEngine.v(TAG, "doOnServiceConnectedWork:"
					+ re.getMessage());
		}
	}

	@Override
	public void doOnServiceDisconnectedWork() {
		musicOff.setVisibility(View.INVISIBLE);
		musicOn.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onPause() {
		// Pending slide ticks, image posts and fades are removed so nothing advances while the
		// activity is not in front.
		cancelPost();
		if (mSwitcher != null) {
			mSwitcher.clear();
		}
		// With no photos there is no id to save, so -1 is stored.
		if (mImageList == null || mImageList.size() == 0) {
			mPhotoIndex = -1;
		}
		SharedPreferences actPref = getPreferences(MODE_PRIVATE);
		SharedPreferences.Editor ed = actPref.edit();
		// The photo id is saved rather than the index, so the same photo is found again after the
		// list changes.
		ed
				.putInt("photoId",
						mPhotoIndex != -1 ? mImageList.get(mPhotoIndex) : -1);
		ed.commit();
		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Pairs with the registerReceiver call in onCreate.
		unregisterReceiver(mStatusListener);
		if (mSwitcher != null) {
			// Drops the view's back-reference to this activity.
			mSwitcher.phtView = null;
			mSwitcher = null;
		}
		super.onDestroy();
	}

	private void loadProgressBar() {
		progressDialog = new ProgressDialog(this);
		progressDialog
				.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setMessage(getString(R.string.loading_pictures));
		progressDialog.setCancelable(false);
		progressDialog.show();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent e) {
		int code = e.getKeyCode();
		// Any key other than volume cancels the pending slide and fade messages but leaves showOn
		// set, so D-pad navigation during a show follows the slide show branch of loadNextImage.
		if (showOn && code != KeyEvent.KEYCODE_VOLUME_UP
				&& code != KeyEvent.KEYCODE_VOLUME_DOWN) {
			cancelPost();
		}
		switch (code) {
		case KeyEvent.KEYCODE_DPAD_LEFT:
			// Only ACTION_DOWN moves, but the up event is consumed as well, so super never sees
			// either one.
			if (e.getAction() == KeyEvent.ACTION_DOWN)
				loadPreviousImage();
			return true;
		case KeyEvent.KEYCODE_DPAD_RIGHT:
			if (e.getAction() == KeyEvent.ACTION_DOWN)
				loadNextImage();
			return true;
		case KeyEvent.KEYCODE_DPAD_CENTER:
			return true;
		// Falls through to default, so after the menu closes super still handles back.
		case KeyEvent.KEYCODE_BACK:
			closeOptionsMenu();
		default:
			break;
		}

		return super.dispatchKeyEvent(e);
	}

	/*
	 * Method loadImage() loads the bitmap of the photo at mPhotoIndex
	 * 
	 * It may run off the UI thread (seprateThreadImageLoading()), so the image
	 * view is only updated in displayImage()
	 */
	protected synchronized void loadImage(boolean fromUIThread) {
		LogEngine.v(TAG, "loadImage");
		if (fromUIThread)
			mSwitcher.clear(); // clear previous view before new one

		// In a shuffled show the index is drawn at random from the remaining history entries,
		// replacing whatever index loadNextImage set.
		if (mHistory != null && shuffleSlide && showOn
				&& mHistory.size() != 0) {
			mPhotoIndex = mHistory.elementAt(new Random()
					.nextInt(mHistory.size()));
		}

		/*
		 * Get the current image from data store
		 */
		bitmap = null;
		// The old bitmap reference is dropped and a collection requested before decoding, to lower
		// peak memory.
		System.gc();
		// The result may be null when decoding fails; displayImage handles that case.
		bitmap = BitmapUtils.getBitmapFromFile(mDataStore.getPhotoById(
				mImageList.get(mPhotoIndex)).getUri());
	}

	/*
	 * Method displayImage() is to set the loaded image to bitmap imageView and
	 * schedule the next image depends upon sNextImageInterval which is by
	 * default 5 sec
	 * 
	 * This method is called from UI thread, so there is no need to run it on
	 * UIRunnable
	 */
	private synchronized void displayImage() {

		/*
		 * If the bitmap from store is not null it sets the animation and shows it
		 */
		if (bitmap != null) {
			Animation anim = null;
			// temp keeps the configured type so a random pick is undone. Example: type 3 draws 2,
			// the slide-down animation runs, and animationType goes back to 3.
			int temp = animationType;
			if (!leftAnim && !rightAnim) {
				if (showOn) {
					if (animationType == 3) {
						animationType = new Random().nextInt(3);
					}

					switch (animationType) {
					case 1:
						anim = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 1.0f,
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_PARENT, 0.0f);
						break;
					case 2:
						anim = new TranslateAnimation(
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, 0.0f,
								Animation.RELATIVE_TO_SELF, -1.0f,
								Animation.RELATIVE_TO_PARENT, 0.0f);
						break;
					case 0:
						anim = new AlphaAnimation(0, 1);
						break;
					}

					// Types above 3 leave anim null and skip this block, so no animation is
					// attached.
					if (animationType <= 3) {
						anim.setDuration(700);
						anim.startNow();
						animationType = temp;
						mSwitcher.setAnimation(anim);
					}

				}
			} else {

				// A swipe to the next photo slides it in from the right, and a swipe back slides
				// it in from the left, over nextPhotoGestureDuration (500 ms).
				if (leftAnim)
					anim = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, 1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_PARENT, 0.0f);
				else if (rightAnim)
					anim = new TranslateAnimation(
							Animation.RELATIVE_TO_SELF, -1.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_SELF, 0.0f,
							Animation.RELATIVE_TO_PARENT, 0.0f);
				anim.setDuration(nextPhotoGestureDuration);
				anim.startNow();
				mSwitcher.setAnimation(anim);
				leftAnim = false;
				rightAnim = false;
			}

			mSwitcher.setImageBitmap(bitmap, false);
			mSwitcher.invalidate();
			updateZoomButtonsEnabled();
			screenControlState();

			// Only a successful display schedules the next tick, so each tick drives the one after
			// it.
			if (showOn) {
				loadImageHandler.sendEmptyMessageDelayed(0, sNextImageInterval);
			}
		} else {
			// During a show an undecodable photo stops the show and shows a toast; outside a show
			// the view simply stays cleared.
			if (showOn) {
				showOn = false;
				cancelPost();
				clickUIChange();
				Toast.makeText(this, R.string.corruptImage,
						Toast.LENGTH_LONG).show();
			} else {
				return;
			}
		}
	}

	/*
	 * Moves to the next image (slide show, right arrow, key or swipe)
	 * 
	 * It load image and invoked to display it
	 */
	protected void loadNextImage() {
		if (showOn) {
			// Without repeat the shown index is removed from mHistory, so each photo appears once
			// and the activity finishes when none are left; with repeat the history never shrinks
			// and the show runs on.
			if (shuffleSlide) {
				if (!repeatSlide) {
					mHistory.removeElementAt(mHistory.indexOf(mPhotoIndex));
				}
				if (mHistory.size() == 0) {
					finish();
					return;
				}
			} else if (repeatSlide && (mPhotoIndex + 1 >= mImageList.size())) {
				mPhotoIndex = 0;
			} else {
				// Without repeat, the last photo (index greater than size - 2, for example index 2
				// of 3) ends the activity.
				if (mPhotoIndex > (mImageList.size() - 2)) {
					finish();
				} else {
					++mPhotoIndex;
				}
			}
			loadImage(true);
			displayImage();
		} else {
			// Manual navigation stops at the last photo and clears the swipe flags so a stale flag
			// cannot animate a later display.
			if (mPhotoIndex > (mImageList.size() - 2)) {
				rightAnim = false;
				leftAnim = false;
				return;
			}
			++mPhotoIndex;
			loadImage(true);
			displayImage();
		}
	}

	/*
	 * loadPreviousImage() is invoked from the left arrow, key or swipe and
	 * decreases the image index
	 */
	protected void loadPreviousImage() {
		// There is no wrap to the end, even when repeat is on.
		if (mPhotoIndex == 0) {
			rightAnim = false;
			leftAnim = false;
			return;
		}
		--mPhotoIndex;
		loadImage(true);
		displayImage();
	}

	public void onClick(View view) {
		// Every click first stops the slide show. The pause button has no case of its own and
		// pauses through this alone, and resume then restarts the show.
		showOn = false;
		cancelPost();
		clickUIChange();
		switch (view.getId()) {
		case R.id.zoomIn:
			mSwitcher.zoomIn();
			updateZoomButtonsEnabled();
			break;
		case R.id.zoomOut:
			mSwitcher.zoomOut();
			updateZoomButtonsEnabled();
			break;
		case R.id.lftArr:
			loadPreviousImage();
			break;
		case R.id.rhtArr:
			loadNextImage();
			break;
		case R.id.slide_resume:
			slidResume.setVisibility(View.INVISIBLE);
			slidPause.setVisibility(View.VISIBLE);
			showOn = true;
			shuffleHistoryManagement();
			slideShowSetUp();
			break;
		case R.id.mus_con:
		case R.id.mus_dis:
			// Both music icons toggle playback; this click does not swap the icons, which
			// mStatusListener changes when the player's broadcasts arrive.
			MediaUtils.togglePlaybackForSlideShow(this);
			break;
		}

	}

	private void updateZoomButtonsEnabled() {
		// Zoom in is allowed below mMaxZoom and zoom out above 1.0. Example: at scale 1.0 only
		// zoom in is enabled.
		float scale = mSwitcher.getScale();
		zoomIn.setEnabled(scale < mSwitcher.mMaxZoom);
		zoomOut.setEnabled(scale > 1.0f);
	}

	/*
	 * Convenient function could be called from different location while click
	 * changes
	 */
	protected void clickUIChange() {
		screenControlState();
		// A fade still running on the controls is removed so they reappear at once, and then the 3
		// second dismiss timer restarts.
		if (((rt.getAnimation() != null) && (!rt.getAnimation()
				.hasEnded()))
				|| (rt.isShown())) {
			rt.setAnimation(null);
		}
		rt.setVisibility(View.VISIBLE);
		zoomIn.setVisibility(View.VISIBLE);
		zoomOut.setVisibility(View.VISIBLE);
		dismissOnScreenControls();
	}

	protected void dismissOnScreenControls() {
		// Pending dismiss messages are removed first, so repeated calls restart the 3 second
		// countdown instead of stacking.
		mDismissOnScreenControlsHandler.removeMessages(0);
		mDismissOnScreenControlsHandler.sendEmptyMessageDelayed(0, 3000);
	}

	private synchronized void rotateRight() {
		if (bitmap == null)
			return;
		// Rotates only the bitmap in memory by 90 degrees clockwise; the file is not changed, so
		// the rotation is lost once the photo is loaded again.
		Matrix matrix = new Matrix();
		matrix.postRotate(90);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		displayImage();
	}

	private synchronized void rotateLeft() {
		if (bitmap == null)
			return;
		Matrix matrix = new Matrix();
		// 270 degrees is a quarter turn counterclockwise.
		matrix.postRotate(270);
		bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
				bitmap.getHeight(), matrix, true);
		displayImage();
	}

	public void deletePhoto(int position) {
		// Without confirmation the photo at the given position is deleted. The dialog's yes
		// handler instead reads mPhotoIndex when it is clicked. Both paths set forceUpdateList and
		// finish.
		if ((!confirm)) {
			mDataStore.deletePhotoById(mImageList.get(position));
			SharedPreferences pref = PreferenceManager
					.getDefaultSharedPreferences(getBaseContext());
			SharedPreferences.Editor ed = pref.edit();
			ed.putBoolean("forceUpdateList", true);
			ed.commit();
			finish();
		} else {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.delete_prompt_msg);
			builder.setCancelable(false);
			builder.setPositiveButton(R.string.yes,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							mDataStore.deletePhotoById(mImageList
									.get(mPhotoIndex));
							SharedPreferences pref = PreferenceManager
									.getDefaultSharedPreferences(getBaseContext());
							SharedPreferences.Editor ed = pref.edit();
							ed
									.putBoolean(
											"forceUpdateList",
											true);
							ed.commit();
							finish();
						}
					}).setNegativeButton(R.string.no,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
			AlertDialog alert = builder.create();
			alert.show();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Every touch goes through normal dispatch and also to the gesture detector through
		// mSwitcher, and is always reported as consumed.
		super.dispatchTouchEvent(ev);
		mSwitcher.handleTouchEvent(ev);
		return true;
	}

	private void setupGestureDetector() {
		mGestureDetector = new GestureDetector(this,
				new MyGestureListener());
	}

	private class MyGestureListener extends
			GestureDetector.SimpleOnGestureListener {
		/**
		 * onScroll fires many times during one drag, so lastEventTime and minEventGap allow at
		 * most one photo change every 1500 ms.
		 */
		private long lastEventTime = 0;

		private final long minEventGap = 1500;

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {

			long time = System.currentTimeMillis();
			ImageViewTouch imageView = mSwitcher;

			// When zoomed in a drag pans the image. Otherwise a scroll step of more than 20 px
			// moves the photo: distanceX is the previous x minus the current x, so 25 (finger
			// moving left) goes to the next photo, -25 goes to the previous one, and 10 does
			// nothing.
			if (imageView.getScale() > 1F) {
				imageView.postTranslate(-distanceX, -distanceY, sUseBounce);
				imageView.center(true, true, sUseBounce);
			} else {
				if (time - lastEventTime >= minEventGap) {
					if (distanceX > gScrollScale) {
						leftAnim = true;
						loadNextImage();
						lastEventTime = time;
					} else if (distanceX < -gScrollScale) {
						rightAnim = true;
						loadPreviousImage();
						lastEventTime = time;
					}
				}
			}
			return true;
		}

		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			super.onSingleTapConfirmed(e);
			return true;
		}

	}

	public void slideShowSetUp() {
		dismissOnScreenControls();
		LogEngine.v(TAG, "slideShowSetUp:sNextImageInterval:"
				+ sNextImageInterval);
		// The first slide change comes after a full interval, not immediately.
		loadImageHandler.sendEmptyMessageDelayed(0, sNextImageInterval);
	}

	private final float gScrollScale = 20.0f;
	/**
	 * Created with the activity on the main thread, so both the slide ticks (what 0) and the
	 * posted mInitImageLoader run where views may be touched.
	 */
	private final Handler loadImageHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			loadNextImage();
		}
	};

	/**
	 * Indexes into mImageList, not photo ids; these are the candidates for a shuffled show.
	 */
	public Vector<Integer> mHistory = new Vector<Integer>(0);

	private long nextPhotoGestureDuration = 500;

	/*
	 * Fills the slide show history with the indexes of all images
	 */
	public void shuffleHistoryManagement() {
		// Example: 4 photos give [0, 1, 2, 3].
		mHistory = new Vector<Integer>(mImageList.size());
		for (int i = 0; i < mImageList.size(); i++) {
			mHistory.add(i, i);
		}
	}

	/*
	 * ImageViewTouch subclass to ensure that image is centered if it's smaller
	 * than the ImageView bounds and doesn't scroll off screen if the image is
	 * bigger.
	 */
	static class ImageViewTouch extends ImageViewTouchBase {
		Paint mPaints[] = new Paint[1];
		boolean mDown;
		PhotoView phtView;

		public ImageViewTouch(Context context) {
			super(context);
			// The context is cast to PhotoView, so this view works only inside this activity.
			phtView = (PhotoView) context;
			setScaleType(ImageView.ScaleType.CENTER);
			setupPaint();
		}

		protected void postTranslate(float deltaX, float deltaY, boolean bounce) {
			super.postTranslate(deltaX, deltaY);
			center(true, false, false);
		}

		public boolean handleTouchEvent(MotionEvent ev) {
			// Routes touches to the activity's gesture detector, so swipes and pans are handled in
			// MyGestureListener.
			return phtView.mGestureDetector.onTouchEvent(ev);
		}

		public ImageViewTouch(Context context, AttributeSet attrs) {
			super(context, attrs);
			phtView = (PhotoView) context;
			setupPaint();
		}

		private void setupPaint() {
			for (int i = 0; i < mPaints.length; i++) {
				Paint p = new Paint();
				p.setARGB(255, 255, 255, 0);
				p.setAntiAlias(true);
				p.setStyle(Paint.Style.FILL);
				p.setStrokeWidth(3.0f);
				mPaints[i] = p;
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			// A touch on the photo stops the slide show and shows the controls; until the list is
			// loaded a touch is only consumed.
			if (phtView.mImageList == null
					|| phtView.mImageList.size() == 0)
				return true;
			phtView.showOn = false;
			phtView.cancelPost();
			phtView.clickUIChange();
			return true;
		}
	}

	public void seprateThreadImageLoading() {
		mSwitcher.clear(); // clear previous view before new one
		// Views may be changed only on the main thread, so the worker only decodes and then posts
		// the display step. cancelPost removes that post, so a pause before it runs leaves the
		// image and the spinner untouched.
		Thread t = new Thread() {
			public void run() {
				loadImage(false);
				loadImageHandler.post(mInitImageLoader);
			}
		};
		t.start();
	}

	private final Runnable mInitImageLoader = new Runnable() {
		public void run() {
			// The first display also closes the spinner opened in onCreate.
			progressDialog.dismiss();
			displayImage();
			updateZoomButtonsEnabled();
		}
	};

	private Handler mDismissOnScreenControlsHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			// Fades the controls over 3 seconds and hides them; nothing happens when they are
			// already hidden.
			if (rt.getVisibility() == View.VISIBLE) {
				AlphaAnimation fa = new AlphaAnimation(1, 0);
				fa.setDuration(3000);
				fa.startNow();
				rt.setAnimation(fa);
				rt.setVisibility(View.INVISIBLE);
			}
		}
	};

	private void cancelPost() {
		// Removes pending slide ticks, a pending first display and pending control fades.
		loadImageHandler.removeMessages(0);
		loadImageHandler.removeCallbacks(mInitImageLoader);
		mDismissOnScreenControlsHandler.removeMessages(0);
	}

	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// Playback completion always shows the "on" control; a state change shows "off" while
			// playing and "on" otherwise.
			if (action.equals("com.altarel.RealPlayer.playbackcomplete")) {
				musicOn.setVisibility(View.VISIBLE);
				musicOff.setVisibility(View.INVISIBLE);
			} else if (action.equals("com.altarel.RealPlayer.playstatechanged")) {
				boolean isPlaying = intent.getBooleanExtra("isplaying", false);
				if (isPlaying) {
					musicOn.setVisibility(View.INVISIBLE);
					musicOff.setVisibility(View.VISIBLE);
				} else {
					musicOn.setVisibility(View.VISIBLE);
					musicOff.setVisibility(View.INVISIBLE);
				}
			}
		}
	};

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		LogEngine.d(TAG, "onConfigurationChanged");

	}

}
