package com.altarel.RealPlayer;

import android.util.Log;

/**
 * com.altarel.RealPlayer.LogEngine 
 * Static class to handle the logging for the application.
 */
public class LogEngine {

	/** Flag to enable or disable of the logging */
	private static final boolean logEnabled = false;

	/**
	 * e(String TAG, String message) method is used to display an Error
	 * message.
	 * 
	 * @param TAG
	 *            String Class name
	 * @param message
	 *            String The message to be posted
	 */
	public static void e(String TAG, String message) {

		// logEnabled is a compile-time false constant, so every method in this class does nothing.
		// Callers still build their message strings before the call.
		if (logEnabled) {
			Log.e(TAG, message);
		}
	}
	
	/**
	 * e(String TAG, String message, Throwable e) method is used
	 * to display an Error message. 
	 * @param TAG	String	Class name
	 * @param message String The message to be posted
	 * @param e Throwable 
	 */
	public static void e(String TAG, String message, Throwable e) {
		// Here the throwable is dropped too, and nothing is logged either.
		if (logEnabled) {
			Log.e(TAG, message, e);
		}
	}	

	/**
	 * w(String TAG, String message) method is used to display an
	 * Warning message.
	 * 
	 * @param TAG
	 *            String Class name
	 * @param message
	 *            String The message to be posted
	 */
	public static void w(String TAG, String message) {

		if (logEnabled) {
			Log.w(TAG, message);
		}
	}

	/**
	 * i(String TAG, String message) method is used to display an
	 * Info message.
	 * 
	 * @param TAG
	 *            String Class name
	 * @param message
	 *            String The message to be posted
	 */
	public static void i(String TAG, String message) {

		if (logEnabled) {
			Log.i(TAG, message);
		}
	}

	/**
	 * d(String TAG, String message) method is used to display a
	 * debug message.
	 * 
	 * @param TAG
	 *            String Class name
	 * @param message
	 *            String The message to be posted
	 */
	public static void d(String TAG, String message) {

		if (logEnabled) {
			Log.d(TAG, message);
		}
	}

	/**
	 * v(String TAG, String message) method is used to display a
	 * Verbose message.
	 * 
	 * @param TAG
	 *            String Class name
	 * @param message
	 *            String The message to be posted
	 */
	public static void v(String TAG, String message) {

		if (logEnabled) {
			Log.v(TAG, message);
		}
	}
}
