/*
 * Provides a shared instance keyed "bar", built on first use, with a localised name that toString
 * also returns, selected and unselected pin icons, and a drawable cached after its first load.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.content.Context;
import android.graphics.drawable.Drawable;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

/**
 * Hunt-area type for road bars (barriers). The pin's bottom centre (anchor 0.5, 1.0) marks the location.
 */
public class BarPoIType extends HuntAreaPoIType {
	private static final long serialVersionUID = 1L;
	public static BarPoIType instance;

	public BarPoIType() {}
	
	/**
	 * Synchronized, so two threads calling first still share one object.
	 */
	public static synchronized BarPoIType type() {
		if(instance == null) {
			instance = new BarPoIType();
		}
		
		return instance;
	}

	@Override
	public String getType() {
		return "bar";
	}
	
	@Override
	public String getName(Context context) {
		return context.getResources().getString(R.string.poi_name_bar);
	}
	
	@Override
	public String toString() {
		return getName(WeHuntApplication.getContext());
	}

	@Override
	public int getIconResourceId(boolean selected) {
		return selected ? R.drawable.svg_pin_bom : R.drawable.svg_pin_bom_s;
	}
	
	@Override
	public float getAnchorU() {
		return 0.5f;
	}
	
	@Override
	public float getAnchorV() {
		return 1.0f;
	}

	@Override
	public synchronized Drawable getDrawable(Context context) {
		if(mDrawable == null) {
			// The first context's resources load the pin; every later call returns that cached
			// drawable.
			mDrawable = context.getResources().getDrawable(R.drawable.svg_pin_bom);
		}
		return mDrawable;
	}

	@Override
	public boolean checkInEnabled() {
		// Check-in is not offered for this type.
		return false;
	}
}
