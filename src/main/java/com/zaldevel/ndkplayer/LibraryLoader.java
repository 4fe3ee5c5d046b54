/*
 * Loads two native shared libraries whose file names carry a suffix picked from the running SDK
 * level, and skips the work after the first successful load. It looks for the JNI library first in
 * a lib folder beside the files directory, then in a lib folder inside it. If it is missing from
 * both, it unpacks the APK's native libs into the second one through
 * PackageHelper.unpackNativeLibs. GetPath reports the folder used, but only once loading has
 * succeeded.
 */
package com.zaldevel.ndkplayer;

import android.content.Context;
import android.os.Build;

import java.io.File;
import java.io.IOException;

public class LibraryLoader {
    private static final String TAG = "HelixLibraryLoader";
    /**
     * Set only after both System.load calls return, so a failed attempt is retried on the next
     * call.
     */
    private static boolean isLoaded = false;
    /**
     * Folder the libraries were loaded from; only meaningful while isLoaded is true.
     */
    private static String mAppPath;
    
    // Device Platform Ids
    public static final int        ECLAIR = 5;
    public static final int ECLAIR_MR1 = 6;
    public static final int   ECLAIR_0_1 = 7;
    public static final int         FROYO = 8;
    public static final int    GINGERBREAD = 9;
    public static final int GINGERBREAD_MR1 = 10;
    public static final int    HONEYCOMB = 11;
    public static final int HONEYCOMB_MR1 = 12;
    public static final int HONEYCOMB_MR2 = 13;
    public static final int ICE_CREAM_SANDWICH = 14;
    public static final int ICE_CREAM_SANDWICH_MR1 = 15;
    public static final int JELLYBEAN = 16;
    public static final int JELLYBEAN_MR1 = 17;
    public static final int FUTURE_RELEASE = 18;
    public static final int FUTURE_RELEASE_MR1 = 19;
    public static final int FUTURE_RELEASE_MR2 = 20;
    
    public static void loadLibrary (Context mContext) {
        if (isLoaded == false) {
            String mExt = "_";
            String mFileName_JNI, mFileName_Helix;
            
            // Example: SDK_INT 15 gives suffix "_ics", so the files are
            // libhelixmediaplayerjni_ics.so and libhelixplayerndk_ics.so.
            switch(Build.VERSION.SDK_INT) {
            case ECLAIR:
            case ECLAIR_MR1:
            case ECLAIR_0_1:
                mExt += "eclair";
                break;
            case FROYO:
                mExt += "froyo";
                break;
            case GINGERBREAD:
            case GINGERBREAD_MR1:
                mExt += "gingerbread";
                break;
            case HONEYCOMB:
            case HONEYCOMB_MR1:
            case HONEYCOMB_MR2:
                mExt += "honeycomb";
                break;
            case ICE_CREAM_SANDWICH:
            case ICE_CREAM_SANDWICH_MR1:
                mExt += "ics";
                break;
            case JELLYBEAN:
                mExt += "jellybean";
                break;
            // Levels 17 through 20 all share the jellybean_mr1 build.
            case JELLYBEAN_MR1:
            case FUTURE_RELEASE:
            case FUTURE_RELEASE_MR1:
            case FUTURE_RELEASE_MR2:
                mExt += "jellybean_mr1";
                break;
            default:
                // Any level below 5 or above 20 lands here, so a newer release fails until a case
                // is added for it.
                throw new java.lang.ExceptionInInitializerError("Unsupported OS version: " + Build.VERSION.SDK_INT);
            }
            
            
            mFileName_JNI = "libhelixmediaplayerjni" + mExt + ".so";
            mFileName_Helix = "libhelixplayerndk" + mExt + ".so";
            

            // find the shared object either from package folder or file folder
            mAppPath = mContext.getFilesDir().getParent() + "/lib";
            // Only the JNI library's presence picks the folder; the Helix library is expected to
            // sit beside it.
            if (!new File(mAppPath, mFileName_JNI).exists()) {
                mAppPath = mContext.getFilesDir() + "/lib";
                if (!new File(mAppPath, mFileName_JNI).exists()) {
                    try {
                        PackageHelper.unpackNativeLibs(mContext, mAppPath);
                    } catch (IOException e) {
                        // An unpack failure surfaces as an Error, not an Exception, so handlers
                        // catching Exception will not see it.
                        throw new java.lang.UnsatisfiedLinkError(e.getMessage());
                     }
                }
            }

            System.load(new File (mAppPath, mFileName_Helix).getAbsolutePath());
            System.load(new File (mAppPath, mFileName_JNI).getAbsolutePath());
            // If either System.load throws, this is skipped and mAppPath keeps the folder that was
            // tried.
            isLoaded = true;
        } // isLoaded = false
    } // loadLibrary

    /**
     * Returns null until loadLibrary has completed.
     */
    public static String GetPath () {
        if (isLoaded == false)
            return null;
        return mAppPath;
    }
}
