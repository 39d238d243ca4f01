/*
 * Typed wrapper over an HCObject of object type "Folder" that reads and writes folderId, name and
 * parentId as string properties. The no-argument constructor makes a new object of that type,
 * while the JSON constructor wraps existing data.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.v2.HCObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class Folder extends HCObject
{
	public static final String OBJECT_TYPE = "Folder";

	public Folder()
	{
		super(OBJECT_TYPE);
	}

	public Folder(JSONObject data)
	{
		super(data);
	}

	/**
	 * By its shape, this interface delivers either a list of folders or a library error.
	 */
	public interface FolderCallback {
		void result(ArrayList<Folder> result);
		void error(com.briririx.connect.errorhandling.Error error);
	}

	public String getFolderId() {
		return getPropertyAsString("folderId");
	}

	public String getName() {
		return getPropertyAsString("name");
	}

	public String getParentId() {
		return getPropertyAsString("parentId");
	}

	public void setFolderId(String folderId) {
		setProperty("folderId", folderId);
	}

	public void setName(String name) {
		setProperty("name", name);
	}

	public void setParentId(String parentId) {
		setProperty("parentId", parentId);
	}

}
