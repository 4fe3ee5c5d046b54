/*
 * Loads the native HelixMetaDataExtractor library when the class initializes, logging a failed
 * load instead of rethrowing it, and exposes one native call that fills a MetaDataStruct for a
 * named file.
 */
package android.media.helix;

import com.altarel.RealPlayer.LogEngine;

public class HelixMetaDataExtractor {
    
    static  {
        try {
            LogEngine.i("JNI", "Trying to load libHelixMetaDataExtractor.so");
            System.loadLibrary("HelixMetaDataExtractor");
           
        } catch(UnsatisfiedLinkError err) {
            LogEngine.e("JNI", "WARNING: Could not load libHelixMetaDataExtractor.so");
        }
    }

    public native static void Extract(String fileName, MetaDataStruct metadata);
}
