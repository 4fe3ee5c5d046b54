/*
 * Shows every audio track in a fast-scrolling, text-filterable list whose rows give title, "artist
 * - album" and duration. The view builds its adapter with no cursor and then calls
 * executeCursorTask; getAdapterCursor queries the tracks from DataStore, and the adapter's
 * changeCursor swaps a cursor in, resolves its column indices and rebuilds the alphabet indexer.
 * The view and its inner adapter share mTrackCursor: getAdapterCursor and changeCursor write it,
 * and onItemClick reads it. Tapping a row queues the tracks and opens NowPlaying, and the context
 * menu can add a single song to a playlist.
 */
package com.altarel.IMP.activity.music;

import android.content.Context;
import android.content.Intent;
import android.database.CharArrayBuffer;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AlphabetIndexer;
import android.widget.SectionIndexer;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.RealPlayer.R;

import java.util.Map;

public class AllSongsView extends IMPCursorListView
{
    private static final String TAG = "RP-AllSongsView";
    /**
     * Holds the cursor from getAdapterCursor or the last changeCursor call; it is null until one
     * of those assigns it.
     */
    private Cursor mTrackCursor;
    private DataStore mDataStore;

    public AllSongsView( MusicMainActivity activity )
    {
        super( activity );
        mDataStore = DataStore.getInstance( activity.getApplicationContext() );
        initView( null );
    }

    @Override
    public void setTitleBar()
    {
        mParentActivity.setTitleBar( R.string.songs );
    }

    @Override
    public void initView( Map< String, Object > params )
    {
        super.initView( params );

        //intialize the track adapter
        mAdapter = new TrackListAdapter( this, R.layout.song_list_item, null, new String[] {}, new int[] {} );
        setAdapter( mAdapter );
        executeCursorTask();
        setTextFilterEnabled( true );
        // Fast scroll asks the adapter, as a SectionIndexer, for sections; getSections returns an
        // empty array while no cursor is loaded.
        setFastScrollEnabled( true );
    }

    /**
     * Queries every track and registers the cursor with the parent activity, so the activity's
     * lifecycle takes over deactivating, requerying and closing it; the cursor is also kept in
     * mTrackCursor for onItemClick.
     */
    public Cursor getAdapterCursor()
    {
        mTrackCursor = mDataStore.getAllAudios();
        mParentActivity.startManagingCursor( mTrackCursor );
        return mTrackCursor;
    }

    public void onItemClick( AdapterView< ? > l, View v, int position, long id )
    {
        // Needs mTrackCursor to be assigned already; with zero tracks there is nothing to play, so
        // the click is ignored.
        if( mTrackCursor.getCount() == 0 )
        {
            return;
        }

        int list[] = null;
        // play all tracks, starting at the selected one
        Cursor c = ( Cursor ) mAdapter.getItem( position );
        // The cursor is moved to the position by getItem.
        int curid = c.getInt( c.getColumnIndex( "_id" ) );

        // The whole cursor becomes the play queue, getPositionByID looks up where the tapped
        // track's id sits in that array, and playAll starts from that position.
        list = MediaUtils.getCurrentPlaylistFromCursor( c );
        int trackpos = MediaUtils.getPositionByID( list, curid );
        // NowPlaying opens only when playAll reports success, and the intent carries a boolean
        // extra set to true.
        if( MediaUtils.playAll( mParentActivity, list, trackpos ) )
        {
            Intent intent = new Intent( mParentActivity, NowPlaying.class );
            intent.putExtra( "com.altarel.RealPlayer", true );
            mParentActivity.startActivity( intent );
        }
    }

    @Override
    protected void setContextMenuTitle( ContextMenu menu, final int cpos )
    {
        Cursor c = ( Cursor ) mAdapter.getItem( cpos );
        StringBuffer sb = new StringBuffer( c.getString( c.getColumnIndex( "title" ) ) );
        sb.append( " - " );
        sb.append( c.getString( c.getColumnIndex( "artist" ) ) );
        menu.setHeaderTitle( sb.toString() );
    }

    public boolean onContextItemSelected( MenuItem item )
    {
        // Add-to-playlist opens the playlist dialog with a one-element array holding this song's
        // id; every other item goes to the superclass handler.
        switch( item.getItemId() )
        {
            case SONG_ADD_TO_PLAYLIST:
                new PlaylistAE( mParentActivity, new int[] { getSongId( item ) } ).showPlaylistDialog();
                return true;
            default:
                // pass up the chain
                break;
        }
        return super.onContextItemSelected( item );
    }

    /**
     * Reads the song id for the row the context menu was opened on; getItem moves the adapter's
     * cursor to that row before the _id column is read.
     */
    private int getSongId( MenuItem item )
    {
        AdapterView.AdapterContextMenuInfo mi = ( AdapterView.AdapterContextMenuInfo ) item.getMenuInfo();
        Cursor c = ( Cursor ) getAdapter().getItem( mi.position );
        return c.getInt( c.getColumnIndex( "_id" ) );
    }

    /**
     * Inner, non-static adapter, so its field initializers can call getResources() on the
     * enclosing AllSongsView; it also acts as the SectionIndexer that lets the fast scroller jump
     * by title initial.
     */
    class TrackListAdapter extends SimpleCursorAdapter implements SectionIndexer
    {
        /**
         * Indices cached by getColumnIndices; they keep the values from the last non-null cursor
         * and are 0 before any cursor arrives.
         */
        int mTitleIdx;
        int mArtistIdx;
        int mAlbumIdx;
        int mDurationIdx;
        int mAudioIdIdx;

        /**
         * Artist or album values that equal this string, ignoring case, are replaced in bindView
         * by the localized unknown-artist or unknown-album names.
         */
        String UNKNOWN_STRING = getResources().getString( R.string.unknown );
        final String mUnknownArtist = getResources().getString( R.string.unknown_artist_name );
        final String mUnknownAlbum = getResources().getString( R.string.unknown_album_name );

        private AllSongsView mAllSongsView = null;

        private String mAlphabet;

        SectionIndexer mIndexer;

        TrackListAdapter( AllSongsView currentview, int layout, Cursor cursor, String[] from, int[] to )
        {
            super( currentview.mParentActivity, layout, cursor, from, to );
            mAllSongsView = currentview;

            getColumnIndices( cursor );

            // The alphabet must be loaded before getNewIndexer runs, since the AlphabetIndexer is
            // built with it.
            mAlphabet = currentview.mParentActivity.getResources().getString( R.string.alphabet );

            mIndexer = getNewIndexer( cursor );
        }

        /**
         * Repoints the back reference whose mTrackCursor changeCursor keeps up to date.
         */
        public void setActivity( AllSongsView newview )
        {
            mAllSongsView = newview;
        }

        private void getColumnIndices( Cursor cursor )
        {
            if( cursor != null )
            {
                mTitleIdx = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.TITLE );
                mArtistIdx = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.ARTIST );
                mAlbumIdx = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.ALBUM );
                mDurationIdx = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media.DURATION );
                mAudioIdIdx = cursor.getColumnIndexOrThrow( MediaStore.Audio.Media._ID );
            }
        }

        /**
         * Per-row cache of the child views, stored as the row's tag in newView so bindView does
         * not search the view tree on every bind; buffer1 receives the title's characters without
         * creating a String.
         */
        class ViewHolder
        {
            TextView title;
            TextView artistAlbum;
            TextView duration;
            CharArrayBuffer buffer1;
            char[] buffer2;
        }

        @Override
        public View newView( Context context, Cursor cursor, ViewGroup parent )
        {
            View v = super.newView( context, cursor, parent );

            ViewHolder vh = new ViewHolder();
            vh.title = ( TextView ) v.findViewById( R.id.TitleTextView );
            vh.artistAlbum = ( TextView ) v.findViewById( R.id.ArtistAlbumTextView );
            vh.duration = ( TextView ) v.findViewById( R.id.DurationTextView );
            vh.buffer1 = new CharArrayBuffer( 100 );
            vh.buffer2 = new char[ 200 ];
            v.setTag( vh );

            return v;
        }

        @Override
        public void bindView( View view, Context context, Cursor cursor )
        {
            ViewHolder vh = ( ViewHolder ) view.getTag();

            // Only the first sizeCopied characters of buffer1.data belong to this title, so
            // setText takes that length instead of the whole array.
            cursor.copyStringToBuffer( mTitleIdx, vh.buffer1 );
            vh.title.setText( vh.buffer1.data, 0, vh.buffer1.sizeCopied );

            long durationms = cursor.getLong( mDurationIdx );
            // A zero duration shows as blank text rather than a formatted time.
            if( durationms == 0 )
            {
                vh.duration.setText( "" );
            }
            else
            {
                vh.duration.setText( MediaUtils.formatTime( durationms ) );
            }

            // Null or unknown-matching artist and album fall back to localized names; for example
            // a null artist with album "Live" produces the unknown-artist string, then " - Live".
            String name = cursor.getString( mArtistIdx );
            if( name == null || name.equalsIgnoreCase( UNKNOWN_STRING ) )
            {
                name = mUnknownArtist;
            }

            String album = cursor.getString( mAlbumIdx );
            if( album == null || album.equalsIgnoreCase( UNKNOWN_STRING ) )
            {
                album = mUnknownAlbum;
            }
            StringBuilder sb = new StringBuilder();
            sb.append( name );
            sb.append( " - " );
            sb.append( album );
            vh.artistAlbum.setText( sb.toString() );
        }

        @Override
        public void changeCursor( Cursor cursor )
        {
            // Order matters: the view's cursor reference and the column indices are updated before
            // super.changeCursor swaps the cursor, so a bind against the new cursor uses its
            // columns; the indexer is rebuilt afterwards over the new cursor. A null cursor keeps
            // the old indices and leaves the indexer null.
            mAllSongsView.mTrackCursor = cursor;
            getColumnIndices( cursor );
            super.changeCursor( cursor );
            mIndexer = getNewIndexer( cursor );
            notifyDataSetChanged();
        }

        // Builds an alphabet indexer over the title column, or null without a cursor.
        private SectionIndexer getNewIndexer( Cursor cursor )
        {
            SectionIndexer si;
            if( cursor == null )
            {
                si = null;
            }
            else
            {
                // Sections are the characters of mAlphabet, and AlphabetIndexer finds each
                // section's first row by comparing titles, so jumps only land correctly when the
                // cursor is sorted by title.
                int idx = cursor.getColumnIndex( MediaStore.Audio.Media.TITLE );
                si = new AlphabetIndexer( cursor, idx, mAlphabet );
            }
            return si;
        }

        @Override
        public Object[] getSections()
        {
            Object[] result;
            // Without an indexer an empty array is returned instead of null, as the log message's
            // 3.0 fast-scroll workaround describes.
            if( mIndexer != null )
            {
                result = mIndexer.getSections();
            }
            else
            {
                Log.w( TAG,
                        "SectionIndexer, returning new String to work around 3.0 setFastScrollEnabled bug." );
                result = new String[ 0 ];
            }
            return result;
        }

        @Override
        public int getPositionForSection( int section )
        {
            // With no cursor loaded, every section maps to row 0.
            return mIndexer == null ? 0 : mIndexer.getPositionForSection( section );
        }

        @Override
        public int getSectionForPosition( int position )
        {
            return 0;
        }
    }
}
