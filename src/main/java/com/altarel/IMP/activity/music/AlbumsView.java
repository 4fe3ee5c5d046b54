/*
 * Lists albums with AlbumListAdapter, which reads DataStore album rows through cached column
 * indexes and reuses row views through ViewHolder tags. The adapter starts with no cursor;
 * changeCursor re-reads the column indexes before the base adapter takes a new cursor. Taps and
 * context-menu actions go through getAlbumAt, which moves the adapter's one cursor to the chosen
 * row, so each handler reads that row's columns straight after the call. displayName gives the
 * list, the menu title, the delete prompt and the intent extras the same fallback for a missing
 * album or artist name.
 */
package com.altarel.IMP.activity.music;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;

import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.RealPlayer.R;
import com.altarel.util.IMPUtil;

import java.util.Map;

/**
 * Lists albums with their artist, song count and art; a tap opens the album's tracks in
 * AlbumDetailsBrowser, the context menu plays, adds or deletes all of the album's tracks.
 */
public class AlbumsView extends IMPCursorListView
{
    private final String TAG = "RP-AlbumsView";
    /**
     * Static, so the default icon is shared by every adapter instance; the first AlbumListAdapter
     * built fills it, and later ones reuse it.
     */
    private static MediaUtils.FastBitmapDrawable sDefaultAlbumIcon = null;

    public AlbumsView( MusicMainActivity activity )
    {
        super( activity );
        initView( null );
    }

    @Override
    public void initView( Map< String, Object > params )
    {
        super.initView( params );
        // The empty from and to arrays map no columns automatically, because bindView fills every
        // row itself; the null cursor leaves the column indexes unset until changeCursor supplies
        // one.
        mAdapter = new AlbumListAdapter( this, R.layout.album_list_item, null, new String[] {}, new int[] {} );
        setAdapter( mAdapter );
        executeCursorTask();
    }

    @Override
    public void setTitleBar()
    {
        mParentActivity.setTitleBar( R.string.albums );
    }

    /** Columns: _id, album, album_art, artist, rp_count. */
    public Cursor getAdapterCursor()
    {
        return DataStore.getInstance( this.mParentActivity ).getAlbums();
    }

    static class AlbumListAdapter extends SimpleCursorAdapter
    {
        /**
         * Column positions in the current cursor. They are set only for a non-null cursor, so a
         * null cursor keeps the old values.
         */
        private int mAlbumIdx;
        private int mAlbumNameIdx;
        private int mArtistNameIdx;
        private int mNumOfTracksIdx;

        AlbumListAdapter( AlbumsView currentview, int layout, Cursor c, String[] from, int[] to )
        {
            super( currentview.mParentActivity, layout, c, from, to );
            // With the null cursor passed from initView this does nothing.
            getColumnIndices( c );
            // The default icon is decoded and scaled once and shared, as in AlbumBrowser2.
            if( sDefaultAlbumIcon == null )
            {
                Bitmap b = BitmapFactory.decodeResource( currentview.getResources(), R.drawable.missing_music );
                sDefaultAlbumIcon = new MediaUtils.FastBitmapDrawable( MediaUtils.getScaledBitmap( currentview.mParentActivity, b ) );
            }
        }

        private void getColumnIndices( Cursor cursor )
        {
            if( cursor != null )
            {
                // getColumnIndexOrThrow throws IllegalArgumentException when a column is missing,
                // so any cursor given to this adapter must carry these four columns.
                mAlbumIdx = cursor.getColumnIndexOrThrow( "_id" );
                mAlbumNameIdx = cursor.getColumnIndexOrThrow( "album" );
                mArtistNameIdx = cursor.getColumnIndexOrThrow( "artist" );
                mNumOfTracksIdx = cursor.getColumnIndexOrThrow( "rp_count" );
            }
        }

        static class ViewHolder
        {
            ImageView albumArt;
            TextView album;
            TextView artist;
            TextView numSongs;
        }

        @Override
        public View newView( Context context, Cursor cursor, ViewGroup parent )
        {
            // The holder saves the four findViewById lookups that each later bind of a recycled
            // row would otherwise repeat.
            View v = super.newView( context, cursor, parent );
            ViewHolder vh = new ViewHolder();
            vh.albumArt = ( ImageView ) v.findViewById( R.id.AlbumArtImageView );
            vh.album = ( TextView ) v.findViewById( R.id.AlbumTextView );
            vh.artist = ( TextView ) v.findViewById( R.id.ArtistTextView );
            vh.numSongs = ( TextView ) v.findViewById( R.id.NumSongsTextView );
            v.setTag( vh );
            return v;
        }

        @Override
        public void bindView( View view, Context context, Cursor cursor )
        {
            // The tag is set in newView, so this cast needs every bound view to have been created
            // by this adapter.
            ViewHolder vh = ( ViewHolder ) view.getTag();
            vh.album.setText( displayName( context, cursor.getString( mAlbumNameIdx ), R.string.unknown_album_name ) );
            vh.artist.setText( displayName( context, cursor.getString( mArtistNameIdx ), R.string.unknown_artist_name ) );

            // For example, 3 gives "3 " followed by the Nsongs string; 0 also takes the plural
            // form.
            int num = cursor.getInt( mNumOfTracksIdx );
            // Only a count of exactly 1 uses the singular word.
            vh.numSongs.setText( num + " " + context.getString( num == 1 ? R.string.song : R.string.Nsongs ) );

            MediaUtils.FastBitmapDrawable b = MediaUtils.getCachedArtwork( context, cursor.getInt( mAlbumIdx ), sDefaultAlbumIcon );
            // The null check keeps a row bindable when no drawable comes back; the image is then
            // cleared.
            vh.albumArt.setImageBitmap( b == null ? null : b.getBitmap() );
        }

        @Override
        public void changeCursor( Cursor cursor )
        {
            // The indexes are updated before the base swap so that rows bound during or after the
            // swap read the new cursor's column positions.
            getColumnIndices( cursor );
            super.changeCursor( cursor );
            notifyDataSetChanged();
        }
    }

    /**
     * A null name, or "<unknown>" in any letter case, is shown with the localized unknown name.
     */
    private static String displayName( Context context, String name, int unknownResId )
    {
        // For example "<Unknown>" and "<UNKNOWN>" both match; any other text, including blanks, is
        // shown as given.
        if( name == null || name.equalsIgnoreCase( "<unknown>" ) )
        {
            return context.getString( unknownResId );
        }
        return name;
    }

    private Cursor getAlbumAt( int pos )
    {
        // The base adapter's getItem moves its cursor to pos and returns it.
        return ( Cursor ) mAdapter.getItem( pos );
    }

    private int[] getAlbumTrackIDs( int pos )
    {
        Cursor c = getAlbumAt( pos );
        // The track IDs are looked up by the album's _id on each call, so the play, add and delete
        // actions each run their own query.
        return DataStore.getInstance( this.mParentActivity ).getAudioIDsByAlbumId( c.getInt( c.getColumnIndexOrThrow( "_id" ) ) );
    }

    @Override
    public void onItemClick( AdapterView< ? > parent, View view, int pos, long id )
    {
        Cursor c = getAlbumAt( pos );
        String album = displayName( mParentActivity, c.getString( c.getColumnIndexOrThrow( "album" ) ), R.string.unknown_album_name );
        String artist = displayName( mParentActivity, c.getString( c.getColumnIndexOrThrow( "artist" ) ), R.string.unknown_artist_name );

        // Records the albums list as the current playlist source before the track browser is
        // started.
        MediaUtils.currentPlaylist = MusicMediaViewer.ALBUMS;
        Intent intent = new Intent( mParentActivity, AlbumDetailsBrowser.class );
        intent.putExtra( TrackBrowser3.REQUEST_FOR_TRACKBROWSER, TrackBrowser3.ALBUM_REQUEST );
        intent.putExtra( MusicMediaViewer.TOP_STRING, getResources().getString( R.string.albums ) );
        intent.putExtra( MusicMediaViewer.TITLE_STRING, album );
        intent.putExtra( AlbumDetailsBrowser.ALBUM_NAME, album );
        intent.putExtra( AlbumDetailsBrowser.ARTIST_NAME, artist );
        // The album _id and the list position travel with the intent; the result returns under
        // ALBUM_REQUEST as the request code.
        intent.putExtra( TrackBrowser3.ALBUM_ID, c.getInt( c.getColumnIndexOrThrow( "_id" ) ) );
        intent.putExtra( MusicMediaViewer.POS_IN_LIST, pos );
        mParentActivity.startActivityForResult( intent, TrackBrowser3.ALBUM_REQUEST );
    }

    @Override
    public void onCreateContextMenu( ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo )
    {
        AdapterView.AdapterContextMenuInfo mi = ( AdapterView.AdapterContextMenuInfo ) menuInfo;
        createGroupContextMenu( menu, mi.position );
    }

    @Override
    protected void setContextMenuTitle( ContextMenu menu, final int pos )
    {
        Cursor c = getAlbumAt( pos );
        menu.setHeaderTitle( displayName( mParentActivity, c.getString( c.getColumnIndexOrThrow( "album" ) ), R.string.unknown_album_name ) );
    }

    @Override
    public boolean onContextItemSelected( MenuItem item )
    {
        AdapterView.AdapterContextMenuInfo mi = ( AdapterView.AdapterContextMenuInfo ) item.getMenuInfo();
        switch( item.getItemId() )
        {
            case GROUP_PLAY:
                // Index 0 starts playback at the first of the album's tracks.
                IMPUtil.playTracks( mParentActivity, getAlbumTrackIDs( mi.position ), 0 );
                return true;
            case GROUP_ADD_TO_PLAYLIST:
                new PlaylistAE( mParentActivity, getAlbumTrackIDs( mi.position ) ).showPlaylistDialog();
                return true;
            case GROUP_DELETE:
                // The name is read first; getAlbumTrackIDs then moves the cursor to the same
                // position, so both values come from one row.
                Cursor c = getAlbumAt( mi.position );
                IMPUtil.deleteTracks( mParentActivity,
                                      displayName( mParentActivity, c.getString( c.getColumnIndexOrThrow( "album" ) ), R.string.unknown_album_name ),
                                      getResources().getString( R.string.album_delete_confirmation ),
                                      getAlbumTrackIDs( mi.position ) );
                return true;
            default:
                // pass up the chain
                break;
        }
        // Item IDs other than the three group actions are left to the base class.
        return super.onContextItemSelected( item );
    }
}
