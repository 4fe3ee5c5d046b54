/*
 * Full-screen photo viewer that shows one photo at a time from the data store's photo list, moves
 * through it by arrows, D-pad keys or horizontal swipes, and runs a timed slideshow with optional
 * shuffle and repeat. Each onResume reloads the list and resolves the position from the intent, a
 * crop result or the stored id. It then reads the slideshow preferences and decodes the bitmap on
 * a worker thread, and mInitImageLoader displays it on the UI thread. In a slideshow each
 * displayImage queues a loadImageHandler message, whose handling calls loadNextImage, so the loop
 * continues until cancelPost removes the pending message. Any click or touch stops the slideshow
 * and shows the on-screen controls, which fade again three seconds later.
 */
package com.altarel.IMP.photo;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.altarel.IMP.BitmapUtils;
import com.altarel.IMP.DataStore;
import com.altarel.IMP.MediaUtils;
import com.altarel.IMP.RealMediaStore;
import com.altarel.IMP.activity.core.IMPActivity;
import com.altarel.IMP.folderbrower.PhotoSettings;
import com.altarel.RealPlayer.R;
import com.altarel.reporting.DLPStatsManager;
import com.altarel.util.IMPUtil;

import java.util.ArrayList;
import java.util.Random;
import java.util.Vector;

/**
 * Acts as the click listener for the photo view, the arrows, zoom, music and slideshow-resume
 * buttons, so one onClick handles all of them.
 */
public class PhotoView extends IMPActivity implements View.OnClickListener {
    private static final String TAG = "RP-PhotoView";
    private static final boolean sUseBounce = false;
    /**
     * Slideshow delay in milliseconds. onResume replaces it with the interval preference in
     * seconds times 1000, so the default "5" gives 5000.
     */
    protected int sNextImageInterval = 5000;
    /**
     * Slideshow transition: 0 fades in, 1 slides in from the right, 2 slides in from above, and 3
     * picks one of those at random for each image. onResume loads it from preferences with default
     * 4, which matches no case, so no animation is set.
     */
    protected int animationType = 4;
    /**
     * Photo id returned by the crop activity, or -1. onResume moves to it if it is still in the
     * list and then resets it to -1.
     */
    protected int mCurrentId = -1;
    /**
     * Id of the photo to show. It comes from the intent extra, from the path match for a VIEW
     * intent, or from the current position in onPause, and photoInList turns it into mPhotoIndex.
     */
    private int mPhotoID = -1;
    /**
     * Decoded image currently shown. loadImage recycles the previous one before decoding, and a
     * rotation replaces it with a rotated copy.
     */
    protected Bitmap bitmap;

    protected ImageViewTouch mSwitcher;
    /**
     * Position of the shown photo in mImageList, or -1 when there is none.
     */
    protected int mPhotoIndex;
    private DataStore mDataStore;
    /**
     * Photo ids from the data store, reloaded on every onResume.
     */
    private ArrayList<Integer> mImageList;
    protected ImageView lfArr;
    protected ImageView rhArr;
    protected RelativeLayout rt;
    protected ImageView slidPause;
    protected ImageView slidResume;
    protected ImageView zoomOut;
    protected ImageView zoomIn;
    protected ImageView musicOn;
    protected ImageView musicOff;
    protected boolean rightAnim;
    /**
     * Set by the swipe gesture just before a step. displayImage uses the flag once to slide the
     * new photo in from the matching side and then clears it.
     */
    protected boolean leftAnim;
    protected boolean photoOnly = true;
    /**
     * Whether deleting asks first. onResume reads it from preferences, with true as the default.
     */
    protected boolean confirm = false;
    protected boolean shuffleSlide = false;
    protected boolean repeatSlide = false;
    /**
     * True while the slideshow runs. It is set by the "show" intent extra, the menu or the resume
     * button, and cleared by any click, view touch, menu opening or failed decode.
     */
    protected boolean showOn = false;
    private SharedPreferences mPrefs;
    /**
     * Request codes for startActivityForResult. Only the crop result is acted on.
     */
    private final int cropActivity = 1;
    private final int settingAct = 2;
    private Uri mImageUri;
    /**
     * Minimum horizontal scroll, in pixels per onScroll event, that counts as a swipe to the next
     * or previous photo.
     */
    private final float gScrollScale = 20.0f;
    /**
     * Each message advances the slideshow. displayImage posts the next message after
     * sNextImageInterval, so removing message 0 stops the loop.
     */
    private final Handler loadImageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            loadNextImage();
        }
    };
    private GestureDetector mGestureDetector;
    /**
     * List positions, not ids, that the shuffle may still pick. shuffleHistoryManagement rebuilds
     * it as 0..size-1.
     */
    public Vector<Integer> mHistory = new Vector<Integer>(0);
    private ProgressDialog progressDialog;
    /**
     * Duration in milliseconds of the slide-in that follows a swipe.
     */
    private long nextPhotoGestureDuration = 500;

    /**
     * Runs on the UI thread after the worker thread has decoded the bitmap. It hides the spinner
     * that has been up since onCreate, then shows the photo.
     */
    private final Runnable mInitImageLoader = new Runnable() {
        public void run() {
            progressDialog.dismiss();
            displayImage();
            updateZoomButtonsEnabled();
        }
    };

    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        Log.v(TAG, "onCreate()");
        
        setContentView(R.layout.slide_photo);

        // init custom ImageViewTouch
        mSwitcher = (ImageViewTouch) findViewById(R.id.photo);

        mSwitcher.setOnClickListener(this);

        rt = (RelativeLayout) findViewById(R.id.touchLayout);
        lfArr = (ImageView) rt.findViewById(R.id.lftArr);
        rhArr = (ImageView) rt.findViewById(R.id.rhtArr);
        slidPause = (ImageView) rt.findViewById(R.id.slide_pause);
        slidResume = (ImageView) rt.findViewById(R.id.slide_resume);

        zoomOut = (ImageView) rt.findViewById(R.id.zoomOut);
        zoomIn = (ImageView) rt.findViewById(R.id.zoomIn);
        zoomIn.setOnClickListener(this);
        zoomOut.setOnClickListener(this);
        // Only builds the gesture detector that ImageViewTouch.handleTouchEvent feeds from
        // dispatchTouchEvent.
        setupZoomButtonController(findViewById(R.id.photoOuterLayout));

        musicOn = (ImageView) findViewById(R.id.mus_con);
        musicOn.setOnClickListener(this);
        musicOff = (ImageView) findViewById(R.id.mus_dis);
        musicOff.setOnClickListener(this);
        lfArr.setOnClickListener(this);
        rhArr.setOnClickListener(this);
        slidPause.setOnClickListener(this);
        slidResume.setOnClickListener(this);
        mDataStore = DataStore.getInstance(this);

        final Intent intent = getIntent();
        // A VIEW intent carries the photo's address. Otherwise the caller passes a list position
        // in "imageIndex", and onResume settles the final position either way.
        mImageUri = intent.getData();

        showOn = intent.getBooleanExtra("show", false);
        if (mImageUri == null) {
            mPhotoIndex = intent.getIntExtra("imageIndex", -1);
        }

        // onResume looks this id up with photoInList, and the position it finds replaces
        // mPhotoIndex.
        mPhotoID = intent.getIntExtra("imageId", -1);
        // The spinner stays until mInitImageLoader runs or onResume finishes the activity.
        loadProgressBar();

        // Starts the fade-out of the on-screen controls right away.
        mDismissOnScreenControlsHandler.sendEmptyMessage(0);
        if (!showOn) {
        }

        IntentFilter f = new IntentFilter();
        f.addAction("com.altarel.RealPlayer.playbackcomplete");
        f.addAction("com.altarel.RealPlayer.playstatechanged");
        // Keeps the music icons in step with playback started or stopped elsewhere. It is
        // unregistered in onDestroy.
        registerReceiver(mStatusListener, new IntentFilter(f));

        // Show MENU button on devices without a permanent MENU key
        if ((Integer.parseInt(Build.VERSION.SDK)) >= 14) {
            if (!(ViewConfiguration.get(this).hasPermanentMenuKey())) {
                showMenuButton();
            }
        }

    }

    /**
     * Shows only the arrows that can move. At index 0 the right arrow shows only if there is a
     * second photo, and at the last index only the left arrow shows. With a single photo, index 0
     * takes the first branch and both arrows are hidden. The pause or resume button is then chosen
     * from showOn.
     */
    public void screenControlState() {

        if (mPhotoIndex == 0) {
            rhArr.setVisibility(mImageList.size() > 1 ? View.VISIBLE : View.INVISIBLE);
            lfArr.setVisibility(View.INVISIBLE);
        } else if (mPhotoIndex == mImageList.size() - 1) {
            lfArr.setVisibility(View.VISIBLE);
            rhArr.setVisibility(View.INVISIBLE);
        } else {
            rhArr.setVisibility(View.VISIBLE);
            lfArr.setVisibility(View.VISIBLE);

        }

        if (showOn) {
            slidResume.setVisibility(View.INVISIBLE);
            slidPause.setVisibility(View.VISIBLE);
        } else {
            slidResume.setVisibility(View.VISIBLE);
            slidPause.setVisibility(View.INVISIBLE);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.photo_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true only for the menu ids handled below.
        boolean result = false;

        switch (item.getItemId()) {
        case R.id.settings:
            Intent settingIntent = new Intent(this, PhotoSettings.class);
            startActivityForResult(settingIntent, settingAct);
            result = true;
            break;

        case R.id.sldSh:
            // Rebuilds the shuffle pool and schedules the first advance one interval later, so the
            // current photo stays up until then.
            showOn = true;
            shuffleHistoryManagement();
            slideShowSetUp();
            result = true;
            break;

        case R.id.photoSh:
            IMPUtil.shareContent(this, mDataStore.getPhotoById(mImageList.get(mPhotoIndex)).getUri(),
                    IMPUtil.ImageType);
            result = true;
            break;

        case R.id.rotLeft:
            rotateLeft();
            dismissOnScreenControls();
            result = true;
            break;

        case R.id.rotRight:
            rotateRight();
            dismissOnScreenControls();
            result = true;
            break;

        case R.id.del:
            deletePhoto(mPhotoIndex);
            result = true;
            break;

        case R.id.cropMenu:
            Intent crp = new Intent(this, CropImage.class);
            // The stored uri string is parsed for the crop activity, and the result arrives in
            // onActivityResult.
            Uri data = Uri.parse(mDataStore.getPhotoById(mImageList.get(mPhotoIndex)).getUri());
            crp.setData(data);
            startActivityForResult(crp, cropActivity);
            result = true;
            break;
        }
        return result;

    }

    @Override
    public boolean onMenuOpened(int featureId, Menu m) {
        // Opening the menu stops the slideshow and shows the controls. Closing it restarts their
        // fade timer.
        showOn = false;
        cancelPost();
        clickUIChange();
        return true;
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        dismissOnScreenControls();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only a successful crop sets mCurrentId to the returned id and flags the browser for
        // refresh. Any other result, such as a return from settings, clears it. onResume runs
        // after this and jumps to that id.
        if (resultCode == RESULT_OK && requestCode == cropActivity) {
            mCurrentId = data.getIntExtra("id", -1);
            PhotosBrowser.mRefresh = true;
        } else {
            mCurrentId = -1;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        Log.v(TAG, "onResume()");

        // Reloaded on every resume, so positions can shift after a delete, a crop or a media
        // change.
        mImageList = mDataStore.getPhotoList(this);
        
        // A photo opened by its address (a VIEW intent) is looked up by its path.
        if (mImageUri != null && mImageList != null) {
            // Matches only when the stored uri string equals the intent's path. mImageUri is then
            // cleared so later resumes skip this lookup.
            for (Integer id : mImageList) {
                if (mDataStore.getPhotoById(id).getUri().equals(mImageUri.getPath())) {
                    mPhotoID = id;
                    break;
                }
            }
            mImageUri = null;
        }
        
        // Finishes unless mPhotoID is in the list. photoInList also writes mPhotoIndex, so the
        // else branch starts from that id's position; for example, id 42 at position 3 gives
        // tempIndex 3.
        if (mImageList == null || mImageList.size() == 0 || !photoInList()) {
            progressDialog.dismiss();
            finish();
            return;

        } else {
        	 int tempIndex = mPhotoIndex;
             
             // A cropped photo returned through onActivityResult takes priority if it is still in
             // the reloaded list.
             if (mCurrentId != -1 && mImageList.indexOf(mCurrentId) != -1) {
                 tempIndex = mImageList.indexOf(mCurrentId);
                 mCurrentId = -1;
             }
             
             if (tempIndex == -1) {
                 if (mCurrentId == -1) mCurrentId = (int) IMPUtil.getPref(this, "photoId", -1L);     
                 
                 if (mCurrentId != -1) tempIndex = mImageList.indexOf(mCurrentId);
             }
             
             if (tempIndex == -1) tempIndex = 0;
             
             mPhotoIndex = tempIndex;
        }

        // During a slideshow the arrows and zoom buttons are hidden. Otherwise they show, and zoom
        // enabling follows the current scale.
        if (showOn) {
            lfArr.setVisibility(View.INVISIBLE);
            rhArr.setVisibility(View.INVISIBLE);
            zoomIn.setVisibility(View.INVISIBLE);
            zoomOut.setVisibility(View.INVISIBLE);
        } else {
            lfArr.setVisibility(View.VISIBLE);
            rhArr.setVisibility(View.VISIBLE);
            zoomIn.setVisibility(View.VISIBLE);
            zoomOut.setVisibility(View.VISIBLE);
            updateZoomButtonsEnabled();
        }

        confirm = IMPUtil.getPref(this, "pref_confirm_delete_key", true);

        String slide_interval = IMPUtil.getPref(this, "pref_gallery_slideshow_interval_key", "5");
        // Integer.parseInt throws on a non-numeric stored value.
        sNextImageInterval = Integer.parseInt(slide_interval) * 1000;

        String slide_transaction = IMPUtil.getPref(this, "pref_gallery_slideshow_transition_key", "4");
        animationType = Integer.parseInt(slide_transaction);
        repeatSlide = IMPUtil.getPref(this, "pref_gallery_slideshow_repeat_key", false);
        shuffleSlide = IMPUtil.getPref(this, "pref_gallery_slideshow_shuffle_key", false);
        // Resuming a shuffled slideshow refills the pool, so every photo can be picked again.
        if (showOn && shuffleSlide)
            shuffleHistoryManagement();

        dismissOnScreenControls();
        // Decoding runs off the UI thread, and its result is shown through a post to
        // loadImageHandler.
        separateThreadImageLoading();

    }

    @Override
    public void onStart() {
        Log.v(TAG, "onStart()");
        // Shows the icon for the opposite action: musicOff while music plays, musicOn while it is
        // stopped.
        if (MediaUtils.isPlaying()) {
            musicOn.setVisibility(View.INVISIBLE);
            musicOff.setVisibility(View.VISIBLE);
        } else {
            musicOff.setVisibility(View.INVISIBLE);
            musicOn.setVisibility(View.VISIBLE);
        }
        super.onStart();
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    @Override
    public void onPause() {
        Log.v(TAG, "onPause()");
        // Drops pending slideshow steps, a queued first display and the control fade before the
        // view is cleared.
        cancelPost();
        if (mSwitcher != null) {
            mSwitcher.clear();
        }

        if (mImageList == null || mImageList.size() == 0) {
            mPhotoIndex = -1;
        }

        // The id at the current position is stored, not the index, so a reload with a changed list
        // can still find it. -1L is stored when there is no list. onResume finds the shown photo
        // again by mPhotoID.
        if (mPhotoIndex != -1) {
            mPhotoID = mImageList.get(mPhotoIndex);
        }
        IMPUtil.setPref(this, "photoId", mPhotoIndex != -1 ? mImageList.get(mPhotoIndex) : -1L);
        super.onPause();
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy()");

        // Pairs with registerReceiver in onCreate.
        unregisterReceiver(mStatusListener);

        if (mSwitcher != null) {
            // Drops the view's back reference to this activity.
            mSwitcher.phtView = null;
            mSwitcher = null;
        }

        super.onDestroy();
    }
    
    /**
     * Maps mPhotoID to its position and stores it in mPhotoIndex. An id absent from the list
     * resets both to -1 and returns false.
     */
    private boolean photoInList() {
    	mPhotoIndex = mImageList.indexOf(mPhotoID);
    	
    	if (mPhotoIndex == -1) {
    		mPhotoID = -1;
    		return false;
    	}
    	
    	return true;
    }

    /**
     * Non-cancelable spinner shown from onCreate until the first image is ready.
     */
    private void loadProgressBar() {
        progressDialog = new ProgressDialog(PhotoView.this);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(getString(R.string.loading_pictures));
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {

        boolean flag = true;
        int keyCode = event.getKeyCode();
        
        // Any key except volume up or down removes the pending slideshow step, while showOn itself
        // stays true.
        if (showOn && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN && keyCode != KeyEvent.KEYCODE_VOLUME_UP) {
            cancelPost();
        }
        
        switch (keyCode) {
        // The D-pad centre is consumed with no action.
        case KeyEvent.KEYCODE_DPAD_RIGHT:
            // Steps only on ACTION_DOWN, so one key press moves one photo; the up event is still
            // consumed.
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                loadNextImage();
            break;

        case KeyEvent.KEYCODE_DPAD_LEFT:
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                loadPreviousImage();
            break;

        case KeyEvent.KEYCODE_DPAD_CENTER:
            break;

        case KeyEvent.KEYCODE_BACK:
            closeOptionsMenu();
            // fall through so the back key is still handled by the activity

        default:
            // Other keys, and BACK after the menu is closed, go to the default dispatch.
            flag = super.dispatchKeyEvent(event);
            break;
        }
        return flag;
    }

    /**
     * Decodes the photo at mPhotoIndex into bitmap. The worker thread passes false; UI-thread
     * callers pass true so the view is cleared first. Like displayImage and the rotations, it is
     * synchronized on the activity, so these bodies never run at the same time.
     */
    protected synchronized void loadImage(boolean fromUIThread) {
        Log.v(TAG, "loadImage");

        if (fromUIThread && mSwitcher != null)
            mSwitcher.clear();
        
        if (mHistory != null) {
            // In a shuffled slideshow the next position is drawn at random from the remaining
            // pool. For example, the pool [0, 2, 5] may give mPhotoIndex 5.
            if (shuffleSlide && showOn && mHistory.size() != 0) {
                mPhotoIndex = mHistory.elementAt(new Random().nextInt(mHistory.size()));
                
            }
        }
        
        // The old bitmap is recycled before the next decode, so only one decoded image is held.
        if (bitmap != null) {
            bitmap.recycle();
        }
        bitmap = null;
        System.gc();

        RealMediaStore.MediaFile m = mDataStore.getPhotoById(mImageList.get(mPhotoIndex));
        bitmap = BitmapUtils.getPhotoBitmap(m.getUri(), m.getOrientation());
        
    }

    /**
     * Shows bitmap with at most one animation, chosen by how the photo was reached: a swipe
     * slide-in first, otherwise the configured slideshow transition. A null bitmap during a
     * slideshow stops it and shows a toast.
     */
    private synchronized void displayImage() {

    	if (mSwitcher != null && bitmap != null) {
	        Animation ani = null;
	        if (leftAnim || rightAnim) {
	            // leftAnim follows a leftward swipe to the next photo, so the image enters from
	            // the right edge; rightAnim enters from the left.
	            if (leftAnim)
	                ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1, Animation.RELATIVE_TO_SELF, 0,
	                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 0);
	            else if (rightAnim)
	                ani = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1, Animation.RELATIVE_TO_SELF, 0,
	                        Animation.RELATIVE_TO_SELF, 0, Animation.RELATIVE_TO_PARENT, 0);
	            
	            // use the same duration for animations as for the gesture switcher
	            ani.setDuration(nextPhotoGestureDuration);
	            ani.startNow();
	            mSwitcher.setAnimation(ani);
	            
	            // use animation only one time
	            leftAnim = false;
	            rightAnim = false;
	            
	        } else if (showOn) {
	            // Type 3 draws 0, 1 or 2 for this image only, and temp restores 3 so the next
	            // image draws again.
	            int temp = animationType;
	            if (animationType == 3) {
	                Random r = new Random();
	                animationType = r.nextInt(3);
	            }
	            switch (animationType) {
	            case 0:
	                ani = new AlphaAnimation(0f, 1f);
	                break;
	            case 1:
	                ani = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 1, TranslateAnimation.RELATIVE_TO_SELF, 0,
	                        TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_PARENT, 0);
	                break;
	            case 2:
	                ani = new TranslateAnimation(TranslateAnimation.RELATIVE_TO_SELF, 0, TranslateAnimation.RELATIVE_TO_SELF, 0,
	                        TranslateAnimation.RELATIVE_TO_SELF, -1, TranslateAnimation.RELATIVE_TO_PARENT, 0);
	                break;
	            }
	            // Types above 3 leave ani null, so no animation is attached.
	            if (animationType <= 3) {
	                ani.setDuration(700);
	                ani.startNow();
	                animationType = temp;
	                mSwitcher.setAnimation(ani);
	            }
	        }
	        
	        mSwitcher.setImageBitmap(bitmap, false);
	        mSwitcher.invalidate();
	        
	        updateZoomButtonsEnabled();
	        screenControlState();

	        if (showOn) {
	            // Queues the next slideshow step. Because every display does this, the loop runs
	            // until cancelPost removes the message.
	            loadImageHandler.sendEmptyMessageDelayed(0, sNextImageInterval);
	        }

	        // Counts one statistics event for each photo shown.
	        DLPStatsManager.getInstance(this).trackEvent("ssv", 1);
    	} else {
            if (showOn) {
                showOn = false;
                cancelPost();
                clickUIChange();
                Toast.makeText(this, R.string.corruptImage, Toast.LENGTH_LONG).show();
            }
    	}
    }

    /**
     * In a slideshow with shuffle, the shown index leaves the pool unless repeat is on, and an
     * empty pool finishes the activity. Without shuffle, repeat wraps from the last photo to 0,
     * and otherwise the last photo finishes the activity. Outside a slideshow it steps only while
     * a next photo exists; with 4 photos, index 2 moves to 3 and index 3 stays.
     */
    protected void loadNextImage() {

        if (showOn) {
            if (shuffleSlide) {
                if (repeatSlide == false) {
                    int mHIndex = mHistory.indexOf(mPhotoIndex);
                    // An index not in the pool returns before displayImage, so no further step is
                    // queued.
                    if (mHIndex < 0 || mHIndex >= mHistory.size()) {
                        return;
                    }
                    mHistory.removeElementAt(mHIndex);
                }
                if (mHistory.size() == 0) {
                    finish();
                    return;
                }

            } else if (repeatSlide && mPhotoIndex + 1 >= mImageList.size()) {
                // Repeat without shuffle wraps past the last photo back to the first.
                mPhotoIndex = 0;
            } else if (mPhotoIndex > mImageList.size() - 2) {
                finish();
                return;
            } else
                mPhotoIndex++;

            loadImage(true);
            displayImage();

        } else {

            if (mPhotoIndex <= mImageList.size() - 2) {
                mPhotoIndex++;
                loadImage(true);
                displayImage();

            } else {
                // Clears a pending swipe animation so it isn't applied to a later display.
                rightAnim = false;
                leftAnim = false;
            }
        }
    }

    protected void loadPreviousImage() {

        // Steps back unless at index 0, and never wraps, in or out of a slideshow.
        if (mPhotoIndex != 0) {
            mPhotoIndex--;
            loadImage(true);
            displayImage();

        } else {
            rightAnim = false;
            leftAnim = false;
        }
    }

    @Override
    public void onClick(View v) {
        // Every click, the resume button included, first stops the slideshow and shows the
        // controls. The resume case then starts it again.
        showOn = false;
        cancelPost();
        clickUIChange();

        switch (v.getId()) {

        case R.id.mus_dis:
        case R.id.mus_con:
        	// The icons change when mStatusListener receives the play-state broadcast.
        	MediaUtils.togglePlaybackForSlideShow(this);
            break;

        case R.id.lftArr:
            loadPreviousImage();
            break;

        case R.id.rhtArr:
            loadNextImage();
            break;

        case R.id.slide_resume:
            slidResume.setVisibility(View.INVISIBLE);
            slidPause.setVisibility(View.VISIBLE);
            showOn = true;
            shuffleHistoryManagement();
            slideShowSetUp();
            break;

        case R.id.zoomOut:
        	
        	mSwitcher.zoomOut();
        	updateZoomButtonsEnabled();
        	
            break;

        case R.id.zoomIn:
        	
        	mSwitcher.zoomIn();
        	updateZoomButtonsEnabled();
        	
            break;
            
        default:
        	break;
        }
    }
    
    private void updateZoomButtonsEnabled() {
    	if (mSwitcher != null) {
    		float scale = mSwitcher.getScale();
	    	
	    	// Zoom in stays enabled below the view's maximum zoom and zoom out above scale 1, so
	    	// at scale 1.0 only zoom in is enabled when mMaxZoom exceeds 1.
	    	zoomIn.setEnabled(scale < mSwitcher.mMaxZoom);
	    	zoomOut.setEnabled(scale > 1.0f);
    	}
    }

    /**
     * Cancels any running fade on the control layer, makes it and the zoom buttons visible, and
     * restarts the three-second dismiss timer.
     */
    protected void clickUIChange() {

        screenControlState();
        if ((rt.getAnimation() != null && !rt.getAnimation().hasEnded()) || rt.isShown()) {
            // Clearing the animation stops a fade already started by the dismiss handler.
            rt.setAnimation(null);

        }

        rt.setVisibility(View.VISIBLE);
        zoomIn.setVisibility(View.VISIBLE);
        zoomOut.setVisibility(View.VISIBLE);
        dismissOnScreenControls();

    }

    protected void dismissOnScreenControls() {
        // Removing first leaves a single pending fade, timed three seconds after the latest call.
        mDismissOnScreenControlsHandler.removeMessages(0);
        mDismissOnScreenControlsHandler.sendEmptyMessageDelayed(0, 3000);
    }

    private Handler mDismissOnScreenControlsHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            // An already hidden layer is left alone; otherwise it fades over three seconds and is
            // marked invisible.
            if (!(rt.getVisibility() == View.VISIBLE)) {
                return;
            }

            AlphaAnimation a = new AlphaAnimation(1f, 0f);
            a.setDuration(3000);
            a.startNow();
            rt.setAnimation(a);
            rt.setVisibility(View.INVISIBLE);
        }
    };

    private synchronized void rotateRight() {
	    if (bitmap != null) {
		    Matrix matrix = new Matrix();
		    // Rotates the shown bitmap 90 degrees clockwise into a new bitmap and redisplays it.
		    // Only the in-memory image changes.
		    matrix.postRotate(90);
		    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
		            bitmap.getHeight(), matrix, true);
		       displayImage();
	    }
    }

    private synchronized void rotateLeft() {
	    if (bitmap != null) {
		    Matrix matrix = new Matrix();
		    // 270 degrees, that is, 90 counter-clockwise.
		    matrix.postRotate(270);
		    bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
		
		
		    bitmap.getHeight(), matrix, true);
		    displayImage();
	    }
    }

    public void deletePhoto(final int i) {

        // Without confirmation the photo at position i is deleted at once. With it, the dialog
        // deletes the photo at mPhotoIndex when Yes is tapped. Either way the browser is flagged
        // to refresh and the activity finishes.
        if (!(confirm)) {
            mDataStore.deletePhotoById(mImageList.get(i));

            PhotosBrowser.mRefresh = true;
            finish();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            builder.setMessage(R.string.delete_prompt_msg).setCancelable(false)
                    .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            mDataStore.deletePhotoById(mImageList.get(mPhotoIndex));

                            PhotosBrowser.mRefresh = true;
                            finish();
                        }
                    }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            AlertDialog alert = builder.create();
            alert.show();
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent m) {
        // Each touch goes through normal view dispatch first, then to the gesture detector, and is
        // always reported as consumed.
        super.dispatchTouchEvent(m);
        mSwitcher.handleTouchEvent(m);
        return true;
    }

    private void setupZoomButtonController(View rootView) {
        mGestureDetector = new GestureDetector(this, new MyGestureListener());
    }

    /**
     * At scale above 1 a scroll pans the image. Otherwise a horizontal scroll of more than 20 px
     * in one event steps photos, at most once every 1.5 s, so one swipe doesn't skip several. For
     * example, distanceX 35 loads the next photo, and another 35 arriving 200 ms later is ignored.
     */
    private class MyGestureListener extends GestureDetector.SimpleOnGestureListener {
        private final long minEventGap = 1500;

        private long lastEventTime = 0;

        @Override
        public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

            long time = System.currentTimeMillis();
            ImageViewTouch imageView = mSwitcher;

            if (imageView.getScale() > 1F) {
                // Scroll distances are the previous position minus the current one, so they are
                // negated to move the image with the finger.
                imageView.postTranslate(-distanceX, -distanceY, false);
                imageView.center(true, true, false);
            } else if (time - lastEventTime >= minEventGap) {
                if (distanceX > gScrollScale) {
                    leftAnim = true;
                    loadNextImage();
                    lastEventTime = time;
                } else if (distanceX < -gScrollScale) {
                    rightAnim = true;
                    loadPreviousImage();
                    lastEventTime = time;
                }
            }
            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent e) {
            super.onSingleTapConfirmed(e);
            return true;
        }
    }

    public void slideShowSetUp() {
        dismissOnScreenControls();
        Log.v(TAG, "slideShowSetUp:sNextImageInterval:" + sNextImageInterval);
        // Queues only the first advance, so the current photo stays for one interval. Each
        // displayImage then queues the next.
        loadImageHandler.sendEmptyMessageDelayed(0, sNextImageInterval);

    }

    public void shuffleHistoryManagement() {

        // Refills the pool with every position, so three photos give [0, 1, 2]. Assigning a new
        // Vector discards the earlier pool.
        mHistory = new Vector<Integer>(mImageList.size());
        for (int i = 0; i < mImageList.size(); i++) {
            mHistory.add(i, i);

        }
    }

    public void separateThreadImageLoading() {
        // Clears the view on the UI thread, decodes on a new thread, then posts mInitImageLoader
        // to the main-thread handler to display the result.
        mSwitcher.clear();
        Thread t = new Thread() {
            public void run() {
            	
                loadImage(false);
                loadImageHandler.post(mInitImageLoader);
            }
        };
        t.start();
    }

    private void cancelPost() {
        // Removes pending slideshow steps, a queued first display and a pending control fade.
        loadImageHandler.removeMessages(0);
        loadImageHandler.removeCallbacks(mInitImageLoader);
        mDismissOnScreenControlsHandler.removeMessages(0);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        Log.d(TAG, "onConfigurationChanged");
    }

    @Override
    protected void onSDCardMounted() {
        super.onSDCardMounted();
        Log.d(TAG, "onSDCardMounted");
        // A remount reruns onResume to reload the list and show the photo again.
        onResume();
    }

    @Override
    protected void onSDCardUnmounted() {
        super.onSDCardUnmounted();
        Log.w(TAG, "No SDCARD, finishing.");
        // Without storage the photos can't be read, so the viewer closes.
        finish();
    }

    /**
     * Image view that gets its PhotoView by casting its context, so it must be created inside a
     * PhotoView. It uses that reference to route touches to the activity's gesture detector and to
     * stop the slideshow.
     */
    static class ImageViewTouch extends ImageViewTouchBase {
    	PhotoView phtView;
        Paint[] mPaints = new Paint[1];
        boolean mDown;
        

        public ImageViewTouch(Context context) {
            super(context);
            phtView = (PhotoView) context;
            setScaleType(ScaleType.CENTER);
            setupPaint();
        }

        public ImageViewTouch(Context context, AttributeSet attrs) {
            super(context, attrs);
            phtView = (PhotoView) context;
            setupPaint();
        }

        protected void postTranslate(float dx, float dy, boolean bounceOK) {
            super.postTranslate(dx, dy);
            center(true, false, false);
        }
        
        public boolean handleTouchEvent(MotionEvent m) {
        	// dispatchTouchEvent calls this for every touch.
        	return phtView.mGestureDetector.onTouchEvent(m);
        }
        
        private void setupPaint() {
            // Fills each slot of mPaints with an opaque yellow, anti-aliased fill paint.
            for (int i = 0; i < mPaints.length; ++i) {
                Paint p = new Paint();
                p.setARGB(255, 255, 255, 0);
                p.setAntiAlias(true);
                p.setStyle(Paint.Style.FILL);
                p.setStrokeWidth(3f);
                mPaints[i] = p;
            }
        }
        
        public boolean onTouchEvent(MotionEvent event) {
        	// When there are photos, a touch on the view stops the slideshow and shows the
        	// controls. It always reports the event handled.
        	if (phtView.mImageList != null && phtView.mImageList.size() != 0) {
                phtView.showOn = false;
                phtView.cancelPost();
                phtView.clickUIChange();
        	}
        	return true;
        }
    }
    
    private void showMenuButton(){
        // The layout may not contain this button, so it is only shown and wired when found.
        ImageButton menuButton = (ImageButton)findViewById(R.id.btn_menu);
        
    	if (menuButton != null) {
	        menuButton.setVisibility(View.VISIBLE);
	        menuButton.setOnClickListener(new View.OnClickListener(){
	            @Override
	            public void onClick(View v) {
	            	openOptionsMenu();
	            }
	        });
    	}
    }
    
    private BroadcastReceiver mStatusListener = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // Playback-complete always shows musicOn. A play-state change shows musicOff while the
            // "isplaying" extra is true.
            if (action.equals("com.altarel.RealPlayer.playbackcomplete")) {
                musicOn.setVisibility(View.VISIBLE);
                musicOff.setVisibility(View.INVISIBLE);
            } else if (action.equals("com.altarel.RealPlayer.playstatechanged")) {
                boolean isPlaying = intent.getBooleanExtra("isplaying", false);

                if (isPlaying) {
                    musicOn.setVisibility(View.INVISIBLE);
                    musicOff.setVisibility(View.VISIBLE);
                } else {
                    musicOn.setVisibility(View.VISIBLE);
                    musicOff.setVisibility(View.INVISIBLE);
                }
            }
        }
    };
}
