/*
 * Keeps one shared store that walks external storage for image files, makes a mini thumbnail of
 * each one and inserts it into DataStore, and wraps each file's details in the inner MediaFile
 * type. scanSDCard inserts files as it walks. verifyCache and scanDCIM first collect paths with
 * collectFiles, then hand them to scanFiles, which skips paths DataStore already holds. Every
 * inserted photo goes through addMediaByPath, then addPhoto, then saveThumbnailFile, and
 * ImageFileFilter decides what each walk descends into or keeps. The store also groups media by
 * album/artist key, creates its storage folders, records a sync-session time in shared preferences
 * and holds playback-state fields.
 */
package com.altarel.RealPlayer;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.os.Environment;
import android.preference.PreferenceManager;

import com.altarel.streaming.DMUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class RealMediaStore {
    static final String TAG = "RP-MediaStore";

    /**
     * Only getMediaStore calls this, so it runs once per process; it also sets the static
     * DefaultMediaStorePath that scanDCIM reads.
     */
    private RealMediaStore() {
        mIsMediaScanning = false;


        DefaultMediaStorePath = DataStore.EXTERNAL_STORAGE_DIR;

        // Placeholder with id -1 that getDefaultErrorMedia hands out in place of a real file.
        defaultErrorMedia = new MediaFile(-1);
        defaultErrorMedia.setTitle("Cannot get MediaFile...");
        defaultErrorMedia.setArtist("Artist");
        defaultErrorMedia.setAlbum("Album");
    }

    /**
     * Shared by all callers; the constructor resets it to false.
     */
    public static boolean mIsMediaScanning;

    /**
     * Groups every media file that shares one album/artist key; mIDs maps each media id to its
     * track number.
     */
    public class AlbumArtist {
        public String mAlbum = null;
        public String mArtist = null;
        public String mThumbnailFile = null;
        public Map<Integer, Integer> mIDs = new HashMap<Integer, Integer>();

        public String getThumbnailFile() {
            return mThumbnailFile;
        }
    }

    /**
     * Tests only whether the key is present in mAlbumArt, not whether the value is set.
     */
    public boolean albumArtCached(String albumArt) {
        return mAlbumArt.containsKey(albumArt);
    }

    /**
     * Finds or creates the entry for the file's album/artist key, so files with the same album and
     * artist share one entry. Album and artist names come from the first file added under the key.
     * The thumbnail is looked up again for each later file until one album id yields a non-null
     * path. Adding the same id twice keeps one entry and takes the newer track number.
     */
    public void addAlbumArtistMap(MediaFile m, Map<String, AlbumArtist> map) {
        String key = m.getAlbumArtistKey();
        AlbumArtist mf = map.get(key);
        if (null == mf) {
            // initialize mf
            mf = new AlbumArtist();
            map.put(key, mf);
            mf.mAlbum = m.getAlbum();
            mf.mArtist = m.getArtist();
        }

        // if thumbnail is not already set, set it
        if (null == mf.mThumbnailFile) {
            mf.mThumbnailFile = DataStore.getInstance().getAlbumArtByAlbumId(m.getAlbumId());
        }

        // ensure that the id is added
        mf.mIDs.put(m.mId, m.mTrackNumber);
    }

    private static RealMediaStore mInstance = null;
    private Map<String, String> mAlbumArt = new HashMap<String, String>();
    private MediaFile defaultErrorMedia;

    /**
     * scanDCIM appends "/DCIM/" to this, so it must be set before that call.
     */
    static String DefaultMediaStorePath = null;
    public static String SYNC_SESSION_CONTEXT = "Sync_Session_Context";
    public static boolean audioStreamingWasPlaying = false;

    public static boolean isAudioDownloadingQueued = false;

    public String mVideoUri = null;
    public int mVideoPos = -1;
    public int mVideoListPos = -1;
    public ArrayList<Integer> mVideoPlayList = null;
    public boolean mVideoWasPlaying = false;
    public int mInterruptPositionWhenPaused = -1;
    public boolean mInterruptWasPlayingWhenPaused = false;

    /**
     * Pause after each newly scanned image, in ms.
     */
    public static final long DELAY_PER_IMAGE_SCAN = 500;     // pause after each scanned image, in ms

    /**
     * Created on the first call and returned unchanged after that.
     */
    static public RealMediaStore getMediaStore() {
        if (mInstance == null)
            mInstance = new RealMediaStore();

        return mInstance;
    }

    public MediaFile getDefaultErrorMedia() {
        return defaultErrorMedia;
    }

    /**
     * Builds an empty MediaFile with the given id and no DataStore lookup.
     */
    public MediaFile make(int id) {
        return new MediaFile(id);
    }

    /**
     * setPath fills uri and mtime only if the file exists; otherwise the uri stays null and getUri
     * returns "".
     */
    public MediaFile addMediaByPath(String path)
    {
        MediaFile m = new MediaFile();
        m.setPath(path);
        return m;
    }

    /**
     * Unlike verifyCache, this inserts every accepted image without asking DataStore whether the
     * path is already stored.
     */
    public void scanSDCard()
    {
        LogEngine.d(TAG,"ScanSDCard start");
        scanMediaFiles(Environment.getExternalStorageDirectory().listFiles(new ImageFileFilter()));
        LogEngine.d(TAG,"ScanSDCard end");
    }

    /**
     * Takes the mtime from the caller and sets the uri without checking that the file exists.
     */
    private MediaFile addMediaByPath(String path, long mtime)
    {
        MediaFile m = new MediaFile();
        m.setUri(path);
        m.setMtime(mtime);
        return m;
    }

    /**
     * Walks the tree depth-first; every array comes from listFiles with ImageFileFilter, so only
     * accepted folders and files reach this loop.
     */
    private void scanMediaFiles(File[] file) {
        // listFiles() returns null for a missing or unreadable directory
        if (file == null) {
            return;
        }
        DataStore ds = DataStore.getInstance();

        for (int i = 0; i < file.length; i++) {
            String path = file[i].getAbsolutePath();
            if (file[i].isDirectory() && !file[i].isHidden()) {
                // Repeats the folder checks of ImageFileFilter, so a folder is skipped even if the
                // filter admitted it.
                if (file[i].getName().charAt(0) == '.' || path.contains(".thumbnails") || path.contains("albumthumbs")) {
                    continue;
                } else {
                    scanMediaFiles(file[i].listFiles(new ImageFileFilter()));
                }
            }
            else {
                // Only type 2, the one type ImageFileFilter accepts for files, is thumbnailed and
                // inserted; other types are ignored.
                switch (MediaUtils.getMediaFileType(path)) {
                    case 2:
                    {
                        MediaFile m = addPhoto(addMediaByPath(path, file[i].lastModified()));
                        if (m != null) {
                            ds.insertPhoto(m);
                        }
                        // The pause is 500 ms per image, so 100 images take at least 50 s. An
                        // interrupt keeps the flag set and ends the scan.
                        try{Thread.sleep(DELAY_PER_IMAGE_SCAN);} catch (InterruptedException e) {Thread.currentThread().interrupt(); return;}
                        break;
                    }
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Flattens the filtered tree into a list of paths, depth-first, so that scanFiles can check
     * each path against DataStore.
     */
    private void collectFiles(ArrayList<String> files, File[] file) {
        // listFiles() returns null for a missing or unreadable directory
        if (file == null) {
            return;
        }

        for (int i = 0; i < file.length; i++) {
            String path = file[i].getAbsolutePath();
            // Hidden or dot-named entries fail both this test and the else-if below, so they are
            // dropped.
            if (file[i].isDirectory() && !file[i].isHidden() && file[i].getName().charAt(0) != '.') {
                if (path.contains(".thumbnails") || path.contains("albumthumbs")) {
                    continue;
                } else {
                    collectFiles(files, file[i].listFiles(new ImageFileFilter()));
                }
            }
            else if (!file[i].isHidden() && file[i].getName().charAt(0) != '.') {
                files.add(path);
                // Yields after each path so other threads get time during a long walk.
                Thread.yield();
            }
        }
    }

    /**
     * Inserts only type-2 paths DataStore does not yet hold. Known paths cost just a yield, while
     * new ones take a thumbnail and a 500 ms pause. An interrupt during the pause sets the flag
     * again and drops the rest of the list.
     */
    private void scanFiles(ArrayList<String> files) {
        DataStore ds = DataStore.getInstance();
        Iterator<String> iter = files.iterator();
        while (iter.hasNext()) {
            String path = iter.next();
            int type = MediaUtils.getMediaFileType(path);
            // -1 marks a path whose type MediaUtils does not recognise; it is skipped before the
            // switch.
            if (type != -1) {
                switch (type) {
                    case 2:
                        // check if path already exists in the database
                        if (!ds.existPhoto(path)) {
                            MediaFile m = addPhoto(addMediaByPath(path));
                            if (m != null) {
                                ds.insertPhoto(m);
                            }
                            try{Thread.sleep(DELAY_PER_IMAGE_SCAN);} catch (InterruptedException e) {Thread.currentThread().interrupt(); return;}
                        }
                        else {
                            Thread.yield();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Rescans all of external storage in two phases: collect every accepted path first, then
     * insert only the ones DataStore lacks.
     */
    public void verifyCache()
    {
        LogEngine.d(TAG,"verifyCache start");
        ArrayList<String> files = new ArrayList<String>();
        collectFiles(files, Environment.getExternalStorageDirectory().listFiles(new ImageFileFilter()));
        scanFiles(files);
        LogEngine.d(TAG,"verifyCache complete");
    }

    /**
     * Same two phases as verifyCache but limited to the DCIM folder under DefaultMediaStorePath;
     * if that folder is missing, listFiles gives null and nothing is scanned.
     */
    public void scanDCIM()
    {
        LogEngine.d(TAG,"scanDCIM start");

        ArrayList<String> files = new ArrayList<String>();
        File dcim = new File(DefaultMediaStorePath+"/DCIM/");
        collectFiles(files, dcim.listFiles(new ImageFileFilter()));
        scanFiles(files);
        LogEngine.d(TAG,"scanDCIM complete");
    }

    /**
     * Stores the given mtime under SYNC_SESSION_CONTEXT in the default preferences, replacing any
     * earlier value. commit writes synchronously.
     */
    public void doSyncSessionStuff(Context context, long a_firstFileMTIME)
    {
        // this is a new session
        LogEngine.v(TAG,"doSyncSessionStuff():new session:firstFileMTIME:"+a_firstFileMTIME+"  modified");
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
        SharedPreferences.Editor editor = sh.edit();
        editor.putLong(SYNC_SESSION_CONTEXT, a_firstFileMTIME);
        editor.commit();
    }

    /**
     * Names the file after the current time in milliseconds, with no extension, under the photo
     * thumbnail folder. It returns the full path, or null when BitmapUtils reports the save
     * failed. The caller keeps only the part after the last '/'.
     */
    private String saveThumbnailFile(Bitmap bmp, boolean miniThumbnail)
    {
        StringBuilder thumbnailFile = new StringBuilder(DataStore.DefaultPhotoThumbStoreDir + "/");
        thumbnailFile.append(System.currentTimeMillis());
        boolean bRet;
        if (miniThumbnail)
            bRet = BitmapUtils.saveBitmapToFile(BitmapUtils.extractMiniThumbnail(bmp), thumbnailFile.toString());
        else
            bRet = BitmapUtils.saveBitmapToFile(bmp, thumbnailFile.toString());
        if (bRet)
            return thumbnailFile.toString();
        else
            return null;
    }

    /**
     * Creates each of the four folders with mkdir, so each parent must already exist. A failure is
     * logged and the remaining folders are still tried, and the result is false if any one failed.
     */
    public boolean ensureThumbnailsFolderExist()
    {
        boolean bRet = true;
        File dbfolder = new File(DataStore.DB_STORAGE_DIR);
        if (!dbfolder.exists()) {
            if (!dbfolder.mkdir()) {
                LogEngine.e(TAG,"Unable to create folder:" + dbfolder.getPath());
                bRet = false;
            }
        }
        LogEngine.d(TAG,"mtime for: " + dbfolder.getPath() + "=" + dbfolder.lastModified());

        // ensure that the folder exist
        File folder = new File(DataStore.DefaultVideoThumbStoreDir);
        if (!folder.exists()) {
            if (!folder.mkdir()) {
                LogEngine.e(TAG,"Unable to create folder:" + folder.getName());
                bRet = false;
            }
        }

        // ensure that the folder exist
        File folderPhoto = new File(DataStore.DefaultPhotoThumbStoreDir);
        if (!folderPhoto.exists()) {
            if (!folderPhoto.mkdir()) {
                LogEngine.e(TAG,"Unable to create folder:" + folderPhoto.getName());
                bRet = false;
            }
        }

        File folderPlaylist = new File(DMUtils.PATH);
        if (!folderPlaylist.exists()) {
            if (!folderPlaylist.mkdir()) {
                LogEngine.e(TAG,"Unable to create folder:" + folderPlaylist.getName());
                bRet = false;
            }
        }
        return bRet;
    }

    /**
     * Decodes the file at the uri and saves a mini thumbnail of it. It records only the
     * thumbnail's file name, e.g. ".../123456" gives "123456", because getThumbnailFullname adds
     * the folder back. The decoded bitmap is recycled only after the save is done.
     */
    public MediaFile addPhoto(MediaFile m) {
        String path = m.getUri();
        Bitmap bmp = BitmapUtils.getBitmapFromFile(path);
        String thumbnailFile = saveThumbnailFile(bmp, true);
        if (thumbnailFile != null)
            m.setThumbnail(thumbnailFile.substring(thumbnailFile.lastIndexOf('/')+1));
        else
            m.setThumbnail(null);
        if (bmp != null)
            bmp.recycle();
        return m;
    }

    /**
     * Used by every walk: folders are entered unless hidden, dot-named, thumbnail folders or
     * LOST.DIR, and files are kept only if they are type 2 and not named like album art.
     */
    class ImageFileFilter implements FileFilter
    {
        @Override
        public boolean accept(File pathname) {
            String filename = pathname.getName();
            boolean bRet = false;

            // dont scan LOST.DIR
            if (pathname.isDirectory()) {
                if (pathname.isHidden() || filename.charAt(0) == '.')
                    bRet = false;
                else if (filename.contains(".thumbnails") || filename.contains("albumthumbs"))
                    bRet = false;
                else if (filename.endsWith("LOST.DIR")) {
                    LogEngine.d(TAG, "ImageFileFilter: Leaving LOST.DIR while scanning");
                    bRet = false;
                }
                else
                    bRet = true;
            }
            else {
                String tmp;
                if (pathname.isHidden() || filename.charAt(0) == '.')
                    bRet = false;
                else if (MediaUtils.getMediaFileType(filename) != 2)
                    bRet = false;
                else if (((tmp = filename.substring(0, filename.lastIndexOf('.')).toLowerCase()).equals(pathname.getParent().substring(pathname.getParent().lastIndexOf('/')+1))) ||
                        tmp.equals("folder") ||
                        tmp.equals("albumartsmall") ||
                        tmp.startsWith("albumart_")) {
                    LogEngine.i(TAG, "Not an Image file:" + filename);
                    bRet = false;
                }
                else {
                    LogEngine.i(TAG, "Image file accepted:" + filename);
                    bRet = true;
                }
            }
            return bRet;
        }

    }

    /**
     * Plain holder for one file's data; the string getters return "" in place of null, except
     * getTitle, getPath and getThumbnailFullname.
     */
    public class MediaFile {
        private int mId;
        private int mAlbumId;
        private String mUri;
        private String mTitle;
        private String mArtist;
        private String mAlbum;
        private long mMtime;
        private String mGenre;
        private long mDuration;
        private String mThumbnailFile;
        private int mRating;
        private int mPlayCount;
        private int mTrackNumber;

        /**
         * Resets every field except mId, which each constructor sets before calling this.
         */
        private void init() {
            mMtime = 0;
            mAlbum = null;
            mAlbumId = 0;
            mArtist = null;
            mDuration = 0;
            mGenre = null;
            mRating = 0;
            mTitle = null;
            mUri = null;
            mThumbnailFile = null;
            mPlayCount = 0;
            mTrackNumber = 0;
        }

        public MediaFile(int id) {
            mId = id;
            init();
        }

        public MediaFile() {
            mId = -1;
            init();
        }

        public void setID(int id) { mId = id;}

        // sets the path and modification time if the file exists
        private boolean setPath(String path) {
            File f = new File(path);
			boolean bRet = f.exists();
			if (bRet) {
                long mt = f.lastModified();
                mUri = path;
                if (0 != mMtime) {
                    if (mMtime != mt) {
                        mMtime = mt;
                    }
                }
                else {
                    // this is the first time the file is scanned in
                    mMtime = mt;
                }
            }
			return bRet;
        }

        public boolean hasAlbumArtImage() {
            return (mThumbnailFile != null && mThumbnailFile.length() > 0);
        }

        public void setRating(int rating) { mRating = rating; }
        public void setDuration(int duration) { mDuration = duration; }
        public void setMtime(long mtime) { mMtime = mtime; }
        public void setUri(String uri) { mUri = uri; }
        public void setThumbnail(String thumbnail) { mThumbnailFile = thumbnail; }
        public void setArtist(String artist) { mArtist = artist; }
        public void setAlbum(String album) {mAlbum = album; }
        public void setAlbumId(int aid) {mAlbumId = aid; }
        public void setGenre(String genre) {mGenre = genre; }
        public void setTitle(String title) {mTitle = title; }
        public void setPlayCount(int count) {mPlayCount = count; }
        public void setTrackNumber(int number) {mTrackNumber = number; }

        /**
         * Stops at Integer.MAX_VALUE instead of wrapping to a negative count.
         */
        public void incrementPlayCount()
        {
            if (mPlayCount < Integer.MAX_VALUE)
                mPlayCount++;
        }

        public int getPlayCount() {return mPlayCount;}
        public String getUri() { return mUri == null ? "" : mUri; }
        public long getMtime() {return mMtime;}
        public String getGenre() {return mGenre == null ? "" : mGenre; }
        public String getArtist() {return mArtist == null ? "" : mArtist;}
        public String getAlbum() {return mAlbum == null ? "" : mAlbum; }
        public int getAlbumId() {return mAlbumId;}
        public int getTrackNumber() {return mTrackNumber;}
        public long getDuration() {return mDuration; }
        public int getRating() {return mRating;}
        /**
         * Returns null for a missing or empty name, otherwise the photo thumbnail folder plus "/"
         * plus the stored name.
         */
        public String getThumbnailFullname() {return (mThumbnailFile == null || mThumbnailFile.equals("")) ? null : DataStore.DefaultPhotoThumbStoreDir + "/" +mThumbnailFile;}
        public String getThumbnailFile() {return mThumbnailFile == null ? "" : mThumbnailFile;}
        public String getArtistKey() {return mArtist != null ? keyFor(mArtist) : null; }
        /**
         * With no album the result is "", and with no artist it is the album as stored. Otherwise
         * the album is joined to the artist key, e.g. album "Hits", artist "The Band" gives
         * "Hits.b.a.n.d.".
         */
        public String getAlbumArtistKey() {return mAlbum == null ? "": mArtist == null ? mAlbum : mAlbum + keyFor(mArtist); }
        /**
         * Falls back to the part of the uri after the last '/'; the uri must be non-null when no
         * title is set.
         */
        public String getTitle() {
            return mTitle == null ? mUri.substring(mUri.lastIndexOf("/")+1) : mTitle;
        }
        /**
         * Returns the uri up to its last '/', e.g. "/sdcard/DCIM/a.jpg" gives "/sdcard/DCIM". A
         * uri with no '/' makes substring throw.
         */
        public String getPath() {return mUri.substring(0, mUri.lastIndexOf("/")); }
        /**
         * Passes the stored thumbnail name, not the full path that getThumbnailFullname builds.
         */
        public Bitmap getAlbumArt() {
            return BitmapUtils.getThumbnailFromFile(mThumbnailFile);
        }

        // check if file has audio extension
        public boolean isAudio() {
            return MediaUtils.isAudio(mUri);
        }

        // check if file has video extension
        public boolean isVideo() {
            return MediaUtils.isVideo(mUri);
        }

        // check if file has photo extension
        public boolean isImage() {
            return MediaUtils.isImage(mUri);
        }

        public int getId() { return mId; }

        // transform artist/album name into a 'key' string
        // this should not be used for things displayed to the user
        public String keyFor(String name) {
            if (name == null) {
                return null;
            }

            name = name.trim().toLowerCase();

            // Get rid of "The " at the start
            if (name.startsWith("the ")) {
                name = name.substring(4);
            }

            // Get rid of "An " and "A " at the start
            if (name.startsWith("an ")) {
                name = name.substring(3);
            }

            if (name.startsWith("a ")) {
                name = name.substring(2);
            }

            // Get rid of ", the", ", an" and ", a" at the end
            if (name.endsWith(", the") || name.endsWith(",the") ||
                name.endsWith(", an") || name.endsWith(",an") ||
                name.endsWith(", a") || name.endsWith(",a")) {
                name = name.substring(0, name.lastIndexOf(','));
            }

            // Periods are stripped here, before the '.' separators are added, so every '.' in a
            // key is a separator.
            name = name.replaceAll("[\\[\\]\\(\\)'.,?!]", "").trim();

            // A name left empty after stripping is returned as "" with no separators.
            if (name.length() > 0) {
                // Insert a separator between the characters to avoid
                // matches on a single character
                StringBuilder s = new StringBuilder();
                s.append('.');
                for (int i = 0, len = name.length(); i < len ; i++) {
                    s.append(name.charAt(i));
                    s.append('.');
                }
                name = s.toString();
            }

            return name;
        }
    }
}
