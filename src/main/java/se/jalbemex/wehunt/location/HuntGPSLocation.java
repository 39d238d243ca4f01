/*
 * GPSLocation subtype tagged with the HuntGPSLocation object type when created empty, or restored
 * from JSON by the parent constructor.
 */
package se.jalbemex.wehunt.location;

import org.json.JSONObject;

import se.jalbemex.wehunt.devices.model.GPSLocation;

public class HuntGPSLocation extends GPSLocation
{
	private static final long serialVersionUID = 1L;
	public final static String HUNTGPSLOCATION_OBJECT_TYPE = "HuntGPSLocation";
	
	public HuntGPSLocation()
	{
		super(HUNTGPSLOCATION_OBJECT_TYPE);
	}
	
	public HuntGPSLocation(JSONObject jsonObject)
	{
		super(jsonObject);
	}
}
