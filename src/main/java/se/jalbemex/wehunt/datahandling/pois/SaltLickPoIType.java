/*
 * Defines the salt lick point-of-interest type as a lazily created singleton. It supplies its key,
 * localized name, pin icons, a bottom-centre anchor and a cached drawable, and it has check-in
 * turned off.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.content.Context;
import android.graphics.drawable.Drawable;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class SaltLickPoIType extends HuntAreaPoIType {
	private static final long serialVersionUID = 1L;
	public static SaltLickPoIType instance;

	public SaltLickPoIType() {}
	
	public static synchronized SaltLickPoIType type() {
		if(instance == null) {
			instance = new SaltLickPoIType();
		}
		
		return instance;
	}

	@Override
	public String getType() {
		// Stored in PoI data and resolved back to this singleton by PoIType.valueOf.
		return "salt_lick";
	}
	
	@Override
	public String getName(Context context) {
		return context.getResources().getString(R.string.poi_name_salt_lick);
	}
	
	@Override
	public String toString() {
		return getName(WeHuntApplication.getContext());
	}

	@Override
	public int getIconResourceId(boolean selected) {
		// Selected pins use svg_pin_salstock and unselected ones the _s variant.
		return selected ? R.drawable.svg_pin_salstock : R.drawable.svg_pin_salstock_s;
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
			mDrawable = context.getResources().getDrawable(R.drawable.svg_pin_salstock);
		}
		return mDrawable;
	}

	@Override
	public boolean checkInEnabled() {
		return false;
	}
}
