/*
 * Shows a list of six star ratings, from five stars down to none, each with the number of tracks
 * rated that way, and opens TrackBrowser3 with a rating's tracks when its row is tapped. onCreate
 * sets the titles from intent extras and registers a broadcast receiver. Both that receiver and
 * onResume call invalidateView, which installs a fresh TopRatedBrowserController. The controller
 * counts the tracks per rating only when it is built, so rebuilding it is what refreshes the
 * counts. Rows run in reverse rating order, so row pos maps to rating 5 - pos.
 */
package com.altarel.RealPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.altarel.reporting.ReportingManager;

import java.util.ArrayList;
import java.util.List;

public class TopRatedBrowser extends MusicMediaViewer 
{
    private static String TAG = "RP-TopRatedBrowser"; 

    public TopRatedBrowser ()
    {
        // Picks the layout for this viewer; it is set in the constructor, before any lifecycle
        // call.
        mLayoutToInflate = R.layout.tracks_browser2;
    }
    
    public void onCreate(Bundle savedInstanceState) 
    {
        super.onCreate(savedInstanceState);

        LogEngine.d(TAG, "onCreate");

        topText = (TextView) findViewById(R.id.TopText);
        // These extras use the same keys that this class sets when it opens TrackBrowser3.
        topText.setText(getIntent().getStringExtra("com.altarel.RealPlayer.musicmedia.topString"));
        titleText.setText(getIntent().getStringExtra("com.altarel.RealPlayer.musicmedia.titleString"));
        shuffleButton.setVisibility(View.GONE);
        
        IntentFilter f = new IntentFilter();
        f.addAction("com.altarel.RealPlayer.updatelist");
        // Registered here and unregistered in onDestroy, so list updates are received for the
        // whole life of the activity, even while it is paused.
        registerReceiver(mViewSelectionListener, new IntentFilter(f));
    }
    
    public void onResume(){
        super.onResume();
        invalidateView();
    }
    
    @Override
    public void onDestroy()
    {
        unregisterReceiver(mViewSelectionListener);
        super.onDestroy();
    }
    
    
    private BroadcastReceiver mViewSelectionListener = new BroadcastReceiver() {
        public void onReceive (Context context, Intent intent) 
        {
            String action = intent.getAction();
            if ( action.equals("com.altarel.RealPlayer.updatelist") ) { // we only have this one
                LogEngine.d(TAG, "Received Broadcast, update list:");
                invalidateView();
            }
        }
    }; 
    
    /**
     * Clears the list's adapter and listeners, then installs a new controller that recounts the
     * tracks for every rating; the activity itself stays the context menu listener.
     */
    @Override
    public void invalidateView() {
        ((ListView)mMediaView).setAdapter(null);
        ((ListView)mMediaView).setOnItemClickListener(null);
        ((ListView)mMediaView).setOnCreateContextMenuListener(null);

        // A new controller is built on each call because the counts are only read in its
        // constructor.
        TopRatedBrowserController mTopRatedBrowserController = new TopRatedBrowserController();
        ((ListView)mMediaView).setAdapter(mTopRatedBrowserController);
        ((ListView)mMediaView).setOnItemClickListener(mTopRatedBrowserController);
        ((ListView)mMediaView).setOnCreateContextMenuListener(this);
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent)
    {        
        // Request 6 is the one onItemClick uses to open TrackBrowser3; a deleted track is only
        // logged here, and the counts are rebuilt when onResume calls invalidateView.
        switch (requestCode) {
        case 6:
            if (resultCode == TrackBrowser3.TRACK_DELETED_RESULT) {
                LogEngine.v(TAG, "requestCode:" + requestCode + ", TrackBrowser3.TRACK_DELETED_RESULT");
            }
            break;
        default:
            break;
        }

    }     
    
    private class TopRatedBrowserController extends AudioBrowser1.AudioBrowserController implements AdapterView.OnItemClickListener
    {
        /**
         * Indexed by row position: row 0 is five stars and row 5 is no stars.
         */
        private final int[] starStrId = { 
            R.string.five_stars, R.string.four_stars, R.string.three_stars, R.string.two_stars, R.string.one_star, R.string.no_stars 
        };

        private LayoutInflater mInflater;
        /**
         * Indexed by rating: mStars.get(r) is the number of tracks with rating r, for r from 0 to
         * 5.
         */
        private List<Integer> mStars = new ArrayList<Integer>();

        public TopRatedBrowserController ()
        {
            mInflater = getLayoutInflater();
            
            // Ratings 0 through 5 are queried in order, so the list index equals the rating.
            for (int i = 0; i < 6; i++) {
                int count = TopRatedBrowser.this.mDataStore.getAudioListByRating(i).size();
                mStars.add(count);
            }
        }
        
        public int getCount() 
        {
            // note: all 6 possible star categories are always shown...
            return 6;
        }

        /**
         * Maps the row to its rating and returns that rating's track count; for example pos 0
         * reads mStars.get(5), the five star count.
         */
        public Object getItem(int pos) 
        {
            return mStars.get(5-pos);
        }

        /**
         * The item id is the rating, so row 0 has id 5 and row 5 has id 0.
         */
        public long getItemId(int pos)
        {
            return 5-pos;
        }

        public View getView(int position, View convertView, ViewGroup parent) 
        {
            ViewHolder vh;
            // A recycled view without a ViewHolder tag is inflated anew, so the cast below only
            // runs on rows built here.
            if (convertView == null || convertView.getTag() == null) {
                convertView = mInflater.inflate(R.layout.audio_text_list_item, null);
                
                vh = new ViewHolder();
                vh.title = (TextView)convertView.findViewById(R.id.TitleTextView);
                vh.line2 = (TextView)convertView.findViewById(R.id.RightTextView);
                
                convertView.setTag(vh);
            } 
            else {
                vh = (ViewHolder)convertView.getTag();
            }
            
            vh.title.setText(starStrId[position]);
            
            // The row text is the count, a space and a singular or plural word: a count of 0 or 1
            // uses R.string.song, so 1 gives "1 " followed by that string, while 3 gives "3 "
            // followed by R.string.Nsongs.
            int num = mStars.get(5-position);
            StringBuilder sb = new StringBuilder();
            sb.append(num);
            sb.append(' ');
            if (num == 0 || num == 1) {
                sb.append(getResources().getString(R.string.song));
            }
            else {
                sb.append(getResources().getString(R.string.Nsongs));
            }
            vh.line2.setText(sb.toString());

            convertView.setBackgroundResource(R.drawable.audio_list_item_background);

            return convertView;
        }
        
        public void onItemClick(AdapterView<?> parent, View v, int pos, long id) 
        {
            // Looks up the tracks again rather than using the cached count, so the list passed on
            // is current; a row with no tracks does nothing.
            ArrayList<Integer> IDs = TopRatedBrowser.this.mDataStore.getAudioListByRating(5-pos);
            if (IDs.size() != 0) {
                Intent intent = new Intent(TopRatedBrowser.this, TrackBrowser3.class);
                intent.putExtra("com.altarel.RealPlayer.musicmedia.topString", 
                    TopRatedBrowser.this.getResources().getString(R.string.favorites));
                intent.putExtra("com.altarel.RealPlayer.musicmedia.titleString", 
                    TopRatedBrowser.this.getResources().getString(starStrId[pos]));
                intent.putExtra("com.altarel.RealPlayer.musicmedia.tracks", IDs);
                // posinlist carries the row position, not the rating; row 1, for example, sends 1
                // while listing the rating 4 tracks.
                intent.putExtra("com.altarel.RealPlayer.musicmedia.posinlist", pos);
                startActivityForResult(intent, 6);
                // Reporting runs only after a launch; the page name uses the rating, so row 1
                // gives /topRated-4StarsTB.
                ReportingManager.getReportingManager(getApplicationContext()).trackEvent("list_item_clicked", "list-item", "topRated", 1);                
                ReportingManager.getReportingManager(getApplicationContext()).trackPageView("/topRated-"+(5-pos)+"StarsTB");
            }
        }
        
        /**
         * Holds a row's two labels in its tag, so recycled rows skip the findViewById lookups.
         */
        private class ViewHolder
        {
            TextView title;
            TextView line2;
        }
    }        
}
