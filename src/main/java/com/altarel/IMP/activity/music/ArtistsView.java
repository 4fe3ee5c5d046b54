/*
 * Lists artists with their album counts, read from DataStore.getAllArtists through a static
 * SimpleCursorAdapter whose rows are filled in bindView. The view and adapter share mArtistCursor:
 * getAdapterCursor and changeCursor set it, the adapter's getItem reads artist names from it, and
 * onDestroy closes it. Tapping an artist opens AlbumBrowser2 for that artist, while the group
 * context menu plays, adds to a playlist or deletes all of the artist's tracks, found by artist
 * id. onResume refreshes the list when a shared preference flags that the track set changed.
 */
package com.altarel.IMP.activity.music;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.MediaStore;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.activity.core.onDestroyListener;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;

import java.util.Map;

public class ArtistsView extends IMPCursorListView implements onDestroyListener
{
    protected static final int ALBUM_PLAY = 11;
    protected static final int ALBUM_ADD_TO_PLAYLIST = 12;
    protected static final int ALBUM_DELETE = 13;
    private static String UNKNOWN_STRING = "<unknown>";

    private Cursor mArtistCursor; // kept so it can be closed in onDestroy
    private final String TAG = "RP-ArtistsView";

    public ArtistsView( MusicMainActivity activity )
    {
        super( activity );
        initView( null );
    }

    public void onResume()
    {
        // The flag is cleared before notifying, so one change to the track set causes one refresh;
        // when the flag is false, resuming does nothing.
        boolean isDataSetChanged = IMPUtil.getPref( getContext(), "all_tracks_dataset_changed", false );
        if( isDataSetChanged )
        {
            IMPUtil.setPref( getContext(), "all_tracks_dataset_changed", false );
            notifyDataSetChanged();
        }
    }

    @Override
    public void initView( Map< String, Object > params )
    {
        super.initView( params );
        // Starts with no cursor and empty mappings; columns are resolved only once changeCursor
        // receives a cursor.
        mAdapter = new ArtistAlbumListAdapter( mParentActivity, this, R.layout.audio_text_list_item, null, new String[] {}, new int[] {} );
        setAdapter( mAdapter );
        executeCursorTask();
    }

    @Override
    public void setTitleBar()
    {
        mParentActivity.setTitleBar( R.string.artists );
    }

    /**
     * Unlike the song list, this cursor is not handed to the activity for managing; it is stored
     * in mArtistCursor and closed by onDestroy.
     */
    public Cursor getAdapterCursor()
    {
        mArtistCursor = DataStore.getInstance( this.mParentActivity ).getAllArtists();
        return mArtistCursor;
    }

    /**
     * Static nested adapter, so it reaches its view only through mArtistsView, which setView can
     * repoint.
     */
    static class ArtistAlbumListAdapter extends SimpleCursorAdapter
    {

        private int mAlbumCount;
        private int mArtistIdx;
        private int mArtistNamex;
        private Context mContext;
        private ArtistsView mArtistsView;
        private final String mUnknownArtist;

        ArtistAlbumListAdapter( Context context, ArtistsView currentview, int layout, Cursor cursor, String[] from, int[] to )
        {
            super( context, layout, cursor, from, to );
            mArtistsView = currentview;
            mContext = mArtistsView.mParentActivity;
            getColumnIndices( cursor );
            mUnknownArtist = mContext.getString( R.string.unknown_artist_name );
        }

        private void getColumnIndices( Cursor cursor )
        {
            if( cursor != null )
            {
                // The _id column serves as the artist id and the ARTIST column as the display
                // name.
                mArtistIdx = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media._ID );
                mArtistNamex = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.ARTIST );
                // The album count is read from fixed column index 2 rather than looked up by name,
                // so it depends on the column order of the getAllArtists cursor.
                mAlbumCount = 2;
            }
        }

        public void setView( ArtistsView newview )
        {
            mArtistsView = newview;
        }

        static class ViewHolder
        {
            TextView title;
            TextView line1;
        }

        @Override
        public View newView( Context context, Cursor cursor, ViewGroup parent )
        {
            View v = super.newView( context, cursor, parent );

            ViewHolder vh = new ViewHolder();
            vh.title = ( TextView ) v.findViewById( R.id.TitleTextView );
            vh.line1 = ( TextView ) v.findViewById( R.id.RightTextView );

            v.setTag( vh );
            return v;
        }

        /**
         * Returns 0 instead of reading a closed cursor; otherwise it moves the adapter's cursor to
         * the row and reads the id column as an int.
         */
        @Override
        public long getItemId( int position )
        {
            long itemId = 0;

            Cursor cursor = getCursor();
            if( !cursor.isClosed() )
            {
                cursor.moveToPosition( position );
                itemId = cursor.getInt( mArtistIdx );
            }

            return itemId;
        }

        /**
         * Returns the artist name as a String, not the row cursor that SimpleCursorAdapter
         * returns, so callers such as getArtistName cast to String; it reads
         * mArtistsView.mArtistCursor, which changeCursor keeps equal to the adapter's cursor.
         */
        @Override
        public Object getItem( int position )
        {
            mArtistsView.mArtistCursor.moveToPosition( position );
            return mArtistsView.mArtistCursor.getString( mArtistNamex );
        }

        @Override
        public void bindView( View view, Context context, Cursor cursor )
        {
            ViewHolder vh = ( ViewHolder ) view.getTag();

            String n = cursor.getString( mArtistNamex );
            String name = n;
            // Exact, case-sensitive match against "<unknown>"; that marker or null shows the
            // localized unknown-artist name.
            if( n == null || n.equals( UNKNOWN_STRING ) )
            {
                name = mUnknownArtist;
            }
            vh.title.setText( name );

            StringBuilder sb = new StringBuilder();
            int numalbums = cursor.getInt( mAlbumCount );
            sb.append( numalbums );
            sb.append( " " );
            // Zero and one take the singular label and any other count the plural; for example 3
            // gives "3 " followed by the plural string.
            if( numalbums == 0 || numalbums == 1 )
                sb.append( mArtistsView.mParentActivity.getResources().getString( R.string.album ) );
            else
                sb.append( mArtistsView.mParentActivity.getResources().getString( R.string.Nalbums ) );

            vh.line1.setText( sb.toString() );
        }

        @Override
        public void changeCursor( Cursor cursor )
        {
            // Publishes the new cursor to the view before resolving indices and swapping, so
            // getItem and onDestroy use the same cursor the adapter shows.
            mArtistsView.mArtistCursor = cursor;
            getColumnIndices( cursor );
            super.changeCursor( cursor );
            notifyDataSetChanged();
        }
    }

    @Override
    protected void setContextMenuTitle( ContextMenu menu, final int pos )
    {
    	// The header gets the same unknown-name substitution as the rows.
    	menu.setHeaderTitle( getArtistName(pos) );
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        AdapterView.AdapterContextMenuInfo mi = ( AdapterView.AdapterContextMenuInfo ) menuInfo;
        // Builds the shared group menu for the pressed row; its item ids are handled in
        // onContextItemSelected.
        createGroupContextMenu( menu, mi.position );
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        AdapterView.AdapterContextMenuInfo mi = ( AdapterView.AdapterContextMenuInfo ) item.getMenuInfo();
        // Each group action resolves the artist id from the pressed row and fetches all of that
        // artist's track ids from DataStore; play starts at index 0 of that array.
        switch( item.getItemId() )
        {
            case GROUP_PLAY:
                IMPUtil.playTracks( mParentActivity, getArtistTrackIDs(getArtistId(mi.position)), 0 );
                return true;
            case GROUP_ADD_TO_PLAYLIST:
                new PlaylistAE( mParentActivity, getArtistTrackIDs( getArtistId( mi.position ) ) ).showPlaylistDialog();
                return true;
            case GROUP_DELETE:
                IMPUtil.deleteTracks( mParentActivity,
                                      getArtistName( mi.position ),
                                      getResources().getString( R.string.artist_delete_confirmation ),
                                      getArtistTrackIDs( getArtistId( mi.position ) ) );
                return true;
            default:
                // pass up the chain
                break;
        }
        return super.onContextItemSelected( item );
    }

    /**
     * Name used for menu headers, delete prompts and the album browser; null or "<unknown>"
     * becomes the localized unknown-artist name.
     */
    private String getArtistName( int pos )
    {
        String n = ( String ) mAdapter.getItem( pos );
        String name = n;
        if( n == null || n.equals( UNKNOWN_STRING ) )
        {
            name = mParentActivity.getString( R.string.unknown_artist_name );
        }
        return name;
    }

    private int getArtistId( int pos )
    {
        // Narrows the adapter's long row id to the int ids used by DataStore and the intent extra.
        return ( int ) mAdapter.getItemId( pos );
    }

    private int[] getArtistTrackIDs( int artist_id )
    {
        return DataStore.getInstance( this.mParentActivity ).getAudioIDsByArtistID( artist_id );
    }

    @Override
    public void onItemClick( AdapterView< ? > l, View v, int position, long id )
    {
        String artist = getArtistName( position );
        int artistid = getArtistId( position );
        // Sends both the display name, which may be the localized unknown label, and the numeric
        // artist id from the cursor.
        Intent intent = new Intent( mParentActivity, AlbumBrowser2.class );
        intent.putExtra( "com.altarel.RealPlayer.AlbumBrowser2.artistString", artist );
        intent.putExtra( "com.altarel.RealPlayer.AlbumBrowser2.artistID", artistid );
        mParentActivity.startActivity( intent );
    }

    @Override
    public void onDestroy()
    {
        // Closes the cursor from getAdapterCursor or the last changeCursor call; it is null only
        // if no cursor was ever loaded.
        if( mArtistCursor != null )
        {
            mArtistCursor.close();
        }
    }
}
