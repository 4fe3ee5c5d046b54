package com.altarel.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.altarel.RealPlayer.R;

/**
 * A ListView whose rows can be dragged to a new place (ReorderActivity). A drag starts on a row's
 * grabber view (attribute grabber, default R.id.grabber; the whole row if it has none). While it
 * lasts a picture of the row follows the finger over the dragndrop_background colour, and the
 * list scrolls near its top and bottom edges. On release the DropListener gets the row's old
 * position and the position it was dropped on.
 */
public class MovingListView extends ListView {

	public interface DropListener {
		void drop(int from, int to);
	}

	private DropListener mDropListener;
	private final int mGrabberId;
	private final int mDragBackground;

	private Bitmap mDragBitmap;
	private int mDragFrom = INVALID_POSITION;
	private int mDragY;
	/** Finger position within the dragged row, so the picture does not jump to the finger. */
	private int mDragOffset;

	public MovingListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MovingListView);
		mGrabberId = a.getResourceId(R.styleable.MovingListView_grabber, R.id.grabber);
		mDragBackground = a.getColor(R.styleable.MovingListView_dragndrop_background, 0);
		a.recycle();
	}

	public void setDropListener(DropListener l) {
		mDropListener = l;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getAction() == MotionEvent.ACTION_DOWN && mDropListener != null) {
			int x = (int) ev.getX();
			int y = (int) ev.getY();
			int pos = pointToPosition(x, y);
			if (pos != INVALID_POSITION) {
				View row = getChildAt(pos - getFirstVisiblePosition());
				View grabber = row.findViewById(mGrabberId);
				Rect r = new Rect();
				if (grabber != null) {
					grabber.getHitRect(r);
					// The grabber's rectangle is relative to its parent; take it into row space.
					for (View p = (View) grabber.getParent(); p != row; p = (View) p.getParent()) {
						r.offset(p.getLeft(), p.getTop());
					}
				}
				if (grabber == null || r.contains(x - row.getLeft(), y - row.getTop())) {
					startDrag(row, pos, y);
					// The rest of the gesture comes to onTouchEvent.
					return true;
				}
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	private void startDrag(View row, int pos, int y) {
		mDragBitmap = Bitmap.createBitmap(row.getWidth(), row.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas c = new Canvas(mDragBitmap);
		c.drawColor(mDragBackground);
		row.draw(c);
		mDragFrom = pos;
		mDragOffset = y - row.getTop();
		mDragY = y;
		invalidate();
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (mDragBitmap == null) {
			return super.onTouchEvent(ev);
		}
		mDragY = (int) ev.getY();
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			if (mDragY < getHeight() / 6) {
				smoothScrollBy(-getHeight() / 20, 50);
			} else if (mDragY > getHeight() * 5 / 6) {
				smoothScrollBy(getHeight() / 20, 50);
			}
			break;
		case MotionEvent.ACTION_UP:
			int to = pointToPosition(getWidth() / 2, mDragY);
			if (to == INVALID_POSITION) {
				// Above the first row or below the last one.
				to = mDragY < 0 ? getFirstVisiblePosition() : getCount() - 1;
				// On a divider or padding inside the list: the next row down.
				for (int i = 0; mDragY >= 0 && mDragY < getHeight() && i < getChildCount(); i++) {
					if (mDragY < getChildAt(i).getBottom()) {
						to = getFirstVisiblePosition() + i;
						break;
					}
				}
			}
			int from = mDragFrom;
			stopDrag();
			if (to != from) {
				mDropListener.drop(from, to);
			}
			return true;
		case MotionEvent.ACTION_CANCEL:
			stopDrag();
			return true;
		}
		invalidate();
		return true;
	}

	private void stopDrag() {
		mDragBitmap.recycle();
		mDragBitmap = null;
		mDragFrom = INVALID_POSITION;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		if (mDragBitmap != null) {
			canvas.drawBitmap(mDragBitmap, 0, mDragY - mDragOffset, null);
		}
	}
}
