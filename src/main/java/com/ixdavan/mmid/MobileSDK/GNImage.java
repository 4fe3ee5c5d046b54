package com.ixdavan.mmid.MobileSDK;

import java.util.Timer;
import java.util.TimerTask;

/**
 * This class gives the facility to get the Image data from URL.<br>
 * Several inbuilt function are provided to get Image data,size and mime type e.g {@link GNImage#getData()},
 * {@link GNImage#getSize()} and {@link GNImage#getMimeType()}.
 * <p>
 * This class is also able to hold the Image Data along with its size and mime type.
 * <p>
 * This class downloads Image Data form HTTP URL  using {@link GNImage#getData()} function by making Synchronous GET
 * request. It blocks calling thread until download gets completed.
 */
public class GNImage 
{
	
	/** Holds the Image Data in byte array format */
    private byte[] data;
    /** Holds the size of Image Data */
    private String size;
    /** Holds the mime type of Image Data */
    private String mimeType;
    /** Holds where the Image Data is to be downloaded  */
    private String url;
    /** Indicate that downloading of Image data get completed or not from URL*/
    private boolean imageReceived=false;
    /** Indicate Timeout Timer status*/
    private boolean imageTimerExecuted=false;
    /** Holds Timeout Timer*/
    private Timer imageTimer;
    /** Holds the Timeout duration */
    private int TIMEOUT = 60000;    //Time this download out after this many milliseconds
    Thread downloadThread;
    
    /**
     * This class method will not be exposed in documentation.
     * @param url
     * <br>
     * URL of where the image data has to downloaded from HTTP server. 
     */
    public GNImage( String url ) 
    {
        super();
        // Size and mimeType stay null for images built from a URL.
        GNAssert.Assert( url != null, "URL" );
        this.url = url;
    }

    /**
     * This class method will not be exposed in documentation. 
     * @param data
     * <br> Array of bytes consisting image data.
     * @param size
     * <br> Size of the Image Data.
     * @param mimeType
     * <br> Type of Image such as jpeg, png....
     */
    public GNImage( byte[] data, String size, String mimeType ) 
    {
        super();
        GNAssert.Assert( size != null, "size" );
        this.size = size;
        
        GNAssert.Assert( data != null, "data" );
        this.data = data;
        
        GNAssert.Assert( mimeType != null, "mimeType" );
        this.mimeType = mimeType;
    }
    
    /**
     * This method provide access to Downloaded Image data form URL.
     * @return
     * {@code byte} array of Image data or {@code NULL} in case of Failure. 
     */
    public byte[] getData()
    {
    	// Downloads lazily on the first call only when no data is held. Images built from bytes
    	// have no URL and never download.
    	if(data==null && url!=null)
    			data=getImageData();
    	return data;
    }
    
    /**
     * This method provide access to Size of Image data.
     * @return
     * {@code String} value of image size like SMALL,MEDIUM,LARGE,THUMBNAIL...etc.
     */
    public String getSize()
    {
    	return size;
    }
    
    /**
     * This method provide access to Mime type of Image data.
     * @return
     * {@code String} value of image mime type like jpeg,png,bmp.... 
     */
    public String getMimeType()
    {
    	return mimeType;
    }
    
    /**
     * This class method will not be exposed in documentation.
     */
    private String getUrl()
    {
    	return this.url;
    }
    
	 /**
     * Return a description of GNImage instance.<br>
     * <p>
     * Sample GNImage description looks like:<br><br>
     * <b>"GNImage => size:SMALL mimeType:JPEG data: 23115 bytes"</b>
     * 
     * @return
     * String type variable having description. 
     */
    public String toString() {
        // Shows 0 bytes before a download; toString() never triggers one.
        return "GNImage => size:" + size + " mimeType:" + mimeType + " data: " + (data != null ? data.length : 0) + " bytes" ;
    }

	 /**
     * This class method will not be exposed in documentation.
     * <br>
     * <p>
     * In case of Bad URL connection,method return {@code NULL}  .
     */
	private byte[] getImageData()
	{		
		byte[] imgData=null;

		if (url != null && url.length() != 0 && !imageTimerExecuted) 
		{			
			downloadThread = new Thread(downloadImagethread);  //Starting thread
			downloadThread.start();
			startImageTimer();								//Starting timer

			// Spins until either the download thread or the timeout timer sets imageReceived. If
			// the download throws, the download thread also ends the wait at once.
			while (!isImageReceived()) {}
			imageTimer.cancel();

			imgData = data;						// received image data
		}
		return imgData;		
	}

	private Runnable downloadImagethread = new Runnable() {
		public void run() {
			try {
				SyncWebService webService = new SyncWebService();

				data = webService.getDataFromHttpGetURL(url);				
				
				// Set on success. On an exception the wait is ended too, leaving data null.
				setImageReceived(true);								
			}
			catch (Exception e) 
			{
				setImageReceived(true);
			}
		}
	};
	
	 /**
     * This class method will not be exposed in documentation.
     */	
	private void startImageTimer()
	{
		// Cancels any earlier timer before scheduling a new one.
		if(imageTimer!=null) 
		{
			try
			{	
				imageTimer.cancel();
				imageTimer.purge();
				imageTimer=null;
			}
			catch(Exception e)
			{}
		}

		imageTimer=new Timer();
		// After TIMEOUT ms the wait ends whether or not data arrived. getImageData then returns
		// whatever data holds, which may be null.
		imageTimer.schedule(new TimerTask() {
			public void run() {				
				downloadThread=null;
				setImageReceived(true);

			}
		}, TIMEOUT);
	}
	
	 /**
     * This class method will not be exposed in documentation.
     */	
	private synchronized boolean isImageReceived()
	{
		// Synchronized so the spinning loop sees updates made by the download and timer threads.
		return imageReceived;
	}
	
	 /**
     * This class method will not be exposed in documentation.
     */	
	private synchronized void setImageReceived(boolean imageReceived)
	{
		this.imageReceived=imageReceived;
	}
}
