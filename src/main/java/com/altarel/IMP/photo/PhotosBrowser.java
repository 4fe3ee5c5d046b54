/*
 * Shows the device's photos as a thumbnail grid and lets the user open one in PhotoView, start a
 * slideshow from the first photo, or toggle background music. When started with the picker action,
 * a tap instead returns the tapped photo's id as the result. LoadPhotosTask fetches a list of
 * integer photo ids from DataStore off the UI thread, stores it in mData, then calls
 * invalidateView to rebind the grid. The inner ImageAdapter reads mData and asks the shared
 * PhotoAsyncImageLoader for thumbnails, using the firstVisibleItem and visibleItemCount fields
 * that scrolling keeps current. Media-scanner broadcasts, SD card mounting, and onRestart with the
 * static mRefresh flag all start a new load.
 */
package com.altarel.IMP.photo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.adapter.async.PhotoAsyncImageLoader;
import com.altarel.IMP.folderbrower.PhotoSettings;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.io.Serializable;
import java.util.ArrayList;

public class PhotosBrowser extends MediaViewer implements View.OnClickListener {
	private static String TAG = "RP-PhotoBrowser";
	/**
	 * Static, so every instance shares it. onStop sets it when a load was cut off and updatePhotos
	 * clears it; onRestart reads it to choose between a full reload and a thumbnail refresh.
	 */
	public static boolean mRefresh = false;
	public static final String EXTRA_ACTION = "action";
	/**
	 * Values for EXTRA_ACTION. With ACTION_PICKER a grid tap finishes with the image id as the
	 * result instead of opening PhotoView.
	 */
	public static final int ACTION_BROWSER = 1;
	public static final int ACTION_PICKER = 2;
	public static final String IMAGE_ID = "imageId";
	public static final String IMAGE_INDEX = "imageIndex";
	/**
	 * Read from the starting intent in onCreate, defaulting to ACTION_BROWSER when the extra is
	 * absent.
	 */
	private int action;
	
	private final static String GRIDVIEW_FIRSTVISIBLEITEM = "com.altarel.photo.PhotosBrowser.firstVisibleItem";
	
	// the current index
	private int currentIndex = 0;
	private Button musicOn, musicOff, slidStart, slidPause;
	private RelativeLayout noImage;
	private TextView mNoSDCardText;

	private int firstVisibleItem = 0;
	/**
	 * Starts at 30 and is replaced by the first onScroll that reports a non-empty grid. It is
	 * passed to the loader with firstVisibleItem to describe the visible window.
	 */
	private int visibleItemCount = 30;

	/**
	 * Created in the ImageAdapter constructor, so it exists once onCreate has run; onDestroy calls
	 * cancel on it without a null check.
	 */
	private PhotoAsyncImageLoader mAsyncImageLoader;
	
	private ProgressDialog mProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.v(TAG, "onCreate");

		super.onCreate(savedInstanceState);
		setContentView(R.layout.photos_browser);
		mMediaView = (GridView) findViewById(R.id.GridViewPhotos);

		musicOn = (Button) findViewById(R.id.mus_con);
		musicOff = (Button) findViewById(R.id.mus_dis);
		slidStart = (Button) findViewById(R.id.show_on);
		slidPause = (Button) findViewById(R.id.show_dis);
		noImage = (RelativeLayout) findViewById(R.id.noImageLayout);
		mNoSDCardText = (TextView) findViewById(R.id.noSdcardText);

		musicOn.setOnClickListener(this);
		musicOff.setOnClickListener(this);
		slidStart.setOnClickListener(this);
		slidPause.setOnClickListener(this);

		((GridView) mMediaView).setFastScrollEnabled(true);
		// The adapter must exist before updatePhotos or onDestroy can run, because its constructor
		// is what creates mAsyncImageLoader.
		mImageAdapter = new ImageAdapter(this);
		((GridView) mMediaView).setOnItemClickListener(mImageAdapter);

		((GridView) mMediaView).setSmoothScrollbarEnabled(true);
		((GridView) mMediaView).setOnScrollListener(mImageAdapter);
		// The restored position is applied later: invalidateView calls setSelection with it once
		// the loaded data is bound.
		if (savedInstanceState != null) {
			firstVisibleItem = savedInstanceState.getInt(
					GRIDVIEW_FIRSTVISIBLEITEM, 0);
		}
		// Without an SD card no load starts, mData stays null, and the grid reports zero items.
		if (IMPUtil.sdcardExists()) {
			updatePhotos();
		} else {
			Log.w(TAG, "Cannot access sdcard.");
			mNoSDCardText.setVisibility(View.VISIBLE);
		}
		IntentFilter status_f = new IntentFilter();
		status_f.addAction("com.altarel.RealPlayer.playbackcomplete");
		status_f.addAction("com.altarel.RealPlayer.playstatechanged");
		// Both receivers registered here are unregistered in onDestroy, so registration and
		// removal stay paired over the activity's life.
		registerReceiver(mStatusListener, new IntentFilter(status_f));

		IntentFilter mediafilter = new IntentFilter(
				"android.intent.action.MEDIA_SCANNER_STARTED");
		mediafilter.addAction("android.intent.action.MEDIA_SCANNER_FINISHED");
		// Media-scanner broadcasts carry a file: URI as their data. An intent filter matches an
		// intent that has data only if the filter lists its scheme, so these broadcasts would not
		// be delivered without this line.
		mediafilter.addDataScheme("file");
		registerReceiver(mReceiver, mediafilter);

		Intent intent = getIntent();
		action = intent.getIntExtra(EXTRA_ACTION, ACTION_BROWSER);
		
		// On API level 14 and above, a device without a hardware menu key gets an on-screen button
		// that opens the options menu.
		if (Integer.parseInt(Build.VERSION.SDK) >= 14){
			if (!ViewConfiguration.get(this).hasPermanentMenuKey()){
				showMenuButton();
			}
		}
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// if there is no photo or no sdcard
		if (mImageAdapter.getCount() == 0) {
			noImage.setVisibility(View.VISIBLE);
			if (IMPUtil.sdcardExists()) {
				mNoSDCardText.setVisibility(View.GONE);
			} else {
				mNoSDCardText.setVisibility(View.VISIBLE);
			}
		} else {
			noImage.setVisibility(View.INVISIBLE);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The grid position is read at save time so that a recreated activity can scroll back to
		// it after reloading.
		firstVisibleItem = ((GridView) mMediaView).getFirstVisiblePosition();
		outState.putInt(GRIDVIEW_FIRSTVISIBLEITEM, firstVisibleItem);
		super.onSaveInstanceState(outState);
	}

	private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			if (intent.getAction().equals(
					"android.intent.action.MEDIA_SCANNER_STARTED")) {
				// Skipping when a dialog is already showing keeps a repeated scanner-started
				// broadcast from stacking dialogs.
				if (mProgressDialog == null || !mProgressDialog.isShowing()) {
					mProgressDialog = progressDialog("Media Scanner is scanning ");
					mProgressDialog.show();
				}
			} else if (intent.getAction().equals(
					"android.intent.action.MEDIA_SCANNER_FINISHED")) {
				if (mProgressDialog != null) {
					mProgressDialog.cancel();
				}
				// Cancelling the older task means only the newest load's result reaches mData,
				// since onPostExecute returns early when its task is cancelled.
				if (mLoadPhotosTask != null) {
					mLoadPhotosTask.cancel(true);
				}
				mLoadPhotosTask = new LoadPhotosTask();
				// An empty argument array is enough because doInBackground ignores its arguments.
				mLoadPhotosTask.execute(new Boolean[] {});
			}
		}
	};
	
	// menu
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.browser_menu, menu);

		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret = false;

		Intent intent;
		// Only the settings item is handled; any other id returns false so the default menu
		// handling applies.
		switch (item.getItemId()) {
		// settings
		case R.id.settings:
			intent = new Intent(this, PhotoSettings.class);
			startActivity(intent);
			ret = true;
			break;
		}
		return ret;
	}
	
	@Override
	public void onStart() {
		super.onStart();
		Log.d(TAG, "onStart");
		mTitleBar.setTitle(R.string.photos);
	}

	@Override
	public void onRestart() {
		super.onRestart();
		Log.d(TAG, "onRestart mRefresh:" + mRefresh);
		// mRefresh is true only when the previous load had not finished before onStop, so the list
		// is fetched again. Otherwise the kept list is reused and only thumbnails are requested
		// again.
		if (mRefresh) {
			updatePhotos();
		} else {
			mImageAdapter.invalidateData();
		}
	}
	
	/**
	 * Clears mRefresh, shows the loading dialog, and replaces any running load. The dialog is
	 * closed by onPostExecute or stopCurrentTask.
	 */
	private void updatePhotos() {
		Log.d(TAG, "updatePhotos");
		mRefresh = false;
		mProgressDialog = progressDialog(getString(R.string.photo_loading));
		mProgressDialog.show();
		if (mLoadPhotosTask != null) {
			mLoadPhotosTask.cancel(true);
		}
		mLoadPhotosTask = new LoadPhotosTask();
		mLoadPhotosTask.execute(new Boolean[] {});
	}

	@Override
	protected void onSDCardMounted() {
		super.onSDCardMounted();
		Log.d(TAG, "onSDCardMounted");
		updatePhotos();
	}

	@Override
	protected void onSDCardUnmounted() {
		super.onSDCardUnmounted();
		Log.w(TAG, "No SDCARD, can't load photots.");
		noImage.setVisibility(View.VISIBLE);
		mNoSDCardText.setVisibility(View.VISIBLE);
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop");
		// The status must be read before stopCurrentTask, which nulls mLoadPhotosTask. A finished
		// task leaves mRefresh false, so the next restart only refreshes thumbnails.
		if (mLoadPhotosTask != null
				&& mLoadPhotosTask.getStatus() != AsyncTask.Status.FINISHED) {
			mRefresh = true;
		}
		stopCurrentTask();
		super.onStop();
	}
	
	@Override
	public void doOnServiceConnectedWork() {
		// Only one music button is visible at a time: mus_con while music is stopped, mus_dis
		// while it plays. onClick treats both the same way.
		if (MediaUtils.isPlaying()) {
			musicOn.setVisibility(View.INVISIBLE);
			musicOff.setVisibility(View.VISIBLE);
		} else {
			musicOff.setVisibility(View.INVISIBLE);
			musicOn.setVisibility(View.VISIBLE);
		}
	}

	public void doOnServiceDisconnectedWork() {
		musicOff.setVisibility(View.INVISIBLE);
		musicOn.setVisibility(View.VISIBLE);
	}

	@Override
	public void invalidateView() {
		// Setting the adapter to null and then back makes the grid query the count and views again
		// for the new mData.
		if (mMediaView != null && mImageAdapter != null) {
			((GridView) mMediaView).setAdapter(null);
			mImageAdapter.invalidateData();
			((GridView) mMediaView).setAdapter(mImageAdapter);
			if (mImageAdapter.getCount() > 0) {
				noImage.setVisibility(View.INVISIBLE);
				((GridView) mMediaView).setSelection(firstVisibleItem);
			} else {
				noImage.setVisibility(View.VISIBLE);
			}
		}
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.mus_dis:
		case R.id.mus_con:
			if (IMPUtil.sdcardExists()) {
				MediaUtils.togglePlaybackForSlideShow(PhotosBrowser.this);
			} else {
				Toast.makeText(this, getResources().getString(
						R.string.sdcard_not_mounted), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.show_on:
			// The slideshow always starts at index 0 with the first photo's id, and the "show"
			// extra is set to true. The show_dis case below does nothing.
			if (mImageAdapter.getCount() > 0) {
				intent = new Intent(this, PhotoView.class);
				intent.putExtra(IMAGE_INDEX, 0);
				intent.putExtra(IMAGE_ID, mData.get(0));
				intent.putExtra("show", true);
				startActivity(intent);
			} else {
				Toast.makeText(this, getResources().getString(
						R.string.noPhotosAvailable), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.show_dis:

			break;
		}

	}

	@Override
	public void onDestroy() {
		Log.v(TAG, "onDestroy");
		stopCurrentTask();
		mAsyncImageLoader.cancel();
		unregisterReceiver(mReceiver);
		unregisterReceiver(mStatusListener);
		((GridView) mMediaView).setAdapter(null);
		if (mImageAdapter != null) {
			mImageAdapter.cleanUp();
			mImageAdapter = null;
		}
		super.onDestroy();
	}

	/**
	 * Shared teardown for onStop and onDestroy. It stops thumbnail loading, cancels the list load,
	 * closes the dialog, and nulls both references so later null checks see them as gone.
	 */
	private void stopCurrentTask() {
		if (mAsyncImageLoader != null) {
			mAsyncImageLoader.stopTask();
		}
		if (mLoadPhotosTask != null) {
			mLoadPhotosTask.cancel(true);
			mLoadPhotosTask = null;
		}
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
	}

	/**
	 * Return a progress dialog with the given text and the default style.
	 * 
	 * @param txt
	 *            The text to use.
	 * @return A ProgressDialog with the given text.
	 */
	private ProgressDialog progressDialog(String txt) {
		// Any dialog still referenced is cancelled first, so the activity holds at most one
		// progress dialog at a time.
		if (mProgressDialog != null) {
			mProgressDialog.cancel();
			mProgressDialog = null;
		}
		ProgressDialog mDialog = new ProgressDialog(this);
		mDialog.setMessage(txt);
		mDialog.setIndeterminate(true);
		// The user can dismiss the dialog with back; no cancel listener is set, so the running
		// load carries on regardless.
		mDialog.setCancelable(true);
		return mDialog;
	}
	
	/**
	 * Shows the on-screen menu button and rearranges the bar around it. Adding ALIGN_RIGHT with
	 * anchor 0 clears that rule, so each slideshow button, with its margin zeroed, sits left of
	 * the menu button, and each music button sits left of show_on.
	 */
	private void showMenuButton(){
		Button menuButton = (Button)findViewById(R.id.menu_btn);
		if (menuButton != null){
			menuButton.setVisibility(View.VISIBLE);
			menuButton.setOnClickListener(new View.OnClickListener(){
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
		}
	
		Button slideOnButton = (Button)findViewById(R.id.show_on);
		if (slideOnButton != null){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)slideOnButton.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
			params.rightMargin = 0;
			params.addRule(RelativeLayout.LEFT_OF, R.id.menu_btn);
			slideOnButton.setLayoutParams(params);
		}
		
		Button slideOffButton = (Button)findViewById(R.id.show_dis);
		if (slideOffButton != null){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)slideOffButton.getLayoutParams();
			params.addRule(RelativeLayout.ALIGN_RIGHT, 0);
			params.rightMargin = 0;
			params.addRule(RelativeLayout.LEFT_OF, R.id.menu_btn);
			slideOffButton.setLayoutParams(params);
		}
		
		Button musicOnButton = (Button)findViewById(R.id.mus_con);
		if (musicOnButton != null){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)musicOnButton.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, R.id.show_on);
			musicOnButton.setLayoutParams(params);
		}
		
		Button musicOffButton = (Button)findViewById(R.id.mus_dis);
		if (musicOffButton != null){
			RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)musicOffButton.getLayoutParams();
			params.addRule(RelativeLayout.LEFT_OF, R.id.show_on);
			musicOffButton.setLayoutParams(params);
		}
	}
	
	// Updates the music buttons when the playback state changes.
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		// playbackcomplete is handled as playback having stopped, so mus_con is shown again.
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.equals("com.altarel.RealPlayer.playbackcomplete")) {
				musicOn.setVisibility(View.VISIBLE);
				musicOff.setVisibility(View.INVISIBLE);
			} else if (action.equals("com.altarel.RealPlayer.playstatechanged")) {
				// A playstatechanged intent without the isplaying extra is treated as not playing.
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

	/**
	 * Photo ids in grid order. It is null until a load returns a list, replaced only by a non-null
	 * result, and cleared and nulled by cleanUp.
	 */
	private ArrayList<Integer> mData;

	private class LoadPhotosTask extends
			AsyncTask<Boolean, Integer, Integer> {

		private ArrayList<Integer> mResult;

		@Override
		protected Integer doInBackground(Boolean... args) {
			DataStore ds = DataStore.getInstance(PhotosBrowser.this);
			
			// If DataStore returns no instance, mResult stays null and onPostExecute keeps the
			// previous mData.
			if (ds != null){
				mResult = ds.getPhotoList(PhotosBrowser.this);
			}
			// The returned value is not used; the result is passed back through mResult.
			return 0;
		}

		@Override
		protected void onPostExecute(Integer result) {
			Log.d(TAG, "Photos: Loading finished");
			// A result is dropped once the activity is finishing or the task has been cancelled by
			// a newer load or stopCurrentTask.
			if (isFinishing() || isCancelled()){
				return;
			}
			if (mResult != null) {
				mData = mResult;
			}
			if(mProgressDialog != null) mProgressDialog.cancel();
			invalidateView();
			
		}
	}
	
	private LoadPhotosTask mLoadPhotosTask = null;
	
	private ImageAdapter mImageAdapter = null;

	/**
	 * One object acts as the grid's adapter, item-click listener and scroll listener, so all three
	 * share mData and the window fields.
	 */
	private class ImageAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener, ViewTreeObserver.OnScrollChangedListener,
			AbsListView.OnScrollListener {
		private LayoutInflater mInflater;

		public ImageAdapter(Context context) {
			mInflater = LayoutInflater.from(context);

			mAsyncImageLoader = new PhotoAsyncImageLoader(this, context);
		}

		@Override
		public int getCount() {
			// A null list counts as empty, which is why onResume can call this before any load
			// finishes.
			return mData == null ? 0 : mData.size();
		}

		@Override
		public Object getItem(int position) {
			return mData.get(position);
		}

		@Override
		public long getItemId(int position) {
			// The id is just the position; the photo's own id comes from getItem.
			return position;
		}
		
		public void cleanUp(){
			if (mData != null){
				mData.clear();
				mData = null;
			}
		}

		/**
		 * Hands the current list and the visible window (firstVisibleItem, visibleItemCount) to
		 * the loader for thumbnail loading.
		 */
		private void invalidateData() {
			mAsyncImageLoader
					.execute(mData, firstVisibleItem, visibleItemCount);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// A recycled view is reused; a new one is inflated only when the grid supplies none.
			final View v = (null == convertView ? mInflater.inflate(
					R.layout.thumbnail_layout, null) : convertView);

			ImageView img = (ImageView) v.findViewById(R.id.thumbnail);
			img.setPadding(0, 0, 0, 0);
			img.setScaleType(ImageView.ScaleType.CENTER);
			
			// When the loader has no bitmap for this id yet, the default thumbnail is shown in its
			// place.
			Bitmap b = mAsyncImageLoader.getBitmapById(mData.get(position));
			if (b != null) {
				img.setImageBitmap(b);
			} else {
				img.setImageResource(R.drawable.default_thumbnail);
			}

			return v;
		}

		// Item Click at grid view
		@Override
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
			// currentIndex is updated before the empty-list check, so a tap on an empty grid still
			// changes it.
			currentIndex = pos;

			if (mData == null || mData.size() == 0) {
				return;
			}
			if (action == ACTION_PICKER){
				Intent data = new Intent();
				// The cast selects the Serializable overload of putExtra; the element type is
				// Integer, which is Serializable.
				data.putExtra(IMAGE_ID, (Serializable)mData.get(currentIndex));
				setResult(Activity.RESULT_OK, data);
				finish();
			}else{
				Intent phtView = new Intent(PhotosBrowser.this, PhotoView.class);
				phtView.putExtra(IMAGE_INDEX, currentIndex);
				// For an index past the end it logs an error and still starts PhotoView, with
				// IMAGE_INDEX set but no IMAGE_ID.
				if (currentIndex > mData.size() - 1){
					Log.e(TAG,"Image index/id is wrong>");
				}else{
					phtView.putExtra(IMAGE_ID, (Serializable)mData.get(currentIndex));
				}
				startActivity(phtView);
				
				// Each photo opened in browse mode is reported to DLPStatsManager.
				DLPStatsManager.getInstance(PhotosBrowser.this)
					.trackEvent("npv",1);
			}
		}

		// Scrolling of grid view
		@Override
		public void onScrollChanged() {
		}
		
		@Override
		public void onScroll(AbsListView view, int firstVisibleItem,
				int visibleItemCount, int totalItemCount) {
			// Callbacks from an empty grid are ignored. For example, a position of 40 restored
			// from the bundle survives the empty grid before loading and is still there for
			// setSelection.
			if (totalItemCount != 0) {
				PhotosBrowser.this.firstVisibleItem = firstVisibleItem;
				PhotosBrowser.this.visibleItemCount = visibleItemCount;
			}
		}

		@Override
		public void onScrollStateChanged(AbsListView view, int scrollState) {
			// When the scroll state changes, the loader gets the list and the last recorded window
			// so it can decide which thumbnails to load.
			mAsyncImageLoader.onScrollStateChanged(mData, scrollState,
					PhotosBrowser.this.firstVisibleItem,
					PhotosBrowser.this.visibleItemCount);
		}
	}
}
