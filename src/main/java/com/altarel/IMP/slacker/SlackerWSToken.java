/*
 * Fetches and holds the Slacker web-service token. reacquire clears wsToken, sends a GET to the
 * token endpoint through the shared SlackerHttpClient, and on a 200 reply parses the XML body with
 * WSTokenXmlHandler. The handler writes the text of the WSToken element straight into wsToken.
 * Failures are logged and leave wsToken null, or holding whatever text was read before a parse
 * error.
 */
package com.altarel.IMP.slacker;

import android.util.Log;
import android.util.Xml;

import java.io.IOException;
import java.io.InputStream;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.ContentHandler;
import org.xml.sax.helpers.DefaultHandler;

class SlackerWSToken {
    private static String LOGTAG = "RP-SlackerClient";

    // Values for the web service token
    public String wsToken = null;
    public final String WSTOKEN_NAME = "BBI-AUTHORIZATION";

    private ContentHandler saxHandler;
    private SlackerHttpClient httpClient;
    
    SlackerWSToken(SlackerHttpClient targetHttpClient) {
        httpClient = targetHttpClient;
        saxHandler = new WSTokenXmlHandler();
    }

    public void reacquire() {
        String url;
        
        // Cleared first, so a failed request leaves no earlier token in place.
        wsToken = null;
        url = "https://www.slacker.com/wsv1/auth/wstoken";
        HttpGet getReq = new HttpGet(url);
    
        // send the request, acquire the response
        HttpResponse response = httpClient.executeReq(getReq);
        // did we manage to get a response
        if (response == null) {
            return;
        }
    
        // and if so was it successful
        if (response.getStatusLine().getStatusCode() != 200) {
        
            Log.e(LOGTAG, "Token request returned " + response.getStatusLine().toString());
            HttpEntity errorEntity = response.getEntity();
            if (errorEntity != null) {
                // The error body is drained so the response is fully released before returning.
                releaseEntity(errorEntity);
            }
            return;
        }
        // get the xml, and parse it
        HttpEntity entity = response.getEntity();
        if (entity == null) {
            
            Log.w(LOGTAG, "WSToken request returned empty");
            return;
        }
        try {
            InputStream input = entity.getContent();
            Xml.parse(input, Xml.Encoding.UTF_8, saxHandler);
            Log.d( LOGTAG, "WSToken acquired: " + (wsToken != null));
        } catch(IOException e) {
            Log.e(LOGTAG, "IOException reaquire " + e.getMessage());
        } catch (Exception e) {
            Log.e(LOGTAG, "Exception reaquire " + e.getMessage());
        } finally {
            releaseEntity(entity);
        }
    }

    /**
     * A failure while consuming the body is logged and swallowed, so releasing never throws to the
     * caller.
     */
    private static void releaseEntity(HttpEntity entity) {
        try {
            entity.consumeContent();
        } catch (IOException e) {
            Log.e(LOGTAG, "IOException releasing entity " + e.getMessage());
        }
    }

    private class WSTokenXmlHandler extends DefaultHandler
    {
        protected final String WSTOKEN = "WSToken";
        private boolean isWSToken = false;
        
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            // Every start tag sets or clears the flag, so text is captured only while WSToken is
            // the innermost open element.
            isWSToken = localName.contentEquals(WSTOKEN);
        }
        
        public void endElement(String namespaceURI, String localName, String qName) {
            if (localName.contentEquals(WSTOKEN)) {
                isWSToken = false;
            }
        }
        
        public void characters(char[] ch, int start, int length) {
            if (isWSToken == true) {
                String chunk = new String(ch, start, length);
                // SAX may deliver one text node in several chunks, so they are joined; for
                // example, chunks "ab" and "c1" give "abc1".
                wsToken = (wsToken == null) ? chunk : wsToken + chunk;
            }
        }
    }
}
