/*
 * Builds a lyric-fragment search query, sends it to a web service with a blocking post, and turns
 * the reply into either an error code or a list of responses on the caller's result object.
 * formatXML reads client settings from config and wraps the fragment and artist in an inner query
 * element. doPost hands the query XML to FpxWebService together with this handler, and the
 * blocking post calls back into postResult. postResult records an error according to the HTTP
 * status, or parses the XML and passes the DOM to parseResponses, which stores one
 * GNSearchResponse per LYRIC node. The result object given at construction is shared by every
 * outcome and is asserted non-null before the query is formatted.
 */
package com.ixdavan.mmid.MobileSDK;

import android.text.TextUtils;

import java.net.HttpURLConnection;
import java.util.ArrayList;

import org.w3c.dom.Node;

/**
 * The post handler for Lyric Fragment searches.
 *
 * This wrapper class handles lyric fragment searches.
 *
 */
class GNLyricFragmentSearchPostHandler implements GNPostHandler {

    // Objects provided by the caller.
    protected GNConfig config;
    protected GNSearchResultReady resultReady;
    protected GNSearchResult result;
    protected String lyricFragment;
    protected String artist;
    private FPXCallback callback;
    // The data returned by the webservice.
    protected String resultData;
    protected int httpStatusCode;


    GNLyricFragmentSearchPostHandler(GNConfig in_config, GNSearchResultReady in_resultReady, GNSearchResult in_result, FPXCallback c, String in_lyricFragment, String in_artist) {
        // Set the provided objects.
        this.config = in_config;

        // Initialize the returned data.
        this.resultData = null;
        // -1 marks that no reply has been recorded yet; postResult overwrites it with the real
        // status.
        this.httpStatusCode = -1;

        this.resultReady = in_resultReady;
        this.result = in_result;
        callback = c;
        lyricFragment = in_lyricFragment;
        artist = in_artist;
    }


    // Get the XML returned from the webservice.
    String getResultData()
    {
        return this.resultData;
    }


    // Format the lyric fragment search query XML.
    public String formatXML()
    {
        String clientId = this.config.getProperty("clientId");
        // userId is read through getProtectedProperty, unlike the other settings, which come from
        // getProperty.
        String userId = this.config.getProtectedProperty("userId");
        String lang = this.config.getProperty("lang");
        String version = this.config.getProperty("version");
        String country = this.config.getProperty("country");

        GNAssert.Assert ( this.result != null, "result is null" );
        // The fragment and artist are escaped inside the query element, so caller strings may
        // contain XML special characters.
        return GNQuery.formatAuthQuery ( clientId, userId, version, lang, new GNLyricFragmentQueryElement(lyricFragment, artist), country );
    }


    // Send the query to the webservice, waiting at most 60 seconds.
    public void doPost ( String queryXML )
    {
        // Passing this handler lets the web service deliver the reply to postResult while the
        // blocking call below is still running.
        FpxWebService httpPost = new FpxWebService( queryXML, true, this.config, this, callback);
        httpPost.setTimerAndWebservicesBlockingPost( 60 );

        // Note, webservicesBlockingPost() calls the postResult() function to return the xml
        httpPost.webservicesBlockingPost();
        // The timer set before the post is cancelled once the blocking call returns, whichever
        // branch postResult took.
        httpPost.cancelTimer();
    }


    // Map the HTTP status to a lyric fragment error code, or parse the returned XML.
    public void postResult ( String result, int httpStatusCode, String errorMsg )
    {
        // The raw body and status are stored before branching, so getResultData returns the body
        // even for failed requests.
        this.resultData = result;
        this.httpStatusCode = httpStatusCode;

        // 408 and 500 are checked before the generic non-200 branch, which would otherwise report
        // them as 5000; for example, status 500 gives 5004 with the bare errorMsg, while 404 gives
        // 5000 with "webservices http status: 404 : " followed by errorMsg.
        if ( this.httpStatusCode == HttpURLConnection.HTTP_CLIENT_TIMEOUT )
        {
            this.result.setErrCode( 5001 );
            this.result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + errorMsg );
        }
        else if ( this.httpStatusCode == HttpURLConnection.HTTP_INTERNAL_ERROR )
        {
            this.result.setErrCode( 5004 );
            this.result.setErrMessage( errorMsg );
        }
        else if ( httpStatusCode != HttpURLConnection.HTTP_OK )
        {
            this.result.setErrCode( 5000 );
            this.result.setErrMessage("webservices http status: " + this.httpStatusCode + " : " + errorMsg );
        }
        else
        {
            GNAssert.Assert ( this.resultData != null, "resultData is null" );

            // Only a 200 reply is parsed, and a null DOM is reported as 5002 instead of reaching
            // parseResponses.
            Node node = GNDOM.parseDOM ( this.resultData );
            if ( node == null )
            {
                this.result.setErrCode( 5002 );
                this.result.setErrMessage("webservices xml can't be parsed" );
            }
            else
            {
                this.parseResponses( node );
            }
        }
    }


    // Parse the XML returned from the lyric fragment webservice.
    protected void parseResponses ( Node node )
    {
        // Parse the response status
        Object[] responseInfo = GNDOM.parseResponse ( node );
        // parseResponse returns three slots in a fixed order (status string, message, node holding
        // the results), and these casts depend on that order.
        String responseStatus = (String) responseInfo[0];
        String responseMessage = (String) responseInfo[1];
        Node lyricNodes = (Node) responseInfo[2];

        // Check for errors and warnings.
        if ( responseStatus.equals( "NO_MATCH" ) )
        {
            // NO_MATCH sets only a status code and leaves responses unset, ERROR sets error 5000,
            // and any other status is treated as success.
            this.result.setStatusCode( GNSearchResult.NO_MATCH );
        }
        else if ( responseStatus.equals( "ERROR" ) )
        {
            this.result.setErrMessage( "webservices error: " + responseMessage );
            this.result.setErrCode( 5000 );
        }
        else
        {
            // Parse the found tracks.
            ArrayList<GNSearchResponse> collectedResponses = new ArrayList<GNSearchResponse>();
            // Each LYRIC child becomes one response; with no LYRIC children the result gets an
            // empty array, not null.
            ArrayList<Node> lyricNodeList = GNDOM.childNodesNamed(lyricNodes, "LYRIC" );
            for (Node lyricNode: lyricNodeList){
                GNDOM.singleChildNodeValue(lyricNode, "GN_ID");
                String artistFound = GNDOM.singleChildNodeValue(lyricNode, "ARTIST");
                String trackFound = GNDOM.singleChildNodeValue(lyricNode, "TITLE");
                String albumFound = null;
                ArrayList<Node> albumNodeList = GNDOM.childNodesNamed(lyricNode, "ALBUM" );
                // The album is taken only when exactly one ALBUM child exists; zero or several
                // leave it null.
                if(albumNodeList.size() == 1) albumFound = GNDOM.singleChildNodeValue(lyricNode, "ALBUM");
                // Arguments are positional: the found artist fills both the album-artist and
                // artist slots, the title must be non-null because the constructor asserts it, and
                // the remaining metadata slots are null.
                GNSearchResponse response = new GNSearchResponse(responseStatus, albumFound, null, artistFound, null, null, artistFound, null, null, trackFound, "",
                        null, null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null,
                        null, null, null, null, null, null, null, null);
                collectedResponses.add(response);
            }

            // The array is presized, so toArray fills and returns this same array.
            GNSearchResponse responses [] = new GNSearchResponse[collectedResponses.size()];
            responses = collectedResponses.toArray( responses );
            this.result.setResponses( responses );
        }

    }


    // Query element for the LYRIC_SEARCH command.
    private static class GNLyricFragmentQueryElement extends GNQuery
    {
        /**
         * Both fields hold already-escaped text, ready to insert into the query.
         */
        protected String lyricFragment;
        protected String artist;

        GNLyricFragmentQueryElement(String in_lyricFragment, String in_artist){
            // Encode any special XMl characters
            this.lyricFragment = TextUtils.htmlEncode(in_lyricFragment);
            this.artist = TextUtils.htmlEncode(in_artist);
        }

        String formatXML()
        {
            // The artist is written before the fragment; for example, artist "A&B" with fragment
            // "la la" yields an ARTIST element containing A&amp;B followed by a LYRIC_FRAGMENT
            // element containing la la.
            return String.format("<QUERY CMD=\"LYRIC_SEARCH\">\n<TEXT TYPE=\"ARTIST\">%s</TEXT>\n<TEXT TYPE=\"LYRIC_FRAGMENT\">%s</TEXT>\n</QUERY>\n", artist, lyricFragment);
        }
    }

}
