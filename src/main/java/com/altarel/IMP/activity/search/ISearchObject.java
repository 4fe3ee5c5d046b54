/*
 * Defines one entry of the search result list: either a group heading (OBJECT_GROUP) whose
 * children are found by startSearch, or a child item (OBJECT_CHILD) that acts on onClick. The
 * search type string records which result section an entry belongs to. The loading, more and
 * header flags, together with the image URL, describe how the entry is drawn through getView.
 */
package com.altarel.IMP.activity.search;

import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

public interface ISearchObject {

    /**
     * Values for the object type. BingSearchObject passes OBJECT_GROUP for its section object and
     * OBJECT_CHILD for each result.
     */
    public final static int OBJECT_GROUP = 0;
    public final static int OBJECT_CHILD = 1;

    /**
     * Section labels. HEADER marks a heading entry, and BingSearchObject tags each of its web
     * results with SEARCH_TYPE_WEB.
     */
    public final static String SEARCH_TYPE_HEADER = "HEADER";
    public final static String SEARCH_TYPE_RECENT = "Recents";
    public final static String SEARCH_TYPE_WEB = "Web";
    public final static String SEARCH_TYPE_CHANNEL = "Channels";
    public final static String SEARCH_TYPE_STATION = "Stations";
    public final static String SEARCH_TYPE_SONG = "Songs";
    public final static String SEARCH_TYPE_ALBUM = "Albums";
    public final static String SEARCH_TYPE_ARTIST = "Artists";
    public final static String SEARCH_TYPE_VIDEO = "Videos";
    public final static String SEARCH_TYPE_MOVIE_TITLE = "Titles";
    public final static String SEARCH_TYPE_MOVIE_ACTOR = "Actors";
    public final static String SEARCH_TYPE_MORE = "More";
    public final static String SEARCH_TYPE_NO_RESULTS = "No Results";
    public final static String SEARCH_TYPE_UNKNOWN = "Unknown";

    public boolean isGroup();

    public int getCount();

    public String getTitle();

    public void setTitle(String title);

    public String getSearchType();

    public void setSearchType(String type);

    public int getObjectType();

    public void setObjectType(int objectType);

    public ISearchObject getChild(int position);

    public ArrayList<ISearchObject> getChildList();

    /**
     * In BingSearchObject this blocks on a network request and fills the child list.
     */
    public void startSearch(String keyWord);

    public View getView(View convertView, ViewGroup parent, boolean isGroup);

    public void stopSearch();

    /**
     * BingSearchObject starts a background lookup here and returns true.
     */
    public boolean onClick();

    public boolean isLoading();

    public void setLoading(boolean loading);

    public boolean isMore();

    public void setMore(boolean more);

    public boolean isHeader();

    public void setHeader(boolean header);

    public String getImageUrl();

    public void setImageUrl(String imageUrl);

}
