/*
 * Resizes a ViewPager2 to fit one child view's content height after the child's next layout pass.
 */
package se.jalbemex.wehunt.map.components

import android.view.View
import android.view.View.MeasureSpec
import androidx.viewpager2.widget.ViewPager2

object WehuntMapHelper {
    @JvmStatic
    fun updatePagerHeightForChild(view: View, pager: ViewPager2) {
        // Posting waits until the view has been laid out, so view.width holds the real width and
        // is not 0.
        view.post {
            syncPagerHeight(view, pager)
        }
    }

    private fun syncPagerHeight(view: View, pager: ViewPager2) {
        val widthSpec = MeasureSpec.makeMeasureSpec(view.width, MeasureSpec.EXACTLY)
        // UNSPECIFIED lets the child report its full content height without a parent limit.
        val heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
        view.measure(widthSpec, heightSpec)
        val layoutParams = pager.layoutParams
        layoutParams.height = view.measuredHeight
        // Assigning the params back is what makes the pager lay itself out again at the new
        // height.
        pager.layoutParams = layoutParams
        pager.invalidate()
    }
}
