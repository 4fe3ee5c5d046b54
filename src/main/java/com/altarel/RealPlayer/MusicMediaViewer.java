/*
 * Base activity for the audio browsing screens. It inflates a layout chosen by the constructor and
 * shows or hides the title bar's now-playing shortcut based on the playback service's play mode.
 * It also offers an audio settings menu and keeps shuffle and repeat state tied to a playlist
 * code. Shuffle, repeat and the playlist code they belong to are stored together in default shared
 * preferences. initShuffleRepeatUI restores the stored values only when mCurrentPlaylistCode
 * matches the saved code, and saveShuffleRepeatInfo pushes them to the service and records the
 * code. Without a non-empty mCurrentPlaylistCode, restoring falls back to defaults and saving
 * writes nothing.
 */
package com.altarel.RealPlayer;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

/**
 * MusicMediaViewer is the base class for the audio browsing screens.
 */
public abstract class MusicMediaViewer extends MediaViewer {
    
    protected static final String TITLE_STRING    = "com.altarel.RealPlayer.musicmedia.titleString";    

    protected static final String TOP_STRING      = "com.altarel.RealPlayer.musicmedia.topString";         
    
    protected static final String POS_IN_LIST      = "com.altarel.RealPlayer.musicmedia.posinlist";

    protected static final String TRACKS          = "com.altarel.RealPlayer.musicmedia.tracks";

    protected static final int SHUFFLE_DEFAULT = 0;

    protected static final int REPEAT_DEFAULT  = 0;

    private static String TAG = "RP-MusicMediaViewer";
    
    /**
     * Preference key under which saveShuffleRepeatInfo stores the playlist code and
     * isCurrentPlaylist reads it back.
     */
    protected static String PREF_PLAYLIST_CODE = "prefPlayListCode";
    
    /* used to track the audio settings request */
    protected int mRequestCodeForAudioSettings = -1;

    /* Views */
    protected TextView titleText;

    protected TextView topText;

    protected Button shuffleButton;
    
    /**
     * Playlist shown by this screen; it is compared with the saved code to decide whether the
     * stored shuffle and repeat settings apply here.
     */
    protected String mCurrentPlaylistCode;
    
    /* state variables */
    protected boolean mShuffle = false;

    protected int mRepeat = REPEAT_DEFAULT;

    /**
     * Layout resource inflated in onCreate; the no-argument constructor picks tracks_browser, and
     * subclasses may pass their own.
     */
    protected int mLayoutToInflate;

    protected MusicMediaViewer() {
        mLayoutToInflate = R.layout.tracks_browser;
    }
    
    protected MusicMediaViewer(int layoutID) {
        mLayoutToInflate = layoutID;
    }
    
    /*
     * (non-Javadoc)
     * @see com.altarel.RealPlayer.MediaViewer#onCreate(android.os.Bundle)
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);        
        // The layout must contain MediaItemListView, shuffleButtonView and TitleText; the shuffle
        // button is dereferenced right away, so a layout without it fails here.
        setContentView(mLayoutToInflate);
        
        mMediaView = findViewById(R.id.MediaItemListView);

        shuffleButton  = (Button)findViewById(R.id.shuffleButtonView);
        // Starts hidden; initShuffleRepeatUI only sets its image and enabled state, and nothing in
        // this class makes it visible again.
        shuffleButton.setVisibility(View.INVISIBLE);
        titleText = (TextView)findViewById(R.id.TitleText);
        
    }
    
    /* (non-Javadoc)
     * @see com.altarel.RealPlayer.MediaViewer#onResume()
     */
    @Override
    public void onResume() {
        super.onResume();
    }
    
    /* (non-Javadoc)
     * @see com.altarel.RealPlayer.MediaViewer#doOnServiceConnectedWork()
     */
    @Override
    public void doOnServiceConnectedWork() {
        try {
            // A missing service or play mode 0 hides the shortcut; any other mode, including the
            // mode 1 that NowPlaying treats as playing, shows it.
            if (MediaUtils.sService == null || 
                MediaUtils.sService.getPlayMode() == 0) {
                mTitleBar.hideNowPlayingButton();
            } else {
                // The shortcut opens NowPlaying and is labelled with the current track's title and
                // artist.
                RealMediaStore.MediaFile m =  MediaUtils.getCurrentAudioMedia ();
                mTitleBar.setNowPlayingButton(new Intent(this, NowPlaying.class), 
                                              m.getTitle(), 
                                              m.getArtist());
            }
        } catch (RemoteException e) {
            LogEngine.e(TAG, e.getMessage());
        }
    }
    
    /* (non-Javadoc)
     * @see com.altarel.RealPlayer.MediaViewer#doOnServiceDisconnectedWork()
     */
    @Override
    public void doOnServiceDisconnectedWork() {
        // With no service connection there is no track to offer, so the shortcut is removed.
        mTitleBar.hideNowPlayingButton();
    }
    
    
    /*menu */

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_menu, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch(item.getItemId()) {
			
	        case R.id.audio_settings: {
	            Intent intent = new Intent(this, AudioSettings.class);
	            // The request code starts at -1, and Android treats a negative request code like a
	            // plain startActivity, so no result is delivered back here.
	            startActivityForResult(intent, mRequestCodeForAudioSettings);
	            return true;
			}
			default:
				// Returning false lets other handlers process items this menu does not know.
				return false;
		}
	}
    
    /**
     * @return true if the current playlist is the saved playlist, false otherwise
     */
    protected boolean isCurrentPlaylist () {
        LogEngine.v(TAG, "isCurrentPlaylist:mCurrentPlaylistCode:" + mCurrentPlaylistCode);
        // A null or empty code never matches, so screens without a playlist code always fall back
        // to defaults.
        if (mCurrentPlaylistCode == null || mCurrentPlaylistCode.length() == 0) {
            return false;
        }
        
        final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        String savedPlayListCode = sh.getString(PREF_PLAYLIST_CODE, null);
        if (savedPlayListCode == null || savedPlayListCode.length() == 0) {
            return false;
        }
        
        // True only when both codes are non-empty and equal, e.g. a screen code "abc" against a
        // saved "abc".
        return mCurrentPlaylistCode.equals(savedPlayListCode);
    }
    
    /**
     * Sets mShuffle and mRepeat from preferences only when isCurrentPlaylist holds; otherwise it
     * resets them to off and REPEAT_DEFAULT. It then shows shuffle_on or shuffle_off and applies
     * the enabled flag passed in.
     */
    protected void initShuffleRepeatUI (boolean enableShuffleButton) {
        if (!isCurrentPlaylist()) {
            mShuffle = false;
            mRepeat = REPEAT_DEFAULT;
        } else {
            final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
            mShuffle = sh.getBoolean("shuffle", false);
            mRepeat = sh.getInt("repeat", REPEAT_DEFAULT);
        }
        
           
        if (mShuffle) {
            shuffleButton.setBackgroundResource(R.drawable.shuffle_on);
        } else {
            shuffleButton.setBackgroundResource(R.drawable.shuffle_off);
        }
        
        if (enableShuffleButton) {
            shuffleButton.setEnabled(true);
        } else {
            shuffleButton.setEnabled(false);
        }
    }
    
    
    /**
     * Sends mShuffle to the service as 1 or 0 and passes mRepeat through unchanged. It then stores
     * both with the playlist code, so a later initShuffleRepeatUI on the same playlist restores
     * them. It returns without writing anything when the code is null or empty.
     */
    protected void saveShuffleRepeatInfo () {
        if (mCurrentPlaylistCode == null || mCurrentPlaylistCode.length() == 0) {
            LogEngine.v(TAG, "saveShuffleRepeatInfo:mCurrentPlaylistCode:" + mCurrentPlaylistCode);
            return;
        }
        
        final SharedPreferences sh = PreferenceManager.getDefaultSharedPreferences(this.getApplicationContext());
        final SharedPreferences.Editor ed = sh.edit();
        // The service calls come before the preference puts, so a RemoteException skips storing
        // shuffle and repeat, while the playlist code below is still stored.
        try {
            if (mShuffle) {
                MediaUtils.sService.setShuffleMode(1);
            } else {
                MediaUtils.sService.setShuffleMode(0);
            }

            MediaUtils.sService.setRepeatMode(mRepeat); 
            
            ed.putBoolean("shuffle", mShuffle);
            ed.putInt("repeat", mRepeat);

        } catch (RemoteException e) {
        	// ignore
        }
     
		/* save playlist code */
		ed.putString(PREF_PLAYLIST_CODE, mCurrentPlaylistCode);
		
		// commit writes synchronously, so the values are on disk before this method returns.
		ed.commit();
    }
}
