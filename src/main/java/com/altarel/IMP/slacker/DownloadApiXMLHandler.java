/*
 * Parses an XML response with SAX into one ContentValues row per item, where an item ends at the
 * close of any key tag. The constructor builds a TagInfo for each wanted tag name, with optional
 * attribute names to capture. As elements stream by, startElement marks the matching tag active
 * and records its attributes, characters appends text to an active tag, and endElement either
 * clears the active flag or, on a key tag, calls insertKeyTag to emit a row and reset every
 * TagInfo. The Response element only supplies the status, code and message. Callers read getValues
 * and the response getters after parsing ends.
 */
package com.altarel.IMP.slacker;

import android.content.ContentValues;
import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class DownloadApiXMLHandler extends DefaultHandler  {

	private static final String TAG = "RP-DownloadApiXMLHandler";
	private boolean mInKeyTag = false;

	private String[] mKeyTags;
	/**
	 * One entry per requested tag name, in constructor order, holding what has been gathered for
	 * the current item.
	 */
	private TagInfo[] mTags = null;
	/**
	 * These defaults remain when no Response element appears; the code also stays -1 when its
	 * attribute is missing, empty or not an integer.
	 */
	private String mResponseStatus = "unknown";
	private int mResponseCode = -1;
	private String mResponseMessage = "unknown";

	private ArrayList<ContentValues> mValuesArray = new ArrayList<ContentValues>();

	/**
	 * Slash-joined path of open elements, for example "/Response/item/title" while inside a title;
	 * it grows in startElement and is trimmed in endElement.
	 */
	private String mHierarchy = "";

	/**
	 * Set when a meta element opens, so that its first text chunk is joined to earlier meta text
	 * with a comma.
	 */
	private boolean mNewMetaText = false;

	/**
	 * bTag is true between a tag's start and end, value accumulates its text, attrs names the
	 * attributes to capture, and values holds their values at the same indexes.
	 */
	public class TagInfo {
		String name;
		boolean bTag;
		String value;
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

	// Key Tag should be the Root of each item.
	// For example, <item> ~ </item>
	public DownloadApiXMLHandler(String keyTag, String[] tags, String[][] attrs) {
		// Wrapping the single key tag in an array lets endElement handle both constructors alike.
		mKeyTags = new String[1];
		mKeyTags[0] = keyTag;
		mTags = new TagInfo[tags.length];
		for (int i = 0; i < tags.length; i++) {
			mTags[i] = new TagInfo(tags[i]);

			// attrs may be null or shorter than tags; with tags {title, meta} and attrs {{"id"}},
			// only title captures an id attribute.
			if (attrs != null && i < attrs.length)
				mTags[i].attrs = attrs[i];
		}
	}

	public DownloadApiXMLHandler(String[] keyTags, String[] tags, String[][] attrs) {
		mKeyTags = keyTags;
		mTags = new TagInfo[tags.length];
		for (int i = 0; i < tags.length; i++) {
			mTags[i] = new TagInfo(tags[i]);

			if (attrs != null && i < attrs.length)
				mTags[i].attrs = attrs[i];
		}
	}

	public ArrayList<ContentValues> getValues() {
		return mValuesArray;
	}

	public String getResponseStatus() {
		return mResponseStatus;
	}

	public int getResponseCode() {
		return mResponseCode;
	}

	public String getResponseMessage() {
		return mResponseMessage;
	}

	public void close() {

	}

	@Override
	public void startDocument() throws SAXException {}

	@Override
	public void endDocument() throws SAXException {}

	@Override
	public void startElement(String namespaceURI,
			String tagName, String qName, Attributes atts) throws SAXException {

		mHierarchy += "/" + tagName;

		// Response is matched ignoring case and is read only for its attributes; every other
		// element is compared case-sensitively with the tag names.
		if (tagName.equalsIgnoreCase(RESPONSE_TAG) == false) {

			for (int index = 0; index < mTags.length; index++) {
				if (tagName.equals(mTags[index].name)) {
					mTags[index].bTag = true;
					if (tagName.equals("meta"))
						mNewMetaText = true;

					// save attributes if tag requires.
					if (mTags[index].attrs != null) {
						// values is reset to null after each item, so it is created again on this
						// tag's first start in the next item.
						if (mTags[index].values == null)
							mTags[index].values = new String[mTags[index].attrs.length];
						for (int attrIndex = 0; attrIndex < mTags[index].attrs.length; attrIndex++) {
							// For Meta Tag. search multiple attributes and connect the
							// value of each attribute like...
							// metaData1,metaData2,metaData3
							if (mTags[index].name.equals("meta")) {
								if (mTags[index].values != null) {
									if (mTags[index].values[attrIndex] == null) {
										mTags[index].values[attrIndex] =
											atts.getValue(mTags[index].attrs[attrIndex]);
									}
									else {
										// Repeated meta elements within one item are joined, so
										// meta tags carrying a, b and c yield "a,b,c"; other tags
										// keep only the last occurrence's attribute value.
										mTags[index].values[attrIndex] += "," +
										atts.getValue(mTags[index].attrs[attrIndex]);
									}
								}
								else {
									mTags[index].values[attrIndex] =
										atts.getValue(mTags[index].attrs[attrIndex]);
								}
							}
							else {
								mTags[index].values[attrIndex] =
									atts.getValue(mTags[index].attrs[attrIndex]);
							}
						}
					}

					return;
				}
			}
		}
		else {
			// SAX getValue returns null for an absent attribute, so status and message may become
			// null.
			mResponseStatus = atts.getValue(RESPONSE_STATUS);
			int responseCode = -1;
			String strResponseCode = atts.getValue(RESPONSE_CODE);
			if(null != strResponseCode && 0 < strResponseCode.length()) {
				try {
					// A code that does not parse is ignored, leaving -1.
					responseCode = Integer.parseInt(strResponseCode);
				} catch(Exception e) {
				}
			}
			mResponseCode = responseCode;
			mResponseMessage = atts.getValue(RESPONSE_MSG);
			Log.d(TAG, "RESPONSE: " + mResponseStatus + ", " +
					mResponseCode + ", " +
					mResponseMessage);
		}
	}

	@Override
	public void endElement(String namespaceURI,
			String tagName, String qName) throws SAXException  {
		boolean isKeyTag = false;

		// A closing key tag completes one item; a closing data tag
		// ends collection of its text.
		
		for(int keyTagIndex=mKeyTags.length-1; keyTagIndex>=0; keyTagIndex--) {
			// A closing key tag emits the row; the data-tag loop is skipped because insertKeyTag
			// already resets every tag.
			if(tagName.equals(mKeyTags[keyTagIndex])) {
				insertKeyTag();
				isKeyTag = true;
				break;
			}
		}

		if (isKeyTag == false) {
			for(int index=mTags.length-1; index>=0; index--) {
				if (tagName.equals(mTags[index].name)) {
					// Only the active flag is cleared; the collected text stays until the item is
					// emitted.
					mTags[index].bTag = false;
					break;
				}
			}
		}

		// Drops the last "/name" segment, which relies on each end event pairing with an earlier
		// start, as SAX delivers for well-formed XML.
		mHierarchy = mHierarchy.substring(0, mHierarchy.lastIndexOf("/") );
	}

	@Override
	public void characters(char[] ch, int start, int length) {
		// Text goes to the active tag latest in the list, so a listed tag nested inside another
		// listed tag receives the text if it comes later in the list. SAX may split one text node
		// into several calls, and each chunk is appended.
		for(int index=mTags.length-1; index>=0; index--) {
			if(mTags[index].bTag == false) continue;
			if (mTags[index].name.equals("meta")) {
				// A comma is added only for the first chunk after a meta start, and only when meta
				// text already exists; "rock" then "pop" become "rock,pop".
				if (mNewMetaText && mTags[index].value != null && mTags[index].value.length() > 0)
					mTags[index].value += ",";
				mNewMetaText = false;
			}

			// A literal "&amp;" that reaches this point is turned into "&".
			mTags[index].value += (new String(ch, start, length).replace("&amp;", "&"));
			break;
		}
	}

	/**
	 * Stores each tag's non-empty text under its name, and each captured attribute under
	 * "tag.attr", such as "meta.id" (null if that attribute never appeared), only for tags started
	 * in this item.
	 */
	private void insertKeyTag() {
		ContentValues cValues = new ContentValues();
		for (int index = 0; index < mTags.length; index++) {
			if ( (mTags[index].value != null) && (mTags[index].value.length() > 0) ) {
				cValues.put(mTags[index].name, mTags[index].value);
			}

			if ( (mTags[index].attrs != null) && (mTags[index].values != null) ) {
				for (int attrIndex = 0; attrIndex < mTags[index].attrs.length; attrIndex++) {
					String name = mTags[index].name + "." +
					mTags[index].attrs[attrIndex];
					String value = null;
					if (mTags[index].values[attrIndex] != null)
						value = mTags[index].values[attrIndex].replace("&amp;", "&");
					cValues.put(name, value);
				}
			}

			mTags[index].bTag = false;
			mTags[index].value = "";
			mTags[index].values = null;
		}

		// Rows accumulate over the whole parse, and getValues returns this same list.
		mValuesArray.add(cValues);
	}

	//
	// Tag constants
	//

	// The top element for the XML document
	private static final String RESPONSE_TAG = "Response";
	private static final String RESPONSE_STATUS = "status";
	private static final String RESPONSE_CODE = "code";
	private static final String RESPONSE_MSG = "msg";
}
