/*
 * Shows the downloads held by DataStore as a list with per-row progress, status, priority and
 * controls, and turns menu and dialog choices into commands sent through DMUtils to the download
 * service. Three pieces of state go together under DMLock: dItems, a snapshot of the stored
 * downloads indexed by list position; viewHolders, which maps a position to the row holder drawn
 * there; and IdtoPositionMap, which maps a download id to its position. invalidateView reloads the
 * snapshot and empties both maps, and getView fills them again as rows are drawn. Status
 * broadcasts and a once-a-second handler then find rows by id and redraw them. The receiver lives
 * from onCreate to onDestroy, the service binding from onStart to onStop, and polling from
 * onResume to onPause.
 */
package com.altarel.streaming;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.photo.MediaViewer;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Fields it uses but does not declare, such as mMediaView, mTitleBar and launchIntentAction, come
 * from MediaViewer or its superclasses.
 */
public class DownloadManagerUI extends MediaViewer {
	private static String TAG = "RP-DownloadManagerUI";
	/**
	 * When the screen was launched with this action, onUserLeaveHint finishes it.
	 */
	private final String intentAction = "com.altarel.streaming.DMSERVICE";

	/**
	 * onCreate registers for all six actions; each broadcast carries the download id in the "id"
	 * extra.
	 */
	public static String DN_COMPLETED_ACTION = "com.altarel.RealPlayer.downloadcompleted";
	public static String DN_STARTED_ACTION = "com.altarel.RealPlayer.downloadstarted";
	public static String DN_FAILED_ACTION = "com.altarel.RealPlayer.downloadfailed";
	public static String DN_CANCELLED_ACTION = "com.altarel.RealPlayer.downloadcancelled";
	public static String DN_PAUSED_ACTION = "com.altarel.RealPlayer.downloadpaused";
	public static String DN_STOPPED_ACTION = "com.altarel.RealPlayer.downloadstopped";

	/**
	 * Keys of the mItemDetailInfo bundle, written by onItemClick and read back by
	 * updateDialogInfo.
	 */
	public final String DOWNLOAD_ATTR_ID = "id";
	public final String DOWNLOAD_ATTR_NAME = "name";
	public final String DOWNLOAD_ATTR_URL = "url";
	public final String DOWNLOAD_ATTR_PATH = "path";
	public final String DOWNLOAD_ATTR_PRIORITY = "priority";
	public final String DOWNLOAD_ATTR_STATUS = "status";

	/**
	 * Dialog ids for showDialog and onCreateDialog. They are a separate set from the context menu
	 * ids below, so the shared values 1 and 2 do not clash.
	 */
	final int CLEAR_DOWNLOADS = 1;
	final int ITEM_DETAILS = 2;

	DMListAdapter mListAdapter;
	/**
	 * Starts empty, so getCount returns 0 until the first invalidateView. invalidateView replaces
	 * the whole array, and a hard update replaces a single entry with a fresh DataStore copy.
	 */
	private Download[] dItems = new Download[0];
	Handler progressUpdater;

	/**
	 * Only rows drawn by getView since the last reload have entries. A position that has scrolled
	 * away, or whose holder was reused elsewhere, has no holder, and updates for it are skipped.
	 */
	Hashtable<Integer, ViewHolder> viewHolders = new Hashtable<Integer, ViewHolder>();
	Hashtable<Integer, Integer> IdtoPositionMap = new Hashtable<Integer, Integer>();
	
	/**
	 * Guards dItems and both maps. Each method that takes it calls notify before leaving,
	 * including on its early returns.
	 */
	Object DMLock = new Object();

	/**
	 * Attributes of the last clicked row. The bundle is saved with the instance state and restored
	 * in onCreate, so the details dialog can still be prepared after the activity is recreated.
	 */
	private Bundle mItemDetailInfo = null;
	private final String ITEM_DETAIL_INFO = "itemdetailinfo";

	final int START_DOWNLOAD = 1;
	final int PAUSE_DOWNLOAD = 2;
	final int CANCEL_DOWNLOAD = 3;
	final int REMOVE_DOWNLOAD = 4;
	final int RESET_DOWNLOAD = 5;
	final int AUTO_DOWNLOAD = 6;
	final int MANUAL_DOWNLOAD = 7;
	
	/**
	 * Cleared by invalidateView and set once getView has registered row 0, so that repeated layout
	 * requests for row 0 do not register it again.
	 */
	private boolean firstRowSet = false;

	/**
	 * onCreate() - sets up list view, adds action items to cntxt menu, and
	 * initializes progress bar update handler
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		Log.d(TAG, "onCreate()");
		super.onCreate(savedInstanceState);

		setContentView(R.layout.downloadmanager);

		// Restores the details bundle saved by onSaveInstanceState.
		if (savedInstanceState != null) {
			mItemDetailInfo = savedInstanceState.getBundle(ITEM_DETAIL_INFO);
		}

		mMediaView = (ListView) findViewById(R.id.MediaItemListView);
		// The adapter also serves as the list's click listener, which opens the details dialog.
		mListAdapter = new DMListAdapter(this);
		((ListView) mMediaView).setOnItemClickListener(mListAdapter);

		// Context menu
		registerForContextMenu(mMediaView);

		// Register for download command receiver
		IntentFilter dncFilter = new IntentFilter();
		dncFilter.addAction(DN_COMPLETED_ACTION);
		dncFilter.addAction(DN_STARTED_ACTION);
		dncFilter.addAction(DN_FAILED_ACTION);
		dncFilter.addAction(DN_CANCELLED_ACTION);
		dncFilter.addAction(DN_PAUSED_ACTION);
		dncFilter.addAction(DN_STOPPED_ACTION);
		// The receiver stays registered for the whole activity lifetime, so broadcasts that arrive
		// while paused still update the in-memory items.
		registerReceiver(downloadStatusReceiver, new IntentFilter(dncFilter));

		// periodic handler: 0 refreshes progress bars, 1 reloads the list
		progressUpdater = new Handler() {
			Runnable invalRunnable = new Runnable() {
				public void run() {
					invalidateView();
				}
			};
			Runnable pBarRunnable = new Runnable() {
				public void run() {
					updateProgressBars();
				}
			};

			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 0) {
					DownloadManagerUI.this.runOnUiThread(pBarRunnable);
				} else if (msg.what == 1) {
					DownloadManagerUI.this.runOnUiThread(invalRunnable);
				}
				progressUpdater.sendEmptyMessageDelayed(0, 1000);
			}
		};
		
		// initialize the data store now
		DataStore.getInstance(this);
		
		// Build.VERSION.SDK is the API level as a string, so it is parsed before the comparison.
		if (Integer.parseInt(Build.VERSION.SDK) >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
			// Show the menu button if the device has no hardware menu key
			if (!ViewConfiguration.get(this).hasPermanentMenuKey()) {
				showMenuButton();
			}
		}
	}
	
	/**
	 * Sets a row's status from a broadcast or a menu action and redraws it. A null position means
	 * the id has not been drawn since the last reload, and nothing happens. With hardUpdate, the
	 * entry is first replaced by the DataStore copy, even when the row has no holder. The given
	 * status then overrides the copy's status. Example: DN_STARTED for id 7 at position 2 re-reads
	 * item 7, marks it downloading, and its holder polls the service for live progress.
	 */
	private void updateDownloadStatus(int id, int status, boolean hardUpdate) {
		synchronized (DMLock) {			
			Integer position = IdtoPositionMap.get(id);
			if (position == null) {
				DMLock.notify();
				return;
			}

			ViewHolder vh = viewHolders.get(position);

			if (hardUpdate) {
				Download d = DataStore.getInstance().getDownloadItem(id);
				if (d != null) {
					dItems[position] = d;
					Log.i(TAG, "updateDownloadStatus: hardUpdate successful");
				}
			}
			if (vh == null) {
				Log.e(TAG, "updateDownloadStatus:viewholder with id:" + id
						+ " not found");
				DMLock.notify();
				return;
			}
			
			// The status is set on the in-memory item only; persistence is left to the service
			// side.
			dItems[position].setDownloadStatus(status);
			Log.v(TAG, "updateDownloadStatus:viewholder with id:" + id
					+ " updated with status:" + status);

			// completed
			if (status == Download.DN_STATUS_COMPLETE) {
				// A completed item is forced to 100 percent, so its bar is full even if the last
				// poll was lower.
				dItems[position].setProgress(100);
				dItems[position].setDownloaded();
			}
			// running
			if (status == Download.DN_STATUS_DOWNLOADING) {
				vh.updateProgress(position, id, true);
			} else {
				vh.updateProgress(position, id, false);
			}
			
			DMLock.notify();
		}
	}

	/**
	 * Redraws one row from the in-memory item, after optionally re-reading it from DataStore.
	 * Unlike updateDownloadStatus, the re-read happens only when the row has a holder, and the
	 * row's status is left as it is.
	 */
	private void updateDownloadItem(int id, boolean hardUpdate) {
		synchronized (DMLock) {
			Integer position = IdtoPositionMap.get(id);
			if (position == null) {
				DMLock.notify();
				return;
			}

			ViewHolder vh = viewHolders.get(position);
			if (vh == null) {
				Log.e(TAG, "updateDownloadItem:viewholder with id:" + id
						+ " not found");
				DMLock.notify();
				return;
			}

			if (hardUpdate) {
				Download d = DataStore.getInstance().getDownloadItem(id);
				if (d != null) {
					dItems[position] = d;
					Log.i(TAG, "updateDownloadItem: hardUpdate successful");
				}
			}
			vh.updateProgress(position, id, false);
			
			DMLock.notify();
		}
	}

	/**
	 * Runs once a second through the handler. It walks the registered holders and asks the service
	 * for progress only on rows whose stored status is downloading. All other rows keep what they
	 * last drew.
	 */
	private void updateProgressBars() {
		synchronized (DMLock) {

			Enumeration<Integer> positions = viewHolders.keys();
			while (positions.hasMoreElements()) {
				int pos = positions.nextElement();

				Download d = dItems[pos];
				// only running downloads need fresh progress
				if (d.getDownloadStatus() == Download.DN_STATUS_DOWNLOADING) {
					int id = d.getId();
					viewHolders.get(pos).updateProgress(pos, id, true);
				}
			}
			
			DMLock.notify();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		outState.putInt("highlightedItem",
				((ListView) mMediaView).getCheckedItemPosition());
		// Keeps the clicked item's details across recreation; the bundle may be null if no row was
		// clicked.
		outState.putBundle(ITEM_DETAIL_INFO, mItemDetailInfo);
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onStart() {
		super.onStart();

		mTitleBar.setTitle(R.string.dmgr);

		// binding to services
		if (!DMUtils.bindToDMService(this, mDMServiceConnection)) {
			Log.e(TAG, "Unable to bind to RealPlayer DownloadManager service");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.d(TAG, "onResume()");

		// Without an SD card the screen cannot work, so it removes the service's status
		// notification and closes.
		if (!IMPUtil.sdcardExists()) {
			((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
					.cancel(DownloadManagerService.DMSERVICE_STATUS);
			finish();
		} else {
			// background work fully asynchronous. refresh every so often
			invalidateView();
			// Reloads the list first, then starts the self-repeating progress poll.
			progressUpdater.sendEmptyMessage(0);
		}
	}

	@Override
	public void onPause() {
		Log.d(TAG, "onPause()");
		// Removing both codes stops the loop, and also drops a pending list reload posted by the
		// completed receiver.
		progressUpdater.removeMessages(0);
		progressUpdater.removeMessages(1);
		super.onPause();
	}

	@Override
	public void onStop() {
		Log.d(TAG, "onStop()");
		// Pairs with the bind in onStart.
		DMUtils.unbindFromDMService(this);
		super.onStop();
	}

	@Override
	public void onDestroy() {
		Log.d(TAG, "onDestroy()");
		unregisterReceiver(downloadStatusReceiver);
		unregisterForContextMenu(mMediaView);
		viewHolders.clear();
		IdtoPositionMap.clear();

		// stop the DM service only if there are no active downloads
		if (DMUtils.getNumActiveDownloads() == 0) {
			DMUtils.stopDMService(getApplicationContext());
		}

		super.onDestroy();
	}

	/**
	 * onUserLeaveHint() - called when user hits home or recents while download
	 * manager is launched from streaming service
	 */
	@Override
	public void onUserLeaveHint() {
		super.onUserLeaveHint();
		Log.d(TAG, "onUserLeaveHint");

		// Leaving is treated as closing only when the screen was opened with intentAction.
		if (launchIntentAction != null
				&& launchIntentAction.equals(intentAction))
			finish();
	}

	/**
	 * onCreateOptionsMenu() - creates menu items if needed
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.dmanager_menu, menu);
		return true;
	}

	/**
	 * onOptionsItemSelected() -
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, DMSettings.class));
			return true;
		case R.id.clearDownloads:
			showDialog(CLEAR_DOWNLOADS);
			return true;
		// Resets the cancelled and failed items in memory. notifyDataSetChanged then redraws the
		// visible rows through getView, which reads the reset items.
		case R.id.resetCancFailed:
			boolean dMgrUpdated = false;
			for (int i = 0; i < dItems.length; i++) {
				Download d = dItems[i];
				if (d.getDownloadStatus() == Download.DN_STATUS_CANCELLED
						|| d.getDownloadStatus() == Download.DN_STATUS_FAILED) {
					d.reset();
					dMgrUpdated = true;
				}
			}
			if (dMgrUpdated)
				mListAdapter.notifyDataSetChanged();
			return true;
		case R.id.resetStreamingOption:
			// Stores -1 under "streaming_pref", replacing any saved streaming choice.
			IMPUtil.setPref(this, "streaming_pref", -1L);
			return true;
		}
		return false;
	}

	/**
	 * onCreateContextMenu() - creates list context menu for list items
	 */
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		menu.clear();
		menu.setHeaderTitle(R.string.download_options);
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return;
		}

		// The entries depend on the row's status. Example: paused and manual gives Start, Cancel,
		// Auto and Remove; downloading gives Pause and Cancel; failed gives Start, Reset and
		// Remove; cancelled gives Reset and Remove; complete gives only Remove.
		int dn_status = dItems[info.position].getDownloadStatus();

		switch (dn_status) {
		case Download.DN_STATUS_NOT_STARTED:
		case Download.DN_STATUS_PAUSED:
		case Download.DN_STATUS_FAILED:
		case Download.DN_STATUS_STOPPED:
			menu.add(0, START_DOWNLOAD, 0, R.string.startDownload);
			break;
		case Download.DN_STATUS_DOWNLOADING:
			menu.add(0, PAUSE_DOWNLOAD, 0, R.string.pauseDownload);
			break;
		default:
			break;
		}

		if (dn_status == Download.DN_STATUS_CANCELLED || dn_status == Download.DN_STATUS_FAILED) {
			menu.add(0, RESET_DOWNLOAD, 0, R.string.resetDownload);
		} else {
			if (dn_status != Download.DN_STATUS_COMPLETE) {
				menu.add(0, CANCEL_DOWNLOAD, 0, R.string.cancelDownload);
				if (dn_status != Download.DN_STATUS_DOWNLOADING) {
					if (dItems[info.position].isAutoDownload()) {
						menu.add(0, MANUAL_DOWNLOAD, 0, R.string.manualDownload);
					} else {
						menu.add(0, AUTO_DOWNLOAD, 0, R.string.autoDownload);
					}
				}
			}
		}

		if (dn_status != Download.DN_STATUS_DOWNLOADING) {
			menu.add(0, REMOVE_DOWNLOAD, 0, R.string.removeDownload);
		}
	}

	/**
	 * onContextItemSelected() - handle select operations on the context menu
	 */
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo info;
		try {
			info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		} catch (ClassCastException e) {
			Log.e(TAG, "bad menuInfo", e);
			return false;
		}

		int position = info.position;
		// The id is read before the switch, because the remove branch reloads dItems.
		int id = dItems[position].getId();
		switch (item.getItemId()) {
		case START_DOWNLOAD:
			resumePauseClicked(true, position, null);
			break;
		case PAUSE_DOWNLOAD:
			resumePauseClicked(false, position, null);
			break;
		case CANCEL_DOWNLOAD:
			// The service is told first; the row's status is then forced to cancelled as the
			// comment below describes.
			DMUtils.cancelDownload(id);
			// a running download is updated from the view only, others are
			// re-read from the data store
			if (dItems[position].getDownloadStatus() == Download.DN_STATUS_DOWNLOADING) {
				updateDownloadStatus(id, Download.DN_STATUS_CANCELLED, false);
			} else {
				updateDownloadStatus(id, Download.DN_STATUS_CANCELLED, true);
			}
			break;
		case REMOVE_DOWNLOAD:
			// Removing shifts the positions of later items, so the whole list and both maps are
			// rebuilt instead of one row.
			DMUtils.removeDownload(id);
			invalidateView();
			break;
		case RESET_DOWNLOAD:
			// The item is reset in memory. The hard update then replaces it with the DataStore
			// copy when one exists, and redraws the row.
			dItems[position].reset();
			updateDownloadItem(id, true);
			break;
		case AUTO_DOWNLOAD:
			// The flag is set both in memory and through the service, and the row is redrawn from
			// memory so the auto or manual icon flips.
			dItems[position].setAutoDownload(true);
			DMUtils.setAutoDownload(id, true);
			updateDownloadItem(id, false);
			break;
		case MANUAL_DOWNLOAD:
			dItems[position].setAutoDownload(false);
			DMUtils.setAutoDownload(id, false);
			updateDownloadItem(id, false);
			break;
		}
		return false;
	}

	/**
	 * invalidateView() - re-reads from DataStore, and refreshes the retrieved
	 * data into the list view
	 */
	public void invalidateView() {
		// Runs under DMLock so that polling and broadcast updates never see the new array with
		// maps that still hold old positions.
		synchronized (DMLock) {
			firstRowSet = false;
			((ListView) mMediaView).setAdapter(null);
			
			dItems = DataStore.getInstance().getDownloadItems();
			viewHolders.clear();
			// Both maps are emptied because positions may now point to other items; reattaching
			// the adapter makes getView register the visible rows again.
			IdtoPositionMap.clear();
			
			((ListView) mMediaView).setAdapter(mListAdapter);
			DMLock.notify();
		}
	}

	/**
	 * Starts or pauses the download at a position. The row must already have a registered holder,
	 * otherwise the request is dropped. A manual start or pause also clears the item's
	 * auto-download flag, both in memory and through DMUtils.
	 */
	private void resumePauseClicked(boolean resume, int position, ViewHolder vh) {

		ViewHolder holder = viewHolders.get(position);
		if (holder == null) {
			Log.e(TAG, "resumePauseClicked: FATAL: vh not found");
			return;
		}

		int dID = dItems[position].getId();

		if (resume) {
			// If there is not enough space, only a toast is shown. If there is space, the stored
			// sd-card-full flag is cleared before anything else.
			if (DataStore.getInstance().checkStorageSpaceForDownloads(
					getApplicationContext())) {
				IMPUtil.setPref(this, DMUtils.PREF_SDCARD_FULL, false);

				/*
				 * if the num of active downloads is less than max download
				 * specified in settings
				 */
				int numDownload = DMUtils.getNumActiveDownloads();
				// The limit is stored as a string preference and defaults to "1". Example: with a
				// limit of "2" and two active downloads, nothing starts and the toast reads
				// dm_only + 2 + dm_allowed.
				int maxDownloadAllowed = Integer.parseInt(PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext())
						.getString("pref_dmgr_activeDownloads_key", "1"));
				if (numDownload < maxDownloadAllowed) {
					// update the download item changed in data store
					dItems[position].setDownloadStatus(Download.DN_STATUS_DOWNLOADING);

					// if previous status was auto-download, turn status off
					if (dItems[position].isAutoDownload()) {
						dItems[position].setAutoDownload(false);
						DMUtils.setAutoDownload(dID, false);
					}
					// The row is marked downloading in memory before the service is asked, so the
					// redraw below shows the running state at once.
					DMUtils.resumeDownload(this, dID);
					updateDownloadItem(dID, false);
					
				} else {
					Log.d(TAG, "resumePauseClicked: Not Starting the next download as numDownload:"
									+ numDownload);
					String only = getResources().getString(R.string.dm_only);
					String allowed = getResources()
							.getString(R.string.dm_allowed);
					Toast.makeText(this,
							only + maxDownloadAllowed + allowed,
							Toast.LENGTH_SHORT).show();
				}
			} else {
				String str = getResources().getString(R.string.sdcard_full);
				Toast.makeText(getApplicationContext(), str, Toast.LENGTH_SHORT)
						.show();
			}
		} else {

			// update the download item changed in data store
			dItems[position].setDownloadStatus(Download.DN_STATUS_PAUSED);

			// if previous status was auto-download, turn status off
			if (dItems[position].isAutoDownload()) {
				dItems[position].setAutoDownload(false);
				DMUtils.setAutoDownload(dID, false);
			}
			// The row is marked paused in memory before the service call, and then redrawn from
			// memory.
			DMUtils.pauseDownload(dID);
			updateDownloadItem(dID, false);
		}

	}

	/**
	 * Holds one row's views so that redraws skip findViewById. A holder can move between positions
	 * as the list recycles rows, and registerViewHolder keeps the map in step.
	 */
	private class ViewHolder {
		ImageView icon;
		TextView title;
		RatingBar priority;
		TextView dn_progress;
		TextView dn_status;
		ImageView resume;
		ImageView pause;
		ImageView completed;
		ProgressBar progressBar;
		ImageView autoDownload;
		ImageView manualDownload;

		/**
		 * With freshData, the progress and both texts come from the service, the icons and
		 * priority are left untouched, and the progress is written back to the in-memory item.
		 * Without it, everything is drawn from the in-memory item.
		 */
		public void updateProgress(int position, int id, boolean freshData) {

			if (freshData) {
				int progress = DMUtils.getDownloadProgress(id);
				
				progressBar.setProgress(progress);
				dItems[position].setProgress(progress);
				
				String downloadText = DMUtils.getDownloadProgressFormatted(id);
				dn_progress.setText(downloadText);
				
				downloadText = DMUtils.getDownloadStatusFormatted(id);
				dn_status.setText(downloadText);
				
				// The status text is compared with the literal "Unknown Status" before the row is
				// paused.
				dItems[position].setDownloaded();
				// the service no longer knows this download, so pause it
				if (downloadText.equals("Unknown Status")) {
					resumePauseClicked(false, position, null);
				}
			} else {
				// set pb progress
				progressBar.setProgress(dItems[position].getProgress());

				// set progress text
				String downloadText = dItems[position].getProgressFormatted();
				dn_progress.setText(downloadText);

				// set status text
				downloadText = dItems[position]
						.getStatusFormatted(DownloadManagerUI.this);
				dn_status.setText(downloadText);

				// set status button
				int status = dItems[position].getDownloadStatus();

				// set priority view
				priority.setRating(dItems[position].getPriority());

				// The view with id playDmgr is shown for running downloads, and pauseDmgr for not
				// started, paused, cancelled and failed ones. Statuses outside these cases leave
				// all three icons as they were.
				switch (status) {
				case Download.DN_STATUS_NOT_STARTED:
				case Download.DN_STATUS_PAUSED:
				case Download.DN_STATUS_CANCELLED:
				case Download.DN_STATUS_FAILED:
					pause.setVisibility(View.VISIBLE);
					completed.setVisibility(View.INVISIBLE);
					resume.setVisibility(View.INVISIBLE);
					break;
				case Download.DN_STATUS_COMPLETE:
					pause.setVisibility(View.INVISIBLE);
					resume.setVisibility(View.INVISIBLE);
					completed.setVisibility(View.VISIBLE);
					break;
				case Download.DN_STATUS_DOWNLOADING:
					resume.setVisibility(View.VISIBLE);
					completed.setVisibility(View.INVISIBLE);
					pause.setVisibility(View.INVISIBLE);
					break;
				}

				// Exactly one of the two mode icons is visible, chosen by the item's auto-download
				// flag.
				if (dItems[position].isAutoDownload()) {
					manualDownload.setVisibility(View.INVISIBLE);
					autoDownload.setVisibility(View.VISIBLE);
				} else {
					autoDownload.setVisibility(View.INVISIBLE);
					manualDownload.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	private class DMListAdapter extends BaseAdapter implements
			AdapterView.OnItemClickListener {

		private LayoutInflater mInflater;

		public DMListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		/**
		 * getCount() - return the count of the list items in the data
		 */
		public int getCount() {
			// The null check guards getCount; the other adapter methods index dItems directly.
			return (dItems == null) ? 0 : dItems.length;
		}

		/**
		 * getItem() - return the item at particular position
		 */
		public Object getItem(int pos) {
			return dItems[pos];
		}

		/**
		 * getItemId() - return the position as the itemId
		 */
		public long getItemId(int pos) {
			// Ids are positions, so they change whenever the list is reloaded.
			return (long) pos;
		}

		/**
		 * getView() - used as a factory method for list view item ( row ). This
		 * method creates a reference for the ViewHolder that saves
		 * findViewById() calls for the list item components
		 */
		public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder vh;
			boolean isNewViewHolder = false;
			if (convertView == null) {
				// A new row is inflated only when the list offers no view to reuse; a reused view
				// carries its holder as its tag.
				convertView = mInflater.inflate(R.layout.dmitem, null);

				vh = new ViewHolder();

				// set appropriate references
				vh.icon = (ImageView) convertView.findViewById(R.id.icon);
				vh.title = (TextView) convertView.findViewById(R.id.title);
				vh.priority = (RatingBar) convertView.findViewById(R.id.priority);
				vh.dn_progress = (TextView) convertView.findViewById(R.id.dn_progress);
				vh.dn_status = (TextView) convertView.findViewById(R.id.dn_status);
				vh.resume = (ImageView) convertView.findViewById(R.id.playDmgr);
				vh.pause = (ImageView) convertView.findViewById(R.id.pauseDmgr);
				vh.completed = (ImageView) convertView.findViewById(R.id.completedDmgr);
				vh.progressBar = (ProgressBar) convertView.findViewById(R.id.TimeSeekBar);
				vh.autoDownload = (ImageView) convertView.findViewById(R.id.autoDownload);
				vh.manualDownload = (ImageView) convertView.findViewById(R.id.manualDownload);
				
				convertView.setTag(vh);
				isNewViewHolder = true;
			} else {
				vh = (ViewHolder) convertView.getTag();
			}

			/*
			 * record the adapter generated view holder by position so we can
			 * refresh the view when progress or status gets updated, and
			 * record the position keyed by the download item ID.
			 */
			if (position == 0) {
				// ListView may ask for row 0 several times per layout, for example to measure it.
				// A new holder registers row 0 only on the first call after each invalidateView; a
				// recycled holder, or a row 0 left without one, registers it again.
				if (!firstRowSet || !isNewViewHolder || !viewHolders.containsKey(position)) {

					// row 0 is registered for this refresh
					firstRowSet = true;

					// The holder is stored for this position and dropped from any position it
					// showed before it was recycled.
					registerViewHolder(position, vh);
					IdtoPositionMap.put(dItems[position].getId(), position);
				}
			} else {
				// Every other row is registered on every call, so a scrolled-in row always
				// replaces whatever held its position.
				registerViewHolder(position, vh);
				IdtoPositionMap.put(dItems[position].getId(), position);
			}

			// fill the title data
			vh.title.setText(dItems[position].getName());

			// update download info (progress, download status, buttons)
			vh.updateProgress(position, dItems[position].getId(), false);

			// type 1 is a song, type 2 a video
			if (dItems[position].getType() == Download.MEDIA_AUDIO) {
				vh.icon.setImageResource(R.drawable.missing_song);
			} else if (dItems[position].getType() == Download.MEDIA_VIDEO) {
				vh.icon.setImageResource(R.drawable.missing_video);
			}

			// reset view, in case we're recycling
			convertView.setBackgroundResource(R.drawable.video_list_item_background);
			return convertView;
		}

		/**
		 * onItemClick() - shows the details dialog for the clicked item
		 */
		public void onItemClick(AdapterView<?> parent, View view, int pos,
				long id) {
			// One bundle is reused for every click and filled with a snapshot of the item, which
			// the dialog reads later.
			if (mItemDetailInfo == null) {
				mItemDetailInfo = new Bundle();
			} else {
				mItemDetailInfo.clear();
			}

			mItemDetailInfo.putInt(DOWNLOAD_ATTR_ID, dItems[pos].getId());

			mItemDetailInfo.putString(DOWNLOAD_ATTR_NAME, dItems[pos].getName());
			mItemDetailInfo.putString(DOWNLOAD_ATTR_URL, dItems[pos].getUrl());
			mItemDetailInfo
					.putString(DOWNLOAD_ATTR_PATH, dItems[pos].getPath());
			mItemDetailInfo.putInt(DOWNLOAD_ATTR_PRIORITY,
					dItems[pos].getPriority());
			mItemDetailInfo.putInt(DOWNLOAD_ATTR_STATUS,
					dItems[pos].getDownloadStatus());

			// The managed dialog is built once per id, so its contents are filled in
			// onPrepareDialog each time it is shown.
			showDialog(ITEM_DETAILS);
		}
	}

	/**
	 * onPrepareDialog() - does any last minute updates
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		// Only the details dialog needs fresh contents; the clear dialog keeps its checkbox state
		// between showings.
		case ITEM_DETAILS:
			updateDialogInfo(dialog);
			break;
		}
	}

	/**
	 * onCreateDialog() - creates the clear-downloads and item-details dialogs
	 */
	@Override
	public Dialog onCreateDialog(int id) {
		AlertDialog alertDialog = null;
		LayoutInflater factory = LayoutInflater.from(this);
		switch (id) {
		case CLEAR_DOWNLOADS: {
			View clearDialogView = factory.inflate(
					R.layout.cleardownloads_dialog, null);
			final CheckBox clearCompleted = (CheckBox) clearDialogView
					.findViewById(R.id.clearCompleted);
			final CheckBox clearCancelled = (CheckBox) clearDialogView
					.findViewById(R.id.clearCancelled);
			final CheckBox clearFailed = (CheckBox) clearDialogView
					.findViewById(R.id.clearFailed);
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(
							getResources().getString(R.string.clear_downloads))
					.setView(clearDialogView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									boolean checkCompleted = clearCompleted
											.isChecked();
									boolean checkCancelled = clearCancelled
											.isChecked();
									boolean checkFailed = clearFailed
											.isChecked();

									// With no box checked, OK does nothing. Otherwise the chosen
									// groups are deleted through DMUtils and the list is reloaded,
									// because positions shift.
									if (checkCompleted || checkCancelled
											|| checkFailed) {
										DMUtils.deleteDownloads(checkCompleted,
												checkCancelled, checkFailed);
										invalidateView();
									}
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		}

		case ITEM_DETAILS: {
			View itemDialogView = factory.inflate(R.layout.itemdetails_dialog,
					null);
			alertDialog = new AlertDialog.Builder(this)
					.setTitle(R.string.dmgr)
					.setView(itemDialogView)
					.setPositiveButton(R.string.ok,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).create();
			break;
		}
		}
		return alertDialog;
	}

	/**
	 * updateDialogInfo() - fills dialog information with currently selected
	 * item. This method is called before dialog is presented in the
	 * onPrepare(Dialog) call
	 */
	private void updateDialogInfo(Dialog dialog) {
		TextView itemUrlView = (TextView) dialog.findViewById(R.id.itemUrl);
		TextView itemPathView = (TextView) dialog.findViewById(R.id.itemPath);
		RatingBar itemPriority = (RatingBar) dialog
				.findViewById(R.id.itemPriority);

		// The item name is shown as the dialog title.
		dialog.setTitle(mItemDetailInfo.getString(DOWNLOAD_ATTR_NAME));
		itemUrlView.setText(mItemDetailInfo.getString(DOWNLOAD_ATTR_URL));
		itemPathView.setText(mItemDetailInfo.getString(DOWNLOAD_ATTR_PATH));
		itemPriority.setRating(mItemDetailInfo.getInt(DOWNLOAD_ATTR_PRIORITY));
		// A step of 1 keeps ratings whole, so the cast below loses nothing; for example, 3.0
		// becomes 3.
		itemPriority.setStepSize(1);

		// dont modify the priority when downloading or completed
		int status = mItemDetailInfo.getInt(DOWNLOAD_ATTR_STATUS);
		// A running or completed item's priority is shown but cannot be edited.
		if (status == Download.DN_STATUS_DOWNLOADING || status == Download.DN_STATUS_COMPLETE) {
			itemPriority.setEnabled(false);
		} else {
			itemPriority.setEnabled(true);
		}

		// update the item via priority bar
		final int dID = mItemDetailInfo.getInt(DOWNLOAD_ATTR_ID);
		itemPriority
				.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
					public void onRatingChanged(RatingBar ratingBar,
							float rating, boolean fromUser) {
						// setRating above calls any listener left from an earlier showing with
						// fromUser false, so only a user's touch writes a priority.
						if (fromUser == true) {
							int rat = (int) rating;
							Log.i(TAG, "onPrepareDialog: id:" + dID
									+ ", rating:" + rat);
							// The new priority is written to DataStore first; the hard update then
							// re-reads the item, so the row's stars match.
							DataStore.getInstance().updateDownloadPriority(dID,
									rat);
							updateDownloadItem(dID, true);
						}
					}
				});
	}

	/**
	 * onSDCardUnmounted() - Overrides MediaViewer.onSDCardUnmounted()
	 */
	protected void onSDCardUnmounted() {
		((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
				.cancel(DownloadManagerService.DMSERVICE_STATUS);
		finish();
		super.onSDCardUnmounted();
	}

	/**
	 * downloadStatusReceiver() - Broadcast receiver for DNC updates
	 */
	private BroadcastReceiver downloadStatusReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts are ignored while there is no SD card.
			if (true == IMPUtil.sdcardExists()) {

				String action = intent.getAction();
				// A missing id becomes -1, which matches no entry in IdtoPositionMap, so the
				// update methods return without doing anything.
				int id = intent.getIntExtra("id", -1);

				if (action.equals(DN_COMPLETED_ACTION)) {
					Log.v(TAG, "downloadStatusReceiver:DN_COMPLETED_ACTION:id:"
							+ id);
					boolean clearCompleted = PreferenceManager
							.getDefaultSharedPreferences(getApplicationContext())
							.getBoolean("pref_dmgr_clearCompleted_key", false);
					// When completed items are cleared automatically, the list is reloaded now and
					// again a second later through handler code 1, which also keeps polling going.
					if (clearCompleted) {
						invalidateView();
						progressUpdater.sendEmptyMessageDelayed(1, 1000);
					} else {
						updateDownloadStatus(id, Download.DN_STATUS_COMPLETE, true);
					}

				} else if (action.equals(DN_FAILED_ACTION)) {
					Log.v(TAG, "downloadStatusReceiver:DN_FAILED_ACTION:id:"
							+ id);
					// Failed, paused, cancelled and stopped items are all re-read from DataStore,
					// because the stored item holds their new status.
					updateDownloadItem(id, true);
					
				} else if (action.equals(DN_PAUSED_ACTION)) {
					Log.v(TAG, "downloadStatusReceiver:DN_PAUSED_ACTION:id:"
							+ id);
					updateDownloadItem(id, true);
					
				} else if (action.equals(DN_CANCELLED_ACTION)) {
					Log.v(TAG, "downloadStatusReceiver:DN_CANCELLED_ACTION:id:"
							+ id);
					updateDownloadItem(id, true);
					
				} else if (action.equals(DN_STARTED_ACTION)) {
					Log.v(TAG, "downloadStatusReceiver:DN_STARTED_ACTION:id:"
							+ id);
					updateDownloadStatus(id, Download.DN_STATUS_DOWNLOADING, true);
					
				} else if (action.equals(DN_STOPPED_ACTION)) {
					updateDownloadItem(id, true);
				}
			}
		}
	};

	/**
	 * handles binding to the DownloadManager service; stores the service
	 * interface used to send commands at a later time
	 */
	protected ServiceConnection mDMServiceConnection = new ServiceConnection() {
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Only the first connection sets the shared static interface; later ones keep it.
			if (DMUtils.sDMService == null) {
				DMUtils.sDMService = IDownloadManagerService.Stub
						.asInterface(service);
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			// no-op
		}
	};

	/**
	 * A recycled holder may still be mapped to the position it showed before. Every such entry is
	 * removed before the holder is stored under its new position. Example: a holder moved from row
	 * 3 to row 12 leaves no entry at 3, so an update for row 3's id logs that no holder was found
	 * and stops.
	 */
	private void registerViewHolder(int position, ViewHolder vh) {
		// Each call to remove on the values collection drops at most one entry, so the loop
		// repeats until none is left.
		while (viewHolders.values().remove(vh)) {
		}
		viewHolders.put(position, vh);
	}

	private void showMenuButton() {
		Button menuButton = (Button) findViewById(R.id.btn_menu);
		// The button is set up only when the layout contains it.
		if (menuButton != null) {
			menuButton.setVisibility(View.VISIBLE);
			menuButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openOptionsMenu();
				}
			});
		}
	}
}
