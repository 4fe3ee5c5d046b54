/*
 * Sends a keyword search as an HTTP GET to the host in AMAZON_HOSTNAME, reads the whole reply into
 * one string and parses its XML into a RequestResult. amazonSearch builds the URL, getHttpResponse
 * fetches the body, and parseHttpResult runs a SAX parse with DownloadApiXMLHandler, which
 * supplies the code, message and value rows. A failed request makes amazonSearch return null; a
 * failed parse is only logged, and a RequestResult is still returned with whatever the handler
 * holds.
 */
package com.altarel.IMP.activity.search;

import android.content.ContentValues;
import android.net.Uri;
import android.util.Log;

import com.altarel.util.DownloadApiXMLHandler;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.util.ArrayList;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SearchHttpClient {
	public static final String AMAZON_HOSTNAME = "www.amazon.com";
	public static final String TAG = "RP-SearchHttpClient";

	/**
	 * The -1 and "unknown" defaults remain when the reply is empty; responseStatus and outputData
	 * are never set in this class.
	 */
	public static class RequestResult {
		public int responseCode = -1;
		public String responseMessage = "unknown";
		public String responseStatus = "unknown";
		public ArrayList<ContentValues> values = null;
		public String outputData = null;
	}

	public RequestResult amazonSearch(String searchTerm, String searchType) {
		String url = "http://" + AMAZON_HOSTNAME + "/gp/dmusic/aws/search.html?"
				+ "clientid=android";
		// Uri.encode percent-encodes the term so spaces or '&' cannot break the query string.
		url += ("&field-keywords=" + Uri.encode(searchTerm));
		url += ("&type=" + searchType.toUpperCase());
		url += "&ie=UTF8";
		url += "&sortby=relevancerank";
		HttpGet req = new HttpGet(url);
		req.setHeader("User-Agent", "android");
		String response = getHttpResponse(req);
		RequestResult res = null;
		if (response != null) {
			Log.d(TAG, "amazonSearch INPUT: " + url + "\nOUTPUT : " + response);
			// The type is uppercased in the URL but lowercased as the parse key tag, e.g. "Album"
			// sends type=ALBUM and parses rows keyed by "album"; attrs lines up with tags by
			// index, so only "meta" asks for its "rel" attribute, which is read back below as
			// "meta.rel".
			res = parseHttpResult(response, searchType.toLowerCase(), new String[] {
					"creator",
					"title",
					"image",
					"meta" }, new String[][] { null, null, null, { "rel" } });
			for (int i = 0; ((res.values != null) && (i < res.values.size())); i++) {
				ContentValues val = res.values.get(i);
				Log.d(TAG, "title   = " + val.getAsString("title"));
				// Both are comma-joined lists paired by index j and are only logged.
				String urls[] = val.getAsString("meta").split(",");
				String vals[] = val.getAsString("meta.rel").split(",");
				for (int j = 0; j < urls.length; j++) {
					Log.d(TAG, "meta    = " + urls[j] + "=" + vals[j]);
				}
			}
		} else {
			Log.e(TAG, "amazonSearch: Request failed.");
		}
		return res;
	}

	private RequestResult parseHttpResult(String inString, String keyTag, String[] tags,
			String[][] attrs) {
		RequestResult ret = new RequestResult();
		// Null or empty input skips parsing, so responseCode stays -1 and values stays null.
		if ((inString != null) && (inString.length() > 0)) {
			DownloadApiXMLHandler myXMLHandler = new DownloadApiXMLHandler(keyTag, tags, attrs);
			try {
				SAXParserFactory spf = SAXParserFactory.newInstance();
				SAXParser sp = spf.newSAXParser();
				XMLReader xr = sp.getXMLReader();
				// Do not resolve external entities from the server response
				try {
					// External entities are turned off before parsing; if the reader rejects a
					// feature, the error is logged and parsing goes on.
					xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
					xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				} catch (Exception e) {
					Log.e(TAG, "XML feature error: " + e.getMessage());
				}
				xr.setContentHandler(myXMLHandler);
				InputSource inputSource = new InputSource(new StringReader(inString));
				xr.parse(inputSource);
			} catch (Exception e) {
				Log.e(TAG, "XML parse error: " + e.getMessage());
			}

			ret.responseCode = myXMLHandler.getResponseCode();
			ret.responseMessage = myXMLHandler.getResponseMessage();
			ret.values = myXMLHandler.getValues();

		} else {
			ret.responseMessage = "Server error, result is empty.";
		}
		return ret;
	}

    /**
     * Lines are read with the given charset and joined without separators, so "<a>\n<b/>" becomes
     * "<a><b/>"; an empty body gives null because the first readLine returns null. The status is
     * only logged, so an error reply's body is returned like any other. A new client is made for
     * each call, and its connection manager is shut down in the finally block.
     */
    private String getHttpResponse(HttpUriRequest uri, String enc) {
        String result = null;
        DefaultHttpClient httpClient = new DefaultHttpClient();
        try {
            HttpResponse response = httpClient.execute(uri);
            int status = response.getStatusLine().getStatusCode();
            Log.d(TAG, "getHttpResponse code="+status);

            InputStream is = response.getEntity().getContent();
            if (is!=null) {
                try {
                InputStreamReader isr = new InputStreamReader(is,enc);
                BufferedReader in = new BufferedReader(isr);
                String inputLine = in.readLine();
                result = inputLine;
                while (inputLine != null) {
                    inputLine = in.readLine();
                    if (inputLine != null) {
                        result += inputLine;
                    }
                }
                in.close();
                } finally {
                    is.close();
                }
            }
        } catch (ClientProtocolException e) {
            Log.e(TAG, "getHttpResponse: ClientProtocolException " + e.getMessage());
        } catch (IOException e) {
            Log.e(TAG, "getHttpResponse: IOException " + e.getMessage());
        } catch (Exception e) {
            Log.e(TAG, "getHttpResponse: Exception " + e.getMessage());
        } finally {
            httpClient.getConnectionManager().shutdown();
        }
        return result;
    }
	private String getHttpResponse(HttpUriRequest uri) {
		// Decodes replies as UTF-8 by default.
		return getHttpResponse(uri, "UTF-8");
	}

}
