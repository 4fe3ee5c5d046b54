/*
 * Runs a station search for a user-supplied term against the Slacker web site and turns the XML
 * reply into a list of id, name and score entries. Acquire builds the GET request and sends it
 * through the client from SlackerIMP. On a 200 reply it streams the body into SearchArtistHandler
 * and appends the handler's results to the public data list. A missing client or a non-200 reply
 * is logged and returns without changing data, while I/O and parse errors are thrown to the
 * caller.
 */
package com.altarel.IMP.slacker;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.altarel.IMP.tools.RealPlayerTools;

import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.methods.HttpGet;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SlackerSearchArtist {

    private static String LOGTAG = SlackerSearchArtist.class.getName();

    private Context context;
    private String term;
    /**
     * Results build up across calls, since each successful Acquire appends and nothing here clears
     * the list.
     */
    public List<SearchResult> data = new ArrayList<SearchResult>();


    public SlackerSearchArtist(Context context, String searchTerm) {
        super();
        this.term = searchTerm;
        this.context = context;
    }

    /**
     * One station hit, holding raw attribute text; an absent attribute is stored as an empty
     * string by the handler.
     */
    public static class SearchResult {

        public String id = null;
        public String artist = null;
        public String score = null;

        SearchResult() {
            super();
        }

        SearchResult(String id, String artistName, String resultScore) {
            this.id = id;
            this.artist = artistName;
            this.score = resultScore;
        }
    }

    public void Acquire() throws ClientProtocolException, IOException, SAXException {
        HttpResponse response = null;
        // The term is URL-encoded as UTF-8, so a term such as "a b&c" is sent as "a+b%26c" and
        // cannot break the query string.
        HttpGet getReq = new HttpGet("http://www.slacker.com/search/search.do?maxResults=5&searchFor=station&query=" + URLEncoder.encode(term, "UTF-8"));
        getReq.setHeader("User-Agent", RealPlayerTools.prepareUserAgent(context));
        SlackerHttpClient httpClient = SlackerIMP.getHttpClient();
        if (httpClient != null) {
            response = httpClient.executeReq(getReq);
        }

        if (response == null) {
            Log.w(LOGTAG, "Station tree request not sent");
            return;
        }

        // See if we were successful
        if (response != null && response.getStatusLine().getStatusCode() != 200) {
            Log.w(LOGTAG, "Station tree request failed: " + response.getStatusLine().toString());
            // The error body is consumed before returning, which releases the response.
            if (response.getEntity() != null)
                response.getEntity().consumeContent();
            return;
        }

        HttpEntity entity = response.getEntity();
        if (entity == null) {
            Log.w(LOGTAG, "Empty station list");
        }
        else {
            SearchArtistHandler sar = new SearchArtistHandler();
            InputStream input = entity.getContent();
            // A repeatable entity can be read twice, so the body is first dumped to the verbose
            // log in 80-byte chunks and then reopened for parsing; a non-repeatable stream goes
            // straight to the parser. With a length of 200 and full reads it logs 80, 80 and 40
            // bytes, while an unknown length of -1 never reaches zero and ends only at end of
            // stream.
            if (entity.isRepeatable() == true) {
                byte[] line = new byte[80];
                long remaining = entity.getContentLength();
                while (remaining != 0) {
                    int result = input.read(line);
                    if (result == -1) {
                        break;
                    }
                    remaining -= result;
                    Log.v(LOGTAG, new String(line, 0, result));
                }
                input = entity.getContent();
            }
            try {
                Xml.parse(input, Xml.Encoding.UTF_8, sar);
            } finally {
                // Runs even when parsing throws, so the body is always released.
                entity.consumeContent();
            }
            data.addAll(sar.getData());
        }
    }


    public class SearchArtistHandler extends DefaultHandler {

        private List<SearchResult> list = new ArrayList<SearchResult>();
        /**
         * level and sb track nesting depth, with sb gaining one space per open element to indent
         * the verbose attribute log.
         */
        private int level = 0;
        private StringBuilder sb = new StringBuilder(20);
        private SearchResult searchResult;

        @Override
        public void startDocument() throws SAXException {
            level = 0;
            if (sb.length() > 0) {
                sb.delete(0, sb.length() - 1);
            }
        }
        
        @Override
        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) throws SAXException {
            if (localName.contentEquals("station")) {
                searchResult = new SearchResult();
                searchResult.id = getAttrString("id", atts);
                searchResult.artist = getAttrString("name", atts);
                searchResult.score = getAttrString("score", atts);
            }
            level++;
            sb.append(' ');
        }


        @Override
        public void endElement(String namespaceURI, String localName, String qName) throws SAXException {
            // Any closing tag stores the pending result, so a station is added at the first end
            // tag after its start tag; later end tags find searchResult null and add nothing.
            if (searchResult != null) {
                list.add(searchResult);
            }
            searchResult = null;
            level--;
            sb.delete(sb.length() - 1, sb.length());
        }
        
        // Method for retrieval of parsed data.
        public List<SearchResult> getData() {
            Log.d(LOGTAG, "Reporting " + list.size() + " results");
            return list;
        }

        /**
         * A missing attribute yields an empty string rather than null, so the SearchResult fields
         * set from here are never null.
         */
        private String getAttrString(String attrName, Attributes atts) {
            String s;
            int i = atts.getIndex(attrName);
            if (i < 0) {
                Log.d(LOGTAG, "No " + attrName);
                s = "";
            } else {
                Log.v(LOGTAG, sb.toString() + atts.getValue(i));
                s = atts.getValue(i);
            }
            return s;
        }
    }
}
