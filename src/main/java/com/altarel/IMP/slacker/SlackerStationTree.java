/*
 * Holds the Slacker station catalogue as categories of stations, split into ordinary categories
 * and those whose sid is in the special list given at construction. Acquire asks the
 * SlackerHttpClient for the tree as a flat list of ContentValues rows and walks them in order. A
 * row with Category.sid opens a new category, and a row with Station.name adds a station to the
 * most recently opened one. findCategory and isSpecialCategory query the result afterwards. A
 * nested SAX handler builds categories directly from station-tree XML and adds each to the
 * ordinary list.
 */
package com.altarel.IMP.slacker;

import android.content.ContentValues;
import android.text.Html;
import android.util.Log;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.helpers.DefaultHandler;

public class SlackerStationTree {
    private static String LOGTAG = "RP-SlackerClient";
    private SlackerHttpClient httpClient;
    /**
     * Matched case-insensitively against category sids; when null, no category counts as special.
     */
    private ArrayList<String> specialSids;
    public ArrayList<SlackerCategory> categories;
    public ArrayList<SlackerCategory> specialCategories;


    public static class SlackerStation {
        public String sid;
        public CharSequence name;
        public String icon;

        SlackerStation() {
            sid = null;
            name = null;
            icon = null;
        }

        SlackerStation(String newSid, CharSequence newName, String newIcon) {
            sid = newSid;
            name = newName;
            icon = newIcon;
        }
    }

    public static class SlackerCategory {
        public CharSequence name;
        public String sid;
        public ArrayList<SlackerStation> stations;

        SlackerCategory() {
            name = null;
            sid = null;
            stations = new ArrayList<SlackerStation>();
        }

        SlackerCategory(CharSequence newName, String newSid) {
            name = newName;
            sid = newSid;
            stations = new ArrayList<SlackerStation>();
        }
    }

    public SlackerStationTree(SlackerHttpClient HttpClient, ArrayList<String> SpecialStations) {
        // Save required components
        specialSids = SpecialStations;
        httpClient = HttpClient;
        categories = new ArrayList<SlackerCategory>(25);  // Initial capacity for the categories
        // Left null when no special list is given; Acquire only adds to it after isSpecialCategory
        // returns true, and that cannot happen with a null list.
        specialCategories = (SpecialStations == null) ? null : new ArrayList<SlackerCategory>(SpecialStations.size());
    }

    /**
     * Appends to the existing lists, so calling it twice duplicates categories. Rows must come in
     * order, with each category row before its stations; stations that come before any category
     * row are dropped because cat is still null.
     */
    public void Acquire() {
        // Fetch the whole station tree
        SlackerCategory cat = null;
        SlackerCategory customCat = null;
        SlackerHttpClient.RequestResult res = httpClient.getStationTree();
        if (res == null || res.values == null || res.values.size() <= 0) {
            Log.e(LOGTAG, "SLACKER: Could not acquire station trees.");
            return;
        }
        for (int i = 0; res.values != null && i < res.values.size(); i++) {
            ContentValues val = res.values.get(i);
            if (val.containsKey("Category.sid")) {
                String sid;
                sid = val.getAsString("Category.sid");
                // Start a new category
                cat = new SlackerCategory();
                // For example, with special list ["customstations"] the rows Category rock,
                // Station a, Category customstations, Station b (custom) give
                // categories=[rock:[a]] and specialCategories=[customstations:[]], because b is
                // custom and arrives after customCat is set.
                if ( isSpecialCategory(sid) ) {
                    specialCategories.add(cat);
                    // Unlike isSpecialCategory this match is case-sensitive, so a category becomes
                    // customCat only if it is listed as special and its sid is spelt exactly this
                    // way.
                    if (sid.equals("customstations")) {
                    	customCat = cat;
                    }
                }
                else {
                    categories.add(cat);
                }
                cat.name = val.getAsString("Category.name");
                cat.sid = sid;
                cat.stations = new ArrayList<SlackerStation>();
            }
            if (val.containsKey("Station.name")) {
            	SlackerStation station = new SlackerStation();
            	boolean isCustom = val.getAsBoolean("Station.custom");
                station.name = val.getAsString("Station.name");
                station.sid = val.getAsString("Station.sid");
                station.icon = val.getAsString("Station.icon");
                // Custom stations are skipped once the custom category exists
                if ( !isCustom || (customCat == null) ) {
                	if(cat != null){
                		cat.stations.add(station);
                	}
                }
            }
        }
    }

    /**
     * Searches only the ordinary categories, not specialCategories, using an exact case-sensitive
     * sid match; returns the first match or null.
     */
    public SlackerCategory findCategory(String sid) {
        for (SlackerCategory c : categories) {
            if (sid.compareTo(c.sid) == 0) {
                return c;
            }
        }
        return null;
    }

    /**
     * True when sid matches any entry of the special list, ignoring case; false when the list is
     * null or has no match.
     */
    public boolean isSpecialCategory(String sid) {
        boolean bIsSpecialCategory = false;

        if ( specialSids != null ) {
            for ( String s : specialSids) {
                if (s.equalsIgnoreCase(sid) ) {
                    bIsSpecialCategory = true;
                    break;
                }        
            }
        }

        return bIsSpecialCategory;
    }
    

    /**
     * SAX handler that builds categories from Category and Station elements. Each element name is
     * dispatched to the matching ElementMethods entry; other names only change the nesting depth.
     */
    private class StationTreeXmlHandler extends DefaultHandler {
        private int level = 0;
        private StringBuilder sb = new StringBuilder(20);

        /**
         * Callbacks for one element, selected by the localName that each subclass sets in its
         * constructor.
         */
        abstract private class ElementMethods {
            String localName;  // Name of the element at the start.
            public abstract void startElement(Attributes atts);
            public abstract void endElement();
        }

        /**
         * The category and station currently open. Both are cleared when their element ends, so a
         * start tag that finds one still set means unexpected nesting, which is only logged.
         */
        private SlackerCategory curCategory;
        private SlackerStation curStation;
        private ElementMethods methods[] = {
            new StationMethods(),
            new CategoryMethods(),
        };



        public void startDocument() {
            curCategory = null;
            curStation = null;
            level = 0;
            if (sb.length() > 0) {
                sb.delete(0, sb.length() - 1);
            }
        }

        public void startElement(String namespaceURI, String localName, String qName, Attributes atts) {
            if (Log.isLoggable(LOGTAG, Log.VERBOSE)) {
            	Log.v(LOGTAG, String.valueOf(level) + ":" + sb.toString() + localName);
            }
            // The name must match exactly, including case; the first matching entry handles the
            // element and the loop stops.
            for (ElementMethods m : methods) {
                if (localName.contentEquals(m.localName)) {
                    m.startElement(atts);
                    break;
                }
            }
            // sb gains one space per open element and loses one on close, giving the indent for
            // verbose logs.
            level++;
            sb.append(' ');
        }

        public void endElement(String namespaceURI, String localName, String qName) {
            for (ElementMethods m : methods) {
                if (localName.contentEquals(m.localName)) {
                    m.endElement();
                    break;
                }
            }
            level--;
            sb.delete(sb.length() - 1, sb.length());
        }

        private class CategoryMethods extends ElementMethods {
            CategoryMethods() {
                super();
                localName = "Category";
            }
            
            public void startElement(Attributes atts) {
                if (curCategory != null) {
                    Log.w(LOGTAG, "Category within category " + (curCategory.name == null ? "" : curCategory.name));
                }
                if (curStation != null) {
                    Log.w(LOGTAG, "Category within station " + (curCategory.name == null ? "" : curStation.name));
                }
                // A nested category replaces the outer one, and the outer one is then never added
                // to categories.
                curCategory = new SlackerCategory();
                curCategory.name = Html.fromHtml(getAttrString("name", atts));
                curCategory.sid = getAttrString("sid", atts);
            }

            public void endElement() {
                if (curCategory != null) {
                    // Parsed categories always go to the ordinary list; the special list plays no
                    // part here.
                    categories.add(curCategory);
                    curCategory = null;
                }
            }
        }

        private class StationMethods extends ElementMethods {
            StationMethods() {
                super();
                localName = "Station";
            }

            public void startElement(Attributes atts) {
                // Stations outside any category are logged and not stored.
                if (curCategory == null) {
                    Log.w(LOGTAG, "Station without category");
                } else {
                    if (curStation != null) {
                        Log.w(LOGTAG, "Station within station " + (curStation.name == null ? "" : curStation.name));
                    }
                    curStation = new SlackerStation();
                    curStation.sid = getAttrString("sid", atts);
                    curStation.name = Html.fromHtml(getAttrString("name", atts));
                    curStation.icon = getAttrString("icon", atts);
                }
            }

            public void endElement() {
                if (curStation != null) {
                    // A station is attached when its end tag arrives, so its category must still
                    // be open at that point.
                    if (curCategory != null) {
                        curCategory.stations.add(curStation);
                    }
                    curStation = null;
                }
            }
        }

        /**
         * Returns an empty string for a missing attribute, so Html.fromHtml is never given null
         * from here.
         */
        private String getAttrString(String attrName, Attributes atts) {
            String s;
            int i = atts.getIndex(attrName);
            if (i < 0) {
               Log.d(LOGTAG, "No " + attrName);
               s = "";
            } else {
               if (Log.isLoggable(LOGTAG, Log.VERBOSE)) {
            	   Log.v(LOGTAG, sb.toString() + atts.getValue(i));
               }
               s = atts.getValue(i);
            }
            return s;
        }

    }
}
