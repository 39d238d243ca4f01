/*
 * Keeps a local Realm cache of calendar events and invitations per hunt area group, fills it from
 * the backend, keeps it current from notifications and tells registered observers of each change.
 * load fetches events with a paged HCQuery and invitations with the loadinvitations function, and
 * writes each kind together with a loaded marker in one transaction. The marker makes later load
 * calls skip the network, and the pending lists stop a second fetch for a group while one is
 * running. Notification handlers registered in the constructor upsert or delete single rows and
 * then call the matching notify method. The shared instance is torn down with destroy, which
 * unregisters, closes the Realm and clears the instance.
 */
package se.jalbemex.wehunt.calendar;

import android.util.Log;

import androidx.core.util.Consumer;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFunction;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;
import com.briririx.connect.v2.channels.HCChannelEvent;

import io.realm.Realm;
import io.realm.RealmConfiguration;
import io.realm.RealmQuery;
import io.realm.RealmResults;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONArray;

import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.calendar.storage.CalendarEventInvitationRO;
import se.jalbemex.wehunt.calendar.storage.CalendarEventInvitationsLoadedRO;
import se.jalbemex.wehunt.calendar.storage.CalendarEvent_RO;
import se.jalbemex.wehunt.calendar.storage.CalendarEventsLoadedRO;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;

public class CalendarManager
{
    /**
     * Filter for getInvitations: each non-null field adds an equality condition and a null field
     * is ignored, so an empty SearchParams matches every cached invitation.
     */
    public static class SearchParams
    {
        public String huntAreaId;
        public String eventId;
        public String userId;
        /**
         * Boxed so that null means either answer state matches.
         */
        public Boolean answered;

        public SearchParams()
        {
        }

        public SearchParams(String huntAreaId)
        {
            this.huntAreaId = huntAreaId;
        }

        public String getEventId()
        {
            return eventId;
        }

        public String getHuntAreaId()
        {
            return huntAreaId;
        }

        public String getUserId()
        {
            return userId;
        }

        public Boolean hasAnswered()
        {
            return answered;
        }

        public void setEventId(String eventId)
        {
            this.eventId = eventId;
        }

        public void setHasAnswered(Boolean answered)
        {
            this.answered = answered;
        }

        public void setHuntAreaId(String huntAreaId)
        {
            this.huntAreaId = huntAreaId;
        }

        public void setUserId(String userId)
        {
            this.userId = userId;
        }
    }
    public static final String LOG_TAG = "Calendar_Manager";
    /**
     * Created lazily by getInstance and set back to null by destroy.
     */
    public static CalendarManager instance;

    public final ArrayList<CalendarManagerEventObserver> eventObservers = new ArrayList<>();

    public final ArrayList<CalendarManagerInvitationObserver> invitationObservers = new ArrayList<>();

    /**
     * Opened in the constructor and used by every read and write in this class; its configuration
     * permits queries and writes on the UI thread.
     */
    public Realm realm;

    /**
     * Group ids with a request in flight; each id is added once the request has been issued and
     * removed on success or on error.
     */
    public final ArrayList<String> pendingEventLoads = new ArrayList<>();
    public final ArrayList<String> pendingInvitationLoads = new ArrayList<>();

    public CalendarManager()
    {
        openRealm();
        registerNotifications();
    }

    /**
     * Not synchronized; the first call opens the Realm and registers for notifications.
     */
    public static CalendarManager getInstance()
    {
        if (instance == null)
        {
            instance = new CalendarManager();
        }
        return instance;
    }

    public void addEventObserver(CalendarManagerEventObserver observer)
    {
        eventObservers.add(observer);
    }
    public void addInvitationObserver(CalendarManagerInvitationObserver observer)
    {
        invitationObservers.add(observer);
    }
    /**
     * Sends the invitation token and the accepted flag to the answerinvitation backend function.
     * On success the local copy is marked answered, written to Realm and reported to observers
     * before the callback receives null; on failure only the callback runs, with the error, and
     * local state is left unchanged.
     */
    public void answerInvitation(CalendarEventInvitation invitation, boolean accepted, Consumer<Error> callback)
    {
        HashMap<String, String> parameters = new HashMap<>();

        parameters.put("token", invitation.getToken());
        parameters.put("accepted", String.valueOf(accepted));

        HCFunction.executeFunctionWithName(
            "answerinvitation",
            parameters,
            new HCFunction.FunctionDelegate()
            {
                @Override
                public void functionExecutionSuccessful(String result, byte[] data)
                {
                    invitation.setHasAnswered(true);
                    invitation.setHasAccepted(accepted);

                    saveInvitation(invitation);

                    notifyInvitationUpdatedObservers(invitation);
                    callback.accept(null);
                }

                @Override
                public void functionExecutionError(Error error)
                {
                    callback.accept(error);
                }
            }
        );
    }

    /**
     * Errors while unregistering or closing are printed and swallowed, and the instance is cleared
     * either way, so the next getInstance builds a new manager with a freshly opened Realm.
     */
    public void destroy()
    {
        try
        {
            NSNotificationCenter.defaultCenter().removeObserver(this);
            realm.close();
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        instance = null;
    }

    /**
     * Looks the id up in the cache only; returns null if the event was never loaded or has been
     * removed.
     */
    public CalendarEvent getEvent(String eventId)
    {
        CalendarEvent_RO event = realm.where(CalendarEvent_RO.class)
            .equalTo("entityId", eventId)
            .findFirst();
        if (event != null)
        {
            return event.buildCalendarEvent();
        }
        return null;
    }

    /**
     * Matches events whose parentId is the group id; the list is empty if the group has not been
     * loaded.
     */
    public List<CalendarEvent> getEvents(String huntAreaGroupId)
    {
        ArrayList<CalendarEvent> list = new ArrayList<>();

        RealmResults<CalendarEvent_RO> items = realm.where(CalendarEvent_RO.class)
            .equalTo("parentId", huntAreaGroupId)
            .findAll();
        for (CalendarEvent_RO item : items)
        {
            list.add(
                item.buildCalendarEvent()
            );
        }

        return list;
    }

    /**
     * Returns the first match of getInvitations, or null if there is none; with several matches
     * the choice follows Realm's result order.
     */
    public CalendarEventInvitation getInvitation(SearchParams params)
    {
        List<CalendarEventInvitation> invitations = getInvitations(params);
        if (invitations.size() > 0)
        {
            return invitations.get(0);
        }
        return null;
    }

    public List<CalendarEventInvitation> getInvitations(SearchParams searchParams)
    {
        ArrayList<CalendarEventInvitation> list = new ArrayList<>();

        RealmQuery<CalendarEventInvitationRO> query = realm.where(CalendarEventInvitationRO.class);

        if (searchParams.getHuntAreaId() != null)
        {
            // This column is filled when the row is written: loadInvitations uses the requested
            // group id, saveInvitation uses the parent event's group.
            query.equalTo("huntAreaGroupId", searchParams.getHuntAreaId());
        }

        if (searchParams.getUserId() != null)
        {
            query.equalTo("invitedUserId", searchParams.getUserId());
        }

        if (searchParams.hasAnswered() != null)
        {
            query.equalTo("hasAnswered", searchParams.hasAnswered());
        }

        if (searchParams.getEventId() != null)
        {
            // parentId on an invitation holds the id of the event it belongs to.
            query.equalTo("parentId", searchParams.getEventId());
        }

        RealmResults<CalendarEventInvitationRO> items = query.findAll();
        for (CalendarEventInvitationRO item : items)
        {
            list.add(
                item.buildCalendarEventInvitation()
            );
        }

        return list;
    }

    /**
     * Drops all cached data for a group the events manager reports as stale, so the next load for
     * that group fetches again; HCGroup objects of other kinds are ignored.
     */
    public void handleStaleGroupNotification(NSNotification notification)
    {
        HCGroup group = (HCGroup) notification.object();
        if (group instanceof HuntAreaGroup)
        {
            clearGroupData(
                ((HuntAreaGroup) group).getEntityId()
            );
        }
    }

    /**
     * Entry point for a group: each half is fetched only if its loaded marker is missing, and
     * loadEvents and loadInvitations also skip a fetch that is already running.
     */
    public void load(String huntAreaId)
    {
        if (!hasEventsLoaded(huntAreaId))
        {
            loadEvents(huntAreaId);
        }

        if (!hasInvitationsLoaded(huntAreaId))
        {
            loadInvitations(huntAreaId);
        }
    }

    /**
     * Handles local deletes; the notification object is the entity itself, so its row is removed
     * by entityId and observers receive that same object.
     */
    public void onEntityDeleted(NSNotification notification)
    {
        if (notification.object() instanceof CalendarEvent)
        {
            Log.i(LOG_TAG, "onEntityDeleted(CalendarEvent)");
            CalendarEvent event = (CalendarEvent) notification.object();
            removeEventFromRealm(event);
            notifyEventRemoved(event);
        }
        else if (notification.object() instanceof CalendarEventInvitation)
        {
            Log.i(LOG_TAG, "onEntityDeleted(Inviation)");
            CalendarEventInvitation invitation = (CalendarEventInvitation) notification.object();
            removeInvitationFromRealm(invitation);
            notifyInvitationRemoved(invitation);
        }
    }

    /**
     * Handles local saves: the entity is upserted and observers are always told of an update,
     * never of an addition.
     */
    public void onEntitySaved(NSNotification notification)
    {
        if (notification.object() instanceof CalendarEvent)
        {
            Log.i(LOG_TAG, "onEntitySaved(CalendarEvent)");
            CalendarEvent event = (CalendarEvent) notification.object();
            saveEventToRealm(event);
            notifyEventUpdated(event);
        }
        else if (notification.object() instanceof CalendarEventInvitation)
        {
            Log.i(LOG_TAG, "onEntitySaved(Inviation)");
            CalendarEventInvitation invitation = (CalendarEventInvitation) notification.object();
            saveInvitation(invitation);
            notifyInvitationUpdatedObservers(invitation);
        }
    }

    /**
     * Builds a model from the pushed object's JSON according to its object type, stores it and
     * notifies observers of an addition; object types other than CalendarEvent and Invitation are
     * ignored.
     */
    public void onObjectAdded(NSNotification notification)
    {
        HCObject object = (HCObject) notification.object();
        if (object.getObjectType().equals("CalendarEvent"))
        {
            Log.i(LOG_TAG, "onObjectAdded(CalendarEvent)");
            CalendarEvent event = new CalendarEvent(object.getJSONData());
            saveEventToRealm(event);
            notifyEventAdded(event);
        }
        else if (object.getObjectType().equals("Invitation"))
        {
            Log.i(LOG_TAG, "onObjectAdded(Invitation)");
            CalendarEventInvitation invitation = new CalendarEventInvitation(object.getJSONData());
            saveInvitation(invitation);
            notifyInvitationAdded(invitation);
        }
    }

    /**
     * Removal events carry only an objectId, so the cached row is looked up by it to obtain an
     * object for observers. The kind is decided by whether the id contains CalendarEvent or
     * Invitation, and an id missing from the cache causes no change and no notification.
     */
    public void onObjectRemoved(NSNotification notification)
    {
        if (notification.object() instanceof HCChannelEvent)
        {
            HCChannelEvent event = (HCChannelEvent) notification.object();
            String objectId = event.getEventData().get("objectId");
            if (objectId != null)
            {
                if (objectId.contains("CalendarEvent"))
                {
                    Log.i(LOG_TAG, "onObjectRemoved(CalendarEvent)");
                    CalendarEvent removedEvent = getEvent(objectId);
                    if (removedEvent != null)
                    {
                        removeEventFromRealm(removedEvent);
                        notifyEventRemoved(removedEvent);
                    }
                }
                else if (objectId.contains("Invitation"))
                {
                    Log.i(LOG_TAG, "onObjectRemoved(Inviation)");
                    CalendarEventInvitation removedInvitation = getInvitationByEntityId(objectId);
                    if (removedInvitation != null)
                    {
                        removeInvitationFromRealm(removedInvitation);
                        notifyInvitationRemoved(removedInvitation);
                    }
                }
            }
        }
    }

    /**
     * Mirrors onObjectAdded, but observers receive an update notification.
     */
    public void onObjectUpdated(NSNotification notification)
    {
        HCObject object = (HCObject) notification.object();
        if (object.getObjectType().equals("CalendarEvent"))
        {
            Log.i(LOG_TAG, "onObjectUpdated(CalendarEvent)");
            CalendarEvent event = new CalendarEvent(object.getJSONData());
            saveEventToRealm(event);
            notifyEventUpdated(event);
        }
        else if (object.getObjectType().equals("Invitation"))
        {
            Log.i(LOG_TAG, "onObjectUpdated(Invitation)");
            CalendarEventInvitation invitation = new CalendarEventInvitation(object.getJSONData());
            saveInvitation(invitation);
            notifyInvitationUpdatedObservers(invitation);
        }
    }

    public void removeEventObserver(CalendarManagerEventObserver observer)
    {
        eventObservers.remove(observer);
    }

    public void removeInvitationObserver(CalendarManagerInvitationObserver observer)
    {
        invitationObservers.remove(observer);
    }

    /**
     * Deletes the group's events, its invitations and both loaded markers in one transaction, so
     * hasEventsLoaded and hasInvitationsLoaded return false afterwards; a null id does nothing.
     */
    public void clearGroupData(String huntAreaGroupId)
    {
        if (huntAreaGroupId == null) return;

        realm.executeTransaction(transactionRealm ->
        {
            transactionRealm.where(CalendarEvent_RO.class)
                .equalTo("parentId", huntAreaGroupId)
                .findAll()
                .deleteAllFromRealm();

            transactionRealm.where(CalendarEventsLoadedRO.class)
                .equalTo("huntAreaGroupId", huntAreaGroupId)
                .findAll()
                .deleteAllFromRealm();

            transactionRealm.where(CalendarEventInvitationsLoadedRO.class)
                .equalTo("huntAreaGroupId", huntAreaGroupId)
                .findAll()
                .deleteAllFromRealm();

            transactionRealm.where(CalendarEventInvitationRO.class)
                .equalTo("huntAreaGroupId", huntAreaGroupId)
                .findAll()
                .deleteAllFromRealm();
        });
    }

    public final CalendarEventInvitation getInvitationByEntityId(String invitationId)
    {
        CalendarEventInvitationRO result = realm.where(CalendarEventInvitationRO.class)
            .equalTo("entityId", invitationId)
            .findFirst();
        if (result != null)
        {
            return result.buildCalendarEventInvitation();
        }

        return null;
    }

    /**
     * True once a marker row exists for the group; it is written only when a full load completes
     * and is removed by clearGroupData.
     */
    public final boolean hasEventsLoaded(String huntAreaGroupId)
    {
        return realm.where(CalendarEventsLoadedRO.class)
            .equalTo("huntAreaGroupId", huntAreaGroupId)
            .findFirst() != null;
    }

    public final boolean hasInvitationsLoaded(String huntAreaGroupId)
    {
        return realm.where(CalendarEventInvitationsLoadedRO.class)
            .equalTo("huntAreaGroupId", huntAreaGroupId)
            .findFirst() != null;
    }

    public final boolean isEventLoading(String huntAreaGroupId)
    {
        return pendingEventLoads.contains(huntAreaGroupId);
    }

    public final boolean isInvitationLoading(String huntAreaGroupId)
    {
        return pendingInvitationLoads.contains(huntAreaGroupId);
    }

    /**
     * Fetches every CalendarEvent whose parentId is the group. Pages are collected in memory and
     * only after the last page are the rows and the loaded marker written in one transaction, so a
     * failure part way through leaves both cache and marker untouched.
     */
    public final void loadEvents(String huntAreaGroupId)
    {
        if (isEventLoading(huntAreaGroupId)) return;

        HCQuery query = new HCQuery("objects", "CalendarEvent");
        query.wherePropertyEqualToValue("parentId", huntAreaGroupId);

        EnumSet options = EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);

        final ArrayList<CalendarEvent_RO> events = new ArrayList<>();

        query.executeWithOptions(CalendarEvent.class, options,
            (pagedQuery, objects, loadMoreResults) ->
            {
                if (objects != null)
                {
                    for (HCEntity item : (List<HCEntity>) objects)
                    {
                        CalendarEvent event = (CalendarEvent) item;
                        // Events that fail isValid are dropped and never cached.
                        if (event.isValid())
                        {
                            events.add(
                                new CalendarEvent_RO(event)
                            );
                        }
                    }
                }

                // Requests the next page; this callback then runs again and the events list keeps
                // growing.
                if (pagedQuery.moreResultsAvailable())
                {
                    loadMoreResults.setLoadMore(true);
                }
                else
                {
                    realm.executeTransaction(transactionRealm ->
                    {
                        for (CalendarEvent_RO event : events)
                        {
                            transactionRealm.insertOrUpdate(event);
                        }
                        transactionRealm.insertOrUpdate(
                            new CalendarEventsLoadedRO(huntAreaGroupId)
                        );
                    });
                    // Cleared before observers are notified, so they already see isEventLoading
                    // return false.
                    pendingEventLoads.remove(huntAreaGroupId);
                    notifyEventsLoaded();
                }
            },
            (pagedQuery, error) -> pendingEventLoads.remove(huntAreaGroupId)
        );
        // Recorded after the request is issued; isEventLoading rejects repeat calls from this
        // point on.
        pendingEventLoads.add(huntAreaGroupId);
    }

    /**
     * Calls the loadinvitations function with the group id and parses the response bytes as a
     * UTF-8 JSON array, storing each invitation tagged with the requested group id.
     */
    public final void loadInvitations(String huntAreaGroupId)
    {
        if (isInvitationLoading(huntAreaGroupId)) return;

        HashMap<String, String> parameters = new HashMap<String, String>();

        parameters.put("huntAreaGroupId", huntAreaGroupId);

        HCFunction.executeFunctionWithName(
            "loadinvitations",
            parameters,
            new HCFunction.FunctionDelegate()
            {
                @Override
                public void functionExecutionError(Error error)
                {
                    // On a function error the pending entry is cleared but observers are not
                    // notified.
                    pendingInvitationLoads.remove(huntAreaGroupId);
                }

                @Override
                public void functionExecutionSuccessful(String result, byte[] data)
                {
                    try
                    {
                        String responseString = new String(data, StandardCharsets.UTF_8);
                        JSONArray resultArray = new JSONArray(responseString);
                        ArrayList<CalendarEventInvitationRO> invitations = new ArrayList<>();

                        for (int i = 0; i < resultArray.length(); i++)
                        {
                            CalendarEventInvitation invitation = new CalendarEventInvitation(resultArray.getJSONObject(i));
                            CalendarEventInvitationRO invitationRealmObject = new CalendarEventInvitationRO(invitation, huntAreaGroupId);
                            invitations.add(invitationRealmObject);
                        }

                        // The invitations and the loaded marker go in one transaction, so a parse
                        // error before this point writes nothing and leaves the group unmarked.
                        realm.executeTransaction(realm -> {
                            for (CalendarEventInvitationRO invitation : invitations)
                            {
                                realm.insertOrUpdate(invitation);
                            }

                            realm.insertOrUpdate(new CalendarEventInvitationsLoadedRO(huntAreaGroupId));
                        });
                    }
                    catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                    finally
                    {
                        // Runs after success and after a parse or write failure alike, so the
                        // pending entry is cleared and observers hear loaded either way; after a
                        // failure hasInvitationsLoaded stays false and a later load tries again.
                        pendingInvitationLoads.remove(huntAreaGroupId);
                        notifyInvitationsLoadedObservers();
                    }
                }
            }
        );
        pendingInvitationLoads.add(huntAreaGroupId);
    }

    /**
     * Observers are called in registration order, iterating the list directly, so a callback must
     * not add or remove observers while this loop runs.
     */
    public final void notifyEventAdded(CalendarEvent event)
    {
        for (CalendarManagerEventObserver observer : eventObservers)
        {
            observer.onCalendarEventAdded(event);
        }
    }
    public final void notifyEventRemoved(CalendarEvent event)
    {
        for (CalendarManagerEventObserver observer : eventObservers)
        {
            observer.onCalendarEventRemoved(event);
        }
    }
    public final void notifyEventUpdated(CalendarEvent event)
    {
        for (CalendarManagerEventObserver observer : eventObservers)
        {
            observer.onCalendarEventUpdated(event);
        }
    }
    public final void notifyEventsLoaded()
    {
        for (CalendarManagerEventObserver observer : eventObservers)
        {
            observer.onCalendarEventsLoaded();
        }
    }

    public final void notifyInvitationAdded(CalendarEventInvitation invitation)
    {
        for (CalendarManagerInvitationObserver observer : invitationObservers)
        {
            observer.onCalendarEventInvitationAdded(invitation);
        }
    }
    public final void notifyInvitationRemoved(CalendarEventInvitation invitation)
    {
        for (CalendarManagerInvitationObserver observer : invitationObservers)
        {
            observer.onCalendarEventInvitationRemoved(invitation);
        }
    }
    public final void notifyInvitationUpdatedObservers(CalendarEventInvitation invitation)
    {
        for (CalendarManagerInvitationObserver observer : invitationObservers)
        {
            observer.onCalendarEventInvitationUpdated(invitation);
        }
    }
    public final void notifyInvitationsLoadedObservers()
    {
        for (CalendarManagerInvitationObserver observer : invitationObservers)
        {
            observer.onCalendarEventInvitationsLoaded();
        }
    }

    /**
     * Binds each handler method by name to a notification name; every name must match a public
     * method taking one NSNotification, and destroy removes all six registrations at once.
     */
    public final void registerNotifications()
    {
        registerObserver("onObjectAdded", "HCEventsManagerObjectAdded");
        registerObserver("onObjectUpdated", "HCEventsManagerObjectUpdated");
        registerObserver("onObjectRemoved", "HCEventsManagerObjectRemoved");
        registerObserver("onEntitySaved", "HCEntitySaved");
        registerObserver("onEntityDeleted", "HCEntityDeleted");
        registerObserver("handleStaleGroupNotification", "HCEventsManagerStaleGroup");
    }

    /**
     * The selector is resolved from the method name and its single NSNotification parameter, and
     * the null object filter lets notifications from any sender arrive.
     */
    public final void registerObserver(String selector, String name)
    {
        NSNotificationCenter.defaultCenter().addObserver(
            this,
            new NSSelector(selector, new Class[] { NSNotification.class }),
            name,
            null
        );
    }

    /**
     * Deletes every cached row with the event's entityId; nothing changes if there is none.
     */
    public final void removeEventFromRealm(CalendarEvent event)
    {
        realm.executeTransaction(transactionRealm ->
        {
            RealmResults<CalendarEvent_RO> results = realm.where(CalendarEvent_RO.class)
                .equalTo("entityId", event.getEntityId())
                .findAll();

            results.deleteAllFromRealm();
        });
    }

    public final void removeInvitationFromRealm(CalendarEventInvitation invitation)
    {
        realm.executeTransaction(transactionRealm ->
        {
            RealmResults<CalendarEventInvitationRO> results = realm.where(CalendarEventInvitationRO.class)
                .equalTo("entityId", invitation.getEntityId())
                .findAll();

            results.deleteAllFromRealm();
        });
    }

    /**
     * Converts the event to its Realm form and upserts it; used for both additions and updates.
     */
    public final void saveEventToRealm(CalendarEvent event)
    {
        realm.executeTransaction(transactionRealm -> transactionRealm.insertOrUpdate(new CalendarEvent_RO(event)));
    }

    /**
     * The group id is not taken from the invitation but from its cached parent event; if that
     * event is not cached, the row is stored with a null group id and will not match a hunt area
     * filter in getInvitations.
     */
    public final void saveInvitation(CalendarEventInvitation invitation)
    {

        CalendarEvent event = getEvent(invitation.getParentId());
        String huntAreaGroupId = null;
        if (event != null)
        {
            huntAreaGroupId = event.getParentId();
        }

        String finalGroupId = huntAreaGroupId;
        realm.executeTransaction(transactionRealm -> transactionRealm.insertOrUpdate(new CalendarEventInvitationRO(invitation, finalGroupId)));
    }

    /**
     * deleteRealmIfMigrationNeeded means a schema change wipes the cache, loaded markers included,
     * so every group is fetched again on its next load.
     */
    public final void openRealm()
    {
            RealmConfiguration realmConfig = new RealmConfiguration.Builder()
                    .name("calendar.realm")
                    .deleteRealmIfMigrationNeeded()
                    .allowQueriesOnUiThread(true)
                    .allowWritesOnUiThread(true)
                    .build();

            realm = Realm.getInstance(realmConfig);
    }
}
