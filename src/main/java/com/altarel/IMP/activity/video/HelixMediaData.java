/*
 * Holds one media file path and reads its duration, snapshot, mini thumbnail and thumbnail file
 * through a single HelixRMScanner, which is created once with the shared instance. Callers set the
 * path with setFilePath first. Each getter then queries the scanner for that path and stores the
 * answer in its field, so a setter only changes what is held until the matching getter runs again.
 * When Constants.DisablePremiumFeatures is set, the image getters return null and
 * generateThumbnailFile returns 0 without calling the scanner.
 */
package com.altarel.IMP.activity.video;

import android.content.Context;
import android.graphics.Bitmap;

import com.zaldevel.ndkplayer.HelixMetaInfo;
import com.zaldevel.ndkplayer.HelixRMScanner;
import com.altarel.IMP.com.Constants;

public class HelixMediaData {
 
    private static final String TAG = "RP-HelixMediaData";

    private static HelixMediaData mHelixMediaData = null;

    private String mFilePath;
    private Bitmap mSnapshot;
    private Bitmap mMiniThumbnail;
    private int mDuration;

        private HelixRMScanner mHelixRMScanner;
    
        private HelixMediaData(Context ct) {
                mHelixRMScanner = new HelixRMScanner(ct);
        }
    
    /**
     * The Context passed on the first call builds the scanner; later calls ignore their argument
     * and return that same instance.
     */
    public static HelixMediaData getInstance(Context ct) {
        if (mHelixMediaData == null) {
            mHelixMediaData = new HelixMediaData(ct);
        }
        return mHelixMediaData;
    }
    
    public void setFilePath(String str) {
        mFilePath = str;
    }    
    
    public String getFilePath() {
        return mFilePath;
    }
    
    public int getDuration() {
        HelixMetaInfo info = mHelixRMScanner.GetMetaData(mFilePath);
        // An empty duration string leaves the stored value in place, for example one given to
        // setDuration; any other non-numeric string makes parseInt throw NumberFormatException.
        if (!"".equals(info.sDuration)) { 
            mDuration =  Integer.parseInt(info.sDuration);
        }
        return mDuration;
    }
    
    public void setDuration(int duration) {
        mDuration = duration;
    }
    
    public Bitmap getSnapshot() {
        if (!Constants.DisablePremiumFeatures) {
            mSnapshot = mHelixRMScanner.GetSnapshot(mFilePath);
        } else {
            mSnapshot = null;
        }
        return mSnapshot;
    }
    
    public void setSnapshot(Bitmap sn) {
        mSnapshot = sn;
    }
    
    public Bitmap getMiniThumbnail() {
        if (!Constants.DisablePremiumFeatures) {
            mMiniThumbnail = mHelixRMScanner.GetMiniThumbnail(mFilePath);
        } else {
            mMiniThumbnail = null;
        }
        return mMiniThumbnail;
    }
    
    public void setMiniThumbnail(Bitmap mt) {
        mMiniThumbnail = mt;
    }

    public int generateThumbnailFile(String saveThumbnailPath, int width, int height) {
        if (!Constants.DisablePremiumFeatures) {
            return mHelixRMScanner.GenerateThumbnailFile(mFilePath, saveThumbnailPath, width, height);
        }
        return 0;
    }
}
