package com.altarel.reporting;

import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Log;

import com.altarel.util.IMPUtil;

/**
 * Records the usage stats in the DLP properties file (DLPStatsMangerUtil): the install keys and
 * the alive time of the sessions, and the events under their own names. Nothing is sent; the file
 * is the record.
 */
public class DLPStatsManager implements DLPStatsManagerImpl {
    private static final String TAG = "RP-DLPStatsManager";

    private static DLPStatsManager sInstance = null;

    private Context mContext;

    private DLPStatsManager(Context context) {
        mContext = context.getApplicationContext();
    }

    public static synchronized DLPStatsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new DLPStatsManager(context);
        }
        return sInstance;
    }

    /**
     * The first session stores the device UUID, the install date and the version code installed
     * first; every session stores the version code now installed and the alive time.
     */
    public synchronized void doStartSession() {
        String now = String.valueOf(System.currentTimeMillis());
        String versionCode = getVersionCode();
        if (DLPStatsMangerUtil.getProperty(DLP_UUID_KEY) == null) {
            DLPStatsMangerUtil.setProperty(DLP_UUID_KEY, IMPUtil.getUUID());
            DLPStatsMangerUtil.setProperty(DLP_ORIGIN_INSTALL_DATE_KEY, now);
            DLPStatsMangerUtil.setProperty(DLP_ORIGIN_CODE_KEY, versionCode);
        }
        DLPStatsMangerUtil.setProperty(DLP_LAST_INSTALL_KEY, versionCode);
        DLPStatsMangerUtil.setProperty(DLP_ALIVE_KEY, now);
    }

    /**
     * The alive time becomes the end of the session.
     */
    public synchronized void doStopSession() {
        DLPStatsMangerUtil.setProperty(DLP_ALIVE_KEY, String.valueOf(System.currentTimeMillis()));
    }

    /**
     * Ends the session and drops the instance, so the next getInstance starts afresh.
     */
    public void doEndTask() {
        doStopSession();
        synchronized (DLPStatsManager.class) {
            sInstance = null;
        }
    }

    /**
     * Stores the event's latest id (for example the number of videos in a folder).
     */
    public synchronized void trackEvent(String event_name, String event_id) {
        DLPStatsMangerUtil.setProperty(event_name, event_id);
    }

    /**
     * Adds value to the event's count.
     */
    public synchronized void trackEvent(String event_name, int value) {
        String old = DLPStatsMangerUtil.getProperty(event_name);
        int count = value;
        if (old != null && old.length() > 0) {
            try {
                count += Integer.parseInt(old);
            } catch (NumberFormatException e) {
                Log.e(TAG, event_name + " holds no count: " + old);
            }
        }
        DLPStatsMangerUtil.setProperty(event_name, String.valueOf(count));
    }

    /**
     * Stores the code of the app a file was shared with (DLPStatsMangerUtil.getSharedAPP).
     */
    public void trackShareEvent(String event_name, String packageName) {
        trackEvent(event_name, String.valueOf(DLPStatsMangerUtil.getSharedAPP(packageName)));
    }

    /**
     * Clears what the event recorded; an empty value counts as none.
     */
    public synchronized void removeEvent(String event_name) {
        DLPStatsMangerUtil.setProperty(event_name, "");
    }

    private String getVersionCode() {
        try {
            return String.valueOf(mContext.getPackageManager()
                    .getPackageInfo(mContext.getPackageName(), 0).versionCode);
        } catch (PackageManager.NameNotFoundException e) {
            return "0";
        }
    }
}
