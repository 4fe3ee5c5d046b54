package com.altarel.IMP.activity.video;

import java.io.File;

/**
 * Path and file helpers for the video screens.
 */
public class FileUtils {

    /**
     * Returns the last element of a directory path ("/sdcard/DCIM" gives "DCIM"). A string with no
     * '/' is returned as it is.
     */
    public static String getCurDirName(String path) {
        if (path.endsWith("/") && path.length() > 1) {
            path = path.substring(0, path.length() - 1);
        }
        return path.substring(path.lastIndexOf('/') + 1);
    }

    /**
     * True when the external card root is set and present. The root comes from a preference that
     * is null until a card has been found.
     */
    public static boolean getExtStoreExist(String extStorePath) {
        return extStorePath != null && new File(extStorePath).isDirectory();
    }

    /**
     * Drops the extension: "clip.mp4" gives "clip". A name without one, or starting with its only
     * '.', is returned whole.
     */
    public static String trimExtension(String name) {
        int dot = name.lastIndexOf('.');
        return dot > 0 ? name.substring(0, dot) : name;
    }

    /**
     * Deletes the file; false when there is no path or it could not be deleted.
     */
    public static boolean deleteFile(String path) {
        return path != null && new File(path).delete();
    }
}
