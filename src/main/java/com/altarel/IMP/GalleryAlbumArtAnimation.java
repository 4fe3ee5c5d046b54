package com.altarel.IMP;

import android.app.Activity;
import android.view.View;

import com.altarel.IMP.activity.music.NowPlayingGallery;
import com.altarel.RealPlayer.R;

public class GalleryAlbumArtAnimation {
	public static final String TAG = "RP-GalleryAlbumArtAnimation";
 
	/**
	 * These are indices into the renderer's six-slot image array. Index 3 has no name and is never
	 * displayed.
	 */
	public final static int POSITION_CUR 		= 0;
	public final static int POSITION_PREV 		= 1;
	public final static int POSITION_PREV2 	= 2;
	public final static int POSITION_NEXT 		= 5;
	public final static int POSITION_NEXT2 		= 4;

	/**
	 * default icon ID 
	 */
	private int mDefaultResId = 0;
	private Activity mParentActivity;
	private NowPlayingGallery mGallery;
	private GalleryAlbumArtsRenderer mRenderer;
	
	public GalleryAlbumArtAnimation(Activity parentActivity,  int defaulIcontResId) {
		
		mParentActivity = parentActivity;
		
		// The activity's content view must already contain this view; otherwise findViewById
		// returns null and setAdapter below throws.
		mGallery = (NowPlayingGallery)mParentActivity.findViewById(R.id.gallery_art_surfaceview);
		
       	mRenderer = new GalleryAlbumArtsRenderer(mParentActivity, mGallery);
        mGallery.setAdapter(mRenderer);
        
        // This selects gallery position 2, the middle one. The renderer's translate table maps
        // position 2 to slot POSITION_CUR, so the current album ends up selected, not PREV2.
        mGallery.setSelection(POSITION_PREV2, false);
        
	}
	
	public void setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
		
		mGallery.setLongClickable(true);
		mGallery.setOnLongClickListener(onLongClickListener);
	}
	
	public void setOnTouchListener(View.OnTouchListener onTouchListener) {
		
		mGallery.setOnTouchListener(onTouchListener);
	}
	

	/*
	 * onPause: hide the gallery and call mRenderer.onPause(),
	 * which releases the album bitmaps.
	 */
	public void onPause() {
		
		// The gallery is hidden before the renderer recycles its bitmaps, so it does not draw them
		// after they are freed.
		mGallery.setVisibility(View.INVISIBLE);
		mRenderer.onPause();
	}
	
	/**
	 * onResume: show the gallery and call mRenderer.onResume().
	 */
	public void onResume() {
		
		mGallery.setVisibility(View.VISIBLE);
		mRenderer.onResume();
	}
	
	public void onStop() {
	}
	/**
	 * Use this function to set an image based on an URL or a file path
	 * 
	 * @param imageUrl - URL 
	 * @param positionRelatedToCur
	 */
	public void setImage(String imageUrl, int positionRelatedToCur) {
		
		mRenderer.setImageUrl(imageUrl, positionRelatedToCur);
	}
	
	/**
	 * Set the slot with the default icon ID 
	 * 
	 * @param positionRelatedToCur
	 */
	public void resetImage(int positionRelatedToCur) {

		mRenderer.resetImage(positionRelatedToCur);
	}
	
	/**
	 * Hide the slot 
	 * 
	 * @param positionRelatedToCur
	 */
	public void hideImage(int positionRelatedToCur) {
		mRenderer.hideImage(positionRelatedToCur);
	}
	
	public void nextSlacker() {			 
		 mRenderer.reloadAlbums();
		 startAnimate();
		 mRenderer.rotateLeft();
		 mRenderer.handLastRotation();
		 startAnimate();
	}
	
	public void resetPrevAfterAnimation() {
		mRenderer.handLastRotation();
	}

	public void next() {

		startAnimate();
	}
	
	public void previous() {
		startAnimate();
	}
	
	public void reloadAlbums() {
		mRenderer.reloadAlbums();
		mGallery.setSelection(POSITION_PREV2, false);
		startAnimate();
	}
	
	public synchronized void startAnimate() {
		mRenderer.reloadAlbums();
		mGallery.setSelection(POSITION_PREV2, false);
		mGallery.requestLayout();
	}
}
