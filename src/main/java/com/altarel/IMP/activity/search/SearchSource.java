/*
 * Runs one search key across an ordered list of result groups and reports the outcome through an
 * OnDataSetChanged callback. startSearch cancels any running task, sets the loading flags and
 * starts a SearchTask. The task runs each non-header group's startSearch on a worker thread. Back
 * on the UI thread it swaps registered groups for their child lists and, if nothing was found,
 * shows a no-results row. It then clears loading and notifies with the title.
 */
package com.altarel.IMP.activity.search;

import android.content.Context;
import android.os.AsyncTask;

import java.util.ArrayList;

public class SearchSource implements ISearchSource {
	private static final String TAG = "RP-SearchSource";
	
	protected String mTitle = "Unknown";
	protected SearchTask mSearchTask = null;
	protected ArrayList<ISearchObject> mSearchGroupList = new ArrayList<ISearchObject>();
	protected OnDataSetChanged mNotifyCallback = null;
	protected Context mContext = null;
	/**
	 * Groups whose children should replace them in the displayed data once a search finishes.
	 */
	protected ArrayList<ISearchObject> mReplaceList = null;
	/**
	 * When true, a search with no results swaps the groups for a single no-results row.
	 */
	protected boolean mClearNoResults = true;
	
	public SearchSource(Context ctx, OnDataSetChanged odsc) {
		super();
		mContext = ctx;
		mNotifyCallback = odsc;
	}
	
	public void clearGroups() {
		if (mSearchGroupList != null) {
			mSearchGroupList.clear();
		}
	}
	
	public void startSearch(String key) {
		// Stops the previous task first, so two tasks never fill the same groups at once.
		stopSearch();
		
		setLoading(true);
		
		mSearchTask = new SearchTask();
		mSearchTask.execute(key);
		
	}
	
	public void stopSearch() {
		if (mSearchTask != null) {
			// A task cancelled this way does not run onPostExecute, so it cannot replace data or
			// notify after a newer search starts.
			mSearchTask.cancel(true);
			mSearchTask = null;
		}
		
		// Stop all the result from the current search;
		for (int i = 0; i < mSearchGroupList.size(); i++) {
			ISearchObject group = mSearchGroupList.get(i);
			if (!group.isHeader()) {
				group.stopSearch();
			}
		}
		setLoading(false);
	}
	
	public void addGroup(ISearchObject group) {
		if (mSearchGroupList == null) {
			mSearchGroupList = new ArrayList<ISearchObject>();
		}
		
		mSearchGroupList.add(group);
	}
	
	public void addGroup(int index, ISearchObject group) {
		if (mSearchGroupList == null) {
			mSearchGroupList = new ArrayList<ISearchObject>();
		}
		
		mSearchGroupList.add(index, group);
	}

	/**
	 * Stops at the first equal element and returns true; remove(group) also drops the first equal
	 * element, so only one copy goes even if duplicates exist.
	 */
	public boolean removeGroup(ISearchObject group) {
		boolean bRemoved = false;
		
		if( mSearchGroupList != null ){
			for( int i=0; i<mSearchGroupList.size(); i++ ){
				if( mSearchGroupList.get(i).equals(group) ){
					mSearchGroupList.remove(group);
					return true;
				}
			}
		}
		
		return bRemoved;
	}
	
	public boolean removeGroup(int index) {
		boolean bRemoved = false;
		
		if( mSearchGroupList != null ){
			if (index >= 0 && index < mSearchGroupList.size()) {
				mSearchGroupList.remove(index);
				bRemoved = true;
			}
		}
		
		return bRemoved;
	}
	
	public boolean replaceWithResultList(ISearchObject group) {
		boolean bOk = false;
		
		if (mReplaceList == null) {
			mReplaceList = new ArrayList<ISearchObject>();
		}
		
		// Returns false for a group already registered, so it is replaced only once per search.
		if (!mReplaceList.contains(group)) {
			mReplaceList.add(group);
			bOk = true;
		}
		
		return bOk;
	}
	
	public void removeReplaceResult(ISearchObject group) {
		if(group != null && mReplaceList != null && mReplaceList.contains(group)) {
			mReplaceList.remove(group);
		}
	}
	
	public void setLoading(boolean bIsLoading) {
		// Starts at 1, so the group at index 0 never has its loading flag changed here.
		for (int i = 1; i < mSearchGroupList.size(); i++) {
			ISearchObject group = mSearchGroupList.get(i);
			group.setLoading(bIsLoading);
		}
	}

	private void notifyDataSetChanged(String data) {
		if (mNotifyCallback != null) {
			mNotifyCallback.notifyDataSetChanged(data);
		}
	}
	
	public class SearchTask extends AsyncTask<String, Integer, String> {
		// Copy of the groups taken on the creating thread, so the worker does not read the shared list.
		private final ArrayList<ISearchObject> mTaskGroups = new ArrayList<ISearchObject>(mSearchGroupList);

		@Override
		protected void onPreExecute() {
			setLoading(true);
		}

		@Override
		protected String doInBackground(String... args) {
			// Groups search one after another on the worker thread, all with the same key in
			// args[0].
			for (int i = 0; i < mTaskGroups.size(); i++) {
				ISearchObject group = mTaskGroups.get(i);
				if (!group.isHeader()) {
					group.startSearch(args[0]);
				}
			}
			
			return null;
		}

		@Override
		protected void onPostExecute(String result) {
			// Do the replace result
			if (mReplaceList != null && mNotifyCallback != null) {
				for (int i = 0; i < mReplaceList.size(); i++) {
					ISearchObject group = mReplaceList.get(i);
					// A group is replaced only when it has results and a non-null child list;
					// cursor-backed groups return null there and are skipped.
					if (group != null && group.getCount() > 0) {
						if( group.getChildList() != null ){
							mNotifyCallback.replaceData(group, group.getChildList());
						}
					}
				}
			}
			
			if (mClearNoResults) {
				//If all result empty, set info accordingly
				boolean isEmpty = true;
				// Any group with results, or any group of type 1, counts as a result; e.g. two
				// groups of type 0 with 0 rows each leave isEmpty true.
				for (int i = 0; i < mSearchGroupList.size(); i++) {
					if (mSearchGroupList.get(i).getCount() > 0 ||
						mSearchGroupList.get(i).getObjectType() == 1) {
						isEmpty = false;
						break;
					}
				}
				
				if (isEmpty) {
					boolean bAddedNoResults = false;
					for (int i = 0; i < mSearchGroupList.size(); i++) {
						ISearchObject group = mSearchGroupList.get(i);
						if (!group.isHeader()) {
							// The first non-header group becomes the no-results row and every
							// later non-header group is removed, so exactly one placeholder
							// appears.
							if (!bAddedNoResults) {
								bAddedNoResults = true;
								SearchObject obj = new SearchObject.NoResultSearchObject(0, mContext);
								mNotifyCallback.replaceData(mSearchGroupList.get(i), obj);
							} else {
								mNotifyCallback.removeData(mSearchGroupList.get(i));
							}
						}
					}
				}
			}
			
			setLoading(false);
			// Notified last, after all replace and remove calls, so the listener sees the final
			// state.
			notifyDataSetChanged(mTitle);
		}
	}
	
	public ArrayList<ISearchObject> getGroups() {
		return mSearchGroupList;
	}
	
	public void setDataChangedListener(OnDataSetChanged cb) {
		mNotifyCallback = cb;
	}
	
	public String getTitle() {
		return mTitle;
	}
	
	public void setTitle(String title) {
		mTitle = title;
	}
}
