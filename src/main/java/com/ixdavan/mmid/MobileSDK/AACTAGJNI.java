/*
 * Loads the native aactag library when the class is first used and exposes five methods, each of
 * which passes a file path unchanged to a matching native method and returns that method's string.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

@SuppressWarnings("javadoc")
class AACTAGJNI {
	//
	// JNI crap for AACTag 

	static {
		// Load native aactag library
		try {
			// If loading fails, only a log line is written and the class still initializes, so
			// each native call then throws UnsatisfiedLinkError when it is made.
			System.loadLibrary("aactag");
		} catch (UnsatisfiedLinkError e) {
			Log.e("JNI", "WARNING: Could not load libaactag.so");
		}
	}

   public String GetGNID(String inputFile){
	return nativeGetGNID(inputFile);
   } 

   public String GetArtist(String inputFile){
   	return nativeGetArtist(inputFile);
  } 

   public String GetAlbum(String inputFile){
   	return nativeGetAlbum(inputFile);
  } 

   public String GetTitle(String inputFile){
   	return nativeGetTitle(inputFile);
  } 

   public String GetGenre(String inputFile){
   	return nativeGetGenre(inputFile);
  } 

	
   public native String nativeGetGNID(String inputFile);
   public native String nativeGetArtist(String inputFile);
   public native String nativeGetAlbum(String inputFile);
   public native String nativeGetTitle(String inputFile);
   public native String nativeGetGenre(String inputFile);
	


}
