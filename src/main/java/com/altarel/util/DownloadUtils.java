package com.altarel.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.widget.ImageView;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * This class downloads images and files via URL.
 * 
 */
public class DownloadUtils {

    static private final String TAG = "RP-"+DownloadUtils.class.getSimpleName();
    
    // Download an image from a URL and show it in the view
    public static void fillBoxart(String imageURL, ImageView iv) {

        try {
            android.util.Log.d(TAG, "DOWNLOAD: image: "+imageURL);
            URL aURL = new URL(imageURL);
            URLConnection conn = aURL.openConnection();
            if (conn != null) {
                // Connect and read each wait at most 3.5 s. A timeout is logged on its own; any
                // other failure is only logged too, and the view keeps its old image.
                conn.setConnectTimeout(3500);
                conn.setReadTimeout(3500);
                conn.connect();
                /* Get an InputStream. */
                InputStream is = conn.getInputStream();
                if( is != null ) {
                    Bitmap bm = BitmapFactory.decodeStream(is);
                    is.close();
                    // decodeStream gives null for data that isn't an image, and the view is then
                    // left unchanged.
                    if( bm != null )
                        iv.setImageBitmap(bm);
                }
            }
        } catch (SocketTimeoutException e) {
            android.util.Log.e(TAG, "SocketTimeoutException: ERROR downloading image: "+imageURL);
        } catch (Exception e) {
            android.util.Log.e(TAG, "ERROR downloading image: "+imageURL+" msg="+e.getMessage());
        }        
    }
    
    /**
     * This could be a file on the sdcard or a http link to an image
     * @param imageURL
     * @param imageView
     */
    public static void downloadImageToView(String imageURL, ImageView imageView) {
        // Any string starting with "http", including "https", goes to the network. Anything else
        // is parsed as a URI.
        if( imageURL.startsWith("http") ) {
            fillBoxart(imageURL,imageView);
        } else { // otherwise assume file on sdcard
            imageView.setImageURI(Uri.parse(imageURL));
        }
    }
    
    /**
     * This image will load into memory or from memory based on imageURL
     * @param cacheDir - Directory where the image will be downloaded if necessary
     * @param imageURL - local file path or URL to an image
     * @param imageView
     */
    public static void loadCachedImage(String cacheDir, String imageURL, ImageView imageView) {
        // check image cache    
        String newImagePath = downloadImage(imageURL,cacheDir);
        // downloadImage hands back the original URL when caching fails, so a leading "http" means
        // load the image directly instead.
        if( newImagePath.startsWith("http") ) { // cache failed
            DownloadUtils.fillBoxart(newImagePath, imageView);
            android.util.Log.w(TAG, "Could not download image to : "+cacheDir+" imageURL="+imageURL);
        } else { // cache succeeded
            imageView.setImageURI(Uri.parse(newImagePath));            
        }
    }

    public static Bitmap downloadImageToBitmap(String imageURL) {
        Bitmap image = null;

        // Returns null when the download or decode fails. The timeouts here are 4.5 s, and only
        // IOException is caught.
        if( imageURL.startsWith("http") ) {
            try {
                URL aURL = new URL(imageURL);
                URLConnection conn = aURL.openConnection();
                conn.setConnectTimeout(4500);
                conn.setReadTimeout(4500);
                conn.connect();
                InputStream is = conn.getInputStream();
                image = BitmapFactory.decodeStream(is);
                is.close();
            } catch (IOException e) {
                android.util.Log.w(TAG, "ERROR downloading image to bitmap: "+e.getMessage());
            }
        } else { // otherwise assume file on sdcard
            image = BitmapFactory.decodeFile(imageURL);   
        }
        
        return image;
    }
    
    /**
     * Download a file via URL to a local file instead of using up memory.
     * @param strURL Text of file URL.
     * @param outFile File to write to.
     * @return true if the file downloaded successfully, otherwise false.
     */
    public static boolean downloadFile(String strURL, String outFile) {

        boolean bOk = false;
        FileOutputStream outputStream = null;
        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient();

        try
        {
            HttpGet get = new HttpGet(strURL);
            HttpParams httpParameters = client.getParams();
            // A new client per call, with 3.5 s connect and socket timeouts.
            HttpConnectionParams.setConnectionTimeout(httpParameters, 3500);
            HttpConnectionParams.setSoTimeout(httpParameters, 3500);
            HttpResponse response = client.execute(get);
            int statusCode = response.getStatusLine().getStatusCode();
            if( statusCode < 200 || statusCode >= 300 ) {
                android.util.Log.e(TAG, "downloadFile: HTTP status "+statusCode+" url="+strURL);
                return false;
            }

            // The output file is opened only after a response arrives. A missing directory ends in
            // FileNotFoundException and returns false.
            outputStream = new FileOutputStream(outFile) ;
            inputStream = response.getEntity().getContent();

            // get length of stream
            int contentLength = (int)response.getEntity().getContentLength();
            if( contentLength > 0 )
                android.util.Log.d(TAG, "Downloading file: "+strURL+" SIZE="+contentLength);

            int len = 0 ;                
            // 1024*12 = 12288-byte read buffer.
            byte[] data = new byte[1024*12] ;
            while( -1 != (len = inputStream.read(data, 0, data.length)) ) {
                outputStream.write(data, 0, len);
            }
            // Set only after the whole stream is written. Any exception leaves it false, while a
            // file already created stays on disk.
            bOk = true;
            outputStream.close();
            inputStream.close();                
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (FileNotFoundException e)
        {
            android.util.Log.e(TAG, "downloadFile: Could not write file. msg="+e.getMessage()+" outFile="+outFile);
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
            android.util.Log.e(TAG, "downloadFile: Cannot open url: "+e.getMessage()+" url="+strURL);
        }
        finally
        {
            closeQuietly(outputStream);
            closeQuietly(inputStream);
            client.getConnectionManager().shutdown();
        }    

        return bOk;
    }
    
    /*  Fetch file at location of url into memory and return it as string.*/
    public static String downloadString(String strURL) {

        // "" is returned both for an empty body and for any failure. Timeouts here are 15 s.
        String outString = "";
        InputStream inputStream = null;
        HttpClient client = new DefaultHttpClient();

        try
        {
            HttpParams httpParameters = client.getParams();
            HttpConnectionParams.setConnectionTimeout(httpParameters, 15000);
            HttpConnectionParams.setSoTimeout(httpParameters, 15000);
            HttpGet get = new HttpGet(strURL);
            HttpResponse response = client.execute(get);
            inputStream = response.getEntity().getContent();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();

            // get length of stream
            int contentLength = (int)response.getEntity().getContentLength();
            if( contentLength > 0 )
                android.util.Log.d(TAG, "Downloading to string: "+strURL+" SIZE="+contentLength);

            int len = 0 ;
            byte[] data = new byte[1024*12] ;
            while( -1 != (len = inputStream.read(data, 0, data.length)) ) {
                bytes.write(data, 0, len);
            }
            // The whole body is decoded once with the platform default charset.
            outString = bytes.toString();
        }
        catch ( UnknownHostException e)
        {
            android.util.Log.e(TAG, "UnknownHostException for "+strURL+" msg="+e.getMessage());
            e.printStackTrace();
        }
        catch (ClientProtocolException e)
        {
            e.printStackTrace();
        }
        catch (IllegalArgumentException e)
        {
            e.printStackTrace();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            closeQuietly(inputStream);
            client.getConnectionManager().shutdown();
        }
        return outString;
    }
    
    /**
     * Downloads a image from the internet and saves it to a local directory (analog: caches the image).
     * @param imageURL - url or local path of an image.
     * @param localDir - the directory that the image will be stored in after downloading, if necessary.
     * @return A local file path to the image or a URL if the download fails.
     */
    public static String downloadImage(String imageURL, String localDir) {
        
        // Input not starting with "http" is treated as a local path and returned unchanged.
        String newImagePath = imageURL;
        
        if( imageURL.startsWith("http") ) 
        {
            // try to download the file
            File fd = new File(localDir);
            if (!fd.isDirectory()) {
                fd.mkdirs(); 
            }
            // The file name is the last URL segment. A URL ending in "/img/a.jpg" maps to
            // localDir+"/a.jpg", so different URLs with the same last segment share one file.
            newImagePath = localDir+"/"+imageURL.substring(imageURL.lastIndexOf('/')+1);

            // delete old boxart if its smaller than 50 bytes.
            File imageFile = new File(newImagePath);
            // A cached file of 50 bytes or more is reused without downloading.
            if( !imageFile.exists() || imageFile.length() < 50 ) { 
                if( imageFile.exists() ) {
                    imageFile.delete();
                    android.util.Log.w(TAG, "Downloading new image for: "+imageURL);
                }

                // download the image
                boolean bOk = downloadFile(imageURL, newImagePath);

                // a file under 50 bytes is treated as a bad image
                if( bOk && new File(newImagePath).length() < 50 ) {
                    bOk = false;
                    new File(newImagePath).delete();
                    android.util.Log.w(TAG, "Bad image file, deleting: "+newImagePath);
                }
                
                if( !bOk ) {
                    new File(newImagePath).delete();
                    newImagePath = imageURL; // fall back to the URL
                }
            }
        }
        return newImagePath;
    }

    public static void closeQuietly(Closeable c) {
        if( c == null )
            return;
        try {
            c.close();
        } catch (IOException e) {
            android.util.Log.w(TAG, "close failed: "+e.getMessage());
        }
    }
}
