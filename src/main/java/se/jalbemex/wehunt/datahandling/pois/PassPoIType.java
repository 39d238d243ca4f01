/*
 * Defines the pass point-of-interest type as a lazily created singleton. It supplies its key,
 * localized name, pin icons, a bottom-centre anchor and a cached drawable, and it is one of the
 * types that allow check-in.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.content.Context;
import android.graphics.drawable.Drawable;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class PassPoIType extends HuntAreaPoIType {
	private static final long serialVersionUID = 1L;
	public static PassPoIType instance;

	public PassPoIType() {}
	
	public static synchronized PassPoIType type() {
		if(instance == null) {
			instance = new PassPoIType();
		}
		
		return instance;
	}

	@Override
	public String getType() {
		return "pass";
	}
	
	@Override
	public String getName(Context context) {
		return context.getResources().getString(R.string.poi_name_pass);
	}
	
	@Override
	public String toString() {
		return getName(WeHuntApplication.getContext());
	}

	@Override
	public int getIconResourceId(boolean selected) {
		// Selected pins use svg_pin_pass and unselected ones the _s variant.
		return selected ? R.drawable.svg_pin_pass : R.drawable.svg_pin_pass_s;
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
			mDrawable = context.getResources().getDrawable(R.drawable.svg_pin_pass);
		}
		return mDrawable;
	}

	@Override
	public boolean checkInEnabled() {
		// Pass, like tower, allows check-in.
		return true;
	}
}
