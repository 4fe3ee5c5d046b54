/*
 * Turns an audio file into a fingerprint string using the native dec library. Callers call
 * setSource first, which stores the path and picks a decoder type from the file extension.
 * getFingerprint then dispatches on that type to one of three native calls. getErrorCode reports
 * the native status recorded by the last getFingerprint call that reached a decoder.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

@SuppressWarnings("javadoc")
class DECODERJNI {
	//
	// JNI crap for dec

	static {
		// Load native decoder library
		try {
			System.loadLibrary("dec");
		} catch (UnsatisfiedLinkError e) {
			Log.e("JNI", "WARNING: Could not load libdec.so");
		}
	}

	private static final int SRC_UNKNOWN = -1;
	private static final int SRC_WAV = 0;
	private static final int SRC_MP3 = 1;
	private static final int SRC_AAC = 2;
		
	private String filePath = null;
    private int fileType = SRC_UNKNOWN;
	/**
	 * Native status from the last decoder call; 0 means success.
	 */
	private int error =0;

    public boolean setSource(String inputFile)
    {
    	filePath = inputFile;
    	setFileType(inputFile);
    	
        // Returns false for any extension not listed in setFileType, and getFingerprint then
        // returns null.
        return fileType != SRC_UNKNOWN;
    }
    
	private void setFileType(String inputFile){
    	// Matching is case-sensitive and accepts only the spellings written here, so "a.mp3" maps
    	// to MP3 while "a.MP3" or "a.Mp4" fall through to SRC_UNKNOWN.
    	if(inputFile.endsWith(".mp3") ){
    		fileType = SRC_MP3;
    	}else if( inputFile.endsWith(".mp4")|| inputFile.endsWith(".MP4") || inputFile.endsWith(".m4a")|| inputFile.endsWith(".M4A") || inputFile.endsWith(".3gp")|| inputFile.endsWith(".3GP")){
    		fileType = SRC_AAC;
    	}else if(inputFile.endsWith(".wav")|| inputFile.endsWith(".WAV") ){
    		fileType = SRC_WAV;
    	}else{
    		fileType = SRC_UNKNOWN;
    	}
    }
	
    public String getFingerprint(){
    	BlobHolder holder = new BlobHolder();
    	switch(fileType){
    	case SRC_WAV:
    		error = nativeGetFingerprintFromWAV(filePath, holder);
    	break;
    	case SRC_MP3:
    		error = nativeGetFingerprintFromMP3(filePath, holder);
    	break;
    	case SRC_AAC:
    		error = nativeGetFingerprintFromAAC(filePath, holder);
    	break;
    	// With no recognized type (setSource never called, or it returned false), null is returned
    	// and error keeps whatever value an earlier call left.
    	default:
    	return null;
    	}
    	// A zero status means success, and the holder's bytes become a String in the platform
    	// default charset; any nonzero status yields null and stays readable through getErrorCode.
    	return (error==0)? new String(holder.blob): null;
    }

    public int getErrorCode(){
    	return error;
    }


	
    public native int nativeGetFingerprintFromWAV(String inputFile,Object fpData );
    public native int nativeGetFingerprintFromMP3(String inputFile,Object fpData );
    public native int nativeGetFingerprintFromAAC(String inputFile,Object fpData );


}
