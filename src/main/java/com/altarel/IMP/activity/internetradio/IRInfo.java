/*
 * Shows song, artist and album details for a track passed in through intent extras, with three
 * panes (lyrics, bio and review) switched by buttons so that one is visible at a time. Artist and
 * album images start downloading into their views at once. The text comes either from extras left
 * by an earlier save or from an AsyncTask that calls the Slacker HTTP client while a progress
 * dialog is shown. The task writes the four text fields and the fetched flag, its completion fills
 * the panes, and onDestroy cancels it. A successful upgrade result hides the partial-lyrics layout
 * and lifts the lyrics line limit.
 */
package com.altarel.IMP.activity.internetradio;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.altarel.IMP.activity.core.IMPPlayerActivity;
import com.altarel.IMP.slacker.SlackerHttpClient;
import com.altarel.IMP.slacker.SlackerIMP;
import com.altarel.RealPlayer.R;
import com.altarel.util.DownloadUtils;

public class IRInfo extends Activity {
	
	private static final String TAG = "RP-IRInfo";
	private static final int UPGRADE_ID = 1;
	
	private TextView		mBioText;
	private Button			mReviewButton;
	private TextView		mReviewText;
	private TextView		mLyricsText;
	private Button			mLyricsButton;
	private Button			mBioButton;
	private LinearLayout 	mBioLayout;
	private LinearLayout 	mReviewLayout;
	private LinearLayout 	mLyricsLayout;
	private EInfoView		mCurrentView;
	private String			mArtist;
	private String			mAlbum;
	private String			mArtistId;
	private String			mAlbumId;
	/**
	 * Set only by a successful UPGRADE_ID result; setLyrics reads it to keep the partial-lyrics
	 * layout hidden.
	 */
	private boolean			mPlus = false;
	private String			mLyrics = null;
	private String			mWriters = null;
	private String			mBio = null;
	private String			mReview = null;
	private String			mSong;
	/**
	 * Overwritten in onCreate by the tid extra, which is null if the extra is absent.
	 */
	private String			mTrackId = "-1";
	/**
	 * Either the shared client from SlackerIMP or a fresh one when none exists; used only by
	 * InfoTask.
	 */
	private SlackerHttpClient     mHttpClient;
	private InfoTask               	mInfoTask = null;
	/**
	 * True once InfoTask has finished its requests, or when read back from the intent; decides
	 * whether onCreate fetches the text or reuses it.
	 */
	private boolean 				mInfoFetched = false;
	private IMPPlayerActivity.PlayerActivityRegistration mPlayerReg;
	
	private ProgressDialog mProgressDialog = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
        setContentView(R.layout.ir_info_screen);
        
        mCurrentView = EInfoView.VIEW_LYRICS;
        
    	mSong = getIntent().getStringExtra("title");
    	mArtist = getIntent().getStringExtra("artist");
    	mArtistId = getIntent().getStringExtra("artistid");
    	mAlbum = getIntent().getStringExtra("album");
    	mAlbumId = getIntent().getStringExtra("albumid");
    	mTrackId = getIntent().getStringExtra("tid"); 
    	
        TextView textView = (TextView) findViewById(R.id.title_song_text);
        textView.setText(mSong);
        
        // set view
        textView = (TextView) findViewById(R.id.artist_text);
        textView.setText(mArtist);
        
        textView = (TextView) findViewById(R.id.album_text);
        textView.setText(mAlbum);
        
        // Three downloads start here without waiting: the artist image, then the album image twice
        // with different flag values.
        String imagePath = IRMediaPlayer.getSlackerArtistPath(mArtistId);
        ImageView imageView = (ImageView) findViewById(R.id.artist_image);
		DownloadUtils.downloadImageToView(imagePath, imageView);
		
        imagePath = IRMediaPlayer.getSlackerAlbumPath(mAlbumId, true);
        imageView = (ImageView) findViewById(R.id.title_album_image);
        DownloadUtils.downloadImageToView(imagePath, imageView);
        
        ImageButton ib = (ImageButton) findViewById(R.id.now_playing_button);
        ib.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });
        
        imagePath = IRMediaPlayer.getSlackerAlbumPath(mAlbumId, false);
        imageView = (ImageView) findViewById(R.id.album_image);
        DownloadUtils.downloadImageToView(imagePath, imageView);        
        
        mHttpClient = SlackerIMP.getHttpClient();
        if (mHttpClient == null) {
		    mHttpClient = new SlackerHttpClient();
        }
    	
        Button button = (Button) findViewById(R.id.upgrade_button);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
        		IRMainActivity.upgrade(IRInfo.this);
            }
        });
        
        LinearLayout layout = (LinearLayout) findViewById(R.id.partial_lyrics_layout);
        // The partial-lyrics layout is shown only when the main activity's static plus flag is
        // off.
        layout.setVisibility(IRMainActivity.mSlackerPlus ? View.GONE : View.VISIBLE);
        
        mLyricsButton = (Button) findViewById(R.id.lyrics_button);
        mBioButton = (Button) findViewById(R.id.bio_button);
        mReviewButton = (Button) findViewById(R.id.review_button);
        
        mLyricsLayout = (LinearLayout) findViewById(R.id.lyrics_layout);
        mBioLayout = (LinearLayout) findViewById(R.id.bio_layout);
        mReviewLayout = (LinearLayout) findViewById(R.id.review_layout);
        
        mLyricsText = (TextView) findViewById(R.id.lyrics_text);
        mBioText = (TextView) findViewById(R.id.bio_text);
        mReviewText = (TextView) findViewById(R.id.review_text);
        
        mLyricsButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	setInfoView(EInfoView.VIEW_LYRICS);
            }
        });
        mBioButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	setInfoView(EInfoView.VIEW_BIO);
            }
        });
        mReviewButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            	setInfoView(EInfoView.VIEW_REVIEW);
            }
        });
        // Must run after all three buttons and layouts are looked up, since it toggles each of
        // them.
        setInfoView(EInfoView.VIEW_LYRICS);
        
        // These extras are written by onSaveInstanceState into this activity's own intent; when
        // the flag is set, the text is restored from them and no network request is made.
        mInfoFetched = getIntent().getBooleanExtra("mInfoFetched", mInfoFetched);

        if (mInfoFetched) {
        	mBio = getIntent().getStringExtra("mBio");
        	mReview = getIntent().getStringExtra("mReview");
        	mLyrics = getIntent().getStringExtra("mLyrics"); 
        	mWriters = getIntent().getStringExtra("mWriters");
        	
        	setLyrics(); 
        	setBio();       	
        	setReview();
        } else {
            getInfo();
        }
        
    	// Registered last and released in onDestroy.
    	mPlayerReg = new IMPPlayerActivity.PlayerActivityRegistration(this);
    }

	@Override
	protected void onDestroy() {
       // Only a started task needs cancelling, and getInfo shows the dialog only alongside
       // starting one.
       if (mInfoTask != null) {
        mInfoTask.cancel(true);
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
       } 
       if (mPlayerReg != null) {
           mPlayerReg.destroy();
       }
       super.onDestroy();
	}
	
	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		
		Log.d(TAG, "INFO onSaveInstanceState: ");
	    // The pane is saved as its enum ordinal; onRestoreInstanceState maps 0, 1 and 2 back by
	    // hand, so reordering EInfoView breaks that mapping.
	    savedInstanceState.putInt("current_view", mCurrentView.ordinal());
	    
	    // The text goes into the intent extras rather than the bundle, under the same keys
	    // onCreate reads; null fields are skipped, so their extras keep any earlier value.
	    if (mBio != null)
	    	getIntent().putExtra("mBio", mBio);
	    
	    if (mReview != null)
	    	getIntent().putExtra("mReview", mReview);
	    
	    if (mLyrics != null)
	    	getIntent().putExtra("mLyrics", mLyrics);
	    
	    if (mWriters != null)
	    	getIntent().putExtra("mWriters", mWriters);
	    
	    getIntent().putExtra("mInfoFetched", mInfoFetched);
	    
	    super.onSaveInstanceState(savedInstanceState);
	}
	
	@Override
	public void onRestoreInstanceState(Bundle savedInstanceState) {
		
		super.onRestoreInstanceState(savedInstanceState);
		
	    int curView = savedInstanceState.getInt("current_view");
	    
	    switch (curView) {
	    case 0:
	    	mCurrentView = EInfoView.VIEW_LYRICS;
	    	break;
	    case 1:
	    	mCurrentView = EInfoView.VIEW_BIO;
	    	break;
	    case 2:  
	    	mCurrentView = EInfoView.VIEW_REVIEW;
	    	break;
	    // An unknown ordinal keeps whatever pane onCreate chose.
	    default:
	    	break;
	    }
	    
	    setInfoView(mCurrentView);
	    
	}
	
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
    	switch(requestCode) {
    	case UPGRADE_ID:
    		// Only a successful upgrade result changes anything: the partial-lyrics layout is
    		// hidden, and the lyrics text may use up to 999 lines.
    		if (resultCode == RESULT_OK) {
    			mPlus = true;
    			
    			if (mPlus) {
    				((LinearLayout)findViewById(R.id.partial_lyrics_layout)).setVisibility(View.GONE);
    				((TextView)findViewById(R.id.lyrics_text)).setMaxLines(999);
    			}
    		}
    		break;
    	}
    }
    
    /**
     * Declaration order matters, because ordinals are saved and restored as plain numbers.
     */
    private enum EInfoView {
    	VIEW_LYRICS,
    	VIEW_BIO,
    	VIEW_REVIEW
    }
    
    /**
     * Hides all three panes and deselects all buttons first, then shows and selects the one for
     * view, so exactly one pane is visible afterward.
     */
    private void setInfoView(EInfoView view) {
    	
    	mLyricsLayout.setVisibility(View.GONE);
    	mBioLayout.setVisibility(View.GONE);
    	mReviewLayout.setVisibility(View.GONE);
    	
    	mLyricsButton.setSelected(false);
    	mBioButton.setSelected(false);
    	mReviewButton.setSelected(false);
    	
    	mCurrentView = view;
    	switch (view) {
    	case VIEW_LYRICS:
    		mLyricsButton.setSelected(true);
    		mLyricsLayout.setVisibility(View.VISIBLE);
    		break;
    	case VIEW_BIO:
    		mBioButton.setSelected(true);
    		mBioLayout.setVisibility(View.VISIBLE);
    		break;
    	case VIEW_REVIEW:
    		mReviewButton.setSelected(true);
    		mReviewLayout.setVisibility(View.VISIBLE);
    		break;
    	}
    }
    
    /**
     * Null lyrics show a fixed message and leave the writers line untouched; writers are shown
     * only when lyrics exist too.
     */
    private void setLyrics() {
    	if (mLyrics != null) {
    		mLyricsText.setText(mLyrics);

    		if (mWriters != null) {
    			TextView text = (TextView) findViewById(R.id.lyrics_by_text);
    			text.setText(mWriters);
    		}
    	} else {
    		mLyricsText.setText("Lyrics are not available at this time."); 
    	}
    	if (mPlus) {
			((LinearLayout)findViewById(R.id.partial_lyrics_layout)).setVisibility(View.GONE);
		}
    }
    
    private void setBio() {
    	if (mBio == null) 
    		mBioText.setText("Could not get bio information at this time."); 
    	else
    		mBioText.setText(mBio);
    }
    
    private void setReview() {
    	if (mReview == null) 
    		mReviewText.setText("Could not get review information at this time."); 
    	else
    		mReviewText.setText(mReview);
    }
    
	/**
	 * The dialog is created once and reused, but a new task starts on every call; it gets an empty
	 * argument array because doInBackground reads the activity's fields instead.
	 */
	private void getInfo() {
		if (mProgressDialog == null)
			mProgressDialog = new ProgressDialog(this);
		
		mProgressDialog.setTitle("Getting Song Information");
		mProgressDialog.setMessage("Please wait...");
		mProgressDialog.show();
   
		mInfoTask = new InfoTask();
    	mInfoTask.execute(new String[0]);
    }
	
    private class InfoTask extends AsyncTask<String, Integer, Object  > { 

    	protected Object  doInBackground(String... aAlbumId) {

    		// Runs off the UI thread and writes the text fields directly; bio and review are
    		// stored as returned, null included, and the setters turn null into a fixed message.
    		mBio = mHttpClient.getBio(mArtistId);
        	mReview = mHttpClient.getReview(mAlbumId);
    		
			SlackerHttpClient.RequestResult res = mHttpClient.getLyrics(mTrackId, true);
			// Lyrics and writers come from the first result row only; an empty or missing result
			// leaves both as they were.
			if ((res != null) && (res.values != null) && (res.values.size() > 0)) {
				mLyrics = res.values.get(0).getAsString("lyrics");
				mWriters = res.values.get(0).getAsString("lyrics.writers");
			}
			
			// Set even when some requests returned nothing, so a later save and restore will not
			// fetch again.
			mInfoFetched = true;
			return null;
       }

       protected void onPostExecute(Object result) {
    	   if (mProgressDialog != null) {
    		   // The dialog is closed whatever the outcome; the panes are filled only if the task
    		   // was not cancelled and the activity is not finishing.
    		   mProgressDialog.cancel();
    	   }
    	   if (!isCancelled() && !isFinishing()) {
    		   setLyrics();
    		   setBio();
    		   setReview();
    	   }
       }
    }
}
