/*
 * Represents the web-video section of search results. A group object fetches results from a search
 * host and holds them as child objects, and each child can be clicked to play its video.
 * startSearch runs an HTTP GET on the caller's thread, parses a JSON array and turns each entry
 * into a child carrying a title, a thumbnail URL and a host URL. onClick starts a BingTask, which
 * resolves a playable YouTube stream in the background. Meanwhile, messages to mBingHandler on the
 * main thread show and close a progress dialog, then open VideoPlayer or show a toast. Cancelling
 * the dialog cancels the current task.
 */
package com.altarel.IMP.activity.search;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.widget.Toast;

import com.altarel.IMP.activity.video.VideoPlayer;
import com.altarel.IMP.adapter.async.AsyncImageLoader;
import com.altarel.IMP.youtube.YouTubeUtility;
import com.altarel.RealPlayer.R;
import com.altarel.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

public class BingSearchObject extends SearchObject {

    /**
     * Message codes handled by mBingHandler. BingTask sends them in the order start, close, then
     * either start-activity or not-supported.
     */
    private final static int DIALOG_START = 1;
    private final static int DIALOG_CLOSE = 2;
    private final static int START_ACTIVITY = 3;
    private final static int YOUTUBE_NOT_SUPPORT = 4;

    private static final String TAG = "RP-BingSearchObject";
    /**
     * The system property overrides the search host, as for YouTube, so a test can point at a
     * local server.
     */
    public static final String SEARCH_HOST_PROP = "com.altarel.IMP.search.host";
    /**
     * The query is built as host, then SEARCH_URL, then the filtered keyword, then
     * YOUTUBE_WEBSITE. For a keyword that filters to cats, the query part is cats%20youtube: an
     * encoded space followed by the word youtube.
     */
    private static final String SEARCH_URL = "/api/search?q=";
    private static final String YOUTUBE_WEBSITE = "%20youtube";
    /**
     * Keys read from each object of the result array; an object missing any of them ends parsing.
     */
    private static final String TITLE = "title";
    private static final String THUMBNAIL_URL = "thumbnail_url";
    private static final String HOST_URL = "host_url";

    /**
     * The dialog is built once per object and reused. mBingTask holds the most recently started
     * task, which is the one the dialog's cancel listener cancels.
     */
    private ProgressDialog mProgressDialog = null;
    private String mVideoUrl = null;
    private BingTask mBingTask = null;

    /**
     * Group form. When rbTitle is the header type, the title is replaced by the localized
     * web-search title and the object is marked as a header.
     */
    private BingSearchObject(Context context, String rbTitle, AsyncImageLoader asyncImageLoader) {
        super(OBJECT_GROUP, rbTitle, context, asyncImageLoader);
        if (ISearchObject.SEARCH_TYPE_HEADER.equals(rbTitle)) {
            mTitle = mContext.getString(R.string.search_web_title);
            mIsHeader = true;
        }
    }

    /**
     * Child form. A null title gives the placeholder item text and leaves the image and video URLs
     * unset, so only titled children carry a video to play.
     */
    private BingSearchObject(Context context, String rbTitle, String title, String imageUrl,
            String videoUrl, AsyncImageLoader asyncImageLoader) {
        super(OBJECT_CHILD, rbTitle, context, asyncImageLoader);
        if (title == null) {
            mTitle = context.getString(R.string.search_web_item_text);
        } else {
            mTitle = title;
            mImageUrl = imageUrl;
            mVideoUrl = videoUrl;
        }
    }

    public static BingSearchObject createGroup(Context context, String radiobuttonId,
            AsyncImageLoader asyncImageLoader) {
        return new BingSearchObject(context, radiobuttonId, asyncImageLoader);
    }

    /**
     * Children reuse this object's image loader.
     */
    private BingSearchObject createChild(Context context, String title, String imageUrl,
            String videoUrl, String rbString) {
        return new BingSearchObject(context, rbString, title, imageUrl, videoUrl,
                mAsyncImageLoader);
    }

    @Override
    public void startSearch(String keyWord) {
        // Replaces the child list with the fetched results, blocking until the request ends or
        // fails. A failed search yields an empty or partial list, not null.
        this.mSearchObjectList = searchFromWeb(keyWord);
    }

    @Override
    public boolean onClick() {
        // Each click makes a new task, since an AsyncTask can be executed only once; the field
        // keeps only the latest one.
        mBingTask = new BingTask();
        mBingTask.execute(mVideoUrl);

        return true;
    }

    /**
     * Any failure, such as a network error, a response that is not a JSON array (failing the cast)
     * or a missing key, is logged, and the children built so far are returned. For example, if the
     * third object lacks thumbnail_url, the list holds the first two.
     */
    private ArrayList<ISearchObject> searchFromWeb(String keyWord) {

        ArrayList<ISearchObject> list = new ArrayList<ISearchObject>();
        HttpClient client = null;
        try {
            String url = System.getProperty(SEARCH_HOST_PROP, "http://videos.search.example") + SEARCH_URL
                    + YouTubeUtility.filterKeywordforSearch(keyWord) + YOUTUBE_WEBSITE;

            HttpGet get = new HttpGet(url);
            client = newHttpClient();
            HttpResponse response = client.execute(get);
            String result = EntityUtils.toString(response.getEntity());

            Object json = new JSONTokener(result).nextValue();

            JSONArray jsonArray = (JSONArray) json;

            int length = jsonArray.length();
            for (int i = 0; i < length; i++) {
                JSONObject object = jsonArray.getJSONObject(i);

                list.add(createChild(mContext, object.getString(TITLE),
                        object.getString(THUMBNAIL_URL), object.getString(HOST_URL),
                        ISearchObject.SEARCH_TYPE_WEB));
            }

        } catch (Exception e) {
            Log.e(TAG, e.getMessage());
        } finally {
            // The connection manager is shut down whether the request succeeded or not, releasing
            // the client's connections.
            if (client != null) {
                client.getConnectionManager().shutdown();
            }
        }

        return list;
    }

    public static HttpClient newHttpClient() {
        HttpClient client = new DefaultHttpClient();
        HttpParams params = client.getParams();

        // 30000 ms gives a 30 second limit to open a connection, and 3600000 ms gives up to one
        // hour to obtain a connection from the client's manager.
        HttpConnectionParams.setConnectionTimeout(params, 30000);
        ConnManagerParams.setTimeout(params, 3600000L);
        return client;
    }

    private class BingTask extends AsyncTask<String, String, String> {

        @Override
        protected String doInBackground(String... initailUrl) {

            // Sent from the worker thread; the handler shows the dialog on the main thread.
            mBingHandler.sendEmptyMessage(DIALOG_START);

            String url = initailUrl[0];
            try {
                // A URL that is not a supported YouTube link returns null at once, which
                // onPostExecute turns into the not-supported toast.
                if (YouTubeUtility.isSupportYoutube(url)) {
                    // Cleared first, so a failed lookup also leads to the 3GP fallback below.
                    url = null;
                    // The format string and flag are passed as given. The video id is parsed from
                    // the original link, not from the cleared url.
                    url = YouTubeUtility.calculateYouTubeUrl("18",
                            true, YouTubeUtility.parseURLToVideoId(initailUrl[0]));
                } else {
                    return null;
                }
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached with null when calculateYouTubeUrl found no URL or could not reach the host.
            if (url == null) {
                // fall back to the 3GP stream of the same video
                url = YouTubeUtility.getYoutube3GPContent(YouTubeUtility.parseURLToVideoId(initailUrl[0]));
            }

            return url;
        }

        /**
         * Runs on the main thread and is skipped by AsyncTask when the task was cancelled, so a
         * cancelled lookup neither sends the close message here nor opens the player.
         */
        @Override
        protected void onPostExecute(String url) {
            super.onPostExecute(url);
            mBingHandler.sendEmptyMessage(DIALOG_CLOSE);

            if (url != null) {
                Message msg = Message.obtain();
                msg.obj = url;
                msg.what = START_ACTIVITY;

                // Delayed 100 ms behind the close message, so the dialog is dismissed before the
                // player starts.
                mBingHandler.sendMessageDelayed(msg, 100);
            } else {
                mBingHandler.sendEmptyMessage(YOUTUBE_NOT_SUPPORT);
            }
        }
    };

    /**
     * Bound to the main looper, so the dialog, the toast and startActivity run on the UI thread
     * whichever thread sends the message.
     */
    private Handler mBingHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what) {
                case DIALOG_START:
                    if (mProgressDialog == null) {
                        mProgressDialog = new android.app.ProgressDialog(mContext);

                        mProgressDialog.setMessage(mContext
                                .getString(R.string.search_retrieving_youtube_content));
                        mProgressDialog.setIndeterminate(true);
                        // Dismissing the dialog cancels the lookup, so no player opens afterwards.
                        mProgressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                // The listener reads the field at cancel time, so it reaches
                                // whichever task is current. cancel(false) lets a running
                                // doInBackground finish but drops its result.
                                if (mBingTask != null) {
                                    mBingTask.cancel(false);
                                }
                            }
                        });
                    }

                    // Avoids showing the same dialog twice when a second click arrives while it is
                    // already up.
                    if (!mProgressDialog.isShowing()) {
                        mProgressDialog.show();
                    }
                    break;
                case DIALOG_CLOSE:

                    // Closing is a no-op when no dialog was ever built or it is already hidden.
                    if (mProgressDialog != null) {
                        if (mProgressDialog.isShowing()) {
                            mProgressDialog.dismiss();
                        }
                    }
                    break;
                case START_ACTIVITY:
                    String url = (String) msg.obj;

                    // A null URL here is reported the same way as an unsupported link.
                    if (url != null) {

                        Intent myIntent = new Intent(mContext, VideoPlayer.class);
                        Uri uri = Uri.parse(url);
                        myIntent.setData(uri);
                        // Every launch from this path marks the content as YouTube.
                        myIntent.putExtra("com.altarel.IMP.RealPlayer.isYoutube", true);
                        mContext.startActivity(myIntent);

                    } else {
                        mBingHandler.sendEmptyMessage(YOUTUBE_NOT_SUPPORT);
                    }
                    break;
                case YOUTUBE_NOT_SUPPORT:
                    Toast.makeText(mContext, R.string.search_cannot_get_video_content,
                            Toast.LENGTH_SHORT).show();
                    break;
                default:
                    break;
            }
        }
    };
}
