/*
 * Typed wrapper over an HCObject of type "HuntData" that reads and writes its activeHuntDriveId,
 * note and parentId as string properties. The JSON constructor wraps data that is already loaded.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

public class HuntData extends HCObject
{
	public HuntData()
	{
		super("HuntData");
	}

	public HuntData(JSONObject data) {
		super(data);
	}

	public String getActiveHuntDriveId() {
		return getPropertyAsString("activeHuntDriveId");
	}

	public String getNote() {
		return getPropertyAsString("note");
	}

	public String getParentId() {
		return getPropertyAsString("parentId");
	}

	public void setActiveHuntDriveId(String activeHuntDriveId) {
		setProperty("activeHuntDriveId", activeHuntDriveId);
	}

	public void setNote(String note) {
		setProperty("note", note);
	}

	public void setParentId(String parentId) {
		setProperty("parentId", parentId);
	}

}
