/*
 * Typed wrapper over an HCObject of type "HuntDrive" with string areaId and parentId properties
 * and a numeric sortOrder that can only be read here.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

public class HuntDrive extends HCObject
{
	public HuntDrive()
	{
		super("HuntDrive");
	}

	public HuntDrive(JSONObject data) {
		super(data);
	}

	public String getAreaId() {
		return getPropertyAsString("areaId");
	}

	public String getParentId() {
		return getPropertyAsString("parentId");
	}

	/**
	 * Position of the drive in the hunt's list of drives; 0 when not set.
	 */
	public long getSortOrder() {
		Long sortOrder = getPropertyAsLong("sortOrder");
		return sortOrder != null ? sortOrder : 0;
	}

	public void setAreaId(String areaId) {
		setProperty("areaId", areaId);
	}

	public void setParentId(String parentId) {
		setProperty("parentId", parentId);
	}

}
