/*
 * Stand-in for the Nexage ads SDK's settings (com.nexage.android.NexageAdManager), which is not
 * served. It keeps the settings the app gives; with no ad server they are sent nowhere.
 */
package com.nexage.android;

public final class NexageAdManager {

    static boolean sLogging;
    static String sApplicationName;
    static String sCity;
    static String sDesignatedMarketArea;
    static String sPostCode;

    public static void setLogging(boolean logging) {
        sLogging = logging;
    }

    public static void setApplicationName(String name) {
        sApplicationName = name;
    }

    public static void setCity(String city) {
        sCity = city;
    }

    public static void setDesignatedMarketArea(String dma) {
        sDesignatedMarketArea = dma;
    }

    public static void setPostCode(String postCode) {
        sPostCode = postCode;
    }
}
