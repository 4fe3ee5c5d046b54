/*
 * Serves as the abstract base for activities that show media in a list or grid. It creates a
 * TitleBar and forwards start, resume and pause to it. On pause it records the first visible
 * position of mMediaView in memory, and subclasses restore it with restoreSavedListPos. While the
 * activity is started, a receiver updates the title bar's now-playing button from play-state
 * broadcasts. Subclasses must set mMediaView to a GridView or ListView and implement
 * invalidateView.
 */
package com.altarel.RealPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.GridView;
import android.widget.ListView;

/*
 * Base class for all activities showing media lists
 */
public abstract class MediaViewer extends RealActivity {
    private static String TAG="RP-MediaViewer";
    private static String PREF_MEDIAVIEWER="prefMediaViewer";
    private static String PREF_LISTVIEW_POS="prefListViewPos";
    
    protected TitleBar mTitleBar;
    protected View mMediaView;   // list or grid
    /**
     * Null when the activity was started by an intent without an action; clickHome uses it to
     * choose how to return Home.
     */
    protected String launchIntentAction;
    /**
     * Kept only in this instance, so it resets to 0 when the activity is recreated.
     */
    private int mListPos=0;
    

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTitleBar = new TitleBar(this);
        launchIntentAction = getIntent().getAction();
    }

    @Override
    public void onStart() {
        super.onStart();
        mTitleBar.start();
        IntentFilter f = new IntentFilter();
        f.addAction("com.altarel.RealPlayer.playstatechanged");
    	// Registered in onStart and unregistered in onStop, so play-state updates arrive only
    	// while the activity is started.
    	registerReceiver(mUpdateListener, new IntentFilter(f));    	
    }
    
    @Override
    public void onStop() {
        super.onStop();
        unregisterReceiver(mUpdateListener); 
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        mTitleBar.resume();
    }
    
    @Override
    public void onPause() {
        
        mTitleBar.pause();
        // Saved before super.onPause, while the view still reports its scroll position.
        persistListPos();

        super.onPause();
    }
    
    /*
     * Save the pos of the listview that is currently visible on 
     * the screen, this is so that we know where to restore to 
     * when the activity comes back on resume
     */
    protected void persistListPos() {
        int pos=0;
        if(null==mMediaView)
            return;
        
        // Any view that is not a GridView is cast to ListView, so mMediaView must be one of the
        // two.
        if(mMediaView instanceof GridView)
            pos = ((GridView)mMediaView).getFirstVisiblePosition();
        else
            pos = ((ListView)mMediaView).getFirstVisiblePosition();

        mListPos = pos;
        LogEngine.i(TAG, "persistListPos:pos:"+mListPos);
    }

    /*
     * Scrolls the list or grid back to the saved position
     */
    protected void restoreSavedListPos() {
        if( null==mMediaView )
            return;
        LogEngine.i(TAG, "restoreSavedListPos:pos:"+mListPos);

        // setSelection scrolls the saved item to the top; a view never persisted goes to position
        // 0.
        if(mMediaView instanceof GridView)
            ((GridView)mMediaView).setSelection(mListPos);
        else
            ((ListView)mMediaView).setSelection(mListPos);
    }

    protected void clickHome() {
        Intent i = new Intent(this, Home.class);
        // When launched with an action, this activity finishes and Home starts with CLEAR_TOP and
        // NEW_TASK; otherwise CLEAR_TOP alone brings Home forward and closes the activities above
        // it.
        if ( launchIntentAction != null ) {
            LogEngine.i(TAG, "mHomeClickListener:NOT FROM HOME");
            finish();
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        else{
            i.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);        
        }
        startActivity(i);
    }
    
    public abstract void invalidateView();
        
    private BroadcastReceiver mUpdateListener = new BroadcastReceiver(){

        @Override
        public void onReceive(Context context, Intent intent) {
            if(intent.getAction().equals("com.altarel.RealPlayer.playstatechanged")){
                boolean isPlaying = intent.getBooleanExtra("isplaying", false);
                // Only a playing state updates the button; a stopped state leaves it as it was.
                if(isPlaying){
                    mTitleBar.invalidatetNowPlayingButton(intent.getStringExtra("track"), intent.getStringExtra("artist"));
                }
            }
        }
    
    };
}
