/*
 * Keeps small string values in a properties file under the app's storage directory and offers two
 * helpers: the locale language and a share-target code. The static block creates the file once the
 * class loads. getProperty loads the whole file on every call, and setProperty loads it, changes
 * one key and writes every entry back. Both do nothing when no SD card is present. getSharedAPP
 * maps a package name to one of the SHARED_APP codes from DLPStatsManagerImpl.
 */
package com.altarel.reporting;

import android.util.Log;

import com.altarel.IMP.DataStore;
import com.altarel.util.DownloadUtils;
import com.altarel.util.IMPUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;
import java.util.Properties;

public class DLPStatsMangerUtil {
    private static String TAG= "RP-DLPStatsMangerUtil";

    /**
     * Every read and write in this class goes to this one file.
     */
    private static final String DLP_PATH = DataStore.DB_STORAGE_DIR
            + "/dlpstats.properties";
    
    /**
     * Runs once when the class loads. It creates the folder and an empty properties file only if
     * external storage is present. If creation fails, it only prints the error, and later reads
     * return null through FileNotFoundException.
     */
    static
    {
        File file  = new File(DLP_PATH);
        if(!file.exists()) {
            if (IMPUtil.sdcardExists()) {
                try {
                    // mkdir creates only the last directory level, so if a higher level is missing
                    // createNewFile throws IOException, which is printed below.
                    file.getParentFile().mkdir();
                    file.createNewFile();
                }catch(IOException ex) {
                    ex.printStackTrace();
                }
            }
        }
    }

    /**
     * Returns null when there is no SD card, the key is null or blank, the file cannot be opened
     * or read, or the key is absent.
     */
    public static String getProperty(String key) {

        String value = null;
        if (IMPUtil.sdcardExists()) {
            if (key == null || key.trim().equals(""))
                return value;
            Properties prop = new Properties();
            InputStream in = null;
            try {
                in = new FileInputStream(DLP_PATH);
                // The file is re-read on each call with no caching, so a value stored by
                // setProperty is seen at once.
                prop.load(in);
            } catch (FileNotFoundException e) {
                Log.e(TAG, e.getMessage());
                return value;
            } catch (IOException e) {
                Log.e(TAG, e.getMessage());
                return value;
            } finally {
                DownloadUtils.closeQuietly(in);
            }
            value = prop.getProperty(key);
        }
        return value;
    }

    /**
     * Does nothing without an SD card, and writes nothing if the file cannot be opened for
     * reading, because FileNotFoundException is thrown before the output stream is opened.
     */
    public static void setProperty(String key, String value) {
        if (IMPUtil.sdcardExists()) {
            InputStream fis = null;
            OutputStream fos = null;
            Properties prop = new Properties();
            try {
                fis = new FileInputStream(DLP_PATH);
                prop.load(fis);
                // The output stream is opened only after load, because FileOutputStream truncates
                // the file on open; opening it first would drop every existing entry.
                fos = new FileOutputStream(DLP_PATH);
                prop.setProperty(key, value);
                // store writes all loaded entries plus the new one, headed by a comment naming the
                // updated key and value.
                prop.store(fos, "update " + key + " = " + value);

            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                DownloadUtils.closeQuietly(fis);
                DownloadUtils.closeQuietly(fos);
            }
        }
    }

    
    /**
     * Uppercases the default locale's language code, for example "en" becomes "EN", and falls back
     * to "EN" when none is available.
     */
    public static String getLocaleLanguage() {
       
       Locale locale =  Locale.getDefault() ;
       
       if(locale != null && locale.getLanguage()!= null)
       {
           return  locale.getLanguage().toUpperCase() ;
       }
       
       return "EN" ;
    }
    
    /**
     * getSharedAPP
     * 
     * @param app package name of the app the file is shared with
     * @return the shared app code
     */
    public static int getSharedAPP(String app) {
        // A null package or one with no match keeps SHARED_APP_OTHER; the do/while(false) lets
        // each break skip the remaining checks, so "com.android.mms" yields SHARED_APP_MMS
        // (10000001).
        int product_id = DLPStatsManagerImpl.SHARED_APP_OTHER;

        do {
            if (app != null) {
                if (app.equals("com.android.bluetooth")) {
                    product_id = DLPStatsManagerImpl.SHARED_APP_BT;
                    break;
                }
                if (app.equals("com.android.mms")) {
                    product_id = DLPStatsManagerImpl.SHARED_APP_MMS;
                    break;
                }

                if (app.equals("com.google.android.gm")) {
                    product_id = DLPStatsManagerImpl.SHARED_APP_GMAIL;
                    break;
                }
                
                if(app.equals("com.lge.email"))
                {
                    product_id = DLPStatsManagerImpl.SHARED_APP_EMAIL;
                    break ;
                }
                
            }
        } while (false);

        return product_id;
    }
}
