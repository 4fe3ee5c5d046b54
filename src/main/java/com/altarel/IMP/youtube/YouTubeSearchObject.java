/*
 * Each instance is either a group from createGroup or a child built inside search from one feed
 * entry. startSearch fetches and parses the feed on the calling thread and swaps the group's child
 * list. Clicking a channel child hands mLink to an ACTION_VIEW intent, while a video child starts
 * PlayTask, which looks up the stream off the UI thread and then starts VideoPlayer.
 */
package com.altarel.IMP.youtube;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.altarel.IMP.activity.search.ISearchObject;
import com.altarel.IMP.activity.search.SearchObject;
import com.altarel.IMP.activity.video.VideoPlayer;
import com.altarel.IMP.adapter.async.AsyncImageLoader;
import com.altarel.IMP.tools.IMPConfiguration;
import com.altarel.IMP.tools.RealPlayerTools;
import com.altarel.RealPlayer.R;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * YouTube rows of the search screen. Groups are "HEADER" (the YouTube title), "Channels" and
 * "Recents" (recent videos); the last two fill their children from the YouTube data feeds
 * ({host}/feeds/api/channels and /feeds/api/videos, v=2, alt=json; host as in YouTubeUtility).
 * A channel child opens the channel's page; a video child resolves its stream and plays it in
 * VideoPlayer.
 */
public class YouTubeSearchObject extends SearchObject {

	private static final String TAG = "RP-YouTubeSearchObject";

	/**
	 * Only the channel row layout shows these; video children and groups leave them null.
	 */
	private String mSummary = null;
	private String mCount = null;
	/** Channel page URL for a channel, video id for a video. */
	private String mLink = null;

	/**
	 * The group constructor sets a title only for the header, channel and recent types.
	 */
	private YouTubeSearchObject(Context context, String type, AsyncImageLoader asyncImageLoader) {
		super(OBJECT_GROUP, type, context, asyncImageLoader);
		if (SEARCH_TYPE_HEADER.equals(type)) {
			mTitle = mContext.getString(R.string.youtube);
			mIsHeader = true;
		} else if (SEARCH_TYPE_CHANNEL.equals(type)) {
			mTitle = mContext.getString(R.string.youtube_channels);
		} else if (SEARCH_TYPE_RECENT.equals(type)) {
			mTitle = mContext.getString(R.string.youtube_recent_videos);
		}
	}

	/**
	 * The child constructor; for a channel the summary and count may be empty strings, and
	 * imageUrl or link may be null when the entry lacks them.
	 */
	private YouTubeSearchObject(Context context, String type, AsyncImageLoader asyncImageLoader,
			String title, String summary, String count, String imageUrl, String link) {
		super(OBJECT_CHILD, type, context, asyncImageLoader);
		mTitle = title;
		mSummary = summary;
		mCount = count;
		mImageUrl = imageUrl;
		mLink = link;
	}

	public static YouTubeSearchObject createGroup(Context context, String type, AsyncImageLoader asyncImageLoader) {
		return new YouTubeSearchObject(context, type, asyncImageLoader);
	}

	/**
	 * Header groups never search. The others fetch on the calling thread and take the first
	 * child's thumbnail as their image.
	 */
	@Override
	public void startSearch(String keyWord) {
		if (!mIsHeader) {
			// The list is replaced rather than appended, so a new keyword drops the old results;
			// if search fails the list is empty and getCount is 0.
			mSearchObjectList = search(keyWord);
			if (getCount() > 0) {
				setImageUrl(getChild(0).getImageUrl());
			}
		}
	}

	private ArrayList<ISearchObject> search(String keyWord) {
		ArrayList<ISearchObject> list = new ArrayList<ISearchObject>();
		boolean channels = SEARCH_TYPE_CHANNEL.equals(mSearchType);
		try {
			// Example for videos with the keyword " red car ":
			// {host}/feeds/api/videos?orderby=published&v=2&alt=json&max-results=N&q=red%20car,
			// where N is the video count limit.
			String url = YouTubeUtility.YOUTUBE_HOST() + (channels ? "/feeds/api/channels?" : "/feeds/api/videos?orderby=published&")
					+ "v=2&alt=json&max-results="
					+ (channels ? IMPConfiguration.YOUTUBE_CHANNEL_COUNT_LIMIT : IMPConfiguration.YOUTUBE_VIDEO_COUNT_LIMIT)
					+ "&q=" + YouTubeUtility.filterKeywordforSearch(keyWord);
			String body = YouTubeUtility.httpGet(url);
			// A null body, which is a non-200 answer, or a feed with no entry array gives no
			// children rather than an error.
			JSONArray entries = body == null ? null : new JSONObject(body).getJSONObject("feed").optJSONArray("entry");
			for (int i = 0; entries != null && i < entries.length(); i++) {
				JSONObject e = entries.getJSONObject(i);
				String title = e.getJSONObject("title").getString("$t");
				if (channels) {
					JSONArray feedLinks = e.optJSONArray("gd$feedLink");
					// Only the first gd$feedLink's countHint is used for the count text.
					list.add(new YouTubeSearchObject(mContext, mSearchType, mAsyncImageLoader, title,
							e.has("summary") ? e.getJSONObject("summary").getString("$t") : "",
							feedLinks != null ? feedLinks.getJSONObject(0).optString("countHint", "") : "",
							e.has("media$thumbnail") ? e.getJSONObject("media$thumbnail").getString("url") : null,
							alternateLink(e)));
				} else {
					// A video entry must have media$group and yt$videoid; without them a
					// JSONException ends the loop, and the children already added are kept.
					JSONObject media = e.getJSONObject("media$group");
					JSONArray thumbs = media.optJSONArray("media$thumbnail");
					list.add(new YouTubeSearchObject(mContext, mSearchType, mAsyncImageLoader, title, null, null,
							thumbs != null ? thumbs.getJSONObject(0).getString("url") : null,
							media.getJSONObject("yt$videoid").getString("$t")));
				}
			}
		} catch (Exception e) {
			// Network, JSON and encoding failures all end here and are only logged.
			Log.e(TAG, "YouTube search failed: " + e.getMessage());
		}
		return list;
	}

	/** The entry's link with rel "alternate" (its web page), or null. */
	private static String alternateLink(JSONObject entry) throws JSONException {
		// Returns the first matching link's href; getString throws if that link has none.
		JSONArray links = entry.optJSONArray("link");
		for (int i = 0; links != null && i < links.length(); i++) {
			if ("alternate".equals(links.getJSONObject(i).optString("rel"))) {
				return links.getJSONObject(i).getString("href");
			}
		}
		return null;
	}

	@Override
	protected View getChildView(View convertView, ViewGroup parent) {
		// Video children use the superclass's row.
		if (!SEARCH_TYPE_CHANNEL.equals(mSearchType)) {
			return super.getChildView(convertView, parent);
		}
		// A new view is inflated on every call; convertView is not reused here.
		View view = mLayoutInflater.inflate(R.layout.search_youtube_channel_item_layout, parent, false);
		((ImageView) view.findViewById(R.id.search_youtube_channel_image_view))
				.setImageBitmap(mAsyncImageLoader.loadImage(getImageUrl()));
		((TextView) view.findViewById(R.id.search_youtube_channel_title_text)).setText(getTitle());
		((TextView) view.findViewById(R.id.search_youtube_channel_summary_text)).setText(mSummary);
		((TextView) view.findViewById(R.id.search_youtube_channel_count_text)).setText(mCount);
		return view;
	}

	@Override
	public boolean onClick() {
		// Returning false for groups and for children without a link leaves the click unhandled.
		if (isGroup() || mLink == null) {
			return false;
		}
		if (SEARCH_TYPE_CHANNEL.equals(mSearchType)) {
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(mLink));
				// The flag lets the start succeed even when mContext is not an Activity.
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				mContext.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				RealPlayerTools.alertDialog(mContext, mContext.getString(R.string.youtube),
						mContext.getString(R.string.search_youtube_alert_dialog));
			}
		} else {
			new PlayTask().execute(mLink);
		}
		return true;
	}

	/** Resolves a video id to a stream (MP4 format 18 or the best, else 3GP) and plays it. */
	private class PlayTask extends AsyncTask<String, Void, String> {
		@Override
		protected String doInBackground(String... videoId) {
			String url = null;
			try {
				// Asks for format 18 and falls back to the first stream. An IOException, or a
				// video with no streams, leads to the 3GP lookup, which sends its own request.
				url = YouTubeUtility.calculateYouTubeUrl("18", true, videoId[0]);
			} catch (IOException e) {
				Log.e(TAG, "calculateYouTubeUrl: " + e.getMessage());
			}
			return url != null ? url : YouTubeUtility.getYoutube3GPContent(videoId[0]);
		}

		@Override
		protected void onPostExecute(String url) {
			// Runs on the UI thread; null means neither lookup found a stream.
			if (url == null) {
				Toast.makeText(mContext, R.string.search_cannot_get_video_content, Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent(mContext, VideoPlayer.class);
			intent.setData(Uri.parse(url));
			// The boolean extra marks the playback intent as a YouTube result.
			intent.putExtra("com.altarel.IMP.RealPlayer.isYoutube", true);
			mContext.startActivity(intent);
		}
	}
}
