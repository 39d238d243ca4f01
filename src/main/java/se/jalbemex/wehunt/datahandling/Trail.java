/*
 * Stores a map trail as an HCObject of type "Trail" with parent id, name, colour and a coordinates
 * file as properties. The start point is kept in two plain fields outside the properties, so it
 * reads as (0, 0) until setStartPoint is called.
 */
package se.jalbemex.wehunt.datahandling;

import com.google.android.gms.maps.model.LatLng;
import com.briririx.connect.v2.HCFile;
import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

public class Trail extends HCObject {

	public static final String MAPTRAIL_OBJECT_TYPE = "Trail";

	public static final String PARENT_ID_PROPERTY = "parentId";
	public static final String NAME_PROPERTY = "name";
	public static final String COLOR_PROPERTY = "color";
	public static final String COORDINATES_PROPERTY = "coordinates";

	private static final long serialVersionUID = 1L;

	/**
	 * Plain fields, not properties, so setJSONData does not fill them.
	 */
	private double mStartPointLat;
	private double mStartPointLon;

	public Trail()
	{
		super(MAPTRAIL_OBJECT_TYPE);
	}

	public Trail(JSONObject jsonObject)
	{
		super(jsonObject);
	}

	/**
	 * Creating a MapTrail
	 * @return MapTrail or null if error occurred.
	 */
	public static Trail createMapTrailForJSON(JSONObject jsonObject)
	{
		// A null argument throws instead of returning null.
		if(jsonObject == null) {
			throw new IllegalArgumentException("JSON was null");
		}
		try {
			Trail trail = new Trail();
			trail.setJSONData(jsonObject);
			return trail;
		}
		catch(Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	public boolean signedInUserIsAllowedToEdit()
	{
		// Always false, whatever the signed-in user.
		return false;
	}

	public String getParentId() {
		return getPropertyAsString(PARENT_ID_PROPERTY);
	}

	public void setParentId(String parentId) {
		setProperty(PARENT_ID_PROPERTY, parentId);
	}

	public String getName() {
		return getPropertyAsString(NAME_PROPERTY);
	}

	public void setName(String name) {
		setProperty(NAME_PROPERTY, name);
	}

	public String getColor() {
		return getPropertyAsString(COLOR_PROPERTY);
	}

	public void setColor(String color) {
		setProperty(COLOR_PROPERTY, color);
	}

	public HCFile getCoordinates() {
		// Throws ClassCastException if the stored value is not a JSONObject and returns a new
		// HCFile wrapper on each call.
		JSONObject jsonCoordinates = (JSONObject)get(COORDINATES_PROPERTY);
		if(jsonCoordinates != null) {
			return new HCFile(jsonCoordinates);
		}
		return null;
	}

	public void setCoordinates(HCFile coordinates) {
		put(COORDINATES_PROPERTY, coordinates);
	}

	public LatLng getStartPoint() {
		return new LatLng(mStartPointLat, mStartPointLon);
	}

	public void setStartPoint(LatLng startPoint) {
		// A null startPoint throws NullPointerException.
		mStartPointLat = startPoint.latitude;
		mStartPointLon = startPoint.longitude;
	}

}
