package se.jalbemex.wehunt.datahandling.pois;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;

import java.util.ArrayList;
import java.util.HashMap;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.map.HuntMapTransferState;

/**
 * Bird points of interest belong to the hunt scope, not the hunt area. Creating one goes through
 * an animal list screen instead of being saved directly.
 */
public class BirdPoIType extends HuntPoIType {
	private static final long serialVersionUID = 1L;
	
	public BirdPoIType() {}
	
	/**
	 * Creates the shared instance on first use. The method is synchronized so that concurrent
	 * first calls get the same object.
	 */
	public static synchronized BirdPoIType type() {
		if(instance == null) {
			instance = new BirdPoIType();
		}
		
		return instance;
	}
	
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
	public String toString() {
		return getName(WeHuntApplication.getContext());
	}

	@Override
	public int getIconResourceId(boolean selected) {
		return selected ? R.drawable.svg_logga_fagel : R.drawable.svg_logga_fagel_w;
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
	public Class createPoI(Activity activity, Location location, Object userObject) {
		// The new PoI is handed over through HuntMapTransferState. The caller starts the returned
		// activity class itself. userObject is cast to ArrayList, so any other type throws
		// ClassCastException.
		PoI newPoI = new HuntPoI(type());
		newPoI.setLocation(location);

		HuntMapTransferState.instance().setNewPoI(newPoI);
		AnimalListActivity.AnimalListState.instance().setAnimals((ArrayList)userObject);
		return AnimalListActivity.class;
	}

	@Override
	public boolean editPoI(Activity activity, PoI poi, Object userObject) {
		// Only the name travels in the intent. The PoI and userObject are passed through the
		// transfer state singleton, which must be set before the activity starts.
		HuntMapTransferState.instance().setNewPoI(poi);
    	HashMap<String,Object> contextValues = new HashMap<String,Object>();
    	contextValues.put("context", userObject);
    	
    	HuntMapTransferState.instance().setContextValues(contextValues);
		Intent animalDetailIntent = new Intent(activity,AnimalPoIDetailsActivity.class);
		 animalDetailIntent.putExtra("animalName", poi.getName());
		 animalDetailIntent.putExtra("edit", "true");

		// Request code 20 marks an edit. 30 in viewPoIDetails marks a view, so result handling can
		// tell them apart.
		activity.startActivityForResult(animalDetailIntent, 20);

		return false;
	}
	
	@Override
	public boolean viewPoIDetails(Activity activity, PoI poi, Object userObject) {
		HuntMapTransferState.instance().setNewPoI(poi);
    	HashMap<String,Object> contextValues = new HashMap<String,Object>();
    	contextValues.put("context", userObject);
    	
    	HuntMapTransferState.instance().setContextValues(contextValues);
		Intent animalDetailIntent = new Intent(activity,AnimalPoIDetailsActivity.class);
		 animalDetailIntent.putExtra("animalName", poi.getName());
		 animalDetailIntent.putExtra("edit", "false");

		activity.startActivityForResult(animalDetailIntent, 30);
		
		return false;
	}
	
	@Override
	public Drawable getDrawable(Context context) {
		// The drawable is cached on the shared instance, so it is loaded from whichever context
		// comes first.
		if(mDrawable == null) {
			mDrawable = context.getResources().getDrawable(R.drawable.svg_logga_fagel);
		}
		return mDrawable;
	}

	@Override
	public boolean checkInEnabled() {
		return false;
	}

	@Override
	public boolean hasDetails() {
		return true;
	}

	@Override
	public boolean hasEditView() {
		return true;
	}
	
	@Override
	public PoIScope getPoIScope() {
		return PoIScope.HuntPoIScope;
	}
}
