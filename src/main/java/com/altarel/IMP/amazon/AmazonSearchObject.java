/*
 * Represents store search results in the search list, built on SearchObject. createGroup makes a
 * header, a "More" row or a result category. Calling startSearch on a category fetches results
 * over HTTP and fills mSearchObjectList with children that hold a title, a name, an image URL and
 * a content id picked from the result metadata. getChildView renders children and the More row.
 * onClick sends an intent to the store app that either opens the detail page for the child's
 * content id or runs a search with the last key.
 */
package com.altarel.IMP.amazon;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.altarel.IMP.activity.search.ISearchObject;
import com.altarel.IMP.activity.search.SearchHttpClient;
import com.altarel.IMP.activity.search.SearchObject;
import com.altarel.IMP.adapter.async.AsyncImageLoader;
import com.altarel.RealPlayer.R;

import java.util.ArrayList;

public class AmazonSearchObject extends SearchObject {

	public static final String ACTION_LAUNCH = "android.intent.action.MAIN";
	/**
	 * These are the intent action and extra keys read by the store app; launchAmazonSearch fills
	 * them in.
	 */
	public static final String ACTION_EXTERNAL_EVENT = "com.amazon.mp3.action.EXTERNAL_EVENT";
	public static final String EXTRA_EXTERNAL_EVENT_TYPE = "com.amazon.mp3.extra.EXTERNAL_EVENT_TYPE";
	public static final String TYPE_TOP_MUSIC_BROWSE = "com.amazon.mp3.type.TOP_MUSIC_BROWSE";
	public static final String TYPE_GENRE_BROWSE = "com.amazon.mp3.type.GENRE_BROWSE";
	public static final String TYPE_SEARCH = "com.amazon.mp3.type.SEARCH";
	public static final String TYPE_SHOW_ALBUM_DETAIL = "com.amazon.mp3.type.SHOW_ALBUM_DETAIL";

	public static final String EXTRA_GENRE_NAME = "com.amazon.mp3.extra.GENRE_NAME";
	public static final String EXTRA_SEARCH_STRING = "com.amazon.mp3.extra.SEARCH_STRING";
	public static final String EXTRA_SEARCH_TYPE = "com.amazon.mp3.extra.SEARCH_TYPE";
	public static final String EXTRA_ALBUM_ASIN = "com.amazon.mp3.extra.ALBUM_ASIN";
	public static final String EXTRA_BROWSE_TYPE = "com.amazon.mp3.extra.BROWSE_TYPE";
	public static final String EXTRA_AUTO_PLAY_TRACK_ASIN = "com.amazon.mp3.extra.AUTO_PLAY_TRACK_ASIN";

	public static final int BROWSE_TYPE_SONGS = 0;
	public static final int BROWSE_TYPE_ALBUMS = 1;
	/**
	 * launchAmazon sends 0 for songs and 1 for albums as EXTRA_SEARCH_TYPE.
	 */
	public static final int AMAZON_SEARCH_TYPE_SONGS = 0;
	public static final int AMAZON_SEARCH_TYPE_ALBUMS = 1;
    /**
     * This has the same value as Intent.FLAG_ACTIVITY_NEW_TASK.
     */
    public static final int FLAG_ACTIVITY_NEW_TASK = 0x10000000;
	
	private static final String TAG = "RP-AmazonSearchObject";
	private String mName = null;
	/**
	 * This is the content id sent as the detail extras. It stays null when no metadata entry
	 * matched.
	 */
	private String mContentUrl = null;
	/**
	 * This is the last key passed to startSearch, reused by launchAmazon when searching from the
	 * More row.
	 */
	private String mKey = null;
	
	/**
	 * The group constructor passes 0 as the first super argument, while children pass 1. "HEADER"
	 * takes its title from a string resource and "More" sets object type 1. Any other type is a
	 * category that keeps its inherited title.
	 */
	private AmazonSearchObject(Context ctx, String searchType, AsyncImageLoader asyncImageLoader) {
		super(0, searchType, ctx, asyncImageLoader);
				
		if ("HEADER".equals(searchType)) {
			this.setTitle(mContext.getString(R.string.amazon));
			this.setHeader(true);
		} else if ("More".equals(searchType)) {
			this.setMore(true);
			this.setObjectType(1);
		}
				
		Log.d(TAG, "Amazon: Created group: "+this.mTitle);
	}
	
	private AmazonSearchObject(Context ctx, String searchType, AsyncImageLoader asyncImageLoader,
			String title, String name, String imagePath, String contentUrl) {
		super(1, searchType, ctx, asyncImageLoader);
		
		this.mTitle = title;
		this.mImageUrl = imagePath;
		this.mName = name;
		this.mContentUrl = contentUrl;		
		
		Log.d(TAG, "Amazon: Created child: "+this.mTitle+" imagePath="+this.mImageUrl);
	}
	
	public static AmazonSearchObject createGroup(Context ctx, String searchType, AsyncImageLoader asyncImageLoader) {
		return new AmazonSearchObject(ctx, searchType, asyncImageLoader);
	}
	
	
	/**
	 * A child inherits this group's context, search type and image loader.
	 */
	private AmazonSearchObject createChild(String title, String name, String imagePath, String contentUrl) {
		return new AmazonSearchObject(mContext, mSearchType, mAsyncImageLoader,
				title, name, imagePath, contentUrl);
	}
	
	/**
	 * Header and More rows only store the key. A category replaces its children with fresh results
	 * and takes the first child's image as its own.
	 */
	public void startSearch(String key) {
		mKey = key;
		
		if (!mIsHeader && !mIsMore) {
			mSearchObjectList = searchAmazon(key);
		
			if (this.getCount() > 0) {
				this.setImageUrl(this.getChild(0).getImageUrl());// use Amazon image			
			}
		}
		
	}
	
	/**
	 * launchAmazon chooses between search and detail, and the method returns true in every case.
	 */
	public boolean onClick() {
		if (!mIsMore)
			launchAmazon();
		else
			launchAmazon();
		
		return true;
	}
		
	/**
	 * A non-More row fills the channel item layout with title, image and name and leaves the count
	 * text empty. The More row uses its own layout.
	 */
	public View getChildView(View convertView, ViewGroup parent) {
		if (!mIsMore) {
			View view = mLayoutInflater.inflate(R.layout.search_youtube_channel_item_layout, parent, false);
            
			ImageView image = (ImageView)view.findViewById(R.id.search_youtube_channel_image_view);
			TextView vlable = (TextView)view.findViewById(R.id.search_youtube_channel_title_text);
			TextView summary = (TextView)view.findViewById(R.id.search_youtube_channel_summary_text);
			TextView count = (TextView)view.findViewById(R.id.search_youtube_channel_count_text);
					
			vlable.setText(getTitle());
			image.setImageBitmap(mAsyncImageLoader.loadImage(getImageUrl()));
			summary.setText(mName);
			count.setText("");
					
			return view;
		}
		else {
			return mLayoutInflater.inflate(R.layout.search_more_item_layout, parent, false);
		}
	}
	
	/**
	 * The search type "Songs" maps to "track" and "Albums" maps to "album"; any other type sends
	 * null. Each result's "creator" becomes the title and its "title" becomes the name.
	 */
	private ArrayList<ISearchObject> searchAmazon(String key) {
		ArrayList<ISearchObject> list = new ArrayList<ISearchObject>();
		SearchHttpClient searchClient = new SearchHttpClient();
		SearchHttpClient.RequestResult res = null;
		boolean isAlbum = false;
		String amazonSearchType = null;
		
		mKey = key;
		
		if ("Songs".equals(mSearchType)) {
			amazonSearchType = "track";
		}
		else if ("Albums".equals(mSearchType)) {
			amazonSearchType = "album";
			isAlbum = true;
		}		
		
		res = searchClient.amazonSearch(key, amazonSearchType);
						
		for (int i = 0; res != null && res.values != null && i < res.values.size(); i++) {
			ContentValues val = res.values.get(i);
			
			String title = val.getAsString("creator");
			String name = val.getAsString("title");
			String imagePath = val.getAsString("image");
			String contentUrl = null;

			String cVals = val.getAsString("meta");
			// "meta" and "meta.rel" are split on commas into parallel arrays, so the rel name at
			// index j labels the value at index j.
			String[] vals = cVals.split(",");

			val = res.values.get(i);
			cVals = val.getAsString("meta.rel");
			String[] urls = cVals.split(",");
			
			// find the right content Url
			for (int j = 0; urls != null && vals != null && j < urls.length; j++) {
				// Albums take the first rel containing "ASIN", and songs take the first containing
				// "albumASIN". Example: rel "trackASIN,albumASIN" with meta "T1,A1" gives A1 for
				// songs but T1 for albums.
				if (urls[j] != null && ((isAlbum && urls[j].contains("ASIN")) || (urls[j].contains("albumASIN")))) {
					Log.d(TAG, "meta    = " + urls[j] + "=" + vals[j]);					
					contentUrl = vals[j];
					break;
				}
			}			
			
			AmazonSearchObject obj = createChild(title, name, imagePath, contentUrl);
			list.add(obj);
		}
		
		return list;
	}
	
	/**
	 * The More row searches by mKey. Other rows ask for detail by mContentUrl, and when that is
	 * null the overload falls back to a search.
	 */
	private void launchAmazon() {

		int searchType = this.AMAZON_SEARCH_TYPE_SONGS;
		
		if ("Albums".equals(mSearchType))
			searchType = this.AMAZON_SEARCH_TYPE_ALBUMS;
				
		if (this.isMore()) {
			launchAmazonSearch(mContext, mKey, searchType);
		}
		else {
			launchAmazonSearch(mContext, mKey, searchType, mContentUrl);
		}
	}
	
	public static boolean launchAmazonSearch(Context ctx, String term, int searchType) {
		return launchAmazonSearch(ctx, term, searchType, null);
	}
	
	/**
	 * With an id, the intent asks for the detail page and passes that id as both the album and the
	 * auto-play track. Without one, it sends the term and type as a search. Any exception from
	 * startActivity, such as no app handling the action, is logged and the method returns false.
	 */
	public static boolean launchAmazonSearch(Context ctx, String term, int searchType, String asin) {
		boolean bOk = true;
		
		try {            
			Intent intent = new Intent();
			intent.setAction(ACTION_EXTERNAL_EVENT);
			
			if (asin != null) {
				intent.setAction(ACTION_EXTERNAL_EVENT);
				intent.putExtra(EXTRA_EXTERNAL_EVENT_TYPE, TYPE_SHOW_ALBUM_DETAIL);
				intent.putExtra(EXTRA_ALBUM_ASIN, asin);					
				intent.putExtra(EXTRA_AUTO_PLAY_TRACK_ASIN, asin);
			}
			else {
				intent.putExtra(EXTRA_EXTERNAL_EVENT_TYPE, TYPE_SEARCH);
				intent.putExtra(EXTRA_SEARCH_STRING, term);
				intent.putExtra(EXTRA_SEARCH_TYPE, searchType);
			}
			
			ctx.startActivity(intent);
		} 
		catch (Exception e) {
			Log.e(TAG, "Could not launch Amazon MP3 store.");
			
			bOk = false;
		}
		
		return bOk;
	}
	
}
