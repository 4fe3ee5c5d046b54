/*
 * Builds the Slacker part of a search result list: a header entry, type groups that run a Slacker
 * search and fill their list with child entries, and the child entries themselves. A click starts
 * SlackerStationTask behind a cancelable progress dialog, which resolves a station id off the main
 * thread with getSlackerStation. launchSlackerStation then opens IRMediaPlayer with that id, or
 * shows an error dialog when no id came back. mProgressDialog and mStationTask are shared between
 * the click, the cancel listener and the task.
 */
package com.altarel.IMP.activity.internetradio;

import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;

import com.altarel.IMP.activity.search.ISearchObject;
import com.altarel.IMP.activity.search.SearchObject;
import com.altarel.IMP.adapter.async.AsyncImageLoader;
import com.altarel.IMP.slacker.SlackerHttpClient;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.RealPlayer.R;
import com.altarel.widget.RealAlertDialog;

import java.util.ArrayList;

/**
 * {@link SearchObject} handling Slacker searchs
 */
public class SlackerSearchObject extends SearchObject {

	private static final String TAG = "RP-SlackerSearchObject";

	private ProgressDialog mProgressDialog = null;
	private String mId;
	private SlackerStationTask mStationTask = null;

	/**
	 * Return a Slacker group
	 */
	public static SlackerSearchObject createGroup(Context context, String name, AsyncImageLoader asyncImageLoader) {
		return (new SlackerSearchObject(context, name, asyncImageLoader));
	}

	/*
	 * Top level Slacker entry
	 */
	private SlackerSearchObject(Context context, String name, AsyncImageLoader asyncImageLoader) {
		// Groups use level 0. The name "HEADER" sets the header title and marks the entry so that
		// startSearch skips it.
		super(0, name, context, asyncImageLoader);
		if ("HEADER".equals(name)) {
			mTitle = mContext.getString(R.string.internetRadio_title);
			mIsHeader = true;
		}
		Log.d(TAG,"SLACKER: Created group: " + mTitle);
	}

	private SlackerSearchObject createChild(String name, String id, String artwork) {
		// The group's mSearchType goes in as the child's name argument and the display name goes
		// in as value, so each child keeps the search type that startStationTask checks.
		return (new SlackerSearchObject(mContext, mSearchType, mAsyncImageLoader, name, id, artwork));
	}

	private SlackerSearchObject(Context context, String name, AsyncImageLoader asyncImageLoader,
								String value, String id, String imagePath) {
		// Children use level 1. mId stays a string here and is parsed to an int only in the
		// background task.
		super(1, name, context, asyncImageLoader);
		mTitle = value;
		mId = id;
		mImageUrl = imagePath;
		Log.d(TAG,"SLACKER: Created child: " + mTitle + " imagePath=" + mImageUrl);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void startSearch(String searchString) {
		// For a type that is not known, searchSlacker returns null, so the list becomes null
		// rather than empty.
		if (!mIsHeader) {
			mSearchObjectList = searchSlacker(searchString);
		}
	}

	@Override
	public boolean onClick() {
		startStationTask();
		return(true);
	}

	private ArrayList<ISearchObject> searchSlacker(String searchString) {
		ArrayList<ISearchObject> list = new ArrayList<>();
		SlackerHttpClient httpClient = SlackerIMP.getHttpClient();

		String type;
		if ("Artists".equals(mSearchType)) {
			type = "artist";
		} else if ("Songs".equals(mSearchType)) {
			type = "song";
		} else if ("Stations".equals(mSearchType)) {
			type = "station";
		} else {
			Log.e(TAG, "Unknown search type: " + mSearchType);
			return (null);
		}
		Log.d(TAG,"Slacker search: " + type);
		// With no logged-in client no request is sent, and the result is an empty list.
		SlackerHttpClient.RequestResult res = (httpClient == null) ? null : httpClient.search(type, searchString);
		if (res != null && res.values != null && res.values.size() > 0) {
			// Result keys are prefixed by the type. For type "song" the code reads "song.score",
			// "song.name" and "song.id".
			String scoreKey = String.valueOf(type) + ".score";
			String nameKey = String.valueOf(type) + ".name";
			String idKey = String.valueOf(type) + ".id";
			String artFmt = "http://www.slacker.com/webplayer/images/stations/bivl/%s.png";
			for (int i = 0; res.values != null && i < res.values.size(); i++) {
				ContentValues val = res.values.get(i);
				String artUrl = null;
				if (val.containsKey(scoreKey)) {
					// Only matches scoring 0.5 or more become children. A score of 0.49 is
					// dropped.
					if (val.getAsFloat(scoreKey) >= 0.5f) {
						Log.d(TAG, String.valueOf(nameKey) + "= " + val.getAsString(nameKey));
						String id = val.getAsString(idKey);
						String name = val.getAsString(nameKey);
						// Station art is built from the station id. Song art uses "song.artistId".
						// Artist art uses the artist's own id. A null id still adds a child, but
						// with no art.
						if (id != null) {
							if ("station".equals(type)) {
								artUrl = String.format(artFmt, id);
							} else if ("song".equals(type)) {
								String artistId = val.getAsString("song.artistId");
								if (artistId != null) {
									artUrl = IRMediaPlayer.getSlackerArtistPath(artistId);
								}
							} else {
								artUrl = IRMediaPlayer.getSlackerArtistPath(id);
							}
						}
						list.add(createChild(name, id, artUrl));
					}
				}
			}
		}
		return (list);
	}
	
	private void startStationTask() {
		// Any search type other than Artists or Songs is treated as a premade station.
		String type = "station";
		if ("Artists".equals(mSearchType)) {
			type = "artistid";
		} else if ("Songs".equals(mSearchType)) {
			type = "songid";
		}

        // The dialog is created once and reused on later clicks. Cancelling it calls
        // cancel(false), which marks the task cancelled without interrupting the running request.
        if (mProgressDialog == null) {
            mProgressDialog = new ProgressDialog(mContext);
            mProgressDialog.setMessage("Building Slacker station....");
            mProgressDialog.setIndeterminate(true);
            mProgressDialog.setCancelable(true);
            mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if (mStationTask != null) {
                        mStationTask.cancel(false);
                    }
                }
            });
        }

        mProgressDialog.show();
        mStationTask = new SlackerStationTask();
        // The argument order (title, id, type) must match the indexes read in doInBackground.
        mStationTask.execute(mTitle, String.valueOf(mId), type);
	}

	private class SlackerStationTask extends AsyncTask<Object, Integer, Object> {

		@Override
		protected Object doInBackground(Object... args) {
			String sid = null;
			try {
				// A non-numeric id, including "null" when mId is null, leaves sid null, and
				// onPostExecute then shows the error dialog.
				int id = Integer.parseInt((String) args[1]);
				sid = getSlackerStation(id, (String) args[2]);
			} catch (NumberFormatException e) {
				Log.e(TAG, "Invalid Slacker id: " + args[1]);
			}
			Bundle b = new Bundle();
			b.putString("sid", sid);
			b.putString("title", (String) args[0]);
			return b;
		}

		@Override
		protected void onPostExecute(Object res) {
			Log.d(TAG, "SLACKER: Finished building station...");
			if (mProgressDialog != null) {
				mProgressDialog.cancel();
			}
			// The station is launched only when the task was not cancelled.
			if (!isCancelled()) {
				Bundle b = (Bundle) res;
				String sid = null;
				String title = null;
				if (b != null) {
					sid = b.getString("sid");
					title = b.getString("title");
				}
				launchSlackerStation(mContext, sid, title);
			}
		}
	}
	
	private String getSlackerStation(int id, String type) {
		SlackerHttpClient httpClient = SlackerIMP.getHttpClient();

		if (httpClient == null) {
			// logged out case
			httpClient = new SlackerHttpClient();
            // null string makes this an anonymous request
			httpClient.setCredential(null);
		}

		String sid = null;
		
		// Artist and song ids go through stationBuilder, and its outputData is the new station id.
		// A premade station id is formed with no request, for example acctId A and id 42 give
		// "stations/A/42".
		if (!"station".equals(type)) {
			// create station dynamically
			SlackerHttpClient.RequestResult res = httpClient.stationBuilder(type, id);
			if (res != null && res.outputData != null) {
				sid = res.outputData;
			}
		} else {
			// pre-made station.
			sid = "stations/" + httpClient.acctId + "/" + id;
		}
		Log.d(TAG,"getSlackerStation: sid="+sid);
		return (sid);
	}
	
	private void launchSlackerStation(Context context, String sid, String title) {
		if (sid != null) {
			Intent i = new Intent(context, IRMediaPlayer.class);
			i.putExtra("com.altarel.RealPlayer", true);
			i.putExtra("station_id", sid);
            i.putExtra("category_name", title);
			// FLAG_ACTIVITY_NEW_TASK lets startActivity work when the context is not an Activity.
			i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			context.startActivity(i);
		} else {
			Log.e(TAG, "Could not build station for :" + title);
			// The alert offers only a cancel button, whose listener does nothing beyond the dialog
			// dismissing itself.
			new RealAlertDialog.Builder(context)
				.setTitle("Station Error")
				.setMessage("Error building station.")
				.setIcon(android.R.drawable.stat_sys_warning)
				.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {}
				}).show();
		}
	}
}
