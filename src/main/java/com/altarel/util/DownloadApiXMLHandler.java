package com.altarel.util;

import android.content.ContentValues;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

/**
 * 
 * Handles xml parsing for downloaded data.
 * 
 * This class parses according to a set of tags we are searching for (usually high level tags)
 * and given that if that tag is in the xml we are searching, the value of those tags 
 * will be collected into ContentValues, one entry per key tag.
 *
 */
public class DownloadApiXMLHandler extends DefaultHandler {

    static private final String TAG = "RP-"+DownloadApiXMLHandler.class.getSimpleName();
    
    static private final String RESPONSE_TAG="Response";
    static private final String RESPONSE_STATUS = "status";
    static private final String RESPONSE_CODE = "code";
    static private final String RESPONSE_MSG = "msg";
    private String[] mKeyTags = null;
    
    // Our tags that we parse with and collect values for
    private TagInfo mTags[]; 
        
    // List of collected values, one entry per key tag.
    private ArrayList<ContentValues> mValuesArray;    
    
    private boolean mInKeyTag;
    
    protected String mHierarchy;
    
    // response status and code
    protected String mResponseStatus = "unknown";
    /**
     * -1 means no Response element was seen or its code could not be parsed.
     */
    protected int mResponseCode = -1;
    private String mResponseMessage = "unknown";
    
    /**
     * Info for a tag that we would like to extract info about
     */
    public class TagInfo {
        String name; // name of the tag we search for in startEvent and endEvent.
        String value; // value of the tag that we cache between startEvent/endEvent
        boolean bTag; // true when we are in the tag and false when we hit endEvent
        boolean bNewText; // true until the first text of the current element arrives
        String[] attrs;
        String[] values;

        TagInfo(String tName) {
            name = tName;
            value = "";
            bTag = false;
            attrs = null;
            values = null;
        }
    }


    /**
     * 
     * @param keyTag The tag for a video item that contains all the tags we wish to save.
     * @param tags All the tags we would like to save.
     * @param attrs Attribute names to read for each tag, by index of the tag.
     */
    public DownloadApiXMLHandler(String keyTag, String[] tags, String[][] attrs ) {
        mInKeyTag = false;
        mTags = null;
        mValuesArray = new ArrayList<ContentValues>();
        
        // A single key tag is wrapped in an array so endElement treats both constructors alike.
        mKeyTags = new String[1];
        mKeyTags[0] = keyTag;                
        mHierarchy = "";
               
        // record our tags
        mTags = new TagInfo[tags.length];
        for (int i = 0; i < tags.length; ++i) {
            mTags[i] = new TagInfo(tags[i]);
            // attrs may be null or shorter than tags; tags without an entry collect no attributes.
            if( attrs!= null && i < attrs.length ) {
                mTags[i].attrs = attrs[i];
            }
        }
    }

    /**
     * 
     * @param keyTags The tags for a video item that contain all the tags we wish to save.
     * @param tags All the tags we would like to save.
     * @param attrs Attribute names to read for each tag, by index of the tag.
     */
    public DownloadApiXMLHandler(String[] keyTags, String[] tags, String[][] attrs ) {
        mInKeyTag = false;
        mTags = null;
        mValuesArray = new ArrayList<ContentValues>();

        mKeyTags = keyTags;
        mHierarchy = "";

        // record our tags
        mTags = new TagInfo[tags.length];
        for (int i = 0; i < tags.length; ++i) {
            mTags[i] = new TagInfo(tags[i]);
            if( attrs!= null && i < attrs.length ) {
                mTags[i].attrs = attrs[i];
            }
        }
    }

    /**
     * Does nothing.
     */
    public void close() {
    }
    
    
    /**
     * One entry per closed key tag, in document order. This is the live list, not a copy.
     */
    public ArrayList<ContentValues> getValues() {
        return mValuesArray;
    }


    @Override
    public void startDocument() throws SAXException
    {
    }

    @Override
    public void endDocument() throws SAXException
    {
    }
    
    /**
     * Start parsing on one item.
     */
    @Override
    public void startElement(String namespaceURI, String tagName, String qName, Attributes atts) throws SAXException
    {
        // Holds the path of open elements, e.g. "/Response/item/title". endElement trims the last
        // segment, so every start must be matched by an end.
        mHierarchy += ("/"+tagName);
        // Response is matched ignoring case and never reaches processTag, so it can't be one of
        // the collected tags.
        if( !tagName.equalsIgnoreCase(RESPONSE_TAG) ) {
            processTag(tagName,atts);             
        } else { // response status
            // getValue returns null for a missing attribute, so status and message can become null
            // rather than stay "unknown".
            mResponseStatus = atts.getValue(RESPONSE_STATUS);
            String strCode = atts.getValue(RESPONSE_CODE);
            // code stays -1 when the attribute is missing, empty or not an integer.
            int code = -1;
            if( strCode != null && strCode.length() > 0 )
                try {
                    code = Integer.parseInt(strCode);
                } catch (Exception e) {
                    code = -1;
                }
            mResponseCode = code;
            mResponseMessage = atts.getValue(RESPONSE_MSG);
            android.util.Log.d(TAG, "RESPONSE: "+mResponseStatus+", "+mResponseCode+", "+mResponseMessage);
        }
    }
    
    /**
     * This function can be overridden by subclasses to do special parsing 
     * or it can just be overridden for efficiency.
     */
    protected void processTag(String tagName, Attributes atts)  {
        // Only the first TagInfo with a matching name is marked active.
        for (int i = 0; i < mTags.length; ++i) {
            if (tagName.equals(mTags[i].name)) {
                mTags[i].bTag = true;
                mTags[i].bNewText = true;
                if( mTags[i].attrs != null ) {
                    // The values array is created once per item; insertKeyTag sets it back to
                    // null.
                    if( mTags[i].values == null ) {
                        // create place to store attributes values
                        mTags[i].values = new String[mTags[i].attrs.length];
                    }
                    for( int attindx = 0; attindx < mTags[i].attrs.length; ++attindx ) {
                        // handle special rules for meta types, the attributes for tag meta need to be separated by commas.
                        if( mTags[i].name.equals("meta") && mTags[i].values != null  )
                        {
                            if( mTags[i].values[attindx] == null ) {
                                mTags[i].values[attindx] = atts.getValue( mTags[i].attrs[attindx] );
                            } else { // add comma and value
                                mTags[i].values[attindx] += ("," + atts.getValue( mTags[i].attrs[attindx] ) );
                            }
                        } else { // default case
                            mTags[i].values[attindx] = atts.getValue( mTags[i].attrs[attindx] );
                        }
                    }                    
                }
                break;
            }
        }
    }
    
    
    @Override
    public void endElement(String namespaceURI, String tagName, String qName) throws SAXException
    {

        // The first matching key tag ends one item. Its values are stored before any tag of the
        // same name is cleared below.
        for (int i = mKeyTags.length-1; i >= 0; --i) {
            if( tagName.equals( mKeyTags[i]) ) {
                insertKeyTag();
                break;
            }
        }
        for (int i = mTags.length-1; i >= 0; --i) {
            if (tagName.equals(mTags[i].name)) {
                mTags[i].bTag = false;
                break;
            }
        }
        // Drops the last "/name" segment. This relies on every end having a matching start;
        // otherwise lastIndexOf gives -1 and substring throws.
        mHierarchy = mHierarchy.substring(0, mHierarchy.lastIndexOf("/"));
    }

    @Override
    public void characters(char[] ch, int start, int length) {
        
        // find the tag that is active right now
        for (int i = mTags.length-1; i >= 0; --i) {
            // Text goes to the active tag with the highest index in mTags, which is not always the
            // innermost element.
            if ( mTags[i].bTag ) {
                // If this is a meta tag and we have more then one meta tag, then
                // separate values by a comma.
                if( mTags[i].name.equals("meta") && mTags[i].bNewText && mTags[i].value != null && mTags[i].value.length() > 0  )
                    mTags[i].value += ",";
                mTags[i].bNewText = false;
                // Escaped entities that survive parsing are folded once. For example, "&amp;amp;"
                // in the source arrives here as "&amp;" and is stored as "&".
                mTags[i].value += (new String(ch, start, length).replace("&amp;","&") );
                break;
            }
        }
    }
    
    /**
     * This happens when we hit endEvent for a keyTag.
     * It means we are finished with the info for one item and we are ready to extract
     * the last pieces of information for the item and add it to the list of values.
     */
    private void insertKeyTag() {

        // collect the values of the tags for the video into contentValues        
        ContentValues cValues = new ContentValues();

        for (int i = 0; i < mTags.length; ++i) {
            // collect valid data.
            TagInfo ti = mTags[i];
            // Empty tag text is left out of the item rather than stored as "".
            if( ti.value != null && ti.value.length() > 0 ) {
                cValues.put(ti.name, ti.value);
             }
            
            // handle attributes
            for( int attindx = 0; ti.attrs != null && attindx < ti.attrs.length; attindx++ ) {
                // A tag with attribute names but not seen in this item adds no attribute columns.
                if( ti.values != null )
                {
                    // The column is tag and attribute joined by a dot, e.g. "meta.content". A
                    // missing attribute is stored as null.
                    String col = ti.name + "." + ti.attrs[attindx];
                    String val = ti.values[attindx];
                    if( val != null )
                        val = val.replace("&amp;","&");
                    cValues.put(col, val);
                }
            }
            
            // reset values to defaults
            mTags[i].bTag = false;
            // Resetting every tag keeps one item's values from leaking into the next.
            mTags[i].value = "";
            mTags[i].values = null;
        }
       
        mValuesArray.add( cValues );
    }
    
    public String getResponseStatus() { return mResponseStatus; }
    public int getResponseCode() { return mResponseCode; }
    public String getResponseMessage() { return mResponseMessage; }
}
