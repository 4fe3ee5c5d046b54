package com.altarel.IMP.equalizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar standing upright, minimum at the bottom (layout eq_bar, id gainSeekBar). It is laid
 * out and drawn as a horizontal bar turned by -90 degrees. A drag sets the progress through
 * setProgress, so the listener's onProgressChanged gets fromUser false (EqualizerActivity applies
 * band gains on that path); onStartTrackingTouch and onStopTrackingTouch frame the drag.
 */
public class VSeekBar extends SeekBar {

	private OnSeekBarChangeListener mListener;

	public VSeekBar(Context context) {
		super(context);
	}

	public VSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public VSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(heightMeasureSpec, widthMeasureSpec);
		setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(h, w, oldh, oldw);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		canvas.rotate(-90);
		canvas.translate(-getHeight(), 0);
		super.onDraw(canvas);
	}

	@Override
	public synchronized void setProgress(int progress) {
		super.setProgress(progress);
		// The bar places its thumb for its own (turned) size; lay it out again for the new value.
		onSizeChanged(getWidth(), getHeight(), 0, 0);
	}

	@Override
	public void setOnSeekBarChangeListener(OnSeekBarChangeListener l) {
		mListener = l;
		super.setOnSeekBarChangeListener(l);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isEnabled()) {
			return false;
		}
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			if (mListener != null) {
				mListener.onStartTrackingTouch(this);
			}
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_MOVE:
			setProgressFromY(event.getY());
			break;
		case MotionEvent.ACTION_UP:
			setProgressFromY(event.getY());
			// fall through
		case MotionEvent.ACTION_CANCEL:
			if (mListener != null) {
				mListener.onStopTrackingTouch(this);
			}
			break;
		}
		return true;
	}

	private void setProgressFromY(float y) {
		setProgress(getMax() - (int) (getMax() * y / getHeight()));
	}
}
