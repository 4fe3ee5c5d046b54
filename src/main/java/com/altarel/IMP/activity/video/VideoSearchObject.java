/*
 * Provides video entries for search results. A group (a header row when the filter is "HEADER")
 * runs the search, and each child stands for one matching file and starts playback when clicked.
 * Groups come from createGroup; startSearch asks DataStore for matching FileListItems and wraps
 * each one as a child. A child's title is the file name without its extension, and its video URL
 * and image URL are both the file path. Only createChild sets mVideoUrl, so only children carry a
 * path to play.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.content.Intent;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.activity.search.ISearchObject;
import com.altarel.IMP.activity.search.SearchObject;
import com.altarel.IMP.adapter.async.AsyncImageLoader;
import com.altarel.IMP.scanner.FileListItem;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.util.ArrayList;

public class VideoSearchObject extends SearchObject {

    /*
     * Members
     */
    private static final String TAG = "RP-VideoSearchObject";

    /**
     * Read once at construction; a group built while no card exists never searches.
     */
    private boolean mSDCardExists = true;

    private String mVideoUrl = null;

    /*
     * Constructor
     */
    private VideoSearchObject(Context context, String filter, AsyncImageLoader asyncImageLoader) {
        // Groups pass 0 as the first SearchObject argument and children pass 1.
        super(0, filter, context, asyncImageLoader);

        mSDCardExists = IMPUtil.sdcardExists();

        if ("HEADER".equals(filter)) {
            mTitle = mContext.getString(R.string.video);
            mIsHeader = true;
        }

        Log.d(TAG, "Video: Created group: " + mTitle);
    }

    private VideoSearchObject(Context context, String fileName, String videoUrl, AsyncImageLoader asyncImageLoader) {
        super(1, "Videos", context, asyncImageLoader);

        mTitle = fileName;
        mVideoUrl = videoUrl;
        // The image URL is the video's own path, so the image loader is given the file itself.
        mImageUrl = mVideoUrl;

        Log.d(TAG, "Video: Created child object: " + mTitle);
    }

    /*
     * Create a search group
     */
    public static VideoSearchObject createGroup(Context context, String filter, AsyncImageLoader asyncImageLoader) {
        return new VideoSearchObject(context, filter, asyncImageLoader);
    }

    /*
     * Create a search child
     */
    private VideoSearchObject createChild(String fileName, String videoUrl) {

        VideoSearchObject videoObj = new VideoSearchObject(mContext, fileName, videoUrl,
                mAsyncImageLoader);

        return videoObj;
    }

    /*
     * Start search in videos
     * 
     * @see
     * com.altarel.IMP.activity.search.SearchObject#startSearch(java.lang.String)
     */
    @Override
    public void startSearch(String term) {
        // Header groups never search; the result list is replaced, and stays null when nothing
        // matches.
        if (!mIsHeader && mSDCardExists) {
            mSearchObjectList = getVideoList(term);
        }
    }

    @Override
    public boolean onClick() {
        startVideoPlaying();

        return true;
    }

    /*
     * Get video list
     */
    private ArrayList<ISearchObject> getVideoList(String term) {
        // Returns null rather than an empty list when DataStore finds nothing.
        ArrayList<ISearchObject> videosList = null;
        DataStore ds = DataStore.getInstance(mContext);
        ArrayList<FileListItem> list = ds.getSearchFileListItem(term);

        if (list != null && list.size() > 0) {
            videosList = new ArrayList<ISearchObject>();

            for (int i = 0; i < list.size(); i++) {
                FileListItem item = list.get(i);
                String video = FileUtils.trimExtension(item.getName());
                String url = item.getPath();

                videosList.add(createChild(video, url));
            }
        }

        return videosList;
    }

    /*
     * Start video playing
     */
    private void startVideoPlaying() {
        // start video player activity
        Intent i = new Intent(mContext, VideoPlayer.class);
        Log.d(TAG, "startVideoPlaying: mVideoUrl " + mVideoUrl);
        i.putExtra("VideoFile", "searchfile://" + mVideoUrl);
        mContext.startActivity(i);
    }
}
