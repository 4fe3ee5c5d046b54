package com.altarel.IMP.slacker;

import android.content.Context;
import android.os.AsyncTask;
import android.os.SystemClock;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.activity.internetradio.IRMainActivity;
import com.altarel.IMP.adapter.CommonIRListAdapter;
import com.altarel.IMP.adapter.CommonListAdapter;
import com.altarel.RealPlayer.R;
import com.altarel.util.DownloadUtils;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * This is the main class for the IMP implementer for the Slacker 
 * free online radio station provider (http://www.slacker.com/) 
 */

public class SlackerIMP {
	private static final String TAG = "SlackerIMP";

	//////////////////////////////////////////////////////////////////////////////////
	// Handle for IMP singleton
	private static SlackerIMP globalSlackerIMP = null;
	//////////////////////////////////////////////////////////////////////////////////

	//Context
	private Context mContext;

	//////////////////////////////////////////////////////////////////////////////////
	// Track login/initialization behavior.

	private SlackerInitTask mSlackerInitTask = null;
	private boolean mInitialized = false;

	///////////////////////////////////////////////////////////////////////////////////
	// Track login info

	private static final String PREF_EMAIL = "email_address";
	private static final String PREF_PSWD = "slacker_pswd";

	private static String email = null;
	private static String pswd = null;

	/**
	 * Cache directory for station images; set from the context in initSlackerIMP().
	 */
	public static String mCacheDir = "/data/data/com.altarel.IMP/cache";

	/**
	Interface to the slacker backend
	*/
	public SlackerHttpClient httpClient;
	
	/**
	* PUBLIC METHODS
	**/

	/**
	* Construct IMP.
	* @param ctx input: application context.
	*/
	public SlackerIMP(Context ctx) {
		// Construct the web service wrapper
		mContext = ctx;
		Log.d(TAG, "SLACKER: Initializing http client.");
		httpClient = new SlackerHttpClient();
		// Set authentication credentials on http client if available
		email = IMPUtil.getPref(ctx, PREF_EMAIL, null);
		pswd = IMPUtil.getPref(ctx, PREF_PSWD, null);
		mInitialized = false;
		initInBackround();
	}
	
	///////////////////////////////////////////////////////////////////////////////////

	/**
	Init SlackerIMP instance.
	*/
	public static void initSlackerIMP(Context context, boolean bForceInit) {
		Log.d(TAG, "SLACKER: initSlackerIMP");
		if (context != null && context.getCacheDir() != null) {
			mCacheDir = context.getCacheDir().getAbsolutePath();
		}
		// Create the SlackerIMP singleton if it hasn't been created already
		if(bForceInit || globalSlackerIMP == null) {
			// Need to stop any running login first!
			if (globalSlackerIMP != null) globalSlackerIMP.stopLogin();
			// Create session
			globalSlackerIMP = new SlackerIMP(context.getApplicationContext());
		} 
	}
	
	public static void releaseSlackerIMP() {
		Log.d(TAG, "SLACKER: releaseSlackerIMP");
		if (globalSlackerIMP != null) {
			if (!globalSlackerIMP.mInitialized && 
				!IRMainActivity.mLoggedIn) {
				Log.e(TAG, "SLACKER: releaseSlackerIMP killing login");
				globalSlackerIMP.stopLogin();
				globalSlackerIMP = null;
			}
		}
	}

	public static boolean isInitialized() {
		return (globalSlackerIMP != null && globalSlackerIMP.mInitialized);
	}

	/**
	Return single instance of SlackerIMP, waiting until it is
	initialized, its init task has finished, or the wait times out
	(whichever comes first.)
	*/
	public static SlackerIMP getObj() {
		int waitTime = 0;

		// Poll every 150 ms, for at most 11 seconds
		while (globalSlackerIMP != null && 
			   waitTime < 11000 &&
			   !globalSlackerIMP.mInitialized &&
			   globalSlackerIMP.mSlackerInitTask.getStatus() != 
			   AsyncTask.Status.FINISHED) {
			SystemClock.sleep(150L);
			waitTime += 150;
		}

		if (globalSlackerIMP != null) {
			Log.d(TAG, "SLACKER: getObj. mLoggedIn="+IRMainActivity.mLoggedIn + 
				  " mInitialized="+globalSlackerIMP.mInitialized+" waitTime="+waitTime);

			if (waitTime >= 11000 || !globalSlackerIMP.mInitialized) {
				Log.e(TAG, "SLACKER: failed to login, initialization failed.");
			}
		}
		else {
			Log.e(TAG, "SLACKER: getObj. globalSlackerIMP is null ");
		}
		return globalSlackerIMP;
	}

	/**
	Return the http client of the singleton, waiting for its
	initialization as getObj() does.
	*/
	public static SlackerHttpClient getHttpClient() {
		Log.d(TAG, "SLACKER: getHttpClient glob="+globalSlackerIMP);
		SlackerIMP obj = getObj();
		return (obj != null) ? obj.httpClient : null;
	}

	/**
	 * Stop login process.
	 */
	public void stopLogin() {
		if(mSlackerInitTask != null) {
			mSlackerInitTask.cancel(true);
		}
	}

	////////////////////////////////////////////////////////////////////////////////
	// PRIVATE MEMBERS

	//async init
	private void initInBackround() {
		// Run on seperate thread as this may do network I/O
		mSlackerInitTask = new SlackerInitTask();
		mSlackerInitTask.execute();
	}

	private class SlackerInitTask extends AsyncTask<Boolean,Integer,Boolean> {
		protected Boolean doInBackground(Boolean ... parameters) {
			Log.d(TAG, "SLACKER: Started SlackerInitTask...");
			
			boolean bOk = true;
			// Log in with the stored credentials if present
			if(email != null && pswd != null && email.length() > 0 && pswd.length() > 0) {
				httpClient.login(email, pswd);
			}

			if (!IRMainActivity.mLoggedIn) {
				// Ensure anonymous credentials are available
				if (!httpClient.setCredential(null)) {
					Log.e(TAG, "SLACKER: Problem setting anonymous credentials, slacker must be down.");
					bOk = false;
				}
			}
			return new Boolean(bOk);
		}

	     protected void onPostExecute(Boolean status) {
	    	 mInitialized = status.booleanValue();
	    	 Log.d(TAG, "SLACKER: Finished SlackerInitTask...mInitialized="+mInitialized);
	    	 Log.d(TAG, "SLACKER: Completed initializing http client. LOGGED IN? "+IRMainActivity.mLoggedIn);
	    	 // Fetch subscription info for a logged-in user
	    	 if (IRMainActivity.mLoggedIn) {
	    		 new SubscriptionInfoTask().execute();
	    	 }
	     }
	 }

	private class SubscriptionInfoTask extends AsyncTask<String,Integer,Object> {
		protected Object doInBackground(String ... parameters) {
			return httpClient.subscriptionInfo(mContext);
		}

	     protected void onPostExecute(Object result) {
	    	 Log.d(TAG, "SLACKER: Finished getting subscription info...");
	     }
	}

	////////////////////////////////////////////////////////////////////////////
	// PUBLIC ACCESSOR METHODS

	public static void setEmail(Context ctx, String email_address) {
		email = email_address;
		IMPUtil.setPref(ctx, PREF_EMAIL, email);
	}

	public static void setPassword(Context ctx, String password) {
		pswd = password;
		IMPUtil.setPref(ctx, PREF_PSWD, pswd);
	}

	public static String getEmail() {
		return email;
	}

	////////////////////////////////////////////////////////
	// CATEGORIES

	/**
	Get all the categories
	*/
	public boolean refreshCategories(boolean bForceRefresh) {
		Log.i(TAG, "SLACKER: refreshCategories force="+bForceRefresh);
		if(bForceRefresh || tree == null) {
			tree = null;
			// No tree, so we must attempt to acquire
			// the main/special categories.
			if (mInitialized) {
				String[] listSids = mContext.getResources().
					getStringArray(R.array.internet_radio_main_category_sids);
				tree =
					new SlackerStationTree(httpClient,
										   new ArrayList<String>(Arrays.asList(listSids)));
				if(tree != null) {
					tree.Acquire();
				} 
			}
			else {
				Log.e(TAG, "SlackerIMP could not be initialized, refresh failed.");
			}
		}			 
		Log.i(TAG, "SLACKER: refreshCategories ok="+(tree != null));
		return (tree != null);
	}

	
	SlackerStationTree tree;
	public SlackerStationTree getStationTree() {
		return tree;
	}
	
	/**
	Return a list of categories to match the
	sids passed to refreshCategories() which
	provided a tree of categories.
	*/
	public ArrayList<CommonIRListAdapter.CommonListItem> getCategories() {
		ArrayList<CommonIRListAdapter.CommonListItem> result = new ArrayList<CommonIRListAdapter.CommonListItem>();
		for(int i = 0;tree != null && i < tree.specialCategories.size();i++) {
			SlackerStationTree.SlackerCategory cat = tree.specialCategories.get(i);
			result.add(new CommonIRListAdapter.CommonListItem(cat.name, 0, String.valueOf(cat.stations.size())));
		}
		// The genre category always comes at the end.
		result.add(new CommonIRListAdapter.CommonListItem(mContext.getResources().getString(R.string.internet_radio_genres), 0, null));
		return result;
	}
	
	////////////////////////////////////////////////////////
	// GENRES

	/**
	Get all the genres
	*/
	public ArrayList<CommonIRListAdapter.CommonListItem> getGenres() {
		ArrayList<CommonIRListAdapter.CommonListItem> result = new ArrayList<CommonIRListAdapter.CommonListItem>();
		for(int i = 0;i < tree.categories.size();i++) {
			SlackerStationTree.SlackerCategory cat = tree.categories.get(i);
			result.add(new CommonIRListAdapter.CommonListItem(cat.name, null, "("+cat.stations.size()+")"));
		}		
		return result;
	}
	
	////////////////////////////////////////////////////////
	// STATIONS

	/**
	Get the stations for a category/genre
	*/
	public ArrayList<CommonIRListAdapter.CommonListItem> getStations(SlackerStationTree.SlackerCategory cat) {
		ArrayList<CommonIRListAdapter.CommonListItem> result = new ArrayList<CommonIRListAdapter.CommonListItem>();
		for(SlackerStationTree.SlackerStation s : cat.stations) {
			result.add(new CommonIRListAdapter.CommonListItem(s.name, 0, null));
		}		
		return result;

	}

	/**
	 * 	Slacker specific methods
	 */

	/**
	Make a view for a station data item
	@param station the station to draw
	@param convertView recycled view to re-use
	@param context context reference for view inflation
	@return inflated view (or re-used recycled view)
	*/
	public static View getStationView(SlackerStationTree.SlackerStation station, View convertView, Context context) { 
		CommonListAdapter.ViewHolder holder;

		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.common_list_content, null);
			holder = new CommonListAdapter.ViewHolder();
            holder.text =
                (TextView)convertView.findViewById(R.id.common_list_content_text);
			holder.icon =
				(ImageView)convertView.findViewById(R.id.common_list_content_button);
			convertView.setTag(holder);
		} else {
			holder = (CommonListAdapter.ViewHolder)convertView.getTag();
		}

		// Load the station bitmap
		DownloadUtils.loadCachedImage(mCacheDir, station.icon, holder.icon);

		holder.icon.setVisibility(View.VISIBLE);
		holder.text.setText(station.name);

		return convertView;
	}

}
