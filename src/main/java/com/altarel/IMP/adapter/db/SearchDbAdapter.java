/*
 * Answers a search term against the device media store and several online services, turning the
 * hits into SearchChildrenModel and SearchGroupModel entries. The count methods build the same
 * conditions as the list methods but only read getCount and then close the cursor. Cursor-walking
 * methods copy one model per row, with extra album and artist queries per row. Two methods hand
 * back open cursors instead of lists. The online methods call a service client and copy each
 * result into a child model flagged with its source.
 */
package com.altarel.IMP.adapter.db;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.provider.MediaStore;
import android.util.Log;

import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.activity.internetradio.IRMediaPlayer;
import com.altarel.IMP.activity.search.SearchHttpClient;
import com.altarel.IMP.mobitv.MobiTVSearchClient;
import com.altarel.IMP.model.AlbumsModel;
import com.altarel.IMP.model.SearchChildrenModel;
import com.altarel.IMP.model.SearchGroupModel;
import com.altarel.IMP.slacker.SlackerHttpClient;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.IMP.youtube.YouTubeChannelSearchClient;
import com.altarel.IMP.youtube.YouTubeMainClient;
import com.altarel.IMP.youtube.YouTubeRecentSearchClient;
import com.altarel.RealPlayer.R;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.xml.sax.SAXException;

/**
 * prepare search results from local media and online services
 * 
 * 
 */
public class SearchDbAdapter extends AudioStore {

	private Context context;
	private ContentResolver cResolver;
	private static final String TAG = "SearchDbAdapter";
	 /**
	  * A public compile-time constant set to false; nothing in this class reads it.
	  */
	 public static final boolean mSupportMoreChannel = false;

	public SearchDbAdapter(Context context) {

		this.context = context;
		cResolver = this.context.getContentResolver();
	}

	/**
	 * Count songs whose title matches the given term
	 * 
	 * @param str
	 * @return
	 */
	public int getSongsCount(String str) {

		// Stays 0 when the query returns no cursor.
		int count = 0;

		String sqlStr = parseLike("title", str);
	
		Cursor cursor = AudioStore.queryMusic(cResolver, sqlStr, null, null);

		if (cursor != null) {

			count = cursor.getCount();

			if (!cursor.isClosed())
				cursor.close();
		}

		return count;
	}

	public int getSongsCountByTitleOrArtist(String str) {

		int count = 0;

		// The two conditions are joined with "or", so a song counts once even if both its title
		// and its artist match.
		String sqlCondition = parseLike("title", str) + " or "
				+ parseLike("artist", str);
		Cursor cursor = queryMusic(cResolver, sqlCondition, null, null);

		if (cursor != null) {

			count = cursor.getCount();

			if (!cursor.isClosed())
				cursor.close();
		}

		return count;
	}

	public int getSongsCountByArtist(int artistID) {
		int count = 0;
		// The id is concatenated straight into the condition, so no argument array is passed.
		Cursor cursor = AudioStore.queryMusic(cResolver, "artist_id=" + artistID, null, null);

		if (cursor != null) {

			count = cursor.getCount();

			if (!cursor.isClosed())
				cursor.close();
		}

		return count;
	}

	public int getSongsCountByAlbum(int albumId) {

		int count = 0;

		Cursor cursor = AudioStore.queryMusic(cResolver, "album_id=" + albumId, null, null);

		if (cursor != null) {

			count = cursor.getCount();

			if (!cursor.isClosed())
				cursor.close();
		}

		return count;
	}

	public int getArtistCount(String str) {

		int count = 0;

		String sqlStr = parseLike("artist", str);
	
		Cursor cursor = AudioStore.queryArtists(cResolver, sqlStr, null, null);

		if (cursor != null) {

			count = cursor.getCount();

			if (!cursor.isClosed())
				cursor.close();
		}

		return count;
	}

	public int getAlbumCount(String str) {

		int count = 0;

		// Albums match on either their artist or their album name, the same condition that
		// getAlbumsList uses.
		String sqlCondition = parseLike("artist", str) + " or "
				+ parseLike("album", str);

		Cursor cursor = AudioStore.queryAlbums(cResolver, sqlCondition, null, null);

		if (cursor != null) {

			count = cursor.getCount();

			if (!cursor.isClosed())
				cursor.close();
		}

		return count;
	}

	/**
	 * Returns null when no cursor came back, and an empty list when the cursor has no rows.
	 */
	public List<SearchChildrenModel> getSongsList(String str) {

		String sql = parseLike("title", str);

		Cursor cursor = AudioStore.queryMusic(cResolver, sql, null, null);
		List<SearchChildrenModel> list = null;

		if (cursor != null && !cursor.isClosed()) {

			list = new ArrayList<SearchChildrenModel>();

			cursor.moveToFirst();

			while (cursor.getPosition() != cursor.getCount()) {

				SearchChildrenModel msm = new SearchChildrenModel();
				
				msm.setId(cursor.getInt(cursor
						.getColumnIndex("_id")));

				int albumId = cursor.getInt(cursor
						.getColumnIndex("album_id"));
				
				// The album model supplies both the album title and the image URL below.
				AlbumsModel albumsModel = queryAlbum(context, cResolver, albumId);

				msm.setAlbumTitle(albumsModel.getAlbum());
				msm.setArtist(queryArtist(cResolver, cursor.getInt(cursor.getColumnIndex("artist_id"))));
				msm.setPlayDuration(MediaUtils.formatTime(cursor.getInt(cursor.getColumnIndex("duration"))));
				msm.setImageUrl(albumsModel.getAlbumArt());
				// Only this method marks its entries as songs; getSongsByArtist leaves that flag
				// unset.
				msm.setSong(true);
				msm.setTitle(cursor.getString(cursor.getColumnIndex("title")));

			
				list.add(msm);

				cursor.moveToNext();
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return list;
	}

	/**
	 * The cursor is returned open, so the caller owns it and must close it.
	 */
	public Cursor getSongsListByTitleOrArtist(String str) {

		String sql = parseLike("title", str) + " or "
				+ parseLike("artist", str);

		Cursor cursor = AudioStore.queryMusic(cResolver, sql, null, null);

		return cursor;
	}

	/**
	 * Builds the same child fields as getSongsList, minus the song flag, for every track with the
	 * given artist id.
	 */
	public List<SearchChildrenModel> getSongsByArtist(int artistID) {

		String sql = "artist_id=" + artistID;

		Cursor cursor = AudioStore.queryMusic(cResolver, sql, null, null);
		List<SearchChildrenModel> list = null;


		if (cursor != null && !cursor.isClosed()) {

			list = new ArrayList<SearchChildrenModel>();

			cursor.moveToFirst();

			while (cursor.getPosition() != cursor.getCount()) {

				SearchChildrenModel scm = new SearchChildrenModel();
				
				scm.setId(cursor.getInt(cursor
						.getColumnIndex("_id")));

				int albumId = cursor.getInt(cursor
						.getColumnIndex("album_id"));
				
				AlbumsModel albumsModel = queryAlbum(context, cResolver, albumId);
				
				scm.setAlbumTitle(albumsModel.getAlbum());

				scm.setArtist(queryArtist(cResolver, cursor.getInt(cursor.getColumnIndex("artist_id"))));

				scm.setPlayDuration(MediaUtils.formatTime(cursor.getInt(cursor.getColumnIndex("duration"))));

				scm.setImageUrl(albumsModel.getAlbumArt());

				scm.setTitle(cursor.getString(cursor
						.getColumnIndex("title")));
			
				list.add(scm);
				cursor.moveToNext();
			}
			if (!cursor.isClosed())
				cursor.close();
		}
		return list;
	}

	public int[] getSongsIdByAlbumId(int albumId) {

		// Stays null when the query gives no cursor, and becomes a zero-length array when the
		// album has no tracks.
		int[] IDs = null;

		Cursor cursor = AudioStore.queryMusic(cResolver, "album_id=" + albumId, null, null);

		if (cursor != null) {
			IDs = new int[cursor.getCount()];
			int i = 0;
			// The do-while runs only after moveToFirst succeeds, so an empty cursor writes
			// nothing. Each row fills the next slot: with three rows, slots 0 to 2 are filled and
			// i ends at 3.
			if (cursor.moveToFirst())
			do {
				IDs[i] = cursor.getInt(cursor
						.getColumnIndex("_id"));
				i++;
			} while (cursor.moveToNext());

			if (!cursor.isClosed())
				cursor.close();
		}
		return IDs;
	}

	

	public List<SearchGroupModel> getArtistsList(String str) {

		String sql = parseLike("artist", str);

		Cursor cursor = AudioStore.queryArtists(cResolver, sql, null, null);
		List<SearchGroupModel> artistList = null;
		

		if (cursor != null && !cursor.isClosed()) {

			artistList = new ArrayList<SearchGroupModel>();

			cursor.moveToFirst();

			while (cursor.getPosition() != cursor.getCount()) {

				int id = cursor.getInt(cursor.getColumnIndex("_id"));
				// This per-artist track cursor is not closed here. It is handed to the group model
				// through setChildCursor and stays open after the outer cursor closes.
				Cursor aCursor = AudioStore.queryMusic(cResolver, "artist_id=" + id, null, null);
				SearchGroupModel sgm = new SearchGroupModel();
				String title = cursor.getString(cursor.getColumnIndex("artist"));
				// A stored name of "<unknown>", compared after trimming and lower-casing, is
				// swapped for the localized unknown-artist string. A null title is kept as null.
				sgm.setTitle(title != null && title.trim().toLowerCase().equals("<unknown>") ? context.getString(R.string.unknown_artist_name) : title);
				// The count shown comes from the artist row's track total, not from the child
				// cursor.
				sgm.setCount(cursor.getInt(cursor.getColumnIndex("number_of_tracks")));
				sgm.setMusic(true);
				sgm.setArtist(true);
				sgm.setChildCursor(aCursor);
				sgm.setChildType(SearchGroupModel.TYPE_ARTIST);
				artistList.add(sgm);
				cursor.moveToNext();
			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return artistList;
	}
	
	public Cursor getAlbumsList(String str) {

		String sql = parseLike("artist", str) + " or "
				+ parseLike("album", str);

		
		Cursor cursor = AudioStore.queryAlbums(cResolver, sql, null, null);
		return cursor;

	}

	public List<SearchGroupModel> getVideoList(String str) {
		
		final String PROJECTION[] = { "_id", 
				"title",
				"_display_name",
				"artist",
				"album",
				"date_modified",
				"duration", 
				"_data"};
		
		
	
		String sqlStr = parseLike("title", str);
		// Unlike the audio searches, this queries the external video store directly with its own
		// projection. Only id, title, album and data are read from it.
		Cursor cursor = cResolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, PROJECTION,sqlStr, null,null);
		
		List<SearchGroupModel> videosList = null;

		if (cursor != null && (!cursor.isClosed())) {

			videosList = new ArrayList<SearchGroupModel>();
			
			cursor.moveToFirst();

			while (cursor.getPosition() != cursor.getCount()) {

				SearchGroupModel ms = new SearchGroupModel();
				ms.setId(cursor.getInt(cursor.getColumnIndex("_id")));
				ms.setTitle(cursor.getString(cursor.getColumnIndex("title")));
				ms.setAblum(cursor.getString(cursor.getColumnIndex("album")));
				ms.setVideoUrl(cursor.getString(cursor.getColumnIndex("_data")));
				ms.setVideo(true);
				videosList.add(ms);
				cursor.moveToNext();
			}
		}
		// The close check sits outside the loop block so the cursor is also closed when the loop
		// never ran.
		if (cursor != null && (!cursor.isClosed())) {
			cursor.close();
		} 
		return videosList;
	}

	/**
	 * Never returns null: it returns an empty list when there is no client, no result or no
	 * values.
	 */
	public List<SearchChildrenModel> getSlackerList(String category, String keyword) {
		List<SearchChildrenModel> list = new ArrayList<SearchChildrenModel>();  
		SlackerHttpClient.RequestResult res=null;
		SlackerHttpClient client = SlackerIMP.getHttpClient();
		if(client ==null) return list;
			 
		res = client.search(category, keyword);
		
		if(res==null || res.values==null || res.values.size()<=0) 
			return list;
		
		for(int i=0; res.values!=null && i<res.values.size(); i++)
		{
			ContentValues val = res.values.get(i);
			
			SearchChildrenModel childrenModel = null;
			
			String imagePath = null;
			
			
				// The branches are tried in order, and the first one that passes wins: an artist
				// score of at least 0.5, then a song score of at least 0.5, then a station score
				// of at least 0.3. For example, a value with an artist score of 0.4 and a song
				// score of 0.6 becomes a song entry. A value that passes none of the three is
				// dropped.
				if(val.containsKey("artist.score") && val.getAsFloat("artist.score") >= 0.5f)
				{
					Log.d(TAG, "artist.name= " + val.getAsString("artist.name"));
					childrenModel = new SearchChildrenModel();
					childrenModel.setId(val.getAsInteger("artist.id"));
					childrenModel.setTitle(val.getAsString("artist.name"));

					String url = val.getAsString("artist.id");
					if(url != null){
						// The artist id is passed in to build the image path.
						imagePath = IRMediaPlayer.getSlackerArtistPath(url);
					}
				}
				else if(val.containsKey("song.score") && val.getAsFloat("song.score") >= 0.5f)
				{
					Log.d(TAG, "song.name= " + val.getAsString("song.name"));	
					childrenModel = new SearchChildrenModel();
					childrenModel.setId(val.getAsInteger("song.id"));
					childrenModel.setTitle(val.getAsString("song.name"));
					
					String artistId = val.getAsString("song.artistId");
					
					if(artistId != null ){
						// Songs use their artist's id to build the image path, so they show artist
						// artwork.
						imagePath = IRMediaPlayer.getSlackerArtistPath(artistId);
					}
				}
				else if(val.containsKey("station.score") && val.getAsFloat("station.score") >= 0.3f)
				{
					Log.d(TAG, "station.name= " + val.getAsString("station.name"));	
								
					childrenModel = new SearchChildrenModel();
					childrenModel.setId(val.getAsInteger("station.id"));
					childrenModel.setTitle(val.getAsString("station.name"));
					
					String url = val.getAsString("station.id");
					if(url != null){
						// The station image address is built by appending the station id and
						// ".png" to a fixed base.
						imagePath = "http://www.slacker.com/webplayer/images/stations/bivl/"+url+".png";
					}
				}	
				
			if(childrenModel != null){
				childrenModel.setImageUrl(imagePath);
				list.add(childrenModel);
			}
		}
		 	
		return list;
	}

	public List<SearchChildrenModel> getAmazonList(String title, String keyword) {
		
		List<SearchChildrenModel> list = new ArrayList<SearchChildrenModel>();  
		
		SearchHttpClient client = new SearchHttpClient(); 	
		
		SlackerHttpClient.RequestResult res=null;
		
		res = client.amazonSearch(title, keyword);
		
		// The keyword decides album mode, and the match ignores case, so "Album" also counts.
		boolean isAlbum = keyword.equalsIgnoreCase("album");
		
		for(int i=0; res!=null && res.values!=null && i<res.values.size(); i++)
		{
			ContentValues val = res.values.get(i);
			
			SearchChildrenModel childrenModel = new SearchChildrenModel();
		    
	        childrenModel.setAmazon(true);
	        // The creator is stored as the title and the result's own title as the name.
	        childrenModel.setTitle(val.getAsString("creator"));
	        childrenModel.setName(val.getAsString("title"));
			String imagePath = val.getAsString("image");
			
			childrenModel.setAlbum(isAlbum);
			
			if(imagePath != null){
				childrenModel.setImageUrl(imagePath);
			}
			
			// meta and meta.rel are parallel comma-separated lists: the j-th relation names the
			// j-th value.
			String[] vals = val.getAsString("meta").split(",");
			String[] urls = val.getAsString("meta.rel").split(",");
			
			
			for(int j=0;urls!=null && vals!=null && j<urls.length;j++)
			{
				// Takes the value of the first relation containing "albumASIN", or, in album mode,
				// containing "ASIN". For example, with meta.rel "x,albumASIN" and meta "v1,v2",
				// the content URL becomes "v2". If nothing matches, the content URL stays unset.
				if(urls[j] != null && ( (isAlbum && urls[j].contains("ASIN")) || urls[j].contains("albumASIN")))
				{
					Log.d(TAG, "meta    = " + urls[j] + "=" + vals[j]);
		        	childrenModel.setContentUrl(vals[j]);
		        	break;
				}
			}
			
			list.add(childrenModel);
			
		}
		
		return list;
	}

	/**
	 * Makes one search request, then one more request per channel to fetch a thumbnail, so the
	 * number of calls grows with the number of channels found.
	 */
	public List<SearchChildrenModel> getYouTubeChannelsList(String title) throws IllegalStateException, IOException, SAXException {

		
		YouTubeChannelSearchClient yts = new YouTubeChannelSearchClient(context, title);

		yts.Acquire();

		List<SearchChildrenModel> youTubeList =   new ArrayList<SearchChildrenModel>();
		YouTubeMainClient ytci = null;

		for (int i = 0; i < yts.data.size(); i++) {
			
			SearchChildrenModel childrenModel = new SearchChildrenModel();
			childrenModel.setTitle(yts.data.get(i).title);
			childrenModel.setSummary(yts.data.get(i).summary);			
			childrenModel.setContentUrl(yts.data.get(i).webUri);

			ytci = new YouTubeMainClient(context,yts.data.get(i).gdataUrl, false);
			
			// A failed thumbnail fetch is only printed, so the channel is still added, just
			// without an image.
			try {
				ytci.Acquire();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The first item in the channel's feed supplies the thumbnail.
			if (ytci.data != null && ytci.data.size() > 0)
				childrenModel.setImageUrl(ytci.data.get(0).thumbnail);
			// The count arrives as a string and is parsed to an integer here.
			childrenModel.setCount(Integer.valueOf(yts.data.get(i).count));
			childrenModel.setYouTubeChannel(true);
			
			youTubeList.add(childrenModel);
		}

		return youTubeList;
	
	}

	public List<SearchChildrenModel> getMobiTVList(String title) throws ClientProtocolException, IOException, SAXException {

		
		// The title is URL-encoded before it is handed to the client.
		MobiTVSearchClient msl = new MobiTVSearchClient(context, URLEncoder.encode(title));
		msl.Acquire();
		
		List<SearchChildrenModel> mobiTVList =  new ArrayList<SearchChildrenModel>();
		
		// Each result's fields are copied one-for-one, and the entry is flagged as coming from
		// this service.
		for (int i = 0; i < msl.data.size(); i++) {
			SearchChildrenModel childrenModel = new SearchChildrenModel();
			childrenModel.setTitle(msl.data.get(i).showTitle);
			childrenModel.setLinkId(msl.data.get(i).linkId);
			childrenModel.setName(msl.data.get(i).showName);
			childrenModel.setPlayDuration(msl.data.get(i).duration);
			childrenModel.setOnDemand(msl.data.get(i).isOnDemand);
			childrenModel.setLive(msl.data.get(i).isLive);
			childrenModel.setStart(msl.data.get(i).start);
			childrenModel.setEnd(msl.data.get(i).end);
			childrenModel.setImageUrl(msl.data.get(i).thumbnail);
			childrenModel.setMobiTV(true);
			
			mobiTVList.add(childrenModel);
		}

		return mobiTVList;
	
	}
	



	public List<SearchChildrenModel> getYouTubeRecentVideos(String title) throws IllegalStateException, IOException, SAXException {

		YouTubeRecentSearchClient yts = new YouTubeRecentSearchClient(context, title);
		List<SearchChildrenModel> youTubeList =   new ArrayList<SearchChildrenModel>();
		// The videos come from getVideos, with no separate Acquire call as the channel search
		// needs.
		List<YouTubeMainClient.YouTubeVideo>recentVideos= yts.getVideos();
		
		
		for (int i=0; i<recentVideos.size(); i++)
		{
			SearchChildrenModel childrenModel = new SearchChildrenModel();
			childrenModel.setTitle(recentVideos.get(i).title);
							
			childrenModel.setVideoId(recentVideos.get(i).videoId);
			
			childrenModel.setImageUrl(recentVideos.get(i).thumbnail);
			childrenModel.setYouTubeRecent(true);
			
			youTubeList.add(childrenModel);
		}
		
		// When at least 15 videos were found, one extra entry is appended that carries only the
		// recent flag and the "more" label. For example, 15 videos produce 16 entries, while 14
		// produce 14.
		if(youTubeList.size() >= 15)
		{
			SearchChildrenModel childrenModel = new SearchChildrenModel();
			childrenModel.setYouTubeRecent(true);
			childrenModel.setMore(context.getString(R.string.youtube_recent_videos));
			
			youTubeList.add(childrenModel);
		}

		return youTubeList;

	}
}
