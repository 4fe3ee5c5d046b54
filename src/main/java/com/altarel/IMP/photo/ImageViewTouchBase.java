package com.altarel.IMP.photo;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * An ImageView that fits its bitmap to the view and lets the user zoom and pan it. The drawn
 * matrix is the base matrix (fit to view, scale 1.0) followed by the supplementary matrix that
 * holds the user's zoom and pan; getScale() is the zoom of the latter, 1.0 to mMaxZoom.
 */
public class ImageViewTouchBase extends ImageView {

    private static final float SCALE_RATE = 1.25F;

    protected Matrix mBaseMatrix = new Matrix();
    protected Matrix mSuppMatrix = new Matrix();
    private final Matrix mDisplayMatrix = new Matrix();
    private final float[] mMatrixValues = new float[9];

    protected Bitmap mBitmap;

    /** Largest zoom: four times the zoom that shows the bitmap's pixels one to one. */
    protected float mMaxZoom = 1F;

    public ImageViewTouchBase(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
    }

    public ImageViewTouchBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        setScaleType(ScaleType.MATRIX);
    }

    /**
     * Shows the bitmap fitted to the view. With resetSupp the user's zoom and pan are dropped,
     * otherwise they are kept.
     */
    public void setImageBitmap(Bitmap bitmap, boolean resetSupp) {
        super.setImageBitmap(bitmap);
        mBitmap = bitmap;
        if (resetSupp) {
            mSuppMatrix.reset();
        }
        setBaseMatrix();
        setImageMatrix(getImageViewMatrix());
    }

    /** Drops the bitmap and the user's zoom and pan. */
    public void clear() {
        setImageBitmap(null, true);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (mBitmap != null) {
            setBaseMatrix();
            center(true, true, false);
        }
    }

    private void setBaseMatrix() {
        mBaseMatrix.reset();
        float viewWidth = getWidth();
        float viewHeight = getHeight();
        if (mBitmap == null || viewWidth <= 0 || viewHeight <= 0) {
            return;
        }
        float w = mBitmap.getWidth();
        float h = mBitmap.getHeight();
        float scale = Math.min(viewWidth / w, viewHeight / h);
        mBaseMatrix.postScale(scale, scale);
        mBaseMatrix.postTranslate((viewWidth - w * scale) / 2F, (viewHeight - h * scale) / 2F);
        mMaxZoom = Math.max(4F / scale, 1F);
    }

    protected Matrix getImageViewMatrix() {
        mDisplayMatrix.set(mBaseMatrix);
        mDisplayMatrix.postConcat(mSuppMatrix);
        return mDisplayMatrix;
    }

    /** The user's zoom; 1.0 is the fitted image. */
    public float getScale() {
        mSuppMatrix.getValues(mMatrixValues);
        return mMatrixValues[Matrix.MSCALE_X];
    }

    public void zoomIn() {
        zoomTo(getScale() * SCALE_RATE);
    }

    public void zoomOut() {
        zoomTo(getScale() / SCALE_RATE);
    }

    /** Zooms about the view's centre, kept between 1.0 and mMaxZoom. */
    protected void zoomTo(float scale) {
        if (mBitmap == null) {
            return;
        }
        scale = Math.max(1F, Math.min(scale, mMaxZoom));
        float delta = scale / getScale();
        mSuppMatrix.postScale(delta, delta, getWidth() / 2F, getHeight() / 2F);
        setImageMatrix(getImageViewMatrix());
        center(true, true, false);
    }

    protected void postTranslate(float dx, float dy) {
        mSuppMatrix.postTranslate(dx, dy);
        setImageMatrix(getImageViewMatrix());
    }

    /**
     * Moves the image back so it fills the view on each chosen axis, or is centred on an axis
     * where it is smaller than the view. The move is immediate; animate is not used.
     */
    protected void center(boolean horizontal, boolean vertical, boolean animate) {
        if (mBitmap == null) {
            return;
        }
        RectF rect = new RectF(0, 0, mBitmap.getWidth(), mBitmap.getHeight());
        getImageViewMatrix().mapRect(rect);
        float deltaX = horizontal ? centerDelta(rect.left, rect.right, getWidth()) : 0;
        float deltaY = vertical ? centerDelta(rect.top, rect.bottom, getHeight()) : 0;
        postTranslate(deltaX, deltaY);
    }

    private static float centerDelta(float start, float end, int viewSize) {
        float size = end - start;
        if (size < viewSize) {
            return (viewSize - size) / 2F - start;
        } else if (start > 0) {
            return -start;
        } else if (end < viewSize) {
            return viewSize - end;
        }
        return 0;
    }
}
