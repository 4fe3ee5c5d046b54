/*
 * Shows the video tab's top-level list of video groups and swaps its content as storage and
 * network state change. getVideoGroups builds the rows from DataStore counts: an all-videos total,
 * a separator, one row per indexed folder (DCIM first, the storage-root group last), and a row for
 * a secondary storage root. buildVideoGroup fills in each folder row. The lifecycle, storage and
 * network callbacks choose between that list, a list with a placeholder row, or a NoSDCardView,
 * and pass the chosen view to restartViewStack. mVideoGroupList holds the rows on screen so a
 * tapped position maps back to its item; tapping the secondary root row switches to
 * getExtVideoGroups, and the back key returns.
 */
package com.altarel.IMP.activity.video;

import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.view.ContextMenu;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.activity.NoSDCardView;
import com.altarel.IMP.activity.core.IMPTabActivity;
import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.IMP.adapter.CommonVideoListAdapter;
import com.altarel.IMP.scanner.FileListItem;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;

import java.io.File;
import java.util.ArrayList;

public class VideoMainActivity extends IMPTabActivity {

    private static final String TAG = "RP-VideoMainActivity";
    /**
     * Public and static so other code can request a rebuild; onResume reloads while it is true,
     * and reloadView resets it to false.
     */
    public static boolean mRefresh = false;
    /**
     * Rows currently in the adapter, in display order; onItemClick indexes it by list position, so
     * it must be the very list passed to the adapter. getVideoGroups and getExtVideoGroups replace
     * it after calling clearGroupIcon on the old rows.
     */
    private ArrayList<FileListItem> mVideoGroupList = null;
    private IMPVideoListView mVideoListView = null;

    private CommonVideoListAdapter mVideoAdapter = null;
    /**
     * Secondary storage root read from the "extSDCardRootPath" preference at creation; it may be
     * null, and FileUtils.getExtStoreExist decides whether it is usable.
     */
    private String mExternalSDCardRootPath = null;
    /**
     * True while the list shows the secondary storage's folders instead of the main groups; a tap
     * on the secondary root row sets it and the back key clears it.
     */
    private boolean mInExtStorageDir = false;

    public VideoMainActivity() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        mVideoListView = new IMPVideoListView(this);
        // A transparent cache color hint lets the list draw over its background while scrolling.
        mVideoListView.setCacheColorHint(0);
        mExternalSDCardRootPath = IMPUtil.getPref(this, "extSDCardRootPath", null);

        // The total indexed count decides between the full group list and the placeholder views
        // below.
        int mediaCount = DataStore.getInstance(this).getTotalCount();

        if (isSDMounted()) {
            if (mediaCount > 0) {
                reloadView();
            } else if (isNetworkConnected()) {
                ArrayList<FileListItem> list = getVideoGroups();
                list.add(noVideoView());
                mVideoAdapter = new CommonVideoListAdapter(this, list);
                mVideoListView.setAdapter(mVideoAdapter);
                restartViewStack(mVideoListView);
            } else {
                NoSDCardView nsv = new NoSDCardView(this, this.getString(R.string.no_video));
                restartViewStack(nsv);
            }
            // The context menu is registered only on the mounted path, while onDestroy unregisters
            // whenever the list view exists.
            registerForContextMenu(mVideoListView);
        } else {
            // Main storage is not mounted, but a usable secondary root can still supply groups.
            boolean isExtStorage = FileUtils.getExtStoreExist(mExternalSDCardRootPath);

            if (isExtStorage) {
                mVideoAdapter = new CommonVideoListAdapter(this, getVideoGroups());
                mVideoListView.setAdapter(mVideoAdapter);
                restartViewStack(mVideoListView);
            } else {
                onSDCardUnmounted();   // no SD card
            }
        }
        // Removes the "fvv" event, the key buildVideoGroup passes to trackEvent for ordinary
        // folder rows, after the list building above has run.
        DLPStatsManager.getInstance(this).removeEvent("fvv");
        // Build.VERSION.SDK is a string, so it is parsed; on API 14 and later, devices without a
        // hardware menu key get the on-screen menu button hidden.
        if (Integer.parseInt(Build.VERSION.SDK) >= 14) {
            if (!ViewConfiguration.get(this).hasPermanentMenuKey())
                HideMenuButton();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");
        // Network and card state are refreshed first, so the reload below sees the current state.
        checkNetworkConnectivity();
        checkSDCardStateWithChangeActions();

        // Skips the reload while getExternalStoragePath() returns exactly "/".
        if (IMPUtil.getExternalStoragePath().compareTo("/") != 0) {
            if (mRefresh) {
                reloadView();
            }
        }
    }

    @Override
    public void onPause() {
        Log.d(TAG, "onPause");
        super.onPause();
    }

    @Override
    public void onStop() {
        Log.d(TAG, "onStop");

        super.onStop();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases each row's icon and drops the list.
        clearVideoGroupList();

        if (mVideoListView != null)
            unregisterForContextMenu(mVideoListView);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean result = true;
        // Back returns to the main groups only while the secondary storage folders are shown, and
        // the key is consumed (true); otherwise the base class handles it.
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN && mInExtStorageDir) {
            mInExtStorageDir = false;
            mVideoAdapter = new CommonVideoListAdapter(this, getVideoGroups());
            mVideoListView.setAdapter(mVideoAdapter);
            restartViewStack(mVideoListView);
        } else {
            result = super.onKeyDown(keyCode, event);
        }
        return result;
    }

    @Override
    protected void onSDCardMounted() {
        super.onSDCardMounted();
        // A remount rebuilds the full list, since counts and folders may have changed.
        reloadView();
    }

    @Override
    protected void onSDCardUnmounted() {
        super.onSDCardUnmounted();
        if (isNetworkConnected()) {
            noSDwithNetwork();
        } else {
            noSDnoNetwork();
        }
    }

    @Override
    protected void onNetworkConnected() {
        super.onNetworkConnected();

        // A network change matters here only while the card is unmounted; a mounted list is left
        // alone.
        if (!isSDMounted())
            noSDwithNetwork();
    }

    @Override
    protected void onNetworkDisconnected() {
        super.onNetworkDisconnected();

        if (!isSDMounted())
            noSDnoNetwork();
    }

    private void reloadView() {
        Log.d(TAG, "reloadView()");
        // Clears the refresh request before rebuilding, so the next onResume does not reload
        // again.
        mRefresh = false;
        mVideoAdapter = new CommonVideoListAdapter(this, getVideoGroups());
        mVideoListView.setAdapter(mVideoAdapter);
        restartViewStack(mVideoListView);
    }

    /**
     * Placeholder row with only a name set, with no path, count or icon.
     */
    private FileListItem noSDCardView() {
        FileListItem item = new FileListItem();
        item.setName(getResources().getString(R.string.no_sdcard_video));
        return item;
    }

    private FileListItem noVideoView() {
        FileListItem item = new FileListItem();
        item.setName(getResources().getString(R.string.no_video));
        return item;
    }

    /*
     * No SDCard
     * With network connection
     */
    private void noSDwithNetwork() {
        // The list always keeps the separator; the no-card row is appended only while storage is
        // still unmounted.
        ArrayList<FileListItem> list = getVideoGroups();
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            list.add(noSDCardView());
        }
        mVideoAdapter = new CommonVideoListAdapter(this, list);
        mVideoListView.setAdapter(mVideoAdapter);
        restartViewStack(mVideoListView);
    }

    /*
     * No SDCard
     * No network connection
     */
    private void noSDnoNetwork() {
        // Replaces the view only if storage is still unmounted; otherwise the current view stays.
        if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            NoSDCardView nsv = new NoSDCardView(this, this.getString(R.string.no_sdcard_video));
            restartViewStack(nsv);
        }
    }

    /**
     * Picks one of three row kinds from the name FileUtils.getCurDirName returns for the category:
     * the unknown marker (files directly in a storage root) becomes the "my videos" row, DCIM
     * becomes the camcorder row, and anything else is labelled with that name. For example, a DCIM
     * folder path yields the camcorder label with its own media count and the "fvc" event.
     */
    private FileListItem buildVideoGroup(String category, boolean extStorage) {

        Log.d(TAG, "\t\t buildVideoGroup: " + category);
        String curPathCategory = FileUtils.getCurDirName(category);

        String camcorder = getResources().getString(R.string.camcorder);

        FileListItem item = new FileListItem();
        // Matches the marker entry that getVideoCategories appends when a storage root holds media
        // files directly.
        if (curPathCategory.equalsIgnoreCase(getResources().getString(R.string.unknown))) {
            // The row's path follows mInExtStorageDir, while its count follows the extStorage
            // argument.
            if (mInExtStorageDir) {
                item.setPath(mExternalSDCardRootPath);
            } else {
                item.setPath(IMPUtil.getExternalStoragePath());
            }

            item.setName(getResources().getString(R.string.my_videos));

            int count;
            if (!extStorage) {
                count = DataStore.getInstance(this).getMediaCntAtSDRootDir(IMPUtil.getExternalStoragePath(), false);
                item.setMediaCount(count);
            } else {
                count = DataStore.getInstance(this).getMediaCntAtSDRootDir(mExternalSDCardRootPath, true);
                item.setMediaCount(DataStore.getInstance(this).getMediaCntAtSDRootDir(mExternalSDCardRootPath, true));
            }

            // Records the root-level count under "fv".
            DLPStatsManager.getInstance(this).trackEvent("fv", String.valueOf(count));
        } else if ("DCIM".equalsIgnoreCase(curPathCategory)) {
            item.setPath(category);
            item.setName(camcorder);

            int camCount = DataStore.getInstance(this).getCurMediaCount(category);
            item.setMediaCount(camCount);
            DLPStatsManager.getInstance(this).trackEvent("fvc", String.valueOf(camCount));
        } else {
            item.setPath(category);
            item.setName(curPathCategory);

            int count = DataStore.getInstance(this).getCurMediaCount(category);
            item.setMediaCount(count);
            DLPStatsManager.getInstance(this).trackEvent("fvv", count);
        }

        // Each row decodes its own folder bitmap; clearVideoGroupList later calls clearGroupIcon
        // on it.
        item.setGroupIcon(BitmapFactory.decodeResource(getResources(), R.drawable.video_folder));

        return item;
    }

    /**
     * Separator row carrying only a name; onItemClick recognises it by that name and ignores taps
     * on it.
     */
    private FileListItem UserVideosSeparator() {
        FileListItem item = new FileListItem();
        item.setName(getResources().getString(R.string.videos_by_folder));
        return item;
    }

    /**
     * Calls clearGroupIcon on every row before emptying the list; when the list is already null it
     * just leaves it null.
     */
    private void clearVideoGroupList() {
        if (mVideoGroupList != null) {
            for (FileListItem item : mVideoGroupList) {
                item.clearGroupIcon();
            }
            mVideoGroupList.clear();
        }
        mVideoGroupList = null;
    }

    /**
     * Assembles rows in a fixed order. Example: storage mounted, 12 videos, folders DCIM and
     * Movies, 3 files in the root: All videos (12), separator, camcorder, Movies, my videos (3),
     * then the secondary root row if it has media.
     */
    private ArrayList<FileListItem> getVideoGroups() {
        Log.d(TAG, "Start getVideoGroups");
        int mediaCount = 0;
        FileListItem item = null;

        if (mVideoGroupList != null) {
            clearVideoGroupList();
        }
        ArrayList<FileListItem> list = new ArrayList<FileListItem>();

        boolean isExtStorage = FileUtils.getExtStoreExist(mExternalSDCardRootPath);
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            /* 1. All Videos group*/
            Log.d(TAG, "\t1. All Videos group");
            // With a secondary store present the grand total is used (it spans both stores);
            // otherwise only the main storage count.
            if (isExtStorage) {
                mediaCount = DataStore.getInstance(this).getTotalCount();
            } else {
                mediaCount = DataStore.getInstance(this).getMediaCntFromStorage(false);
            }
            // The all-videos row is left out when the count is zero.
            if (mediaCount > 0) {
                item = new FileListItem();
                item.setName(getResources().getString(R.string.allvideos));
                item.setMediaCount(mediaCount);
                item.setGroupIcon(BitmapFactory.decodeResource(getResources(), R.drawable.video_default_icon));

                list.add(item);
            }
        }

        /* 2. User Videos Separator*/
        Log.d(TAG, "\t2. User Videos Separator");
        // The separator is added even when storage is unmounted, so the list is never empty.
        list.add(UserVideosSeparator());

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            /* 3. User video groups*/
            Log.d(TAG, "\t3. User video groups");
            ArrayList<String> categories = getVideoCategories(DataStore.getInstance(this).getKeyDirPathList(), false);
            if (categories != null) {
                for (String category : categories) {
                    if (category != null) {
                        Log.d(TAG, "category is " + category);
                        item = buildVideoGroup(category, false);
                        if (item != null) {
                            list.add(item);
                        }
                    }
                }
            }
        }

        // Names the secondary root row after the third path segment. Example: "/mnt/extsd" split
        // on "/" gives ["", "mnt", "extsd"], so the name is "extsd"; "/extsd" gives only two parts
        // and no row. Paths without "/" are split on a backslash instead.
        if (isExtStorage) {
            //classify external storage to a group with the first class folder as a name
            int mediaCntInExtStorage = DataStore.getInstance(this).getCurMediaCount(mExternalSDCardRootPath);
            if (mediaCntInExtStorage > 0) {
                String[] strArray;
                if (mExternalSDCardRootPath.indexOf("/") == -1) {
                    strArray = mExternalSDCardRootPath.split("\\\\");
                } else {
                    strArray = mExternalSDCardRootPath.split("/");
                }

                if (strArray.length > 2 && strArray[2] != null) {
                    FileListItem ExtMediaItem = new FileListItem();
                    ExtMediaItem.setPath(mExternalSDCardRootPath);
                    ExtMediaItem.setName(strArray[2]);
                    ExtMediaItem.setMediaCount(mediaCntInExtStorage);
                    ExtMediaItem.setGroupIcon(BitmapFactory.decodeResource(getResources(), R.drawable.video_folder));
                    list.add(ExtMediaItem);
                }
            }
        }

        // Stored so that click positions map to these rows.
        mVideoGroupList = list;
        Log.d(TAG, "End getVideoGroups");


        return list;
    }

    /**
     * Builds the list of directories under the external storage root.
     *
     * @return the group list, or null if the external storage root has no entries
     */
    private ArrayList<FileListItem> getExtVideoGroups() {
        ArrayList<FileListItem> list = null;
        Log.d(TAG, "Start getExtVideoGroups");
        File file = new File(mExternalSDCardRootPath);
        File[] fileList = file.listFiles();
        if (fileList == null || fileList.length <= 0) {
            //If no external storage root directory under android tree, just return
            return list;
        }

        if (mVideoGroupList != null) {
            clearVideoGroupList();
        }

        list = new ArrayList<FileListItem>();
        /* 2. User Videos Separator*/
        Log.d(TAG, "\t2. User Videos Separator");
        list.add(UserVideosSeparator());

        /* 3. User video groups*/
        Log.d(TAG, "\t3. User video groups");
        ArrayList<String> categories = getVideoCategories(DataStore.getInstance(this).getExtDirPathList(), true);
        if (categories != null) {
            for (String category : categories) {
                if (category != null) {
                    Log.d(TAG, "category is " + category);
                    FileListItem item = buildVideoGroup(category, true);
                    if (item != null) {
                        list.add(item);
                    }
                }
            }
        }
        mVideoGroupList = list;
        Log.d(TAG, "End getExtVideoGroups");
        return list;
    }


    /**
     * Returns null for null input. Otherwise it copies the paths, moving each DCIM folder to the
     * front with add(0, …), which reverses the order of several DCIM paths: ["/a/Movies",
     * "/a/DCIM", "/b/DCIM"] becomes ["/b/DCIM", "/a/DCIM", "/a/Movies"]. It then appends the
     * unknown marker when the chosen root holds media directly.
     */
    private ArrayList<String> getVideoCategories(ArrayList<String> oldcategories, boolean extStorage) {
        Log.d(TAG, "\t\t rebuild Video Categories");
        ArrayList<String> newcategories = null;

        if (oldcategories != null) {
            newcategories = new ArrayList<String>();
            for (String category : oldcategories) {
                String curPathCategory = FileUtils.getCurDirName(category);

                if ("DCIM".equalsIgnoreCase(curPathCategory)) {
                    newcategories.add(0, category);
                } else {
                    newcategories.add(category);
                }
            }

            if (!extStorage) {
                int mediaCntInSDRoot = DataStore.getInstance(this).getMediaCntAtSDRootDir(IMPUtil.getExternalStoragePath(), false);
                //media files directly in the storage root go to the unknown folder
                if (mediaCntInSDRoot > 0) {
                    newcategories.add(getResources().getString(R.string.unknown));
                }
            } else {
                int mediaCntInExt = DataStore.getInstance(this).getMediaCntAtSDRootDir(mExternalSDCardRootPath, true);
                //media files directly in the storage root go to the unknown folder
                if (mediaCntInExt > 0) {
                    newcategories.add(getResources().getString(R.string.unknown));
                }
            }
        }

        return newcategories;
    }

    /**
     * Hides the menu button and anchors the search button to the parent's right edge in its place.
     */
    private void HideMenuButton() {
        Button menuButton = (Button) findViewById(R.id.btn_menu);
        menuButton.setVisibility(View.GONE);

        Button searchButton = (Button) findViewById(R.id.btn_search);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchButton.getLayoutParams();
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        searchButton.setLayoutParams(params);
    }

    /*
     * IMPVideoListView
     */
    private class IMPVideoListView extends ListView implements ViewAnimatorChild {
        /**
         * List view whose ViewAnimatorChild callbacks only set the title bar; its menu hooks add
         * nothing and report nothing handled.
         */
        public IMPVideoListView(Context context) {
            super(context);
            initView();
        }

        public void initView() {
            // List state is not saved or restored; the activity rebuilds the adapter instead.
            setSaveEnabled(false);
            setFastScrollEnabled(true);

            setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
                    // Every tap is refused with a toast while main storage is unmounted, including
                    // taps on secondary storage rows.
                    if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
                        Toast.makeText(VideoMainActivity.this, R.string.sdcard_not_mounted, Toast.LENGTH_SHORT).show();
                    } else if (mVideoGroupList != null) {
                        // The position indexes mVideoGroupList directly, so the adapter must show
                        // exactly that list, in that order.
                        FileListItem item = mVideoGroupList.get(pos);
                        if (item != null) {
                            // Two entries named by resource strings launch other apps: the first
                            // through an explicit component, the second through a custom URI
                            // scheme, where a missing handler's ActivityNotFoundException is
                            // caught and ignored.
                            if (item.getName().matches(VideoMainActivity.this.getResources().getString(R.string.youtube))) {
                                Intent youtube = new Intent();
                                ComponentName comp = new ComponentName("com.google.android.youtube", "com.google.android.youtube.HomeActivity");
                                youtube.setComponent(comp);
                                youtube.setAction(Intent.ACTION_VIEW);
                                startActivity(youtube);
                            } else if (item.getName().matches(VideoMainActivity.this.getResources().getString(R.string.blockbuster))) {
                                try {
                                    Intent bb = new Intent(Intent.ACTION_VIEW);
                                    String url = "bbapp://";
                                    bb.setData(Uri.parse(url));
                                    startActivity(bb);
                                } catch (ActivityNotFoundException e) {
                                }
                            } else if (!item.getName().matches(VideoMainActivity.this.getResources().getString(R.string.videos_by_folder))) {
                                boolean isExtStorage = FileUtils.getExtStoreExist(mExternalSDCardRootPath);
                                //if click the external sd card, reshow mVideoListView to display the external sd dirs
                                if (isExtStorage && item.getPath().equalsIgnoreCase(mExternalSDCardRootPath) && !mInExtStorageDir) {
                                    mInExtStorageDir = true;
                                    mVideoAdapter = new CommonVideoListAdapter(VideoMainActivity.this, getExtVideoGroups());
                                    mVideoListView.setAdapter(mVideoAdapter);
                                    restartViewStack(mVideoListView);
                                } else {
                                    Intent intent = new Intent(VideoMainActivity.this, VideoBrowser.class);
                                    // VideoBrowser receives the row's display name as "category"
                                    // and its directory as "fullpath".
                                    intent.putExtra("category", item.getName());
                                    intent.putExtra("fullpath", item.getPath());
                                    startActivity(intent);
                                }

                            }
                        }
                    }
                }
            });
        }
        @Override
        public void destroyView() {
        }

        @Override
        public void setTitleBar() {
            VideoMainActivity.this.setTitleBar(R.string.video_title);
        }

        @Override
        public void onCreateOptionsMenu(MenuInflater inflater, Menu menu) {
        }

        @Override
        public boolean onOptionsItemSelected(MenuItem item) {
            return false;
        }

        @Override
        public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        }

        @Override
        public boolean onContextItemSelected(MenuItem item) {
            return false;
        }
    }
}
