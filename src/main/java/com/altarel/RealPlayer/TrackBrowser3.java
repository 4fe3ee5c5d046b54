/*
 * Shows a list of audio tracks taken either from IDs handed in by the launching intent or rebuilt
 * from the media store for the recently added, most played, top rated and playback-folder lists,
 * and plays them when a row or the shuffle button is tapped. invalidateView is the single rebuild
 * path: onResume, the update-list broadcast and a successful delete all call it, and it sets the
 * playlist code and mIDs before creating a fresh TrackBrowserController. That controller serves as
 * adapter, item-click and shuffle-click handler over the shared mIDs. A long press records the
 * chosen track in the mDeleteSong fields, which the delete dialog then reads.
 */
package com.altarel.RealPlayer;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.altarel.reporting.ReportingManager;

import java.util.ArrayList;

public class TrackBrowser3 extends MusicMediaViewer implements View.OnCreateContextMenuListener {

	private static String TAG = "RP-TrackBrowser3";

	/**
	 * Sent back with setResult after a track is deleted, so the launching screen can tell that its
	 * data changed.
	 */
	public static final int TRACK_DELETED_RESULT = 6;

	/**
	 * Intent extra holding one of the request codes below; onCreate falls back to
	 * ALBUMBROWSER2_REQUEST when it is absent.
	 */
	public static String REQUEST_FOR_TRACKBROWSER = "request_for_trackbrowser";
	public static final String ALBUMBROWSER2_POS = "com.altarel.RealPlayer.TrackBrowser3.albumbrowser2_pos";
	public static final String TB_LIST_TO_UPDATE = "trackBrowser_list_to_update";
	
	/**
	 * Request codes stored in mRequest; invalidateView switches on them to choose the playlist
	 * code and, for some, where mIDs comes from.
	 */
	public static final int ALBUM_REQUEST = 1; // Album Browser 1
	public static final int ALBUMBROWSER2_REQUEST = 2;
	public static final int GENRES_REQUEST = 3;
	public static final int PLAYLIST_REQUEST = 4;
	public static final int RECENTLY_ADDED_REQUEST = 5;
	public static final int TOP_RATED_REQUEST = 6;
	public static final int MOST_PLAYED_REQUEST = 7;
	public static final int FOLDER_PLAYBACK_REQUEST = 8;
	public static final int USER_PLAYLIST_REQUEST = 9;

	protected View mHeaderView;
	protected int mRequest;
	protected int albumBrowser2_pos;
	/**
	 * Store IDs of the listed tracks, indexed by row; may be null when the intent carries none,
	 * which getCount treats as empty.
	 */
	protected ArrayList<Integer> mIDs;
	protected int pos;
	protected TrackBrowserController tracksListCtrl;
	
	private final int DELETE_SONG_DIALOG = 1;
	private final int DIALOG_PLAYBACK_FOLDER_NEVER_SET = 2;

	/**
	 * Track picked by the last long press, shared between onCreateContextMenu and the delete
	 * dialog; -1 and null mean nothing is picked.
	 */
	protected int mDeleteSongID = -1;
	protected String mDeleteSongTitle = null;
	protected int mDeleteSongPos = -1;
	
	/**
	 * A value of -1, as set by the no-argument constructor, means no header row is added to the
	 * list.
	 */
	protected int mHeaderLayoutID = -1;	
	
	public TrackBrowser3(){
		super(R.layout.tracks_browser2);
	}
		
	public TrackBrowser3(int layoutID, int headerLayoutID){
		super(layoutID);
		mHeaderLayoutID = headerLayoutID;
	}
		
	@Override
	public void onCreate(Bundle icicle) {
		
		super.onCreate(icicle);
		
		LogEngine.d(TAG, "onCreate");
		
		IntentFilter f = new IntentFilter();
        f.addAction("com.altarel.RealPlayer.updatelist");
        // Registered here and unregistered in onDestroy, so the receiver lives exactly as long as
        // the activity.
        registerReceiver(mViewSelectionListener, new IntentFilter(f));

		Intent intent = getIntent();
		mRequest = intent.getIntExtra(REQUEST_FOR_TRACKBROWSER, ALBUMBROWSER2_REQUEST);
		
		topText = (TextView)findViewById(R.id.TopText);
		topText.setText(intent.getStringExtra("com.altarel.RealPlayer.musicmedia.topString"));
		titleText.setText(intent.getStringExtra("com.altarel.RealPlayer.musicmedia.titleString"));
		mIDs = (ArrayList)intent.getSerializableExtra("com.altarel.RealPlayer.musicmedia.tracks");
		pos = intent.getIntExtra("com.altarel.RealPlayer.musicmedia.posinlist", -1);
		
		albumBrowser2_pos = intent.getIntExtra(ALBUMBROWSER2_POS, -1);
		shuffleButton.setVisibility(View.VISIBLE);
		
		// The header is added as non-selectable, but it still takes ListView position 0, which is
		// why the click and context-menu handlers shift positions down by one.
		if (mHeaderLayoutID >= 0) {
			mHeaderView = this.getLayoutInflater().inflate(mHeaderLayoutID, null);
			((ListView)mMediaView).addHeaderView(mHeaderView, null, false);
		}
				
		((ListView)mMediaView).setOnCreateContextMenuListener(this);
		
		// A playback-folder list with no tracks passed in and no folder preference saved has
		// nothing to show, so the user is told right away.
		if (mRequest == FOLDER_PLAYBACK_REQUEST) {
			SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);			
			String path = mPrefs.getString("pref_playBackFolder", null);
			if ((mIDs == null || mIDs.size() == 0) && (path == null)) {
				showDialog(DIALOG_PLAYBACK_FOLDER_NEVER_SET);				
			}
		}
	}	
	
	private BroadcastReceiver mViewSelectionListener = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// A list is refreshed only when the broadcast names this browser's own request and
			// that request is one of the lists rebuilt from the store; for example, extras {5, 7}
			// with mRequest 7 trigger one refresh, and the loop stops after it.
			if (action.equals("com.altarel.RealPlayer.updatelist")) {
				int[] listAffected = intent.getIntArrayExtra(TB_LIST_TO_UPDATE);
				if (listAffected == null || listAffected.length == 0) {
					return;
				}
				for (int i = 0; i < listAffected.length; i++) {
					int list = listAffected[i];
					if (list == mRequest && (list == RECENTLY_ADDED_REQUEST || 
							list == MOST_PLAYED_REQUEST || list == TOP_RATED_REQUEST)) {
						LogEngine.d(TAG, "Received Broadcast, update list:" + list);
						invalidateView();
						break;
					}
				}		
			}
		}		        
    };
	
	
	@Override
	public void onResume() {
		super.onResume();
		
		LogEngine.d(TAG, "onResume");
		
		// The list is rebuilt on every resume, so store changes made while another screen was in
		// front show up here.
		invalidateView();
		boolean hasData = false;
		if (tracksListCtrl != null && tracksListCtrl.getCount() > 0) {
			hasData = true;
		}
		initShuffleRepeatUI(hasData);				
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		
		LogEngine.d(TAG, "onDestroy");
		
		unregisterReceiver(mViewSelectionListener);		
	}
	
	@Override 
	public boolean onOptionsItemSelected(MenuItem item) {
		
		// Reset on every call, so only recently added, top rated, most played and folder lists
		// hand their request code to the audio settings handled by the superclass; playlist and
		// other lists leave it at -1.
		mRequestCodeForAudioSettings = -1;
	  	 int id = item.getItemId();
	  	 switch (id) {
	  	 	case R.id.audio_settings:
	  	 		switch (mRequest) {
	  	 			case PLAYLIST_REQUEST:
	  	 				break;
	  	 			case RECENTLY_ADDED_REQUEST:  	 				
	  	 			case TOP_RATED_REQUEST:
	  	 			case MOST_PLAYED_REQUEST:
	  	 			case FOLDER_PLAYBACK_REQUEST:
	  	 				mRequestCodeForAudioSettings = mRequest;
	  	 			default: 
	  	 				break;
	  	 		} 
	  	 		return super.onOptionsItemSelected(item);	  	 		
	  	 }
	  	 return super.onOptionsItemSelected(item);
	}
	
	@Override
	public void invalidateView(){
		LogEngine.v(TAG, "invalidateView");
		((ListView)mMediaView).setOnItemClickListener(null);
		shuffleButton.setOnClickListener(null);
		((ListView)mMediaView).setAdapter(null);
				
		switch (mRequest) {
			case TrackBrowser3.ALBUMBROWSER2_REQUEST:
				mCurrentPlaylistCode = "1" + titleText.getText();
				break;
	        case TrackBrowser3.GENRES_REQUEST:
	        	mCurrentPlaylistCode = "3" + titleText.getText();
	        	break;
	        case TrackBrowser3.USER_PLAYLIST_REQUEST:	    		
	    		// Examples of the resulting codes: a user playlist titled Road gives "49Road" and
	    		// the most played list gives "47".
	    		mCurrentPlaylistCode = "4" + mRequest + titleText.getText();
	    		break;    	        
	        case TrackBrowser3.MOST_PLAYED_REQUEST:
	        	mCurrentPlaylistCode = "4" + mRequest;
	    		mIDs = mDataStore.getAudioListByPlayCount(-1);
	    		break;
	        case TrackBrowser3.RECENTLY_ADDED_REQUEST:
	        	mCurrentPlaylistCode = "4" + mRequest;
	        	mIDs = mDataStore.getAudioListByAddedon(this);    	        	
	        	break;
	        case TrackBrowser3.TOP_RATED_REQUEST:
	    		// The first character of the title picks the rating; a title starting with '3'
	    		// gives code "463" and rate 3, while any non-digit leaves rate at 0.
	    		char rating = (titleText.getText().toString().charAt(0));
	    		int rate = 0;
	    		mCurrentPlaylistCode = "4" + mRequest + rating;
	    		switch (rating) {
	    		case '1': rate = 1; break;
	    		case '2': rate = 2; break;
	    		case '3': rate = 3; break;
	    		case '4': rate = 4; break;
	    		case '5': rate = 5; break;
	    		default: break;
	    		}
	    		mIDs = mDataStore.getAudioListByRating(rate);
	    		break;
	        case TrackBrowser3.FOLDER_PLAYBACK_REQUEST:
	        	SharedPreferences mPrefs = PreferenceManager.getDefaultSharedPreferences(this);			
	    		String path = mPrefs.getString("pref_playBackFolder", null);
	    		if (path != null) {
	    			mCurrentPlaylistCode = "4" + mRequest + path;
	    			mIDs = mDataStore.getAudioListByFolder(this);
	        	} else {
	        		showDialog(DIALOG_PLAYBACK_FOLDER_NEVER_SET);
	        		return;
	        	}
	        	break;
	        default:
	        	break;
		}
		
        // A new controller is built on each rebuild, resetting its shuffle and repeat fields, and
        // it is wired as adapter, item-click listener and shuffle listener together.
        tracksListCtrl = new TrackBrowserController(this);

		((ListView)mMediaView).setAdapter(tracksListCtrl);
		((ListView)mMediaView).setOnItemClickListener(tracksListCtrl);
		shuffleButton.setOnClickListener(tracksListCtrl);
	}
		
	protected class TrackBrowserController extends BaseAdapter implements AdapterView.OnItemClickListener, View.OnClickListener {
        protected boolean shuffle = false;
    	protected int repeat = 0;
		protected LayoutInflater mInflater;
		/**
		 * Placeholder row for tracks the store no longer has; getView inflates a fresh one per row. It never gets a ViewHolder
		 * tag, so the tag check below never reuses it as a recycled row.
		 */
		private RelativeLayout mDeletetedListItemView;
        
        public TrackBrowserController(Context context) {
            mInflater = LayoutInflater.from(context);
            mDeletetedListItemView = (RelativeLayout) mInflater.inflate(R.layout.deleted_list_item, null);
        }        

        public int getCount() {
            // A null mIDs counts as empty, so the list shows no rows instead of failing.
            return mIDs == null ? 0 : mIDs.size();
        }

        public Object getItem(int pos) {
            return mIDs.get(pos);
        }

        public long getItemId(int pos) {
            return (long)pos;
        }
        
        protected class ViewHolder {
        	TextView title;
        	TextView artistAlbum;
        	TextView duration;
        	TextView index;
        }

        public View getView(int position, View convertView, ViewGroup parent) {

        	View v;
        	ViewHolder vh;
        	// Each row is read from the store on demand; an ID of -1 on the returned file marks a
        	// track the store no longer has.
        	RealMediaStore.MediaFile m = mDataStore.getAudioById(mIDs.get(position), false, false);
            
            if (m.getId() == -1) {
            	return mInflater.inflate(R.layout.deleted_list_item, null);
            }
            
            // A row is reused only if it carries a ViewHolder tag; otherwise a fresh song row is
            // inflated and its text views are cached on it.
            if (convertView != null && convertView.getTag() != null) {
                v = convertView;
                vh = (ViewHolder) v.getTag();
            } else {
                v = mInflater.inflate(R.layout.song_list_item, null);                                
                vh = new ViewHolder();
                vh.title = (TextView) v.findViewById(R.id.TitleTextView);
                vh.artistAlbum = (TextView) v.findViewById(R.id.ArtistAlbumTextView);
                vh.duration = (TextView) v.findViewById(R.id.DurationTextView);
                v.setTag(vh);
            }
                        
            vh.title.setText(m.getTitle());
            vh.artistAlbum.setText(m.getArtist() + " - " + m.getAlbum());
            vh.duration.setText(MediaUtils.formatTime(m.getDuration()));           
            v.setBackgroundResource(R.drawable.audio_list_item_background);
            
            return v;
        }
        
    	public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
    		if (mIDs.size() == 0) {
    			return;
    		}
    		
    		// The position is shifted past the header row; for example, tapping the first track at
    		// ListView position 1 plays index 0.
    		if (mHeaderLayoutID > 0) {
    			pos--;
    		}
    		
    		//NowPlaying
			Intent intent = new Intent (TrackBrowser3.this, NowPlaying.class);
			startActivity(intent);
    		
            // The boxed IDs are copied into an int array because playAll takes the whole list plus
            // the start index.
            int[] IDArray = new int[mIDs.size()];
            for (int i = 0; i < mIDs.size(); i++) {
            	IDArray[i] = mIDs.get(i);
            }

            MediaUtils.playAll(parent.getContext(), IDArray, pos);
            saveShuffleRepeatInfo();           
            initShuffleRepeatUI(this.getCount() > 0);                 
            ReportingManager.getReportingManager(getApplicationContext()).trackEvent("list_item_clicked", "list-item", "trackBrowser", 1);
        }
    	
        public void onClick(View v) {
          	 
          	 // Toggling shuffle saves the setting, and it starts playback of this list from its
          	 // first track when this list is not the current playlist or nothing is playing.
          	 if (v == shuffleButton) {
          		 try {
          				mShuffle = !mShuffle;
              			boolean isCurrentPlaylist = isCurrentPlaylist();
              			saveShuffleRepeatInfo();
              			boolean hasData = false;
              			if (this.getCount() > 0) {
              				hasData = true;
              			}
              			initShuffleRepeatUI(hasData);
              			if (!isCurrentPlaylist || !MediaUtils.sService.isPlaying()) {
              				//NowPlaying
      						Intent intent = new Intent (TrackBrowser3.this, NowPlaying.class);
      						startActivity(intent);
          					MediaUtils.playAll(TrackBrowser3.this.getApplicationContext(), 
          							MediaUtils.convertArrayListToArray(mIDs), 0);
              			}
          		 } catch (RemoteException ex) {}
          	 }   
          	 
           }
	}	
		
	//context menu
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		LogEngine.v(TAG, "onCreateContextMenu");	
		mDeleteSongID = -1;
		mDeleteSongPos = -1;
		mDeleteSongTitle = null;
		
		AdapterView.AdapterContextMenuInfo info;
        try {
             info = (AdapterView.AdapterContextMenuInfo) menuInfo;
        } catch (ClassCastException e) {
        	LogEngine.e(TAG, "bad menuInfo", e);
            return;
        }
        
        // Shifts past the header row, as onItemClick does, so that mDeleteSongPos indexes mIDs.
        if (mHeaderLayoutID > 0) {
        	info.position--;
        }
        
        mDeleteSongPos = info.position;
        mDeleteSongID = mIDs.get(info.position);
        RealMediaStore.MediaFile m = mDataStore.getAudioById(mDeleteSongID, false, false);
        mDeleteSongTitle = m.getTitle();
			
        showDialog(DELETE_SONG_DIALOG);
	}
	
	@Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        switch (id) {
        case DELETE_SONG_DIALOG: {
            TextView deleteTitle = (TextView) dialog.findViewById(R.id.deleteTitle);
            deleteTitle.setText(mDeleteSongTitle);
            break;
        }
        default:
            break;
        }
    }

    @Override
    public Dialog onCreateDialog(int id) {
        Dialog dialog;
        LayoutInflater factory;
        switch (id) {
        case DELETE_SONG_DIALOG: {
			factory = getLayoutInflater();
				View textEntryView = factory.inflate(R.layout.delete_item, null);
				dialog = new AlertDialog.Builder(this).setTitle(null).setMessage(null).setView(textEntryView)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
												
						// The row is removed from mIDs by position only after the store reports
						// the delete succeeded, and the result code tells the caller to refresh.
						if (mDataStore.deleteAudioById(mDeleteSongID)) {
							mIDs.remove(mDeleteSongPos);
							setResult(TRACK_DELETED_RESULT);
							invalidateView();
														
							ListAdapter bAdapter = ((ListView)mMediaView).getAdapter();
							((ListView)mMediaView).setSelection((mDeleteSongPos<bAdapter.getCount())?mDeleteSongPos:bAdapter.getCount());
						}
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int whichButton) {
							
						}
				})
				.create();
	            break;
        	}
        	case DIALOG_PLAYBACK_FOLDER_NEVER_SET: {
				dialog = new AlertDialog.Builder(this).setMessage(getResources().getString(R.string.playbackFolderNeverSet))
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						
					}
				})
				.create();
			break;
			}
		        
        default:
            dialog = null;
        }
        return dialog;                
    }

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data) {
		
		LogEngine.v(TAG, "requestCode:"+requestCode+", resultCode:"+resultCode);
		switch (resultCode) {
		case RESULT_OK:
			switch (mRequest) {
				default:
					break;
				}
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
	}
	
}
