/*
 * Sends session and event data to Flurry through FlurryAgent. A session start first ends any open
 * session, then starts a new one with an API key read from default preferences under "RP-UA", or
 * with DEFAULT_ID when that key is absent. Page views and events are both sent as Flurry events.
 */
package com.altarel.reporting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class FlurryReportingManager implements ReportingManagerImpl {

    private static String TAG = "RP-FlurryReportingManager";
    private String DEFAULT_ID = "YOUR_FLURRY_API_KEY";

    public void onStartSession(Context context) {
        onEndSession(context);

        // Flurry id is retrieved from preferences
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
        String trackerId = sh.getString("RP-UA", DEFAULT_ID);
        Log.d(TAG, "Tracker:" + trackerId);
        FlurryAgent.onStartSession(context, trackerId);

    }

    public void onEndSession(Context context) {
        FlurryAgent.onEndSession(context);
    }

    public void trackPageView(String url) {
        // The url string itself becomes the Flurry event name.
        FlurryAgent.onEvent(url);
    }

    public void trackEvent(String category, String action, String label, int val) {
        // The category doubles as the event name; val is sent as text, so 5 becomes "5".
        Map<String, String> map = new HashMap<String, String>();
        map.put("category", category);
        map.put("action", action);
        map.put("label", label);
        map.put("val", String.valueOf(val));
        FlurryAgent.onEvent(category, map);
    }
}
