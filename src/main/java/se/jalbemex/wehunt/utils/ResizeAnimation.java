/*
 * Animates a view's height from startHeight to targetHeight by rewriting its layout height on each
 * animation frame.
 */
package se.jalbemex.wehunt.utils;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;

public class ResizeAnimation extends Animation
{
    public View view;
    public final int targetHeight;
    public int startHeight;

    public ResizeAnimation(View view, int targetHeight, int startHeight)
    {
        this.view = view;
        this.targetHeight = targetHeight;
        this.startHeight = startHeight;
    }

    @Override
    public void applyTransformation(float interpolatedTime, Transformation transformation)
    {
        // Linear blend by interpolated time: from 100 to 300 at 0.25 gives 100 + 200 × 0.25 = 150;
        // the int cast truncates toward zero.
        int newHeight = (int) (startHeight + (targetHeight - startHeight) * interpolatedTime);
        view.getLayoutParams().height = newHeight;
        // Changing the layout params alone does not re-measure the view; requestLayout makes the
        // new height take effect.
        view.requestLayout();
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight)
    {
        super.initialize(width, height, parentWidth, parentHeight);
    }

    /**
     * Returning true tells the animation framework that the view's bounds change while the
     * animation runs.
     */
    @Override
    public boolean willChangeBounds()
    {
        return true;
    }
}
