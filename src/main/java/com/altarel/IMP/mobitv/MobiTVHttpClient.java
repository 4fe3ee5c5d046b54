/*
 * Downloads a channel lineup plist from the MobiTV host over HTTP and turns it into a list of
 * MobiTV records. Acquire sends a GET and may log the body. It then feeds the stream to the inner
 * SAX handler, whose key/string state machine builds one record per dict and hands the list back
 * for Acquire to append to data. The handler reads the outer imageSize to complete each thumbnail
 * URL.
 */
package com.altarel.IMP.mobitv;

import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobiTVHttpClient {
	
	public static final String MOBITV_HOST_PROP = "com.altarel.IMP.mobitv.host";
	/**
	 * The host comes from the system property named above and falls back to the default, so it can
	 * be changed at run time before Acquire builds its URL.
	 */
	public static String MOBITV_HOST(){
		return System.getProperty(MOBITV_HOST_PROP,"http://tmobile.rest.mobitv.com");
	}
	private static String LOGTAG = MobiTVHttpClient.class.getName();
	/**
	 * Filled by Acquire; each call appends, so calling it twice leaves both results in the list.
	 */
	public List<MobiTV> data = new ArrayList<MobiTV>();
	private CharSequence imageSize = null;
	
	static public class MobiTV
	{
		public String channel = null;
		public String linkId = null;
		public String thumbnail = null;
	}

	public MobiTVHttpClient(CharSequence imageSize){
		this.imageSize = imageSize;
	}
	/**
	 * Blocks on network I/O within the 5 second connect and read timeouts; the client is created
	 * per call, and the outer finally shuts its connection manager down on every path.
	 */
	public void Acquire() throws ClientProtocolException, IOException, SAXException {
	    HttpGet getReq = new HttpGet(MOBITV_HOST()+"/guide/v3/lineup/tmobile/mobitvtouch_3pg/4.0/view.text.plist?size=20");
	    HttpClient hClient = new DefaultHttpClient();
	    HttpParams params = hClient.getParams();
	    HttpConnectionParams.setConnectionTimeout(params, 5000);
	    HttpConnectionParams.setSoTimeout(params, 5000);
	    HttpConnectionParams.setStaleCheckingEnabled(params, true);
	    try {
	    HttpResponse response = hClient.execute(getReq);
	    // A non-200 status is only logged, and data is left unchanged.
	    if(response!=null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	    	Log.w(LOGTAG, "MobiTV request failed: "+response.getStatusLine().toString());
	    } else {
	    	HttpEntity result = response.getEntity();
	        if( result == null ) {
	        	Log.w(LOGTAG, "Empty MobiTV");
	        } else {
	        	MobiTVHandler mobiTVHandler = new MobiTVHandler();
	        	InputStream inputStream = result.getContent();
			    // Only a repeatable entity can be read twice, so only then is the body logged in
			    // 80-byte chunks before parsing. When the length is unknown (-1), len never
			    // reaches zero and the loop ends only at end of stream.
			    if(result.isRepeatable()){
			    	long len = result.getContentLength();
			    	byte[] buf = new byte[80];
			    	int nr;
			    	while(len!=0){
			    		nr = inputStream.read(buf);
			    		if(nr==-1)
			    			break;
			    		Log.v(LOGTAG, new String(buf,0,nr));
			    		len += -(long)nr;
			    	}
			        inputStream = result.getContent(); // seek back
			    }
			    SAXParserFactory spf = SAXParserFactory.newInstance();
			    SAXParser sp;
			    try {
			    	// do not resolve external entities from the downloaded document
			    	spf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			    	spf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			    	sp = spf.newSAXParser();
			        sp.parse(inputStream, mobiTVHandler);
			    } catch (ParserConfigurationException e){
			    	Log.e(LOGTAG, e.getMessage());
			    } finally {
			    	inputStream.close();
			    }
			    // Releases the entity's resources after the stream has been parsed and closed.
			    result.consumeContent();
	            data.addAll(mobiTVHandler.getData());
	        }
	    }
	    } finally {
	    	hClient.getConnectionManager().shutdown();
	    }
	}
	
	/**
	 * Reads plist markup as a flat sequence: a key element names the field, and the next string
	 * element supplies its value, with the text buffered in sb between closing tags.
	 */
	class MobiTVHandler extends DefaultHandler {
		private boolean bDict = false;
		private boolean bDescription = false;
		private boolean bLink_id = false;
		private boolean bThumbnail_url = false;
		private StringBuilder sb = new StringBuilder();
		private List<MobiTV> list;
		private MobiTV mobiTV;
		
		@Override
		public void startDocument() throws SAXException {
			list = new ArrayList<MobiTV>();
			// The flags are reset and list is replaced, so getData returns only the most recently
			// parsed document.
			bDict = bDescription = bLink_id = bThumbnail_url = false;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
            if(localName.equals("dict")){
            	bDict = true;
            	mobiTV = new MobiTV();
            }
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// The first closing tag after a dict opens only clears bDict, so that element is not
			// read as a key or a value.
			if(bDict){
				bDict = false;
			}
			else if( localName.equals("key")) {
				// An unrecognised key sets no flag, so its string value falls through and is
				// dropped.
				if(sb.toString().trim().equals("description"))
					bDescription = true;
				else if(sb.toString().trim().equals("link_id"))
					bLink_id = true;
				else if(sb.toString().trim().equals("thumbnail_url"))
					bThumbnail_url = true;
			} else if( bDescription && localName.equals("string")) {
				mobiTV.channel = sb.toString().trim();
				bDescription = false;
			} else if( bLink_id && localName.equals("string")) {
				mobiTV.linkId = sb.toString().trim();
				bLink_id = false;
			} else if( bThumbnail_url && localName.equals("string")) {
				// {1} is swapped for imageSize, so a/{1}/b with 80 becomes a/80/b. The record is
				// appended here, so description and link_id must come before thumbnail_url in a
				// dict to be included.
				mobiTV.thumbnail = sb.toString().replace("{1}", imageSize).trim();
				bThumbnail_url = false;
				list.add(mobiTV);
				mobiTV = null;;
			}
			// Cleared after every closing tag, so sb only holds the text that arrived since the
			// previous one.
			sb.setLength(0);
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			// SAX may deliver one text node over several calls, so the text is appended rather
			// than assigned.
			sb.append(ch, start, length);
		}
		
		public List<MobiTV> getData(){
			// Returns the list created in startDocument, which is null until a parse has begun.
			return list;
		}
	}
}
