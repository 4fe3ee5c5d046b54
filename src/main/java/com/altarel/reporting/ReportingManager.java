/*
 * Lazy singleton that gives the app one reporting session. Building it starts a Flurry session
 * only when the metering preference is true. Otherwise the tracking methods do nothing because no
 * backend is set. onStopAppSession ends the session and resets both static fields, so the next
 * getReportingManager call reads the preference again.
 */
package com.altarel.reporting;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class ReportingManager {

    private static ReportingManager mReportingManagerBase = null;
    /**
     * Null when reporting is disabled or stopped; the tracking calls test this before use.
     */
    private static ReportingManagerImpl mReportingManager = null;

    private ReportingManager(Context context) {
        onStartAppSession(context);
    }

    /**
     * Only the first call after creation or a stop starts a session; later calls return the cached
     * instance and ignore context.
     */
    public static ReportingManager getReportingManager(Context context) {
        if (mReportingManagerBase == null) {
            mReportingManagerBase = new ReportingManager(context);
        }
        return mReportingManagerBase;
    }

    private void onStartAppSession(Context context) {
        if (isReportingEnabled(context)) {
            mReportingManager = new FlurryReportingManager();
            mReportingManager.onStartSession(context);
        }
    }

    public static void onStopAppSession(Context context) {
        if (mReportingManager != null) {
            mReportingManager.onEndSession(context);
            mReportingManager = null;
        }
        // The base is cleared even when no backend was running.
        mReportingManagerBase = null;
    }

    private boolean isReportingEnabled(Context context) {
        SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(context);
        // The key and the false default match RPSettings.PREF_METERING_OPTION.
        return sh.getBoolean("pref_metering_option", false);
    }

    public void trackPageView(String url) {

        if (mReportingManager != null) {
            mReportingManager.trackPageView(url);
        }
    }

    public void trackEvent(String category, String action, String label, int val) {

        if (mReportingManager != null) {
            mReportingManager.trackEvent(category, action, label,val);
        }

    }
}
