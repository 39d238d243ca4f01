package com.briririx.connect.groups;

import android.util.Log;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.EntityList;
import com.briririx.connect.datalayer.SaveEntityNetworkRequestHandler;
import com.briririx.connect.datalayer.users.GetUsersRequestHandler;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.List;

import net.wotonomy.foundation.NSNotificationCenter;

/**
 * Represents a group in the BriririxConnect Backend.
 * Allows retrieving the current members for display and updating of the group's name.
 */
public class Group extends Entity implements NetworkRequestHandler.NetworkRequestHandlerDelegate, EntityList.IEntityListDelegate{

	private static final long serialVersionUID = 1L;

	/** 
	 * The user friendly name of the group on the server.
	 */
	private String mName;
	
	/**
	 * The identifier in the BriririxConnect server of the corresponding group descriptor.
	 * Group descriptors represent a type of group - Ex. Private chat
	 */
	private String mGroupDescriptorId;
	
	/**
	 * Whether or not the members are currently loaded.
	 */
	public transient boolean membersLoaded;
	
	/**
	 *  Whether or not the members are currently being loaded.
	 */
	public transient boolean membersLoading;
	
	/**
	 * The list of users associated with this group.
	 * Will be null until loaded depending on the value of membersLoaded
	 */
	public transient ArrayList<User> members;

	/**
	 * Anything other than a Group is ignored. Base fields are copied first, then name and
	 * descriptor id through the setters, so the receiving group ends up marked dirty.
	 */
	@Override
	public void copyDataFromEntity(Entity entity) {
		if (!(entity instanceof Group)){
			return;
		}
		
		super.copyDataFromEntity(entity);
		Group group = (Group)entity;
		setName(group.getName());
		setGroupDescriptorId(group.getGroupDescriptorId());
	}

	/**
	 * Returns null when nothing has changed since the dirty flag was last cleared, so callers must
	 * treat null as nothing to save. The handler is built without a delegate.
	 */
	@Override
	public SaveEntityNetworkRequestHandler createSaveRequest() {
		if (mEntityDirtyFlag){
			return new SaveGroupRequestHandler(this, null);
		}
		return null;
	}

	@Override
	public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, com.briririx.connect.errorhandling.Error error) {
		if (error != null){
			//Report the failure so a later load can try again.
			onMembersLoadFailed(error);
			return;
		}
		
		if (networkRequestHandler instanceof GetUsersRequestHandler){
			//Members of a group were just loaded.
			EntityList userList = ((GetUsersRequestHandler)networkRequestHandler).getUsers();
			// A fully loaded list is handed over at once; a partial one is asked to fetch its next
			// page.
			if (userList.isCompletelyLoaded()){
				onMembersLoaded(userList.getAllEntities());
			} else {
				userList.setDelegate(this);
				userList.asyncLoadMore();
			}
		}
	}

	@Override
	public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... values) {
		
	}

	/**
	 * Parses with GroupParser and keeps only the first group; a document with no group element
	 * yields null.
	 */
	@Override
	public Entity entityFromXML(InputStream entityXML) throws SearchDataParserException {
		GroupParser entityParser = new GroupParser();
		List<Entity> entities = entityParser.parse(entityXML);
		if (entities.size() > 0){
			return entities.get(0);
		} else {
			return null;
		}
	}

	@Override
	public void entityListFinishedLoad(EntityList entityList) {
		// Keeps paging until the list reports it is complete, then detaches this group as delegate
		// before taking the entities, so later list events no longer reach it.
		if (entityList.isCompletelyLoaded()){
			entityList.setDelegate(null);
			onMembersLoaded(entityList.getAllEntities());
		} else {
			entityList.asyncLoadMore();
		}
	}

	@Override
	public void entityListLoadFailedWithError(EntityList entityList, com.briririx.connect.errorhandling.Error error) {
		// Detaches before reporting so the failed list stops calling back into this group.
		entityList.setDelegate(null);
		onMembersLoadFailed(error);
	}

	@Override
	public List<String> getEntityDataKeyPaths() {
		List<String> keyPaths = new ArrayList<String>();
		keyPaths.add("name");
		keyPaths.add("groupDescriptorId");
		return keyPaths;
	}

	@Override
	public String getEntityType() {
		return "groups";
	}


	/**
	 * Returns the identifier in the BriririxConnect server of the corresponding group descriptor.
	 * Group descriptors represent a type of group - Ex. Private chat.
	 * @return Group descriptor identifier.
	 */
	public String getGroupDescriptorId() {
		return mGroupDescriptorId;
	}

	/**
	 * The members of the Group, if loaded otherwise null.
	 * This method will asynchronously load the members if they are not already loaded
	 * and post a notification either on the defaultCenter for "GroupMembersLoaded" or
	 * "GroupMembersLoadError" with this entity as the notification object of either.
	 * @return List of User corresponding to current members of the Group or null if not yet loaded.
	 */
	public List<User> getMembers() {
		// Starts a request only when members are neither loaded nor loading, so repeated calls
		// while a load runs send nothing extra. The first call always returns null because the
		// load is asynchronous; listen for the notifications instead.
		if (!membersLoaded && !membersLoading) {
			membersLoading = true;
			GetUsersRequestHandler.MembersOfGroupQuery query = new GetUsersRequestHandler.MembersOfGroupQuery();
			query.mGroupId = getEntityId();
			GetUsersRequestHandler handler = new GetUsersRequestHandler(query, this);
			handler.asyncExecute();
		}
		
		if (members != null) {
			// Hands out a copy, so callers cannot alter the cached member list.
			return new ArrayList<User>(members);
		} else {
			return null;
		}
	}

	/**
	 * Returns the name of the group, if set otherwise null.
	 * Optional property on a Group in BriririxConnect
	 * @return Name of group or null if not set
	 */
	public String getName() {
		return mName;
	}
	
	/**
	 * Returns whether or not the members of the group have been loaded.
	 * An asynchronous request to load them is made by a call to getMembers or reloadMembers, so this method
	 * returns false until that request has finished or setMembersLoaded is called.
	 * @return True if the members array is loaded otherwise false.
	 */
	public boolean isMembersLoaded(){
		return membersLoaded;
	}

	/**
	 * Refetches even when members are already loaded, but never while a load is running. The
	 * previous list stays readable until onMembersLoaded replaces it, and the same notifications
	 * as getMembers are posted.
	 */
	public void reloadMembers(){
		if (!membersLoading){
			membersLoading = true;
			GetUsersRequestHandler.MembersOfGroupQuery query = new GetUsersRequestHandler.MembersOfGroupQuery();
			query.mGroupId = getEntityId();
			GetUsersRequestHandler handler = new GetUsersRequestHandler(query, this);
			handler.asyncExecute();
		}
	}

	/**
	 * Sets the group descriptor identifier for the group and marks the group as changed.
	 * @param groupDescriptorId Appropriate group descriptor
	 */
	public void setGroupDescriptorId(String groupDescriptorId) {
		mGroupDescriptorId = groupDescriptorId;
		// Marks the group dirty even when the value is unchanged, which makes createSaveRequest
		// return a handler.
		mEntityDirtyFlag = true;
	}

	/**
	 * Sets the flag for whether the members of the group are loaded.
	 * @param membersLoaded Whether or not the member array is loaded
	 */
	public void setMembersLoaded(boolean membersLoaded) {
		// Only flips the flag and leaves members untouched. Setting it to true while members is
		// null makes getMembers return null without starting a load.
		this.membersLoaded = membersLoaded;
	}

	/**
	 * Sets the name of the Group and marks the group as changed.
	 * @param name New name of the group
	 */
	public void setName(String name) {
		mName = name;
		mEntityDirtyFlag = true;
	}
	
	/**
	 * Clears the loading flag so a later getMembers or reloadMembers can try again. The error is
	 * not carried in the notification, and membersLoaded and members keep their earlier values.
	 */
	public final void onMembersLoadFailed(com.briririx.connect.errorhandling.Error error){
		membersLoading = false;
		NSNotificationCenter.defaultCenter().postNotification("GroupMembersLoadError", this);
	}
	
	@Override
	public String toString() {
		if (mName != null){
			return mName;
		} else {
			return super.toString();
		}
	}

	@Override
	public String toXml() {
		// The id attribute and each child element are written only when non-null. The name is
		// wrapped in CDATA so markup characters in it survive; the descriptor id is written as is.
		StringBuffer xmlBuffer = new StringBuffer();
		
		xmlBuffer.append("<group ");
		String entityId = getEntityId();
		if (entityId != null){
			xmlBuffer.append("id=\"");
			xmlBuffer.append(entityId);
			xmlBuffer.append("\"");
		}
		xmlBuffer.append(">");
		
		String name = getName();
		if (name != null){
			xmlBuffer.append("<groupname><![CDATA[");
			xmlBuffer.append(name);
			xmlBuffer.append("]]></groupname>");
		}
		
		String descriptorId = mGroupDescriptorId;
		if (descriptorId != null){
			xmlBuffer.append("<groupdescriptorid>");
			xmlBuffer.append(descriptorId);
			xmlBuffer.append("</groupdescriptorid>");
		}
		
		xmlBuffer.append("</group>");
		return xmlBuffer.toString();
	}

	/**
	 * Every entity is cast to User, so a non-User entry throws ClassCastException. A fresh list
	 * replaces members before the notification is posted, so observers see the new members.
	 */
	public final void onMembersLoaded(List<Entity> memberEntities){
		membersLoading = false;
		membersLoaded = true;
		members = new ArrayList<User>();
		for (Entity entity : memberEntities){
			members.add((User)entity);
		}
		NSNotificationCenter.defaultCenter().postNotification("GroupMembersLoaded", this);
	}
	
	/**
	 * Saves a group: PUT to groups/<id> when the group is persistent, otherwise POST to groups.
	 * The body is the template from prepareURLRequest with the group XML filled in.
	 */
	public static class SaveGroupRequestHandler extends SaveEntityNetworkRequestHandler {
		
		private String mETag;
		private final Group mGroup;

		public SaveGroupRequestHandler(Group entity, NetworkRequestHandler.NetworkRequestHandlerDelegate delegate) {
			super(entity, delegate);
			
			mGroup = entity;
		}
		
		@Override
		public void doWork() {
			StringBuffer urlString = new StringBuffer(com.briririx.connect.UrlBuilder.buildUrl(new StringBuilder(), "groups"));
			String requestType;
			if (mGroup.isPersistent()) {
				//PUT request as the Entity already exists on the server
				urlString.append("/");
				urlString.append(mGroup.getEntityId());
				requestType = "PUT";
			} else {
				//POST request as the Entity does not yet exist on the server
				requestType = "POST";
			}

			int resultStatus;
			HttpURLConnection urlConnection = null;
			InputStream inStream = null;
			try {
				urlConnection = getConnection(urlString.toString(), true);
		        urlConnection.setRequestMethod(requestType);
		        
		        String postBody = prepareURLRequest(urlConnection);
		
		        // The group XML goes into the template's first placeholder. MessageFormat treats
		        // braces and single quotes in the template, not in the argument, as format syntax.
		        postBody = MessageFormat.format(postBody, mGroup.toXml()); 

		        byte[] postBytes = postBody.getBytes(StandardCharsets.UTF_8);
		        OutputStream outStream = null;
		        try{
			        outStream = urlConnection.getOutputStream();
			        outStream.write(postBytes);
		        } finally {
		        	try{
			        	if (outStream != null){
			        		outStream.close();
			        	}
		        	} catch(IOException e) {
		        		//Ignored
		        	}
		        }
		
		        // Check the response status code
		        resultStatus = urlConnection.getResponseCode();
		        mResultStatus = resultStatus;
		        inStream = getInputStream(urlConnection);
		        if (handleResponseStatusCode(resultStatus)) {
		        	// Status code != 2xx, handle the error
					handleError(inStream, mResultStatus);
					return;
		        } 
		        
		        Entity result = null;
        		
		        // Only a POST response is parsed, to learn the id the server assigned. For PUT,
		        // result stays null and only the ETag is kept.
		        if (requestType.equals("POST")) {
		        	GroupParser groupParser = new GroupParser();
		        	List<Entity> entityList = groupParser.parse(inStream);
					if ((entityList != null) && (entityList.size() > 0)) {
						result = (Group) entityList.get(0);
						mETag = urlConnection.getHeaderField("ETag");
					}
					if (result != null) {
						//Setting the id as it was not previously set
			        	mGroup.setEntityId(result.getEntityId());
					} else if (mGroup.getEntityId() == null) {
						//There was an error on the server side in saving the entity
						mError = ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR);
					}
		        } else {
		        	mETag = urlConnection.getHeaderField("ETag");
		        }

		        // Runs even when mError was just set, in which case result is null.
		        entitySavedWithServerEntity(result);
			} catch (SearchDataParserException e){
				// A parse failure is reported with no body, using the status already received.
				handleError(null, mResultStatus);
			} catch (IOException e) {
				handleError(urlConnection.getErrorStream(), mResultStatus);
			} finally {
				// The stream close and the disconnect are guarded separately so a failure in one
				// does not skip the other.
				try{
					if (inStream != null){
						inStream.close();
					}
				} catch (IOException e) {
					//Ignore
				}
				try{
					if (urlConnection != null){
						urlConnection.disconnect();
					}
				} catch (Exception e){
					Log.e(getClass().getName(), "Error " + e);
				}
			}
		}

		@Override
		public String getDescription() {
			return "SaveGroupRequestHandler";
		}

		@Override
		public String getNewETag() {
			return mETag;
		}
	}
}
