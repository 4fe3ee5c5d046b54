/*
 * Stand-in for the Flurry analytics SDK (com.flurry.android.FlurryAgent, the old onEvent API),
 * which is not served. No report leaves this machine: sessions and events are written to the
 * log only.
 */
package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "start session " + apiKey);
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "end session");
    }

    public static void onEvent(String eventId) {
        Log.d(TAG, "event " + eventId);
    }

    public static void onEvent(String eventId, Map<String, String> parameters) {
        Log.d(TAG, "event " + eventId + " " + parameters);
    }
}
