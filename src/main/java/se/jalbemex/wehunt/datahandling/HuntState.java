/*
 * Wraps a HuntState object, exposing its parentId and activeHuntDrive values as plain string
 * properties.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

public class HuntState extends HCObject
{
	public HuntState()
	{
		super("HuntState");
	}

	public HuntState(JSONObject jsonData) {
		super(jsonData);
	}

	public String getActiveHuntDrive() { return getPropertyAsString("activeHuntDrive"); }
	public void setActiveHuntDrive(String value) {
		setProperty("activeHuntDrive", value);
	}

	public String getParentId() { return getPropertyAsString("parentId"); }
	public void setParentId(String value) { setProperty("parentId", value); }
}
