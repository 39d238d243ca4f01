/*
 * Models a print area as an object of type "PrintArea" whose strings and corner Locations are read
 * and written through the base class by property key. The static loader fetches the signed-in
 * user's print areas for one hunt area group. It builds a query filtered on creator and group,
 * ordered by name. Each batch of results is appended to one shared list. The delegate is called
 * once, with the whole list after the last batch, or with the error if the query fails.
 */
package se.jalbemex.wehunt.map.printing.model;

import android.location.Location;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

public class PrintArea extends HCObject {
	
	/**
	 * Callback for loadPrintAreas: gets either the collected list or the error from the query.
	 */
	public static interface LoadPrintAreasDelegate {
		void printAreasLoaded(List<PrintArea> pas);
		void printAreasLoadError(com.briririx.connect.errorhandling.Error e);
	}

	private static final long serialVersionUID = 1L;
	
	/**
	 * Passed to the base constructors and to the query, so created objects and queried objects
	 * share one type name.
	 */
	public static final String PRINT_AREA_OBJECT_TYPE = "PrintArea";

	/**
	 * Property keys used by the getters and setters; NAME and HUNT_AREA_GROUP_ID also appear as
	 * query filter and sort keys in loadPrintAreas.
	 */
	public static final String NAME = "name";

	public static final String UPPER_LEFT_CORNER_LOCATION = "upperLeftCornerLocation";

	public static final String LOWER_RIGHT_CORNER_LOCATION = "lowerRightCornerLocation";

	public static final String HUNT_AREA_GROUP_ID = "huntAreaGroupId";

	public static final String HUNT_LEADER = "huntLeader";

	public static final String HUNT_LEADER_PHONE_NUMBER = "huntLeaderPhoneNumber";

	public static final String AFTER_SEARCH = "afterSearch";

	public static final String AFTER_SEARCH_PHONE_NUMBER = "afterSearchPhoneNumber";
	

	public PrintArea()
	{
		super(PRINT_AREA_OBJECT_TYPE);
	}

	public PrintArea(JSONObject jsonObject)
	{
		super(jsonObject);
	}
	
	public PrintArea(HCObject object)
	{
		super(object, PRINT_AREA_OBJECT_TYPE);
	}

	public String getAfterSearch()
	{
		return getPropertyAsString(AFTER_SEARCH);
	}
	
	public String getAfterSearchPhoneNumber()
	{
		return getPropertyAsString(AFTER_SEARCH_PHONE_NUMBER);
	}
	
	/**
	 * Appends the phone number after a space only when it is present, e.g. "Team B" with phone
	 * "123" gives "Team B 123", and with no phone gives "Team B".
	 */
	public String getAfterSearchWithPNr() {
		return getAfterSearch() + ((getAfterSearchPhoneNumber() != null) ?  " " + getAfterSearchPhoneNumber() : "");
	}

	public String getHuntAreaGroupId()
	{
		return getPropertyAsString(HUNT_AREA_GROUP_ID);
	}
	
	public String getHuntLeader()
	{
		return getPropertyAsString(HUNT_LEADER);
	}
	
	public String getHuntLeaderPhoneNumber()
	{
		return getPropertyAsString(HUNT_LEADER_PHONE_NUMBER);
	}
	
	/**
	 * Same joining rule as getAfterSearchWithPNr, applied to the hunt leader and their phone
	 * number.
	 */
	public String getHuntLeaderWithPNr() {
		return getHuntLeader() + ((getHuntLeaderPhoneNumber() != null) ? " " + getHuntLeaderPhoneNumber() : "");
	}
	
	public Location getLowerRightCornerLocation()
	{
		return getPropertyAsLocation(LOWER_RIGHT_CORNER_LOCATION);
	}
	
	public String getName()
	{
		return getPropertyAsString(NAME);
	}
	
	public Location getUpperLeftCornerLocation()
	{
		return getPropertyAsLocation(UPPER_LEFT_CORNER_LOCATION);
	}

	public void setAfterSearch(String afterSearch) {
		this.setProperty(AFTER_SEARCH, afterSearch);
	}

	public void setAfterSearchPhoneNumber(String afterSearchPhoneNumber) {
		this.setProperty(AFTER_SEARCH_PHONE_NUMBER, afterSearchPhoneNumber);
	}

	public void setHuntAreaGroupId(String huntAreaGroupId) {
		this.setProperty(HUNT_AREA_GROUP_ID, huntAreaGroupId);
	}

	public void setHuntLeader(String huntLeader) {
		this.setProperty(HUNT_LEADER, huntLeader);
	}

	public void setHuntLeaderPhoneNumber(String huntLeaderPhoneNumber) {
		this.setProperty(HUNT_LEADER_PHONE_NUMBER, huntLeaderPhoneNumber);
	}

	public void setLowerRightCornerLocation(Location coordinate) {
		this.setProperty(LOWER_RIGHT_CORNER_LOCATION, coordinate);
	}

	public void setName(String name) {
		this.setProperty(NAME, name);
	}

	public void setUpperLeftCornerLocation(Location coordinate) {
		this.setProperty(UPPER_LEFT_CORNER_LOCATION, coordinate);
	}

	/**
	 * Results arrive through the delegate from the query callbacks, not as a return value.
	 */
	public static void loadPrintAreas(String huntAreaGroupId, LoadPrintAreasDelegate delegate)
	{
	    // Declared final so the success lambda can append each batch to this one list.
	    final ArrayList<PrintArea> printAreas = new ArrayList<PrintArea>();
		Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
		// With nobody signed in, no query runs and the delegate gets the empty list at once.
		if (user == null) {
			delegate.printAreasLoaded(printAreas);
			return;
		}
		
		HCQuery<PrintArea> query = new HCQuery<>("objects", PRINT_AREA_OBJECT_TYPE);
		// Matching on "createdBy" limits results to areas this user created.
		query.wherePropertyEqualToValue("createdBy", user.getEntityId());
		query.wherePropertyEqualToValue(HUNT_AREA_GROUP_ID, huntAreaGroupId);
		query.orderByProperty(NAME, true);
		// Caps the query at 100 results per request; further results are asked for through
		// setLoadMore in the success callback.
		query.limit(100);

		query.executeWithOptions(PrintArea.class, 
				EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
							HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (query2, objects, request) -> {
			printAreas.addAll(objects);
			// While more results exist, the delegate is not called yet; setLoadMore asks for the
			// next batch, and only the final batch triggers printAreasLoaded with everything
			// gathered.
			if (query2.moreResultsAvailable()) {
				request.setLoadMore(true);
			} else {
				delegate.printAreasLoaded(printAreas);
			}
		}, (query1, error) -> {
			// The error path checks for a null delegate before calling it.
			if (delegate != null) {
				delegate.printAreasLoadError(error);
			}
		});
	}

}
