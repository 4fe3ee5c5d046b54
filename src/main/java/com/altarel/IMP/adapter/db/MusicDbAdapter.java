/*
 * Loads every row of the device audio store into song models. querySongs calls query with no
 * condition, arguments or sort. query walks the cursor from AudioStore.queryMusic and fills one
 * SongsModel per row, fetching its album through queryAlbum and its artist through queryArtist.
 * The list field keeps the most recent result between calls.
 */
package com.altarel.IMP.adapter.db;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import com.altarel.IMP.model.SongsModel;

import java.util.ArrayList;
import java.util.List;

/**
 * prepare all songs data
 *
 */
public class MusicDbAdapter extends AudioStore {
	
	private Context context;
	private ContentResolver cResolver;
	private List<SongsModel> list = null;
	
	public MusicDbAdapter(Context context){
		
		this.context = context;
		cResolver = this.context.getContentResolver();
	}
	
	/**
	 * Returns null instead of an empty list when no rows came back, so callers must check for null
	 * before iterating.
	 */
	public List<SongsModel> querySongs(){
		
		list = query(null,null, null);
		
		if(list != null && list.size() >= 1){
			return list;
		} else
			return null;
	}

	private List<SongsModel> query(String whereClause, String[] whereArgs,
			String sort) {

		Cursor cursor = AudioStore.queryMusic(cResolver, whereClause, whereArgs, sort);
		
		if (!cursor.isClosed()) {

			// A fresh list is built on every call, so an earlier result held by a caller is not
			// altered.
			list = new ArrayList<SongsModel>();

			// The loop stops when the position equals the count: moveToNext past the last row
			// leaves the position there, and on an empty cursor the loop body never runs.
			cursor.moveToFirst();

			while (cursor.getPosition() != cursor.getCount()) {

				SongsModel msm = new SongsModel();

				msm.setId(cursor.getInt(cursor
						.getColumnIndex("_id")));

				int albumId = cursor.getInt(cursor
						.getColumnIndex("album_id"));
				
				// Each song triggers its own album query and artist query, so the cost grows with
				// the number of rows.
				msm.setAlbums(queryAlbum(context, cResolver,albumId));
				
				msm.setArtistId(cursor.getInt(cursor.getColumnIndex("artist_id")));
				msm.setArtist(queryArtist(cResolver, msm.getArtistId()));
			
				msm.setComposer(cursor.getString(cursor.getColumnIndex("composer")));

				msm.setDisplayName(cursor.getString(cursor.getColumnIndex("_display_name")));

				msm.setDuration(cursor.getInt(cursor.getColumnIndex("duration")));

				msm.setFilePath(cursor.getString(cursor.getColumnIndex("_data")));

				msm.setSize(cursor.getInt(cursor.getColumnIndex("_size")));

				msm.setTitle(cursor.getString(cursor.getColumnIndex("title")));

				msm.setType(cursor.getString(cursor.getColumnIndex("mime_type")));

				list.add(msm);

				cursor.moveToNext();
			}

		}

		// The cursor is closed here after the rows are copied, so the returned models must not
		// depend on it.
		if (!cursor.isClosed())
			cursor.close();

		return list;
	}
	
	
}
