/*
 * Lists the albums of one artist, whose name arrives as an intent extra. On every resume,
 * invalidateView fetches that artist's track ids from mDataStore, groups them per album into a
 * LinkedHashMap through RealMediaStore.addAlbumArtistMap, and sorts the album keys; the adapter
 * then reads those shared fields directly. With more than one album, row 0 is an All songs row and
 * every album row is shifted down by one. Clicking All songs opens TrackBrowser3 with every id,
 * and clicking an album opens AlbumDetailsBrowser with that album's ids. A track-deleted result
 * from either child is passed on as this activity's result.
 */
package com.altarel.RealPlayer;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.RealPlayer.RealMediaStore.AlbumArtist;
import com.altarel.RealPlayer.RealMediaStore.MediaFile;
import com.altarel.reporting.ReportingManager;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map.Entry;
import java.util.Set;

public class AlbumBrowser2 extends MusicMediaViewer {

	private static String TAG = "RP-AlbumBrowser2";
	
	/**
	 * Artist whose albums are listed; an empty name is replaced by a placeholder string in
	 * onCreate, and the name is used as the title and in child intents.
	 */
	private String mArtist;
	/**
	 * Album key to grouped album data, rebuilt from scratch on each invalidateView.
	 */
	private LinkedHashMap<String, AlbumArtist> mAlbumsMap;
	/**
	 * Keys of mAlbumsMap in sorted order; an album's index here is its list row, minus one when
	 * the All songs row is shown.
	 */
	private String[] mAlbumKeysArray;
	/**
	 * Every track id of the artist; its size is shown on the All songs row, and the whole list is
	 * sent when that row is clicked.
	 */
	ArrayList<Integer> mIDs = new ArrayList<Integer>();
	

	public static final String ARTIST_NAME = "com.altarel.RealPlayer.AlbumBrowser2.artistString";
    public static final int ARTIST_ALBUM_REQUEST = 12;
	
	
	
	
	public AlbumBrowser2() {
	    // Gives MusicMediaViewer the layout that this activity's list lives in.
	    super(R.layout.tracks_browser2);
	}
	
	/**
	 * @see android.app.Activity#onCreate(Bundle)
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		LogEngine.d(TAG, "onCreate");
		mArtist = getIntent().getStringExtra(ARTIST_NAME);
				
		// check if empty, replace with something else
		if (mArtist.length() == 0) {
			mArtist = getString(R.string.unknown_genre_name);
		}
		
		// Records a page view for this screen with the reporting service.
		ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/albumBrowser");
	}

	/**
	 * @see android.app.Activity#onResume()
	 */
	@Override
	public void onResume() {
		super.onResume();
		LogEngine.d(TAG, "onResume");
		mTitleBar.setTopTitle(R.string.artists);
		mTitleBar.setTitle(mArtist);
		// The list is rebuilt on every resume, so changes to the store made while a child screen
		// was open show up on return.
		invalidateView();
	}
	

	/**
	 * @see android.app.Activity#onDestroy()
	 */
	@Override
	public void onDestroy() {
		
		LogEngine.d(TAG, "onDestroy");
		super.onDestroy();		
	}

	@Override
	public void invalidateView() {
        ((ListView) mMediaView).setAdapter(null);
        ((ListView) mMediaView).setOnItemClickListener(null);

        // Empties the old list before the field is pointed at the fresh list from the store.
        mIDs.clear();
        mIDs = mDataStore.getAudioListByArtist(mArtist);
        mAlbumsMap = new LinkedHashMap<String, AlbumArtist>();
        RealMediaStore mediaStore = RealMediaStore.getMediaStore();
        
        // Each id is loaded as a MediaFile, and addAlbumArtistMap files it under its album entry
        // in mAlbumsMap.
        for (int i = 0; i < mIDs.size(); i++) {
        	MediaFile m = mDataStore.getAudioById(mIDs.get(i), false, false);
        	mediaStore.addAlbumArtistMap(m, mAlbumsMap);
        }
        Set<String> s = mAlbumsMap.keySet();
        mAlbumKeysArray = s.toArray(new String[s.size()]);
        // Natural String order, so keys are case-sensitive and uppercase sorts before lowercase,
        // whatever the insertion order of the map.
        Arrays.sort(mAlbumKeysArray);
        		
        // A new adapter is built on each rebuild; it reads the fields above, so they must be
        // filled before this point.
        AlbumsListController albumsListCtrl = new AlbumsListController(this);
        ((ListView) mMediaView).setOnItemClickListener(albumsListCtrl);
        ((ListView) mMediaView).setAdapter(albumsListCtrl);
        
	}
	
    @Override
    protected void onActivityResult(int requestCode,
                                    int resultCode,
                                    Intent data) {
        // Both child screens are started with ALBUMBROWSER2_REQUEST; only a deletion result is
        // forwarded, and every other result leaves this activity's result unchanged.
        if (requestCode == TrackBrowser3.ALBUMBROWSER2_REQUEST) {
            if (resultCode == TrackBrowser3.TRACK_DELETED_RESULT) {
                setResult(TrackBrowser3.TRACK_DELETED_RESULT);
            }
        }
    }
    
    
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        
    }
    
    /**
     * Adapter and click handler in one, reading the outer mAlbumKeysArray, mAlbumsMap and mIDs.
     */
    private class AlbumsListController extends BaseAdapter implements OnItemClickListener {
    	
    	protected LayoutInflater mInflater;    	
    	
    	public AlbumsListController(Context context) {
    		mInflater = LayoutInflater.from(context);
    	}
			
		public int getCount() {
			
			// No keys gives 0 rows and one key gives 1 row with no All songs row; for example, 3
			// keys give 4 rows, with row 0 as All songs.
			return mAlbumKeysArray == null ?
					0 :
					mAlbumKeysArray.length == 0 ?
							0 :
							mAlbumKeysArray.length == 1 ? 1 : mAlbumKeysArray.length + 1;
		}
		
		public Object getItem(int position) {
			// With several albums, position 0 holds the All songs entry
			return mAlbumKeysArray.length == 1 ?
					mAlbumKeysArray[position] :
					position == 0 ? Integer.valueOf(0) : mAlbumKeysArray[position - 1];
		}
		
		public long getItemId(int position) {
			// The row position serves as the id, so ids are not stable across rebuilds.
			return position;
		}	
		
		public View getView(int position, View convertView, ViewGroup parent) {
			View view;
			
			// The All songs view is inflated fresh each time and never tagged, so it is not reused
			// for album rows.
			if (position == 0  && getCount() > 1) { // there are many albums, insert All songs entry as first in the list
				view = mInflater.inflate(R.layout.artist_first_item, null);
				
				TextView allSongs = (TextView) view.findViewById(R.id.AllSongsTextView);
				StringBuffer sb = new StringBuffer();
				sb.append(getString(R.string.all_songs));
				sb.append(" (");
				// Counts every track of the artist, not the number of albums.
				sb.append(mIDs.size());
				sb.append(")");
				allSongs.setText(sb.toString());	
			
			} else {
				
				if (getCount() > 1) {
					// Turns the list row into a key index by skipping the All songs row.
					position--;
				}
				final ViewHolder vh;
				// A recycled view without a tag, such as an old All songs view, fails this check
				// and a new album view is inflated instead.
				if (convertView != null && convertView.getTag() != null) {
					// View is usable, use the assigned tag
					vh = (ViewHolder) convertView.getTag();
					view = convertView;
				}
				else {					
					// new view, inflate and store the tag
					view = mInflater.inflate(R.layout.album_list_item, null);
					vh = new ViewHolder();
										
					vh.icon = (ImageView) view.findViewById(R.id.AlbumArtImageView);
					vh.album = (TextView) view.findViewById(R.id.AlbumTextView);
					vh.artist = (TextView) view.findViewById(R.id.ArtistTextView);
					vh.numSongs = (TextView) view.findViewById(R.id.NumSongsTextView);
					
					view.setTag(vh);
				}
				
				// Bind the data
				
				AlbumArtist aa = mAlbumsMap.get(mAlbumKeysArray[position]);
				// An album with an empty name is shown under placeholder album and artist names.
				if (aa.mAlbum.length() > 0) {
					vh.album.setText(aa.mAlbum);
					vh.artist.setText(aa.mArtist);
				} else {
					vh.album.setText(getString(R.string.unknown_album_name));
					vh.artist.setText(getString(R.string.unknown_artist_name));
				}
				
				// Show number of songs
				int num = aa.mIDs.size();
				StringBuilder sb = new StringBuilder();
				sb.append(num);
				// One song takes the singular string and any other count the plural; nothing is
				// inserted between the number and the string.
				if (num == 1) {
					sb.append(getResources().getString(R.string.song));
				} else {
					sb.append(getResources().getString(R.string.Nsongs));						
				}
				vh.numSongs.setText(sb.toString());
				
				// An empty or missing thumbnail path, or a file that yields no bitmap, falls back
				// to the missing_album image.
				if (aa.mThumbnailFile != null && aa.mThumbnailFile.length() > 0) {
					Bitmap b = BitmapUtils.getThumbnailFromFile(aa.getThumbnailFile());
					if (b != null) {
						vh.icon.setImageBitmap(b);
					} else {
						vh.icon.setImageResource(R.drawable.missing_album);
					}
				} else {
					vh.icon.setImageResource(R.drawable.missing_album);
				}

				view.setBackgroundResource(R.drawable.audio_list_item_background);
			}
				
			return view;
		}
					
		/**
		 * Caches the row's child views in the view tag to avoid repeated lookups.
		 */
		private class ViewHolder {
			ImageView icon;
			TextView album;
			TextView artist;
			TextView numSongs;			
		}
		
		/**
		 * Receives item clicks from the list view.
		 * 
		 * @param parent the adapter view
		 * @param v the View clicked by the user
		 * @param pos the position of view in the adapter
		 * @param id the ID of the item that has been clicked
		 */
		public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {			
					
			// The default when selecting track in Album/Artist/Genre
			MediaUtils.currentPlaylist = 1;	
			
			// Row 0 is All songs only when several albums exist; with one album, row 0 is that
			// album.
			if (pos == 0 && getCount() > 1) { // Do artist All songs case if there are several albums
				Intent intent = new Intent(AlbumBrowser2.this, TrackBrowser3.class);
				intent.putExtra(TrackBrowser3.REQUEST_FOR_TRACKBROWSER, TrackBrowser3.ALBUMBROWSER2_REQUEST);
				intent.putExtra("com.altarel.RealPlayer.musicmedia.topString" ,mArtist);
				intent.putExtra("com.altarel.RealPlayer.musicmedia.titleString", getResources().getString(R.string.all_songs));
				intent.putExtra("com.altarel.RealPlayer.musicmedia.tracks" ,mIDs);
				// Set and store which position in the list that has been chosen (All songs)
				intent.putExtra("com.altarel.RealPlayer.TrackBrowser3.albumbrowser2_pos", pos);
				// Starts TrackBrowser3 for a result, so a deletion there reaches onActivityResult.
				AlbumBrowser2.this.startActivityForResult(intent, TrackBrowser3.ALBUMBROWSER2_REQUEST);
                ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/artistAlbumAllSongsTB");
				return;
			}
			else if (getCount() > 1) { // Skip the All songs entry to get the album index
				// Example with 3 albums: tapping row 2 leaves pos 1, the second sorted key, which
				// is also the position stored in the intent.
				pos--;
			}	
			
			
			// fill track browser based on album selected
			AlbumArtist aa = mAlbumsMap.get(mAlbumKeysArray[pos]);			
			// The album's id map is ordered by its values in ascending order and only the keys are
			// kept; for example, {10=3, 11=1, 12=2} becomes [11, 12, 10].
			ArrayList<Entry<Integer, Integer>> audioList = new ArrayList<Entry<Integer, Integer>>(aa.mIDs.entrySet());
			Collections.sort(audioList, new Comparator<Entry<Integer, Integer>>(){
			    public int compare(Entry<Integer, Integer> o1, Entry<Integer, Integer> o2){
			        Entry<Integer, Integer> e1 = o1;
			        Entry<Integer, Integer> e2 = o2;
			        Integer v1 = e1.getValue();
			        Integer v2 = e2.getValue();
			        return v1.compareTo(v2);
			    }
			});
			ArrayList<Integer> ids = new ArrayList<Integer>(audioList.size());
            for (Iterator<Entry<Integer, Integer>> i = audioList.iterator() ; i.hasNext() ;) {
                final Entry<Integer, Integer> e = i.next();
                ids.add(e.getKey());
			}
			// The temporary entry list is no longer needed once the ids are copied out.
			audioList.clear();
							
			final StringBuilder sb = new StringBuilder();
			sb.append(mArtist);
			sb.append(" - ");
			if (aa.mAlbum.length() > 0) {
				sb.append(aa.mAlbum);				
			} else {
				sb.append(getString(R.string.unknown_album_name));
				sb.append(':');
				if (aa.mArtist.length() > 0) {
					sb.append(aa.mArtist);
				} else {
					sb.append(getString(R.string.unknown_artist_name));						
				}
			}
			// AlbumDetailsBrowser reads ALBUMBROWSER2_REQUEST to build its playlist code with the
			// prefix 1, and it uses cached art by album id when the art path is empty.
			final Intent intent = new Intent(AlbumBrowser2.this, AlbumDetailsBrowser.class);
			intent.putExtra(AlbumDetailsBrowser.REQUEST_FOR_TRACKBROWSER, TrackBrowser3.ALBUMBROWSER2_REQUEST);
			intent.putExtra("com.altarel.RealPlayer.musicmedia.topString" ,getResources().getString(R.string.artists));
			intent.putExtra("com.altarel.RealPlayer.musicmedia.titleString" ,mArtist);
			intent.putExtra(AlbumDetailsBrowser.ALBUM_NAME, aa.mAlbum);
			intent.putExtra(AlbumDetailsBrowser.ARTIST_NAME, aa.mArtist);
			intent.putExtra(AlbumDetailsBrowser.ALBUM_ART_URI, aa.getThumbnailFile());
			intent.putExtra("com.altarel.RealPlayer.musicmedia.tracks", ids);
			// Set and store which position in the list that has been chosen (album)
			intent.putExtra("com.altarel.RealPlayer.TrackBrowser3.albumbrowser2_pos", pos);
			AlbumBrowser2.this.startActivityForResult(intent, TrackBrowser3.ALBUMBROWSER2_REQUEST);
            // Logs both a page view and a list-click event for the album pick.
            ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/artistAlbumAlbumDetails");
            ReportingManager.getReportingManager(getApplicationContext()).trackEvent("list_item_clicked", "button", "albumBrowserListItem", 1);
		}
		
	}
    

	
}
