/*
 * An animation listener that makes the fragment's compass ring image visible when an animation
 * starts. It reaches the image through the compass sensor listener's fragment and ignores end and
 * repeat events.
 */
package se.jalbemex.wehunt.map;

import android.view.View;
import android.view.animation.Animation;

/**
 * Makes the compass ring image visible when the animation starts.
 *
 */
public class ShowViewOnAnimationStartListener implements Animation.AnimationListener
{
	public final WehuntMapFragment.CompassSensorListener compassSensorListener;

	public ShowViewOnAnimationStartListener(WehuntMapFragment.CompassSensorListener compassSensorListener)
	{
		this.compassSensorListener = compassSensorListener;
	}

	@Override
	public void onAnimationStart(Animation animation)
	{
		// Nothing here hides the ring again when the animation ends.
		compassSensorListener.fragment.compassRingImage.setVisibility(View.VISIBLE);
	}

	@Override
	public void onAnimationEnd(Animation animation)
	{
		// nothing
	}

	@Override
	public void onAnimationRepeat(Animation animation)
	{
		// nothing
	}
}
