/*
 * Declares the constants and operations of a usage-statistics reporter. It holds property key
 * names, an HTTP success code, a version label, one hour in milliseconds, a log URL and numeric
 * codes for the apps a file can be shared with. It also declares session start and stop, an
 * end-of-task hook, and two event-tracking overloads, one taking a string id and one an int value.
 */
package com.altarel.reporting;

public interface DLPStatsManagerImpl {

    /****** key ******/
    public static final String DLP_ORIGIN_CODE_KEY = "RealPlayer.DLP.origin_code" ;
    /***
    * UUID
    */
    public static final String DLP_UUID_KEY = "RealPlayer.DLP.UUID.key";

    /***
     * intall date
     */
    public static final String DLP_ORIGIN_INSTALL_DATE_KEY = "RealPlayer.DLP.origin_install_date";

    /***
     * last intall date
     */
    public static final String DLP_LAST_INSTALL_KEY = "RealPlayer.DLP.last_install";

    /***
     * mp3 aac devices
     */
    public static final String DLP_MP3_AAC_SUPPORT_KEY = "RealPlayer.DLP.mp3_aac_support.key";
 
    /**
     * alive
     */
    public static final String DLP_ALIVE_KEY = "RealPlayer.DLP.alive";

    /**
     * Although not marked final, an interface field is implicitly public static final, so this is
     * a constant like the others.
     */
    public static int DLP_HTTP_OK = 200 ;
    
    public static final String VERSION_NAME = "rpandroid";
    
    /**
     * 1000 * 60 * 60 = 3,600,000, computed in int arithmetic, which this value fits.
     */
    public static final long DLP_HOUR = 1000 * 60 * 60;
    
    /***
     * log 地址
     */
    public static final String URL = "http://downloads.example/free/windows/mrkt/log.txt" ;
    
    /** Codes for the apps a file can be shared with */
    public static final int SHARED_APP_BT = 10000000;
    /**
     * The share codes are consecutive from 10000000; DLPStatsMangerUtil.getSharedAPP returns the
     * BT, MMS, GMAIL, EMAIL and OTHER codes.
     */
    public static final int SHARED_APP_MMS = 10000001;
    public static final int SHARED_APP_YOUTUBE = 10000002;
	public static final int SHARED_APP_FM = 10000003;
	public static final int SHARED_APP_GMAIL = 10000004;
	public static final int SHARED_APP_EMAIL = 10000005;
    public static final int SHARED_APP_OTHER = 10000006;
    /**
	 * session 
	 */
	public void doStartSession();
	
    /**
     * session
     */
	public void doStopSession();
	
	public void doEndTask() ;
	
	/**
     * trackEvent
     */
	public void trackEvent(String event_name, String event_id);
	
	/**
	 * trackEvent
	 */
	public void trackEvent(String event_name, int value) ;
}
