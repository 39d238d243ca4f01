/*
 * Keeps the signed-in user's realtime group state: the groups they belong to, groups registered
 * for watching, pending invites, and the latest event date seen on each channel. Channel events
 * enter through processChannelEvent, which looks up the ids in each event in a shared map and
 * passes the event by context to handlers that change the lists and post NSNotificationCenter
 * notifications. The constructor also subscribes to app notifications for sign-in changes, invite
 * answers and entity saves, deletes and refreshes. Most changes are written to DiskStore.
 * initializeIfReady restores that cache or loads from the network page by page, while resetState
 * clears both memory and disk.
 */
package com.briririx.connect.v2.channels;

import android.os.Handler;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.utils.DiskStore;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCUser;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

/**
 * This is the heart of the realtime subsystem. It contains and manages:
 * - The groups the current user belongs to
 * - Any groups that have been registered
 * - Any invites the user has received and not yet answered
 * - Affords loading member groups and invites en-mass, page by page.
 */

public class HCEventsManager
{
    /*
     *
     * Properties
     *
     */

    public boolean stateInitialized = false;

    /**
     * DiskStore key for persistState, restoreFromCache and resetState; when null all three skip
     * the disk.
     */
    public final String cacheName;
    /**
     * One of the three conditions initializeIfReady checks; setEnabled sets it and tries
     * initialization at once.
     */
    public boolean enabled;

    /**
     * Null until the first invite is added or restored; the getters return an empty list in that
     * case.
     */
    public ArrayList<HCGroup> invitedToGroups;
    public ArrayList<HCGroup> registeredGroups;
    /**
     * Set when paging ends (last page, or the user signed out mid-load) or when initializeIfReady
     * finds cached groups; cleared by resetState.
     */
    public boolean memberGroupsLoaded;
    /**
     * A CopyOnWriteArrayList, so the for-each lookups iterate a snapshot and do not throw
     * ConcurrentModificationException when async callbacks add or remove groups meanwhile.
     */
    public CopyOnWriteArrayList<HCGroup> memberGroups;
    /**
     * Maps a channel id ("_system_" plus group id) to the newest event date recorded for it;
     * entries are dropped whenever their group leaves the member or registered lists.
     */
    public HashMap<String, Date> mostRecentChannelEventDates;

    public boolean invitesFlag;
    /**
     * Guards loadGroupInvites against overlapping loads; unlike loadingMemberGroups, changing it
     * fires no property change.
     */
    public boolean loadingGroupsInvitedTo;
    public boolean loadingMemberGroups;
    /**
     * Fires changes with this manager as source; in this class only "isLoadingMemberGroups" is
     * fired.
     */
    public final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

    /**
     * Created lazily by sharedInstance.
     */
    public static HCEventsManager sharedManager;

    /**
     * A channel with this many events or more in one batch passed to collectStaleGroups counts as
     * stale. With the default of 20, a channel with 20 events is stale and one with 19 is not.
     */
    public int staleEventThreshold = DEFAULT_STALE_EVENT_THRESHOLD;

    /**
     * Key in an event's data map whose value is looked up in sharedData as an HCObject.
     */
    public static final String OBJECT_ID_EVENT_DATA_KEY = "objectId";
    /**
     * Cache name passed by sharedInstance, so the shared manager always persists.
     */
    public static final String CACHE_KEY = "HCEventsManager_cache";

    public static final int DEFAULT_STALE_EVENT_THRESHOLD = 20;

    /**
     * Event data keys read by processChannelEvent; each value is an entity id used to look up
     * sharedData.
     */
    public static final String USER_ID_DATA_KEY = "userId";
    public static final String GROUP_ID_DATA_KEY = "groupId";
    /**
     * Also the event context value that routes an event to handleObjectEvent.
     */
    public static final String OBJECTS_DATA_KEY = "objects";
    /**
     * Event context values that choose the handler in processChannelEvent.
     */
    public static final String MAP_TILES_CONTEXT = "mapTiles";
    public static final String GROUPS_CONTEXT = "groups";
    public static final String USERS_CONTEXT = "users";
    /**
     * Event actions on the users and objects contexts and the map tile actions.
     */
    public static final String MEMBER_ADDED_ACTION = "memberAdded";
    public static final String MEMBER_REMOVED_ACTION = "memberRemoved";
    public static final String ADDED_ACTION = "added";
    public static final String DELETED_ACTION = "deleted";
    public static final String UPDATED_ACTION = "updated";
    public static final String REMOVED_ACTION = "removed";
    public static final String USER_INVITED_ACTION = "userInvited";
    public static final String USER_ANSWERED_INVITE_ACTION = "userAnsweredInvite";
    public static final String REFRESH_ACTION = "refresh";
    public static final String RELOAD_ACTION = "reload";
    /**
     * Names of the notifications this class posts through NSNotificationCenter.
     */
    public static final String HCEVENTSMANAGER_STATE_INITIALIZED_NOTIFICATION = "HCEventsManagerStateInitialized";
    public static final String HCEVENTSMANAGER_STALE_GROUP_NOTIFICATION = "HCEventsManagerStaleGroup";
    public static final String HCEVENTSMANAGER_MEMBER_GROUP_ADDED_NOTIFICATION = "HCEventsManagerMemberGroupAdded";
    public static final String HCEVENTSMANAGER_MEMBER_GROUP_REMOVED_NOTIFICATION = "HCEventsManagerMemberGroupRemoved";
    public static final String HCEVENTSMANAGER_MEMBER_GROUP_IS_LOADING_CHANGED_NOTIFICATION = "HCEventsManagerMemberGroupIsLoadingChanged";
    public static final String HCEVENTSMANAGER_OBJECT_ADDED_NOTIFICATION = "HCEventsManagerObjectAdded";
    public static final String HCEVENTSMANAGER_OBJECT_REMOVED_NOTIFICATION = "HCEventsManagerObjectRemoved";
    public static final String HCEVENTSMANAGER_OBJECT_UPDATED_NOTIFICATION = "HCEventsManagerObjectUpdated";
    public static final String HCEVENTSMANAGER_MEMBER_ADDED_TO_GROUP_NOTIFICATION = "HCEventsManagerMemberAddedToGroup";
    public static final String HCEVENTSMANAGER_MEMBER_REMOVED_FROM_GROUP_NOTIFICATION = "HCEventsManagerMemberRemovedFromGroup";
    public static final String HCEVENTSMANAGER_USER_INVITED_TO_GROUP_NOTIFICATION = "HCEventsManagerUserInvitedToGroup";
    public static final String HCEVENTSMANAGER_INVITE_REMOVED_NOTIFICATION = "HCEventsManagerInviteRemoved";
    public static final String HCEVENTSMANAGER_INVITED_TO_GROUP_NOTIFICATION = "HCEventsManagerInvitedToGroup";
    public static final String HCEVENTSMANAGER_GROUP_DELETED_NOTIFICATION = "HCEventsManagerGroupDeleted";
    public static final String HCEVENTSMANAGER_GROUP_UPDATED_NOTIFICATION = "HCEventsManagerGroupUpdated";
    public static final String HCEVENTSMANAGER_RELOAD_MAPTILES = "HCEventsManagerReloadMapTiles";
    public static final String HCEVENTSMANAGER_REFRESH_MAPTILES = "HCEventsManagerRefreshMapTiles";
    public static final String HCEVENTSMANAGER_USER_ANSWERED_GROUP_INVITE_NOTIFICATION = "HCEventsManagerUserAnsweredGroupInvite";
    public static final String HCEVENTSMANAGER_USER_USERINFO_KEY = "user";
    public static final String HCEVENTSMANAGER_SUBSCRIPTIONMAPTILESCHANGED_NOTIFICATION = "HCEventsManagerSubscriptionMapTilesChanged";

    /**
     * Prepended to user and group ids to form channel ids, and stripped by
     * getGroupIdFromChannelId; for example group "g1" has channel "_system_g1".
     */
    public static final String SYSTEM_CHANNEL_PREFIX = "_system_";
    /**
     * Event actions in the groups context, handled by handleGroupEvent.
     */
    public static final String MEMBER_ADDED_TO_GROUP_ACTION = "addedToGroup";
    public static final String MEMBER_REMOVED_FROM_GROUP_ACTION = "removedFromGroup";
    public static final String GROUP_INVITED_TO_ACTION = "invitedToGroup";
    public static final String GROUP_ANSWERED_INVITE_ACTION = "answeredInvite";
    public static final String INVITE_REMOVED_ACTION = "inviteRemoved";

    /*
     * Methods
     */

    /**
     *
     * @param cacheName Key under which the manager's state is cached on disk. If it is null, nothing is cached.
     */

    public HCEventsManager(String cacheName)
    {
        // Each observer below is bound by method name through NSSelector, so every handler must
        // stay public, keep its exact name and take one NSNotification; cleanUp removes them all.
        super();

        this.cacheName = cacheName;

        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleSignedInStatusChangedNotification", new Class[]{NSNotification.class}),
                "SecurityManagerSignedInStatusChanged", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleGroupInviteAcceptedNotification", new Class[]{NSNotification.class}),
                "HCGroupInviteAccepted", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleGroupInviteRejectedNotification", new Class[]{NSNotification.class}),
                "HCGroupInviteRejected", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleGroupMembersChangedNotification", new Class[]{NSNotification.class}),
                "HCGroupMembersChanged", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleEntitySavedNotification", new Class[]{NSNotification.class}),
                "HCEntitySaved", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleEntityDeletedNotification", new Class[]{NSNotification.class}),
                "HCEntityDeleted", null);

        NSNotificationCenter.defaultCenter().addObserver(this,
                new NSSelector("handleEntityRefreshedNotification", new Class[]{NSNotification.class}),
                "HCEntityRefreshed", null);
    }

    public final HCGroup findInvitedGroupWithId(String groupId)
    {
        // A null list means no invites yet, not an error.
        if (invitedToGroups == null) return null;

        for (HCGroup group : invitedToGroups) {

            // Compares each stored group's id with the argument, so a null groupId matches
            // nothing; stored ids must be non-null.
            if (group.getEntityId().equals(groupId)) {
                return group;
            }
        }

        return null;
    }

    public void handleGroupInviteAcceptedNotification(NSNotification notification)
    {
        // Looks up the locally held invite instead of using the notification's object, so the
        // instance already in invitedToGroups is moved to the member list.
        HCGroup group = findInvitedGroupWithId(((HCGroup) notification.object()).getEntityId());

        if (group != null) {

            // addMemberGroup already removes the invite when the group is new; if the group was
            // already a member, addMemberGroup returns early and the next call is what drops the
            // invite.
            addMemberGroup(group);
            removeInviteWithId(group.getEntityId());
        }
    }

    public void handleGroupInviteRejectedNotification(NSNotification notification)
    {
        // Does nothing when the group is not among the invites.
        removeInviteWithId(((HCGroup) notification.object()).getEntityId());
    }

    public void handleGroupMembersChangedNotification(NSNotification notification)
    {
        // The object must be an HCGroup, or the cast throws ClassCastException; a null object ends
        // handling.
        HCGroup group = (HCGroup)notification.object();

        if (group == null) return;

        HashMap userInfo = notification.userInfo();
        HCUser removedUser = null;
        HCUser addedUser = null;

        if (userInfo != null) {

            removedUser = (HCUser)userInfo.get("removedMemberUserInfoKey");
            addedUser = (HCUser)userInfo.get("addedMemberUserInfoKey");
        }

        // Additions need no handling here.

        if (addedUser != null) {
            // Only removals can take the current user out of a group, so an added member ends
            // handling here.
            return;
        }

        boolean groupExists = findMemberGroupWithId(group.getEntityId()) != null;
        Entity current = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

        // Without a signed-in user there is nobody to compare against, so nothing changes.
        if (current == null) return;

        // The current user was removed from the group.

        if ((groupExists && removedUser != null) && removedUser.getEntityId().equals((current).getEntityId())) {

            removeMemberGroupById(group.getEntityId());
            return;
        }

        // No details about the change: reload the members and drop the group if the current user is no longer one of them.

        if (groupExists && removedUser == null) {

            // Reloads the member list in the background; when the callback runs, the group is
            // dropped only if the current user is not in that list.
            group.loadMembersWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY), (loadedGroup, users, error) -> {

                // On error the group stays in memberGroups unchanged.
                if (error != null) return;

                // Reads the user again because the callback can arrive after sign-out.
                Entity currentUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

                if (currentUser == null) return;

                for (HCUser user : users) {

                    if (user.getEntityId().equals(currentUser.getEntityId())) {

                        return;
                    }
                }

                // Only reached when no loaded member has the current user's id.
                removeMemberGroupById(loadedGroup.getEntityId());
            });
        }
    }

    public void handleSignedInStatusChangedNotification(NSNotification notification)
    {
        // Sign-in tries initialization, which still needs enabled and an uninitialized state;
        // sign-out clears memory and the disk cache.
        if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {

            initializeIfReady();

        }
        else {

            resetState();
        }
    }

    /**
     * Added and updated events need the resolved object and are dropped without it. Removed events
     * need only the id and post the event itself, so observers read the id from the event.
     */
    public final void handleObjectEvent(HCChannelEvent event, HCObject object, String objectId)
    {
        String action = event.getEventAction();

        if (action.equals(ADDED_ACTION)) {

            if (object != null) {

                NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_OBJECT_ADDED_NOTIFICATION, object);
            }
        }
        else if (action.equals(UPDATED_ACTION)) {

            if (object != null) {

                NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_OBJECT_UPDATED_NOTIFICATION, object);
            }
        }
        else if (action.equals(REMOVED_ACTION)) {

            if (objectId != null) {

                NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_OBJECT_REMOVED_NOTIFICATION, event);
            }
        }
    }

    /**
     * The group comes from the event's channel id, not its data, so events on channels outside the
     * member and registered groups are dropped. Invite notifications carry only the group.
     */
    public final void handleUserEvent(HCChannelEvent event, HCUser user)
    {
        String action = event.getEventAction();
        HCGroup group = findGroupForChannel(event.getEventChannelId());

        if (group == null) return;

        Entity current = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

        if (action.equals(MEMBER_ADDED_ACTION)) {

            // Suppresses the notification when the affected user is the current user; with no
            // signed-in user or no resolved user it is posted, so the user in the userInfo map may
            // be null.
            if (current == null || user == null || !user.getEntityId().equals((current).getEntityId())) {

                HashMap dictionary = new HashMap();
                dictionary.put(HCEVENTSMANAGER_USER_USERINFO_KEY, user);
                NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_MEMBER_ADDED_TO_GROUP_NOTIFICATION, group, dictionary);
            }
        }
        else if (action.equals(MEMBER_REMOVED_ACTION)) {

            if (current == null || user == null || !user.getEntityId().equals((current).getEntityId())) {

                HashMap dictionary = new HashMap();
                dictionary.put(HCEVENTSMANAGER_USER_USERINFO_KEY, user);
                NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_MEMBER_REMOVED_FROM_GROUP_NOTIFICATION, group, dictionary);
            }
        }
        else if (action.equals(USER_INVITED_ACTION)) {

            NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_USER_INVITED_TO_GROUP_NOTIFICATION, group);
        }
        else if (action.equals(USER_ANSWERED_INVITE_ACTION)) {

            NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_USER_ANSWERED_GROUP_INVITE_NOTIFICATION, group);
        }
    }

    /**
     * Branch order matters: the first matching action wins. An invite-removed event with a groupId
     * is handled by id, and the last branch runs only when groupId is null, falling back to the
     * group found from the channel.
     */
    public final void handleGroupEvent(HCChannelEvent event, HCGroup group, String groupId)
    {
        String action = event.getEventAction();

        if (action.equals(MEMBER_ADDED_TO_GROUP_ACTION) && group != null) {

            addMemberGroup(group);
        }
        else if (action.equals(MEMBER_REMOVED_FROM_GROUP_ACTION)) {

            // No group object is needed; an id not in memberGroups makes this a no-op.
            removeMemberGroupById(groupId);

        }
        else if (action.equals(UPDATED_ACTION) && group != null) {

            updateGroup(group);
        }
        else if (action.equals(DELETED_ACTION)) {

            // Removes the group from the member and registered lists only; invites are untouched
            // here.
            removeGroupWithId(groupId);
        }
        else if (action.equals(GROUP_INVITED_TO_ACTION) && group != null) {

            addInvitedGroup(group);
        }
        else if (action.equals(GROUP_ANSWERED_INVITE_ACTION) && groupId != null) {

            removeInviteWithId(groupId);
        }
        else if (action.equals(INVITE_REMOVED_ACTION) && groupId != null) {

            removeInviteWithId(groupId);
        }
        else if (action.equals(INVITE_REMOVED_ACTION)) {

            // Only member and registered groups are searched, so an invite-only group is not found
            // through its channel here.
            group = findGroupForChannel(event.getEventChannelId());

            if (group != null) {

                NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_INVITE_REMOVED_NOTIFICATION, group);

                removeInviteWithId(group.getEntityId());
            }
        }
    }

    /**
     * The notifications carry no object; other actions are ignored.
     */
    public final void handleMapTilesEvent(HCChannelEvent event)
    {
        String action = event.getEventAction();

        if (action.equals(RELOAD_ACTION)) {

            NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_RELOAD_MAPTILES, null);

        }
        else if (action.equals(REFRESH_ACTION)) {

            NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_REFRESH_MAPTILES, null);
        }
    }

    /**
     * Both loads are started together; each has its own busy flag, so a load already in progress
     * is not restarted.
     */
    public void performFullLoadOfMemberGroupsAndInvites()
    {
        Entity currentUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

        if (currentUser == null) return;

        loadMemberGroups(currentUser.getEntityId());
        loadGroupInvites(currentUser.getEntityId());
    }


    /**
     * Fires only on a real change, so repeated calls with the same value notify nobody; the old
     * value is simply the negated new one.
     */
    public final void setLoadingMemberGroups(boolean loadingMemberGroups)
    {
        if (isLoadingMemberGroups() != loadingMemberGroups) {

            this.loadingMemberGroups = loadingMemberGroups;
            firePropertyChange("isLoadingMemberGroups", !loadingMemberGroups, this.loadingMemberGroups);
        }
    }

    public boolean isLoadingMemberGroups()
    {
        return this.loadingMemberGroups;
    }

    /**
     * Requires a non-null user; for id "u1" it gives "_system_u1".
     */
    public final String buildUserChannelId(User user)
    {
        return String.format("%s%s", SYSTEM_CHANNEL_PREFIX, user.getEntityId());
    }

    /**
     * A second call while a load is running returns at once. Each page is merged into memberGroups
     * as it arrives, and the loader is asked for the next page until none remain or the user signs
     * out.
     */
    public final void loadMemberGroups(String userId)
    {
        if (loadingMemberGroups) return;

        setLoadingMemberGroups(true);

        HCGroup.loadMemberGroupsForUserId(userId, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY, HCEntity.HCEntityOptions.HC_ENTITY_NOT_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND),
                (loadedUserId, groups, hasMorePages, loadMoreResults) -> {

                    // Dropped when the user signed out, because addMemberGroups checks sign-in
                    // first.
                    addMemberGroups(groups);

                    // Ends paging even when pages remain if the user signed out;
                    // memberGroupsLoaded is still set true in that case.
                    if (!hasMorePages || !com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {

                        setLoadingMemberGroups(false);
                        memberGroupsLoaded = true;
                        NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_MEMBER_GROUP_IS_LOADING_CHANGED_NOTIFICATION, HCEventsManager.this);
                    }
                    else {

                        // Requests the next page through the loader's loadMoreResults object; this
                        // callback then runs again for it.
                        loadMoreResults.setLoadMore(true);
                    }
                },
                (failedUserId, error) -> {

                    // Clears the busy flag so the retry can pass the guard; memberGroupsLoaded is
                    // left as it was and no loading-changed notification is posted here.
                    setLoadingMemberGroups(false);

                    // Math.random returns values in [0, 1), so each failure schedules a retry
                    // about nine times in ten; a retry that fails again repeats this roll.
                    if (Math.random() > 0.1f) {

                        // The no-argument Handler binds to the calling thread's Looper, so this
                        // callback must run on a thread that has one; the retry runs 5000 ms
                        // later.
                        new Handler().postDelayed(() -> retryLoadMemberGroups(failedUserId), 5000L);
                    }
                });

        // Posted once the request has been started, while the busy flag is set.
        NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_MEMBER_GROUP_IS_LOADING_CHANGED_NOTIFICATION, HCEventsManager.this);
    }

    private void retryLoadMemberGroups(String userId)
    {
        loadMemberGroups(userId);
    }

    /**
     * Loads invites only when a user is signed in.
     */
    public void loadInvitesForUser()
    {
        Entity currentUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

        if (currentUser == null) return;

        loadGroupInvites(currentUser.getEntityId());
    }

    /**
     * Works like loadMemberGroups, but fires no property change, posts no loading notification and
     * sets no loaded flag.
     */
    public final void loadGroupInvites(String userId)
    {
        if (loadingGroupsInvitedTo) return;

        loadingGroupsInvitedTo = true;

        HCGroup.loadGroupInvitesForUserId(userId, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY, HCEntity.HCEntityOptions.HC_ENTITY_NOT_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND),
                (invitedUserId, groups, hasMorePages, loadMoreResults) -> {

                    addInvitedGroups(groups);

                    // Stops paging on the last page or after sign-out; addInvitedGroups has
                    // already ignored the page in the latter case.
                    if (!hasMorePages || !com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {

                        loadingGroupsInvitedTo = false;

                    }
                    else {

                        loadMoreResults.setLoadMore(true);
                    }
                },
                (failedUserId, error) -> {

                    loadingGroupsInvitedTo = false;

                    if (Math.random() > 0.1f) {

                        new Handler().postDelayed(() -> retryLoadInvites(failedUserId), 5000L);
                    }
                }
        );
    }

    private void retryLoadInvites(String userId)
    {
        loadGroupInvites(userId);
    }

    /**
     * Strips the prefix from the channel id and searches member groups first, then registered
     * groups; invites are not searched. A channel matching nothing gives null.
     */
    public final HCGroup findGroupForChannel(String channelId)
    {
        String groupId = getGroupIdFromChannelId(channelId);

        if (memberGroups != null) {

            for (HCGroup group : memberGroups) {

                if (group.getEntityId().equals(groupId)) {

                    return group;
                }
            }
        }

        if (registeredGroups != null) {

            for (HCGroup group : registeredGroups) {

                if (group.getEntityId().equals(groupId)) {

                    return group;
                }
            }
        }

        return null;
    }

    /**
     * Sorts by descriptor id ascending, and within one descriptor puts the later-created group
     * first. If either group, descriptor id or created value is null the pair counts as equal.
     */
    public static int compareGroups(HCGroup group1, HCGroup group2)
    {
        // Orders by group descriptor id, newest first within the same descriptor

        if (group1 == null || group2 == null ||
                group1.getGroupDescriptorId() == null || group2.getGroupDescriptorId() == null ||
                group1.getCreated() == null || group2.getCreated() == null) return 0;

        String descriptorId1 = group1.getGroupDescriptorId();
        String descriptorId2 = group2.getGroupDescriptorId();

        if (descriptorId1.equals(descriptorId2)) {

            // The operands are swapped on purpose: comparing group2 to group1 puts the newer group
            // first.
            return group2.getCreated().compareTo(group1.getCreated());

        }
        else {

            return descriptorId1.compareTo(descriptorId2);
        }

    }

    /**
     * Counts events per channel id; for channels A, A, B it returns {A=2, B=1}. A null list gives
     * an empty map.
     */
    public final Map<String, Integer> countEventsByChannel(List<HCChannelEvent> events)
    {
        HashMap<String, Integer> counts = new HashMap<>();

        if (events != null) {

            for (HCChannelEvent event : events) {

                Integer count = counts.get(event.getEventChannelId());

                if (count == null) {

                    count = 0;
                }

                count++;

                counts.put(event.getEventChannelId(), count);
            }
        }

        return counts;
    }

    /**
     * Returns the ids of stale group channels, not group ids. A stale user channel is not
     * returned; it triggers a full reload of member groups and invites instead. The user must be
     * non-null.
     */
    public final List<String> collectStaleGroups(List<HCChannelEvent> events, User user)
    {
        String userChannelId = buildUserChannelId(user);

        Map<String, Integer> countsByChannel = countEventsByChannel(events);

        ArrayList<String> staleGroups = new ArrayList<>();

        for (Map.Entry<String, Integer> entry : countsByChannel.entrySet()) {

            // With threshold 20, a channel with 25 events in this batch is stale.
            if (entry.getValue() >= staleEventThreshold) {

                if (entry.getKey().equals(userChannelId)) {

                    // The user's own channel is stale: reload member groups and invites.

                    performFullLoadOfMemberGroupsAndInvites();

                } else {

                    staleGroups.add(entry.getKey());

                    // The stale notification may carry null when the channel is not a known member
                    // or registered group.
                    HCGroup group = findGroupForChannel(entry.getKey());

                    NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_STALE_GROUP_NOTIFICATION, group);
                }
            }
        }

        return staleGroups;
    }

    /**
     * Needs a signed-in user; non-group entities are ignored. The object must be an HCEntity or
     * the cast throws.
     */
    public void handleEntityDeletedNotification(NSNotification notification)
    {
        Entity currentUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

        if (currentUser == null) return;

        HCEntity object = (HCEntity)notification.object();

        // A deleted group is dropped from the member, registered and invited groups.

        if (object instanceof HCGroup) {

            // Posts group-deleted for each list the group was in, then invite-removed if it was an
            // invite.
            removeGroupWithId(object.getEntityId());
            removeInviteWithId(object.getEntityId());
        }


    }

    /**
     * Invites are searched before member groups, and registered groups are not updated here. The
     * data is copied into the held instance, so other holders of that instance see the refresh.
     */
    public void handleEntityRefreshedNotification(NSNotification notification)
    {
        Entity currentUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

        if (currentUser == null) return;

        HCEntity object = (HCEntity)notification.object();

        if (object instanceof HCGroup) {

            HCGroup group = (HCGroup) object;

            HCEntity found = findInvitedGroupWithId(group.getEntityId());

            if (found == null) {

                found = findMemberGroupWithId(group.getEntityId());
            }

            if (found != null) {

                found.copyDataFrom(group);

                persistState();

                NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_GROUP_UPDATED_NOTIFICATION, found);
            }
        }
    }

    /**
     * A group the current user created is added directly. Otherwise membership is checked
     * asynchronously, and meanwhile any held invite or member copy is updated right away.
     * getCreatedBy must be non-null.
     */
    public void handleEntitySavedNotification(NSNotification notification)
    {
        Entity currentUser = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

        if (currentUser == null) return;

        HCEntity object = (HCEntity)notification.object();

        if (object instanceof HCGroup) {

            HCGroup group = (HCGroup) object;

            if (group.getCreatedBy().equals(currentUser.getEntityId())) {

                addMemberGroup(group);

            } else {

                // Add the group only if the current user is among its members.

                group.loadMembersWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_NORMAL_NETWORK_PRIORITY), (loadedGroup, users, error) -> {

                    // On error the group is not added.
                    if (error != null) return;

                    Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

                    if (user == null) return;

                    for (HCUser member : users) {

                        if (member.getEntityId().equals(user.getEntityId())) {

                            // Adds the saved instance captured from the outer method, not the one
                            // passed to the callback.
                            addMemberGroup(group);
                            return;
                        }
                    }
                });
            }

            // Runs before the asynchronous member check returns, and it also runs for a group
            // addMemberGroup just added, copying its own data onto itself.
            HCEntity found = findInvitedGroupWithId(group.getEntityId());

            if (found == null) {

                found = findMemberGroupWithId(group.getEntityId());
            }

            if (found != null) {

                found.copyDataFrom(object);

                persistState();

                NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_GROUP_UPDATED_NOTIFICATION, found);
            }
        }
    }

    /**
     * Duplicates are detected by entity id. The invite list, however, is checked with contains and
     * remove, which rely on HCGroup.equals. The state is persisted after both notifications.
     */
    public final void addMemberGroup(HCGroup group)
    {
        if (findMemberGroupWithId(group.getEntityId()) != null) {

            return;
        }

        if (memberGroups == null) {

            memberGroups = new CopyOnWriteArrayList<>();
        }

        memberGroups.add(group);

        NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_MEMBER_GROUP_ADDED_NOTIFICATION, group);

        if (invitedToGroups != null && invitedToGroups.contains(group)) {

            invitedToGroups.remove(group);

            NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_INVITE_REMOVED_NOTIFICATION, group);
        }

        persistState();
    }

    /**
     * Duplicates are detected with contains, so HCGroup.equals decides them; the state is
     * persisted before the notification is posted.
     */
    public final void addInvitedGroup(HCGroup group)
    {
        if (invitedToGroups != null && invitedToGroups.contains(group)) {

            return;
        }

        if (invitedToGroups == null) {

            invitedToGroups = new ArrayList<>();
        }

        invitedToGroups.add(group);

        persistState();

        NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_INVITED_TO_GROUP_NOTIFICATION, group);
    }

    /**
     * Pages arriving after sign-out are ignored.
     */
    public final void addInvitedGroups(List<HCGroup> groups)
    {
        if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {

            for (HCGroup group : groups) {

                addInvitedGroup(group);
            }
        }
    }

    /**
     * Does nothing when no invite has that id; otherwise posts the removed instance and persists.
     */
    public final void removeInviteWithId(String groupId)
    {
        HCGroup group = findInvitedGroupWithId(groupId);

        if (group != null) {

            invitedToGroups.remove(group);

            NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_INVITE_REMOVED_NOTIFICATION, group);

            persistState();
        }
    }

    /**
     * Builds the key the same way as the channel ids, so the stored last-event date for the
     * group's channel is dropped.
     */
    public final void forgetChannelEventDate(HCGroup group)
    {
        String channelId = buildGroupChannelId(group);

        if (mostRecentChannelEventDates != null) {

            mostRecentChannelEventDates.remove(channelId);
        }
    }

    /**
     * Same removal as removeMemberGroupById but posts no notification.
     */
    public void removeMemberGroupWithId(String groupId)
    {
        HCGroup group = findMemberGroupWithId(groupId);

        if (group != null) {

            memberGroups.remove(group);

            forgetChannelEventDate(group);

            persistState();
        }
    }

    /**
     * Removes, forgets the channel date, persists, then posts member-group-removed with the
     * removed instance.
     */
    public final void removeMemberGroupById(String groupId)
    {
        HCGroup group = findMemberGroupWithId(groupId);

        if (group != null) {

            memberGroups.remove(group);

            forgetChannelEventDate(group);

            persistState();

            NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_MEMBER_GROUP_REMOVED_NOTIFICATION, group);
        }
    }

    /**
     * Sorts the caller's list in place, so each page is appended in compareGroups order; across
     * pages the order is the order the pages arrive in.
     */
    public final void addMemberGroups(List<HCGroup> groups)
    {
        if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {

            try {

                groups.sort(HCEventsManager::compareGroups);

            } catch (Exception ex) {

                // A failing sort is recorded with Crashlytics and the groups are still added, in
                // whatever order the list is in.
                FirebaseCrashlytics.getInstance().recordException(ex);
            }

            for (HCGroup group : groups) {

                addMemberGroup(group);
            }
        }
    }

    /**
     * Checks member and registered groups independently; for each list holding the group it
     * persists and posts group-deleted once.
     */
    public final void removeGroupWithId(String groupId)
    {
        HCGroup group = findMemberGroupWithId(groupId);

        if (group != null) {

            memberGroups.remove(group);

            forgetChannelEventDate(group);

            persistState();

            NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_GROUP_DELETED_NOTIFICATION, group);
        }

        group = findRegisteredGroupWithId(groupId);

        if (group != null) {

            registeredGroups.remove(group);

            forgetChannelEventDate(group);

            persistState();

            NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_GROUP_DELETED_NOTIFICATION, group);
        }
    }

    public HCGroup findMemberGroupWithId(String groupId)
    {
        if (memberGroups == null) return null;

        for (HCGroup group : memberGroups) {

            if (group.getEntityId().equals(groupId)) {

                return group;
            }
        }

        return null;
    }

    /**
     * Searches member, registered, then invited groups. The data is copied and group-updated
     * posted when the held ETag is missing or differs, or the creator differs. With the same ETag
     * and creator nothing happens.
     */
    public final void updateGroup(HCGroup group)
    {
        HCEntity found = findMemberGroupWithId(group.getEntityId());

        if (found == null) {

            found = findRegisteredGroupWithId(group.getEntityId());
        }

        if (found == null) {

            found = findInvitedGroupWithId(group.getEntityId());
        }

        if (found == null) return;

        // found.getCreatedBy must be non-null here or this throws NullPointerException.
        if ((found.getETag() == null ||
                !found.getETag().equals(group.getETag())) ||
                !found.getCreatedBy().equals(group.getCreatedBy())) {

            found.copyDataFrom(group);
            NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_GROUP_UPDATED_NOTIFICATION, found);
        }
    }

    /**
     * Drops as many leading characters as the prefix has, without checking them: "_system_g1"
     * gives "g1". An id shorter than the prefix throws StringIndexOutOfBoundsException.
     */
    public String getGroupIdFromChannelId(String channelId)
    {
        return channelId.substring(SYSTEM_CHANNEL_PREFIX.length());
    }

    public final String buildGroupChannelId(HCGroup group)
    {
        return String.format("%s%s", SYSTEM_CHANNEL_PREFIX, group.getEntityId());
    }

    public HCGroup findRegisteredGroupWithId(String groupId)
    {
        if (registeredGroups == null) return null;

        for (HCGroup group : registeredGroups) {

            if (group.getEntityId().equals(groupId)) {

                return group;
            }
        }

        return null;
    }

    /**
     * Returns the shared instance of the events manager, creating it on first use.
     *
     * @return the shared instance of the HCEventsManager.
     */

    public static synchronized HCEventsManager sharedInstance()
    {
        // synchronized so concurrent first calls create only one instance.
        if (sharedManager == null) {

            sharedManager = new HCEventsManager(CACHE_KEY);

        }

        return sharedManager;
    }

    /**
     *
     * @param propertyName - The name of the property to add listener for
     * @param listener The object that will be notified when this property is updated.
     *
     * This method adds a PropertyChangeListener to the events manager object that will be notified when the
     * property with the name of PropertyName is changed. The manager fires changes for the following property:
     *
     * isLoadingMemberGroups - This property is true whilst the events manager is loading member groups.
     *
     */
    public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener)
    {
        propertyChangeSupport.addPropertyChangeListener(propertyName, listener);
    }

    /**
     *
     * @param propertyName - The name of the property to remove the listener for
     * @param listener The object that was notified when this property is updated.
     */
    public void removePropertyChangeListenerForProperty(String propertyName, PropertyChangeListener listener)
    {
        propertyChangeSupport.removePropertyChangeListener(propertyName, listener);
    }

    /**
     * Returns whether the group invites of the current user are being loaded.
     */
    public boolean isIsLoadingGroupsInvitedTo()
    {
        return loadingGroupsInvitedTo;
    }

    /**
     * This method allows you to determine what to do with an event that has been received from a channel. The channel
     * event will contain references to data items by their ids, and the data items themselves are loaded in the
     * sharedData dictionary. This allows objects and users that appear multiple times in a data set to only be loaded once.
     *
     * @param event A group event that was loaded from a channel.
     * @param sharedData Shared data objects keyed by entity ids. This is useful for processing many events at once where
     *                   the same object and/or user appears multiple times. Processing between many events can be shared.
     */
    public void processChannelEvent(HCChannelEvent event, Map<String, Object> sharedData)
    {
        // Get the group if any

        HCGroup group = null;
        // Each id in the event data is resolved through sharedData. A missing id or entry leaves
        // the value null, and an entry of the wrong type makes the cast throw.
        String groupId = event.getEventData().get(GROUP_ID_DATA_KEY);

        if (groupId != null) {

            group = (HCGroup)sharedData.get(groupId);
        }

        // Get the user in question, if any

        HCUser targetUser = null;
        String userId = event.getEventData().get(USER_ID_DATA_KEY);

        if (userId != null) {

            targetUser = (HCUser) sharedData.get(userId);
        }

        // Get the target object, if any

        HCObject targetObject = null;
        String objectId = event.getEventData().get(OBJECT_ID_EVENT_DATA_KEY);

        if (objectId != null) {

            targetObject = (HCObject) sharedData.get(objectId);
        }

        // The context must be non-null; unknown contexts are ignored.
        if (event.getEventContext().equals(GROUPS_CONTEXT)) {

            handleGroupEvent(event, group, groupId);

        }
        else if (event.getEventContext().equals(USERS_CONTEXT)) {

            // Handled before the user check, so this action needs no target user.
            if (event.getEventAction().equals("subscriptionMapTilesChanged")) {

                NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_SUBSCRIPTIONMAPTILESCHANGED_NOTIFICATION, null);

                return;
            }

            if (targetUser != null) {

                handleUserEvent(event, targetUser);
            }
        }
        else if (event.getEventContext().equals(OBJECTS_DATA_KEY)) {

            handleObjectEvent(event, targetObject, objectId);

        }
        else if (event.getEventContext().equals(MAP_TILES_CONTEXT)) {

            handleMapTilesEvent(event);
        }
    }

    /**
     * resetState runs first, so the disk cache is cleared and the loading notification posted; the
     * observers are then removed and the instance stops reacting to sign-in changes.
     */
    public void cleanUp() {
        resetState();
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    /**
     * Invited-to groups are the groups that the current user has been invited to. When the user accepts an invite,
     * the group moves to the member groups; rejected or removed invites are dropped. This method returns a shallow copy.
     *
     * @return A collection of HCGroups that the current user has been invited to and has not rejected
     */

    public List<HCGroup> getInvitedToGroups()
    {
        if (invitedToGroups != null) {

            return new ArrayList<>(invitedToGroups);
        }

        return new ArrayList<>();
    }

    /**
     * Member groups are groups that the current user is a member of. If the member groups have not been loaded yet,
     * an empty list is returned; use memberGroupsLoaded() to tell these cases apart. Note that this method returns
     * a shallow copy instead of a direct reference to the underlying list.
     *
     * @return A list of HCGroups that the current user is a member of.
     */

    public List<HCGroup> getMemberGroups()
    {
        if (memberGroups != null) {

            return new ArrayList<>(memberGroups);
        }

        return new ArrayList<>();
    }

    /**
     * Similar to member groups, the events manager maintains a collection of groups that have been registered
     * with registerGroup and that the user is not a member of.
     *
     * @return Returns a shallow copy of the registered groups
     */

    public List<HCGroup> getRegisteredGroups()
    {
        if (registeredGroups != null) {

            return new ArrayList<>(registeredGroups);
        }

        return new ArrayList<>();
    }

    /**
     * After this the next initializeIfReady runs again, and because the disk cache is cleared too,
     * it will load from the network.
     */
    public void resetState()
    {
        memberGroups = null;
        invitedToGroups = null;
        mostRecentChannelEventDates = null;
        registeredGroups = null;
        invitesFlag = false;
        loadingGroupsInvitedTo = false;
        // Goes through the setter so listeners see the change to false.
        setLoadingMemberGroups(false);
        memberGroupsLoaded = false;

        if (cacheName != null) {

            DiskStore.cacheInstance().clearCacheForGroup(cacheName, BriririxConnect.instance().getAppContext(), true);
        }

        NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_MEMBER_GROUP_IS_LOADING_CHANGED_NOTIFICATION, this);

        this.stateInitialized = false;
    }

    /**
     * Runs once per sign-in, and only when the manager is enabled, a user is signed in and the
     * state is not yet initialized.
     */
    public final void initializeIfReady() {

        if (!stateInitialized && enabled && com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn()) {

            restoreFromCache();

            // A full load happens only when both lists are still null after the restore; a cache
            // holding either one skips the network load and counts as loaded.
            if (memberGroups == null && invitedToGroups == null) {

                performFullLoadOfMemberGroupsAndInvites();

            } else {

                memberGroupsLoaded = true;
            }

            NSNotificationCenter.defaultCenter().postNotification(HCEVENTSMANAGER_STATE_INITIALIZED_NOTIFICATION, this);
            stateInitialized = true;
        }
    }

    /**
     * Records the newest event date for each channel. For channels in channelsToBeReloaded the
     * stored date is first reset to the current time, so an older event does not replace it.
     * channelsToBeReloaded must be non-null.
     */
    public final void recordChannelEvents(List<HCChannelEvent> channelEvents, List<String> channelsToBeReloaded)
    {
        if (mostRecentChannelEventDates == null) {

            mostRecentChannelEventDates = new HashMap<>();
        }

        // Store the latest event date for each channel id. Channels that are being reloaded start from the current time.

        for (HCChannelEvent event : channelEvents) {

            String channelId = event.getEventChannelId();

            Date storedDate = mostRecentChannelEventDates.get(event.getEventChannelId());

            for (String c : channelsToBeReloaded) {

                if (c.equals(channelId)) {

                    storedDate = Calendar.getInstance().getTime();
                }
            }

            // The later date wins: stored T1 and event T2 after T1 gives T2; an event at or before
            // T1 keeps T1.
            if (storedDate == null) {

                storedDate = event.getEventDate();

            } else if (event.getEventDate().after(storedDate)) {

                storedDate = event.getEventDate();
            }

            mostRecentChannelEventDates.put(event.getEventChannelId(), storedDate);
        }

        // The state is persisted once for the whole batch, even an empty one.
        persistState();
    }

    /**
     * The snapshot holds the live collections, not copies, and is written on the calling thread.
     * When writing fails, the stored entry is removed rather than leaving the earlier one.
     */
    public final void persistState()
    {
        if (cacheName == null) {

            return;
        }

        HCEventsManagerDataForCaching cacheData = new HCEventsManagerDataForCaching();

        cacheData.memberGroups = memberGroups;
        cacheData.invitedToGroups = invitedToGroups;
        cacheData.mostRecentChannelEventDates = mostRecentChannelEventDates;
        cacheData.registeredGroups = registeredGroups;

        try {

            DiskStore.cacheInstance().storeSynchronous(cacheData, cacheName, null, BriririxConnect.instance().getAppContext());

        } catch (IOException ex) {

            DiskStore.cacheInstance().removeFromStore(cacheName, BriririxConnect.instance().getAppContext());
        }
    }

    /**
     * Fields are replaced only when a snapshot is found; nulls in the snapshot overwrite current
     * values.
     */
    public final void restoreFromCache()
    {
        if (cacheName != null) {

            HCEventsManagerDataForCaching cacheData = (HCEventsManagerDataForCaching)DiskStore.cacheInstance().getFromStore(cacheName, BriririxConnect.instance().getAppContext());

            if (cacheData != null) {

                memberGroups = cacheData.memberGroups;
                invitedToGroups = cacheData.invitedToGroups;
                mostRecentChannelEventDates = cacheData.mostRecentChannelEventDates;
                registeredGroups = cacheData.registeredGroups;
            }
        }
    }

    public boolean memberGroupsLoaded()
    {
        return memberGroupsLoaded;
    }

    /**
     * Disabling does not reset state; it only blocks later initialization.
     */
    public void setEnabled(boolean enabled) {

        this.enabled = enabled;

        if (enabled) {

            initializeIfReady();
        }
    }

    /**
     * The list is created before the check, so it becomes non-empty only on a real add. Groups
     * already registered or already member groups are skipped, and registered groups are searched
     * by findGroupForChannel so their channel events are handled.
     */
    public void registerGroup(HCGroup group)
    {
        if (registeredGroups == null) {

            registeredGroups = new ArrayList<>();
        }

        // skip groups that are already registered or that the user is a member of

        if (findRegisteredGroupWithId(group.getEntityId()) != null || findMemberGroupWithId(group.getEntityId()) != null) {

            return;
        }

        registeredGroups.add(group);

        persistState();
    }

    /**
     * Matches by entity id and forgets that channel's last event date.
     */
    public void unRegisterGroup(HCGroup group)
    {
        HCGroup foundGroup = findRegisteredGroupWithId(group.getEntityId());

        if (foundGroup != null) {

            registeredGroups.remove(foundGroup);

            forgetChannelEventDate(foundGroup);

            persistState();
        }
    }

    /**
     * PropertyChangeSupport skips firing when old and new values are equal and non-null.
     */
    public void firePropertyChange(String propertyName, Object oldValue, Object newValue)
    {
        propertyChangeSupport.firePropertyChange(propertyName, oldValue, newValue);
    }

    /**
     * Serializable snapshot of the four collections written by persistState; the private
     * constructor is reachable from the enclosing class. A fixed serialVersionUID lets previously
     * written caches read back after compatible field changes.
     */
    public static class HCEventsManagerDataForCaching implements Serializable
    {
		private static final long serialVersionUID = 1L;
		
		CopyOnWriteArrayList<HCGroup> memberGroups;
        ArrayList<HCGroup> invitedToGroups;
        ArrayList<HCGroup> registeredGroups;
        HashMap<String, Date> mostRecentChannelEventDates;

        private HCEventsManagerDataForCaching() {}
    }

}
