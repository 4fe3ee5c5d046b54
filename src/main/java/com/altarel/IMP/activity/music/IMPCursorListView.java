/*
 * Shows a scrolling list whose rows come from a database cursor that each subclass builds in
 * getAdapterCursor. The cursor is built on a background thread by CursorTask and handed back to
 * the UI thread, where init swaps it into the adapter and closes the previous one. Refreshing the
 * data repeats this, and destroyView closes the cursor and unregisters the context menu.
 * Long-pressing a row opens the shared song menu, and the chosen action is run against that row's
 * cursor data or id.
 */
package com.altarel.IMP.activity.music;

import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Message;
import android.provider.BaseColumns;
import android.provider.MediaStore.Audio.AudioColumns;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CursorAdapter;

import com.altarel.IMP.activity.core.ViewAnimatorChild;
import com.altarel.IMP.metadata.MetadataEditActivity;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;

/**
 * Manages a view state for a list.
 * 
 * The basis for views that use a cursor adapter. Handles cursor configuration and content.
 */
public abstract class IMPCursorListView extends IMPListView implements ViewAnimatorChild,
        ViewAnimatorChild.INotifyDataSetChanged, View.OnCreateContextMenuListener, AdapterView.OnItemClickListener
{
    /**
     * The cursor adapter that wraps content for this view.
     */
    protected CursorAdapter mAdapter;

    /**
     * Create the view.
     * 
     * @param context The parent activity.
     */
    public IMPCursorListView(MusicMainActivity context)
    {
        super(context);
    }

    /**
     * Gets the adapter.
     * 
     * @return The adapter.
     */
    @Override
    public CursorAdapter getAdapter()
    {
        return mAdapter;
    }

    /**
     * Initialize the view with a cursor that is set to the adapter.
     * 
     * @param c A cursor to assign to the content adapter.
     */
    public void init(Cursor c)
    {
        // CursorAdapter.changeCursor closes the cursor it replaces, so swapping in a new one does
        // not leak the old one.
        if (mAdapter != null)
        {
            mAdapter.changeCursor(c);
        }
        else if (c != null)
        {
            // With no adapter to own it, the new cursor is closed here so it is not left open.
            c.close();
        }
    }

    public void executeCursorTask()
    {
        new CursorTask().execute();
    }

    class CursorTask extends AsyncTask<Integer, Cursor, Integer>
    {
        @Override
        protected Integer doInBackground(Integer... params)
        {
            // Runs on the background thread, so the cursor query stays off the UI thread.
            Cursor cursor = getAdapterCursor();
            // Moves the cursor to the UI thread through onProgressUpdate; the task returns
            // nothing.
            publishProgress(cursor);
            return null;
        }

        @Override
        protected void onProgressUpdate(Cursor... cursor)
        {
            super.onProgressUpdate(cursor);
            final Cursor mCursor = cursor[0];
            // The Handler is created on the UI thread, where onProgressUpdate runs, so init runs
            // there too, on a later message-loop turn.
            Handler handler = new Handler()
            {
                @Override
                public void handleMessage(Message msg)
                {
                    super.handleMessage(msg);
                    init(mCursor);
                }
            };
            handler.sendEmptyMessage(0);
        }
    }

    /**
     * Create the cursor to be used by the adapter.
     * 
     * @return The cursor to be shown in the list.
     */
    public abstract Cursor getAdapterCursor();

    @Override
    public void notifyDataSetChanged()
    {
        if (mAdapter != null)
        {
            // The reload is asynchronous, so the adapter is notified with the old cursor and then
            // again when init swaps in the new one.
            executeCursorTask();
            mAdapter.notifyDataSetChanged();
        }
    }

    @Override
    public void destroyView()
    {
        if (mAdapter != null)
        {
            Cursor c = mAdapter.getCursor();
            if (c != null)
            {
                c.close();
            }
        }
        // Setting the list's adapter to null as well stops the list from reading the closed
        // cursor.
        mAdapter = null;
        setAdapter(mAdapter);
        mParentActivity.unregisterForContextMenu(this);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) menuInfo;
        createContextMenu(menu, mi.position);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        switch (item.getItemId())
        {
            case SONG_SHARE:
                // CursorAdapter.getItem returns the adapter's cursor moved to that row, so the
                // columns read next belong to the pressed song.
                Cursor c = (Cursor) getAdapter().getItem(mi.position);
                String mediaUri = c.getString(c.getColumnIndex(AudioColumns.DATA));
                IMPUtil.shareContent(mParentActivity, mediaUri, IMPUtil.AudioType);
                break;
            case SONG_PLAY:
                // mi.id is the row id the adapter reports, cast to int; the list starts playing at
                // index 0 of this one-track list.
                IMPUtil.playTracks(mParentActivity, new int[] { (int) mi.id }, 0);
                break;
            case SONG_ADD_TO_PLAYLIST:
                break;
            case SONG_EDIT_METADATA:
                // Opens the editor only if the premium check passes; otherwise nothing is started.
                if (IMPUtil.checkIsPremiumWithActivity(mParentActivity))
                {
                    Intent intent = new Intent(mParentActivity, MetadataEditActivity.class);
                    intent.putExtra(BaseColumns._ID, (int) mi.id);
                    mParentActivity.startActivity(intent);
                }
                break;
            case SONG_DELETE:
                long id = mi.id;

                c = (Cursor) getAdapter().getItem(mi.position);
                String trackTitle = c.getString(c.getColumnIndex(AudioColumns.TITLE));
                int[] trackIDs = { (int) id };
                IMPUtil.deleteTracks(mParentActivity, trackTitle, getResources().getString(
                        R.string.song_delete_confirmation), trackIDs);
        }
        // Returns false in every case, including after an action has run.
        return false;
    }
}
