/*
 * Builds the app's media library in DataStore. startScanning first imports every audio row from
 * the system MediaStore. A MediaFilter then walks the default key directory and any external card
 * directory found under /mnt, turning media files into a FileListItem tree, looking up durations
 * and passing audio and video lists to DataStore. On a first run on the card it also merges system
 * playlists and ratings, and it ends by pruning empty audio entries. The external-card fields set
 * during the walk are read by getTopDirName and decide each file's key-dir flag, and the default
 * key directory is walked before /mnt is searched.
 */
package com.altarel.IMP.scanner;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.activity.video.HelixMediaData;
import com.altarel.IMP.com.Constants;
import com.altarel.RealPlayer.R;
import com.altarel.billing.BillingManager;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;

/**
 * Scan the media files of the device. Media files may be in the 
 * device's main memory or extern memory.
 */
public class MediaScanner {

    private Context mContext;
    private static final String TAG = "RP-MediaScanner";
    /**
     * Root path of the external card found under /mnt; stays null until doScan finds a card, and
     * nothing here clears it.
     */
    private String mExtSDCardRootPath = null;
    /**
     * Once true, getTopDirName cuts every path at the card root and newly scanned files get keyDir
     * false.
     */
    private boolean mExtSDCardExist = false;
    /**
     * Length of the external storage directory path plus one, set at the start of each doScan;
     * getTopDirName falls back to it.
     */
    private int mSpeSDRootPathOffset = 0;
    private BillingManager mBillManager;

    public MediaScanner(Context applicationContext) {
        mContext = applicationContext;

        mBillManager = BillingManager.getInstance(mContext);
    }

    /**
     * Every step runs inside one try block, so an exception anywhere, such as in the audio insert,
     * skips all later steps including the empty-audio cleanup; the exception is printed, not
     * rethrown.
     */
    public void startScanning() {
        try {
            // Passes the current time in milliseconds.
            RealMediaStore.getMediaStore().doSyncSessionStuff(mContext, new Date().getTime());
            
            //audio files scanner
            ContentResolver resolver = mContext.getContentResolver();
            // All columns, no selection: every audio row on external storage goes to DataStore,
            // and a null cursor just skips the import.
            Cursor cursor = resolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null, null, null, null);
            if (cursor != null) {
                DataStore.getInstance(mContext).insertAudio(cursor);
                cursor.close();
            }
            //video files scanner
            new MediaFilter().doScan();
            // Playlists and ratings are merged before createVerifiedForSDcard runs, and an
            // exception in either merge jumps to the catch before that call.
            if (mBillManager.isFirstRunInSDcard()) {
                mergePlaylist();
                mergeRating();
                mBillManager.createVerifiedForSDcard();
            }
        	DataStore.getInstance(mContext).checkEmptyAudioToDelete();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void mergePlaylist() {
        ContentResolver resolver = mContext.getContentResolver();
        // Playlists arrive ordered by DATE_MODIFIED, ascending.
        Cursor cursor = resolver.query(MediaStore.Audio.Playlists.EXTERNAL_CONTENT_URI, null, null, null, MediaStore.Audio.Playlists.DATE_MODIFIED);
        DataStore.getInstance(mContext).mergePlaylistFromProvider(cursor);
        cursor.close();
    }

    private void mergeRating() {
        DataStore.getInstance(mContext).mergeRealData();
    }

    /**
     * Returns the first path segment below the storage root, or the localized "unknown" string
     * when the file sits directly in that root. The root length depends on state: the card root
     * length plus one when a card was found, 8 or 12 for sdcard paths, otherwise the external
     * storage offset. Example with card root /mnt/external_sd: the offset is 17, and
     * /mnt/external_sd/Movies/a.mp4 gives Movies.
     */
    private String getTopDirName(String filePath) {
        int offset;
        if (mExtSDCardExist) {
            offset = mExtSDCardRootPath.length() + 1;
        } else {
            if ((filePath.startsWith("/mnt/sdcard")) || (filePath.startsWith("/sdcard"))) {
                // Paths containing /mnt/sdcard/ skip 12 characters; others here, such as
                // /sdcard/Music/b.mp3, skip the 8 characters of /sdcard/ and yield Music.
                if (filePath.indexOf("/mnt/sdcard/") == -1) {
                    offset = 8;
                } else {
                    offset = 12;
                }
            } else {
                offset = mSpeSDRootPathOffset;
            }
        }
        int end = filePath.indexOf('/', offset);
        String TopDirName;
        if (-1 == end) {
            TopDirName = mContext.getResources().getString(R.string.unknown);
        } else {
            TopDirName = filePath.substring(offset, end);
            // A top folder named DCIM, in any letter case, is shown under the localized camcorder
            // label instead.
            if (TopDirName.equalsIgnoreCase("DCIM")) {
                TopDirName = mContext.getResources().getString(R.string.camcorder);
            }
        }

        return TopDirName;
    }

    /**
     * Inner class of MediaScanner. It implements FilenameFilter interface.
     */
    private class MediaFilter implements FilenameFilter {
        private MediaType mMediaType;

        public MediaFilter() {
            mMediaType = new MediaType(mContext);
        }

        /**
         * Scans the default key directory first, then looks among the direct children of /mnt for
         * one external card and scans it as a second key directory; the first match ends the
         * search.
         */
        private void doScan() {
            try {
                // For example, an external storage path of /mnt/sdcard, which is 11 characters,
                // gives an offset of 12.
                mSpeSDRootPathOffset = Environment.getExternalStorageDirectory().getAbsolutePath().length() + 1;
                // A null result means there is no default key directory to scan.
                FileListItem keyDirItem = DataStore.getInstance(mContext).addDefautKeyDir();
                if (keyDirItem != null) {
                    doScanKeyDir(keyDirItem);
                }
                File extSDCardRootFile = new File("/mnt");
                // listFiles returns null when /mnt cannot be listed, and the loop condition then
                // treats it as empty.
                File[] extFileAll = extSDCardRootFile.listFiles();
                for (int i = 0; (extFileAll != null) && (i < extFileAll.length); i++) {
                    Log.d(TAG, " In /mnt directory, the " + i + " directory path is " + extFileAll[i].getPath());
                    if (extFileAll[i].isFile()) {
                        continue;
                    } else {
                        String VoldPath = extFileAll[i].getPath().toLowerCase();
                        if (VoldPath == null) {
                            continue;
                        }
                        // Fixed spellings of external card mounts, compared ignoring case; the
                        // first child that matches is stored and persisted as the card root.
                        if (VoldPath.equalsIgnoreCase("/mnt/external_sd") ||
                            VoldPath.equalsIgnoreCase("/mnt/external-sd") || 
                            VoldPath.equalsIgnoreCase("/mnt/externalsd") ||
                            VoldPath.equalsIgnoreCase("/mnt/exter_sd") ||
                            VoldPath.equalsIgnoreCase("/mnt/exter-sd") ||
                            VoldPath.equalsIgnoreCase("/mnt/extersd") ||
                            VoldPath.equalsIgnoreCase("/mnt/ext_sd") ||
                            VoldPath.equalsIgnoreCase("/mnt/ext-sd") ||
                            VoldPath.equalsIgnoreCase("/mnt/extsd") ||
                            VoldPath.equalsIgnoreCase("/mnt/ex_sd") ||
                            VoldPath.equalsIgnoreCase("/mnt/ex-sd") ||
                            VoldPath.equalsIgnoreCase("/mnt/exsd") ||
                            VoldPath.equalsIgnoreCase("/mnt/external") ||
                            VoldPath.equalsIgnoreCase("/mnt/ext") ||
                            VoldPath.equalsIgnoreCase("/mnt/sd_external") ||
                            VoldPath.equalsIgnoreCase("/mnt/sd-external") ||
                            VoldPath.equalsIgnoreCase("/mnt/sdexternal") ||
                            VoldPath.equalsIgnoreCase("/mnt/sd_exter") ||
                            VoldPath.equalsIgnoreCase("/mnt/sd-exter") ||
                            VoldPath.equalsIgnoreCase("/mnt/sdexter") ||
                            VoldPath.equalsIgnoreCase("/mnt/sd_ext")  ||
                            VoldPath.equalsIgnoreCase("/mnt/sd-ext") ||
                            VoldPath.equalsIgnoreCase("/mnt/sdext") ||
                            VoldPath.equalsIgnoreCase("/mnt/sd_ex") ||
                            VoldPath.equalsIgnoreCase("/mnt/sd-ex") ||
                            VoldPath.equalsIgnoreCase("/mnt/sdex") || 
                            VoldPath.equalsIgnoreCase("/mnt/sd")) {
                            Log.d(TAG, "External SD Card directory path is " + extFileAll[i].getPath());
                            mExtSDCardExist = true;
                            mExtSDCardRootPath = extFileAll[i].getPath();
                            IMPUtil.setPref(mContext, "extSDCardRootPath", mExtSDCardRootPath);
                            break;
                        } else {
                            // any other mount containing "sdcard", except /mnt/sdcard itself, is taken as the external card
                            int comVolPath_sdcard = VoldPath.indexOf("sdcard");
                            if (comVolPath_sdcard == -1) {
                                continue;
                            } else {
                                // /mnt/sdcard2 (index 5, length 12) and /mnt/usb_sdcard (index 9)
                                // pass this test and become the card root.
                                if (comVolPath_sdcard == 5 && VoldPath.length()==11) {
                                    continue;
                                } else {
                                    Log.d(TAG, "External SD Card directory path is " + extFileAll[i].getPath());
                                    mExtSDCardExist = true;
                                    mExtSDCardRootPath = extFileAll[i].getPath();
                                    IMPUtil.setPref(mContext, "extSDCardRootPath", mExtSDCardRootPath);
                                    break;
                                }
                            }
                        }
                    }
                }
                if (mExtSDCardExist) {
                    // The external card becomes a second key directory, walked with
                    // mExtSDCardExist already true.
                    keyDirItem = DataStore.getInstance(mContext).addExternalKeyDir(mExtSDCardRootPath);
                    doScanKeyDir(keyDirItem);
                }
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        /**
         * Handles the top level of one key directory. Each visible subdirectory is walked by scan
         * and kept only if it holds at least one video below it, and each visible media file is
         * added directly. The collected audio list, video list and kept folder paths are then
         * written to DataStore. Returns the video count from kept folders plus the number of
         * top-level files, audio or video.
         */
        private int doScanKeyDir(FileListItem keyDirItem) throws Exception {
            int mediaCount = 0;
            ArrayList<FileListItem> videoList = new ArrayList<FileListItem>();
            ArrayList<FileListItem> audioList = new ArrayList<FileListItem>();
            // Holds the full paths of kept top-level folders, not bare names.
            HashSet<String> topDirNameList = new HashSet<String>();

            File dirFile = new File(keyDirItem.getPath());
            File[] videoFileAll = dirFile.listFiles(this);
            // A missing or unreadable directory yields 0 and writes nothing to DataStore.
            if (videoFileAll == null) {
                mediaCount = 0;
            } else {
                for (int i = 0; i < videoFileAll.length; i++) {
                    FileListItem item = new FileListItem();
                    if ((videoFileAll[i].isDirectory()) && (!videoFileAll[i].isHidden())) {
                        item.setPath(videoFileAll[i].getPath());
                        item.setMediaType("Directory");
                        item.setFileType("Directory");
                        item.setName(videoFileAll[i].getName());
                        item.setParentPath(dirFile.getAbsolutePath());
                        item.setDirectory(true);
                        item.setKeyDir(true);
                        // Only slot 0, the nested video count, decides whether the folder is kept,
                        // so a folder holding only audio is left out of the tree even though its
                        // audio files were already added to audioList.
                        int[] dirMediaCount = scan(item, videoList, audioList);
                        item.setMediaCount(dirMediaCount[0]);
                        if (dirMediaCount[0] > 0) {
                            keyDirItem.setSubItem(item);
                            mediaCount += dirMediaCount[0];
                            // Kept folders go into videoList along with video files.
                            videoList.add(item);
                            String PathName = videoFileAll[i].getPath();
                            topDirNameList.add(PathName);
                        }
                    }
                    if ((videoFileAll[i].isFile()) && (!videoFileAll[i].isHidden())) {
                        item.setPath(videoFileAll[i].getPath());
                        item.setName(videoFileAll[i].getName());
                        item.setMediaType(mMediaType.setMediaType(videoFileAll[i]));
                        item.setFileType(mMediaType.getFileType(mMediaType.setMediaType(videoFileAll[i])));
                        item.setFileSize(videoFileAll[i].length());
                        item.setParentPath(dirFile.getAbsolutePath());
                        // Files are marked key-dir only while no external card has been found.
                        if (mExtSDCardExist) {
                            item.setKeyDir(false);
                        } else {
                            item.setKeyDir(true);
                        }
                        item.setAlbum(videoFileAll[i].getParentFile().getName());
                        // Top-level files keep the file's modification time in milliseconds and
                        // the literal top-dir name "unknown".
                        item.setLastModified(videoFileAll[i].lastModified());
                        item.setTopDirName("unknown");
                       
                        String curMediaType = item.getMediaType();
                        // Duration comes from the MediaStore video row whose _data equals the
                        // path; when there is no such row, the total time stays 0.
                        if (item.isNeedSysDecode(mContext, item.getMediaType())) {
                            ContentResolver resolver = mContext.getContentResolver();
                        	Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                            new String[] { MediaStore.Video.Media.DURATION }, "_data=?", new String[] { item.getPath() }, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                                    item.setTotalTime(duration);
                                }
                                cursor.close();
                            }
                        }
                        else if (item.isNeedHelixDecode(curMediaType)) {
                            HelixMediaData.getInstance(mContext).setFilePath(item.getPath());
                            item.setTotalTime(HelixMediaData.getInstance(mContext).getDuration());
                        }
                        // File type "a" marks audio; everything else counts as video.
                        if (item.getFileType().equals("a")) {
                            audioList.add(item);
                        } else {
                            videoList.add(item);
                        }

                        // Counted whether audio or video, unlike nested files, where scan counts
                        // audio separately.
                        mediaCount++;
                    }
                }
                keyDirItem.setMediaCount(mediaCount);
                // Audio files from the walk are stored only when premium features are not
                // disabled.
                if (!Constants.DisablePremiumFeatures) {
                    DataStore.getInstance(mContext).insertRAAudio(audioList);
                }
                DataStore.getInstance(mContext).insertVideo(keyDirItem, videoList);
                // Kept folder paths go to the external table or the key-dir table, depending on
                // whether a card was found.
                if (mExtSDCardExist) {
                    DataStore.getInstance(mContext).saveToExtDir(topDirNameList);
                } else {
                    DataStore.getInstance(mContext).saveToKeyDir(topDirNameList);
                }
            }

            return mediaCount;
        }

        /**
         * Recursively walks one folder, attaching to parentItem the visible subfolders that
         * contain videos and every visible media file. Returns {videos, audios}: slot 0 sums
         * videos here and in all kept subfolders, while slot 1 counts only audio files directly in
         * this folder. Example: a folder with 2 videos and a subfolder holding 1 video and 3 audio
         * files returns {3, 0}.
         */
        private int[] scan(FileListItem parentItem, ArrayList<FileListItem> videoList, ArrayList<FileListItem> audioList) throws Exception {
            int[] iCount = new int[2]; 
            File dirFile = new File(parentItem.getPath());
            File[] fileAll = dirFile.listFiles(this);

            if (fileAll != null) {
                for (int i = 0; i < fileAll.length; i++) {
                    FileListItem item = new FileListItem();
                    // skip entries under \sina\weibo
                    if (item.getPath().contains("\\sina\\weibo")) {
                        continue;
                    }
                    if ((fileAll[i].isDirectory()) && (!fileAll[i].isHidden())) {
                        item.setPath(fileAll[i].getPath());
                        item.setMediaType("Directory");
                        item.setFileType("Directory");
                        item.setDirectory(true);
                        item.setParent(parentItem);
                        item.setParentPath(parentItem.getPath());
                        item.setName(fileAll[i].getName());
                        
                        int[] subCount = scan(item, videoList, audioList);
                        if (subCount[0] > 0) {
                            item.setMediaCount(subCount[0]);
                            parentItem.setSubItem(item);
                            iCount[0] += subCount[0];
                            videoList.add(item);
                        }
                    }
                    if ((fileAll[i].isFile()) && (!fileAll[i].isHidden())) {
                        item.setPath(fileAll[i].getPath());
                        item.setName(fileAll[i].getName());
                        // The media type must be set before setSubItem, which reads it and throws
                        // on null.
                        item.setMediaType(mMediaType.setMediaType(fileAll[i]));
                        item.setFileType(mMediaType.getFileType(mMediaType.setMediaType(fileAll[i])));
                        parentItem.setSubItem(item);
                        item.setParent(parentItem);
                        item.setParentPath(parentItem.getPath());
                        item.setFileSize(fileAll[i].length());
                        if (mExtSDCardExist) {
                            item.setKeyDir(false);
                        } else {
                            item.setKeyDir(true);
                        }
                        // Nested files get the first folder below the storage root as their
                        // top-dir name.
                        String TopDirName = getTopDirName(fileAll[i].getPath());
                        item.setTopDirName(TopDirName);
                        item.setPlayTime(0);
                        
                        String curMediaType = item.getMediaType();
                        if (item.isNeedSysDecode(mContext, curMediaType)) {
                            ContentResolver resolver = mContext.getContentResolver();
                        	Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI,
                                            new String[] { MediaStore.Video.Media.DURATION }, "_data=?", new String[] { item.getPath() }, null);
                            if (cursor != null) {
                                if (cursor.moveToFirst()) {
                                    int duration = cursor.getInt(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DURATION));
                                    item.setTotalTime(duration);
                                }
                                cursor.close();
                            }
                        }
                        else if (item.isNeedHelixDecode(curMediaType)) {
                            HelixMediaData.getInstance(mContext).setFilePath(item.getPath());
                            item.setTotalTime(HelixMediaData.getInstance(mContext).getDuration());
                        }
                        item.setAlbum(fileAll[i].getParentFile().getName());
                        // Nested files record the scan time in seconds rather than the file's own
                        // modification time.
                        item.setLastModified(System.currentTimeMillis() / 1000);

                        if (item.getFileType().equals("a")) {
                            audioList.add(item);
                            iCount[1]++;
                        } else {
                            videoList.add(item);
                            iCount[0]++;
                        }
                    }
                }
            }
            return iCount;
        }

        @Override
        public boolean accept(File dir, String filename) {
            // Rebuilds the full path so the entry can be tested as a directory.
            File f = new File(dir.getAbsolutePath() + "/" + filename);
            if (f.isDirectory()) {
                return true;
            }
            // Files pass only when MediaType.setMediaType gives them a non-empty type.
            if (mMediaType.setMediaType(f).compareToIgnoreCase("") != 0) {
                return true;
            }
            return false;
        }
    }
}
