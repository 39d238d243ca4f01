/*
 * Defines the tower point-of-interest type as a lazily created singleton. It supplies its key,
 * localized name, pin icons, a bottom-centre anchor and a cached drawable, and it is one of the
 * types that allow check-in.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.content.Context;
import android.graphics.drawable.Drawable;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class TowerPoIType extends HuntAreaPoIType {
	private static final long serialVersionUID = 1L;
	public static TowerPoIType instance;

	public TowerPoIType() {}
	
	public static synchronized TowerPoIType type() {
		if(instance == null) {
			instance = new TowerPoIType();
		}
		
		return instance;
	}

	@Override
	public String getType() {
		return "tower";
	}
	
	@Override
	public String getName(Context context) {
		return context.getResources().getString(R.string.poi_name_tower);
	}
	
	@Override
	public String toString() {
		return getName(WeHuntApplication.getContext());
	}

	@Override
	public int getIconResourceId(boolean selected) {
		// Selected pins use svg_pin_tornpass and unselected ones the _s variant.
		return selected ? R.drawable.svg_pin_tornpass : R.drawable.svg_pin_tornpass_s;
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
			mDrawable = context.getResources().getDrawable(R.drawable.svg_pin_tornpass);
		}
		return mDrawable;
	}

	@Override
	public boolean checkInEnabled() {
		// Tower, like pass, allows check-in.
		return true;
	}
}
