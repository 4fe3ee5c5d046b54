/*
 * Wraps MediaStore audio queries for tracks, artists and albums on external storage, each
 * returning a fixed set of columns held in a nested column class. The three query methods turn
 * blank selection and sort strings and empty argument arrays into null before calling
 * ContentResolver.query. queryAlbum and queryArtist build an id selection, read the first row,
 * close the cursor and fall back to empty strings when nothing matches. parseLike builds a LIKE
 * clause from search input, and queryThumbnail decodes album art, falling back to a drawable.
 */
package com.altarel.IMP.adapter.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;

import com.altarel.IMP.model.AlbumsModel;
import com.altarel.RealPlayer.R;

public class AudioStore {

	/**
	 * A whitespace-only selection such as "  " becomes null, so the provider returns every row. An
	 * empty selectionArgs array is sent as null. A blank sort order becomes null, which leaves row
	 * order to the provider.
	 */
	public static Cursor queryMusic(ContentResolver cResolver, String selection,
			String[] selectionArgs, String sortOrder) {
		String[] args = null;

		if (selection == null || (selection != null && selection.trim().equals(""))) {
			selection = null;
		}
		if (selectionArgs != null && selectionArgs.length >= 1) {
			args = selectionArgs;
		}
		if (sortOrder != null && (sortOrder.trim().equals(""))) {
			sortOrder = null;
		}
		return cResolver.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
				MusicColums.PROJECTION, selection, args, sortOrder);
	}

	public static class MusicColums {

		public final static String ID = MediaStore.Audio.Media._ID;

		public final static String DISPLAYNAME = MediaStore.Audio.Media.DISPLAY_NAME;
		
		public final static String SIZE = MediaStore.Audio.Media.SIZE;

		public final static String FILEPATH = MediaStore.Audio.Media.DATA;

		public final static String TITLE = MediaStore.Audio.Media.TITLE;

		public final static String TITLE_KEY = MediaStore.Audio.Media.TITLE_KEY;

		public final static String DURATION = MediaStore.Audio.Media.DURATION;

		public final static String COMPOSER = MediaStore.Audio.Media.COMPOSER;

		public final static String TYPE = MediaStore.Audio.Media.MIME_TYPE;

		public final static String IS_MUSIC = MediaStore.Audio.Media.IS_MUSIC;

		public final static String ALBUMID = MediaStore.Audio.Media.ALBUM_ID;

		public final static String ALBUM = MediaStore.Audio.Media.ALBUM;

		public final static String ARTIST = MediaStore.Audio.Media.ARTIST;

		public final static String ARTISTID = MediaStore.Audio.Media.ARTIST_ID;

		/**
		 * The order here sets each column's index in the returned cursor: ID is index 0 and
		 * FILEPATH is index 2.
		 */
		public final static String[] PROJECTION = new String[] { ID,DISPLAYNAME, FILEPATH, SIZE,
					TITLE, TITLE_KEY, DURATION, ALBUMID, ALBUM, ARTIST,
				ARTISTID, COMPOSER, TYPE, IS_MUSIC };

	}

	/**
	 * Applies the same blank-to-null rules as queryMusic, against the Artists table with
	 * ArtistColums.PROJECTION.
	 */
	public static Cursor queryArtists(ContentResolver cResolver, String selection,
			String[] selectionArgs, String sortOrder) {
		String[] args = null;

		if (selection == null || (selection != null && selection.trim().equals(""))) {
			selection = null;
		}
		if (selectionArgs != null && selectionArgs.length >= 1) {
			args = selectionArgs;
		}
		if (sortOrder != null && (sortOrder.trim().equals(""))) {
			sortOrder = null;
		}
		return cResolver.query(
				MediaStore.Audio.Artists.EXTERNAL_CONTENT_URI,
				ArtistColums.PROJECTION, selection, args, sortOrder);
	}

	public static class ArtistColums {

		public final static String ID = MediaStore.Audio.Artists._ID;

		public final static String ARTIST = MediaStore.Audio.Artists.ARTIST;

		public final static String NUMBER_OF_TRACKS = MediaStore.Audio.Artists.NUMBER_OF_TRACKS;

		public final static String[] PROJECTION = new String[] {ID,ARTIST, NUMBER_OF_TRACKS};
	}

	/**
	 * Applies the same blank-to-null rules as queryMusic, against the Albums table with
	 * AlbumColums.PROJECTION.
	 */
	public static Cursor queryAlbums(ContentResolver cResolver, String selection,
			String[] selectionArgs, String sortOrder) {
		String[] args = null;

		if (selection == null || (selection != null && selection.trim().equals(""))) {
			selection = null;
		}
		if (selectionArgs != null && selectionArgs.length >= 1) {
			args = selectionArgs;
		}
		if (sortOrder != null && (sortOrder.trim().equals(""))) {
			sortOrder = null;
		}
		return cResolver.query(MediaStore.Audio.Albums.EXTERNAL_CONTENT_URI,
				AlbumColums.PROJECTION, selection, args, sortOrder);
	}

	public static class AlbumColums {

		public final static String ID = MediaStore.Audio.Albums._ID;
		

	    public final static String ALBUM = MediaStore.Audio.Albums.ALBUM;

	    public final static String ALBUM_ART = MediaStore.Audio.Albums.ALBUM_ART;

	    public final static String ALBUM_ARTIST = MediaStore.Audio.Albums.ARTIST;

	    public final static String NUMBER_OF_SONGS = MediaStore.Audio.Albums.NUMBER_OF_SONGS;

	    public final static String[] PROJECTION = new String[] { ID, ALBUM, ALBUM_ART,
	            ALBUM_ARTIST, NUMBER_OF_SONGS };
	}

	/**
	 * If the path cannot be decoded, decodeFile returns null and the missing_music drawable is
	 * used instead. Any exception thrown while decoding also leads to that drawable.
	 */
	public static Bitmap queryThumbnail(Context context, String ablum_art) {
		Bitmap bmp;
		try {
			bmp = BitmapFactory.decodeFile(ablum_art);
			if (bmp == null) {
				bmp = BitmapFactory.decodeResource(context.getResources(),
						R.drawable.missing_music);
			}
		} catch (Exception e) {
			bmp = BitmapFactory.decodeResource(context.getResources(),
					R.drawable.missing_music);
		}

		return bmp;
	}

	public static class Thumbnails {
		public static final String IMAGE_ID = "image_id";

		public static final String ID = "_id";
	}
	
    /**
     * Returns a WHERE fragment that ORs one LIKE test per comma-separated term, after doubling
     * single quotes. Example: column "title" and query "it's,b" give "title like '%it''s%' or
     * title like '%b%'". Terms are not trimmed, so "a, b" keeps the leading space in the second
     * pattern. The query must not be null, because contains is called on it.
     */
    public static String parseLike(String column, String query) {
        
        // double every ' so it is escaped inside the SQL string literal
        if(query.contains("'")) {
            
            StringBuffer tmp = new StringBuffer();
            for(int i = 0; i < query.length(); i++) {
            
                char c = query.charAt(i);
                tmp.append(c);
                if(c == '\'') {
                    tmp.append(c);
                }
            }
    
            query = tmp.toString();
        }
        
        
        
        // check if the user searched more than one string
        StringBuffer parseAdd = new StringBuffer();
        // split drops trailing empty strings, so "a," gives one piece and reaches the else branch
        // with the comma kept: "title like '%a,%'".
        if (query.split(",").length > 1) {
            String[] tmp = query.split(",");
            for (int i = 0; i < tmp.length; i++) {
                parseAdd.append(column + " like '%");
                parseAdd.append(tmp[i]);
                parseAdd.append("%'");
                // " or " follows every term except the last.
                parseAdd.append((i == tmp.length - 1 ? "" : " or "));
            }
            
        } else {
            parseAdd.append(column + " like '%");
            parseAdd.append(query);
            parseAdd.append("%'");
        }

        return parseAdd.toString();
    }
    
    /**
     * Selects by "_id=<albumid>" and copies id, name, art path and artist from the first row.
     */
    public static AlbumsModel queryAlbum(Context context,ContentResolver cResolver, int albumid) {
    
        Cursor cursor = queryAlbums(cResolver,  
                AlbumColums.ID + "=" + albumid, null, null);

        AlbumsModel album = null;
    
        if (!cursor.isClosed()) {
    
            cursor.moveToFirst();
    
            // On an empty cursor, moveToFirst leaves the position equal to the count (0), so this
            // test fails when no album matches.
            if(cursor.getPosition() != cursor.getCount()) {
                album = new AlbumsModel();
                album.setId(cursor.getInt(cursor.getColumnIndex(MediaStore.Audio.Albums._ID)));
                album.setAlbum(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM)));
                album.setAlbumArt(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ALBUM_ART)));
                album.setAlbumArtist(cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Albums.ARTIST)));
            }
        }
    
        if(!cursor.isClosed())
            cursor.close();
        
        // With no match, callers get a model whose name, art and artist are "" rather than null,
        // and whose id is the model's default.
        if(album == null) {
            album = new AlbumsModel();
            album.setAlbum("");
            album.setAlbumArt("");
            album.setAlbumArtist("");
        }
        
        return album;
    }
    
    /**
     * Uses the same first-row pattern as queryAlbum and returns the artist name, or "" when no
     * artist has that id.
     */
    public static String queryArtist(ContentResolver cResolver,int artistid) {
        
        Cursor cursor = queryArtists(cResolver, 
                ArtistColums.ID + "=" + artistid, null, null);

        String artist = null;
    
        if (!cursor.isClosed()) {
    
            cursor.moveToFirst();
    
            if(cursor.getPosition() != cursor.getCount()) {
    
                artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.Artists.ARTIST));
            }
        }
    
        if(!cursor.isClosed())
            cursor.close();
        
        if(artist == null)
            artist = "";
        
        return artist;
    }

}
