package com.altarel.IMP.activity.music;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.widget.Gallery;

import com.altarel.RealPlayer.R;

/**
 * The album-art strip of the now playing screens (layout id gallery_art_surfaceview). It reads
 * the item background and the centre and side cover sizes from its layout attributes
 * (styleable NowPlayingGallery); GalleryAlbumArtsRenderer copies them when it is built.
 */
public class NowPlayingGallery extends Gallery {

	public int mGalleryItemBackground;
	public int mCenterWidth;
	public int mCenterHeight;
	public int mSideWidth;
	public int mSideHeight;
	public int mSideMarginTop;

	private AttributeSet mAttrs;

	public NowPlayingGallery(Context context) {
		this(context, null);
	}

	public NowPlayingGallery(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.galleryStyle);
	}

	public NowPlayingGallery(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		mAttrs = attrs;
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.NowPlayingGallery);
		mGalleryItemBackground = a.getResourceId(R.styleable.NowPlayingGallery_android_galleryItemBackground, 0);
		mCenterWidth = a.getDimensionPixelSize(R.styleable.NowPlayingGallery_center_width, LayoutParams.WRAP_CONTENT);
		mCenterHeight = a.getDimensionPixelSize(R.styleable.NowPlayingGallery_center_height, LayoutParams.WRAP_CONTENT);
		mSideWidth = a.getDimensionPixelSize(R.styleable.NowPlayingGallery_side_width, LayoutParams.WRAP_CONTENT);
		mSideHeight = a.getDimensionPixelSize(R.styleable.NowPlayingGallery_side_height, LayoutParams.WRAP_CONTENT);
		mSideMarginTop = a.getDimensionPixelSize(R.styleable.NowPlayingGallery_side_margin_top, 0);
		a.recycle();
	}

	/** The layout attributes this view was inflated with (null when built in code). */
	public AttributeSet getAttrs() {
		return mAttrs;
	}
}
