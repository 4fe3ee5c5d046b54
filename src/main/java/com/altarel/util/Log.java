/*
 * Routes every e, w, i, d and v call through one private log method, with a severity from 0 for
 * error to 4 for verbose, and that method drops the message, so nothing is written anywhere by
 * these calls. Only close and openFile touch the platform log directly: openFile makes the
 * directory, opens a writer and writes a timestamped banner, and close shuts that writer if one is
 * held.
 */
package com.altarel.util;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * 
 * Logging wrapper with support for logging to a file for debugging.
 * Logging is currently disabled; messages passed to these methods are dropped.
 *
 */
public class Log {

    private static final String RP_DIR = "/sdcard/.realplayer";
    private static final String RPLOG_FILE = RP_DIR+"/rplog.txt";
    private static final String TAG = "RPLOG";

    private static FileWriter mLog = null;
    private static final String   PREFIX_TAG = "RP ";
    private static final String  VERBOSE_TAG = "VERB   ";
    private static final String    INFO_TAG = "INFO   ";
    private static final String   DEBUG_TAG = "DEBUG  "; 
    private static final String   ERROR_TAG = "ERROR  ";
    private static final String    WARN_TAG = "WARN   ";

    /**
     * Severity ranks passed to log, lowest for error; getSeverityString turns each one into its
     * label.
     */
    private static final int LOG_E = 0;
    private static final int LOG_W = 1;
    private static final int LOG_I = 2;
    private static final int LOG_D = 3;
    private static final int LOG_V = 4;

    private static final boolean mLogEnabled = false;
    private static final boolean mLogFileEnabled = false;

    /**
     * Each public level method passes its own fixed severity and a null throwable, except this
     * overload, which forwards t.
     */
    public static void e(String tag, String msg, Throwable t) {
        log(LOG_E, tag, msg, t);
    } 

    public static void e(String tag, String msg) {
        log(LOG_E, tag, msg, null);
    } 

    public static void w(String tag, String msg) {
        log(LOG_W, tag, msg, null);
    } 

    public static void i(String tag, String msg) {
        log(LOG_I, tag, msg, null);
    } 

    public static void d(String tag, String msg) {
        log(LOG_D, tag, msg, null);
    }

    public static void v(String tag, String msg) {
        log(LOG_V, tag, msg, null);
    } 

    /**
     * bClear is ignored, and the warning goes through w, so it is dropped like any other message.
     */
    public static void open(boolean bClear) {
        w(TAG, "open: Logging disabled.");
    }

    // close the debug log
    public static void close() {
        // if log enabled then cleanup anything needed
        if( mLog != null ) {
            android.util.Log.i(TAG, "RP CLOSING Blockbuster log file.");
            try {
                mLog.close();
            } catch (IOException e) {
                android.util.Log.e(TAG, "RP Could not close log file for writing. "+e.getMessage());
            }
        }
    }

    // open the log file for append or rewrite
    @SuppressWarnings("unused")
    private static void openFile() {

        try {
            // A null writer means the first open in this process, so the file is created or
            // truncated; otherwise a new writer in append mode replaces the old reference.
            if( mLog == null  ) { 
                File fd = new File(RP_DIR);
                if( !fd.isDirectory() )
                    fd.mkdirs();                                
                android.util.Log.i(TAG, "RP OPENING log file.");                
                mLog = new FileWriter(RPLOG_FILE);
            } else {
                android.util.Log.w(TAG, "RP APPENDING log file.");
                mLog = new FileWriter(RPLOG_FILE, true);
            }
            // The banner records the current time in the given year-month-day pattern, so separate
            // runs in one file can be told apart.
            if( mLog != null )
                // append date and line to log.
                mLog.append("\n\n******************************************************************************\n "+IMPUtil.convertDate(System.currentTimeMillis(),"yyyy-MM-dd'T'HH:mm:ss'Z'")
                        +" *************** REALPLAYER LOG FILE \n******************************************************************************\n");
        } catch (IOException e) {
            android.util.Log.e(TAG, "RP Could not open log file for writing. "+e.getMessage());
        }
    }

    // logging is disabled, so messages are dropped
    private static void log(int severity, String tag, String msg, Throwable t) {
    }

    // get decoded string for a severity
    private static String getSeverityString(int severity) {
        // Any severity outside 0 to 4 falls back to the verbose label; every label is padded to
        // seven characters, for example "WARN   ", so messages line up.
        String s = VERBOSE_TAG;
        switch( severity ) {
        case LOG_V:
            s = VERBOSE_TAG;
            break;
        case LOG_D:
            s = DEBUG_TAG;
            break;
        case LOG_I:
            s = INFO_TAG;
            break;
        case LOG_W:
            s = WARN_TAG;
            break;
        case LOG_E:
            s = ERROR_TAG;
            break;
        }
        return s;
    }
}
