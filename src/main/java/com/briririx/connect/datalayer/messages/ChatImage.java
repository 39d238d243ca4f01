/*
 * Wraps a ChatImage HCObject that stores group ids, user ids and an image reference as JSON
 * properties, and loads the image into a local file on demand. The list accessors convert between
 * ArrayList and JSONArray. copyDataFrom copies these properties from another entity. loadImageData
 * stores the caller's delegate. It then either reports at once from the cached file or starts a
 * LoadFileDataRequestHandler with this object as its delegate. doOnExecutionFinished keeps the
 * downloaded file and then passes the result on to the caller's delegate.
 */
package com.briririx.connect.datalayer.messages;

import android.content.Context;

import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFile;
import com.briririx.connect.v2.HCObject;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class ChatImage extends HCObject implements NetworkRequestHandler.NetworkRequestHandlerDelegate {
    
    public static final String CHAT_OBJECT_TYPE = "ChatImage";
    
    public static final String GROUPS_PROPERTY = "groups";
    public static final String USERS_PROPERTY = "users";
    public static final String POI_PROPERTY = "pois";
    public static final String IMAGE_PROPERTY = "image";
    
    
    // transient loading variables
    private Context mContext;
    /**
     * Local copy of the image, kept after a load finishes; loadImageData skips the network while
     * this file still exists on disk.
     */
    private File mImageFile;
    /**
     * Non-null only while a load started by loadImageData is running.
     */
    private HCObject.LoadFileDataRequestHandler loadFileDataRequestHandler = null;
    private NetworkRequestHandler.NetworkRequestHandlerDelegate mNetworkRequestHandlerDelegate = null;
    
    
    public ChatImage() {
        super(CHAT_OBJECT_TYPE);
    }
    
    public ChatImage(JSONObject json) {
        super(json);
    }
    
    public ChatImage(HCObject obj) {
        super(obj, CHAT_OBJECT_TYPE);
    }
    
    public ArrayList<String> getGroupIds() {
        return toStringList(this.get(GROUPS_PROPERTY));
    }
    
    public void setGroupIds(ArrayList<String> groupdIds) {
        this.setProperty(GROUPS_PROPERTY, new JSONArray(groupdIds));
    }
    
    public ArrayList<String> getUserIds() {
        return toStringList(this.get(USERS_PROPERTY));
    }
    
    /**
     * Turns a JSONArray into an ArrayList, keeping order and null entries; for example ["a", null,
     * 3] gives ["a", null, "3"]. Any other value, null included, is cast and returned as is.
     */
    private static ArrayList<String> toStringList(Object value) {
        if(!(value instanceof JSONArray))
            return (ArrayList<String>)value;
        JSONArray arr = (JSONArray)value;
        ArrayList<String> list = new ArrayList<String>(arr.length());
        for(int i = 0; i < arr.length(); i++)
            list.add(arr.isNull(i) ? null : arr.optString(i));
        return list;
    }
    
    public void setUserIds(ArrayList<String> users) {
        this.setProperty(USERS_PROPERTY, new JSONArray(users));
    }

    public HCFile getImage() {
        // A new HCFile is built from the stored JSON on every call; the result is null when no
        // image is set.
        JSONObject imageObj = (JSONObject)this.get(IMAGE_PROPERTY);
        if(imageObj != null)
            return new HCFile(imageObj);
        return null;
    }
    
    public void setImage(HCFile aFile) {
        this.put(IMAGE_PROPERTY, aFile);
    }
    
    @Override
    public void copyDataFrom(HCEntity aFrom) {
        // A key overwrites this object's value only when the source has it, so a key missing from
        // the source keeps the existing value.
        super.copyDataFrom(aFrom);
        
        JSONArray groupsArr = (JSONArray)aFrom.get(GROUPS_PROPERTY);
        if(groupsArr != null) {
            this.put(GROUPS_PROPERTY, groupsArr);
        }
        
        JSONArray usersArr = (JSONArray)aFrom.get(USERS_PROPERTY);
        if(usersArr != null) {
            this.put(USERS_PROPERTY, usersArr);
        }
        
        JSONObject imageObj = (JSONObject)aFrom.get(IMAGE_PROPERTY);
        if(imageObj != null) {
            this.put(IMAGE_PROPERTY, imageObj);
        }
    }
    
    public File getImageFile() {
        return mImageFile;
    }
    
    @Override
    public void doOnExecutionFinished(NetworkRequestHandler handler, com.briririx.connect.errorhandling.Error error) {
        if(loadFileDataRequestHandler != null) {
            mImageFile = loadFileDataRequestHandler.getImageFile();
        }
        // Cleared after each finish so that a later finish does not read a handler that has
        // already run.
        loadFileDataRequestHandler = null;
        // Forwards to the delegate set by loadImageData, so that call must come first.
        this.mNetworkRequestHandlerDelegate.doOnExecutionFinished(handler, error);
    }
    
    public void loadImageData(Context c, NetworkRequestHandler.NetworkRequestHandlerDelegate delegate) {
        this.mContext = c;
        this.mNetworkRequestHandlerDelegate = delegate;
        File imageFile = this.getImageFile();
        // A cached file that still exists answers synchronously, with a null handler and a null
        // error, and no request is made.
        if(imageFile != null && imageFile.exists()) {
            mNetworkRequestHandlerDelegate.doOnExecutionFinished(null, null);
        }
        else {
            // This object is the delegate so that doOnExecutionFinished can capture the file
            // before the caller is notified.
            loadFileDataRequestHandler = new HCObject.LoadFileDataRequestHandler(c, this, IMAGE_PROPERTY, this);
            loadFileDataRequestHandler.asyncExecute();
        }
    }
    
    /**
     * Progress from the file load is not passed on to the caller's delegate.
     */
    @Override
    public void doOnProgressUpdate(NetworkRequestHandler handler, Float... values) {
    
    };
}
