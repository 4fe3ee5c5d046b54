package com.altarel.IMP.activity.music;

import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.widget.AdapterView;
import android.widget.ListView;

import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.IMP.com.Constants;
import com.altarel.RealPlayer.R;

import java.util.Map;

/**
 * Manages a view state for a list.
 * 
 * A base list view state. Handles the shared list setup, context menus and the options menu.
 */
public abstract class IMPListView extends ListView implements ViewAnimatorChild, AdapterView.OnItemClickListener
{
    /**
     * Group clicked -> play all songs in group.
     */
    protected final static int GROUP_PLAY = Menu.FIRST;

    /**
     * Group clicked -> add all songs in group to a playlist.
     */
    protected final static int GROUP_ADD_TO_PLAYLIST = Menu.FIRST + 1;
    
    /**
     * Group clicked -> delete all songs in group.
     */
    protected final static int GROUP_DELETE = Menu.FIRST + 2;

    /**
     * Song clicked -> play song.
     */
    public final static int SONG_PLAY = 11;

    /**
     * Song clicked -> add song to a playlist.
     */
    public final static int SONG_ADD_TO_PLAYLIST = 12;
    
    /**
     * Song clicked -> delete song.
     */
    public final static int SONG_DELETE = 13;
    
    /**
     * Song clicked -> share song.
     */
    public final static int SONG_SHARE = 14;
    
    /**
     * Song clicked -> remove song from a playlist.
     */
    public final static int SONG_REMOVE_FROM_PLAYLIST = 15;

    /**
     * Song clicked -> bring up the Metadata edit form.
     */
    public final static int SONG_EDIT_METADATA = 16;

    /**
     * The menu resource to be used to create the options menu for this view.
     */
    protected int optionsMenuID = R.menu.music_default_menu;

    /**
     * Parent activity resource (makes context menu calls easier).
     */
    protected MusicMainActivity mParentActivity;

    /**
     * Create the view.
     * 
     * @param context
     *            The parent activity.
     */
    public IMPListView(MusicMainActivity context)
    {
        super(context);
        mParentActivity = context;
    }

    /**
     * Initialize the list settings, listeners and context menu registration.
     * 
     * @param sectionsMap
     *            Parameters for the view (not used here).
     */
    public void initView(Map<String, Object> sectionsMap)
    {
        // A zero (transparent) cache color hint lets the list background show through while
        // scrolling.
        setCacheColorHint(0);

        /**
         * Set a click listener for a list item.
         */
        setOnItemClickListener(this);

        /**
         * Set a context menu. mParentActivity forwards context item selections to the current view.
         */
        mParentActivity.registerForContextMenu(this);

        /**
         * Enable text filtering.
         */
        setTextFilterEnabled(true);

        /**
         * Enable fast scrolling.
         */
        setFastScrollEnabled(true);
    }

    /**
     * Subclasses choose the menu by setting optionsMenuID before the menu is created.
     */
    @Override
    public void onCreateOptionsMenu(MenuInflater inflater, Menu menu)
    {
        inflater.inflate(optionsMenuID, menu);
    }

    /**
     * Undoes the context menu registration made in initView.
     */
    @Override
    public void destroyView()
    {
        mParentActivity.unregisterForContextMenu(this);
    }

    /**
     * The title is set first. Play, add, delete and share are always added. Metadata editing is
     * added only when premium features are enabled.
     */
    protected void createContextMenu(ContextMenu menu, int cpos)
    {
        setContextMenuTitle(menu, cpos);
        menu.add(Menu.NONE, SONG_PLAY, Menu.NONE, R.string.play);
        menu.add(Menu.NONE, SONG_ADD_TO_PLAYLIST, Menu.NONE, R.string.add_to_playlist);
        menu.add(Menu.NONE, SONG_DELETE, Menu.NONE, R.string.delete);
        menu.add(Menu.NONE, SONG_SHARE, Menu.NONE, R.string.share);
       if(!Constants.DisablePremiumFeatures)
        menu.add(Menu.NONE, SONG_EDIT_METADATA, Menu.NONE, R.string.edit_metadata);
    }

    /**
     * Group ids start at Menu.FIRST (1–3) and song ids are 11–16. Keeping the ranges apart
     * prevents group and song actions from being confused.
     */
    protected void createGroupContextMenu(ContextMenu menu, int gpos)
    {
        setContextMenuTitle(menu, gpos);
        menu.add(Menu.NONE, GROUP_PLAY, Menu.NONE, R.string.play);
        menu.add(Menu.NONE, GROUP_ADD_TO_PLAYLIST, Menu.NONE, R.string.add_to_playlist);
        menu.add(Menu.NONE, GROUP_DELETE, Menu.NONE, R.string.delete);
    }

    /**
     * Subclasses supply the menu header for the row at pos.
     */
    protected abstract void setContextMenuTitle(ContextMenu menu, int pos);

    /**
     * Only playAll is consumed. Other items return false so the caller can handle them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean handled = false;
        switch (item.getItemId())
        {
            case R.id.playAll:
                playAll();
                handled = true;
                break;
        }
        return handled;
    }

    protected void playAll()
    {
        mParentActivity.playAllSongs();
    }
}
