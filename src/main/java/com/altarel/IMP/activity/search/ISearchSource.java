/*
 * Declares a search source that owns a titled, ordered list of ISearchObject groups, runs a
 * keyword search across them, and reports result changes to the listener set through
 * setDataChangedListener. Groups can be added at the end or at an index, and removed by index or
 * by object.
 */
package com.altarel.IMP.activity.search;

import java.util.ArrayList;

public interface ISearchSource {

    public final static String SEARCH_SOURCE_VIDEO = "Video";
    public final static String SEARCH_SOURCE_MUSIC = "Music";
    public final static String SEARCH_SOURCE_YOUTUBE = "YouTube";
    public final static String SEARCH_SOURCE_AMAZON = "Amazon";
    public final static String SEARCH_SOURCE_BLOCKBUSTER = "Blockbuster";
    public final static String SEARCH_SOURCE_SLACKER = "Slacker";
    public final static String SEARCH_SOURCE_UNKNOWN = "Unknown";

    /**
     * Callbacks for list changes. The two replaceData forms differ: one swaps an object for a list
     * of children, and the other takes a group and a child.
     */
    public interface OnDataSetChanged {
        void notifyDataSetChanged(String sourceType);

        void addData(ArrayList<ISearchObject> childList, ISearchObject sourceObject);

        void replaceData(ISearchObject toRemove, ArrayList<ISearchObject> childList);

        void removeData(ISearchObject dataToRemove);
        
        void replaceData(ISearchObject group, ISearchObject child);
    }

    void addGroup(ISearchObject searchObject);

    void startSearch(String keyWord);

    void stopSearch();

    String getTitle();

    void setTitle(String title);

    void clearGroups();

    void addGroup(int location, ISearchObject searchObject);

    void setDataChangedListener(OnDataSetChanged onDataSetChanged);

    ArrayList<ISearchObject> getGroups();

    /**
     * Removal works by position or by the group object itself, and each form returns a boolean.
     */
    boolean removeGroup(int location);

    boolean removeGroup(ISearchObject group);
}
