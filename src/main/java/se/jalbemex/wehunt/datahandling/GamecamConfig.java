/*
 * Typed wrapper over an HCObject of type "GamecamConfig" with properties email, chat, share,
 * groupId and poiId. Email can only be read here, and groupId and poiId can only be set; the chat
 * and share flags work both ways.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.v2.HCObject;

import org.json.JSONObject;

public class GamecamConfig extends HCObject
{
	public GamecamConfig()
	{
		super("GamecamConfig");
	}

	public GamecamConfig(JSONObject data) {
		super(data);
	}

	public String getEmail() {
		return getPropertyAsString("email");
	}

	public boolean getChat() {
		return getPropertyAsBoolean("chat");
	}

	public boolean getShare() {
		return getPropertyAsBoolean("share");
	}

	public void setChat(boolean chat) {
		setProperty("chat", chat);
	}

	public void setGroupId(String groupId) {
		setProperty("groupId", groupId);
	}

	public void setPoiId(String poiId) {
		setProperty("poiId", poiId);
	}

	public void setShare(boolean share) {
		setProperty("share", share);
	}

}
