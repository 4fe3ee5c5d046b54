/*
 * Supplies a Gallery with album-art views for a strip of neighbouring tracks, keeping six
 * AlbumImage slots indexed by the GalleryAlbumArtAnimation position constants. Callers fill or
 * clear a slot with setImageUrl, resetImage or hideImage, then call reloadAlbums so that
 * notifyDataSetChanged makes the gallery ask getView again. getView maps each of the five gallery
 * positions to a slot through mPositionTranslate and sizes the view by the slot's center flag.
 * Each slot owns one 512x512 bitmap, which is recycled when replaced and in onPause, so after
 * onPause getView hands out null bitmaps until slots are loaded again.
 */
package com.altarel.IMP;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageView;

import com.altarel.IMP.activity.music.NowPlayingGallery;
import com.altarel.RealPlayer.R;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class GalleryAlbumArtsRenderer extends BaseAdapter {

	private Context mContext;
	public static final String TAG = "RP-GalleryAlbumArtsRenderer";

	/**
	 * Number of slots; indexes 0 to 5 match the position constants, so every constant must stay
	 * below this value.
	 */
	static final int NUM_IMAGES = 6;

	private int mDefaultImageResourceId = R.drawable.placeholder_album_icon;

	/**
	 * One slot per position constant, all created in the constructor, so no entry is null after
	 * construction.
	 */
	private AlbumImage mAlbumImages[] = null;

	// changing is left or right?
	private boolean mMoveLeft;

	/**
	 * The background resource and the sizes below are copied from the NowPlayingGallery only by
	 * the constructor that takes one; the other constructors leave them at 0.
	 */
	private int mGalleryItemBackground;

	private int mCenterHeight;

	private int mCenterWidth;

	private int mSideHeight;

	private int mSideWidth;

	private int mSideMarginTop;
	
	private NowPlayingGallery mGallery;
	
	/**
	 * Maps an adapter position to a slot index, from left to right: gallery position 2 shows slot
	 * POSITION_CUR (0) and position 3 shows POSITION_NEXT (5). Its length must equal getCount.
	 */
	private int []mPositionTranslate = {
			GalleryAlbumArtAnimation.POSITION_PREV2, 
			GalleryAlbumArtAnimation.POSITION_PREV,  
			GalleryAlbumArtAnimation.POSITION_CUR,   
			GalleryAlbumArtAnimation.POSITION_NEXT,  
			GalleryAlbumArtAnimation.POSITION_NEXT2};
	
	private boolean mHandleLastRotation = false;

	/**
	 * Creates the adapter with the given default album icon
	 * 
	 * @param context
	 */
	public GalleryAlbumArtsRenderer(Context context, AttributeSet attrs,
			int resourceId) {

		mContext = context;

		mDefaultImageResourceId = resourceId;

		mAlbumImages = new AlbumImage[NUM_IMAGES];
		// Every slot starts with the default resource id and no bitmap, so getView sets a null
		// image until a slot is loaded.
		for (int i = 0; i < NUM_IMAGES; i++) {

			mAlbumImages[i] = new AlbumImage(mDefaultImageResourceId);
		}

		// Position 0 is at the center
		mAlbumImages[GalleryAlbumArtAnimation.POSITION_CUR].setCenter(true);

		// position 2 on the left is not visible.
		mAlbumImages[GalleryAlbumArtAnimation.POSITION_PREV2].setVisible(false);

		// position 4 on the right is not visible.
		mAlbumImages[GalleryAlbumArtAnimation.POSITION_NEXT2].setVisible(false);
	}

	public GalleryAlbumArtsRenderer(Context context, AttributeSet attrs) {
		this(context, attrs, R.drawable.placeholder_album_icon);
	}

	public GalleryAlbumArtsRenderer(Context context, NowPlayingGallery gallery) {
		this(context, gallery.getAttrs(), R.drawable.placeholder_album_icon);
		
		mGallery = gallery;
		
		mGalleryItemBackground = mGallery.mGalleryItemBackground;
		mCenterHeight = mGallery.mCenterHeight;
		mCenterWidth = mGallery.mCenterWidth;
		mSideHeight = mGallery.mSideHeight;
		mSideWidth = mGallery.mSideWidth;
		mSideMarginTop = mGallery.mSideMarginTop;
	}
	
	public int getCount() {
		// Five gallery items for six slots; the count matches the five entries of
		// mPositionTranslate, so each pos passed to getView stays in range.
		return NUM_IMAGES - 1;
	}

	/*
	 * Return the associated data to the specified position in the data set.
	 * 
	 */
	public Object getItem(int position) {

		return null;
	}

	/**
	 * 
	 * Return the row id associated with the specified position in the list.
	 * 
	 */
	public long getItemId(int position) {
		return position;
	}

	/*
	 * Get a View that displays the data at the specified position in the data set
	 */
	public View getView(int pos, View convertView, ViewGroup parent) {

		// A new view is built on every call and convertView is not reused, so each
		// notifyDataSetChanged rebuilds all five views from the slots' current state.
		TheImageView imageView = new TheImageView(mContext);
		AlbumImage pImage = mAlbumImages[mPositionTranslate[pos]];

		imageView.setImageBitmap(pImage.getImage());
		imageView.setBackgroundResource(mGalleryItemBackground);
		// compute the padding
		imageView.setPadding(8, 0, 8, 0);
		// set the layout params
		if (pImage.isCenter()) {
			imageView.setLayoutParams(new Gallery.LayoutParams(mCenterWidth,mCenterHeight));
		}
		else {
			imageView.setLayoutParams(new Gallery.LayoutParams(mSideWidth, mSideHeight));
			// For side items this replaces the 8-pixel horizontal padding set above with only a
			// top offset, which lowers the smaller side art by mSideMarginTop.
			imageView.setPadding(0, mSideMarginTop, 0, 0);
		}
                	
		// set the visibility
		if (pImage.isVisible()) {
			imageView.setVisibility(View.VISIBLE);
		} else {
			// INVISIBLE keeps the item's space in the gallery layout, so hidden outer slots still
			// hold their place in the strip.
			imageView.setVisibility(View.INVISIBLE);
		}

		imageView.setScaleType(ImageView.ScaleType.FIT_XY);

		return imageView;
	}


	/**
	 * View class for the image
	 */

	private class TheImageView extends ImageView {

		public TheImageView(Context context, AttributeSet attrs, int defStyle) {
			super(context, attrs, defStyle);
		}

		public TheImageView(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		public TheImageView(Context context) {
			super(context);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);

		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
	}

	/**
	 * One album-art slot: a source (URL or file path, else a resource id), the layout flags read
	 * by getView, and the bitmap it owns.
	 */
	private class AlbumImage {

		private String mImageUrl = null;
		private int mImageResourceId = -1;
		private boolean mShow = false;
		private boolean mCenter = false;
		private boolean mVisible = true;
		private Bitmap mBitmap = null;
 
		public AlbumImage(int defaultResourceID) {
			mImageResourceId = defaultResourceID;
		}

		public Bitmap getImage() {
			return mBitmap;
		}

		/**
		 * Tries the URL first, then the resource id, then the default resource, and scales the
		 * result to 512x512 before replacing mBitmap; if every source fails, mBitmap keeps its old
		 * bitmap.
		 */
		public void loadImage() {
			
			Bitmap bm = null;
			if (mImageUrl != null) {
				bm = downloadImageToBitmap(mImageUrl);
			}
			else if (-1 !=  mImageResourceId){					
				bm = BitmapFactory.decodeResource(mContext.getResources(), mImageResourceId);
			}
			
			if (bm == null){
				bm = BitmapFactory.decodeResource(mContext.getResources(), mDefaultImageResourceId);
			}
			
			if (bm != null) {
				// The previous bitmap is recycled before the new one is stored, so each slot holds
				// at most one live bitmap.
				if (mBitmap != null) {
					mBitmap.recycle();
				}
				
				int newWidth = 512;
				int newHeight = 512;
				mBitmap = Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
				// The identity check keeps the new mBitmap from being recycled when the scaler
				// hands back its source unchanged.
				if (mBitmap != bm) {
					bm.recycle();
				}
			}
		}

		public void hideImage() {
			mShow = false;
		}

		/**
		 * Drops the URL so a later loadImage falls back to the resource id, and shows the default
		 * icon at once.
		 */
		public void resetImage() {
			mImageUrl = null;

			Bitmap bm = BitmapFactory.decodeResource(mContext.getResources(),
					mDefaultImageResourceId);
			if (bm != null) {
				if (mBitmap != null) {
					mBitmap.recycle();
				}
				int newWidth = 512;
				int newHeight = 512;
				mBitmap = Bitmap.createScaledBitmap(bm, newWidth, newHeight, false);
				if (mBitmap != bm) {
					bm.recycle();
				}
			}
			mShow = true;		
		}

		public void setImageUrl(String imageUrl) {
			mImageUrl = imageUrl;
			mShow = true;
			loadImage();
		}

		/**
		 * A string starting with http is fetched over a URLConnection; anything else is decoded as
		 * a local file path. Returns null when decoding fails or an IOException is logged, and
		 * loadImage then falls back to a resource.
		 */
		private Bitmap downloadImageToBitmap(String imageURL) {
			Bitmap image = null;
			if (imageURL.startsWith("http")) {
				try {
					URL url = new URL(imageURL);
					URLConnection conn = url.openConnection();
					conn.connect();
					InputStream is = conn.getInputStream();
					image = BitmapFactory.decodeStream(is);
					if (image != null) {
						Bitmap decoded = image;
						int newWidth = 512;
						int newHeight = 512;
						image = Bitmap.createScaledBitmap(image, newWidth,
								newHeight, false);
						if (image != decoded) {
							decoded.recycle();
						}
					}
					is.close();
				} catch (IOException e) {
					Log.w(TAG, "ERROR downloading image to bitmap: " + e.getMessage());
				}
			} else if (imageURL != null) {
				image = BitmapFactory.decodeFile(imageURL);
				if (image != null) {
					int newWidth = 512;
					int newHeight = 512;
					image = Bitmap.createScaledBitmap(image, newWidth,
							newHeight, false);
				}
			}
			return image;
		}

		public void setCenter(boolean center) {
			mCenter = center;
		}

		public boolean isCenter() {
			return mCenter;
		}

		public void setVisible(boolean visible) {
			mVisible = visible;
		}

		public boolean isVisible() {
			return mVisible;
		}
		
		/**
		 * After this getImage returns null and the URL is forgotten, so the slot shows nothing
		 * until setImageUrl or resetImage loads it again.
		 */
		public void onPause(){
			if (mBitmap != null) {
				mBitmap.recycle();
			}
			mImageUrl = null;
			mBitmap = null;
		}
	}

	/**
	 * setImageUrl
	 * 
	 * Load the image based on an URL.
	 * 
	 * @param imageUrl
	 * @param positionRelatedToCur
	 */
	public void setImageUrl(String imageUrl, int positionRelatedToCur) {
		Log.d(TAG, "setImageUrl id " + positionRelatedToCur + " URL " + imageUrl);
		// Positions outside 0 to 5 are ignored, with only the debug log above as a trace.
		if (positionRelatedToCur < 0 || positionRelatedToCur >= NUM_IMAGES)
			return;
		mAlbumImages[positionRelatedToCur].setImageUrl(imageUrl);

		// Flags are derived again from the position on each call: position 2 (POSITION_PREV2) ends
		// up not centered and invisible, position 0 centered and visible.
		if (positionRelatedToCur == GalleryAlbumArtAnimation.POSITION_CUR) {
			mAlbumImages[positionRelatedToCur].setCenter(true);
		} else {
			mAlbumImages[positionRelatedToCur].setCenter(false);
		}
                
		if (positionRelatedToCur == GalleryAlbumArtAnimation.POSITION_PREV2
				|| positionRelatedToCur == GalleryAlbumArtAnimation.POSITION_NEXT2) {
			mAlbumImages[positionRelatedToCur].setVisible(false);
		} else {
			mAlbumImages[positionRelatedToCur].setVisible(true);
		}		
	}
	
	public void handLastRotation(){
		
		mHandleLastRotation = true;
	}
	
	/**
	 * hideImage
	 * 
	 * Hide the image at the given position
	 * 
	 * @param positionRelatedToCur
	 */
	public void hideImage(int positionRelatedToCur) {
		Log.d(TAG, "hideImage id " + positionRelatedToCur);
		if (positionRelatedToCur >= 0 && positionRelatedToCur < NUM_IMAGES)
			mAlbumImages[positionRelatedToCur].hideImage();
	}
	
	/**
	 * reloadAlbums
	 * 
	 * Notify the gallery that the album images changed.
	 */
	public void reloadAlbums(){
		// getView reads the slots only when the gallery asks for views again, so this call is what
		// makes slot changes reach the screen.
		notifyDataSetChanged();
	}
	
	public void rotateLeft() {
	}

	/**
	 * resetImage
	 * 
	 * Reset the image at the given position to the default icon.
	 * 
	 * @param positionRelatedToCur
	 */
	public void resetImage(int positionRelatedToCur) {
		if (positionRelatedToCur >= 0 && positionRelatedToCur < NUM_IMAGES)
			mAlbumImages[positionRelatedToCur].resetImage();
	}

	public void rotateRight() {

		mMoveLeft = false;
		rotate();
	}

	private void rotate() {
	}

	/**
	 * Recycles every slot's bitmap; views built earlier still hold references to those bitmaps.
	 */
	public void onPause(){
		for (int i=0; i<NUM_IMAGES; i++){
			if (mAlbumImages[i] != null){
				mAlbumImages[i].onPause();
			}
		}

	}

	public void onResume(){
	}
}
