/*
 * Provides a LinearLayout whose interception of touch events is controlled by the touchControl
 * flag. While the flag is true, which is the default, the layout takes every touch gesture away
 * from its children. setTouchControl(false) lets events pass through to the children again.
 */
package se.jalbemex.wehunt.map.components;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.LinearLayout;

public class MapMenuSwipeLayout extends LinearLayout {

	public boolean touchControl = true;

	public MapMenuSwipeLayout(Context context) {
		super(context);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return touchControl;
	}

	public void setTouchControl(boolean touchControl) {
		this.touchControl = touchControl;
	}

	public MapMenuSwipeLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@SuppressLint("NewApi")
	public MapMenuSwipeLayout(Context context, AttributeSet attrs, int defStyleAttr) {
		super(context, attrs, defStyleAttr);
	}
}
