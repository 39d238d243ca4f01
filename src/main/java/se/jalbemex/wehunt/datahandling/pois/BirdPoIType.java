/*
 * Reuses the mammal flow and replaces the key, name, icons and drawable, keeping a shared instance
 * of its own.
 */
package se.jalbemex.wehunt.datahandling.pois;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.location.Location;

import java.util.ArrayList;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.map.HuntMapTransferState;

/**
 * Bird points of interest: as mammal ones, in the hunt scope and created through the animal list
 * screen, with their own key, name and icons.
 */
public class BirdPoIType extends MammalPoIType {
	private static final long serialVersionUID = 1L;
	
	public BirdPoIType() {}
	
	public static synchronized BirdPoIType type() {
		if(instance == null) {
			instance = new BirdPoIType();
		}
		
		return instance;
	}
	
	/**
	 * type() reads and sets this field, so bird lookups get a BirdPoIType.
	 */
	public static BirdPoIType instance;
	
	@Override
	public String getType() {
		return "bird";
	}
	
	@Override
	public String getName(Context context) {
		return context.getResources().getString(R.string.poi_name_bird);
	}

	@Override
	public int getIconResourceId(boolean selected) {
		return selected ? R.drawable.svg_logga_fagel : R.drawable.svg_logga_fagel_w;
	}

	@Override
	public Class createPoI(Activity activity, Location location, Object userObject) {
		// Builds a HuntPoI at the location and parks it in HuntMapTransferState, and stores
		// userObject as the animal list in AnimalListState. It returns the screen the caller
		// should start. A null userObject leads to an empty list there; any object that is not an
		// ArrayList throws ClassCastException.
		PoI newPoI = new HuntPoI(type());
		newPoI.setLocation(location);

		HuntMapTransferState.instance().setNewPoI(newPoI);
		AnimalListActivity.AnimalListState.instance().setAnimals((ArrayList)userObject);
		return AnimalListActivity.class;
	}
	
	@Override
	public Drawable getDrawable(Context context) {
		// Loaded on the first call and reused after that.
		if(mDrawable == null) {
			mDrawable = context.getResources().getDrawable(R.drawable.svg_logga_fagel);
		}
		return mDrawable;
	}
}
