/*
 * Defines the moment point-of-interest type as a lazily created singleton. Its key, name and
 * single icon feed the map, and its flags turn off details, editing, check-in and list display.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.content.Context;
import android.graphics.drawable.Drawable;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;

public class MomentPoIType extends HuntAreaPoIType {
	private static final long serialVersionUID = 1L;
	public static MomentPoIType instance;

	public MomentPoIType() {}
	
	public static synchronized MomentPoIType type() {
		if(instance == null) {
			instance = new MomentPoIType();
		}
		
		return instance;
	}

	@Override
	public String getType() {
		return "moment";
	}
	
	@Override
	public String getName(Context context) {
		return context.getResources().getString(R.string.poi_name_moment);
	}
	
	@Override
	public String toString() {
		return getName(WeHuntApplication.getContext());
	}

	@Override
	public int getIconResourceId(boolean selected) {
		// The selected flag is ignored, so the same icon shows in both states.
		return R.drawable.ic_poi_moment;
	}
	
	@Override
	public float getAnchorU() {
		return 0.5f;
	}
	
	@Override
	public float getAnchorV() {
		// Anchor (0.5, 0.5) centres the icon on the location instead of standing it on its lower
		// edge.
		return 0.5f;
	}

	@Override
	public synchronized Drawable getDrawable(Context context) {
		// Cached on the first call; later calls reuse it whatever Context they pass.
		if(mDrawable == null) {
			mDrawable = context.getResources().getDrawable(R.drawable.ic_poi_moment);
		}
		return mDrawable;
	}

	@Override
	public boolean checkInEnabled() {
		return false;
	}

	@Override
	public boolean hasDetails() {
		return false;
	}

	@Override
	public boolean hasEditView() {
		return false;
	}

	@Override
	public boolean displayInList() {
		return false;
	}

}
