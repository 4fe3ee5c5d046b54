/*
 * Holds one shared store, created lazily by getMediaStore, which builds MediaFile records for
 * local media. It groups those records into album/artist buckets, writes photo thumbnails, and
 * keeps the scanning flags and the sync-session timestamps. MediaFile is an inner class, so each
 * record is made through a store instance (make, addMediaByPath). A record reads its album-art
 * path from DataStore. Sort keys come from keyFor, and addAlbumArtistMap uses them through
 * getAlbumArtistKey to merge files that share an album and an artist.
 */
package com.altarel.IMP;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.preference.PreferenceManager;
import android.util.Log;

import com.altarel.IMP.com.Constants;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

public class RealMediaStore {
	static final String TAG = "RP-MediaStore";
	public static final long DELAY_PER_IMAGE_SCAN = 500;

	/**
	 * Immutable holder of an id, title and duration; the defaults are overwritten by the only
	 * constructor.
	 */
	public static class IdTitleDuration {
		private int id = -1;
		private String title = "title";
		private long duration = 0;

		public IdTitleDuration(int _id, String _title, long _duration) {
			id = _id;
			title = _title;
			duration = _duration;
		}

		public int getId() {
			return id;
		}

		public String getTitle() {
			return title;
		}

		public long getDuration() {
			return duration;
		}

		public String getFormattedDuration() {
			return MediaUtils.formatTime(duration);
		}
	}

	/**
	 * Static, so every instance shares it, but it is read and written through the instance methods
	 * isMediaScanning and setMediaScanning.
	 */
	public static boolean mIsMediaScanning = false;
	public boolean mIsRealDataScanning = false;

	private static RealMediaStore mInstance = null;
	public static String SYNC_SESSION_CONTEXT = "Sync_Session_Context";
	private static String SYNC_SESSION_CONTEXT_PRE = "Sync_Session_Context_Pre";

	/**
	 * Placeholder record with id -1 and fixed labels, handed out by getDefaultErrorMedia when a
	 * real record cannot be had.
	 */
	private MediaFile defaultErrorMedia;

	/**
	 * Root of the thumbnail tree; ensureThumbnailsFolderExist creates it and its videothumb,
	 * albumart and photothumb subfolders.
	 */
	private final String mThumbnailFolder = Constants.SD_PATH
			+ "/.helix.thumbnails/";

	private Map<String, String> mAlbumArt = new HashMap<String, String>();

	private RealMediaStore() {
		mIsMediaScanning = false;
		defaultErrorMedia = new MediaFile(-1);
		defaultErrorMedia.setTitle("Cannot get MediaFile...");
		defaultErrorMedia.setArtist("Artist");
		defaultErrorMedia.setAlbum("Album");
	}

	public static RealMediaStore getMediaStore() {

		// Lazy creation on first call; later calls return the same instance.
		if (mInstance == null) {
			mInstance = new RealMediaStore();
		}

		return mInstance;
	}

	public String getThumbnailFolder() {
		return mThumbnailFolder;
	}

	public boolean albumArtCached(String album) {
		return mAlbumArt.containsKey(album) ? true : false;
	}

	public MediaFile getDefaultErrorMedia() {
		return defaultErrorMedia;
	}

	public MediaFile make(int id) {
		return new MediaFile(id);
	}

	/**
	 * The result of setPath is not checked, so a path that does not exist yields a record with no
	 * Uri and mtime 0.
	 */
	public MediaFile addMediaByPath(String path) {
		MediaFile m = new MediaFile();
		m.setPath(path);

		return m;
	}

	/**
	 * MediaFile represents local multimedia file information.
	 */
	public class MediaFile {
		private int mId = -1;
		private long mMtime = 0;
		private String mAlbum = null;
		private String mArtist = null;
		private int mArtistId = -1;
		private long mDuration = 0;
		private String mGenre = null;
		private String mMimeType = null;
		private int mRating = 0;
		private String mTitle = null;
		private String mUri = null;
		private String mThumbnailFile = null;
		private int mPlayCount = 0; // each song has its own playcount
		private int mTrackNumber = 0;
		private int mAlbumId = -1;
		private long mBookmark = 0;
		private int mOrientation = 0;
		private String mYear = null;
		private int mTracksOfAlbum = 0;
		private int mGenreId = -1;
		private Bitmap albumArt = null;
		
		private String preAlbumArtPath = null;

		/**
		 * Resets every field except mId, so both constructors set the id first and then call this.
		 */
		private void init() {
			mMtime = 0;
			mAlbum = null;
			mArtist = null;
			mArtistId = -1;
			mDuration = 0;
			mGenre = null;
			mMimeType = null;
			mRating = 0;
			mTitle = null;
			mUri = null;
			mThumbnailFile = null;
			mPlayCount = 0; // each song has its own playcount
			mTrackNumber = 0;
			mAlbumId = -1;
			mBookmark = 0;
			mOrientation = 0;
			mYear = null;
			mTracksOfAlbum = 0;
			mGenreId = -1;
		}

		public MediaFile(int id) {
			mId = id;
			init();
		}

		public MediaFile() {
			mId = -1;
			init();
		}

		public void setID(int id) {
			mId = id;
		}

		/**
		 * Only an existing file sets mUri and mMtime, and the return value reports whether it
		 * existed.
		 */
		private boolean setPath(String path) {
			File f = new File(path);

			boolean exist = f.exists();
			if (exist) {
				long mtime = f.lastModified();
				mUri = path;
				// Both branches leave mMtime equal to the file's current modification time.
				if (0 != mMtime) {
					if (mMtime != mtime) {
						mMtime = mtime;
					}
				} else {
					mMtime = mtime;
				}
			}

			return exist;
		}

		/**
		 * The empty string counts as no art, the same as null.
		 */
		public boolean hasAlbumArtImage() {
			return mThumbnailFile != null && mThumbnailFile.length() > 0;
		}

		// Init setters
		public void setRating(int v) {
			mRating = v;
		}

		public void setDuration(int v) {
			mDuration = v;
		}

		public void setMtime(long v) {
			mMtime = v;
		}

		public void setUri(String v) {
			mUri = v;
		}

		public void setThumbnail(String v) {
			mThumbnailFile = v;
		}

		public void setArtist(String v) {
			mArtist = v;
		}

		public void setArtistId(int id) {
			mArtistId = id;
		}

		public void setAlbum(String v) {
			mAlbum = v;
		}

		public void setAlbumId(int v) {
			mAlbumId = v;
		}

		public void setGenre(String v) {
			mGenre = v;
		}

		public void setMimeType(String v) {
			mMimeType = v;
		}

		public void setTitle(String v) {
			mTitle = v;
		}

		public void setPlayCount(int v) {
			mPlayCount = v;
		}

		public void setTrackNumber(int v) {
			mTrackNumber = v;
		}

		public void setOrientation(int v) {
			mOrientation = v;
		}

		public void setYear(String v) {
			mYear = v;
		}

		public void setTrackOfAlbum(int v) {
			mTracksOfAlbum = v;
		}

		public void setGenreId(int v) {
			mGenreId = v;
		}

		public void incrementPlayCount() {
			// The cap keeps the count from wrapping to a negative value at Integer.MAX_VALUE.
			if (mPlayCount < Integer.MAX_VALUE) {
				mPlayCount++;
			}
		}

		public void setBookmark(long v) {
			mBookmark = v;
		}

		public int getPlayCount() {
			return mPlayCount;
		}

		// Getters(for use)
		public String getUri() {
			// Most string getters return "" for null so callers can compare without null checks;
			// getYear returns the raw value instead.
			return (mUri == null) ? "" : mUri;
		}

		public long getMtime() {
			return mMtime;
		}

		public String getGenre() {
			return (mGenre == null) ? "" : mGenre;
		}

		public String getArtist() {
			return (mArtist == null) ? "" : mArtist;
		}

		public int getArtistId() {
			return mArtistId;
		}

		public String getAlbum() {
			return (mAlbum == null) ? "" : mAlbum;
		}

		public String getMimeType() {
			return (mMimeType == null) ? "" : mMimeType;
		}

		public int getAlbumId() {
			return mAlbumId;
		}

		public int getTrackNumber() {
			return mTrackNumber;
		}

		public long getDuration() {
			return mDuration;
		}

		public int getRating() {
			return mRating;
		}

		public long getBookmark() {
			return mBookmark;
		}

		public int getOrientation() {
			return mOrientation;
		}

		public String getYear() {
			return mYear;
		}

		public int getTrackOfAlbum() {
			return mTracksOfAlbum;
		}

		public int getGenreId() {
			return mGenreId;
		}

		public String getThumbnailFile() {
			return (mThumbnailFile == null) ? "" : mThumbnailFile;
		}

		public String getArtistKey() {
			// Null when no artist is set, unlike getAlbumArtistKey, which falls back to "".
			return mArtist != null ? keyFor(mArtist) : null;
		}

		public String getAlbumArtistKey() {
			// No album gives "", no artist gives the album alone, and otherwise the album is
			// followed by the artist key, e.g. "Abbey Road" and "The Beatles" give "Abbey
			// Road.b.e.a.t.l.e.s.".
			return mAlbum == null ? "" : mArtist == null ? mAlbum : mAlbum
					+ keyFor(mArtist);
		}

		public String getTitle() {
			String resValue = mTitle;
			if (mTitle == null) {
				if (mUri != null && mUri.length() > 0) {
					// With no slash, lastIndexOf gives -1 and the whole Uri becomes the title.
					resValue = mUri.substring(mUri.lastIndexOf("/") + 1);
				} else {
					resValue = "unknown";
				}

			}

			return resValue;
		}

		public String getPath() {
			return (mUri != null) ? mUri.substring(0, mUri.lastIndexOf("/"))
					: null;
		}

		/**
		 * Caches one decoded bitmap per album-art path: the same non-null path returns the cached
		 * bitmap, and any other path recycles it before decoding, so callers must not keep using a
		 * bitmap from an earlier call.
		 */
		public Bitmap getAlbumArt() {
			// mAlbumId is Album Id
			String albumPath = DataStore.getInstance().getAlbumArtByAlbumId(
					mAlbumId);
			
			if (albumPath != null && preAlbumArtPath != null &&
					albumPath.equals(preAlbumArtPath) && albumArt != null) {
				return albumArt; 
			}

			if (albumArt != null) {
				albumArt.recycle();
			}

			// Locks on this record only while the new bitmap is assigned.
			synchronized (this) {
				albumArt = BitmapUtils.getAlbumArtLargeImage(albumPath);
			}

			preAlbumArtPath = albumPath;

			return albumArt;
		}

		public Bitmap getWidgetAlbumArt() {
			// The limit is half the shorter screen side; e.g. a 1080x1920 screen gives 540, and
			// 1000x800 art is scaled by 0.54 to 540x432.
			int maxAlbumArtDimension = BitmapUtils.sScreenHeight;
			if (BitmapUtils.sScreenHeight > BitmapUtils.sScreenWidth) {
				maxAlbumArtDimension = BitmapUtils.sScreenWidth;
			}

			maxAlbumArtDimension = maxAlbumArtDimension / 2;
			Bitmap largeAlbumArtBitmap = getAlbumArt();
			Bitmap result = null;

			if (largeAlbumArtBitmap == null) {
				return result;
			}

			int maxDimension = Math.max(largeAlbumArtBitmap.getWidth(),
					largeAlbumArtBitmap.getHeight());
			if (maxDimension > maxAlbumArtDimension) {
				float scale = (float) maxAlbumArtDimension
						/ (float) maxDimension;
				Matrix matrix = new Matrix();
				matrix.postScale(scale, scale);
				result = Bitmap.createBitmap(largeAlbumArtBitmap, 0, 0,
						largeAlbumArtBitmap.getWidth(),
						largeAlbumArtBitmap.getHeight(), matrix, true);
			} else {
				// Small art is returned as the same cached bitmap, so a later getAlbumArt with
				// another path recycles it too.
				result = largeAlbumArtBitmap;
			}

			return result;
		}

		public boolean isAudio() {
			return MediaUtils.isAudio(mUri);
		}

		public boolean isVideo() {
			return MediaUtils.isVideo(mUri);
		}

		public boolean isImage() {
			return MediaUtils.isImage(mUri);
		}

		public int getId() {
			return mId;
		}

		/**
		 * Normalises a name for matching: lower-case it, drop one leading "the ", "an " or "a " in
		 * that order, then a trailing ", the"/", an"/", a", strip brackets and punctuation, and
		 * put a dot around each character. E.g. "Beatles, The" becomes "beatles" and then
		 * ".b.e.a.t.l.e.s.". A name left empty gives "", and null stays null.
		 */
		public String keyFor(String name) {
			if (name != null) {
				name = name.trim().toLowerCase();

				if (name.startsWith("the ")) {
					name = name.substring(4);
				}

				if (name.startsWith("an ")) {
					name = name.substring(3);
				}

				if (name.startsWith("a ")) {
					name = name.substring(2);
				}

				if (name.endsWith(", the") || name.endsWith(",the")
						|| name.endsWith(", an") || name.endsWith(",an")
						|| name.endsWith(", a") || name.endsWith(",a")) {
					name = name.substring(0, name.lastIndexOf(','));
				}

				name = name.replaceAll("[\\[\\]\\(\\)'.,?!]", "").trim();

				if (name.length() > 0) {
					final StringBuilder keyBuilder = new StringBuilder();
					final int length = name.length();
					keyBuilder.append('.');

					for (int i = 0; i < length; i++) {
						keyBuilder.append(name.charAt(i));
						keyBuilder.append('.');
					}

					name = keyBuilder.toString();
				} else {
					name = "";
				}
			}

			return name;
		}
	}

	public class AlbumArtist {
		public String mAlbum = null;
		public String mArtist = null;
		public String mThumbnailFile = null;
		public Map<Integer, Integer> mIDs = new HashMap<Integer, Integer>();

		public String getThumbnailFile() {
			return mThumbnailFile;
		}
	};

	/**
	 * Buckets files by their album/artist key. Album and artist are overwritten by each new file.
	 * Because getThumbnailFile never returns null, the first file's thumbnail value is kept even
	 * when it is "". mIDs maps media id to track number, so a repeated id replaces its earlier
	 * track number.
	 */
	public void addAlbumArtistMap(MediaFile m,
			Map<String, AlbumArtist> AlbumArtistMap) {
		String albumArtistKey = m.getAlbumArtistKey();
		AlbumArtist aa = AlbumArtistMap.get(albumArtistKey);
		if (null == aa) {
			aa = new AlbumArtist();
			AlbumArtistMap.put(albumArtistKey, aa);
		}

		aa.mAlbum = m.getAlbum();
		aa.mArtist = m.getArtist();
		if (null == aa.mThumbnailFile) {
			aa.mThumbnailFile = m.getThumbnailFile();
		}
		aa.mIDs.put(m.mId, m.mTrackNumber);
	}

	public static boolean audioStreamingWasPlaying = false;

	public static boolean isAudioDownloadingQueued = false;

	/**
	 * Shifts the session timestamps: the current context key takes the previous value (0 if none
	 * was stored) and the previous key takes the new mtime. commit writes them synchronously.
	 */
	public void doSyncSessionStuff(Context context, long firstFileMTIME) {
		Log.v(TAG, "doSyncSessionStuff():new session:firstFileMTIME:"
				+ firstFileMTIME + "  modified");
		long lastSyncTime = PreferenceManager.getDefaultSharedPreferences(
				context.getApplicationContext()).getLong(
				SYNC_SESSION_CONTEXT_PRE, 0L);
		SharedPreferences sh = PreferenceManager
				.getDefaultSharedPreferences(context.getApplicationContext());
		SharedPreferences.Editor editor = sh.edit();
		editor.putLong(SYNC_SESSION_CONTEXT, lastSyncTime);
		editor.putLong(SYNC_SESSION_CONTEXT_PRE, firstFileMTIME);
		editor.commit();
	}

	/**
	 * The file name is the current time in milliseconds, so two saves in the same millisecond
	 * share a name. Returns the full path, or null when the save fails.
	 */
	private String saveThumbnailFile(Bitmap bitmap, boolean isMiniThumb) {
		StringBuilder retSB = new StringBuilder(
				DataStore.DefaultPhotoThumbStoreDir + "/");
		retSB.append(System.currentTimeMillis());
		if (isMiniThumb) {
			bitmap = BitmapUtils.extractMiniThumbnail(bitmap);
		}

		if (BitmapUtils.saveBitmapToFile(bitmap, retSB.toString())) {
			return retSB.toString();
		}

		return null;
	}

	/**
	 * Uses mkdir, not mkdirs, so each folder needs its parent. If the root cannot be made, each
	 * subfolder fails as well. Folders that already exist count as success, and any failure makes
	 * the result false.
	 */
	public boolean ensureThumbnailsFolderExist() {
		final File thumbDir = new File(mThumbnailFolder);
		boolean ok = true;
		if (!thumbDir.exists()) {
			if (!thumbDir.mkdir()) {
				Log.e(TAG, "Unable to create folder:" + mThumbnailFolder);
				ok = false;
			}
		}

		Log.d(TAG, "mtime for: " + mThumbnailFolder + "="
				+ thumbDir.lastModified());

		final File videoThumbDir = new File(mThumbnailFolder + "/videothumb");
		if (!videoThumbDir.exists()) {
			if (!videoThumbDir.mkdir()) {
				Log.e(TAG, "Unable to create folder:"
						+ videoThumbDir.getName());
				ok = false;
			}
		}

		final File albumartDir = new File(mThumbnailFolder + "/albumart");
		if (!albumartDir.exists()) {
			if (!albumartDir.mkdir()) {
				Log.e(TAG, "Unable to create folder:" + albumartDir.getName());
				ok = false;
			}
		}

		final File photoThumbDir = new File(mThumbnailFolder + "/photothumb");
		if (!photoThumbDir.exists()) {
			if (!photoThumbDir.mkdir()) {
				Log.e(TAG,
						"Unable to create folder:" + photoThumbDir.getName());
				ok = false;
			}
		}

		return ok;
	}

	/**
	 * Stores only the thumbnail's file name, e.g. ".../12345" becomes "12345", or null when saving
	 * failed. The full-size bitmap is recycled once the thumbnail is written.
	 */
	public MediaFile addPhoto(MediaFile m) {
		final String filepath = m.getUri();
		Bitmap bitmap = BitmapUtils.getBitmapFromFile(filepath);
		final String fullThumbFile = saveThumbnailFile(bitmap, true);

		if (fullThumbFile != null) {
			m.mThumbnailFile = fullThumbFile.substring(fullThumbFile
					.lastIndexOf('/') + 1);
		} else {
			m.mThumbnailFile = null;
		}

		if (bitmap != null) {
			bitmap.recycle();
			bitmap = null;
		}

		return m;
	}

	public boolean isRealDataScanning() {
		return mIsRealDataScanning;
	}

	public boolean isMediaScanning() {
		return mIsMediaScanning;
	}

	public void setMediaScanning(boolean on) {
		mIsMediaScanning = on;
	}

	public void setRealDataScanning(boolean on) {
		mIsRealDataScanning = on;
	}
}
