/*
 * Lists genres with their song counts from DataStore.getAllGenres, reading the columns "genre" and
 * "rp_count". Genres are identified by name throughout: tapping a row opens TrackBrowser3 in genre
 * mode for that name, and the group context menu plays, adds to a playlist or deletes every track
 * getAudioIDsByGenre returns for it. The adapter's changeCursor keeps the view's mGenresCursor
 * pointing at the cursor it displays, and a null or "<unknown>" genre is shown as the localized
 * unknown-genre name.
 */
package com.altarel.IMP.activity.music;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;

import java.util.Map;

public class GenresView extends IMPCursorListView
{
    private final String TAG = "RP-GenresView";
    /**
     * Set by getAdapterCursor and by the adapter's changeCursor.
     */
    private Cursor mGenresCursor;

    public GenresView( MusicMainActivity activity )
    {
        super( activity );
        initView( null );
    }

    @Override
    public void initView( Map< String, Object > params )
    {
        super.initView( params );

        // Starts with no cursor; column indices are resolved once changeCursor is given one.
        mAdapter = new GenreListAdapter( this, R.layout.audio_text_list_item, null, new String[] {}, new int[] {} );
        setAdapter( mAdapter );
        executeCursorTask();
    }

    @Override
    public void setTitleBar()
    {
        mParentActivity.setTitleBar( R.string.genres );
    }

    public Cursor getAdapterCursor()
    {
        mGenresCursor = DataStore.getInstance( this.mParentActivity ).getAllGenres();
        return mGenresCursor;
    }

    static class GenreListAdapter extends SimpleCursorAdapter
    {
        private GenresView mGenresView;
        private int mGroupGenresIdx;
        private int mSongsCountIdx;

        GenreListAdapter( GenresView currentview, int layout, Cursor c, String[] from, int[] to )
        {
            super( currentview.mParentActivity, layout, c, from, to );
            mGenresView = currentview;
            getColumnIndices( c );
        }

        private void getColumnIndices( Cursor cursor )
        {
            if( cursor != null )
            {
                // Columns are found by name; getColumnIndexOrThrow throws if the genre cursor
                // lacks either one.
                mGroupGenresIdx = cursor.getColumnIndexOrThrow( "genre" );
                mSongsCountIdx = cursor.getColumnIndexOrThrow( "rp_count" );
            }
        }

        static class ViewHolder
        {
            TextView title;
            TextView count;
        }

        @Override
        public View newView( Context context, Cursor cursor, ViewGroup parent )
        {
            View v = super.newView( context, cursor, parent );
            ViewHolder vh = new ViewHolder();
            vh.title = ( TextView ) v.findViewById( R.id.TitleTextView );
            vh.count = ( TextView ) v.findViewById( R.id.RightTextView );
            v.setTag( vh );
            return v;
        }

        @Override
        public void bindView( View view, Context context, Cursor cursor )
        {
            ViewHolder vh = ( ViewHolder ) view.getTag();

            String n = cursor.getString( mGroupGenresIdx );
            String name = n;
            if( isUnknownGener( n ) )
            {
                name = mGenresView.getResources().getString( R.string.unknown_genre_name );
            }
            vh.title.setText( name );
            int songCount = cursor.getInt( mSongsCountIdx );

            StringBuilder sb = new StringBuilder();
            sb.append( songCount );
            sb.append( " " );
            // Zero and one take the singular label and any other count the plural; for example 12
            // gives "12 " followed by the plural string.
            if( ( songCount == 1 ) || ( songCount == 0 ) )
                sb.append( mGenresView.mParentActivity.getResources().getString( R.string.song ) );
            else
                sb.append( mGenresView.mParentActivity.getResources().getString( R.string.Nsongs ) );
            vh.count.setText( sb.toString() );
        }

        @Override
        public void changeCursor( Cursor cursor )
        {
            // Updates the view's reference first, then the indices, then swaps the cursor, so
            // every reader sees the new cursor's columns.
            mGenresView.mGenresCursor = cursor;
            getColumnIndices( cursor );
            super.changeCursor( cursor );
            notifyDataSetChanged();
        }
    }

    @Override
    public void onItemClick( AdapterView< ? > parent, View view, int pos, long id )
    {
        String genre = getGenreTitle( pos );

        Intent intent = new Intent( mParentActivity, TrackBrowser3.class );
        // The genre name is sent both as the title string and as "genre_name", together with the
        // row position, and the activity is started for a result with request code 3.
        intent.putExtra( TrackBrowser3.REQUEST_FOR_TRACKBROWSER, TrackBrowser3.GENRES_REQUEST );
        intent.putExtra( "com.altarel.RealPlayer.musicmedia.topString", getResources().getString( R.string.genres ) );
        intent.putExtra( "com.altarel.RealPlayer.musicmedia.titleString", genre );
        intent.putExtra( "genre_name", genre );
        intent.putExtra( "com.altarel.RealPlayer.musicmedia.posinlist", pos );
        mParentActivity.startActivityForResult( intent, 3 );
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        AdapterView.AdapterContextMenuInfo mi = ( AdapterView.AdapterContextMenuInfo ) menuInfo;
        createGroupContextMenu( menu, mi.position );
    }

    @Override
    protected void setContextMenuTitle( ContextMenu menu, final int position )
    {
        // getGenreTitle can return null; isUnknownGener runs first and maps null to the localized
        // name, so equals is never called on null, and an empty name becomes a single space before
        // the header is set.
        String genretitle = getGenreTitle( position );
        if( isUnknownGener( genretitle ) )
            genretitle = getResources().getString( R.string.unknown_genre_name );
        if( genretitle.equals( "" ) )
        {
            genretitle = " ";
        }
        menu.setHeaderTitle( genretitle );
    }

    /**
     * True only for null or the exact, case-sensitive "<unknown>" marker.
     */
    private static boolean isUnknownGener( String n )
    {
        boolean isUnknowGenre = false;
        if( n == null || n.equals( "<unknown>" ) )
        {
            isUnknowGenre = true;
        }
        return isUnknowGenre;
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        // Track ids are looked up by genre name, not id; delete receives the raw name from the
        // cursor, without the unknown-genre substitution the header uses.
        AdapterView.AdapterContextMenuInfo mi = ( AdapterView.AdapterContextMenuInfo ) item.getMenuInfo();
        String genre;
        switch( item.getItemId() )
        {
            case GROUP_PLAY:
                IMPUtil.playTracks( mParentActivity, getGenreTrackIDs( getGenreTitle( mi.position ) ), 0 );
                return true;
            case GROUP_ADD_TO_PLAYLIST:
                new PlaylistAE( mParentActivity, getGenreTrackIDs( getGenreTitle( mi.position ) ) ).showPlaylistDialog();
                return true;
            case GROUP_DELETE:
                genre = getGenreTitle( mi.position );
                IMPUtil.deleteTracks( mParentActivity,
                                      genre,
                                      getResources().getString( R.string.genre_delete_confirmation ),
                                      getGenreTrackIDs( getGenreTitle( mi.position ) ) );
                return true;
            default:
                // pass up the chain
                break;
        }
        return super.onContextItemSelected( item );
    }

    private String getGenreTitle( int pos )
    {
        String genre;
        // SimpleCursorAdapter's getItem returns the adapter's cursor moved to pos, so the name
        // comes from that row and the shared cursor is left positioned there.
        Cursor c = ( Cursor ) ( mAdapter.getItem( pos ) );
        genre = c.getString( c.getColumnIndex( "genre" ) );
        return genre;
    }

    private int[] getGenreTrackIDs( String genre )
    {
        return DataStore.getInstance( this.mParentActivity ).getAudioIDsByGenre( genre );
    }
}
