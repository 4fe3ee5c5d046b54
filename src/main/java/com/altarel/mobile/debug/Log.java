package com.altarel.mobile.debug;

/**
 * Debug log of the mobile libraries. The first argument of each call names the area that logs;
 * every message goes to android.util.Log under one tag with that area in front.
 */
public final class Log
{
	private static final String TAG = "AltarelMobile";

	private Log()
	{
	}

	public static void d(final int area, final String msg)
	{
		android.util.Log.d(TAG, "[" + area + "] " + msg);
	}

	public static void e(final int area, final String msg)
	{
		android.util.Log.e(TAG, "[" + area + "] " + msg);
	}

	public static void v(final int area, final String msg)
	{
		android.util.Log.v(TAG, "[" + area + "] " + msg);
	}

	public static void ex(final int area, final String msg, final Throwable t)
	{
		android.util.Log.e(TAG, "[" + area + "] " + msg, t);
	}
}
