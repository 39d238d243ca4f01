package se.jalbemex.wehunt.datahandling.pois;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;

import se.jalbemex.wehunt.map.HuntMapTransferState;

/*
 * 
 * POI type used as base class for HuntAreaPoIs 
 * 
 */
public abstract class HuntAreaPoIType extends PoIType
{
	private static final long serialVersionUID = 1L;

	@Override
	public PoI createPoI()
	{
		return new HuntAreaPoI(this);
	}

	@Override
	public boolean editPoI(Activity context, PoI poi, Object aChoice)
	{
		HuntMapTransferState sharedState = HuntMapTransferState.instance();
		
		// Create a copy of the original poi, so that we may modify it and
		// feed it into the detail view, without modifying the original (e.g.
		// in the case the user hits cancel in the detail view).
		HuntAreaPoI poiCopy = new HuntAreaPoI((HuntAreaPoIType)poi.getPoIType());
		poiCopy.copyDataFrom(poi);
		sharedState.setNewPoI(poiCopy);
		
		// Launch the view
		Intent intent = new Intent(context, HuntAreaPoIDetailsActivity.class);
		// Passed as the string "true", not a boolean; the details activity must read it as a
		// string extra.
		intent.putExtra("isEdit", "true");
		// The result returns under request code 20, which the caller's result handler must match.
		context.startActivityForResult(intent, 20);
		return false;
	}

	public boolean displayInList()
	{
		return true;
	}

	@Override
	public boolean hasDetails()
	{
		return false;
	}

	@Override
	public boolean hasEditView()
	{
		return true;
	}

	@Override
	public boolean viewPoIDetails(Activity context, PoI poi, Object aChoice)
	{
		return false;
	}
	
	/**
	 * Unlike editPoI, the activity is not started here; the caller launches the returned class,
	 * which reads the PoI from the shared state.
	 */
	@Override
	public Class createPoI(Activity context, Location aLocation, Object aChoice)
	{
		// Create a new PoI object
		PoI poi = createPoI();
		poi.setName(getName(context));
		poi.setLocation(aLocation);

		// Feed it into a shared state, and get it back in the detail view.
		HuntMapTransferState sharedState = HuntMapTransferState.instance();
		sharedState.setNewPoI(poi);
		
		// Launch the view
		return HuntAreaPoIDetailsActivity.class;		
	}
	
	@Override
	public PoIScope getPoIScope()
	{
		return PoIType.PoIScope.HuntAreaPoIScope;
	}
}
