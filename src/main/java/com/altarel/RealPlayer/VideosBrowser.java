/*
 * Lists the device's external-storage videos whose folder passes the imported/blocked folder
 * check, sorted by upper-cased title, and lets the user play or delete them. getVideoList collects
 * MediaStore ids, and the inner adapter holds only those ids, resolving each one through
 * getVideoById whenever a row is drawn, clicked or long-pressed. A long press stores the chosen id
 * and title in fields and then shows the delete dialog. Its OK button deletes the thumbnail, the
 * provider row and the file, and reloads the list when a row was removed. onResume builds a
 * now-playing button from the shared RealMediaStore's current video, list and position.
 */
package com.altarel.RealPlayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.reporting.ReportingManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Set;

/**
 * This class provides the browser for all videos on the current device.
 * The user can also delete items from this list.
 */
public class VideosBrowser extends MediaViewer implements View.OnCreateContextMenuListener {

    private static String TAG = "RP-VideoBrowser";
    VideoListAdapter mListAdapter;
    /**
     * Dialog id passed to showDialog and matched in both onCreateDialog and onPrepareDialog.
     */
    private final int DELETE_VIDEO_DIALOG = 1;
    /**
     * Request code for the settings screen; onActivityResult reloads the list only when this code
     * returns with RESULT_OK.
     */
    private final int VIDEO_BROWSER_REQUEST = 1;

    /**
     * Set by onCreateContextMenu and read by the dialog's OK handler; -1 means no video is
     * selected.
     */
    private int mDeleteVideoID = -1;
    private String mDeleteVideoTitle = null;

    /** inherit javadoc */
    public void onCreate(Bundle savedInstanceState) {
        LogEngine.d(TAG, "onCreate()");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.video_browser);
        // Later code casts mMediaView to ListView, so the layout must provide a ListView with this
        // id.
        mMediaView = findViewById(R.id.MediaItemListView);

        // The adapter must exist before invalidateView runs, because invalidateView calls
        // mListAdapter.invalidateData.
        mListAdapter = new VideoListAdapter(this);
        ((ListView) mMediaView).setOnCreateContextMenuListener(this);
        invalidateView();
        ReportingManager.getReportingManager(this.getApplicationContext())
        .trackPageView("/videoBrowser");
    }

    /** inherit javadoc */
    public void onSaveInstanceState(Bundle outState) {
        // getCheckedItemPosition returns ListView.INVALID_POSITION when no row is checked.
        outState.putInt("highlightedItem", ((ListView) mMediaView).getCheckedItemPosition());
        super.onSaveInstanceState(outState);
    }

    /** inherit javadoc */
    @Override public void onStart() {
        super.onStart();
        mTitleBar.setTitle(R.string.videos);
    }

    /** inherit javadoc */
    @Override public void onResume() {
        super.onResume();
        LogEngine.d(TAG, "onResume()");
        // When the shared store holds a video uri, the title bar gets a button that reopens
        // HXMediaPlayer with the same extras onItemClick uses: file, id list and position.
        if (RealMediaStore.getMediaStore().mVideoUri != null) {
            Intent intent = new Intent(this, HXMediaPlayer.class);
            String videoUri = RealMediaStore.getMediaStore().mVideoUri;
            intent.putExtra("VideoFile", videoUri);
            intent.putExtra("videoList", RealMediaStore.getMediaStore().mVideoPlayList);
            intent.putExtra("position", RealMediaStore.getMediaStore().mVideoListPos);
            // The label is the file name without its extension; for example, "/sdcard/clip.mp4"
            // gives nameStart 8 and nameEnd 12, so the label is "clip".
            int nameStart = videoUri.lastIndexOf('/') + 1;
            int nameEnd = videoUri.lastIndexOf('.');
            // Handles a name with no dot after the last slash; for example, "/a.b/clip" gives
            // nameEnd 2, which is less than nameStart 5, so the whole tail "clip" is used.
            if (nameEnd < nameStart) {
                nameEnd = videoUri.length();
            }
            mTitleBar.setNowPlayingButton(intent
                    , videoUri.substring(nameStart, nameEnd), null);
        } else {
            mTitleBar.hideNowPlayingButton();
        }
    }

    /** inherit javadoc */
    @Override public void onPause() {
        super.onPause();
        LogEngine.d(TAG, "onPause()");
    }

    /** inherit javadoc */
    @Override public void onDestroy() {
        LogEngine.d(TAG, "onDestroy()");
        ((ListView) mMediaView).setAdapter(null);
        if (mListAdapter != null) {
            mListAdapter.cleanUp();
            mListAdapter = null;
        }
        super.onDestroy();
    }

    /** inherit javadoc */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // returning from the settings screen only refreshes the view
        if ((resultCode == RESULT_OK) && (requestCode == VIDEO_BROWSER_REQUEST)) {
            invalidateView();
        }        
    }

    /**
     * Reloads the list of video ids and rebinds the list view to the adapter.
     */
    public void invalidateView() {
        LogEngine.v(TAG, "invalidateView");
        ((ListView) mMediaView).setOnItemClickListener(null);
        ((ListView) mMediaView).setAdapter(null);
        // getVideoList runs a content provider query on the calling thread.
        mListAdapter.invalidateData(getVideoList());
        ((ListView) mMediaView).setAdapter(mListAdapter);
        ((ListView) mMediaView).setOnItemClickListener(mListAdapter);
        return;
    }

    /** inherit javadoc */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.browser_menu, menu);
        return true;
    }

    /** inherit javadoc */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent = null;
        switch (item.getItemId()) {
        case R.id.settings:
            intent = new Intent(VideosBrowser.this, VideoSettings.class);
            // Started for a result so that onActivityResult can reload the list when the settings
            // screen returns RESULT_OK.
            startActivityForResult(intent, VIDEO_BROWSER_REQUEST);
            return true;
        }
        // Any other menu item is reported as not handled here.
        return false;
    }

    public void onCreateContextMenu(ContextMenu menu, View v
            , ContextMenu.ContextMenuInfo menuInfo) {
        LogEngine.v(TAG, "onCreateContextMenu");
        // Cleared first so that each early return leaves no stale selection behind.
        mDeleteVideoID = -1;
        mDeleteVideoTitle = null;
        AdapterView.AdapterContextMenuInfo info;
        try {
            info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        }
        catch (ClassCastException e) {
            // If menuInfo is not an adapter menu info, the method logs and returns without showing
            // a dialog.
            LogEngine.e(TAG, "bad menuInfo", e);
            return;
        }
        // info.id is not the video id, so look it up through the adapter.
        BaseAdapter b = (BaseAdapter) ((ListView) mMediaView).getAdapter();
        // getItem unboxes the MediaStore id stored in the adapter's list for this row.
        mDeleteVideoID = (Integer) b.getItem(info.position);
        RealMediaStore.MediaFile m = getVideoById(mDeleteVideoID);
        // If the video is no longer in the provider, no dialog is shown and the id is reset.
        if (m == null) {
            mDeleteVideoID = -1;
            return;
        }
        mDeleteVideoTitle = m.getTitle();
        // showDialog builds the dialog once through onCreateDialog, then calls onPrepareDialog
        // before each display, so the title is refreshed for every long press.
        showDialog(DELETE_VIDEO_DIALOG);
    }

    /** inherit javadoc */
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DELETE_VIDEO_DIALOG:
            // The delete_item layout inflated in onCreateDialog must contain a TextView with this
            // id.
            TextView tv = (TextView) dialog.findViewById(R.id.deleteTitle);
            tv.setText(mDeleteVideoTitle);
            break;
        }
    }

    /** inherit javadoc */
    public Dialog onCreateDialog(int dialogID) {
        Dialog dialog = null;
        switch (dialogID) {
        case DELETE_VIDEO_DIALOG:
            final View v = getLayoutInflater().inflate(R.layout.delete_item, null);
            // The title and message are null, so the dialog's content comes only from the inflated
            // delete_item view.
            dialog = new AlertDialog.Builder(this)
            .setTitle(null)
            .setMessage(null)
            .setView(v)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    // Reads mDeleteVideoID at the moment OK is pressed, so it still holds the id
                    // from the latest long press. The list is reloaded only when the provider
                    // reports a deleted row.
                    if (VideosBrowser.this.deleteVideoById(mDeleteVideoID) == true) {
                        VideosBrowser.this.invalidateView();
                    }
                }
            })
            .setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                // Cancel adds nothing beyond the dialog's default dismissal.
                public void onClick(DialogInterface dialog, int which) {
                }
            })                
            .create();
            break;
        }
        // Unknown dialog ids return null.
        return dialog;
    }

    /**
     * Implements onConfigurationChanged to detect orientation or keyboard hide/reveal.
     * Nothing to do beyond the default handling.
     */
    @Override public void onConfigurationChanged(Configuration newConfig) {
        LogEngine.v(TAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Adapter used to manage the display of the list of videos.
     */
    private class VideoListAdapter extends BaseAdapter implements AdapterView.OnItemClickListener {
        /**
         * MediaStore video ids in display order; the list is null before the first invalidateData
         * call and after cleanUp.
         */
        private ArrayList<Integer> mData;
        private LayoutInflater mInflater;

        public VideoListAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        void cleanUp() {
            if (mData != null) {
                mData.clear();
                mData = null;
            }
        }

        private void invalidateData(ArrayList<Integer> newData) {
            // Only the reference is replaced, with no change notification; invalidateView resets
            // the adapter so the list reads the new data.
            mData = newData;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getCount()
         */
        public int getCount() {
            // A null list gives zero rows.
            return mData == null ? 0 : mData.size();
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItem(int)
         */
        public Object getItem(int pos) {
            // Returns the boxed MediaStore id for the row.
            return mData.get(pos);
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getItemId(int)
         */
        public long getItemId(int pos) {
            // The row position serves as the item id, not the video id.
            return pos;
        }

        /* (non-Javadoc)
         * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
         */
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder vh;
            // Holder pattern: findViewById runs once per inflated row, the holder is kept in the
            // view's tag, and recycled views reuse it.
            if (convertView == null) {
                convertView = mInflater.inflate(R.layout.video_list_item, null);
                vh = new ViewHolder();
                vh.albumArt = (ImageView) convertView.findViewById(R.id.icon);
                vh.title = (TextView) convertView.findViewById(R.id.title);
                vh.duration = (TextView) convertView.findViewById(R.id.duration);
                convertView.setTag(vh);
            } else {
                vh = (ViewHolder) convertView.getTag();
            }

            // Each row bind makes its own provider query for the video.
            RealMediaStore.MediaFile m = getVideoById(mData.get(position));
            // A null result means the id is gone from the provider or the query threw, so a
            // placeholder row is shown.
            if (m == null) {
                LogEngine.v(TAG, "Default Video");
                vh.title.setText("Def Video");
                vh.duration.setText("00:00");
                vh.albumArt.setImageResource(R.drawable.missing_video);
                convertView.setBackgroundResource(R.drawable.video_list_item_background);
            } else {
                vh.title.setText(m.getTitle());
                // The duration is stored in milliseconds and passed to makeTimeString in seconds;
                // for example, 125000 becomes 125.
                if (m.getDuration() > 0)
                    vh.duration.setText(MediaUtils.makeTimeString(parent.getContext()
                            , m.getDuration()/1000L));
                else
                    vh.duration.setText("00:00");
                // If no mini thumbnail is returned, the missing_video image is shown.
                Bitmap b = mDataStore.fetchVideoMiniThumbnail(m.getUri());
                if (b != null) {
                    vh.albumArt.setImageBitmap(b);
                } else {
                    vh.albumArt.setImageResource(R.drawable.missing_video);
                }
                convertView.setBackgroundResource(R.drawable.video_list_item_background);
            }
            return convertView;
        }

        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
            // A video that has since disappeared makes the click do nothing.
            RealMediaStore.MediaFile video = getVideoById(mData.get(pos));
            if (video == null) {
                return;
            }
            String uri = video.getUri();
            
            Intent intent = new Intent(VideosBrowser.this, HXMediaPlayer.class);
            
            intent.putExtra("VideoFile", "file://" + uri);
            // The full id list and the clicked position are both sent, so the player receives the
            // whole list in order.
            intent.putExtra("videoList", mData);
            intent.putExtra("position", pos);

            startActivity(intent);
            
            ReportingManager.getReportingManager(VideosBrowser.this.getApplicationContext())
            .trackEvent("list_item_clicked","button", "videoListItem",1);
            
        }

        private class ViewHolder {
            ImageView albumArt;
            TextView title;
            TextView duration;
        }
    }

    private ArrayList<Integer> getVideoList() {
        // Only the external storage volume is queried.
        Uri video_uri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Audio.Media.ARTIST,
                MediaStore.Video.Media.ALBUM,
                MediaStore.Video.Media.DURATION,      /* duration in milliseconds */
                MediaStore.Video.Media.DATA      /* full path name */
        };

        // Sorting on upper(title) orders the list without regard to letter case.
        Cursor c = getContentResolver().query(video_uri, projection, 
                null, null, "upper(" + MediaStore.Video.Media.TITLE + ")");

        ArrayList<Integer> ids = new ArrayList<Integer>();
        String folderPath;

        if (c != null) {
            // Both folder sets are fetched once per reload, and every video's folder is then
            // checked against both.
            Set<String> importedFolders = mDataStore.getMediaFolders(1, true);
            Set<String> blockedFolders = mDataStore.getMediaFolders(1, false);

            int idCol = c.getColumnIndex(MediaStore.Video.Media._ID);
            int pathCol = c.getColumnIndex(MediaStore.Video.Media.DATA);
            if (c.moveToFirst()) {
                do {
                    int id = c.getInt(idCol);
                    String path = c.getString(pathCol);

                    // The folder is the path up to the last slash; for example,
                    // "/sdcard/Movies/clip.mp4" gives "/sdcard/Movies".
                    folderPath = path.substring(0, path.lastIndexOf('/'));

                    if (MediaUtils.checkIfImported(importedFolders, blockedFolders,
                            folderPath)) {
                        ids.add(id);
                    }
                } while (c.moveToNext());
            }
            // A null cursor skips the block, so an empty list is returned.
            c.close();
        }
        return ids;
    }

    private RealMediaStore.MediaFile getVideoById(int id) {
        RealMediaStore ms = RealMediaStore.getMediaStore();
        String[] projection = new String[] {
                MediaStore.Video.Media._ID,
                MediaStore.Video.Media.TITLE,
                MediaStore.Video.Media.DATA,      /* full path name */
                MediaStore.Video.Media.DURATION      /* duration milliseconds */
        };
        RealMediaStore.MediaFile m = null;
        
        // Builds a single-row content uri by appending the id to the external video uri.
        Uri my_video_uri = ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);
        Cursor c = getContentResolver().query(my_video_uri, projection, null, null, null);

        if (c != null) {
            try {
                // The Audio.Media column constants name the same columns (_id, title, _data,
                // duration) that the Video projection requests.
                int idCol = c.getColumnIndex(MediaStore.Audio.Media._ID);
                int tCol = c.getColumnIndex(MediaStore.Audio.Media.TITLE);
                int pCol = c.getColumnIndex(MediaStore.Audio.Media.DATA);
                int dCol = c.getColumnIndex(MediaStore.Audio.Media.DURATION);
                // An empty cursor leaves m null, so callers get null for an unknown id.
                if (c.moveToFirst()) {
                    m = ms.make(c.getInt(idCol));
                    m.setTitle(c.getString(tCol));
                    m.setUri(c.getString(pCol));
                    m.setDuration(c.getInt(dCol));
                }
                c.close();
            } catch (Exception e) {
                LogEngine.d(TAG, "getVideoById:" + e.getMessage());  
                m = null;
            }
        }
        return m;
    }

    private boolean deleteVideoById(int id) {
        // The video is looked up before deletion so its path is still available for the thumbnail
        // and file removal.
        RealMediaStore.MediaFile m = getVideoById(id);

        // delete mini thumb of video.
        String path = m.getUri();
        // The thumbnail path combines the default thumbnail directory with the name that
        // mDataStore maps from the video path.
        String thumbPath = DataStore.DefaultVideoThumbStoreDir
            + "/" + mDataStore.getVideoThumbPath(path);
        File thumbFile = new File(thumbPath);
        if (thumbFile.exists()) {
            thumbFile.delete();
            LogEngine.v(TAG, "deleteVideoById:thumbnail deleted:" + thumbFile);
        }
        // Now do the video delete
        Uri my_video_uri = ContentUris.withAppendedId(
                MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

        // The provider delete returns the number of rows it removed.
        int val = getContentResolver().delete(my_video_uri, null, null);
        boolean retVal = false;
        LogEngine.v(TAG, "deleteVideoById:id, val: " + id + "," + val);
        // The file on disk is removed whatever count the provider returned.
        File file = new File(m.getUri());
        synchronized (file) {
            if (file.exists()) {
                file.delete();
            }
        }
        
        // Only when the provider removed at least one row does the method notify observers and
        // return true; the dialog's caller then reloads the list.
        if (val >= 1) {
            getContentResolver().notifyChange(Uri.parse("content://video"), null);
            retVal = true;
        }
        return retVal;
    }

}
