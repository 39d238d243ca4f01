/*
 * Provides a shared instance keyed "gathering_place", built the first time it is asked for, a
 * localised name also returned by toString, distinct pins for the selected and plain states, and a
 * drawable loaded a single time.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.content.Context;
import android.graphics.drawable.Drawable;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

/**
 * Hunt-area type for gathering places. The pin's bottom centre (anchor 0.5, 1.0) marks the location.
 */
public class GatheringPlacePoIType extends HuntAreaPoIType {
	private static final long serialVersionUID = 1L;
	public static GatheringPlacePoIType instance;

	public GatheringPlacePoIType() {}
	
	/**
	 * Synchronized, so concurrent first calls don't build two separate instances.
	 */
	public static synchronized GatheringPlacePoIType type() {
		if(instance == null) {
			instance = new GatheringPlacePoIType();
		}
		
		return instance;
	}

	@Override
	public String getType() {
		return "gathering_place";
	}
	
	@Override
	public String getName(Context context) {
		return context.getResources().getString(R.string.poi_name_gathering_place);
	}
	
	@Override
	public String toString() {
		return getName(WeHuntApplication.getContext());
	}

	@Override
	public int getIconResourceId(boolean selected) {
		return selected ? R.drawable.svg_pin_samlingsplats : R.drawable.svg_pin_samlingsplats_s;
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
			// Created from the first caller's resources and kept in the inherited field; contexts
			// passed later are ignored.
			mDrawable = context.getResources().getDrawable(R.drawable.svg_pin_samlingsplats);
		}
		return mDrawable;
	}

	@Override
	public boolean checkInEnabled() {
		// False keeps check-in switched off for PoIs of this type.
		return false;
	}
}
