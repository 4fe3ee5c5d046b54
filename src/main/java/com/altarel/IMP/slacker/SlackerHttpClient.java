/*
 * Wraps a music web service in an Apache DefaultHttpClient subclass. The client's cookie store and
 * a SlackerWSToken carry the session from one call to the next. setCredential must run before
 * token-protected calls: it takes the account id from an "A" cookie, or fetches a credential that
 * sets one, and then creates and acquires the token. executeReq adds that token as a
 * BBI-AUTHORIZATION header on each request. Most request methods build a URL from HOSTNAME or
 * STORE_HOSTNAME plus acctId, read the body with getHttpResponse, and pass it to parseHttpResult,
 * which fills a RequestResult with ContentValues whose keys look like "Tag.attr". Login and
 * subscription state are written to static flags on IRMainActivity, and checkResponseCode
 * broadcasts an Intent for error codes.
 */
package com.altarel.IMP.slacker;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.altarel.IMP.activity.internetradio.IRMainActivity;
import com.altarel.IMP.base64.Base64;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.cookie.Cookie;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

/**
 * Extends DefaultHttpClient, so all calls share one cookie store and one set of HttpParams;
 * changing either (setTimeout, logout) affects every later request made through this instance.
 */
public class SlackerHttpClient extends DefaultHttpClient
{
	public static final String LOGTAG = "RP-SlackerClient";

	/**
	 * The only category values search accepts; the chosen value is also used as the XML element
	 * name and as the prefix of the result keys, such as "artist.name".
	 */
	public static final String SEARCH_STATION = "station";
	public static final String SEARCH_ARTIST = "artist";
	public static final String SEARCH_SONG = "song";
	
///////////////////////////////////////////////////////////////////////////////////////
////   test debug code.
/////////////////////////////////////////////////////////////////////////////////////
	
	String debugTrackXML = "<?xml version=\"1.0\" encoding=\"UTF-8\" ?><Response stime='1278648538' status='ok' code='200'><NextTrack sid='stations/30146139/42' skips='6' seqn='0'><Next><Track type='radio' tid='13959758' fid='18680845' pid='11741815' artist='B.o.B.' artistid='891620' album='B.O.B Presents: The Adventures of Bobby Ray' albumid='1637105' title='Nothin&apos; On You' year='2010' arate='0' trate='0' canartistrate='true' cantrackrate='true' skip='yes' copyright='2010 Atlantic Recording Corporation for the United States and WEA International Inc. for the world outside of the United States' licensed='1' portablelicensed='0' olicensed='1' upnext='Boys Like Girls' upnext_albumid='1509004'  tlen='269' saved='0'  audiogain='-4' container='NONE' format='MP3_128' songtype='song'><URL>http://signal-3.slacker.com/c2/transcodings/wmg/2010/04/batch_20100414_01/20100427_0413_7/075679985095/mp3_128/075678941399_00002_LL.mp3?e=1278648558&amp;rnd=cMwI00QgUQ&amp;h=aa4fd9f90bf016b4cc4645fab2a0f305</URL></Track></Next><OnDeck><Track type='radio' tid='12800155' fid='11478793' pid='10856851' artist='Boys Like Girls' artistid='781486' album='Love Drunk' albumid='1509004' title='Two Is Better Than One' year='2009' arate='0' trate='0' canartistrate='true' cantrackrate='true' skip='yes' copyright='(P) 2009 Sony Music Entertainment' licensed='1' portablelicensed='1' olicensed='1'  tlen='242' saved='0'  audiogain='-3' container='NONE' format='MP3_128' songtype='song'><URL>http://signal-1.slacker.com/c2/transcodings/sny/1827745/000/000/000/000/212/917/91/mp3_128/00000000000021291791-320K_44S_S_CBR2x.mp3?e=1278648558&amp;rnd=0sQ8oMMYEQ&amp;h=130d78051338e91c9033e4f6ce2248b3</URL></Track></OnDeck></NextTrack></Response>";	
	///////////////////////////////////////////////////////////////////////////////////////////	

	public static final String SLACKER_SERVICE_ERROR = "com.altarel.IMP.slacker.ServiceERROR"; 

    /**
     * Status codes compared with HTTP status lines and parsed response codes; 444 to 447 are
     * service-specific, and checkResponseCode broadcasts an error for each of them.
     */
    public static final int SC_SLACKER_SUCCESS = 200;
    public static final int SC_SLACKER_BUMPED = 444;    
    public static final int SC_SLACKER_ANON_TRACK_LIMIT = 445;    
    public static final int SC_SLACKER_ANON_USAGE_LIMIT = 446;        
    public static final int SC_SLACKER_FREE_TRACK_LIMIT = 447;        
    
    /**
     * Attribute names read from each Track element by getTrack; each one becomes a key such as
     * "Track.title" or "Track.upnext" in the returned ContentValues.
     */
    public static final String mTrackAttrs[] = { "album", "artist", "albumid",
    		"artistid", "title", "tid", "fid", "pid", "trate", "arate", 
    		"upnext", "upnext_albumid"};
    
	/**
	 * HOSTNAME serves the session, rating, search, metadata and station tree calls; STORE_HOSTNAME
	 * serves register and the store api calls for upgrades, cancellation and subscription info.
	 */
	public static final String HOSTNAME = "www.slacker.com";
	public static final String STORE_HOSTNAME = "store.slacker.com";
	/**
	 * Sent only by the requests that set it explicitly (register, ratings, settings and the store
	 * calls); the other requests go out with the client's default agent.
	 */
	private static final String USER_AGENT = "##_nightwing_tmobile_android2.2_tmoimp_en_1.2";
	private static final String PARTNER_TAG = "tmobile";
	private static final String CLIENT_TAG = "tmoimp";
	private static final String TERMS_VERSION = "1.0";
	
	/**
	 * "0" means no account is known yet; setCredential replaces it with the decoded cookie value
	 * and logout resets it. Many URLs insert it as a path segment or as a query value.
	 */
	public String acctId = "0";
	/**
	 * Stays null until setCredential runs and is cleared again by logout; while it is null,
	 * executeReq sends requests without the authorization header.
	 */
	private SlackerWSToken wsToken = null;
	
	// Slacker result class
	public static class RequestResult
	{
		public int responseCode = -1;
		public String responseMessage = "unknown";
		public String responseStatus = "unknown";
		public ArrayList<ContentValues> values = null;
		public String outputData = null;
	}

	/**
	 * Every request made by this client starts with a 10 second limit until setTimeout is called
	 * again.
	 */
	public SlackerHttpClient()
    {	
    	// Set a default timeout ...
		Log.d(LOGTAG, "SLACKER: Creating http client, setting timeout to 10s.");
		setTimeout(10000);	    	
    }    

    /**
     * The value is in milliseconds and is used for both the connect and the socket-read timeout.
     * Because it writes into the client's shared params, it applies to all later requests. Stale
     * checking tests a pooled connection before reusing it.
     */
    public void setTimeout(int timeout)
	{
		Log.d(LOGTAG, "SLACKER: setting timeout to " + timeout);

		HttpParams httpParameters = getParams();
		HttpConnectionParams.setConnectionTimeout(httpParameters, timeout);
		HttpConnectionParams.setSoTimeout(httpParameters, timeout);		
		HttpConnectionParams.setStaleCheckingEnabled(httpParameters, true);
	}
    
    /**
     * Resolves the account id in order: the argument, then an existing "A" cookie, then a request
     * to the credential endpoint, which sets that cookie. A null or "0" argument falls through to
     * the cookie lookup. After that it creates a new token and acquires it at once. It returns
     * true when an id came from the argument or a cookie, or when the credential request returned
     * 200.
     */
    public boolean setCredential(String cookieAccountId)
    {
    boolean bOk = false;
    List<Cookie> li = getCookieStore().getCookies();
	for (Cookie c: li)
    {
    	Log.d(LOGTAG, "EXISTING COOKIE: " + c.getName()+c.getDomain());
    }    	
    	
    	// The old token is dropped first so the credential request in the else branch goes out
    	// without a BBI-AUTHORIZATION header.
    	wsToken = null;
    	if (cookieAccountId ==null || cookieAccountId.equals("0"))
    		cookieAccountId = getAccountId();
    	
    	if (cookieAccountId != null && !cookieAccountId.equals("0"))
    	{
    		Log.d(LOGTAG,"COOKIE: Using logged in account id: " + acctId);
    		acctId = cookieAccountId;
    		bOk = true;
    	}
    	else
    	{
    		Log.d(LOGTAG, "Set credential");
    		HttpGet req = new HttpGet("https://" + HOSTNAME +"/wsv1/auth/credential");

    		HttpResponse response = executeReq(req);
    		if (response != null && response.getStatusLine().getStatusCode() == SlackerHttpClient.SC_SLACKER_SUCCESS)
    		{
    			bOk = true;
    		}
    		else
    		{				
    			Log.e(LOGTAG, "Credential request returned "+ (response !=null?response.getStatusLine().toString():"response is null"));
    		}		
    		
    		if (response != null)
    		{
    			// Drains the body so the connection is released before the cookie store is read
    			// and the token request reuses the client.
    			try { if (response.getEntity() != null) response.getEntity().consumeContent(); } catch (IOException e) {}
    			// Decode the account id from the "A" cookie ...
    	        List<Cookie> cookies = getCookieStore().getCookies();
    	        Iterator<Cookie> iCookies = cookies.iterator();

    	        while (iCookies != null && iCookies.hasNext())
    	        {
    	        	Cookie c =iCookies.next();
    	        	Log.i("", ">_<"+c.getName());

    	        	// matches treats "A" as a regex over the whole name, so only a cookie named
    	        	// exactly A is decoded. If several cookies match, the last one iterated wins.
    	        	if (c.getName().matches("A"))
    	        	{	String decoded = c.getValue().replace('|', '=');
    	        		// The cookie carries Base64 with '|' in place of the '=' padding, so the
    	        		// padding is restored before decoding; the decoded bytes become acctId.
    	        		acctId = new String(Base64.decode(decoded));
    	        	}
    	        }
    		}
    	}

		// The token is acquired right away, since most later calls need it; reacquire works
		// through this same client.
		if (acctId != null)
		{
			Log.d(LOGTAG, "acctId:" + acctId);

			// Almost all requests need a token ...
		    wsToken = new SlackerWSToken(this); 
		    wsToken.reacquire();
		}
		else
		{
		    bOk = false;
		}
		
		return bOk;
    }    	
	
	/**
	 * Returns null when no "A" cookie exists. It uses the same decode as setCredential and makes
	 * no network call.
	 */
	private String getAccountId()
	{
	
		String aId = null;
    	// Decode the account id from the "A" cookie ...
        List<Cookie> cookies = this.getCookieStore().getCookies();
        Iterator<Cookie> iCookies = cookies.iterator();

        while (iCookies != null && iCookies.hasNext())
        {
        	Cookie c =iCookies.next();
        	Log.i("", ">_<"+c.getName());

        	if (c.getName().matches("A"))
        	{	String decoded = c.getValue().replace('|', '=');
        		aId = new String(Base64.decode(decoded));
        	}
        }
        
        return aId;
	}
	
	/**
	 * Returns null instead of throwing on any failure, so every caller must allow for a null
	 * response. On a 401 it refreshes the token but returns the 401 response unchanged, without
	 * retrying. A 444 is only logged here, and callers pass it on.
	 */
	public HttpResponse executeReq(HttpUriRequest uri)
	{
		HttpResponse response = null;
		try
		{
			// Don't try to add a wsToken if we are getting credentials.
			if (wsToken != null && wsToken.wsToken != null)
			{
				uri.addHeader("BBI-AUTHORIZATION", wsToken.wsToken);
				Log.i(LOGTAG, "executeReq: adding header: BBI-AUTHORIZATION");
			}				
			
			response = super.execute(uri);			
			int status = response.getStatusLine().getStatusCode();
			if (status == 401 && wsToken != null && wsToken.wsToken != null)
			{
				Log.w(LOGTAG, "Token expired, calling reaquire.");
				wsToken.reacquire();				
			}
			else if (status == SC_SLACKER_BUMPED)
			{
				Log.i(LOGTAG, "Client has been bumped");
			}
		}

        catch ( SocketTimeoutException ste )
        {
        	Log.e(LOGTAG, "SLACKERHTTP: executeReq SocketTimeoutException " + ste.getMessage());
        }
        catch ( ClientProtocolException cpe )
        {
        	Log.e(LOGTAG, "SLACKERHTTP: executeReq ClientProtocolException " + cpe.getMessage());
        }
        catch ( IOException ioe )
        {
        	Log.e(LOGTAG, "SLACKERHTTP: executeReq IOException " + ioe.getMessage());
        }
        catch (Exception e)
		{
			Log.e(LOGTAG, "SLACKERHTTP: executeReq Exception " + e.getMessage());
		}

		return response;
	}	
	// Logs in to slacker and, on success, sets up the credential
    // for the logged in account ...
    public RequestResult login(String username, String password)
    {	
    	Log.d(LOGTAG, "SLACKER: login for : " + username);
    	
    	
        String url = "https://"+ HOSTNAME +"/wsv1/auth/login?un=" + Uri.encode(username) + 
        													"&pw=" + Uri.encode(password) +
        													"&al=1";   	    	
        boolean bLoggedIn = false;
        RequestResult res = new RequestResult();
        try
        {
            HttpResponse response = executeReq(new HttpGet(url));	
            
            if (response != null)
            {				
				res.responseCode = response.getStatusLine().getStatusCode();
				res.responseMessage = response.getStatusLine().getReasonPhrase();
				Log.d(LOGTAG,"LOGIN response: " + res.responseCode + " - " + res.responseMessage);
				// The body is not used, but it is consumed so the connection is released before
				// setCredential sends further requests.
				try { if (response.getEntity() != null) response.getEntity().consumeContent(); } catch (IOException e) {}

	            if (response.getStatusLine().getStatusCode() == SC_SLACKER_SUCCESS)
				{
					Log.d(LOGTAG, "Successfully logged in for : " + username);
					bLoggedIn = true;
					String cookieAccountId = this.getAccountId();
					if (cookieAccountId != null )
						setCredential(cookieAccountId);
				}
				// A 401 means the credentials were refused ...
				else if (response.getStatusLine().getStatusCode() == 401)
				{
					Log.e(LOGTAG,"LOGIN: Unauthorized: " + res.responseMessage);
				}
			}
        }
        catch (Exception e)
        {
			Log.e(LOGTAG,"login: Exception " + e.getMessage());
        }

		// Lists cookie names and domains to help diagnose a failed login, such as a missing "A"
		// cookie.
		if (!bLoggedIn)
		{
			Log.e(LOGTAG, "Could not login: " + username);
	        List<Cookie> cookies = this.getCookieStore().getCookies();
	        for (Cookie c: cookies)
	        {
	        	Log.d(LOGTAG, "COOKIE: " + c.getName()+c.getDomain());
	        }
		}
        
        // Record the login status ....
        IRMainActivity.mLoggedIn = bLoggedIn;        
        Log.d(LOGTAG, "LOGGED IN: " + IRMainActivity.mLoggedIn);

        return res;
    }
    
    // Change account ..
    public void logout()
    {
        IRMainActivity.mLoggedIn = false;
        IRMainActivity.mSlackerPlus = false;
        
        getCookieStore().clear();
        
        acctId = "0";
        wsToken = null;
        setCredential(null);
    }
    
    // Returns the category sids and station sids for the selected accountId ...
    public RequestResult getStationTree()
	{
	    String url = "https://"+HOSTNAME+"/xslt/stationTreeFull?acctId=" + acctId;
        HttpGet req = new HttpGet(url);
		String response = getHttpResponse(req);	
		
		RequestResult res = null;
		if (response != null)
		{
			Log.d(LOGTAG, "getStationTree INPUT: " + url);
			
			// Each occurrence of a key tag starts a new ContentValues, so categories and stations
			// come back as separate entries in document order.
			String keyTags [] = {
					"Category","Station"
			};
					
			// Pull out values we want ...
			String tags [] = { 
					"Category", "Station"
					};

			// Pull out values we want ...
			String attrs[][] = {
					
					// Category ...
					{ "name","sid","icon" } ,
					
					//Station
					{ "name","sid","icon", "custom", "myorder", "type" } 
					};

			res = parseHttpResult(response,keyTags,tags,attrs);
			
	        // The two ifs nest without braces: the dump runs only when verbose logging is enabled
	        // for LOGTAG and at least one value was parsed.
	        if (Log.isLoggable(LOGTAG, Log.VERBOSE)) 
			if (res != null && res.values != null && res.values.size() > 0)			
			{
				// ... and dump results
				int i = 0;
		        while (res.values != null && i < res.values.size())
		        {
		        	ContentValues val = res.values.get(i);

		        	if (val.containsKey("Category.name"))
		        	{
						Log.v(LOGTAG, "Category =" +  val.getAsString("Category.name"));
						Log.v(LOGTAG, "      sid=" +  val.getAsString("Category.sid"));	
						Log.v(LOGTAG, "     icon=" +  val.getAsString("Category.icon"));	
		        	}
		        	if (val.containsKey("Station.name"))
		        	{
						Log.v(LOGTAG, "Station.name =" +  val.getAsString("Station.name"));														
						Log.v(LOGTAG, "      sid=" +  val.getAsString("Station.sid"));		
						Log.v(LOGTAG, "     icon=" +  val.getAsString("Station.icon"));			
						Log.v(LOGTAG, "   custom=" +  val.getAsString("Station.custom"));		
						Log.v(LOGTAG, "    type =" +  val.getAsString("Station.type"));		
						Log.v(LOGTAG, "  myorder=" +  val.getAsString("Station.myorder"));		
		        	}
		        	

					i++;
		        }
		        
			}
		}
        else
        {
			Log.e(LOGTAG, "SLACKER: Station tree request failed: ");
        }		
        
		return res;
	}   
    
    /**
     * Posts a URL-encoded form to the store host. birthYear and explicit are turned into strings,
     * and the terms version and partner tag are added from constants. Returns null when no body
     * was read. Otherwise it returns the Code and Msg elements of Result, with the untouched body
     * in outputData.
     */
    public RequestResult register(String username, String password, int birthYear,
    	String gender, String zipCode, String newsletter, int explicit)
    {
    	String url = "https://" + STORE_HOSTNAME + "/register/api/Register.do";

	    HttpPost postRequest = new HttpPost(url) ;
    	postRequest.setHeader("User-Agent", USER_AGENT);
    	
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(5);		
		postParameters.add(new BasicNameValuePair("username", username));
		postParameters.add(new BasicNameValuePair("password", password));
		postParameters.add(new BasicNameValuePair("birthYear", String.valueOf(birthYear)));
		postParameters.add(new BasicNameValuePair("gender", gender));
		postParameters.add(new BasicNameValuePair("postalCode", zipCode));
		postParameters.add(new BasicNameValuePair("termsVersion", TERMS_VERSION));
		postParameters.add(new BasicNameValuePair("newsletter", newsletter));
		postParameters.add(new BasicNameValuePair("explicit", String.valueOf(explicit)));
		postParameters.add(new BasicNameValuePair("partner", PARTNER_TAG));

		try {
			// If building the entity fails, the POST is still sent, but without a body.
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
			postRequest.setEntity(formEntity);
		} catch (IOException e2) {
			Log.e(LOGTAG, "IOException in register: " + e2.getMessage());
		}
    	
    	String response = getHttpResponse(postRequest);
		RequestResult res = null;
    	if (response != null)
		{
    		Log.d(LOGTAG, "register INPUT: " + url + "\nOUTPUT : " + response);
    		
    		// No attribute table is passed, so only the Code and Msg elements themselves are
    		// requested.
    		String tag = "Result", tags[] = { "Code", "Msg" };
    		res = parseHttpResult(response, tag, tags,null);            
			res.outputData = response;   // Don't reformat.
     	}
    	else
			Log.e(LOGTAG, "register: Could not add new user: " + username);
    	
			
        return res;
    }
    
    // Gets ratings from the current slacker session ...
    public RequestResult getRatings(String stationId)
	{
        String url = "https://"+HOSTNAME+"/wsv1/ratings/" + acctId + "/" + stationId;
        HttpGet req = new HttpGet(url);
        req.setHeader("User-Agent", USER_AGENT);

		String response = getHttpResponse(req);	
		
		RequestResult res = null;
		if (response != null)
		{
			Log.d(LOGTAG, "getRatings INPUT: " + url + "\nOUTPUT : " + response);
			
			String tag = "Ratings";
			String tags [] = { "TrackRating" };
			String attrs[][] = {{ "pid" , "artistid", "sid","tid" , "rating" }                                   
								};
			
			res = parseHttpResult(response,tag,tags,attrs);
		}
		else
		{
			Log.e(LOGTAG, "getRatings: Could not get ratings." );
		}
		
		return res;
	}

    // Rates the currrent track that is playing
    public RequestResult ratings(String sid, String pid, int rating, boolean artist)
	{   
    	String url = "https://"+HOSTNAME+"/wsv1/ratings/" + acctId;
    	HttpPost req = new HttpPost(url);
    		            
        // ctime is in whole seconds since the epoch, not milliseconds.
        long now = System.currentTimeMillis()/1000;
        String xmlBlob = "<Request acct='" + acctId + "'>" +
        		"<TrackRating pid='" + pid + "' rating='"+rating+"' "+
        		"sid='" + sid + "' ctime='" + now + "'/></Request>";
        
        if (artist)
        {
        	// Example: <TrackRating pid='5' .../> becomes <ArtistRating artistid='5' .../>,
        	// because both replacements act on the whole built string.
        	xmlBlob = xmlBlob.replace("pid", "artistid");
        	xmlBlob = xmlBlob.replace("Track", "Artist");
        	
        }
        
        StringEntity se = null;        
        try
        {
			se = new StringEntity(xmlBlob, "UTF-8");
		} 
        catch (java.nio.charset.UnsupportedCharsetException e)
		{
        	Log.e(LOGTAG,"ratings: UnsupportedEncodingException " + e.getMessage());
		}
        
        se.setContentType("text/xml");
        // The request asks for a SOAP XML body in UTF-8 and accepts text/xml back.
        req.addHeader("Content-Type","application/soap+xml;charset=UTF-8");
        req.setHeader("User-Agent", USER_AGENT);
		req.addHeader("Accept", "text/xml");
        
        req.setEntity(se);

		String response = getHttpResponse(req);	
		
		RequestResult res = null;
		if (response != null)
		{
			// The outcome is read from the attributes of the root Response element, giving the
			// keys "Response.status" and "Response.code".
			String tag = "Response";
			String tags [] = { "Response" };
			String attrs[][] = {{ "status" , "code" }                                   
								};
			
			res = parseHttpResult(response,tag,tags,attrs);
		}
		else
		{
			Log.e(LOGTAG, "ratings: Could not rate: " + pid );
		}
		
		return res;
	}		
	
    /**
     * Fetches the player settings with a plain GET; the result holds the Code and Msg elements of
     * Result. Returns null when the body could not be read.
     */
    public RequestResult settings(String deviceId)
	{
    	String url = "https://"+HOSTNAME+"/ws/v1/player/settings";
        HttpGet req = new HttpGet(url);
        req.setHeader("User-Agent", USER_AGENT);

		String response = getHttpResponse(req);	
		
		RequestResult res = null;
		if (response != null)
		{
			Log.d(LOGTAG, "settings INPUT: " + url + "\nOUTPUT : " + response);
			
			String tag = "Result";
			String tags [] = { "Code","Msg" };
			
			res = parseHttpResult(response,tag,tags, null);
		}
		else
		{
			Log.e(LOGTAG, "settings: Could not get settings: " +acctId);
		}
		
		return res;
	}
    
    // Gets upgrade options at slacker.com
    public RequestResult upgradeOffers(String phoneNumber)
	{
	    String url = "https://" + STORE_HOSTNAME + "/store/api/UpgradeOffers.do?account=" + acctId +
	    	"&api=embedded&client="+CLIENT_TAG+"&partner="+PARTNER_TAG+"&msisdn=" + phoneNumber;
	    HttpGet req = new HttpGet(url);
        req.setHeader("User-Agent", USER_AGENT);

		String response = getHttpResponse(req);	
		
		RequestResult res = null;
		if (response != null)
		{
			Log.d(LOGTAG, "upgradeOffers INPUT: " + url + "\nOUTPUT : " + response);
			res = getEmbedBrowser("subscriptionOffers", response);
		}
		else
		{
			Log.e(LOGTAG, "upgradeOffers: Could not get upgrade offers." );
		}
		
		return res;
	}  
    
    // The actual request for updating account to a slacker plus account ...
    public RequestResult upgrade(String data)
	{
    	String url = "https://" + STORE_HOSTNAME + "/store/api/Upgrade.do";
    	HttpPost postRequest = new HttpPost(url) ;
    	String phoneNumber = "";
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(6);
		
		// Extract a few of the data items ...
		String[] items = data.split("&");
		for (int i=0; i < items.length; i++)
		{
			String [] keyVal = items[i].split("=");			
			// Pairs without a value are skipped. For "a=b=c", only "b" is kept, since split breaks
			// on every '='.
			if (keyVal.length > 1)
			{
				if (keyVal[0].equals("msisdn"))
					phoneNumber = keyVal[1];
				else
				{	
					postParameters.add(new BasicNameValuePair(keyVal[0], keyVal[1]));
				}
			}
		}
		
		postParameters.add(new BasicNameValuePair("api","embedded"));		
		// The token goes in as a form field here, in addition to the header that executeReq adds.
		postParameters.add(new BasicNameValuePair("wstoken", wsToken.wsToken));

		try {
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
			postRequest.setEntity(formEntity);
		} catch (IOException e2) {
			Log.e(LOGTAG, "IOException in upgrade: " + e2.getMessage());
		}
		
		postRequest.setHeader("User-Agent", USER_AGENT);
		postRequest.setHeader("X-MSISDN", phoneNumber);
		String response = getHttpResponse(postRequest); 	    	         
		             
		
		RequestResult res = null;
		if (response != null)
		{
			Log.d(LOGTAG, "upgrade INPUT: " + url + "\nOUTPUT : " + response);
			res = getEmbedBrowser("upgradeResponse", response);
		}
		else
		{
			Log.e(LOGTAG, "upgrade: Could not upgrade for account: "  + acctId);
		}
		
		return res;
	}    
    
    // The actual request for canceling subscription
    public RequestResult cancelSubscription(String data)
	{
    	String url = "https://" + STORE_HOSTNAME + "/store/api/Cancel.do";
    	HttpPost postRequest = new HttpPost(url) ;
    	String phoneNumber = "";
		List<NameValuePair> postParameters = new ArrayList<NameValuePair>(6);
		
		// Extract a few of the data items ...
		String[] items = data.split("&");
		for (int i=0; i < items.length; i++)
		{
			String [] keyVal = items[i].split("=");			
			if (keyVal.length > 1)
			{
				if (keyVal[0].equals("msisdn"))
					phoneNumber = keyVal[1];
				else
				{	
					postParameters.add(new BasicNameValuePair(keyVal[0], keyVal[1]));
				}
			}
		}
		
		postParameters.add(new BasicNameValuePair("wstoken", wsToken.wsToken));

		try {
			UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParameters);
			postRequest.setEntity(formEntity);
		} catch (IOException e2) {
			Log.e(LOGTAG, "IOException in cancelSubsription: " + e2.getMessage());
		}
		
		postRequest.setHeader("User-Agent", USER_AGENT);
		postRequest.setHeader("X-MSISDN", phoneNumber);

		String response = getHttpResponse(postRequest); 	    	         
		             
		
		RequestResult res = null;
		if (response != null)
		{
			Log.d(LOGTAG, "upgrade INPUT: " + url + "\nOUTPUT : " + response);
			res = getEmbedBrowser("cancelResponse", response);
		}
		else
		{
			Log.e(LOGTAG, "upgrade: Could not upgrade for account: "  + acctId);
		}
		
		return res;
	}    
    

	/**
	 * Reads the device's phone number through TelephonyManager, using "" when none is available,
	 * and sends it both in the query and as X-MSISDN. From the body it also sets
	 * IRMainActivity.mSlackerPlus and stores the subscription text in responseStatus.
	 */
	public RequestResult subscriptionInfo(Context ctx)
	{
	  	String url;       
	  	
	  	// Query MSISDN (phone number) ...
        TelephonyManager tm = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);        
        String phoneNumber = tm.getLine1Number();
        if (phoneNumber == null)
        	phoneNumber = "";     

    	url = "https://" + STORE_HOSTNAME + "/store/api/SubscriptionInfo.do?account=" + acctId + 
        "&api=embedded&client="+CLIENT_TAG+"&partner="+PARTNER_TAG+"&msisdn=" + phoneNumber;        

    	
	    HttpGet getRequest = new HttpGet(url);
	    getRequest.setHeader("User-Agent", USER_AGENT);
	    getRequest.setHeader("X-MSISDN", phoneNumber);
		String response = getHttpResponse(getRequest); 	    	         

		RequestResult res = null;
		if (response != null)
		{
			Log.d(LOGTAG, "subscriptionInfo INPUT: " + url + "\nOUTPUT : " + response);
			
			// Find whether the account is basic or plus ...
			String subscription = "Subscription: ";				
			// Takes the text after "Subscription: " up to the next tab, falling back to "basic".
			// Example: "... Subscription: Plus<br>\t" gives "Plus<br>"; the cut at '<' below
			// reduces it to "Plus", which sets mSlackerPlus.
			String scription = getString(response, subscription, "\t", false, "basic");
			
			if (scription != null)
				if (scription.indexOf("<")>0)
					scription = scription.substring(0, scription.indexOf("<"));
			// Any text containing "Plus" counts as a plus account. The flag is set only when a
			// body was read; without one it keeps its previous value.
			if (scription != null && scription.contains("Plus"))
				IRMainActivity.mSlackerPlus = true;
			else
				IRMainActivity.mSlackerPlus = false;			
			
			res = getEmbedBrowser("subscriptionOffers", response);
			
			res.responseStatus = scription;
		}
    	else
		{
			Log.e(LOGTAG, "subscriptionInfo: Could not get subscription info." );
		}	
		
    	Log.d(LOGTAG, "SLACKER: Account type: " + (IRMainActivity.mSlackerPlus ? "PLUS" : "basic"));

		
		return res;
	}

	/**
	 * Parses the store reply with handle as the key tag, asking only for handle's "code"
	 * attribute. It copies that code into responseCode, the error text into responseMessage, and
	 * the embed-browser text into outputData. When no embed-browser element is present, outputData
	 * stays the raw body.
	 */
	private RequestResult getEmbedBrowser( String handle, String response)
	{
		String h[] = { handle,"error","embed-browser" };
        String hh[][] = { {"code"}, null, null};
        RequestResult res = parseHttpResult(response,handle,h,hh);
		
		if (res != null)
		{	// embed-browser is the text we have been looking for in this private function
			res.outputData = response;

			// Each pass reads the first entry, get(0), so only the first parsed element set
			// supplies the code, error and embed-browser text.
			for ( int i = 0; i < res.values.size() && res.values != null; i++)
			{
				ContentValues val;		
		        val = res.values.get(0);        
		        if (val.containsKey(handle+".code"))
					res.responseCode = res.values.get(0).getAsInteger(handle+".code");
		        if (val.containsKey("error"))
		            res.responseMessage = res.values.get(0).getAsString("error");	
		        if (val.containsKey("embed-browser"))
		        	res.outputData = res.values.get(0).getAsString("embed-browser");
			}
		}
		
		return res;
	}
	
 	/**
 	 * Returns the text between the first startTag and the next endTag after it. bIncludeTag
 	 * decides whether startTag itself is kept. Example: src "a Subscription: Plus\tx" with
 	 * startTag "Subscription: " and endTag "\t" gives index 2, plus 14 makes 16, and the result is
 	 * "Plus". A null src, or an end tag found right at the start, returns sDefault.
 	 */
 	public static String getString(String src, String  startTag, 
 			String  endTag, boolean bIncludeTag, String sDefault)
	{
		String outString= sDefault; 

		if (src == null)
			return outString;

		int firstIndex = src.indexOf(startTag);
		if (!bIncludeTag)
		{
			firstIndex += startTag.length();
		}
		
		if (firstIndex > 0)
		{
			String itemId = src.substring(firstIndex);
			int endIndex = itemId.indexOf(endTag);
			
			if (endIndex > 0)
			{
				itemId = itemId.substring(0, endIndex);
				outString = itemId;
			}
		}
		
		return outString;
	}

	/**
	 * stationId is appended directly after /wsv1/, so it must already be a path. Artist elements
	 * give the keys "Artist.id" and "Artist.name".
	 */
	public RequestResult getStationDefinition(String stationId)
	{
        String url = "https://" + HOSTNAME + "/wsv1/" + stationId;
        String response = getHttpResponse(new HttpGet(url));
		RequestResult res = null;
		if (response != null)
		{
			String tag, tags[], attrs[][];
			tag = "Artist"; tags = new String[] { "Artist" };
            attrs = new String[][]{ 
                      { "id", "name" } };
            res = parseHttpResult(response,tag,tags,attrs);
		}
		else
			Log.e(LOGTAG, "getStationDefinition: Could not get definition for: " + stationId );

		return res;
	}
	

    // Initializes a stream on the slacker server for the given station
    public RequestResult initServer(String stationId)
	{
		Log.d(LOGTAG, "SLACKER: initServer: " + stationId);
	    String url = "https://"+HOSTNAME + "/wsv1/session/stop?" +
	    			"sid=" + stationId +
	    			"&aid="+acctId +
	    			"&last=" +
	    			"&fid=" +
	    			"&end=start" +
	    			"&len=0" +
	    			"&elapsed=0";
		String response = getHttpResponse(new HttpGet(url));
		
    	RequestResult res = null;

		if (response != null)
		{
			Log.d(LOGTAG, "initServer INPUT: " + url + "\nOUTPUT : " + response);
			String tag = "Response";
			String tags[] = { "Response" };
			String attrs[][] = {{ "status", "code" }};
			res = parseHttpResult(response,tag,tags,attrs);
			
		}
		else
			Log.e(LOGTAG, "initServer: Could not init server for: " + stationId );
		
		return res;
	}    
    
	// Actually requests a track to be played.  The logic of what 
	// track to get next is all handled by Slacker. The stationId
	// is retried from the slacker tree ...
	//
    // Requests the next track 
    public RequestResult getTrack(String stationId, String lastTrackId)
	{	
	    String url = "https://"+HOSTNAME+"/wsv1/session/next2";
		url += "?aid=" + acctId;
		url += "&sid=" + stationId;
		url += "&last=" + lastTrackId;		
		url += "&format=MP3_128";
		url += "&fid=-1";
		url += "&ul=1";
		url += "&client=" + CLIENT_TAG;
		
					
		String response = getHttpResponse(new HttpGet(url));
		RequestResult res = null;
		if (response != null)
		{			
		    String tag, tags[], attrs[][];
		
		    tag = "Next";
		    tags = new String[] { "Track", "URL" };
		    attrs = new String[][]{ mTrackAttrs,
		              null }; // url has no attributes ...
		    
		    // The result we were looking for is under the next tag
		    res = parseHttpResult(response,tag,tags,attrs);
		    
        	// The returned skips count is used for canSkip, so we
		    // need to extract it out of the same response xml.
		    
			if (res != null && res.responseCode == SC_SLACKER_SUCCESS &&
		        	res.values != null)
			{	
				String h[] = {"NextTrack"};
		        String hh[][] = {{"skips"}};
		        RequestResult res2 = parseHttpResult(response,"NextTrack",h,hh);
	            
		        if (res2 != null && res2.values != null && res2.values.size() > 0)
		        {
			        ContentValues val = res2.values.get(0);	            			        
			        if (val.containsKey("NextTrack.skips"))
			        {
			        	String skips = val.getAsString("NextTrack.skips");

			        	if ( skips != null)
			        		res.values.add(val);
			        }
		        }		        	
			}
						
			Log.d(LOGTAG, "getTrack INPUT: " + url + "\nOUTPUT : " + response);
		} 
		else
		{
			Log.e(LOGTAG, "getTrack: Could not get next track for: " + stationId );
		}
		
		return res;
	}

	//
	// Send a search request to the server. Category is either: song, artist or station
	//
	public RequestResult search(String category, String term)
	{
        String url = "https://"+HOSTNAME+"/search/search.do";
		url += "?maxResults=5";
		url += "&searchFor=" + category;
		url += "&query=" + Uri.encode(term);
		
		RequestResult res = null;
		if ( category.equals(SEARCH_ARTIST) || category.equals(SEARCH_SONG)  ||
				category.equals(SEARCH_STATION) )
        {        
			String response = getHttpResponse(new HttpGet(url));
			if (response != null)
	    	{
		        String tag, tags[], attrs[][];
		        tag = category;
	            tags = new String[] { category };
	            
	            // song ...
	            String songAttrs [] = { "score", "id", "name", "artistId","artistName" };
	            // artist ...
	            String artistAttrs[] = { "score", "id", "name" };
	            
	            // Songs get the extra artistId and artistName attributes; artist and station
	            // searches both use the shorter artist list.
	            attrs = new String[][]{category.equals(SEARCH_SONG) ? songAttrs : artistAttrs}; 
	            
	            res = parseHttpResult(response,tag,tags,attrs);
	    		if (res != null && res.responseCode == SC_SLACKER_SUCCESS &&
	    				res.values != null)
	    		{
	    			Log.d(LOGTAG, "slacker search ok");
	    		}
	    		
	    		// res is never null here, because parseHttpResult always returns an object; the
	    		// loop only logs names.
	    		int i = 0;
		        while (res.values != null && i < res.values.size())
		        {
					ContentValues val = res.values.get(i);
					if (val.containsKey("artist.name"))
						Log.d(LOGTAG, "artist.name= " + val.getAsString("artist.name"));
					if (val.containsKey("song.name"))
						Log.d(LOGTAG, "song.name= " + val.getAsString("song.name"));
					if (val.containsKey("station.name"))
						Log.d(LOGTAG, "station.name= " + val.getAsString("station.name"));
					i++;
		        }	            
		        
		    	Log.d(LOGTAG, "search INPUT: " + url + "\nOUTPUT : " + response);
	    	}
	    	else
	    	{
		    	Log.d(LOGTAG, "search INPUT: " + url );
	    		Log.e(LOGTAG, "search: Could not get search results for: " + term );
	    	}
        }
		else
        {
			Log.e(LOGTAG,"Invalid search category:" + category);
        }
		
		return res;
	}		
		
	
	// Send a station build request to the server. Build type is either artist or song.
	// The passed in id (either an artist id or a song id, is used to build a 
	// station ... a new station id is returned 
	public RequestResult stationBuilder(String buildType, int id)
	{
        String url = "https://"+HOSTNAME+"/wsv1/" + "stationbuilder";
		url += "?"+buildType+"=" + id;

		String response = getHttpResponse(new HttpGet(url));
		
    	RequestResult res = null;
		if (response != null)
		{
			Log.d(LOGTAG, "stationBuilder INPUT: " + url + "\nOUTPUT : " + response);
			
			String tag, tags[], attrs[][];
		
			tag = "sid";
			tags = new String[]{"sid"};
			attrs = null;
			
			res = parseHttpResult(response,tag,tags,attrs);
	        		
	        
	        if (res != null && res.values != null)
	        {	
		        int i = 0;
		        while ( i < res.values.size())
		        {
		        	ContentValues val = res.values.get(i);	            			        
			        if (val.containsKey("sid"))
			        {
			        	res.outputData = val.getAsString("sid");
			        	break;
			        }
			        i++;
		        }		        	
			}
		}
		else
		{
			Log.e(LOGTAG, "stationBuilder: Could not build station for: " + id);
		}
				        
        return res;
	}		
	
	// Retrieve artists bio
	public String getBio(String artistId)
	{   
        String url = "https://"+HOSTNAME+"/search/showArtistInfo.do?artistId=" + artistId;
        String response = getHttpResponse(new HttpGet(url));
		
    	String info = null;
		if (response != null)
		{
		    String tag, tags[];
		    tag = "artistInfo";
	        tags = new String[] { "artistBio" };
	        RequestResult res = parseHttpResult(response,tag,tags,null);
	        
	        if (res != null && res.values != null && res.values.size() > 0)
	        {
	        	info = res.values.get(0).getAsString("artistBio");
	        }
		} 
    	else
    	{
    		Log.e(LOGTAG, "getBio: Could not get bio for: " + artistId );
    	}
		
		return info;
	}			
	
	// Retrieve albums review
	public String getReview(String albumId)
	{   
        String url = "https://"+HOSTNAME+"/search/showAlbumInfo.do?albumId=" + albumId;
        String response = getHttpResponse(new HttpGet(url));
		
    	String review = null;
		if (response != null)
		{
		    String tag, tags[];
		    tag = "albumInfo";
	        tags = new String[] { "albumReview" };
	        RequestResult res = parseHttpResult(response,tag,tags,null);
	        
	        if (res != null && res.values != null && res.values.size() > 0)
	        {
	        	review = res.values.get(0).getAsString("albumReview");
	        }
		} 
    	else
    	{
    		Log.e(LOGTAG, "getReview: Could not get review for: " + albumId);
    	}
		
		return review;
	}		

	// Retrieve lyrics
	public RequestResult getLyrics(String trackId, boolean bFullLyrics)
	{   
        String url = "https://"+HOSTNAME+"/meta/songLyrics?trackId=" + trackId;
        
        if (bFullLyrics)
        	url += "&lyricsType=full";
        
        String response = null;
        InputStream is = null;
        
        // Lines are kept separated with "\n", unlike getHttpResponse ...
        try
        {
        	is = executeReq(new HttpGet(url)).getEntity().getContent();
        	
        	if (is != null)
    		{
    			InputStreamReader isr = new InputStreamReader(is,"UTF-8");
				
    			BufferedReader in = new BufferedReader(isr);					
    						        
    			String inputLine = "";
    			
    			if ((inputLine = in.readLine()) != null)
    				response = inputLine; // it may be a single line
    			
    			while ((inputLine = in.readLine()) != null)
    				response+= "\n" + inputLine;
    			
    			in.close();
    		}  
        	
        } 
        catch (Exception e)
        {           
            Log.e(LOGTAG, "getHttpResponse: Exception " + e.getMessage());
        }
        finally
        {
        	if (is != null)
        		try { is.close(); } catch (IOException e) {}
        }
                
        RequestResult res = null;
        
        if (response != null)
		{
		    String tag, tags[], attrs[][];
		    tag = "songLyrics";
	        tags = new String[] { "lyrics" };
	        attrs = new String[][] { { "writers" } };

	        res = parseHttpResult(response,tag,tags,attrs);
	        
		    Log.d(LOGTAG, "getLyrics INPUT: " + url + "\nOUTPUT : " + response);

		} 
    	else
    	{
    		Log.e(LOGTAG, "getLyrics: Could not get lyrics for: " + trackId);
    	}
		
		return res;
	}				
	
	/**
	 * Needs a fresh favorites list first, so it makes one GET before the POST. Entries equal to
	 * stationId are skipped so the station appears once. Example: with favorites [A,B], adding C
	 * sends C=1, A=2, B=3; removing A sends A=0, B=1.
	 */
	public RequestResult favoriteStation(String stationId, boolean bRemove)
	{
    	// Sends the station order to /wsv1/stationordering/ with the given
		// station first (id 1) or, when removing, with id 0, followed by the
		// current favorites ...
    	String url = "https://"+HOSTNAME+"/wsv1/stationordering/" + acctId;
    	HttpPost req = new HttpPost(url);
        
        // Read the current set of favorites ...
        RequestResult resStations = getFavoriteStations();
        String xmlBlob = "<StationOrder>";
     	
    	int nextId = 1;
        if (!bRemove)
        {
        	xmlBlob += "<Order id='1' sid='" + stationId + "'/>";        
        	nextId++;
        }
        else
        {
        	xmlBlob += "<Order id='0' sid='" + stationId + "'/>";        
        }
        
		if (resStations != null && resStations.values != null)
		{
			int i = 0;
	        while (  i < resStations.values.size())
			{
				ContentValues val = resStations.values.get(i);
								
				String sid = val.getAsString("Order.sid");
				if (sid != null && !sid.equals(stationId))
				{
					xmlBlob += "<Order id='"+ nextId + "' sid='"+ sid + "'/>";
					nextId++;
				}
				i++;						
			}
		}
		
		xmlBlob += "</StationOrder>";		
		        
        StringEntity se = null;        
        try
        {
			se = new StringEntity(xmlBlob, "UTF-8");
		} 
        catch (java.nio.charset.UnsupportedCharsetException e)
		{
        	Log.e(LOGTAG,"ratings: UnsupportedEncodingException " + e.getMessage());
		}
        
        // Sent with the same headers as ratings. The reply is read from the Code and Msg elements
        // of Result.
        se.setContentType("text/xml");
        req.addHeader("Content-Type","application/soap+xml;charset=UTF-8");
        req.setHeader("User-Agent", USER_AGENT);
		req.addHeader("Accept", "text/xml");
    	        
        req.setEntity(se);

		String response = getHttpResponse(req);	
		
		RequestResult res = null;
		if (response != null)
		{
			Log.e(LOGTAG, "ratings INPUT     : " + url);
			Log.e(LOGTAG, "ratings post data : " + xmlBlob);
			Log.e(LOGTAG, "ratings OUTPUT    : " + response);
			String tag, tags[];
	        tag = "Result";
            tags = new String[] { "Code", "Msg" };
            res = parseHttpResult(response,tag,tags,null);
	         
		}
		else
		{
			Log.e(LOGTAG, "ratings: Could not rate: " + stationId );
		}
		
		return res;
		
	}
    /**
     * Each Order element gives "Order.id" and "Order.sid"; favoriteStation and isFavoriteStation
     * read "Order.sid" from these entries.
     */
    public RequestResult getFavoriteStations()
    {
    	String url = "https://"+HOSTNAME+"/wsv1/stationordering/" + acctId;
        String response = getHttpResponse(new HttpGet(url));
		RequestResult res = null;
		if (response != null)
		{
			String tag, tags[], attrs[][];        
	        tag = "Order";
	        tags = new String[] { "Order" };
	        
            attrs = new String[][]{ 
                      { "id", "sid"} };
            
            res = parseHttpResult(response,tag,tags,attrs);
            		
			Log.d(LOGTAG, "getFavoriteStations INPUT: " + url + "\nOUTPUT : " + response);
		}
		else
			Log.e(LOGTAG, "getFavoriteStations: Could not favorite stations." );
		
		return res;
    }
    
    /**
     * Makes a network request on every call. It returns false when stationId is null or the list
     * cannot be fetched.
     */
    public boolean isFavoriteStation(String stationId)
    {
    	boolean bIsFavorite = false;

		RequestResult resStations = getFavoriteStations();

		List<ContentValues> values = resStations != null ? resStations.values : null;

		if (stationId != null && values != null)
		{
			Iterator<ContentValues> iterator = values.iterator();
			
			while (!bIsFavorite && iterator.hasNext())
			{
				ContentValues val = iterator.next();
				if (stationId.equals(val.getAsString("Order.sid")))
				{
					bIsFavorite = true;
					break;
				}
			}
		}
    	
    	return bIsFavorite;
    }
    
   // Will create a custom channel based on the given song or artist ...
    public RequestResult createCustomStation(String id, boolean bBasedOnSong)
    {
    	String url = "https://"+HOSTNAME+"/wsv1/stationbuilder?";
    	if (bBasedOnSong)
    		url +=  "songid="+id;
    	else
    		url +=  "artistid="+id;
    	RequestResult res = getHttpResponse2(new HttpGet(url));
    	
		if (res != null)
		{
			Log.d(LOGTAG, "createCustomStation INPUT: " + url + "\nOUTPUT : " + res.outputData);
		}
		else
		{
			Log.e(LOGTAG, "createCustomStation: Could not create a custom station. " + url);
		}
		
        return res;
    }
	
	// A lot of these api's just get data off the url. The URL understands pseudo xml ...
	private String getHttpResponse(HttpUriRequest request, String charsetName)
    {
        String response = null;
        InputStream is = null;
        
        try
        {
        	is = executeReq(request).getEntity().getContent();
        	
        	if (is != null)
    		{
    			InputStreamReader isr = new InputStreamReader(is,charsetName);
				
    			BufferedReader in = new BufferedReader(isr);					
    						        
    			String inputLine = "";
    			
    			if ((inputLine = in.readLine()) != null)
    				response = inputLine; // it may be a single line
    			
    			while ((inputLine = in.readLine()) != null)
    				response+=inputLine;
    			
    			in.close();
    		}  
        } 
        catch (Exception e)
        {           
            Log.e(LOGTAG, "getHttpResponse: Exception " + e.getMessage());
        }
        finally
        {
        	if (is != null)
        		try { is.close(); } catch (IOException e) {}
        }
    	
		return response;        
        
    }       

	/**
	 * Every caller of this overload decodes the body as UTF-8.
	 */
	private String getHttpResponse(HttpUriRequest request)
    {
		return getHttpResponse(request, "UTF-8");
    }
	
	// Parse xml like data from the input string
	private RequestResult parseHttpResult(String inString, String keyTag, String[] tags, String[][] attrs)
	{
		String [] keyTags = { keyTag };
		return parseHttpResult(inString, keyTags, tags, attrs);
	}
	
	// Parse xml like data from the input string
	//
	// results are returned in ContentValues listings.
	//
	// keyTags is an array of top tag indexes into the xml like returned values. For example
	//         with stationInfo the keyTags are Category and Station.
	//
	// tags and attributes are parsed off the subsets for each of the keyTags index.  Attributes show up
	// in string values in form of <tag>.<attribute>
	//
	private RequestResult parseHttpResult(String inString, String[] keyTags, String[] tags, String[][] attrs)
	{
		RequestResult ret = new RequestResult();
		
		if (inString != null && inString.length() > 0)
		{
			DownloadApiXMLHandler myXMLHandler = new DownloadApiXMLHandler(keyTags,tags,attrs);
			
			try
	        {
				SAXParserFactory spf = SAXParserFactory.newInstance();
		        SAXParser sp = spf.newSAXParser();
		
		        // Get the XMLReader of the SAXParser we created. 
		        XMLReader xr = sp.getXMLReader();
		        
		        // Never resolve external entities ...
		        xr.setEntityResolver(new EntityResolver()
		        {
		        	public InputSource resolveEntity(String publicId, String systemId)
		        	{
		        		return new InputSource(new StringReader(""));
		        	}
		        });
		        xr.setContentHandler(myXMLHandler);
		        InputSource inputSource = new InputSource(new StringReader(inString));
		        xr.parse(inputSource);
	        }
	        catch (Exception e)
	        {	            	
	        	Log.e(LOGTAG, "XML parse error: " + e.getMessage());
	        }			
	        
	        ret.responseCode = myXMLHandler.getResponseCode();
	        ret.responseMessage = myXMLHandler.getResponseMessage();
	        ret.values = myXMLHandler.getValues();
		}
		else
			ret.responseMessage = "Server error, result is empty.";
		
		return ret;
	}
	
	/**
	 * Unlike getHttpResponse, keeps the HTTP status line. If executeReq returned a response but
	 * reading the body failed, responseMessage is overwritten with the reason phrase and
	 * outputData is null. When no response came back at all, responseMessage is "Exception" and
	 * the code stays -1.
	 */
	private RequestResult getHttpResponse2(HttpUriRequest request)
    {
        String response = null;
		HttpResponse r = null;
        RequestResult res = new RequestResult();
        InputStream is = null;
        
        try
        {
        	r = executeReq(request);
        	
        	is = r.getEntity().getContent();
        	
        	if (is != null)
    		{
    			InputStreamReader isr = new InputStreamReader(is,"utf-8");
				
    			BufferedReader in = new BufferedReader(isr);					
    						        
    			String inputLine = "";
    			
    			if ((inputLine = in.readLine()) != null)
    				response = inputLine; // it may be a single line
    			
    			while ((inputLine = in.readLine()) != null)
    				response+=inputLine;
    			
    			in.close();
    		}      	
        } 
        catch (Exception e)
        {
        	Log.e(LOGTAG, "Exception : " +e.getMessage());
      	    res.responseMessage = "Exception";
        }
        finally
        {
        	if (is != null)
        		try { is.close(); } catch (IOException e) {}
        }
        
        if (r != null)
	    {
	        res.responseCode = r.getStatusLine().getStatusCode();		
	        res.responseMessage = r.getStatusLine().getReasonPhrase();
	        res.outputData = response;
	    }
		
		return res;        
        
    }   	

    // Check the response code and if it is an error
    // code notify the user, resetup the client ...
    public static void checkResponseCode(Context c, int responseCode)
	{
		switch(responseCode)
		{
			case HttpURLConnection.HTTP_BAD_REQUEST:
			case HttpURLConnection.HTTP_UNAUTHORIZED:
			case HttpURLConnection.HTTP_FORBIDDEN:
			case HttpURLConnection.HTTP_NOT_FOUND:
			case SC_SLACKER_BUMPED:
			case SC_SLACKER_ANON_TRACK_LIMIT:			
			case SC_SLACKER_ANON_USAGE_LIMIT:
			case SC_SLACKER_FREE_TRACK_LIMIT:				
				notifyError(c, responseCode);
				break;
			
			default:
				break;
		}	
	}

	// Tell somebody we have a problem, they should reset the client.
	private static void notifyError(Context c, int error)
	{	
		Intent i = new Intent(SLACKER_SERVICE_ERROR);
		i.putExtra("error", error);
		c.sendBroadcast(i);
	}

}
