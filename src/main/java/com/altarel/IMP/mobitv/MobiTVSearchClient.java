/*
 * Runs a MobiTV on-demand search for a term and turns the plist reply into MobiTV result records.
 * Acquire sends the GET with the app's User-Agent, drains and reopens a repeatable body, then
 * parses it with the inner SAX handler and appends the records it builds to data. The constructor
 * reads the image size from resources, which the handler uses to complete thumbnail URLs. Each
 * Acquire call appends to data rather than replacing it.
 */
package com.altarel.IMP.mobitv;

import android.content.Context;
import android.util.Log;

import com.altarel.IMP.tools.RealPlayerTools;
import com.altarel.RealPlayer.R;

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
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class MobiTVSearchClient {
	
	private static String LOGTAG = MobiTVSearchClient.class.getName();
	public List<MobiTV> data = new ArrayList<MobiTV>();
	private CharSequence imageSize = null;
	private String term;
	private Context context;
	
	static public class MobiTV
	{
		public String showTitle = null;
		public String linkId = null;
		public String thumbnail = null;
		public String showName = null;
		public String duration = null;
		/**
		 * The handler never fills start or end, so they stay null.
		 */
		public String start = null;
		public String end = null;
		public boolean isOnDemand = false;
		public boolean isLive = false;
	}

	/**
	 * term is put into the URL as given, so the caller must URL-encode it, as MobiTVSearchObject
	 * does.
	 */
	public MobiTVSearchClient(Context context, String term){
		this.term = term;
		this.context = context;
		imageSize = context.getResources().getString(R.string.mobitv_image_size);
	}
	
	public void Acquire() throws ClientProtocolException, IOException, SAXException {
		
		int NUMOFROWS = 20;
	    // Asks for at most NUMOFROWS results; the term news, for example, yields the query
	    // ?size=20&sh=news.
	    HttpGet getReq = new HttpGet(MobiTVHttpClient.MOBITV_HOST()+"/external/v3/search/tmobile/mobitvtouch_3pg/4.0/vod.plist?size="+NUMOFROWS+"&sh="+term);
	    getReq.setHeader("User-Agent", RealPlayerTools.prepareUserAgent(context));
	    DefaultHttpClient hClient = new DefaultHttpClient();
	    HttpParams params = hClient.getParams();
	    HttpConnectionParams.setConnectionTimeout(params, 5000);
	    HttpConnectionParams.setSoTimeout(params, 5000);
	    HttpConnectionParams.setStaleCheckingEnabled(params, true);
	    try {
	    HttpResponse response = hClient.execute(getReq);
	    // Non-200 replies are logged and leave data unchanged.
	    if(response!=null && response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
	    	Log.w(LOGTAG, "MobiTV request failed: "+response.getStatusLine().toString());
	    } else {
	    	HttpEntity result = response.getEntity();
	        if( result == null ) {
	        	Log.w(LOGTAG, "Empty MobiTV");
	        } else {
	        	MobiTVHandler mobiTVHandler = new MobiTVHandler();
	        	InputStream inputStream = result.getContent();
			    // The body is read to its end and discarded before the content is reopened; when
			    // the length is unknown (-1), only end of stream stops the loop.
			    if(result.isRepeatable()){
			    	long len = result.getContentLength();
			    	byte[] buf = new byte[80];
			    	int nr;
			    	while(len!=0){
			    		nr = inputStream.read(buf);
			    		if(nr==-1)
			    			break;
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
			    result.consumeContent();
	            data.addAll(mobiTVHandler.getData());
	        }
	    }
	    } finally {
	    	// Runs on every path out of the try, including thrown I/O and SAX errors.
	    	hClient.getConnectionManager().shutdown();
	    }
	}
	
	/**
	 * Maps plist keys to fields: name to showName, link_id to linkId, thumbnail_url to thumbnail,
	 * show to showTitle, and duration, with content_type read only to consume its value. Each
	 * record is appended when its show string closes, so every other field must come before show
	 * in a dict.
	 */
	class MobiTVHandler extends DefaultHandler {
		private boolean in_dict = false;
		private boolean in_name = false;
		private boolean in_link = false;
		private boolean in_thumbnail = false;
		private boolean in_show = false;
		private boolean in_duration = false;
		private boolean in_onDemand = false;
		
		private StringBuilder sb = new StringBuilder();
		private List<MobiTV> list;
		private MobiTV mobiTV;
		
		@Override
		public void startDocument() throws SAXException {
			list = new ArrayList<MobiTV>();
			in_dict = in_name = in_link = in_thumbnail = in_show = in_duration = in_onDemand = false;
		}
		
		@Override
		public void startElement(String uri, String localName, String qName,
				Attributes attributes) throws SAXException {
            
			if(localName.equals("dict")){
            	in_dict = true;
            	mobiTV = new MobiTV();
            }
		}
		
		@Override
		public void endElement(String uri, String localName, String qName) throws SAXException {
			// The first closing tag after a dict opens is skipped without being treated as a key
			// or value.
			if(in_dict){
				in_dict = false;
			}
			else if( localName.equals("key")) {
				if(sb.toString().trim().equals("name"))
					in_name = true;
				else if(sb.toString().trim().equals("link_id"))
					in_link = true;
				else if(sb.toString().trim().equals("thumbnail_url"))
					in_thumbnail = true;
				else if(sb.toString().trim().equals("show"))
					in_show = true;
				else if(sb.toString().trim().equals("duration"))
					in_duration = true;
				else if(sb.toString().trim().equals("content_type"))
					in_onDemand = true;
			} else if( in_name && localName.equals("string")) {
				mobiTV.showName = sb.toString().trim();
				in_name = false;
			} else if( in_link && localName.equals("string")) {
				mobiTV.linkId = sb.toString().trim();
				in_link = false;
			} else if( in_thumbnail && localName.equals("string")) {
				// {1} in the URL becomes the image size read from resources in the constructor.
				mobiTV.thumbnail = sb.toString().replace("{1}", imageSize).trim();
				in_thumbnail = false;
			} else if(in_duration && localName.equals("string")) {
				try {
				  // The duration decides the kind: 1800 keeps a duration of 1800 and marks the
				  // record on demand; 0 or below marks it live and leaves duration null;
				  // non-numeric text sets neither flag.
				  int time = Integer.valueOf(sb.toString().trim());
				  if (time>0) {
					mobiTV.duration = sb.toString().trim();
					mobiTV.isOnDemand = true;
				  } else
					  mobiTV.isLive = true;
				} catch (NumberFormatException e) {
					e.printStackTrace();
				}
				in_duration = false;
			} else if(in_onDemand && localName.equals("string")) {
				// content_type is matched only so that its string is consumed and not taken for
				// another field.
				in_onDemand = false;
			} else if(in_show && localName.equals("string")) {
				mobiTV.showTitle = sb.toString().trim();
				list.add(mobiTV);
				mobiTV = null;;
				in_show = false;
			}
			// Reset after every closing tag, so the next value starts from empty.
			sb.setLength(0);
		}
		
		@Override
		public void characters(char[] ch, int start, int length)
				throws SAXException {
			sb.append(ch, start, length);
		}
		
		public List<MobiTV> getData(){
			// Returns the list from the most recent startDocument, or null before any parse.
			return list;
		}
	}
}
