package com.briririx.connect.v2;

import android.content.Context;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;
import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestHandler.JSONResultHandler;
import com.briririx.connect.utils.network.NetworkRequestHandler.NetworkRequestHandlerDelegate;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.utils.network.NetworkRequestQueue.NetworkRequestPriority;
import com.briririx.connect.v2.HCQuery.LoadMoreResults;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.wotonomy.foundation.NSData;
import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A group of HCUsers, with its members, invited users and users that rejected the invite.
 */
public class HCGroup extends HCEntity {
	/**
	 * These hold callers waiting on an in-flight user-list load, and each list is cleared once it
	 * has been answered. They are transient, so serialization does not write them.
	 */
	public transient ArrayList<LoadUsersDelegateContainer> memberLoadDelegates;
	public transient ArrayList<LoadUsersDelegateContainer> invitedLoadDelegates;
	public transient ArrayList<LoadUsersDelegateContainer> rejectedLoadDelegates;

    private static final long serialVersionUID = 1L;

    public final static String GROUPS_PATH = "groups";
    public final static String USERS_PATH = "users";
    protected final static String ENTITY_TYPE = "groups";
    
    /**
     * These userInfo keys go out with the members-changed and invited-changed notifications. They
     * carry the user involved.
     */
    public final static String ADDED_MEMBER_USER_INFO_KEY =  "addedMemberUserInfoKey";
    public final static String REMOVED_MEMBER_USER_INFO_KEY =  "removedMemberUserInfoKey";
    public final static String INVITED_MEMBER_USER_INFO_KEY =  "invitedMemberUserInfoKey";
    public final static String REL_KEY = "rel";
    public final static String HREF_KEY = "href";
    public final static String NEXT_REL = "next";
    public final static String LINKS_KEY = "links";

    // Notification names
    public final static String HCGROUP_INVITED_USERS_CHANGED_NOTIFICATION = "HCGroupInvitedUsersChanged";
    /**
     * Every notification in this class is posted with the HCGroup as its object.
     */
    public final static String HCGROUP_INVITE_ACCEPTED_NOTIFICATION = "HCGroupInviteAccepted";
    public final static String HCGROUP_INVITE_REJECTED_NOTIFICATION = "HCGroupInviteRejected";
    public final static String HCGROUP_MEMBERS_CHANGED_NOTIFICATION = "HCGroupMembersChanged";
    public final static String HCGROUP_USERS_THAT_REJECTED_INVITE_CHANGED_NOTIFICATION = "HCGroupUsersThatRejectedInviteChanged";

 //Property keys
 protected final static String PROPERTY_NAME_GROUP_NAME = "name";
 protected final static String PROPERTY_NAME_GROUP_DESCRIPTOR_ID = "groupDescriptorId";
 
 //Delegates waiting for a group that is being loaded by id.
 public final static Map<String, List<HCEntityRequestCompletedDelegate>> completedDelegatesById = new HashMap<>();
 public final static Map<String, List<HCLoadEntityRequestErrorDelegate>> errorDelegatesById = new HashMap<>();
     
 public enum GetGroupsFilter {
     GROUPS_FILTER_ALL, GROUPS_FILTER_MEMBER_OF, GROUPS_FILTER_CREATED_BY, GROUPS_FILTER_INVITED_TO;
     
     /**
      * Returns a new array on each call, so callers may change it.
      */
     public static GetGroupsFilter[] getAllFilters(){
         return new GetGroupsFilter[]{
             GROUPS_FILTER_ALL, GROUPS_FILTER_MEMBER_OF, GROUPS_FILTER_CREATED_BY, GROUPS_FILTER_INVITED_TO
         };
     }
 }
 
 
 public static interface LoadGroupsCompletionDelegate {
     
     public void loadGroupsCompleted(String userId, List<HCGroup> loadedGroups,  boolean loadMore, LoadMoreResults loadMoreResults);
 }
 
 public static class LoadUsersDelegateContainer {
     public LoadUsersDelegate delegate;
     
     public static LoadUsersDelegateContainer containerWithDelegate(LoadUsersDelegate delegate){
        LoadUsersDelegateContainer container = new LoadUsersDelegateContainer();
        container.delegate = delegate;
        
        return container;
    }
    
    public LoadUsersDelegate getDelegate(){
        return this.delegate;
    }
    
 }
 
 /**
  * Starts one page of a group query. A null url means the first page, and a next-link href means a
  * later page. A network error calls errorDelegate without a null check, so a caller must pass
  * one.
  */
 public static void requestGroups(String userId, String groupDescriptorId, GetGroupsFilter filter, String url, final EnumSet<HCEntityOptions> options, final LoadGroupsCompletionDelegate completionDelegate, final LoadGroupsErrorDelegate errorDelegate){
     NetworkRequestPriority priority = HCNetwork.networkPriorityForOptions(options);
     HCNetwork.allowedToStartInBackgroundForOptions(options);
     
     GetGroupsRequestHandler getGroupsRequestHandler = new GetGroupsRequestHandler(userId, groupDescriptorId, filter, url, new NetworkRequestHandlerDelegate() {
         
         @Override
         public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, Error error) {
             // The network error goes straight to errorDelegate. Parse failures come out of
             // getGroups as an empty list, not as an error.
             if (error!=null){
                 errorDelegate.loadGroupsError(userId, error);
             }
             else{
                 GetGroupsRequestHandler handler = (GetGroupsRequestHandler) networkRequestHandler;
                 
                 handleLoadGroupsResultData(handler.getGroups(), userId,groupDescriptorId, filter, handler.getNextLinkHref(), completionDelegate, errorDelegate, options);
             }
         }
         
         @Override
         public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... args) { }
     });
     
     NetworkRequestQueue.instance().scheduleRequestHandler(getGroupsRequestHandler, priority);
 }
 
  /**
   * Each of these wrappers starts at the first page (url null) with a fixed filter.
   */
  public static void loadGroupInvitesForUserId(String userId, final EnumSet<HCEntityOptions> options, final LoadGroupsCompletionDelegate completionDelegate, final LoadGroupsErrorDelegate errorDelegate){
      requestGroups(userId, null, GetGroupsFilter.GROUPS_FILTER_INVITED_TO, null,options, completionDelegate, errorDelegate);
  }
  
  public static void loadGroupInvitesForUserIdAndGroupDescriptorId(String userId, String groupDescriptorId, final EnumSet<HCEntityOptions> options, final LoadGroupsCompletionDelegate completionDelegate, final LoadGroupsErrorDelegate errorDelegate){
      requestGroups(userId, groupDescriptorId, GetGroupsFilter.GROUPS_FILTER_INVITED_TO, null,options, completionDelegate, errorDelegate);
  }
  
  public static void loadGroupsCreatedByUserId(String userId, final EnumSet<HCEntityOptions> options, final LoadGroupsCompletionDelegate completionDelegate, final LoadGroupsErrorDelegate errorDelegate){
      requestGroups(userId, null, GetGroupsFilter.GROUPS_FILTER_CREATED_BY, null,options, completionDelegate, errorDelegate);
  }
  
  public static void loadGroupsCreatedByUserIdForGroupDescriptorId(String userId, String groupDescriptorId, final EnumSet<HCEntityOptions> options, final LoadGroupsCompletionDelegate completionDelegate, final LoadGroupsErrorDelegate errorDelegate){
      requestGroups(userId, groupDescriptorId, GetGroupsFilter.GROUPS_FILTER_CREATED_BY, null,options, completionDelegate, errorDelegate);
  }
  
  public static void loadMemberGroupsForUserId(String userId, final EnumSet<HCEntityOptions> options, final LoadGroupsCompletionDelegate completionDelegate, final LoadGroupsErrorDelegate errorDelegate){
      requestGroups(userId, null, GetGroupsFilter.GROUPS_FILTER_MEMBER_OF, null,options, completionDelegate, errorDelegate);
  }
  
  public static void loadMemberGroupsForUserIdAndGroupDescriptorId(String userId, String groupDescriptorId, final EnumSet<HCEntityOptions> options, final LoadGroupsCompletionDelegate completionDelegate, final LoadGroupsErrorDelegate errorDelegate){
      requestGroups(userId, groupDescriptorId, GetGroupsFilter.GROUPS_FILTER_MEMBER_OF, null,options, completionDelegate, errorDelegate);
  }
		
 public static interface LoadGroupsErrorDelegate {
     
     public void loadGroupsError(String userId, Error error);
 }
 
 /**
  * Each page is passed to completionDelegate on its own; pages are not accumulated. A null list is
  * reported as a server error with code -1.
  */
 public static void handleLoadGroupsResultData(List<HCGroup> loadedGroups, String userId, String groupDescriptorId, GetGroupsFilter filter, String nextId, LoadGroupsCompletionDelegate completionDelegate, LoadGroupsErrorDelegate errorDelegate, EnumSet<HCEntityOptions> options){
     if (loadedGroups==null){
         if (errorDelegate!=null){
             errorDelegate.loadGroupsError(userId, ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR));
         }
     }
     else{
         // loadMore tells the delegate whether a next page exists. The next page is requested only
         // if there is a next link and loadMoreResults.loadMore() is true after the delegate has
         // seen this page.
         boolean loadMore = nextId!=null;
         LoadMoreResults loadMoreResults = new LoadMoreResults();
         if (completionDelegate!=null){
             completionDelegate.loadGroupsCompleted(userId, loadedGroups,loadMore,loadMoreResults);
         }
         
         if (loadMore && loadMoreResults.loadMore()){
             // The next page reuses the same filter, options and delegates, and passes the next
             // link href as the url.
             HCGroup.requestGroups(userId,groupDescriptorId, filter, nextId, options, completionDelegate, errorDelegate);
         }
     }
 }


    public static interface UsersLoadedCallback{
        public void onUsersLoaded(List<HCUser> users, Error error);
    }
    
    /**
     * Collects every page of a user list into users, drops duplicates by HCUser equality, and
     * calls the callback exactly once. It calls with the full list after the last page, or with
     * the error from the first failing page.
     */
    public static class UserListLoader{
        public final UsersLoadedCallback callback;
        public final ArrayList<HCUser> users;
        public boolean cancelled;
        
        public UserListLoader(UsersLoadedCallback callback) {
            this.callback = callback;
            this.users = new ArrayList<>();
            this.cancelled = false;
        }
        
        public void cancel(){
            this.cancelled = true;
        }
        
        public void loadPage(String url, final EnumSet<HCEntityOptions> options) {
            LoadUsersRequestHandler requestHandler = new LoadUsersRequestHandler(url, 
                    new NetworkRequestHandlerDelegate() {
                    @Override
                    public void doOnExecutionFinished(NetworkRequestHandler a_networkRequestHandler, Error a_error) {
                        LoadUsersRequestHandler requestHandler  = (LoadUsersRequestHandler) a_networkRequestHandler;
                        // After cancel, a finishing page is ignored completely: no callback, and
                        // no further page is requested.
                        if (!cancelled) {
                            if (a_error != null) {
                                callback.onUsersLoaded(null, a_error);
                            } else {
                                onPageLoaded(requestHandler.getUsers(), requestHandler.getNextLinkHref(), options);
                            }
                        }
                    }
                    
                    @Override
                    public void doOnProgressUpdate(NetworkRequestHandler a_networkRequestHandler, Float... args) { }
            });
            NetworkRequestQueue.instance().scheduleRequestHandler(requestHandler, HCNetwork.networkPriorityForOptions(options));
        }
        
        /**
         * A null page list neither schedules another page nor calls the callback, so the loader
         * stays pending.
         */
        public void onPageLoaded(List<HCUser> pageUsers, String nextLinkHref, EnumSet<HCEntityOptions> options){

            if (pageUsers != null) {
                for (HCUser newMember : pageUsers) {
                    if (!this.users.contains(newMember)) {
                        this.users.add(newMember);
                    }
                }

                if (nextLinkHref != null) {
                    loadPage(nextLinkHref, options);
                } else {
                    // The callback receives this loader's own list. The group's onXLoaded methods
                    // copy its entries into their own lists.
                    callback.onUsersLoaded(this.users, null);
                }
            } 
        }
    }
    
    /**
     * Non-null only while a load is in flight. Completion or a reset sets it back to null.
     */
    public transient UserListLoader memberLoader;
    public transient ArrayList<HCUser>members;
    public transient boolean membersLoaded; // True when a load has completed successfully, false otherwise.
    
    public transient UserListLoader invitedLoader;
    public transient ArrayList<HCUser>invitedUsers;
    public transient boolean invitedLoaded; // True when a load has completed successfully, false otherwise.
    
    public transient UserListLoader rejectedLoader;
    public transient ArrayList<HCUser>rejectedUsers;
    public transient boolean rejectedLoaded; // True when a load has completed successfully, false otherwise.


    public static class LoadUsersRequestHandler extends NetworkRequestHandler implements JSONResultHandler {
        public final String url;
        public JSONObject response;
        
        public LoadUsersRequestHandler(String url, NetworkRequestHandlerDelegate delegate)
        {
            super(delegate);
            this.url = url;
        }

        @Override
        public void doWork() {
            StringBuilder urlBuilder;
            // Only absolute https URLs, as returned in next links, are used as they are. Anything
            // else is appended to serverBaseUrl, so "users?groupid=42" becomes the base URL
            // followed by that text.
            if (url != null && url.startsWith("https://")) {
                urlBuilder = new StringBuilder(url);
            } else {
                urlBuilder = new StringBuilder(BriririxConnect.instance().serverBaseUrl());
                urlBuilder.append(url);
            }
            
            
            doJSONRequest(urlBuilder.toString(), "GET", null, null, this, JSONReturnFormat.JSON);            
        }
        
        /**
         * Returns an empty list, never null, when there is no response or parsing fails.
         */
        public List<HCUser> getUsers(){
            if (this.response == null){
                return new ArrayList<>();
            }
            
            try{
                ArrayList<HCUser> arrayUsers = new ArrayList<>();
                
                // JSONObject.get throws when "users" is missing, and the catch below turns that
                // into an empty list. A parse error part-way through also discards users already
                // parsed.
                JSONArray usersArray = (JSONArray) this.response.get("users");
                
                if (usersArray!=null){
                    for (int i = 0; i < usersArray.length(); i++){
                        JSONObject userDictionary = usersArray.getJSONObject(i);
                        HCUser user = new HCUser(userDictionary);
                        arrayUsers.add(user);
                    }
                }
                
                return arrayUsers;
            } catch (org.json.JSONException e){
                HLog.e("LoadMembersRequestHandler->getMembers","Got JSONException " + e);
                return new ArrayList<>();
            }
        }
        
        @Override
        public void handleJSONResult(JSONObject JSONResult, HttpURLConnection connection) {
            this.response = JSONResult;
        }

        @Override
        public void handleBinaryResult(NSData data, HttpURLConnection connection) {
            
        }

        @Override
        public String getDescription() {
            return "LoadUsersRequestHandler:url=" + url;
        }
        
         /**
         * If we have any links to the next page of members, returns it.
         * @return The link, if any.
         */
        public String getNextLinkHref() {
            try {

                if (response == null) {          
                    return null;
                }        

                // getJSONArray throws when "links" is absent. That is caught below, so a response
                // without links is treated as the last page.
                JSONArray links = response.getJSONArray(LINKS_KEY);
                if (links == null) {
                    return null; // no links.
                }

                for (int i=0; i<links.length(); i++) {

                    Object linkCandidate = links.get(i);
                    if (linkCandidate instanceof JSONObject) {
                        final JSONObject linkDefinition = (JSONObject)linkCandidate;
                        // getString throws if a link has no rel. That ends the search with null,
                        // even if a later entry is the next link.
                        final String nextRel = linkDefinition.getString(REL_KEY);
                        if (nextRel.equals(NEXT_REL)) {
                            return linkDefinition.getString(HREF_KEY);
                        }
                    }

                }

            } catch (JSONException e) { /* If we fail to parse JSON, then give up and return null. */ }

            return null;

        }        
        
    }
    
    public static class GetGroupsRequestHandler  extends NetworkRequestHandler implements JSONResultHandler {

        public final String userId;
        public final String groupDescriptorId;
        public final GetGroupsFilter filter;
        public JSONObject response;
        public final String url;

        public GetGroupsRequestHandler(String userId,
                String groupDescriptorId, GetGroupsFilter filter, String url, NetworkRequestHandlerDelegate delegate) {
            super(delegate);
            this.url = url;
            this.filter = filter;
            this.userId = userId;
            this.groupDescriptorId = groupDescriptorId;
        }

        @Override
        public void doWork() {
            StringBuilder urlBuilder;
            // A null url builds the first-page query from filter and groupDescriptorId. A non-null
            // url is a next link and is used verbatim, without the serverBaseUrl prefix that
            // LoadUsersRequestHandler adds to relative URLs.
            if (url == null){
                urlBuilder = new StringBuilder(BriririxConnect.instance().serverBaseUrl());
                urlBuilder.append(GROUPS_PATH);
                
                StringBuilder paramBuilder = new StringBuilder();
                
                // GROUPS_FILTER_ALL and a null filter add no filter parameter, so only
                // groupDescriptorId, if given, narrows the query.
                if (this.filter == GetGroupsFilter.GROUPS_FILTER_MEMBER_OF){
                    // Ids are inserted into the query without URL encoding, so they must already
                    // be URL-safe.
                    addParameterToURL("member=" + this.userId, paramBuilder);
                }
                else if (this.filter == GetGroupsFilter.GROUPS_FILTER_CREATED_BY){
                    addParameterToURL("createdby=" + this.userId, paramBuilder);
                }
                else if (this.filter == GetGroupsFilter.GROUPS_FILTER_INVITED_TO){
                    addParameterToURL("invited=" + this.userId, paramBuilder);
                }
                
                if (this.groupDescriptorId != null){
                    addParameterToURL("groupdescriptorid=" + this.groupDescriptorId, paramBuilder);
                }
                
                // An empty builder means no parameters, and the bare groups path is requested.
                if (paramBuilder.length()>0){
                    urlBuilder.append(paramBuilder.toString());
                }
            }
            else{
                urlBuilder = new StringBuilder(url);
            }
            
            
            doJSONRequest(urlBuilder.toString(), "GET", null, null, this, JSONReturnFormat.JSON);
        }
        
        /**
         * Always returns a list. An empty one covers no response, a missing key and a parse error
         * alike.
         */
        public List<HCGroup> getGroups(){
            try{
                ArrayList<HCGroup> arrayGroups = new ArrayList<>();
                if (this.response!=null){
                    // As with users, a missing "groups" key throws and ends in an empty list,
                    // never null.
                    JSONArray groupsArray = (JSONArray) this.response.get("groups");
                    
                    if (groupsArray!=null){
                        for (int i = 0; i < groupsArray.length(); i++){
                            JSONObject groupDictionary = groupsArray.getJSONObject(i);
                            HCGroup group = new HCGroup(groupDictionary);
                            arrayGroups.add(group);
                        }
                    }
                }
                
                return arrayGroups;
            }catch(org.json.JSONException e){
                HLog.e("GetGroupsRequestHandler->getGroups","Got JSONException " + e);
                return new ArrayList<>();
            }
        }
        
        @Override
        public void handleJSONResult(JSONObject JSONResult, HttpURLConnection connection) {
            this.response = JSONResult;
        }

        @Override
        public void handleBinaryResult(NSData data, HttpURLConnection connection) {
        }

        @Override
        public String getDescription() {
            return "GetGroupsRequestHandler:userId=" + this.userId + ":filter=" + ((this.filter !=null)?this.filter.name():"null");
        }
        
        public String getNextLinkHref() {
            try {

                if (response == null) {          
                    return null;
                }        

                // Same rule as in LoadUsersRequestHandler: missing links, or no entry with rel
                // "next", means no further page.
                JSONArray links = response.getJSONArray(LINKS_KEY);
                if (links == null) {
                    return null; // no links.
                }

                for (int i=0; i<links.length(); i++) {

                    Object linkCandidate = links.get(i);
                    if (linkCandidate instanceof JSONObject) {
                        final JSONObject linkDefinition = (JSONObject)linkCandidate;
                        final String nextRel = linkDefinition.getString(REL_KEY);
                        if (nextRel.equals(NEXT_REL)) {
                            return linkDefinition.getString(HREF_KEY);
                        }
                    }

                }

            } catch (JSONException e) { /* If we fail to parse JSON, then give up and return null. */ }

            return null;

        }
        
    }
    
    /**
     * POSTs with no body and ignores the response body. The caller learns only whether an error
     * occurred.
     */
    public static class AnswerInviteRequestHandler  extends NetworkRequestHandler implements JSONResultHandler {

        public final boolean accept;
        public final HCGroup group;

        public AnswerInviteRequestHandler(boolean accept, HCGroup group,
                NetworkRequestHandlerDelegate delegate) {
            super(delegate);
            this.accept =  accept;
            this.group = group;
        }

        @Override
        public void doWork() {
            StringBuilder urlBuilder = new StringBuilder(BriririxConnect.instance().serverBaseUrl());
            urlBuilder.append(USERS_PATH);
            // The base URL becomes part of the format string, so it must not contain '%'. The
            // group id fills the first placeholder and "true" or "false" the second.
            urlBuilder.append("/answerinvite?groupid=%s&accept=%s");
            String url = String.format(urlBuilder.toString(), this.group.getEntityId(), (this.accept)?"true":"false");
            doJSONRequest(url, "POST", null, null, this, JSONReturnFormat.JSON);
        }

        @Override
        public void handleJSONResult(JSONObject JSONResult, HttpURLConnection connection) {
        }

        @Override
        public void handleBinaryResult(NSData data, HttpURLConnection connection) {
        }

        @Override
        public String getDescription() {
            return "AnswerInviteRequestHandler";
        }
        
    }
    
    public static class AddMemberToHCGroupRequestHandler  extends NetworkRequestHandler implements JSONResultHandler {

        public final HCUser user;
        public final HCGroup group;

        public AddMemberToHCGroupRequestHandler(HCGroup group, HCUser user, NetworkRequestHandlerDelegate delegate) {
            super(delegate);
            this.group = group;
            this.user = user;
        }

        @Override
        public void doWork() {
            StringBuilder urlBuilder = new StringBuilder(BriririxConnect.instance().serverBaseUrl());
            urlBuilder.append(USERS_PATH);
            // The user id comes first and the group id second. Swapping the format arguments would
            // address the wrong resources.
            urlBuilder.append("/%s/addtogroup?groupid=%s");
            String url = String.format(urlBuilder.toString(), this.user.getEntityId(), this.group.getEntityId());
            doJSONRequest(url, "POST", null, null, this, JSONReturnFormat.JSON);
        }

        @Override
        public void handleJSONResult(JSONObject JSONResult, HttpURLConnection connection) {
        }

        @Override
        public void handleBinaryResult(NSData data, HttpURLConnection connection) {
        }

        @Override
        public String getDescription() {
            return "AddMemberToHCGroupRequestHandler";
        }
        
    }
    
    public static class RemoveMemberFromHCGroupRequestHandler  extends NetworkRequestHandler implements JSONResultHandler {

        public final HCUser user;
        public final HCGroup group;

        public RemoveMemberFromHCGroupRequestHandler(HCGroup group, HCUser user, NetworkRequestHandlerDelegate delegate) {
            super(delegate);
            this.group = group;
            this.user = user;
        }

        @Override
        public void doWork() {
            StringBuilder urlBuilder = new StringBuilder(BriririxConnect.instance().serverBaseUrl());
            urlBuilder.append(USERS_PATH);
            // The order is user id, then group id, as in addtogroup.
            urlBuilder.append("/%s/removefromgroup?groupid=%s");
            String url = String.format(urlBuilder.toString(), this.user.getEntityId(), this.group.getEntityId());
            doJSONRequest(url, "POST", null, null, this, JSONReturnFormat.JSON);
        }

        @Override
        public void handleJSONResult(JSONObject JSONResult, HttpURLConnection connection) {
        }

        @Override
        public void handleBinaryResult(NSData data, HttpURLConnection connection) {
        }

        @Override
        public String getDescription() {
            return "RemoveMemberFromHCGroupRequestHandler";
        }
        
    }
    
    public static class InviteMemberToHCGroupRequestHandler  extends NetworkRequestHandler implements JSONResultHandler {

        public final HCUser user;
        public final HCGroup group;

        public InviteMemberToHCGroupRequestHandler(HCGroup group, HCUser user, NetworkRequestHandlerDelegate delegate) {
            super(delegate);
            this.group = group;
            this.user = user;
        }

        @Override
        public void doWork() {
            StringBuilder urlBuilder = new StringBuilder(BriririxConnect.instance().serverBaseUrl());
            urlBuilder.append(USERS_PATH);
            // The order is user id, then group id, as in addtogroup.
            urlBuilder.append("/%s/invitetogroup?groupid=%s");
            String url = String.format(urlBuilder.toString(), this.user.getEntityId(), this.group.getEntityId());
            doJSONRequest(url, "POST", null, null, this, JSONReturnFormat.JSON);
        }

        @Override
        public void handleJSONResult(JSONObject JSONResult, HttpURLConnection connection) {
        }

        @Override
        public void handleBinaryResult(NSData data, HttpURLConnection connection) {
        }

        @Override
        public String getDescription() {
            return "InviteMemberToHCGroupRequestHandler";
        }
        
    }
    
    public static class ChangeAdminForHCGroupRequestHandler  extends NetworkRequestHandler implements JSONResultHandler {

        public final HCUser user;
        public final HCGroup group;

        public ChangeAdminForHCGroupRequestHandler(HCGroup group, HCUser user, NetworkRequestHandlerDelegate delegate) {
            super(delegate);
            this.group = group;
            this.user = user;
        }

        @Override
        public void doWork() {
            StringBuilder urlBuilder = new StringBuilder(BriririxConnect.instance().serverBaseUrl());
            urlBuilder.append(GROUPS_PATH);
            // Here the order is reversed: group id in the path, new owner's user id in the query.
            urlBuilder.append("/%s/changeowner?owneruserid=%s");
            String url = String.format(urlBuilder.toString(), this.group.getEntityId(), this.user.getEntityId());
            doJSONRequest(url, "POST", null, null, this, JSONReturnFormat.JSON);
        }

        @Override
        public void handleJSONResult(JSONObject JSONResult, HttpURLConnection connection) {
        }

        @Override
        public void handleBinaryResult(NSData data, HttpURLConnection connection) {
        }

        @Override
        public String getDescription() {
            return "ChangeAdminForHCGroupRequestHandler";
        }
        
    }
    
    /**
     * Loads a group by id. Concurrent requests for the same id share one server request.
     * @param groupId The id of the group
     * @param options The fetch options (See {@link HCEntityOptions})
     * @param completedDelegate The callback upon completion
     * @param errorDelegate The callback upon error
     */
	public static void loadById(String groupId, EnumSet<HCEntityOptions> options, final HCEntityRequestCompletedDelegate completedDelegate, 
			final HCLoadEntityRequestErrorDelegate errorDelegate){
        // The lock on HCGroup.class guards both delegate maps. The first caller for an id creates
        // both lists and starts the request. Later callers for the same id only append to the
        // lists and return, so one server request serves them all.
        synchronized(HCGroup.class) {
            if (!getCompletedDelegates().containsKey(groupId)) {
                List<HCEntityRequestCompletedDelegate> list = new ArrayList<HCEntityRequestCompletedDelegate>();
                list.add(completedDelegate);
                getCompletedDelegates().put(groupId, list);
                List<HCLoadEntityRequestErrorDelegate> errorList = new ArrayList<HCLoadEntityRequestErrorDelegate>();
                errorList.add(errorDelegate);
                errorDelegatesById.put(groupId, errorList);
            } else {
                // Already being fetched. Queue us in the delegates.
                getCompletedDelegates().get(groupId).add(completedDelegate);
                errorDelegatesById.get(groupId).add(errorDelegate);
                return;
            }
        }
        
        // The request is built and scheduled outside the lock. Only the first caller for an id
        // reaches this point.
        LoadEntityRequestHandler requestHandler = new LoadEntityRequestHandler(HCGroup.class, groupId, HCGroup.GROUPS_PATH, options, new NetworkRequestHandlerDelegate() {
			
			@Override
			public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... args) {
				
			}
			
			@Override
			public void doOnExecutionFinished(NetworkRequestHandler a_networkRequestHandler, Error a_error) {
				// The same lock as in loadById. A concurrent loadById for this id either joins
				// before the entries are removed or starts a new request afterwards. The delegates
				// run while this lock is held.
				synchronized (HCGroup.class) {
				 // Request is done.
					if (a_error != null) {
                        for (HCLoadEntityRequestErrorDelegate errorDelegate : getErrorDelegates().get(groupId)) {

                            // Report the error.
                            errorDelegate.requestError(groupId, a_error);
                        }
                    } else {
                        final LoadEntityRequestHandler loadEntityRequestHandler = (LoadEntityRequestHandler) a_networkRequestHandler;
                        for (HCEntityRequestCompletedDelegate delegate : getCompletedDelegates().get(groupId)) {

                                // Pass the loaded group to every waiting delegate.
                                delegate.requestCompleted(loadEntityRequestHandler.getEntity(), true);
                        }
                    }
					// Remove dictionary entry.
                    getCompletedDelegates().remove(groupId);
                    errorDelegatesById.remove(groupId);
				}
				
			}
		});
		
		NetworkRequestQueue.instance().scheduleRequestHandler(requestHandler, HCNetwork.networkPriorityForOptions(options));        
    }

    /**
     * Returns a map of things to call when the group object is done loading.
     */
    public static Map<String, List<HCEntityRequestCompletedDelegate>> getCompletedDelegates() {
        // Returns the live map, not a copy. Change it only while holding the HCGroup.class lock.
        return completedDelegatesById;
    }

    /**
     * Returns a map of things to call if the group object fails loading.
     */
    public static Map<String, List<HCLoadEntityRequestErrorDelegate>> getErrorDelegates() {
        return errorDelegatesById;
    }
	
    
    public interface LoadUsersDelegate {

        /**
         * Called when a group's users have been loaded, or loading failed.
         * @param group         The group whose users we have loaded.
         * @param users     The list of users, or null on error.
         * @param error         If an error occurred, the error to report. If null, everything was ok.
         */
        public void usersLoadedForGroup(final HCGroup group, final List<HCUser> users, final Error error);
    }

    /**
     * Loads all members of this group, by first fetching all the available members from the server, then returning them.
     * @param options       The loading options.
     * @param delegate      The delegate, to be called on completion or error.
     */
    public void loadMembersWithOptions(EnumSet<HCEntityOptions> options, LoadUsersDelegate delegate) {
        //probably a temporary object.
        if (this.getEntityId() == null){
            // A group without an entity id has not been saved, so it has no server-side members.
            // It is treated as loaded with an empty list and no request is made.
            this.membersLoaded = true;
            this.members = new ArrayList<>();
        }
        // If already loaded, call delegate.
        if (this.membersLoaded) {
            if (delegate != null) {
                // Delegates get a copy, so changing it does not affect members.
                delegate.usersLoadedForGroup(this,new ArrayList<>(this.members), null);
            }
            return;
        }

        // Always queue load delegate.
        if (this.memberLoadDelegates == null) {
            this.memberLoadDelegates = new ArrayList<>();
        }
        if (delegate != null) {
            // A null delegate still triggers the load but is not queued.
            this.memberLoadDelegates.add(LoadUsersDelegateContainer.containerWithDelegate(delegate));
        }

        // Create async loader, if required.
        if (this.memberLoader == null) {
            this.membersLoaded = false;
            // The list is recreated here because the stale-group handler sets it to null.
            this.members = new ArrayList<>();

            this.memberLoader = new UserListLoader(new UsersLoadedCallback() {
                @Override
                public void onUsersLoaded(List<HCUser> users, Error error) {
                    onMembersLoaded(users, error);
                }
            });
            
            // This is a relative URL, so LoadUsersRequestHandler resolves it against
            // serverBaseUrl. Later pages use the server's next link as it is.
            String url = String.format("users?groupid=%s", getEntityId());

            // Start loading the first page.
            this.memberLoader.loadPage(url, options);
        }
    }
    
    /**
     * Runs once per load. On error, membersLoaded stays false, so the next loadMembersWithOptions
     * call retries. In both cases the queued delegates are answered and then cleared.
     */
    public final void onMembersLoaded(List<HCUser> users, Error error){
        if (error != null) {

            // Call all our delegates with the error.
            callAllLoadUsersDelegatesInContainersWithMembers(this.memberLoadDelegates, null, error);
        } else {

            for (HCUser member: users) {{

                    // Got a new member. add it to the list (unless already there)
                    if (!this.members.contains(member)) {
                        this.members.add(member);
                    }
                }
            }

            // Load is done. Call all delegates and mark us as loaded.
            this.membersLoaded = true;

            // We give them a copy of the local array so they can't mess with it.
            callAllLoadUsersDelegatesInContainersWithMembers(this.memberLoadDelegates, new ArrayList<>(this.members), null);
        }

        // Cleared after dispatch so a later load call can create a new loader.
        this.memberLoader = null;
    }
    
    /**
     * Returns true if the members of the group have already been loaded by a call to loadMembersWithOptions.
     * @return true if members where already loaded, false otherwise
     */
    public boolean membersLoaded() {
        return this.membersLoaded;
    }

    /**
     * Loads users that rejected the invite to this group, by first fetching all the available from the server, then returning them.
     * @param options       The loading options.
     * @param delegate      The delegate, to be called on completion or error.
     */
    public void loadUsersThatRejectedInviteWithOptions(EnumSet<HCEntityOptions> options, LoadUsersDelegate delegate) {
        //probably a temporary object.
        if (this.getEntityId() == null){
            // Same rule as for members: a group without an id has no rejected users to fetch.
            this.rejectedLoaded = true;
            this.rejectedUsers = new ArrayList<>();
        }
        // If already loaded, call delegate.
        if (this.rejectedLoaded) {
            if (delegate != null) {
                delegate.usersLoadedForGroup(this,new ArrayList<>(this.rejectedUsers), null);
            }
            return;
        }

        // Always queue load delegate.
        if (this.rejectedLoadDelegates == null) {
            this.rejectedLoadDelegates = new ArrayList<>();
        }
        if (delegate != null) {
            this.rejectedLoadDelegates.add(LoadUsersDelegateContainer.containerWithDelegate(delegate));
        }

        // Create async loader, if required.
        if (this.rejectedLoader == null) {
            this.rejectedLoaded = false;
            // Recreated because resetRejectedUsers sets the list to null.
            this.rejectedUsers = new ArrayList<>();

            this.rejectedLoader = new UserListLoader(new UsersLoadedCallback() {
                @Override
                public void onUsersLoaded(List<HCUser> users, Error error) {
                    onRejectedUsersLoaded(users, error);
                }
            });
            
            // Relative URL, resolved against serverBaseUrl like the member query.
            String url = String.format("users?rejectedinvitetogroupid=%s", getEntityId());

            // Start loading the first page.
            this.rejectedLoader.loadPage(url, options);
        }
    }
    
    public final void onRejectedUsersLoaded(List<HCUser> users, Error error){
        if (error != null) {

            // Call all our delegates with the error.
            callAllLoadUsersDelegatesInContainersWithMembers(this.rejectedLoadDelegates, null, error);
        } else {

            for (HCUser member: users) {{

                    // Got a new member. add it to the list (unless already there)
                    if (!this.rejectedUsers.contains(member)) {
                        this.rejectedUsers.add(member);
                    }
                }
            }

            // Load is done. Call all delegates and mark us as loaded.
            this.rejectedLoaded = true;

            // We give them a copy of the local array so they can't mess with it.
            callAllLoadUsersDelegatesInContainersWithMembers(this.rejectedLoadDelegates, new ArrayList<>(this.rejectedUsers), null);

            // Posted only on success and after the delegates are called, so observers see
            // rejectedUsers already filled.
            NSNotificationCenter.defaultCenter().postNotification(HCGROUP_USERS_THAT_REJECTED_INVITE_CHANGED_NOTIFICATION,this);
        }

        this.rejectedLoader = null;
    }

    /**
     * Loads users that were invited to join this group, by first fetching all the available from the server, then returning them.
     * @param options       The loading options.
     * @param delegate      The delegate, to be called on completion or error.
     */
    public void loadInvitedUsersWithOptions(EnumSet<HCEntityOptions> options, LoadUsersDelegate delegate) {
        //probably a temporary object.
        if (this.getEntityId() == null){
            // A group without an id has no invitees on the server, so it is treated as loaded and
            // empty.
            this.invitedLoaded = true;
            this.invitedUsers = new ArrayList<>();
        }
        
        // If already loaded, call delegate.
        if (this.invitedLoaded) {
            if (delegate != null) {
                delegate.usersLoadedForGroup(this,new ArrayList<>(this.invitedUsers), null);
            }
            return;
        }

        // Always queue load delegate.
        if (this.invitedLoadDelegates == null) {
            this.invitedLoadDelegates = new ArrayList<>();
        }
        if (delegate != null) {
            this.invitedLoadDelegates.add(LoadUsersDelegateContainer.containerWithDelegate(delegate));
        }

        // Create async loader, if required.
        if (this.invitedLoader == null) {
            this.invitedLoaded = false;
            // Recreated because resetInvitedUsers sets the list to null.
            this.invitedUsers = new ArrayList<>();

            this.invitedLoader = new UserListLoader(new UsersLoadedCallback() {
                @Override
                public void onUsersLoaded(List<HCUser> users, Error error) {
                    onInvitedUsersLoaded(users, error);
                }
            });
            
            // Relative URL, resolved against serverBaseUrl like the member query.
            String url = String.format("users?invitedtogroupid=%s", getEntityId());

            // Start loading the first page.
            this.invitedLoader.loadPage(url, options);
        }
    }
    
    public final void onInvitedUsersLoaded(List<HCUser> users, Error error){
        if (error != null) {

            // Call all our delegates with the error.
            callAllLoadUsersDelegatesInContainersWithMembers(this.invitedLoadDelegates, null, error);
        } else {

            for (HCUser member: users) {{

                    // Got a new member. add it to the list (unless already there)
                    if (!this.invitedUsers.contains(member)) {
                        this.invitedUsers.add(member);
                    }
                }
            }

            // Load is done. Call all delegates and mark us as loaded.
            this.invitedLoaded = true;

            // We give them a copy of the local array so they can't mess with it.
            callAllLoadUsersDelegatesInContainersWithMembers(this.invitedLoadDelegates, new ArrayList<>(this.invitedUsers), null);

            // Posted only on success and after the delegates are called, so observers see
            // invitedUsers already filled.
            NSNotificationCenter.defaultCenter().postNotification(HCGROUP_INVITED_USERS_CHANGED_NOTIFICATION,this);
        }

        this.invitedLoader = null;
    }

    

    /**
     * Dispatches a list of users to all the delegates. 
     * @param containers    The array of LoadUsersDelegateContainer objects containing the delegates to call.
     * @param users         The list of users to pass along.
     * @param error         The error, if any.
     */
    public void callAllLoadUsersDelegatesInContainersWithMembers(ArrayList<LoadUsersDelegateContainer> containers, List<HCUser> users, Error error) {

        ArrayList<LoadUsersDelegateContainer> called = new ArrayList<>(containers);

        // Call all our delegates.
        try{
            // Every queued delegate is called with the same list instance.
            for (LoadUsersDelegateContainer container: called) {
                container.getDelegate().usersLoadedForGroup(this,users, error);
            }
        } catch (ConcurrentModificationException ex) { }

        // Remove the delegates that were called; any queued meanwhile stay for the next load.
        containers.removeAll(called);

    }
    
    /**
     * Adds a user as a member of this group.
     * @param user    The user to add to the group.
     * @param options The fetch options (See {@link HCEntityOptions}).
     * @param completionDelegate The callback upon completion
     */
    public void addMember(HCUser user, EnumSet<HCEntityOptions> options, final AddMemberCompletionDelegate completionDelegate){
        AddMemberToHCGroupRequestHandler handler = new AddMemberToHCGroupRequestHandler(this, user, new NetworkRequestHandlerDelegate() {

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... args) {
            }

            @Override
            public void doOnExecutionFinished(NetworkRequestHandler a_networkRequestHandler, Error a_error) {
                // The delegate runs before the local update. Inside its callback, members does not
                // yet contain the user and no change notification has been posted.
                // completionDelegate must not be null.
                completionDelegate.addMemberCompleted(HCGroup.this,user,a_error);
                if (a_error==null){
                    // Only a successful server call updates the local copy, which also posts
                    // HCGROUP_MEMBERS_CHANGED_NOTIFICATION.
                    HCGroup.addMemberLocally(HCGroup.this, user);
                }
            }
        });
        
        NetworkRequestQueue.instance().scheduleRequestHandler(handler, HCNetwork.networkPriorityForOptions(options));
    }
    
    /**
     * Invites a user to become a member of this group.
	 * @param user    The user to be invited to the group.
     * @param options The fetch options (See {@link HCEntityOptions}).
     * @param completionDelegate The callback upon completion
     */
    public void inviteMember(HCUser user, EnumSet<HCEntityOptions> options, final InviteMemberCompletionDelegate completionDelegate){
        InviteMemberToHCGroupRequestHandler handler = new InviteMemberToHCGroupRequestHandler(this, user, new NetworkRequestHandlerDelegate() {

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... args) {
            }

            @Override
            public void doOnExecutionFinished(NetworkRequestHandler a_networkRequestHandler, Error a_error) {
                // The delegate is told first, then the invitee is added locally.
                // completionDelegate must not be null.
                completionDelegate.inviteMemberCompleted(HCGroup.this,user,a_error);
                if (a_error==null){
                    // Add the invitee to the local invited users.
                    HCGroup.addInvitedLocally(HCGroup.this, user);
                }
            }
        });
        
        NetworkRequestQueue.instance().scheduleRequestHandler(handler, HCNetwork.networkPriorityForOptions(options));

    }
    
    public static void addInvitedLocally(HCGroup group, HCUser user){
        group.addLoadedInvitee(user);
    }

    /**
     * Makes a user the owner of this group.
     * @param user          The user to make the owner
     * @param options The fetch options (See {@link HCEntityOptions}).
     * @param completionDelegate The callback upon completion
     */
    public void changeAdmin(HCUser user, EnumSet<HCEntityOptions> options, final ChangeAdminCompletionDelegate completionDelegate){
        ChangeAdminForHCGroupRequestHandler handler = new ChangeAdminForHCGroupRequestHandler(this, user, new NetworkRequestHandlerDelegate() {

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... args) {
            }

            @Override
            public void doOnExecutionFinished(NetworkRequestHandler a_networkRequestHandler, Error a_error) {
                // Only the delegate is called. No local state changes and no notification is
                // posted. completionDelegate must not be null.
                completionDelegate.changeAdminCompleted(HCGroup.this,user,a_error);
            }
        });
        
        NetworkRequestQueue.instance().scheduleRequestHandler(handler, HCNetwork.networkPriorityForOptions(options));
    }

    /**
     * Adds the user as a member of this group. This function does not modify the server's data - it's a convenience function to manipulate the local object.
     * @param group         The group to add to
     * @param user          The user to add
     */
    public static void addMemberLocally(HCGroup group, HCUser user) {
        group.addLoadedMember(user);
    }
    
    public final void addLoadedMember(HCUser user) {
        // The user goes into the local list only when that list is authoritative: it is fully
        // loaded, or the group has no id. Otherwise the next load fetches the user from the
        // server. The notification is posted in every case.
        if (this.membersLoaded || (this.getEntityId() == null)) {
            if (!this.members.contains(user)) {
                this.members.add(user);
            }

        }

        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put(ADDED_MEMBER_USER_INFO_KEY, user);
        
        NSNotificationCenter.defaultCenter().postNotification(HCGROUP_MEMBERS_CHANGED_NOTIFICATION,this,userInfo);

    }
    
    public final void addLoadedInvitee(HCUser user) {
        // The same rule as addLoadedMember, applied to invitees.
        if (this.invitedLoaded || (this.getEntityId() == null)) {
            if (!this.invitedUsers.contains(user)) {
                this.invitedUsers.add(user);
            }

        }

        HashMap<String, Object> userInfo = new HashMap<>();
        userInfo.put(INVITED_MEMBER_USER_INFO_KEY, user);
        
        NSNotificationCenter.defaultCenter().postNotification(HCGROUP_INVITED_USERS_CHANGED_NOTIFICATION,this,userInfo);

    }

    /**
     * Removes the user as a member of this group. This function does not modify the server's data - it's a convenience function to manipulate the local object.
     * @param group         The group to remove from
     * @param user          The user to remove
     */
    public static void removeMemberLocally(HCGroup group, HCUser user) {
        group.removeLoadedMember(user);
    }
    
    public final void removeLoadedMember(HCUser user) {

        // Remove him from this group.
        if (this.members != null && this.members.contains(user)) {
            this.members.remove(user);
        }

        // Update & Post notification.
        HashMap<String, Object> userInfo =  new HashMap<>();
        userInfo.put(REMOVED_MEMBER_USER_INFO_KEY, user);
        
        NSNotificationCenter.defaultCenter().postNotification(HCGROUP_MEMBERS_CHANGED_NOTIFICATION,this,userInfo);
    }
    
    /**
     * Removes a member of this group from the group.
     * 
     * @param user        The user to remove
     * @param options The fetch options (See {@link HCEntityOptions}).
     * @param completionDelegate The callback upon completion
     */
    public void removeMember(HCUser user, EnumSet<HCEntityOptions> options, final RemoveMemberCompletionDelegate completionDelegate){
        
        // A null user sends no request. It only runs the local removal and posts the change
        // notification.
        if (user == null){
            //no user
            removeLoadedMember(user);
            return;
        }
        
        RemoveMemberFromHCGroupRequestHandler handler = new RemoveMemberFromHCGroupRequestHandler(this, user, new NetworkRequestHandlerDelegate() {

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... args) {
            }

            @Override
            public void doOnExecutionFinished(NetworkRequestHandler a_networkRequestHandler, Error a_error) {
                // The delegate runs before the local removal. completionDelegate must not be null.
                completionDelegate.removeMemberCompleted(HCGroup.this,user,a_error);
                // Only a successful server call removes the member locally.
                if (a_error==null){
                    HCGroup.removeMemberLocally(HCGroup.this, user);
                }
            }
        });
        
        NetworkRequestQueue.instance().scheduleRequestHandler(handler, HCNetwork.networkPriorityForOptions(options));
    }
    
    public static interface InviteMemberCompletionDelegate {
        public void inviteMemberCompleted(HCGroup group, HCUser user, Error error);
    }
    
    public static interface ChangeAdminCompletionDelegate {
        public void changeAdminCompleted(HCGroup group, HCUser user, Error error);
    }
    
    public static interface AddMemberCompletionDelegate {
        public void addMemberCompleted(HCGroup group, HCUser user, Error error);
    }
    
    public static interface RemoveMemberCompletionDelegate {
        public void removeMemberCompleted(HCGroup group, HCUser user, Error error);
    }
    
     public static interface AnswerInviteDelegate {
        public void answerCompleted(HCGroup group, Error error);
    }
    
    public final void resetInvitedUsers(){
        // Setting the list to null marks it as invalid. The load path recreates it, and it must
        // not be read until then. Delegates waiting on the cancelled load stay queued and are
        // answered when the next loadInvitedUsersWithOptions completes.
        this.invitedUsers = null;
        this.invitedLoaded = false;
        
        if (this.invitedLoader!=null){
            // cancel only stops the loader's callbacks. The request already scheduled still runs,
            // but its page is neither merged nor followed.
            this.invitedLoader.cancel();
            this.invitedLoader = null;
        }
        
        NSNotificationCenter.defaultCenter().postNotification(HCGROUP_INVITED_USERS_CHANGED_NOTIFICATION,this);
    }
    
    public final void resetRejectedUsers(){
        this.rejectedUsers = null;
        this.rejectedLoaded = false;
        
        if (this.rejectedLoader!=null){
            this.rejectedLoader.cancel();
            this.rejectedLoader = null;
        }
        
        NSNotificationCenter.defaultCenter().postNotification(HCGROUP_USERS_THAT_REJECTED_INVITE_CHANGED_NOTIFICATION,this);
    }
    
        /**
         * Attempts to answer invite to join this group, specifying whether we accept the invite or not.
         * @param accept            True if we accept, false if we reject the invite.
         * @param completionDelegate The delegate to call when the operation completes.
         */
        public void answerInviteWithAccept(boolean accept, EnumSet<HCEntityOptions> options, final AnswerInviteDelegate completionDelegate) {

            AnswerInviteRequestHandler requestHandler = new AnswerInviteRequestHandler(accept,this, new NetworkRequestHandlerDelegate() {

                @Override
                public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... args) {
                }

                @Override
                public void doOnExecutionFinished(NetworkRequestHandler a_networkRequestHandler, Error a_error) {
                    // If we have an error, report it and stop.
                    if (a_error != null) {
                        if (completionDelegate != null) {
                            completionDelegate.answerCompleted(HCGroup.this, a_error);
                        }

                        return;
                    }

                    // Success.
                    if (completionDelegate != null) {
                        completionDelegate.answerCompleted(HCGroup.this, null);
                    }
                    
                    // Posted after the delegate, and only on success. The notification name
                    // depends on whether the invite was accepted.
                    String notificationName = (accept)?HCGROUP_INVITE_ACCEPTED_NOTIFICATION:HCGROUP_INVITE_REJECTED_NOTIFICATION;
                    NSNotificationCenter.defaultCenter().postNotification(notificationName, HCGroup.this);
                }
            });

            // Schedule the request.
            NetworkRequestQueue.instance().scheduleRequestHandler(requestHandler, HCNetwork.networkPriorityForOptions(options));
        }

    /**
     * Returns true if the passed-in userid is an admin of this group - a.k.a the creator of the group.
     * @param   userId the user id
     */
    public boolean isAdmin (String userId) {
        // Admin means the creator. A null createdBy always gives false.
        return (this.getCreatedBy() != null) && (this.getCreatedBy().equals(userId));
    }

    /**
     * Returns true if the user with the passed-in id is a member of the group.
     */
     public boolean isMember(String userId) {
        // This checks only the locally loaded members. Before a load completes, or after a stale
        // reset, it returns false whatever the server holds.
        if (this.members != null){
            for(HCUser value: this.members) {
                if (value!=null && value.getEntityId().equals(userId)) {
                    return true;
                }
            }
        }
        
        return false;
    }

    /**
     * Returns true if the members have been loaded and the group has more than one member.
     */
    public boolean hasMembers() {
        if (this.membersLoaded) {
            // More than one member is required, so a group with exactly one member returns false.
            // Before members are loaded the result is always false.
            if (this.members != null && this.members.size() > 1) {
                return true;
            }
        }

        return false;
    }
    
    

    public String getGroupDescriptorId(){
        return (String) get(PROPERTY_NAME_GROUP_DESCRIPTOR_ID);
    }
    
    public void setGroupDescriptorId(String descriptorId){
        put(PROPERTY_NAME_GROUP_DESCRIPTOR_ID, descriptorId);
    }
    
    /**
	 * 
	 * @return groupName
	 */
	public String getName(Context context){
        String name = (String) get(PROPERTY_NAME_GROUP_NAME);
        // The placeholder name is replaced by the localized resource only when a Context is given.
        // toString passes null and so shows the raw name.
        if (context!=null && "_default_huntarea_".equals(name)){
            name = context.getString(R.string.default_huntarea_name);
        }
        
        return name;
	}
	
	/**
	 * 
	 * @param groupName
	 */
	public void setName(String groupName){
		put(PROPERTY_NAME_GROUP_NAME, groupName);
	}

	@Override
	public String getEntityType() {
		return GROUPS_PATH;
	}

        /**
         * Sets up the empty lists and registers the notification observers.
         */
        public HCGroup(){
            initializeState();
        }
        
        /**
         * This constructor does not call initializeState. The lists and observers exist only if
         * setupInitialState runs.
         */
        public HCGroup(JSONObject JSONObject){
            super(JSONObject);
        }
        
        /**
         * Initializes the internal state and such.
         */
        public final void initializeState() {
            this.memberLoadDelegates = new ArrayList<>();
            this.members = new ArrayList<>();
            this.membersLoaded = false;

            this.invitedLoadDelegates = new ArrayList<>();
            this.invitedUsers = new ArrayList<>();
            this.invitedLoaded = false;

            this.rejectedLoadDelegates = new ArrayList<>();
            this.rejectedUsers = new ArrayList<>();
            this.invitedLoaded = false;

            // Register for notification so we'll be able to reset ourselves if things happen.
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMemberAddedToGroupNotification",new Class[]{NSNotification.class}), "HCEventsManagerMemberAddedToGroup", null);
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleMemberRemovedFromGroupNotification",new Class[]{NSNotification.class}), "HCEventsManagerMemberRemovedFromGroup", null);
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleStaleGroupNotification",new Class[]{NSNotification.class}), "HCEventsManagerStaleGroup", null);
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserInvitedToGroupNotification",new Class[]{NSNotification.class}), "HCEventsManagerUserInvitedToGroup", null);
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserAnsweredGroupInviteNotification",new Class[]{NSNotification.class}), "HCEventsManagerUserAnsweredGroupInvite", null);
            NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserInviteToGroupRemovedNotification",new Class[]{NSNotification.class}), "HCEventsManagerInviteRemoved", null);
        }

        @Override
		public void setupInitialState() {
			super.setupInitialState();
			initializeState();
		}

        public void handleMemberAddedToGroupNotification(NSNotification notification){
            HCGroup theGroup = (HCGroup)notification.object();
            // Groups are matched by entity id, not by instance, so every HCGroup object with this
            // id reacts to the same notification. Both ids must be non-null for the comparison.
            if ((theGroup == null) || !theGroup.getEntityId().equals(getEntityId())) {
                return;
            }

            // Incoming notifications carry the user under the key "user", not under the userInfo
            // keys this class posts with.
            HCUser user = (HCUser) notification.userInfo().get("user");
            if (user != null) {
                this.addLoadedMember(user);
            }
        }

        public void handleMemberRemovedFromGroupNotification(NSNotification notification){
            HCGroup theGroup = (HCGroup)notification.object();
            if ((theGroup == null) || !theGroup.getEntityId().equals(getEntityId())) {
                return;
            }

            // Find the member in the userInfo.
            HCUser user = (HCUser) notification.userInfo().get("user");
            if (user != null) {
                this.removeLoadedMember(user);
            }
        }

        public void handleStaleGroupNotification(NSNotification notification){
			HCGroup theGroup = (HCGroup)notification.object();
            if ((theGroup == null) || !theGroup.getEntityId().equals(getEntityId())) {
            	return;
            }
            
            // Force a full reload by discarding cached data and unloading.
            this.members = null;
            this.membersLoaded = false;
            
            if (this.memberLoader != null) {
                this.memberLoader.cancel();
            }
            this.memberLoader = null;

            NSNotificationCenter.defaultCenter().postNotification(HCGROUP_MEMBERS_CHANGED_NOTIFICATION, this);

            //invalidate invited users
            resetInvitedUsers();
            
            //invalidate users that rejected
            resetRejectedUsers();
        }

        /**
         * Called upon receiving a notification that a user has been invited to join this group.
         * @param notification  The notification.
         */
        public void handleUserInvitedToGroupNotification(NSNotification notification) {

            // Unlike the other handlers, there is no null check on the notification object before
            // its id is read.
            HCGroup group = (HCGroup)notification.object();

            // Is it about our group?
            if (!group.getEntityId().equals(this.getEntityId())) {
                return; // This is for another group.
            }

            // Trigger a reset of the invitees.
            resetInvitedUsers();
        }
        
        /**
         * Handles a notification that a group invite has been accepted/rejected.
         * @param notification  The notification.
         */
        public void handleUserAnsweredGroupInviteNotification(NSNotification notification) {

            HCGroup group = (HCGroup)notification.object();

            // Is it about our group?
            if (!group.getEntityId().equals(this.getEntityId())) {
                return; // This is for another group.
            }

            // Trigger a reset of both invitees and rejecters.
            resetInvitedUsers();
            // An answered invite changes both lists, so both are reset and both change
            // notifications are posted.
            resetRejectedUsers();
        }
        
        /**
         * Handles a notification that a group invitation has been removed.
         * @param notification  The notification.
         */
        public void handleUserInviteToGroupRemovedNotification(NSNotification notification) {

            HCGroup group = (HCGroup)notification.object();

            // Is it about our group?
            if (group==null || !group.getEntityId().equals(this.getEntityId())) {
                return; // This is for another group.
            }

            // Trigger a reset of the invitees.
            resetInvitedUsers();
        }

        @Override
        public String toString() {
            // Uses the raw name, then the entity id, then an empty string, so it never returns
            // null.
            return (getName(null)!=null)?getName(null):(getEntityId()!= null)?getEntityId():"";
        }

        
}
