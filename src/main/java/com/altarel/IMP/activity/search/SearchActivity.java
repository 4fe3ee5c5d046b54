/*
 * Runs one grouped search across several sources and shows all their results in a single
 * expandable list. onCreate reads the "query" extra, wires up the text field and buttons, builds
 * one SearchSource per source and calls startNewSearch. startNewSearch flattens every source's
 * groups into mMainGroupList, binds a fresh adapter and starts each source. Sources then call back
 * through the OnDataSetChanged methods, which splice groups into mMainGroupList in place and ask
 * the list to redraw. mKey holds the text last searched and search_key_words the text being typed;
 * the done action and the query button start a search only when the two differ.
 */
package com.altarel.IMP.activity.search;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.core.IMPActivity;
import com.altarel.IMP.activity.music.MusicSearchObject;
import com.altarel.IMP.activity.video.VideoSearchObject;
import com.altarel.IMP.adapter.SearchListAdapter;
import com.altarel.IMP.adapter.async.AlbumAsyncImageLoader;
import com.altarel.IMP.adapter.async.AsyncImageLoader;
import com.altarel.IMP.adapter.async.UrlAsyncImageLoader;
import com.altarel.IMP.adapter.async.VideoAsyncImageLoader;
import com.altarel.IMP.amazon.AmazonSearchObject;
import com.altarel.IMP.youtube.YouTubeSearchObject;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.Log;

import java.util.ArrayList;

public class SearchActivity extends IMPActivity implements ExpandableListView.OnChildClickListener,
		ExpandableListView.OnGroupClickListener, ISearchSource.OnDataSetChanged {
	private static String TAG = "RP-SearchActivity";
	/**
	 * Compile-time constant; while true, addAmazonSearch and addYouTubeSearch are never called, so
	 * only the web, video and music sources are built.
	 */
	private static final boolean mLocalSearchOnly = true;

	/**
	 * Flattened group list shared with the adapter; the callback methods edit it by index, so its
	 * indices are the list view's group positions.
	 */
	private ArrayList<ISearchObject> mMainGroupList = new ArrayList<ISearchObject>();
	private ArrayList<ISearchSource> mSearchSourceList = new ArrayList<ISearchSource>();
	private SearchListAdapter mSearchListAdapter;

	private LinearLayout mLoadingLayout;
	private ExpandableListView mListView;
	private EditText searchText;
	private Button mSearchCancelButton;
	private Button mSearchQueryButton;

	private String mKey;
	private String search_key_words;

	/**
	 * Shared by every image loader; when a loader's queue drains, the adapter redraws so fetched
	 * thumbnails replace the default images.
	 */
	private AsyncImageLoader.ImageCallback mCallback = new AsyncImageLoader.ImageCallback() {
		public void onQueueCompleted() {
			// update UI
			if (mSearchListAdapter != null) {
				mSearchListAdapter.notifyDataSetChanged();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// A missing extra becomes an empty string so mKey is never null; an empty key makes
		// startNewSearch only hide the loading view.
		mKey = getIntent().getStringExtra("query");
		if (mKey == null){
			mKey = "";
		}
		// Remove any whitespace
		mKey = mKey.trim();

		// Both start equal, so the done action and the query button do nothing until the user
		// edits the text.
		search_key_words = mKey;

		setContentView(R.layout.search_expandable_list_view_layout);
		searchText = (EditText) findViewById(R.id.title_13_inputfield_1x1);
		searchText.setText(mKey);
		mLoadingLayout = (LinearLayout) findViewById(R.id.search_loading_layout);
		searchText.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void afterTextChanged(Editable s) {
				// Only tracks typing; mKey changes only when startSearch runs.
				search_key_words = s.toString();
			}
		});

		mSearchCancelButton = (Button) findViewById(R.id.title_13_btn_1x1);
		mSearchCancelButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				// Clearing triggers afterTextChanged, which empties search_key_words, but it does
				// not start a search.
				searchText.getEditableText().clear();
			}
		});

		searchText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean flag = false;
				// Returns true only when a search started, so any other editor action keeps its
				// default handling.
				if (actionId == EditorInfo.IME_ACTION_DONE
						&& !(mKey.equals(search_key_words))) {
					startSearch();
					flag = true;
				}

				return flag;
			}
		});

		mSearchQueryButton = (Button) findViewById(R.id.title_13_imgbtn_1x2);
		mSearchQueryButton.setVisibility(View.VISIBLE);
		mSearchQueryButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				if (!(mKey.equals(search_key_words))){
					startSearch();
				}
			}
		});

		mListView = (ExpandableListView) findViewById(android.R.id.list);
		mListView.setFastScrollEnabled(true);
		mListView.setGroupIndicator(null);
		mListView.setOnChildClickListener(this);
		mListView.setOnGroupClickListener(this);

		// Build all the search sources
		addWebSearch();
		// The call order sets the group order in the list: web groups first, then video, then
		// music.
		addVideoSearch();
		addMusicSearch();
		// Remote sources are only added when search is not limited to local content
	    if(!mLocalSearchOnly){
	        addAmazonSearch();
	        addYouTubeSearch();
	    }
	
		// The initial query is trimmed above, so a query of only spaces becomes "" and no source
		// is started.
		startNewSearch();

		// The empty branch means nothing more happens once the service is active or binds; only a
		// failure is logged.
		if (MediaUtils.isActive() || MediaUtils.bindToMusicService(this)) {
		} else {
			Log.e(TAG, "Unable to bind to RealPlayer service");
		}

		IntentFilter filter = new IntentFilter();
		filter.addAction("com.altarel.RealPlayer.metachanged");
		// mStatusListener reruns the search on each metadata-changed broadcast; it is unregistered
		// in onDestroy.
		registerReceiver(mStatusListener, filter);
		DLPStatsManager.getInstance(this).trackEvent("ns",1);
	}

	private void startSearch(){
		// Typed text is not trimmed here, unlike the initial query, so " rock " is searched with
		// its spaces.
		mKey = search_key_words;
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(searchText.getApplicationWindowToken(), 0);
		startNewSearch();
	}

	// Build the object to search for local music files
	private void addMusicSearch() {
		SearchSource ss = new SearchSource(this, this);
		Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.missing_music);
		AsyncImageLoader imageLoader = new AlbumAsyncImageLoader(this, defaultImage,
				 mCallback, 10);
		// Top Record Row
		ISearchObject o = MusicSearchObject.createGroup(this, "HEADER",
				imageLoader);
		// Each source puts its "HEADER" group first, followed by its titled groups.
		ss.addGroup(o);

		// Artist
		ISearchObject artistGroup = MusicSearchObject.createGroup(this,
				"Artists", imageLoader);
		ss.addGroup(artistGroup);

		// Album
		ss.addGroup(MusicSearchObject.createGroup(this, "Albums",
				imageLoader));

		// Songs
		ss.addGroup(MusicSearchObject.createGroup(this, "Songs",
				imageLoader));

		// By default the first sub group is updated with the result list.
		ss.replaceWithResultList(artistGroup);
		// The same imageLoader instance serves every music group, so they all share one queue and
		// one callback.
		mSearchSourceList.add(ss);
	}

	// This adds the groupings of items to search for local video files
	private void addVideoSearch() {
		SearchSource ss = new SearchSource(this, this);
		Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.video_default_icon);
		AsyncImageLoader imageLoader = new VideoAsyncImageLoader(this, defaultImage,
				 mCallback, 20);

		// Top Record Row
		ISearchObject o = VideoSearchObject.createGroup(this, "HEADER",
				imageLoader);
		ss.addGroup(o);

		// Videos
		ISearchObject group = VideoSearchObject.createGroup(this, "Videos",
				imageLoader);
		ss.addGroup(group);

		// By default the first sub group is updated with the result list.
		ss.replaceWithResultList(group);
		mSearchSourceList.add(ss);
	}

	 //Build the object to search for amazon music.
	 private void addAmazonSearch() {
		 // Unlike the music and video sources, no group is passed to replaceWithResultList here;
		 // the same holds for addYouTubeSearch and addWebSearch.
		 SearchSource ss = new SearchSource(this, this); Bitmap defaultImage =
		 BitmapFactory.decodeResource(getResources(), R.drawable.missing_music);
		 AsyncImageLoader imageLoader = new UrlAsyncImageLoader(defaultImage,
		 mCallback, 20);
		 // Top Record Row
		 ISearchObject o =
		 AmazonSearchObject.createGroup(this, "HEADER",
		 imageLoader);
		 ss.addGroup(o);
		
		 // Album
		 ss.addGroup(AmazonSearchObject.createGroup(this,
		 "Albums", imageLoader));
		
		 // Songs
		 ss.addGroup(AmazonSearchObject.createGroup(this,
		 "Songs", imageLoader));
		
		 // More
		 ss.addGroup(AmazonSearchObject.createGroup(this,
		 "More", imageLoader));
		
		 mSearchSourceList.add(ss);
		 }

	//Build the object to search for youtube videos.
	private void addYouTubeSearch() {
		SearchSource ss = new SearchSource(this, this);
		Bitmap defaultImage = BitmapFactory.decodeResource(getResources(),
				R.drawable.search_default_youtube);
		AsyncImageLoader imageLoader = new UrlAsyncImageLoader(defaultImage,
				mCallback, 20);
		// Top Record Row
		ISearchObject o = YouTubeSearchObject.createGroup(this,
				"HEADER", imageLoader);
		ss.addGroup(o);

		// Channels
		ss.addGroup(YouTubeSearchObject.createGroup(this,
				"Channels", imageLoader));

		// Recents
		ss.addGroup(YouTubeSearchObject.createGroup(this,
				"Recents", imageLoader));

		mSearchSourceList.add(ss);
	}

	// Build the object to search the web with bing.
	private void addWebSearch() {
		SearchSource ss = new SearchSource(this, this);
		Bitmap defaultImage = BitmapFactory.decodeResource(getResources(), R.drawable.default_thumbnail);
		AsyncImageLoader imageLoader = new UrlAsyncImageLoader(defaultImage,
				mCallback, 20);

		// Top Record Row
		ISearchObject o = BingSearchObject.createGroup(this, "HEADER",
				imageLoader);
		ss.addGroup(o);

		// Web
		ISearchObject group = BingSearchObject.createGroup(this, "Web",
				imageLoader);
		ss.addGroup(group);

		mSearchSourceList.add(ss);
	}

	private void startNewSearch() {
		Log.i(TAG, "startNewSearch: " + mKey);
		if (mKey!=null && !(mKey.equals(""))) {
			// Stops the sources' previous work before they are reused for the new key.
			cancelSearch();
			mListView.setVisibility(View.GONE);
			mLoadingLayout.setVisibility(View.VISIBLE);
			// Rebuilt from scratch so groups spliced in by the last search's callbacks are
			// dropped.
			mMainGroupList.clear();
			for (int i = 0; i < mSearchSourceList.size(); i++) {
				ISearchSource src = mSearchSourceList.get(i);
				ArrayList<ISearchObject> list = src.getGroups();
				if (list != null) {
					mMainGroupList.addAll(list);
				}
			}
	
			// A new adapter is made for each search, but over the same mMainGroupList object the
			// callbacks edit.
			mSearchListAdapter = new SearchListAdapter(this, mMainGroupList);
			mListView.setAdapter(mSearchListAdapter);
	
			// Sources start only after the adapter is bound, so callbacks that edit mMainGroupList
			// land in the list already on screen.
			for (int i = 0; i < mSearchSourceList.size(); i++) {
				ISearchSource src = mSearchSourceList.get(i);
				src.startSearch(mKey);
			}

			mListView.setVisibility(View.VISIBLE);
			// The loading view is hidden as soon as the start calls return; results arrive later
			// through the callbacks.
			mLoadingLayout.setVisibility(View.GONE);
		} else {
			mLoadingLayout.setVisibility(View.GONE);
		}
	}

	// Update the list if content changes.
	private void updateList() {
		// resetListIfEmpty may replace every group with a single no-result row before the redraw.
		if (mSearchListAdapter != null) {
			resetListIfEmpty();
			mSearchListAdapter.notifyDataSetChanged();
		}

	}

	@Override
	protected void onResume() {
		Log.d(TAG, "onResume");
		// Refreshes only after a search has set up an adapter and the loading view is hidden.
		if ((mLoadingLayout.getVisibility() == View.GONE)
				&& (mSearchListAdapter != null)) {
			updateList();
		}
		super.onResume();
		InputMethodManager im = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		// SHOW_FORCED opens the keyboard for the search field on every resume.
		im.showSoftInput(searchText, InputMethodManager.SHOW_FORCED);
	}

	@Override
	protected void onDestroy() {
		// Stops every source before the activity is torn down.
		cancelSearch();
		super.onDestroy();
		MediaUtils.unbindFromMusicService(this);
		if (mStatusListener != null)
			unregisterReceiver(mStatusListener);
	}

	private void cancelSearch() {
		// clean up any running tasks
		if (mSearchSourceList != null) {
			for (int i = 0; i < mSearchSourceList.size(); i++) {
				ISearchSource src = mSearchSourceList.get(i);
				src.stopSearch();
			}
		}
	}

	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		boolean bRet = false;
		// Bounds checks guard against the list having changed through the callbacks since the view
		// was drawn.
		if (groupPosition < mMainGroupList.size()) {
			ISearchObject group = mMainGroupList.get(groupPosition);
			if (childPosition < group.getCount()) {
				ISearchObject obj = group.getChild(childPosition);
				if (obj != null) {
					// The child's onClick result is returned, so true marks the click as consumed.
					bRet = obj.onClick();
				}
			}
		}
		return bRet;
	}

	public boolean onGroupClick(ExpandableListView parent, View v,
			int groupPosition, long id) {
		if (groupPosition < mMainGroupList.size()) {
			ISearchObject group = mMainGroupList.get(groupPosition);
			// Rows that are not groups act like items and handle the click themselves; true groups
			// return false so the list expands or collapses them.
			if (!group.isGroup()) {
				return group.onClick();
			}
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}

	// Restarts the search when the playing media's metadata changes.
	private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The isFinishing check stops a broadcast from restarting the search while the
			// activity is closing.
			if (!isFinishing() && action.equals("com.altarel.RealPlayer.metachanged"))
				startNewSearch();
		}
	};

	private boolean resetListIfEmpty() {
		boolean resetData = true;
		Log.d(TAG, "resetListIfEmpty ");
		for (int i = 0; i < mMainGroupList.size(); i++) {
			ISearchObject group = mMainGroupList.get(i);
			Log.d(TAG, "resetListIfEmpty title:" + group.getTitle()
					+ " loading=" + group.isLoading() + " count="
					+ group.getCount());
			// The list is kept if any group is still loading, has children, or has object type 1;
			// the first such group ends the scan.
			if (group.isLoading() || (group.getCount() > 0)
					|| (group.getObjectType() == 1)) {
				resetData = false;
				break;
			}
		}

		// For example, three finished groups with count 0 and a type other than 1 are all cleared
		// and replaced by one no-result row; true is returned then.
		if (resetData) {
			Log.d(TAG, "resetListIfEmpty TRUE");
			mMainGroupList.clear();
			ISearchObject nr = new SearchObject.NoResultSearchObject(0, this);
			mMainGroupList.add(nr);
		}
		return resetData;
	}

	// ////////////////// ISearchSource.OnDataSetChanged
	public void notifyDataSetChanged(String data) {
		Log.d(TAG, "notifyDataSetChanged: " + data);
		updateList();
	}

	/**
	 * Swaps the first group equal to obj for the whole list at the same position, e.g. [H, A, B]
	 * with A replaced by [x, y] gives [H, x, y, B]; a null obj appends the list.
	 */
	public void replaceData(ISearchObject obj, ArrayList<ISearchObject> list) {
		if (obj != null) {
			for (int i = 0; i < mMainGroupList.size(); i++) {
				ISearchObject member = mMainGroupList.get(i);
				if (obj.equals(member)) {
					mMainGroupList.remove(i);
					mMainGroupList.addAll(i, list);
					break;
				}
			}
		} else {
			mMainGroupList.addAll(list);
		}
	}

	/**
	 * One-for-one swap at the matching index; a null argument or no match leaves the list
	 * unchanged.
	 */
	public void replaceData(ISearchObject nextObject, ISearchObject newObj) {
		if ((nextObject != null) && (newObj != null)) {
			for (int i = 0; i < mMainGroupList.size(); i++) {
				ISearchObject member = mMainGroupList.get(i);
				if (nextObject.equals(member)) {
					mMainGroupList.remove(i);
					mMainGroupList.add(i, newObj);
					break;
				}
			}
		}
	}

	/**
	 * Inserts the list before the first group equal to obj and keeps obj, e.g. [H, A] plus [x]
	 * before A gives [H, x, A]; a null obj appends.
	 */
	public void addData(ArrayList<ISearchObject> list, ISearchObject obj) {
		if (obj != null) {
			for (int i = 0; i < mMainGroupList.size(); i++) {
				ISearchObject member = mMainGroupList.get(i);
				if (obj.equals(member)) {
					mMainGroupList.addAll(i, list);
					break;
				}
			}
		} else {
			mMainGroupList.addAll(list);
		}
	}

	/**
	 * Removes only the first group equal to obj; a null obj or no match does nothing.
	 */
	public void removeData(ISearchObject obj) {
		if (obj != null) {
			for (int i = 0; i < mMainGroupList.size(); i++) {
				ISearchObject member = mMainGroupList.get(i);
				if (obj.equals(member)) {
					mMainGroupList.remove(i);
					break;
				}
			}
		}
    }
}
