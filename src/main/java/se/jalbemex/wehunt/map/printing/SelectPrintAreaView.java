/*
 * Layout that shrinks itself to a fixed width-to-height ratio within the space its parent offers,
 * with padding kept outside the ratio; its children are then measured at exactly that size.
 */
package se.jalbemex.wehunt.map.printing;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;

public class SelectPrintAreaView extends RelativeLayout {
    public static final double ASPECT_RATIO = 0.7070707070707071;

    public final void update() {
    }

    public SelectPrintAreaView(Context context) {
        super(context);
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final int pWidth = MeasureSpec.getSize(widthMeasureSpec);
        final int pHeight = MeasureSpec.getSize(heightMeasureSpec);

        final int paddingLeft = getPaddingLeft();
        final int paddingRight = getPaddingRight();
        final int paddingTop = getPaddingTop();
        final int paddingBottom = getPaddingBottom();

        final int dWidth = pWidth - paddingLeft - paddingRight;
        final int dHeight = pHeight - paddingTop - paddingBottom;

        int maxWidth = 0;
        int maxHeight = 0;

        // In portrait the ratio is applied as width over height, and in landscape it is inverted;
        // each side's bound is derived from the other side.
        if (pWidth > pHeight) // LANDSCAPE
        {
            maxWidth = (int) (dHeight / ASPECT_RATIO);
            maxHeight = (int) (dWidth * ASPECT_RATIO);
        } else // PORTRAIT
        {
            maxWidth = (int) (dHeight * ASPECT_RATIO);
            maxHeight = (int) (dWidth / ASPECT_RATIO);
        }

        // Only the constrained dimension is shrunk, the other keeps the parent's size
        int measuredWidth = pWidth;
        int measuredHeight = pHeight;

        // Example, portrait 800 x 1000 with no padding: maxWidth = 1000 * 0.707 = 707, and 800 >
        // 707, so the width becomes 707 and the height stays 1000. When the width already fits,
        // the height is cut to maxHeight instead.
        if (dWidth > maxWidth) {
            measuredWidth = paddingLeft + maxWidth + paddingRight;
        } else {
            measuredHeight = paddingTop + maxHeight + paddingBottom;
        }

        // EXACTLY keeps the children inside the reduced size.
        int finalW = MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY);
        int finalH = MeasureSpec.makeMeasureSpec(measuredHeight, MeasureSpec.EXACTLY);
        setMeasuredDimension(measuredWidth, measuredHeight);
        super.onMeasure(finalW, finalH);
    }

    public SelectPrintAreaView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public SelectPrintAreaView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

}
