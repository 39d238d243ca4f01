/*
 * Defines the "other" point-of-interest type as a lazily created singleton. It supplies its key,
 * localized name, pin icons, a bottom-centre anchor and a cached drawable, and it has check-in
 * turned off.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.content.Context;
import android.graphics.drawable.Drawable;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class OtherPoIType extends HuntAreaPoIType {
	private static final long serialVersionUID = 1L;	
	public static OtherPoIType instance;

	public OtherPoIType() {}
	
	public static synchronized OtherPoIType type() {
		if(instance == null) {
			instance = new OtherPoIType();
		}
		
		return instance;
	}

	@Override
	public String getType() {
		return "other";
	}
	
	@Override
	public String getName(Context context) {
		return context.getResources().getString(R.string.poi_name_other);
	}
	
	@Override
	public String toString() {
		return getName(WeHuntApplication.getContext());
	}

	@Override
	public int getIconResourceId(boolean selected) {
		// Selected pins use svg_pin_ovrigt and unselected ones the _s variant.
		return selected ? R.drawable.svg_pin_ovrigt : R.drawable.svg_pin_ovrigt_s;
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
			mDrawable = context.getResources().getDrawable(R.drawable.svg_pin_ovrigt);
		}
		return mDrawable;
	}

	@Override
	public boolean checkInEnabled() {
		return false;
	}
}
