package com.briririx.utils;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

/**
 * A ListView whose rows are reordered by dragging: a touch that starts in the grab zone at the
 * left edge of a row picks the row up, and lifting the finger over another row hands both
 * positions to the DropListener, which moves the data.
 */
public class TouchInterceptor extends ListView {

	/**
	 * Called when a row picked up at position from is dropped at position to.
	 */
	public interface DropListener {
		void drop(int from, int to);
	}

	public DropListener dropListener;
	public int dragFrom = INVALID_POSITION;
	public int dragTo = INVALID_POSITION;
	public final int grabZoneWidth;

	public TouchInterceptor(Context context) {
		this(context, null);
	}

	public TouchInterceptor(Context context, AttributeSet attrs) {
		super(context, attrs);
		grabZoneWidth = Math.round(64 * context.getResources().getDisplayMetrics().density);
	}

	public void setDropListener(DropListener listener) {
		dropListener = listener;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (dropListener != null && ev.getAction() == MotionEvent.ACTION_DOWN && ev.getX() < grabZoneWidth) {
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				dragFrom = position;
				dragTo = position;
				markRow(position, true);
				return true;
			}
		}
		return super.onInterceptTouchEvent(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		if (dragFrom == INVALID_POSITION) {
			return super.onTouchEvent(ev);
		}
		switch (ev.getAction()) {
		case MotionEvent.ACTION_MOVE:
			int position = pointToPosition((int) ev.getX(), (int) ev.getY());
			if (position != INVALID_POSITION) {
				dragTo = position;
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			int from = dragFrom;
			int to = dragTo;
			markRow(from, false);
			dragFrom = INVALID_POSITION;
			dragTo = INVALID_POSITION;
			if (ev.getAction() == MotionEvent.ACTION_UP && from != to) {
				dropListener.drop(from, to);
			}
			break;
		}
		return true;
	}

	/** Dims the picked-up row while it is dragged. */
	public void markRow(int position, boolean dragged) {
		View row = getChildAt(position - getFirstVisiblePosition());
		if (row != null) {
			row.setAlpha(dragged ? 0.5f : 1f);
		}
	}
}
