/*
 * An image view that clips its drawing to a rectangle with rounded corners, then draws the image
 * as usual.
 */
package se.jalbemex.wehunt.uicomponents;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import androidx.appcompat.widget.AppCompatImageView;

public class RoundedCornerImageView extends AppCompatImageView {

    /**
     * Static, so one radius is shared by every instance; changing it affects all of them on their
     * next draw.
     */
    public static float radius = 25.0f;

    public RoundedCornerImageView(Context context) {
        super(context);
        // A software layer makes the canvas non-accelerated, and onDraw applies the clip only in
        // that case.
        this.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs){
        super(context, attrs);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    public RoundedCornerImageView(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
        this.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
    }

    @Override
    public void onDraw(Canvas canvas) {
        Path clipPath = new Path();
        RectF rect = new RectF(0, 0, this.getWidth(), this.getHeight());
        // A fresh path sized to the current width and height is built on each draw, so the corners
        // follow size changes.
        clipPath.addRoundRect(rect, radius, radius, Path.Direction.CW);
        if(!canvas.isHardwareAccelerated()) {
            canvas.clipPath(clipPath);
        }
        super.onDraw(canvas);
    }

}
