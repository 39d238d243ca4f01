/*
 * Records per-user hunt state as an HCObject of type OBJECT_TYPE, with string keys userId and
 * parentId and a boolean hasLeft.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

public class HuntMemberState extends HCObject
{
	public static final String OBJECT_TYPE = "HuntMemberState";

	public HuntMemberState()
	{
		super(OBJECT_TYPE);
	}

	public HuntMemberState(JSONObject jsonData)
	{
		super(jsonData);
	}

	/**
	 * The getters swallow any exception from the lookup, so a missing or unreadable value reads as
	 * null, or as false for hasLeft; setLeft and getHasLeft share the hasLeft key.
	 */
	public String getUserId() { try { return getPropertyAsString("userId"); } catch (Exception e) { return null; } }
	public void setUserId(String value) { setProperty("userId", value); }

	public String getParentId() { try { return getPropertyAsString("parentId"); } catch (Exception e) { return null; } }
	public void setParentId(String value) { setProperty("parentId", value); }

	public boolean getHasLeft() { try { return getPropertyAsBoolean("hasLeft"); } catch (Exception e) { return false; } }
	public void setLeft(boolean leftState) { setProperty("hasLeft", leftState); }
}
