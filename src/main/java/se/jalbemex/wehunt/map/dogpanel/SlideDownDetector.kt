/*
 * Calls a callback when a downward drag is detected on a view, by routing the view's touches
 * through a GestureDetector. The detector is attached as the view's touch listener on
 * construction, so it replaces any earlier listener.
 */
package se.jalbemex.wehunt.map.dogpanel

import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import kotlin.math.abs

class SlideDownDetector(view: View, private val onSlideDown: () -> Unit) {

    private val gestureDetector: GestureDetector =
        GestureDetector(view.context, object : GestureDetector.SimpleOnGestureListener() {
            override fun onDown(e: MotionEvent): Boolean {
                // Returning true claims the gesture, so the later scroll events are delivered.
                return true
            }

            override fun onSingleTapUp(e: MotionEvent): Boolean {
                return false
            }

            override fun onScroll(
                e1: MotionEvent?,
                e2: MotionEvent,
                distanceX: Float,
                distanceY: Float,
            ): Boolean {
                // Measured from the gesture's first touch; if that event is null, the drag is
                // measured from y = 0.
                val dragAmountY = e2.y - (e1?.y ?: 0f)
                // Fires once the total drag passes 50 pixels downward and the latest step is more
                // vertical than horizontal; it can fire again on each further scroll event in the
                // same drag.
                if (dragAmountY > 50f && abs(distanceY) > abs(distanceX)) {
                    onSlideDown()
                    return true
                }
                return false
            }
        })

    init {
        view.setOnTouchListener (::onTouch)
    }

    private fun onTouch(view: View, event: MotionEvent): Boolean {
        return if (gestureDetector.onTouchEvent(event)) {
            if (event.action == MotionEvent.ACTION_UP) {
                // A handled release is reported as a click so click and accessibility handling
                // still see it.
                view.performClick()
            }
            true
        } else {
            false
        }
    }
}
