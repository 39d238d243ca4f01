/*
 * Models a hunt as a group entity paired with a separate metadata object of type "hunt", which
 * stores the dates, leader, after-search user, hunt area group id and the started/paused/finished
 * flags as "1"/"0" strings. Saving runs through HuntGroupSaveTransaction: the group is saved
 * first, then the metadata object, which gets its parentId set to the group's entity id. The
 * hunt's animals are "hunt_animal" objects whose parentId is this group's id. They are fetched by
 * a paged query and then kept in step by the notification handlers that initialize() registers,
 * and every change to the list posts huntableAnimalsChangedNotification. Leave and rejoin state
 * lives in HuntMemberState objects that ObjectsStore caches under the group's id.
 */
package se.jalbemex.wehunt.datahandling;

import androidx.annotation.NonNull;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.groups.GroupDescriptor;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;
import com.briririx.connect.v2.channels.HCChannelEvent;
import com.briririx.connect.v2.channels.HCEventsManager;
import com.briririx.connect.v2.transactions.HCSaveEntityTransaction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.animals.HuntableAnimal;

public class HuntGroup extends HCGroup implements PropertyChangeListener, Comparable<HuntGroup>
{
    /**
     * Posted with this group as the object whenever the huntable animal list gains or loses
     * entries, finishes loading or is discarded as stale.
     */
    public static final String huntableAnimalsChangedNotification = "HuntGroupHuntableAnimalsChanged";
    public static final String allAnimalsChangedNotification = "HuntGroupAllAnimalsChanged";
    public static final String huntObjectType = "hunt";
    public static final String huntGroupDescriptorName = "hunt";
    public static final String startDateKey = "startdate";
    public static final String endDateKey = "enddate";
    public static final String huntLeaderKey = "hunt_leader";
    public static final String afterSearchKey = "after_search";
    public static final String huntAreaGroupIdKey = "hunt_area_group_id";
    public static final String startedKey = "started";
    public static final String pausedKey = "paused";
    public static final String finishedKey = "finished";
    public static final String firebaseConfigurationKey = "firebaseDatabaseConfiguration";
    public static final String parentIdKey = "parentId";
    private static final long serialVersionUID = 1;

    /**
     * Becomes null after a stale-group notification; while null, additions from notifications are
     * ignored until loadHuntableAnimalsWithOptions creates a fresh list.
     */
    private ArrayList<HuntableAnimal> mHuntableAnimals;
    private boolean mHuntableAnimalsLoadInProgress;
    private boolean mHuntableAnimalsLoaded;

    private ArrayList<HuntableAnimal> mAllAnimals;
    private boolean mAllAnimalsLoadInProgress;
    private boolean mAllAnimalsLoaded;

    /**
     * Only create() and setMetaDataObject assign this. While it is null, every metadata getter
     * returns null and every metadata setter does nothing.
     */
    private HCObject mMetaDataObject;

    /**
     * Static access to the private field so that the nested save transaction can reach the
     * metadata object of the entity it is saving.
     */
    public static HCObject getMetaDataObjectOf(HuntGroup huntGroup)
    {
        return huntGroup.mMetaDataObject;
    }

    /**
     * Used only by create(). initialize() both resets the animal lists and subscribes this
     * instance to the notification center.
     */
    private HuntGroup()
    {
        super();
        initialize();
    }

    /**
     * Member states are cached after the base class has parsed the JSON, because the cache is
     * keyed by the entity id read from it.
     */
    public HuntGroup(JSONObject object)
    {
        super(object);
        cacheMemberStates();
    }

    /**
     * Asks ObjectsStore to cache this group's HuntMemberState objects, which memberHasLeft and
     * rejoin read back. Caching is skipped when there is no id to key on and when the hunt is
     * finished. A missing metadata object makes isFinished return null, which is not TRUE, so
     * caching still goes ahead in that case.
     */
    private void cacheMemberStates()
    {
        if (getEntityId() == null)
            return;

        if (isFinished() == Boolean.TRUE)
            return;

        ObjectsStore.getInstance().cacheObjects(getEntityId(), HuntMemberState.class, null);
    }

    /**
     * Builds an unsaved group with an empty "hunt" metadata object. If no group descriptor named
     * "hunt" is known, the descriptor id is left unset.
     */
    public static HuntGroup create()
    {
        HuntGroup retval = new HuntGroup();
        retval.mMetaDataObject = new HCObject(huntObjectType);
        GroupDescriptor huntGroupDescriptor = BriririxConnect.instance().getGroupDescriptorByName(huntGroupDescriptorName);
        if (huntGroupDescriptor != null)
            retval.setGroupDescriptorId(huntGroupDescriptor.getGroupDescriptorId());
        return retval;
    }

    /**
     * Chains two saves: the server's reply for the group is applied first, and only then is the
     * metadata object saved, so the transaction finishes only when both have gone through.
     */
    public static class HuntGroupSaveTransaction extends HCSaveEntityTransaction
    {
        public HuntGroupSaveTransaction(HCEntity entity, EnumSet<HCEntity.HCEntityOptions> options, HCEntity.HCEntityRequestCompletedDelegate completedDelegate, HCEntity.HCEntityRequestErrorDelegate errorDelegate)
        {
            super(entity, options, completedDelegate, errorDelegate);
        }

        private void onSaveCompleted(HCEntity entity, boolean preExisting) {
            finishCompletedTransactionWithNotification("HCEntitySaved");
        }

        private void onSaveFailed(HCEntity hcEntity, com.briririx.connect.errorhandling.Error error)
        {
            finishFailedTransactionWithError(error);
        }

        /**
         * An error from the group save fails the transaction at once, and the metadata object is
         * not saved.
         */
        @Override
        public void doOnExecutionFinished(NetworkRequestHandler handler, com.briririx.connect.errorhandling.Error error)
        {
            if (error != null)
            {
                finishFailedTransactionWithError(error);
                return;
            }

            //Save the HuntGroup entity through the super class first
            SaveEntityRequestHandler hcHandler = (SaveEntityRequestHandler) handler;
            // Applies the server's data, ETag and last-modified time to the group. This comes
            // before the parentId assignment so that the id read below comes from the data just
            // applied.
            updateEntity(hcHandler.getData(), hcHandler.getServerETag(), hcHandler.getLastModified());

            //Save the hunt meta data object then
            HCObject metaDataObject = HuntGroup.getMetaDataObjectOf((HuntGroup)mEntity);
            // Links the metadata object to its group. getParentId-style lookups on the "parentId"
            // property depend on this link.
            metaDataObject.setProperty(parentIdKey, mEntity.getEntityId());

            // The transaction's outcome is the metadata save's outcome: success posts
            // "HCEntitySaved" and failure passes the metadata error on.
            metaDataObject.saveWithOptions(mOptions, this::onSaveCompleted, this::onSaveFailed);
        }
    }

    @Override
    public HCSaveEntityTransaction createSaveEntityTransaction(EnumSet<HCEntityOptions> options, HCEntityRequestCompletedDelegate completedDelegate, HCEntityRequestErrorDelegate errorDelegate)
    {
        return new HuntGroupSaveTransaction(this, options, completedDelegate, errorDelegate);
    }

    public HCObject getMetaDataObject()
    {
        return mMetaDataObject;
    }

    public String getFirebaseGpsLocationsConfiguration()
    {
        return getFirebaseConfigurationValue("gpsLocations");
    }

    public String getFirebaseHuntReportsConfiguration()
    {
        return getFirebaseConfigurationValue("huntReports");
    }

    public String getFirebaseHunterLocationsConfiguration()
    {
        return getFirebaseConfigurationValue("hunterLocations");
    }

    /**
     * Each array element is a "key value" string split on single spaces. Only elements with
     * exactly two parts can match, and the first match wins. For example, "gpsLocations abc" with
     * key "gpsLocations" returns "abc", while "gpsLocations a b" splits into three parts and is
     * skipped. A null key, no match or a JSON error all return null.
     */
    public final String getFirebaseConfigurationValue(String key)
    {
        try
        {
            JSONArray firebaseConfiguration = getFirebaseDatabaseConfiguration();
            if (firebaseConfiguration != null)
            {
                for (int i = 0; i < firebaseConfiguration.length(); i++)
                {
                    String configNodeString = firebaseConfiguration.getString(i);

                    if (configNodeString != null)
                    {
                        String[] splitted = configNodeString.split(" ");
                        if (key != null && splitted != null && splitted.length == 2)
                            if (splitted[0].equals(key))
                                return splitted[1];
                    }
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public final JSONArray getFirebaseDatabaseConfiguration()
    {
        if (mMetaDataObject == null)
            return null;

        // The stored property is expected to be a JSONArray, and the cast assumes it.
        return (JSONArray)mMetaDataObject.get(firebaseConfigurationKey);
    }

    public Date getEndDate()
    {
        if (mMetaDataObject == null)
            return null;

        return mMetaDataObject.getPropertyAsDate(endDateKey);
    }

    public Date getStartDate()
    {
        if (mMetaDataObject == null)
            return null;

        return mMetaDataObject.getPropertyAsDate(startDateKey);
    }

    public String getHuntLeaderUserId()
    {
        if (mMetaDataObject == null)
            return null;

        return mMetaDataObject.getPropertyAsString(huntLeaderKey);
    }

    public String getAfterSearchUserId()
    {
        if (mMetaDataObject == null)
            return null;

        return mMetaDataObject.getPropertyAsString(afterSearchKey);
    }

    public String getHuntAreaGroupId()
    {
        if (mMetaDataObject == null)
            return null;

        return mMetaDataObject.getPropertyAsString(huntAreaGroupIdKey);
    }

    public void setEndDate(Date endDate)
    {
        if (mMetaDataObject == null)
            return;

        mMetaDataObject.setProperty(endDateKey, endDate);
    }

    public void setStartDate(Date startDate)
    {
        if (mMetaDataObject == null)
            return;

        mMetaDataObject.setProperty(startDateKey, startDate);
    }

    public void setHuntLeaderUserId(String userId)
    {
        if (mMetaDataObject == null)
            return;

        mMetaDataObject.setProperty(huntLeaderKey, userId);
    }

    public void setAfterSearchUserId(String userId)
    {
        if (mMetaDataObject == null)
            return;

        mMetaDataObject.setProperty(afterSearchKey, userId);
    }

    public void setHuntAreaGroupId(String groupId)
    {
        if (mMetaDataObject == null)
            return;

        mMetaDataObject.setProperty(huntAreaGroupIdKey, groupId);
    }

    /**
     * Three-state result: null when there is no metadata object, false when the property is
     * missing, and true only for the exact string "1". For example, a stored "true" reads as
     * false.
     */
    public Boolean isStarted()
    {
        if (mMetaDataObject == null)
            return null;

        String retval = mMetaDataObject.getPropertyAsString(startedKey);
        if (retval == null)
            return false;

        return retval.equals("1");
    }

    public Boolean isPaused()
    {
        if (mMetaDataObject == null)
            return null;

        String retval = mMetaDataObject.getPropertyAsString(pausedKey);
        if (retval == null)
            return false;

        return retval.equals("1");
    }

    public Boolean isFinished()
    {
        if (mMetaDataObject == null)
            return null;

        String retval = mMetaDataObject.getPropertyAsString(finishedKey);
        if (retval == null)
            return false;

        return retval.equals("1");
    }

    /**
     * started must not be null, because the ternary unboxes it. The flag is written as "1" or "0"
     * to match what isStarted parses.
     */
    public void setStarted(Boolean started)
    {
        if (mMetaDataObject == null)
            return;

        mMetaDataObject.setProperty(startedKey, started ? "1" : "0");
    }

    public void setPaused(Boolean paused)
    {
        if (mMetaDataObject == null)
            return;

        mMetaDataObject.setProperty(pausedKey, paused ? "1" : "0");
    }

    /**
     * Re-runs member state caching. Setting true makes cacheMemberStates skip, and setting false
     * caches the states again.
     */
    public void setFinished(Boolean finished)
    {
        if (mMetaDataObject == null)
            return;

        mMetaDataObject.setProperty(finishedKey, finished ? "1" : "0");

        cacheMemberStates();
    }

    /**
     * Adds only "hunt_animal" objects whose parentId matches this group's id. The notification's
     * object must be an HCObject.
     */
    public void handleObjectAddedNotificaton(NSNotification notification)
    {
        HCObject objectAdded = (HCObject) notification.object();
        String parentId = objectAdded.getPropertyAsString(parentIdKey);

        if (objectAdded.getObjectType().equals("hunt_animal"))
        {
            if (parentId != null && parentId.equals(getEntityId()))
                addHuntableAnimal(objectAdded);
        }
    }

    /**
     * Updates only animals already in the list. An update for an unknown animal is dropped, and no
     * change notification is posted.
     */
    public void handleObjectUpdatedNotificaton(NSNotification notification)
    {
        HCObject objectUpdated = (HCObject)notification.object();
        String parentId = objectUpdated.getPropertyAsString(parentIdKey);

        if (parentId == null)
            return;

        if (objectUpdated.getObjectType().equals("hunt_animal"))
        {
            if (parentId.equals(getEntityId()))
            {
                //Need to update the existing object
                HuntableAnimal temp = new HuntableAnimal();
                temp.copyDataFrom(objectUpdated);

                if (mHuntableAnimals != null && mHuntableAnimals.contains(temp))
                {
                    mHuntableAnimals.get(mHuntableAnimals.indexOf(temp)).copyDataFrom(temp);
                }
            }
        }
    }

    /**
     * Wraps the raw object as a new HuntableAnimal. Duplicates, or a list that is null after a
     * stale reset, add nothing, and the notification is posted only when an entry is actually
     * added.
     */
    public final void addHuntableAnimal(HCObject hcObject)
    {
        HuntableAnimal temp = new HuntableAnimal();
        temp.copyDataFrom(hcObject);

        if (mHuntableAnimals != null && mHuntableAnimals.contains(temp) == false)
        {
            mHuntableAnimals.add(temp);
            NSNotificationCenter.defaultCenter().postNotification(huntableAnimalsChangedNotification, this);
        }
    }

    /**
     * An id not found in the list, or a null list, is a no-op with no notification.
     */
    public final void removeHuntableAnimal(String entityId)
    {
        HuntableAnimal huntableAnimalToDelete = findHuntableAnimal(entityId);

        if (huntableAnimalToDelete != null)
        {
            mHuntableAnimals.remove(huntableAnimalToDelete);
            NSNotificationCenter.defaultCenter().postNotification(huntableAnimalsChangedNotification, this);
        }
    }

    /**
     * Linear scan matching on entity id. Returns null when the list is not loaded or no animal
     * matches.
     */
    public final HuntableAnimal findHuntableAnimal(String entityId)
    {
        if (mHuntableAnimals == null)
            return null;

        for (HuntableAnimal temp : mHuntableAnimals)
        {
            if (temp.getEntityId().equals(entityId))
                return temp;
        }
        return null;
    }

    /**
     * Removal events arrive as channel events. The group is resolved from the event's channel id
     * and the object id is read from the event data, and events for other groups are ignored.
     */
    public void handleObjectRemovedNotificaton(NSNotification notification)
    {
        if (notification.object() instanceof HCChannelEvent)
        {
            HCChannelEvent channelEvent = (HCChannelEvent) notification.object();
            String groupId = HCEventsManager.sharedInstance().getGroupIdFromChannelId(channelEvent.getEventChannelId());
            String objectId = channelEvent.getEventData().get("objectId");

            if (groupId != null && groupId.equals(getEntityId()))
            {
                //Any object removed from this group is treated as a hunt animal.
                removeHuntableAnimal(objectId);
            }
        }
    }

    /**
     * Only a stale notice for this group's id applies. Both animal lists and their load flags are
     * discarded, and the posted notification tells observers to reload.
     */
    @Override
    public void handleStaleGroupNotification(NSNotification notification)
    {
        HCGroup group = (HCGroup) notification.object();

        if (group.getEntityId().equals(getEntityId()) == false) return;

        mHuntableAnimals = null;
        mHuntableAnimalsLoaded = false;
        mHuntableAnimalsLoadInProgress = false;
        mAllAnimals = null;
        mAllAnimalsLoaded = false;
        mAllAnimalsLoadInProgress = false;
        NSNotificationCenter.defaultCenter().postNotification(huntableAnimalsChangedNotification, this);
    }

    /**
     * True only when the events manager knows a member group with this id whose descriptor is
     * named "hunt". Any exception during the lookup, such as an unknown descriptor, is printed and
     * yields false.
     */
    public boolean isMember()
    {
        HCGroup group = HCEventsManager.sharedInstance().findMemberGroupWithId(getEntityId());

        if (group != null)
            try {
                GroupDescriptor descriptor = BriririxConnect.instance().getGroupDescriptorForId(group.getGroupDescriptorId());
                return descriptor.getName().equals(huntGroupDescriptorName);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        return false;
    }

    public interface LoadHuntableAnimalsCompletionDelegate
    {
        void loadOfHuntableAnimalsCompleted(HuntGroup huntGroup, List<HuntableAnimal> animals, com.briririx.connect.errorhandling.Error error);
    }

    /**
     * Callers waiting for the current huntable animal load. They are collected here while a load
     * is running so that one query serves them all.
     */
    private ArrayList<LoadHuntableAnimalsCompletionDelegateContainer> mLoadHuntableAnimalsCompletionDelegateContainers;

    /**
     * Calls each pending delegate in the order it was registered, then empties the list so that
     * each delegate is notified once per load.
     */
    public void callAllLoadHuntableAnimalsCompletionBlocksWithHuntableAnimails(List<HuntableAnimal> huntableAnimals, com.briririx.connect.errorhandling.Error error)
    {
        int count = mLoadHuntableAnimalsCompletionDelegateContainers.size();
        for (int i = 0; i < count; i++)
        {
            mLoadHuntableAnimalsCompletionDelegateContainers.get(i).getDelegate().loadOfHuntableAnimalsCompleted(this, huntableAnimals, error);
        }
        mLoadHuntableAnimalsCompletionDelegateContainers.clear();
    }

    public static class LoadHuntableAnimalsCompletionDelegateContainer
    {
        public LoadHuntableAnimalsCompletionDelegate delegate;

        public static LoadHuntableAnimalsCompletionDelegateContainer containing(LoadHuntableAnimalsCompletionDelegate delegate)
        {
            LoadHuntableAnimalsCompletionDelegateContainer retval = new LoadHuntableAnimalsCompletionDelegateContainer();
            retval.delegate = delegate;
            return retval;
        }

        public LoadHuntableAnimalsCompletionDelegate getDelegate()
        {
            return delegate;
        }
    }

    /**
     * The delegate is queued before the in-progress check, so a second caller during a running
     * load waits for that same result instead of starting another query. A new load replaces the
     * list and queries "hunt_animal" objects whose parentId is this group's id.
     */
    public void loadHuntableAnimalsWithOptions(EnumSet<HCEntityOptions> options, LoadHuntableAnimalsCompletionDelegate completionDelegate)
    {
        if (mLoadHuntableAnimalsCompletionDelegateContainers == null)
            mLoadHuntableAnimalsCompletionDelegateContainers = new ArrayList<>();

        if (completionDelegate != null)
            mLoadHuntableAnimalsCompletionDelegateContainers.add(LoadHuntableAnimalsCompletionDelegateContainer.containing(completionDelegate));

        if (mHuntableAnimalsLoadInProgress) return;

        mHuntableAnimalsLoaded = false;
        mHuntableAnimalsLoadInProgress = true;
        mHuntableAnimals = new ArrayList<>();
        HCQuery query = new HCQuery("objects", "hunt_animal");
        query.wherePropertyEqualToValue("parentId", getEntityId());
        query.executeWithOptions(HuntableAnimal.class, options, this::onHuntableAnimalsPage, this::onHuntableAnimalsLoadFailed);
    }

    /**
     * Called once per result page, skipping animals already in the list. On the final page the
     * group is marked loaded, the waiting delegates receive a copy of the list rather than the
     * live one, and the change notification is posted. Otherwise it asks the query for the next
     * page.
     */
    public final void onHuntableAnimalsPage(HCQuery query, List page, HCQuery.LoadMoreResults loadMore)
    {
        if (page != null && mHuntableAnimals != null)
            for (HCEntity entity : (List<HCEntity>) page)
            {
                HuntableAnimal animal = (HuntableAnimal) entity;
                if (mHuntableAnimals.contains(animal) == false)
                    mHuntableAnimals.add(animal);
            }

        if (query.moreResultsAvailable() == false)
        {
            mHuntableAnimalsLoaded = true;
            mHuntableAnimalsLoadInProgress = false;

            if (mHuntableAnimals != null)
                callAllLoadHuntableAnimalsCompletionBlocksWithHuntableAnimails(new ArrayList<>(mHuntableAnimals), null);

            NSNotificationCenter.defaultCenter().postNotification(huntableAnimalsChangedNotification, this);
        }
        else
            loadMore.setLoadMore(true);
    }

    /**
     * The loaded flag stays false, since the load reset it when it began. Waiting delegates get a
     * null list together with the error.
     */
    public final void onHuntableAnimalsLoadFailed(HCQuery query, com.briririx.connect.errorhandling.Error error)
    {
        mHuntableAnimalsLoadInProgress = false;
        callAllLoadHuntableAnimalsCompletionBlocksWithHuntableAnimails(null, error);
    }

    public boolean isHuntableAnimalsLoadInProgress()
    {
        return mHuntableAnimalsLoadInProgress;
    }

    public boolean isHuntableAnimalsLoaded()
    {
        return mHuntableAnimalsLoaded;
    }

    public boolean isAllAnimalsLoadInProgress()
    {
        return mAllAnimalsLoadInProgress;
    }

    public boolean isAllAnimalsLoaded()
    {
        return mAllAnimalsLoaded;
    }

    private ArrayList<LoadHuntableAnimalsCompletionDelegateContainer> mLoadAllAnimalsCompletionDelegateContainers;

    /**
     * Same call-then-clear pattern as the huntable animal version, applied to the all-animals
     * delegate list.
     */
    public void callAllLoadAllAnimalsCompletionBlocksWithHuntableAnimails(List<HuntableAnimal> huntableAnimals, com.briririx.connect.errorhandling.Error error)
    {
        int count = mLoadAllAnimalsCompletionDelegateContainers.size();
        for (int i = 0; i < count; i++)
        {
            mLoadAllAnimalsCompletionDelegateContainers.get(i).getDelegate().loadOfHuntableAnimalsCompleted(this, huntableAnimals, error);
        }

        mLoadAllAnimalsCompletionDelegateContainers.clear();
    }

    /**
     * Returns false when no user is signed in. Otherwise it checks the cached member states for
     * the current user.
     */
    public boolean hasLeft() {
        Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
        if (user == null) return false;

        return memberHasLeft(user.getEntityId());
    }

    /**
     * Records leaving by saving a HuntMemberState with left=true for the current user under this
     * group. Both delegates are called unconditionally, so they must be non-null. With no
     * signed-in user it returns without calling either delegate.
     */
    public void leave(HCEntityRequestCompletedDelegate completedDelegate, HCEntityRequestErrorDelegate errorDelegate)
    {
        Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
        if (user == null) return;

        HuntMemberState memberState = new HuntMemberState();
        memberState.setParentId(getEntityId());
        memberState.setLeft(true);
        memberState.setUserId(user.getEntityId());
        memberState.save((entity, successful) -> completedDelegate.requestCompleted(entity, successful),
                (entity, error) -> errorDelegate.requestError(entity, error));
    }

    /**
     * Does nothing for a finished hunt, when no user is signed in, or when no states are cached.
     * Otherwise it deletes every cached "left" state of the current user, so the delegates (both
     * optional here) may run once per deleted state.
     */
    public void rejoin(HCEntityRequestCompletedDelegate completedDelegate, HCEntityRequestErrorDelegate errorDelegate) {

        if (Boolean.TRUE.equals(isFinished()))
            return;

        Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
        if (user == null) return;

        Collection<HuntMemberState> states = ObjectsStore.getInstance().getObjects(getEntityId(), HuntMemberState.class);

        if (states == null)
            return;

        for (HuntMemberState state : states)
        {
            if (state.getHasLeft() && state.getUserId().equals(user.getEntityId()))
            {
                state.delete( ( entity, successful ) -> {
                    if (completedDelegate != null)
                        completedDelegate.requestCompleted(entity, successful);
                }, ( entity, error) -> {
                    if (errorDelegate != null)
                        errorDelegate.requestError(entity, error);
                } );
            }
        }
    }

    /**
     * Reads only the states cached under this group's id. A null user id, an unsaved group or an
     * empty cache all yield false.
     */
    public boolean memberHasLeft(String userId)
    {
        if (userId == null || getEntityId() == null)
            return false;

        Collection<HuntMemberState> states = ObjectsStore.getInstance().getObjects(getEntityId(), HuntMemberState.class);

        if (states == null)
            return false;

        for (HuntMemberState state : states)
        {
            if (state.getHasLeft() && state.getUserId().equals(userId))
                return true;
        }

        return false;
    }

    /**
     * Receives "dirty" changes from the metadata object. The OR means this can mark the group
     * dirty but never clears the group's own flag.
     */
    @Override
    public void propertyChange(PropertyChangeEvent event)
    {
        if (event.getSource() == mMetaDataObject)
            setDirty(isDirty() || mMetaDataObject.isDirty());
    }

    /**
     * Non-group sources are ignored. For a HuntGroup source, the metadata is copied into a new
     * HCObject, so the two groups do not share one instance. Going through setMetaDataObject also
     * fires property changes and re-caches member states. A plain HCGroup source leaves the
     * current metadata in place.
     */
    @Override
    public void copyDataFrom(HCEntity source)
    {
        if (source instanceof HCGroup == false) return;

        super.copyDataFrom(source);
        if (source instanceof HuntGroup)
        {
            HuntGroup sourceGroup = (HuntGroup)source;
            HCObject newMetaDataObject = new HCObject(sourceGroup.mMetaDataObject.getObjectType());
            newMetaDataObject.copyDataFrom(sourceGroup.mMetaDataObject);
            setMetaDataObject(newMetaDataObject);
        }
    }

    /**
     * Rejects metadata that is not of type "hunt". Values are read before and after the swap so
     * that a change event can be fired for each key. Flags normalize null to false, so a first
     * assignment onto a missing object compares against false.
     */
    public void setMetaDataObject(HCObject huntGroupMetaDataObject)
    {
        if (huntGroupMetaDataObject.getObjectType().equals(HuntGroup.huntObjectType) == false)
        {
            throw new IllegalStateException("Meta data object must be of type " + HuntGroup.huntObjectType);
        }
        else
        {
            Date oldStartDate, newStartDate;
            Date oldEndDate, newEndDate;
            String oldAfterSearchUserId, newAfterSearchUserId;
            String oldHuntLeaderUserId, newHuntLeaderUserId;
            String oldHuntAreaGroupId, newHuntAreaGroupId;
            boolean oldStarted, newStarted;
            boolean oldPaused, newPaused;
            boolean oldFinished, newFinished;

            oldStartDate = getStartDate();
            oldEndDate = getEndDate();
            oldAfterSearchUserId = getAfterSearchUserId();
            oldHuntLeaderUserId = getHuntLeaderUserId();
            oldHuntAreaGroupId = getHuntAreaGroupId();
            oldStarted = isStarted() != null ? isStarted() : false;
            oldPaused = isPaused() != null ? isPaused() : false;
            oldFinished = isFinished() != null ? isFinished() : false;

            if (mMetaDataObject != null)
            {
                // Detaches from the old object so that its later dirty changes no longer mark this
                // group.
                mMetaDataObject.removePropertyChangeListenerForProperty("dirty", this);
            }
            mMetaDataObject = huntGroupMetaDataObject;
            mMetaDataObject.addPropertyChangeListener("dirty", this);
            setDirty(isDirty() || mMetaDataObject.isDirty());

            newStartDate = getStartDate();
            newEndDate = getEndDate();
            newAfterSearchUserId = getAfterSearchUserId();
            newHuntLeaderUserId = getHuntLeaderUserId();
            newHuntAreaGroupId = getHuntAreaGroupId();
            newStarted = isStarted() != null ? isStarted() : false;
            newPaused = isPaused() != null ? isPaused() : false;
            newFinished = isFinished() != null ? isFinished() : false;

            firePropertyChange(startDateKey, oldStartDate, newStartDate);
            firePropertyChange(endDateKey, oldEndDate, newEndDate);
            firePropertyChange(huntLeaderKey, oldHuntLeaderUserId, newHuntLeaderUserId);
            firePropertyChange(afterSearchKey, oldAfterSearchUserId, newAfterSearchUserId);
            firePropertyChange(huntAreaGroupIdKey, oldHuntAreaGroupId, newHuntAreaGroupId);
            firePropertyChange(startedKey, oldStarted, newStarted);
            firePropertyChange(pausedKey, oldPaused, newPaused);
            firePropertyChange(finishedKey, oldFinished, newFinished);

            // The finished flag may have changed with the new metadata, which decides whether
            // member states are cached.
            cacheMemberStates();
        }
    }
    /**
     * Re-attaches the dirty listener to any existing metadata, then resets the lists and
     * subscribes through initialize().
     */
    @Override
    public void setupInitialState()
    {
        super.setupInitialState();
        if (mMetaDataObject != null)
            mMetaDataObject.addPropertyChangeListener("dirty", this);
        initialize();
    }

    /**
     * Keeps a list only when it is loaded and non-null, and otherwise resets it with its flags.
     * The selectors name public methods taking an NSNotification, so renaming or changing the
     * signature of those handlers stops them from receiving notifications.
     */
    public final void initialize()
    {
        if (mHuntableAnimalsLoaded == false || mHuntableAnimals == null)
        {
            mHuntableAnimalsLoadInProgress = false;
            mHuntableAnimalsLoaded = false;
            mHuntableAnimals = new ArrayList<>();
        }

        if (mAllAnimalsLoaded == false || mAllAnimals == null)
        {
            mAllAnimalsLoadInProgress = false;
            mAllAnimalsLoaded = false;
            mAllAnimals = new ArrayList<>();
        }

        cacheMemberStates();

        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleEntitySavedNotification", new Class[]{NSNotification.class}), "HCEntitySaved", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleEntityDeletedNotification", new Class[]{NSNotification.class}), "HCEntityDeleted", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectAddedNotificaton", new Class[]{NSNotification.class}), "HCEventsManagerObjectAdded", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectRemovedNotificaton", new Class[]{NSNotification.class}), "HCEventsManagerObjectRemoved", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectUpdatedNotificaton", new Class[]{NSNotification.class}), "HCEventsManagerObjectUpdated", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleStaleGroupNotification", new Class[]{NSNotification.class}), "HCEventsManagerStaleGroup", null);
    }

    /**
     * Every deleted entity's id is tried against the animal list, and ids that do not match change
     * nothing.
     */
    public void handleEntityDeletedNotification(NSNotification notification)
    {
        HCEntity deletedEntity = (HCEntity)notification.object();
        removeHuntableAnimal(deletedEntity.getEntityId());
    }

    /**
     * A save of an entity equal to this group copies its data in, which refreshes the metadata,
     * and stops there. Otherwise only "hunt_animal" objects parented to this group are added.
     */
    public void handleEntitySavedNotification(NSNotification notification)
    {
        HCEntity entity = (HCEntity)notification.object();

        if (notification.object().equals(this))
        {
            copyDataFrom((HCGroup) notification.object());
            return;
        }

        if (entity instanceof HCObject)
        {
            HCObject hcObject = (HCObject)notification.object();

            if (hcObject.getObjectType().equals("hunt_animal") == false)
                return;

            String parentId = hcObject.getPropertyAsString(parentIdKey);

            if (parentId == null)
                return;

            if (parentId.equals(getEntityId()))
                addHuntableAnimal(hcObject);
        }
    }

    /**
     * Orders groups without a start date first, then by start date from latest to earliest. For
     * example, if this group starts later than o, after() is true and the result is -1, so this
     * group sorts first.
     */
    @Override
    public int compareTo(@NonNull HuntGroup o) {
        if (o == null || o.getStartDate() == null)
            return getStartDate() == null ? 0 : 1;
        else if (getStartDate() == null)
            return -1;
        else if (getStartDate().before(o.getStartDate()))
            return 1;
        else if (getStartDate().after(o.getStartDate()))
            return -1;
        else
            return 0;
    }
}
