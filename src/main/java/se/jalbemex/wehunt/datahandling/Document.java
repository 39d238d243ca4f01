/*
 * Stores a record of type "Document" that has a name, a folder id, a parent id and a file kept
 * under the key "contents". getContents wraps the stored JSON object in an HCFile, and setContents
 * writes the file back under the same key.
 */
package se.jalbemex.wehunt.datahandling;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.v2.HCFile;
import com.briririx.connect.v2.HCObject;

import java.util.ArrayList;

import org.json.JSONObject;

public class Document extends HCObject
{
    public interface DocumentCallback
    {
        void error(Error error);

        void result(ArrayList<Document> data);
    }
    
    public static final String OBJECT_TYPE = "Document";
    
    public Document()
    {
        super(OBJECT_TYPE);
    }
    
    public Document(JSONObject json)
    {
        super(json);
    }

    public HCFile getContents()
    {
        // Casts the stored value to JSONObject, so the "contents" entry must be a JSON object;
        // when the entry is absent the method returns null.
        JSONObject contents = (JSONObject) this.get("contents");
        if (contents != null)
        {
            return new HCFile(contents);
        }
        return null;
    }

    public String getFolderId()
    {
        return getPropertyAsString("folderId");
    }

    public String getName()
    {
        return getPropertyAsString("name");
    }

    public String getParentId()
    {
        return getPropertyAsString("parentId");
    }

    public void setContents(HCFile file)
    {
        // Writes with put rather than setProperty, matching the get call that getContents uses to
        // read the value.
        put("contents", file);
    }

    public void setFolderId(String folderId)
    {
        setProperty("folderId", folderId);
    }

    public void setName(String name)
    {
        setProperty("name", name);
    }

    public void setParentId(String parentId)
    {
        setProperty("parentId", parentId);
    }
}
