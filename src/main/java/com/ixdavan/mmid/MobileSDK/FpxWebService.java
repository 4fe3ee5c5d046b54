/*
 * Sends one XML body by HTTP POST to the host and path held in GNConfig, then hands the response
 * text, HTTP status and error message to a GNPostHandler. The class is also a TimerTask:
 * setTimerAndWebservicesBlockingPost schedules this object on its own Timer, and if the delay
 * elapses first, run reports a client timeout to the same handler. cancelTimer stops that. Apart
 * from the registration check, the post itself does not cancel the timer. Debug output goes
 * through the optional FPXCallback, with CLIENT and USER ids masked when debugEnabled is set.
 */
package com.ixdavan.mmid.MobileSDK;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.scheme.LayeredSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;

class FpxWebService extends TimerTask
{
	/**
	 * A java.util.Timer that has been cancelled rejects new tasks with IllegalStateException, and
	 * this task can be scheduled only once.
	 */
	Timer timer;
	String postData;
	boolean verifyXML;
	GNConfig config;
	GNPostHandler postHandler;
	FPXCallback fpxCallback;

	
	FpxWebService(String postData, boolean verifyXML, GNConfig config, GNPostHandler postHandler, FPXCallback fpxCallback){
		this.postData = postData;
		this.verifyXML = verifyXML;
		this.config = config;
		this.postHandler = postHandler;
		this.fpxCallback = fpxCallback;
		this.timer = new Timer();
	}

	
	// Masks the ids inside the CLIENT and USER elements
	String getClassifiedPostData(String postData){
    	// A null body returns an empty string, so the debug line shows nothing instead of "null".
    	if(postData==null) return "";
    	
    	String postResult = postData;
    	
    	int idxBegin = -1;
    	int idxEnd = -1;
		
    	final String keyBegin = "<CLIENT>";
    	final String keyEnd = "</CLIENT>";
    	final String replaceStr = "XXXXXXXXXXXXXXXXXXXXXXXXXXXXXXXX";
    	// Masks from the first '-' after <CLIENT> up to </CLIENT>. For <CLIENT>12-ab</CLIENT>,
    	// "-ab" becomes "-" followed by 32 X characters. replaceAll changes every occurrence of
    	// that text anywhere in the body.
    	idxBegin = postResult.indexOf(keyBegin);
		if(idxBegin > -1){
			idxBegin = postResult.indexOf("-", idxBegin);
		    if(idxBegin > -1){
		    	idxEnd = postResult.indexOf(keyEnd, idxBegin);
		    }
		    if(idxEnd > -1){
		    	String searchStr = postResult.substring(idxBegin, idxEnd);
		    	postResult = postResult.replaceAll(searchStr, "-"+replaceStr);
		    }
		}

    	final String keyBegin2 = "<USER>";
    	final String keyEnd2 = "</USER>";
		// Reset so that an end index found for CLIENT cannot be reused when USER has no '-' after
		// it.
		idxEnd = -1;
		idxBegin = postResult.indexOf(keyBegin2);
		if(idxBegin > -1){
			idxBegin = postResult.indexOf("-", idxBegin);
		    if(idxBegin > -1){
		    	idxEnd = postResult.indexOf(keyEnd2, idxBegin);
		    }
		    if(idxEnd > -1){
		    	String searchStr = postResult.substring(idxBegin, idxEnd);
		    	postResult = postResult.replaceAll(searchStr, "-"+replaceStr);
		    }
		}
		
		
    	return postResult;
    }
	
	// Replaces the https socket factory with one that sets the host name
	// on the socket's address before the SSL layer is created, so no
	// reverse DNS lookup is needed.
	private void workAroundReverseDnsBugInHoneycombAndEarlier(HttpClient client){
	       // Every method delegates to the default SSL factory; only the layered createSocket adds
	       // a step.
	       LayeredSocketFactory socketFactory = new LayeredSocketFactory() {
	           SSLSocketFactory delegate = SSLSocketFactory.getSocketFactory();
			@Override
	           public Socket createSocket() throws IOException {
	               return delegate.createSocket();
	           }
			@Override
	           public Socket connectSocket(Socket sock, String host, int port, InetAddress localAddress, int localPort, HttpParams params) throws IOException {
	               return delegate.connectSocket(sock, host, port, localAddress, localPort, params);
	           }
			@Override
	           public boolean isSecure(Socket sock) throws IllegalArgumentException {
	               return delegate.isSecure(sock);
	           }
			@Override
			public Socket createSocket(Socket socket, String host, int port,
					boolean autoClose) throws IOException {
                try {
                    // Stores the host name in the socket's InetAddress by reflection before the
                    // SSL layer is built. Any failure, such as the field not existing on this
                    // runtime, is ignored, and the delegate runs unchanged.
                    Field hostNameField = InetAddress.class.getDeclaredField("hostName");
                    hostNameField.setAccessible(true);
                    hostNameField.set(socket.getInetAddress(), host);
                } catch (Exception e) {
                }
				return delegate.createSocket(socket, host, port, autoClose);
			}
	       };
	       // Registering under "https" on port 443 replaces the client's default https scheme.
	       client.getConnectionManager().getSchemeRegistry().register(new Scheme("https", socketFactory, 443));
	}
	
	void webservicesBlockingPost(){
		long start = System.currentTimeMillis();

		String result = null;
		HttpClient httpClient = null;
		// Starts at 500, so a failure before any response arrives is reported with that status.
		int httpStatus = HttpURLConnection.HTTP_INTERNAL_ERROR;
		String errorMsg = "";
		
		try{
	    	// The connectivity check is optional. A SecurityException reports 408 and stops; any
	    	// other exception only records a message, and the post still goes ahead.
	    	if(config.getBooleanProperty("network.checking")==true){
	    		boolean res = config.isNetworkConnected();
	    		if (res ==  false) {
	    			postHandler.postResult(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT, "This device is not connected to the Internet.");
	    			return;
	    		}
	    	}
		}catch (SecurityException e) {
			//call back with the error msg
			if ( fpxCallback != null )
				fpxCallback.fpxDebugMsg("Security exception occurred. Please check the AndroidManifest.xml" + GNOperations.stackTraceToString(e));					
			postHandler.postResult(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT, "Security exception occurred. Please check the AndroidManifest.xml");
			return;
		}catch (Exception e){
			errorMsg = "Unexpected network error while connecting to webservices";
			if ( fpxCallback != null )
				fpxCallback.fpxDebugMsg("Unexpected network error while connecting to webservices" + GNOperations.stackTraceToString(e));					
		}
		
    	// Missing registration reports 500 and, unlike the other early exits, also cancels the
    	// timer.
    	if(config.isRegisterNeeded()==true){
			postHandler.postResult(null, HttpURLConnection.HTTP_INTERNAL_ERROR, "Can't find registration information.");
			timer.cancel();
			return;
    	}

    	if(fpxCallback!=null){
    		String str = postData;
	    	if(config.getBooleanProperty("debugEnabled")==true){
	    		str = getClassifiedPostData(str);
	    	}
			fpxCallback.fpxDebugMsg("\n<<<<<query webservices>>>>>" + str);
	    }
		
		try{
			String scheme = config.getProtectedBooleanProperty("webservices.httpsEnabled")?"https":"http";
			String url = String.format("%s://%s%s", scheme,
					config.getProtectedProperty("webservices.hostname"),
					config.getProtectedProperty("webservices.path"));	

			if(fpxCallback!=null) {
		    	fpxCallback.fpxDebugMsg("\nwebservices url: " + url);
		    }

			HttpPost post = new HttpPost(url);
			post.addHeader("Content-Type", "text/xml");
			post.setEntity(new StringEntity(postData, "UTF-8"));
			// Asking for gzip means the body may arrive compressed; it is unpacked below.
			post.addHeader("Accept-Encoding", "gzip");
			HttpParams httpParams = new BasicHttpParams();
			// 40 s to connect and 60 s between reads, separate from the overall delay used by the
			// Timer.
			int timeoutConnection = 40000; // connection timeout in milliseconds
			HttpConnectionParams.setConnectionTimeout(httpParams, timeoutConnection);
			int timeoutSocket = 60000; // time out milliseconds to read from socket
			HttpConnectionParams.setSoTimeout(httpParams, timeoutSocket);
			httpClient = new DefaultHttpClient(httpParams);

			workAroundReverseDnsBugInHoneycombAndEarlier(httpClient);

			HttpResponse httpResponse = httpClient.execute(post);

			// The status is saved before the body is read, so a later read failure still reports
			// the server's status rather than 500.
			httpStatus = httpResponse.getStatusLine().getStatusCode(); // response code

			// Get hold of the response entity (-> the data):
			HttpEntity entity = httpResponse.getEntity();
		    Header contentEncoding = httpResponse.getFirstHeader("Content-Encoding");
		    // Only a Content-Encoding of gzip (any letter case) is unpacked by hand in 4 KB
		    // chunks; any other response is decoded as UTF-8 by EntityUtils.
		    if (contentEncoding != null && contentEncoding.getValue().equalsIgnoreCase("gzip")) {
		        InputStream instream = entity.getContent();
		        GZIPInputStream gzipins = new GZIPInputStream(instream);
		        ByteArrayOutputStream byteArrOutputStream = new ByteArrayOutputStream(4096);
		        byte[] buf = new byte[4096];
		        int len;
		        while ((len = gzipins.read(buf, 0, 4096)) != -1) {
		        	byteArrOutputStream.write(buf, 0, len);
		        }
		        gzipins.close();
		        byteArrOutputStream.close();
		        byte[] outdata = byteArrOutputStream.toByteArray();
		        result = new String(outdata, "UTF8");
		    }else{
			    // Generate a String from the response stream:
			    result = EntityUtils.toString(entity, "UTF8");
		    }
		}
		catch(SocketTimeoutException e){
			result = null;
			errorMsg = "Socket timeout error while connecting to webservices";		
			if ( fpxCallback != null )
				fpxCallback.fpxDebugMsg("Socket timeout error while connecting to webservices" + GNOperations.stackTraceToString(e));					
		}
		catch(IOException e){ // UnknownHostException
			result = null;
			errorMsg = "IO exception while connecting to webservices";		
			if ( fpxCallback != null )
				fpxCallback.fpxDebugMsg("IO exception while connecting to webservices" + GNOperations.stackTraceToString(e));					
		}
		catch (Exception e) {
			result = null;
			errorMsg = "Unexpected network error while connecting to webservices";		
			if ( fpxCallback != null )
				fpxCallback.fpxDebugMsg("Unexpected network error while connecting to webservices" + GNOperations.stackTraceToString(e));					
		}

		finally {
			// Shuts down the connection manager on every path once a client has been built,
			// including after exceptions.
			if (httpClient != null) {
				httpClient.getConnectionManager().shutdown();
			}
		}

		if(fpxCallback!=null){
    		String str = result;
    		if(config.getBooleanProperty("debugEnabled")==true){
    			str = getClassifiedPostData(str);
	    	}
			fpxCallback.fpxDebugMsg("\n<<<<<webservices result>>>>>" + "\nHTTP STATUS: " + Integer.toString(httpStatus) + str);
	    }
		
		long end = System.currentTimeMillis();
		Log.d("PROCESS TIME", Long.toString(end-start));

    	// On success errorMsg stays empty; on any failure in the post, result is null and errorMsg
    	// names the failure.
    	postHandler.postResult(result, httpStatus, errorMsg);
	}
	
	
	void setTimerAndWebservicesBlockingPost(int timeoutSecond){
		try{
			// The delay is converted to milliseconds. An IllegalStateException from an already
			// scheduled task or a cancelled timer is swallowed, and in that case no timeout will
			// fire.
			timer.schedule(this, (timeoutSecond * 1000));
		}
		catch(IllegalStateException e){			
		}
	}
	
	void cancelTimer(){
		timer.cancel();
	}
	
	@Override
	public void run() {
		// Runs only when the delay elapses: it reports 408 and cancels the timer, but does not
		// stop a post that is still in progress.
		postHandler.postResult(null, HttpURLConnection.HTTP_CLIENT_TIMEOUT, "Network timed out.");
		timer.cancel();
	}

}
