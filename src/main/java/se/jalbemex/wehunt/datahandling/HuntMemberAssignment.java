/*
 * Holds one member's placement in a hunt as an HCObject whose values live under the string keys
 * memberId, parentId, role, poiId and huntDriveId, each read and written as a string. The
 * no-argument constructor starts a new object of type HuntMemberAssignment, and the JSON
 * constructor wraps data already loaded.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

/**
 * Model object that represents the assignment of a member within a hunt.
 */
public class HuntMemberAssignment extends HCObject
{
	public HuntMemberAssignment()
	{
		super("HuntMemberAssignment");
	}

	public HuntMemberAssignment(JSONObject jsonData)
	{
		super(jsonData);
	}

	public String getMemberId() { return getPropertyAsString("memberId"); }
	public void setMemberId(String value) { setProperty("memberId", value); }

	public String getParentId() { return getPropertyAsString("parentId"); }
	public void setParentId(String value) { setProperty("parentId", value); }

	public String getRole() { return getPropertyAsString("role"); }
	public void setRole(String value) { setProperty("role", value); }

	public String getPoiId() { return getPropertyAsString("poiId"); }
	public void setPoiId(String value) { setProperty("poiId", value); }

	public String getHuntDriveId() { return getPropertyAsString("huntDriveId"); }
	public void setHuntDriveId(String value) { setProperty("huntDriveId", value); }
}
