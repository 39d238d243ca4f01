package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

/**
 * Server object of type "HuntDrive", linked by areaId and parentId.
 */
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

	public void setAreaId(String areaId) {
		setProperty("areaId", areaId);
	}

	public void setParentId(String parentId) {
		setProperty("parentId", parentId);
	}

}
