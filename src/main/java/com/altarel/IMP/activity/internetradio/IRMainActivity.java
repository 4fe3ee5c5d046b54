/*
 * Hosts the internet radio tab. It loads the service's category list in a background task behind a
 * progress dialog, then rebuilds the view stack around an IRMainView that reads the loaded items.
 * When there is no network it shows a message view instead. Public static flags (mLoggedIn,
 * mSlackerPlus, mRefresh, mRefreshTop, mUpsell) are shared with IRLogin and the other radio
 * screens. onResume and popViewStack read these flags to decide whether to reload or show the
 * upsell view.
 */
package com.altarel.IMP.activity.internetradio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.NoSDCardView;
import com.altarel.IMP.activity.core.IMPTabActivity;
import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.IMP.adapter.CommonIRListAdapter;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.IMP.slacker.SlackerStationTree;
import com.altarel.RealPlayer.R;
import com.altarel.widget.RealAlertDialog;

import java.util.HashMap;
import java.util.List;

public class IRMainActivity extends IMPTabActivity {

	public static final String LOGTAG = "RP-Slacker";
	/**
	 * Static, so these flags outlive any one activity instance and can be set from other screens
	 * and static helpers.
	 */
	public static boolean mLoggedIn = false;
	public static boolean mSlackerPlus = false;
	public static boolean mRefresh = false;
	public static boolean mRefreshTop = false;
	public static boolean mUpsell = false;
	/**
	 * Set by LoadSlackerTask on every completion, even a failed one, in which case it may be null.
	 * IRMainView only builds its adapter when this is non-null.
	 */
	List<CommonIRListAdapter.CommonListItem> internet_radio_items = null;
	private LoadSlackerTask mLoadSlackerTask = null;
	private ProgressDialog mProgressDialog = null;
	final String INDEX_NAME = "index";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mProgressDialog = new ProgressDialog(this);
		mProgressDialog.setMessage("Loading Slacker stations....");
		mProgressDialog.setIndeterminate(true);
		mProgressDialog.setCancelable(true);

		if (isNetworkConnected()) {
			refresh();
		} else {
			noNetwork();
		}

		setTitleBar(R.string.internetRadio_title,
				R.drawable.internet_radio_slacker_header_logo);

		if (!MediaUtils.isActive()) {
			Log.d(LOGTAG, "Service not bound yet, try to bind it...");
			if (!MediaUtils.bindToMusicService(this))
				Log.e(LOGTAG, "Unable to bind to IMP service");
		}
	}

	private void noNetwork() {
		View view = new NoSDCardView(this, String.valueOf(getText(
				R.string.please_connect_to_the_network_or_wifi)));
		setTitleBar(R.string.internetRadio_title);
		restartViewStack(view);
	}

	/**
	 * Clears mRefreshTop as well, so popping back from the upsell view to the top view does not
	 * also start a reload.
	 */
	private void upsell() {
		mUpsell = false;
		mRefreshTop = false;
		pushViewStack(new IRUpsell(this));
	}

	@Override
	protected void onNetworkConnected() {
		super.onNetworkConnected();
		refresh();
	}

	@Override
	protected void onNetworkDisconnected() {
		super.onNetworkDisconnected();
		noNetwork();
	}

	@Override
	protected void onResume() {
		super.onResume();

		checkNetworkConnectivityWithChangeActions();

		// A pending upsell is dropped once the user is signed in. Otherwise an upsell wins over a
		// reload. A reload happens when mRefresh is set, or when mRefreshTop is set while the
		// first view (mCurrentView 0) is showing.
		if (isNetworkConnected()) {
			if (mUpsell && mLoggedIn) {
				mUpsell = false;
			}
			if (mUpsell) {
				upsell();
			} else if (mRefresh || (mCurrentView == 0 && mRefreshTop)) {
				refresh();
			}
		}
	}

	@Override
	protected void onDestroy() {
		// Stops the load before the dialog goes away; onPostExecute also checks isCancelled and
		// isFinishing before touching the UI.
		if (mLoadSlackerTask != null)
			mLoadSlackerTask.cancel(true);

		MediaUtils.unbindFromMusicService(this);

		if (mProgressDialog != null) {
			mProgressDialog.cancel();
		}

		super.onDestroy();
	}

	public void pushViewStack(int view) {
		pushViewStack(view, null);
	}

	/**
	 * IR_SPECIAL_CATEGORY needs params holding an Integer under INDEX_NAME, so the one-argument
	 * overload, which passes null, must not be used with it. Unknown view ids are ignored.
	 */
	public void pushViewStack(int view, HashMap<String, Object> params) {
		switch (view) {
		case IR_MAIN_CATEGORIES:
			pushViewStack(new IRMainView(this));
			break;
		case IR_SPECIAL_CATEGORY:
			pushViewStack(new IRSpecialCategoryView(
					(Integer) params.get(INDEX_NAME), this));
			break;
		case IR_GENRES:
			pushViewStack(new IRGenresView(this));
			break;
		default:
			break;
		}
	}

	@Override
	public void popViewStack() {
		super.popViewStack();

		// Returning to the first view after playback started (launchPlayer sets mRefreshTop)
		// reloads the categories.
		if (mCurrentView == 0 && mRefreshTop)
			refresh();
	}

	/**
	 * Both flags are cleared before the load starts; a failed load sets mRefresh again. Each call
	 * starts a new task and keeps only the latest one for cancellation.
	 */
	private void refresh() {
		mRefresh = false;
		mRefreshTop = false;
		Log.d(LOGTAG, "SLACKER: Refreshing Slacker stations...");
		mProgressDialog.show();
		mLoadSlackerTask = new LoadSlackerTask();
		mLoadSlackerTask.execute();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.ir_settings, menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.upgrade);
		// Hides the upgrade entry for accounts already flagged as a paid subscription.
		item.setVisible(!mSlackerPlus);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.settings:
			startActivity(new Intent(this, IRSettings.class));
			return true;
		case R.id.upgrade:
			upgrade(this);
			return true;
		case R.id.refresh:
			refresh();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		ViewAnimatorChild view = getCurrentView();
		return view.onContextItemSelected(item);
	}

	public static void launchPlayer(Context context,
			SlackerStationTree.SlackerStation station) {
		Intent intent = new Intent(context, IRMediaPlayer.class);
		intent.putExtra("com.altarel.RealPlayer", true);
		intent.putExtra("station_id", station.sid);
		intent.putExtra("category_name", station.name.toString());
		// FLAG_ACTIVITY_NEW_TASK lets a context that is not an Activity start the player.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
		mRefreshTop = true;
	}

	public static void upgrade(final Context ctx) {
		// Signed-in users go straight to the upgrade screen. Others get a dialog offering sign-in
		// or a new account, and Cancel does nothing.
		if (mLoggedIn) {
			ctx.startActivity(new Intent(ctx, IRUpgrade.class));
		} else {
			new RealAlertDialog.Builder(ctx)
					.setTitle("Please Sign In")
					.setMessage(
							"In order to upgrade you must sign in or create an account for Slacker Radio.")
					.setIcon(android.R.drawable.stat_sys_warning)
					.setPositiveButton(R.string.sign_in,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ctx.startActivity(new Intent(ctx,
											IRLogin.class));
								}
							})
					.setNeutralButton(R.string.new_account,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									ctx.startActivity(new Intent(ctx,
											IRNewAccount.class));
								}
							})
					.setNegativeButton(R.string.cancel,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
								}
							}).show();
		}
	}

	private class LoadSlackerTask extends AsyncTask<Boolean, Integer, Integer> {

		private List<CommonIRListAdapter.CommonListItem> mItems = null;

		@Override
		protected Integer doInBackground(Boolean... params) {
			// Status 0 means success. It becomes -1 when there is no SlackerIMP object, the
			// refresh fails, or the list has at most one item; for example, a one-entry list
			// yields -1.
			int status = 0;

			SlackerIMP slacker = SlackerIMP.getObj();
			// The task's list starts null so a failed refresh leaves null instead of the previous
			// stations.
			mItems = null;

			if (slacker != null && slacker.refreshCategories(true))
				mItems = slacker.getCategories();

			if (slacker == null || mItems == null
					|| mItems.size() <= 1)
				status = -1;

			return new Integer(status);
		}

		@Override
		protected void onPostExecute(Integer status) {
			Log.d(LOGTAG, "SLACKER: Finished refreshing stations...");
			internet_radio_items = mItems;

			if (mProgressDialog != null)
				mProgressDialog.cancel();

			// When the task was cancelled or the activity is finishing, no dialog or view is
			// shown; only mRefresh is set so the next onResume reloads.
			if (!isCancelled() && !IRMainActivity.this.isFinishing()) {
				if (status.intValue() != 0) {
					// report the failure
					new RealAlertDialog.Builder(IRMainActivity.this)
							.setTitle("Slacker Initialization Error")
							.setMessage("Could not get Slacker stations.")
							.setIcon(android.R.drawable.stat_sys_warning)
							.setPositiveButton(R.string.retry,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
											// Retry re-initialises SlackerIMP before loading
											// again.
											SlackerIMP.initSlackerIMP(
													IRMainActivity.this, true);
											refresh();
										}
									})
							.setNegativeButton(R.string.cancel,
									new DialogInterface.OnClickListener() {
										public void onClick(
												DialogInterface dialog,
												int which) {
										}
									}).show();
				} else {
					restartViewStack(new IRMainView(IRMainActivity.this));
					setTitleBar(R.string.internetRadio_title,
							R.drawable.internet_radio_slacker_header_logo);
				}

				// On failure the list may be null; the status test comes first, so isEmpty is only
				// reached after a successful load.
				if (status.intValue() != 0
						|| internet_radio_items.isEmpty()) {
					// refresh next time
					Log.e(LOGTAG, "SLACKER:Loading stations failed.");
					mRefresh = true;
				}
			} else {
				Log.w(LOGTAG, "SLACKER: Finished refreshing stations, but the task "
						+ "has been cancelled, see ya.");
				mRefresh = true;
			}
		}
	}

}
