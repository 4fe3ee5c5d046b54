package com.altarel.IMP;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDiskIOException;
import android.database.sqlite.SQLiteFullException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import com.altarel.IMP.adapter.db.AudioStore;
import com.altarel.IMP.scanner.FileListItem;
import com.altarel.util.IMPUtil;
import com.altarel.util.Log;
import java.util.ArrayList;

public class DataStore extends RPMedia
{
	private SQLiteDatabase mDB = null;
	private static Context mContext = null;


	public synchronized FileListItem	doFindNextMedia(String szPath, String topDir, boolean isAllVideos, boolean cycle)
	{
		FileListItem file = null;

		if (mDB != null)
		{
			ArrayList<FileListItem> vItems = null;
			Cursor	c = null;
			int position = 0;
			int curPosition = 0;
			int nextPosition = 0;

			try
			{
				vItems = new ArrayList<FileListItem>();
				if(isAllVideos){
					c = mDB.rawQuery("select * from video_meta where mediaType != 'Directory' order by name asc",null);
				}
				else{
					c = mDB.rawQuery("select * from video_meta where mediaType != ? and topDir = ? order by name asc", new String[]{"Directory",topDir});
				}
				while(c.moveToNext()){
					position++;
					String temppath = c.getString(c.getColumnIndex("path"));
					if(szPath.equals(temppath)){
						curPosition = position;
					}
					FileListItem item = new FileListItem();
					item.setName(c.getString(c.getColumnIndex("name")));
					item.setPath(c.getString(c.getColumnIndex("path")));
					item.setFileType(c.getString(c.getColumnIndex("fileType")));
					item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
					item.setPlayTime(c.getInt(c.getColumnIndex("playtime")));
					item.setTotalTime(c.getInt(c.getColumnIndex("totaltime")));
					item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
					item.setTopDirName(c.getString(c.getColumnIndex("topDir")));

					vItems.add(item);
				}
				// curPosition is 1-based, so as a list index it already points at the next item
				nextPosition = curPosition + 1;
				if(nextPosition > vItems.size()){
					if(!cycle){
						return null;
					}
					else{
						nextPosition = 0;
					}
				}
				else{
					nextPosition = curPosition;
				}
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeCursor(c);
			}
			if(vItems.size() > 0){
				file = vItems.get(nextPosition);
			}
		}

		return file;
	}

	public synchronized FileListItem	doFindPrevMedia(String szPath, String topDir, boolean isAllVideos, boolean cycle)
	{
		FileListItem file = null;

		if (mDB != null)
		{
			ArrayList<FileListItem> vItems = null;
			Cursor	c = null;
			int position = 0;
			int curPosition = 0;
			int prePosition = 0;

			try
			{
				vItems = new ArrayList<FileListItem>();
				if(isAllVideos){
					c = mDB.rawQuery("select * from video_meta where mediaType != 'Directory' order by name asc",null);
				}
				else{
					c = mDB.rawQuery("select * from video_meta where mediaType != ? and topDir = ? order by name asc", new String[]{"Directory",topDir});
				}
				while(c.moveToNext()){
					position++;
					String temppath = c.getString(c.getColumnIndex("path"));
					if(szPath.equals(temppath)){
						curPosition = position;
					}
					FileListItem item = new FileListItem();
					item.setName(c.getString(c.getColumnIndex("name")));
					item.setPath(c.getString(c.getColumnIndex("path")));
					item.setFileType(c.getString(c.getColumnIndex("fileType")));
					item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
					item.setPlayTime(c.getInt(c.getColumnIndex("playtime")));
					item.setTotalTime(c.getInt(c.getColumnIndex("totaltime")));
					item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
					item.setTopDirName(c.getString(c.getColumnIndex("topDir")));

					vItems.add(item);
				}
				if(curPosition <=1){
					if(!cycle){
						return null;
					}
					else{
						prePosition = vItems.size()-1;
					}
				}
				else{
					prePosition = curPosition - 2;
				}
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeCursor(c);
			}
			if(vItems.size() > 0){
				file = vItems.get(prePosition);
			}
		}

		return file;
	}

	public synchronized String getThumbnailByPath(String szPath)
	{
		String thumbnail = null;

		if (mDB != null)
		{
			Cursor	c = null;

			try
			{
				String sql = "select * from  video_playlist where path = ?";

				c = mDB.rawQuery(sql, new String[]{ szPath });

				if (c.moveToFirst())
				{
					thumbnail = c.getString(c.getColumnIndex("thumbnail"));
					if(thumbnail==null ){
						return null;
					}
					else if("".equals(thumbnail)){
						return thumbnail;
					}
				}
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeCursor(c);
			}
		}

		return thumbnail;
	}

	public synchronized void saveThumbnailToPlaylist(String szPath, String szThumbnail)
	{
		if (mDB != null)
		{
			try
			{
				beginTransaction();
				mDB.execSQL("insert into video_playlist (path,thumbnail) values(?,?)", (new Object[]{ szPath, szThumbnail }));
				setTransactionSuccessful();
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				endTransaction();
			}
		}
	}
	public synchronized void doUpdateThumbnailInPlaylist(String szPath, String szThumbnail)
	{
		if (mDB != null)
		{
			try
			{
				beginTransaction();
				mDB.execSQL("update video_playlist set thumbnail = ? where path = ?", new String[]{ szThumbnail,szPath });
				setTransactionSuccessful();
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				endTransaction();
			}
		}
	}


	public ArrayList<FileListItem> getSearchFileListItem(String str){
		ArrayList<FileListItem> vItems = null;
		if (mDB != null)
		{
			Cursor	c = null;

			try
			{
				vItems = new ArrayList<FileListItem>();
				String where = " and fileType != 'Directory' COLLATE NOCASE";
				String sql = "select * from  video_meta where name " + videoSearchLike(str) + where;
				c = mDB.rawQuery(sql, null);

				while(c.moveToNext()){
					FileListItem item = new FileListItem();
					item.setName(c.getString(c.getColumnIndex("name")));
					item.setPath(c.getString(c.getColumnIndex("path")));
					item.setMediaType(c.getString(c.getColumnIndex("mediaType")));
					item.setFileType(c.getString(c.getColumnIndex("fileType")));
					item.setParentPath(c.getString(c.getColumnIndex("parent")));
					item.setMediaCount(c.getInt(c.getColumnIndex("mediaCount")));
					item.setCantPlay( (c.getInt(c.getColumnIndex("cantPlay"))==0) ? false:true );
					item.setFileSize(c.getLong(c.getColumnIndex("fileSize")));
					vItems.add(item);
				}
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeCursor(c);
			}
		}
		return vItems;
	}
	public synchronized int	 doUpdatePlayTime(FileListItem item, int nPlayTime)
	{
		int result = 1;

		if (mDB != null)
		{
			try
			{
				beginTransaction();
				mDB.execSQL("update video_meta set playtime = ? where path = ?",new String[]{nPlayTime+"",item.getPath()});
				setTransactionSuccessful();
				result = 1;
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				result = -1;
			}
			catch (SQLiteFullException diskFullE)
			{
				result = -2;
			}
			catch (Exception e)
			{
				result = -3;
				e.printStackTrace();
			}
			finally
			{
				endTransaction();
			}
		}

		return result;

	}
	public synchronized int getPlayTime(String szPath)
	{
		int duration = 0;
		if (mDB != null)
		{
			Cursor	c = null;
			try
			{

				String sql = "SELECT playtime FROM video_meta WHERE path = ?";

				c= mDB.rawQuery(sql,new String[]{szPath});
				if(c.moveToFirst())
				{
					duration = c.getInt(c.getColumnIndex("playtime"));
					return duration;
				}
			}
			catch (SQLiteDiskIOException diskIOE)
			{
				IMPUtil.diskIOAlert(mContext);
			}
			catch (SQLiteFullException diskFullE)
			{
				IMPUtil.diskFullAlert(mContext);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			finally
			{
				closeCursor(c);
			}
		}
		return duration;

	}
	private String videoSearchLike(String key)
	{
		int i;
		//check ' character
		if( key.contains("'") )
		{
			StringBuffer tmp = new StringBuffer();
			for(i =0; i<key.length() ; i++)
			{
				char c = key.charAt(i);
				tmp.append(c);
				if( c == '\'')
				{
					tmp.append(c);
				}
			}
			key = tmp.toString();
		}

		StringBuffer parseAdd = new StringBuffer();
		if( key.split(",").length > 1 )//seperate multiple search with ','
		{
			String key_splits[] = key.split(",");
			for( i = 0 ; i < key_splits.length ; i++ )
			{
				parseAdd.append(" like '%");
				parseAdd.append(key_splits[i]);
				parseAdd.append("%'");

				parseAdd.append( ( i == key_splits.length - 1 ) ? "" : " or " );
			}
		}
		else
		{
			parseAdd.append(" like '%");
			parseAdd.append(key);
			parseAdd.append("%'");
		}
		return parseAdd.toString();
	}

	private void closeCursor(Cursor c)
	{
		if (c != null && !c.isClosed())
		{
			try
			{
				c.close();
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
		}
	}

	public Cursor searchAudioByArtist(String key)
	{
		String sql = "SELECT * FROM audio_artist WHERE "
						+ AudioStore.parseLike(MediaStore.Audio.AlbumColumns.ARTIST, key)
						+ " ORDER BY " + MediaStore.Audio.AlbumColumns.ARTIST;

		return mDB.rawQuery(sql, null);
	}

	public Cursor searchAudioByAlbum(String key)
	{		
		String sql = "SELECT audio_album._id , album , album_art , " +
					 "( SELECT artist FROM audio_artist , audio_artist_map WHERE audio_album._id = audio_artist_map.album_id AND audio_artist_map.artist_id = audio_artist._id) " +
					 "AS artist , " +
					 "(SELECT COUNT(*) FROM audio_meta , audio_artist WHERE audio_album._id = audio_meta.album_id AND audio_meta.artist_id = audio_artist._id) AS rp_count " +
					 "FROM audio_album WHERE " + AudioStore.parseLike("album", key) + " ORDER BY " + "album";
		
		return mDB.rawQuery(sql, null);
	}
	
	public Cursor searchAudioBySongTitle(String key)
	{	
		String sql	= "SELECT audio_meta._id , title , duration , " +
					  "audio_artist" + "." + "artist";
		sql += " FROM " + "audio_meta" + "," + "audio_artist";
		sql += " WHERE " + "audio_meta" + "." + "artist_id";
		sql += " = " + "audio_artist" + "." + "_id";
		sql += " AND " + AudioStore.parseLike("title", key);
		sql += " ORDER BY " + "title";
		
		return mDB.rawQuery(sql, null);
	}

	private Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy)
	{
		return query(table, columns, selection, selectionArgs, groupBy, having, orderBy, null);
	}
	
	private Cursor query(String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
	{
		return query(false, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
	}

	private Cursor query(boolean distinct, String table, String[] columns, String selection, String[] selectionArgs, String groupBy, String having, String orderBy, String limit)
	{
		Cursor	cursor = null;

		try
		{
			cursor = mDB.query(distinct, table, columns, selection, selectionArgs, groupBy, having, orderBy, limit);
		}
		catch (Exception e){}

		return cursor;
	}
	
	private void beginTransaction()
	{
		try
		{
			mDB.beginTransaction();
		}
		catch (Exception e)
		{
			Log.e("RP-DataStore", "Exception beginTransaction() : " + e.getMessage());
		}
	}
	
	private void setTransactionSuccessful()
	{
		try
		{
			if (mDB.inTransaction())
			{
				mDB.setTransactionSuccessful();
			}
		}
		catch (Exception e)
		{
			Log.e("RP-DataStore", "Exception setTransactionSuccessful() : " + e.getMessage());
		}
	}
	
	private void endTransaction()
	{
		try
		{
			if (mDB.inTransaction())
			{
				mDB.endTransaction();
			}
		}
		catch (Exception e)
		{
			Log.e("RP-DataStore", "Exception endTransaction() : " + e.getMessage());
		}
	}
	
	private long insertOrThrow(String table, String nullColumnHack, ContentValues values)
	{
		try
		{
			return mDB.insertOrThrow(table, nullColumnHack, values);
		}
		catch (SQLiteDiskIOException diskIOE)
		{
			IMPUtil.diskIOAlert(mContext);
		}
		catch (SQLiteFullException diskFullE)
		{
			IMPUtil.diskFullAlert(mContext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return -1;
	}

	private void delete(String table, String whereClause, String[] whereArgs)
	{
		try
		{
			mDB.delete(table, whereClause, whereArgs);
		}
		catch (SQLiteDiskIOException diskIOE)
		{
			IMPUtil.diskIOAlert(mContext);
		}
		catch (SQLiteFullException diskFullE)
		{
			IMPUtil.diskFullAlert(mContext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	private int update(String table, ContentValues values, String whereClause, String[] whereArgs)
	{
		try
		{
			return mDB.update(table, values, whereClause, whereArgs);
		}
		catch (SQLiteDiskIOException diskIOE)
		{
			IMPUtil.diskIOAlert(mContext);
		}
		catch (SQLiteFullException diskFullE)
		{
			IMPUtil.diskFullAlert(mContext);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}

		return -1;
	}
	
	/**
	 * Get the provider id for media file by media path
	 * @param context The context
	 * @param path The path for media
	 * @return The id for media, or -1 if not found
	 */
	public int getProviderIdByMediaPath(Context context, String path) {
		     ContentResolver cr = context.getContentResolver();
		     Cursor cursor = cr.query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
		                             new String[] {MediaStore.Audio.Media._ID},
		                             MediaStore.Audio.Media.DATA + "=?",
		                             new String[]{path}, null);
		     if (cursor.moveToFirst()) {
		             int id = cursor.getInt(0);
		             cursor.close();
		             return id;
		     }
		     cursor.close();
		     return -1;
	}
	
	static class VideoThumbGenHelper {
        static Bitmap generateVideoThumb(ContentResolver contentResolver, long id) {
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inSampleSize = 1;
                Bitmap videoThumbnail = MediaStore.Video.Thumbnails.getThumbnail(contentResolver, id,
                                MediaStore.Video.Thumbnails.MICRO_KIND, options);
                return videoThumbnail;
        }
        
	}
}
