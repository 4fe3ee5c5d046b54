/*
 * Produces fingerprint strings from audio files or raw PCM, and a noise/loudness classifier block,
 * by driving the native stream_core library. File input is decoded and fingerprinted through
 * DECODERJNI. PCM input is described by a Fingerprint_info_t and fed to a native fingerprinter
 * handle that is created, filled with samples, queried and destroyed within a single call. Each
 * fingerprinting entry point clears the shared error field first and returns an array whose index
 * 0 is that error and index 1 the fingerprint. Because the field is per instance, concurrent calls
 * on one instance overwrite each other's error.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;

//
// Utility Class
//
@SuppressWarnings("javadoc")
class FPXJNI {
	// Store the last error message
	private String error;

	// Load native library
	static {
		// Load native gn fpx library
		try {
			System.loadLibrary("stream_core");
		} catch (UnsatisfiedLinkError e) {
			Log.e("JNI", "WARNING: Could not load libstream_core.so");
		}
	}

	/**
	 * Constructor for FPXJNI
	 */
	FPXJNI() {
		// Native initialization runs once per instance, and its returned status is ignored.
		nativeInitialize();
	}
	
	/**
	 * Derives the per-channel sample width and maps it to a native encoding code: 1 byte gives 2,
	 * 2 bytes give 1, anything else gives 0. For example, stereo with 4 bytes per frame gives 4/2
	 * = 2, which maps to 1. A channels value of 0 throws ArithmeticException.
	 */
	private int getEncodingFromPcm(int channels, int bytesPerSampleTimesChannels){
		int encoding;
		int bytesPerSample = bytesPerSampleTimesChannels / channels;
		switch(bytesPerSample) {
			case 1:
				encoding = 2;
				break;
			case 2:
				encoding = 1;
				break;
			default:
				encoding = 0;
		}
		return encoding;
	}

	/**
	 * Fingerprint an audio file
	 * 
	 * @param fis
	 *            the audio file to fingerprint
	 * @param fpxCallback
	 *            the fpxcallback to get feedback
	 * @param gnConfig
	 *            configuration
	 * @return fingerprint of the particular the audio file
	 */
	String[] fingerprintMIDFileFromFile(File fis, FPXCallback fpxCallback, GNConfig gnConfig) {
		String fingerPrint = null;
		error = null;
		DECODERJNI decoder = new DECODERJNI();
		fpxCallback.fpxDebugMsg("\n<<<<<Decoding " + fis.getName() + ">>>>>");

		if(fis.exists()==false){
	    	error = "Could not find " + fis.getName();
	    	fpxCallback.fpxDebugMsg(error);
			// Error arrays are {message, null, null}; callers read index 0 for the message and
			// index 1 for the fingerprint.
			return new String[] { getError(), null, null };
		}

		if(decoder.setSource(fis.getAbsolutePath())==false){
	    	error = "Unsupported file format. Please check the file.";
	    	fpxCallback.fpxDebugMsg(error);
			return new String[] { getError(), null, null };
		}
		
		fingerPrint = decoder.getFingerprint();
		if(fingerPrint==null){
			int errCode = decoder.getErrorCode();
			// -10 is the decoder status reported as too little audio; every other nonzero code is
			// shown as its number.
			if(errCode == -10){
				error = "Not enough audio in input stream.";
			}else{
		    	error = "Cannot generate fingerprint. error:"+errCode;
			}
	    	fpxCallback.fpxDebugMsg(error);
			return new String[] { getError(), null, null };
		}
		
		// error is still null on this path, so the result is {null, fingerprint}.
		String[] results = new String[] { getError(), fingerPrint };
		GNAssert.Assert(results == null ? false : true, "results is null");

		return results;
	}

	String[] fingerprintMIDFileFromPcm(InputStream pcmis, int samplingrate, int channels, int bitspersample, FPXCallback fpxCallback, GNConfig gnConfig) {
		String fingerPrint = null;
		error = null;
		fpxCallback.fpxDebugMsg("\n<<<<<Fingerprinting pcm file>>>>>");

		// With a null stream nothing is computed, and {null, null} is returned.
		if(pcmis!=null) {
			Fingerprint_info_t fp_info = new Fingerprint_info_t();
			fp_info.alg_name = "GNFPALG_7";
			fp_info.alg_version = "1.1";
			fp_info.sample_rate = samplingrate;
			fp_info.channels = channels;
			// Bits are converted to bytes per frame before getEncodingFromPcm divides by channels
			// again: 16 bits in stereo gives (16/8)*2 = 4, then 4/2 = 2, which maps to encoding 1.
			fp_info.encoding = getEncodingFromPcm(channels, (bitspersample / 8) * channels);
			fingerPrint = calculateFingerPrintFromStream(pcmis, fpxCallback, gnConfig, fp_info);
		}		
		return new String[]{ getError(), fingerPrint };
		
	}
	
	/**
	 * Fingerprint an audio stream
	 * 
	 * @param gnSampleBuffer
	 *            the audio stream to fingerprint
	 * @param fpxCallback
	 *            the fpxcallback to get feedback
	 * @param gnConfig
	 *            configuration
	 * @return fingerprint of the particular the audio stream
	 */
	String[] fingerprintMIDFileFromPcm(GNSampleBuffer gnSampleBuffer, FPXCallback fpxCallback, GNConfig gnConfig) {
		String fingerPrint = null;
		error = null;
		fpxCallback.fpxDebugMsg("Reading pcm stream");

		byte[] samples = gnSampleBuffer.samples;
		int bytesPerSample = gnSampleBuffer.getBytesPerSample();
		int sampleRate = gnSampleBuffer.getSampleRate();
		int channels = gnSampleBuffer.getNumChannels();
		// Requires 20 seconds' worth of bytes by this formula; at 8000 Hz with a bytesPerSample of
		// 2, that is 20*8000*2 = 320000 bytes.
		int minSamples = (int) (20.0 * sampleRate * bytesPerSample);

		if (samples.length < minSamples) {
			error = "Not enough audio in input stream.  Need at least " + minSamples + " bytes of pcm samples, got " + samples.length + " bytes";
			fpxCallback.fpxDebugMsg(error);
			return new String[] { getError(), null };
		}
		
		if(samples!=null) {
			Fingerprint_info_t fp_info = new Fingerprint_info_t();
			fp_info.alg_name = "GNFPALG_7";
			fp_info.alg_version = "1.1";
			fp_info.sample_rate = sampleRate;
			fp_info.channels = channels;
			// Unlike the stream overload, the buffer's bytesPerSample goes to getEncodingFromPcm
			// as the per-frame byte count.
			fp_info.encoding = getEncodingFromPcm(channels, bytesPerSample);
			fingerPrint = calculateFingerPrint(samples, fpxCallback, gnConfig, fp_info);
		}
		
		return new String[]{ getError(), fingerPrint };
	}
	

	String[] fingerprintMIDStreamFromPcm( GNSampleBuffer gnSampleBuffer, FPXCallback fpxCallback, GNConfig gnConfig) {
		error = null;
		fpxCallback.fpxDebugMsg("\n<<<<<Fingerprinting pcm stream>>>>>");

		byte[] samples = gnSampleBuffer.samples;
		int bytesPerSample = gnSampleBuffer.getBytesPerSample();
		int sampleRate = gnSampleBuffer.getSampleRate();
		int channels = gnSampleBuffer.getNumChannels();
       	// Integer.valueOf throws NumberFormatException if the property is absent or not an
       	// integer, and that exception is not caught here.
       	int requiredBlock = Integer.valueOf(gnConfig.getProperty("requiredFingerprintBlock"));
       	int minSamples;

       	// The block setting picks the minimum duration: 1→3.5 s, 2→6.5 s, 3→9.5 s, 4→12.5 s,
       	// anything else 15.5 s, each multiplied by sampleRate*bytesPerSample. For example, block 2
       	// at 11025 Hz and 2 bytes gives (int)(6.5*11025*2) = 143325 bytes.
       	switch(requiredBlock){
       	case 1:
       		minSamples = (int) (3.5 * sampleRate * bytesPerSample);
           	break;
       	case 2:
       		minSamples = (int) (6.5 * sampleRate * bytesPerSample);
           	break;
       	case 3:
       		minSamples = (int) (9.5 * sampleRate * bytesPerSample);
           	break;
       	case 4:
       		minSamples = (int) (12.5 * sampleRate * bytesPerSample);
           	break;
   		default: // Max
   			minSamples = (int) (15.5 * sampleRate * bytesPerSample);
   			break;
       	}


		if (samples.length < minSamples) {
			error = "Not enough audio in input stream.  Need at least " + minSamples + " bytes of pcm samples, got " + samples.length + " bytes";
			fpxCallback.fpxDebugMsg(error);
			return new String[] { getError(), null };
		}
		
		// Input longer than the 15.5 s maximum is cut to its first maxSamples bytes; shorter input
		// is passed on without copying.
		int maxSamples = (int) (15.5 * sampleRate * bytesPerSample);
		byte[] samplesToFp = samples;
		if(samples.length > maxSamples){
			samplesToFp = new byte[maxSamples];
			System.arraycopy(samples, 0, samplesToFp, 0, maxSamples);
		}	
		
		Fingerprint_info_t fp_info = new Fingerprint_info_t();
		// This path uses GNFPALG_1, while both whole-file PCM paths use GNFPALG_7.
		fp_info.alg_name = "GNFPALG_1";
		fp_info.alg_version = "1.1";
		fp_info.channels = channels;
		fp_info.encoding = getEncodingFromPcm(channels, bytesPerSample);
		fp_info.sample_rate = sampleRate;
		
		String fingerPrint = null;
		if(samplesToFp!=null) {
			fingerPrint = calculateFingerPrint(samplesToFp, fpxCallback, gnConfig, fp_info);
		}
		return new String[]{ getError(), fingerPrint };
	}


	/**
	 * Does not read or reset the error field; the returned array carries its own message at index
	 * 0 and the classifier text at index 1.
	 */
	String[] classifyMIDStreamFromPcm(GNSampleBuffer gnSampleBuffer, FPXCallback fpxCallback, GNConfig gnConfig) {
		byte[] samples = gnSampleBuffer.samples;

		int noiseLevel = nativeGetNoiseLevel(samples, samples.length, gnSampleBuffer.sampleRate,gnSampleBuffer.numChannels);
		int loudnessLevel = nativeGetLoudnessLevel(samples, samples.length, gnSampleBuffer.sampleRate,gnSampleBuffer.numChannels);
		int iLoudnessScore = 0;
		// Inverts the native loudness level into a score: level 30 gives 999-30 = 969, and any
		// level above 999 gives 0.
		if(loudnessLevel > 999){
			iLoudnessScore = 0;
		}else{
			iLoudnessScore = 999 - loudnessLevel;
		}
		
		String[] audioRet = new String[]{null, null};
		/* check audio quality */
		boolean audioChecking = gnConfig.getBooleanProperty("audioChecking");
		// Rejects only when audioChecking is false and both thresholds are exceeded. For example,
		// a loudness level of 20 gives a score of 979 > 950, which together with noise 95 > 90
		// rejects. Otherwise the noise level is reported as type 1001 and the loudness score as
		// type 2001.
		if (audioChecking == false && iLoudnessScore > 950 && noiseLevel > 90) {
			Log.e("Unsuitable Audio", Integer.toString(iLoudnessScore) + "/" + Integer.toString(noiseLevel));
			audioRet[0] = "Audio unsuitable for recognition. Please re-record.";
			audioRet[1] = null;
		} else {
			String classifierStr = "<CLASSIFIER VERSION=\"1.2\">\n" + "\t<CLASSIFICATION TYPE=\"1001\" APPLY=\"True\">" + Integer.toString(noiseLevel) + "</CLASSIFICATION>\n"
					+ "\t<CLASSIFICATION TYPE=\"2001\" APPLY=\"True\">" + Integer.toString(iLoudnessScore) + "</CLASSIFICATION>\n" + "  </CLASSIFIER>\n  ";
			audioRet[0] = null;
			audioRet[1] = classifierStr;
		}
		
		return audioRet;
	}




	/**
	 * Given a stream of audio data, create a fingerprint.
	 * 
	 * @param pcmis
	 *            the stream of pcm audio data
	 * @param fpxCallback
	 *            a struct that contains callback for GUI
	 * @param config
	 *            the configuration
	 * @param fp_info
	 *            a struct that contains infomation of multimedia files
	 * @return String object(base64 encoded binary fingerprint data)
	 */
	private String calculateFingerPrintFromStream(InputStream pcmis, FPXCallback fpxCallback, GNConfig config, Fingerprint_info_t fp_info) {
		String fp = null;
		boolean enough_data = false;

		long start_time = System.currentTimeMillis();

		// Prepare for fingerprint calculation
		fpxCallback.fpxDebugMsg(nativeGetVersion());

		BlobHolder fingerprinter = new BlobHolder();
		// On success, the native call stores a fingerprinter handle in fingerprinter.blob; every
		// later native call receives that blob, and every exit from here on destroys it.
		if (nativeCreateFingerprinter(fp_info, fingerprinter) != 0) {
			error = "An error occurred while creating the native fingerprinter."
					+ " Please check the audio format.";
			fpxCallback.fpxDebugMsg(error);
			return fp;
		}

		// Calculate fingerprint
    	int smallBuffSize = 4096;
    	byte[] smallBuffer = new byte[smallBuffSize];
        try {
        	int length;
        	// Reads 4096-byte chunks until the stream ends, a read returns 0, or the native side
        	// reports enough data. An IOException is swallowed, so a failing stream is treated
        	// like one that ended early.
        	while((length = pcmis.read(smallBuffer, 0, smallBuffSize)) > 0)
            {
        		enough_data = nativeAddSamples(fingerprinter.blob, smallBuffer, length);
        		if(enough_data) break;
            }
		} catch (IOException e) {
		}

		// Check if there is enough audio data for fingerprinting.
		if (!enough_data) {
			nativeDestroyFingerprinter(fingerprinter.blob);
			error = "Not enough audio in input stream.";
			fpxCallback.fpxDebugMsg(error);
			return fp;
		}

		BlobHolder fingerprintdata = new BlobHolder();
		if (nativeGetFingerprint(fingerprinter.blob, fingerprintdata) != 0) {
			nativeDestroyFingerprinter(fingerprinter.blob);
			error = "An error occurred while getting the fingerprint from the native fpx.";
			fpxCallback.fpxDebugMsg(error);
			return fp;
		}

		// The fingerprint bytes become a String in the platform default charset.
		fp = new String(fingerprintdata.blob);

		// The status update and timing message are sent only on success, after the fingerprint is
		// built and before the handle is destroyed.
		fpxCallback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting Complete", 100);
		fpxCallback.fpxDebugMsg("Fingerprint Time: " + (System.currentTimeMillis() - start_time));
		nativeDestroyFingerprinter(fingerprinter.blob);
		return fp;
	}




	/**
	 * Given a byte-array of audio data, create a fingerprint.
	 * 
	 * @param audioData
	 *            the audio data
	 * @param fpxCallback
	 *            a struct that contains callback for GUI
	 * @param config
	 *            the configuration
	 * @param fp_info
	 *            a struct that contains infomation of multimedia files
	 * @return String object(base64 encoded binary fingerprint data)
	 */
	private String calculateFingerPrint(byte[] audioData, FPXCallback fpxCallback, GNConfig config, Fingerprint_info_t fp_info) {
		String fp = null;

		long start_time = System.currentTimeMillis();

		// Prepare for fingerprint calculation
		fpxCallback.fpxDebugMsg(nativeGetVersion());

		BlobHolder fingerprinter = new BlobHolder();
		if (nativeCreateFingerprinter(fp_info, fingerprinter) != 0) {
			error = "An error occurred while creating the native fingerprinter.";
			fpxCallback.fpxDebugMsg(error);
			return fp;
		}

		// Calculate fingerprint
		if (!nativeAddSamples(fingerprinter.blob, audioData, audioData.length)) {
			nativeDestroyFingerprinter(fingerprinter.blob);
			error = "An error occurred while adding samples to the native fpx.";
			fpxCallback.fpxDebugMsg(error);
			return fp;
		}

		// Get fingerprint from the fingerprinter
		BlobHolder fingerprintdata = new BlobHolder();
		
		if (nativeGetFingerprint(fingerprinter.blob, fingerprintdata) != 0) {
			nativeDestroyFingerprinter(fingerprinter.blob);
			error = "An error occurred while getting the fingerprint from the native fpx.";
			fpxCallback.fpxDebugMsg(error);
			return fp;
		}

		fp = new String(fingerprintdata.blob);

		fpxCallback.fpxStatusUpdate(GNStatusEnum.FINGERPRINTING, "Fingerprinting Complete", 100);
		fpxCallback.fpxDebugMsg("Fingerprint Time: " + (System.currentTimeMillis() - start_time));
		nativeDestroyFingerprinter(fingerprinter.blob);
		return fp;
	}

	// ///////////////////////////////////////////////////////////////
	//
	// Utility methods
	//
	// ///////////////////////////////////////////////////////////////

	/**
	 * Get the current error
	 * 
	 * @return the String version of the error message
	 */
	public String getError() {
		// Null after a successful call, because each fingerprinting entry point clears it before
		// starting.
		return error;
	}

	// ///////////////////////////////////////////////////////////////
	//
	// Native methods
	//
	// ///////////////////////////////////////////////////////////////

	public native int nativeInitialize();

	public native void nativeShutdown();

	/**
	 * Returns 0 on success, with the native handle stored in fpData.blob.
	 */
	public native int nativeCreateFingerprinter(Fingerprint_info_t fpInput, BlobHolder fpData);

	/**
	 * Returns true once the samples added so far are enough for a fingerprint.
	 */
	public native boolean nativeAddSamples(byte[] fpData, byte[] pcmBuffer, int length);

	/**
	 * Returns 0 on success, with the fingerprint bytes stored in fpOutput.blob.
	 */
	public native int nativeGetFingerprint(byte[] fpData, BlobHolder fpOutput);

	public native void nativeDestroyFingerprinter(byte[] fpData);

	public native String nativeGetVersion();

	public native int nativeGetNoiseLevel(byte[] buffer, int length, int samplerate, int numChannels);

	public native int nativeGetLoudnessLevel(byte[] buffer, int length, int samplerate, int numChannels);


}
