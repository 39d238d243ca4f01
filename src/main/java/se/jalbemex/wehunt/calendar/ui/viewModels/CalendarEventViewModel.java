/*
 * Backs the screen that creates, opens, edits and deletes one calendar event in a hunt area,
 * keeping the edited fields in LiveData and a working list of invitations. create or open fills
 * the fields, and the setters change only the LiveData until save copies them onto the event. save
 * then stores the event, deletes invitations queued in removedInvitations and creates invitations
 * that have no id; each step starts only after the previous one succeeded, and every outcome
 * reaches the caller as an error string or null. visibleInvitations is the working list without
 * users whose public data is not cached yet, and user-data notifications rebuild it.
 * startLiveUpdate and stopLiveUpdate register with CalendarManager, so remote changes to this
 * event or its invitations reload the fields and the list.
 */
package se.jalbemex.wehunt.calendar.ui.viewModels;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCFunction;
import com.briririx.connect.v2.HCUser;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONObject;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.CalendarManager;
import se.jalbemex.wehunt.calendar.CalendarManagerEventObserver;
import se.jalbemex.wehunt.calendar.CalendarManagerInvitationObserver;
import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.users.UserWithInformation;

public class CalendarEventViewModel extends ViewModel implements CalendarManagerEventObserver, CalendarManagerInvitationObserver {

    /**
     * Used to resolve string resources and localized error messages inside network callbacks.
     */
    public final Context context;
    public final MutableLiveData<String> title = new MutableLiveData<>();
    public final MutableLiveData<String> description = new MutableLiveData<>();
    public final MutableLiveData<Date> from = new MutableLiveData<>();
    public final MutableLiveData<Date> to = new MutableLiveData<>();
    public final MutableLiveData<Boolean> editing = new MutableLiveData<>(false);
    /**
     * Starts true and is recomputed by each updateVisibleInvitations call.
     */
    public final MutableLiveData<Boolean> loading = new MutableLiveData<>(true);
    public final MutableLiveData<List<CalendarEventInvitation>> visibleInvitations = new MutableLiveData<>();
    public final HuntAreaGroup huntArea;
    /**
     * Invitations that already have a server id and were removed locally. save deletes them on the
     * server one at a time, starting at the head.
     */
    public final List<CalendarEventInvitation> removedInvitations = new ArrayList<>();

    /**
     * loadInvitations replaces this whole list with the manager's result for the current event.
     */
    public List<CalendarEventInvitation> invitations = new ArrayList<>();
    /**
     * Null until create or open has run. Most methods below dereference it without a check, so one
     * of those two calls must come first.
     */
    public CalendarEvent event;

    /**
     * Throws NoSuchElementException for an unknown area id, so no instance exists without an area.
     * The two notification subscriptions made here are removed in onCleared.
     */
    public CalendarEventViewModel(String areaGroupId, Context context) {
        this.context = context;
        this.huntArea = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(areaGroupId);
        if (huntArea == null) {
            throw new NoSuchElementException("No hunt area found with id " + areaGroupId + ".");
        }

        addNotificationObserver("onUserPublicDataLoaded", "PublicUserDataLoaded");
        addNotificationObserver("onUserPictureStateChanged", "UserPictureStateChanged");
    }

    /**
     * The selector looks up a method by name on this object, so the handler must keep that exact
     * name and a single NSNotification parameter.
     */
    private void addNotificationObserver(String selectorName, String notificationName) {
        NSNotificationCenter.defaultCenter().addObserver(
            this,
            new NSSelector(selectorName, new Class[]{NSNotification.class}),
            notificationName,
            null
        );
    }

    /**
     * userId is not used. Any user's data arriving rebuilds the whole filtered list, which can
     * switch loading to false.
     */
    public final void onUserLoaded(String userId) {
        try {
            updateVisibleInvitations();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The new invitations stay local until save. Its createNewInvitations step sends every
     * invitation whose getId() is still null.
     */
    public void addInvitations(List<HCUser> users) {
        for (HCUser user : users) {
            invitations.add(new CalendarEventInvitation(user.getEntityId()));
        }
        updateVisibleInvitations();
    }

    /**
     * Returns true only when the signed-in user's entity id equals the creator of the event or the
     * creator of the hunt area. It returns false when there is no event or the event has no
     * createdBy value.
     */
    public boolean canEdit() {
        if (event == null || event.getCreatedBy() == null) {
            return false;
        }

        Entity user = SecurityManager.defaultSecurityManager().getUser();
        boolean isAuthor = this.event.getCreatedBy().equals(user.getEntityId());
        boolean isHuntLead = this.huntArea.getCreatedBy().equals(user.getEntityId());
        return isAuthor || isHuntLead;
    }

    public void create(long timestamp) {
        // Set default from and to date
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(timestamp);
        c.add(Calendar.HOUR, 1);

        // Create a new CalendarEvent instance with default data
        this.event = new CalendarEvent();
        event.setParentId(this.huntArea.getEntityId());
        event.setTitle(this.context.getString(R.string.calendar_event_view_add_event_default_title));
        event.setFrom(new Date(timestamp));
        event.setTo(c.getTime());

        this.title.setValue(this.event.getTitle());
        this.from.setValue(this.event.getFrom());
        this.to.setValue(this.event.getTo());

        // Add the current user to invitation
        Entity user = SecurityManager.defaultSecurityManager().getUser();
        // This invitation matches the signed-in user, so createInvitations later sends it with
        // autoAccept set.
        this.invitations.add(new CalendarEventInvitation(user.getEntityId()));

        updateVisibleInvitations();
    }

    public LiveData<String> getDescription() {
        return description;
    }

    public CalendarEvent getEvent() {
        return event;
    }

    public LiveData<Date> getFrom() {
        return from;
    }

    public HuntAreaGroup getHuntArea() {
        return huntArea;
    }

    public LiveData<List<CalendarEventInvitation>> getInvitations() {
        return this.visibleInvitations;
    }

    public LiveData<String> getTitle() {
        return title;
    }

    public LiveData<Date> getTo() {
        return to;
    }

    public LiveData<Boolean> isEditing() {
        return editing;
    }

    public LiveData<Boolean> isLoading() {
        return loading;
    }

    @Override
    public void onCalendarEventAdded(CalendarEvent event) {
        // Do nothing
    }

    @Override
    public void onCalendarEventInvitationAdded(CalendarEventInvitation invitation) {
        onInvitationChanged(invitation);
    }

    @Override
    public void onCalendarEventInvitationsLoaded() {
        loadInvitations();
    }

    @Override
    public void onCalendarEventInvitationUpdated(CalendarEventInvitation invitation) {
        onInvitationChanged(invitation);
    }

    @Override
    public void onCalendarEventInvitationRemoved(CalendarEventInvitation invitation) {
        onInvitationChanged(invitation);
    }

    @Override
    public void onCalendarEventRemoved(CalendarEvent calendarEvent) {
        // Do nothing
    }

    @Override
    public void onCalendarEventUpdated(CalendarEvent calendarEvent) {
        // Only reacts to updates of the open event. The fresh copy is read back from the manager,
        // and it overwrites any unsaved edits in the LiveData fields.
        if (calendarEvent.getEntityId().equals(this.event.getEntityId())) {
            this.event = CalendarManager.getInstance().getEvent(calendarEvent.getEntityId());
            this.title.setValue(this.event.getTitle());
            this.description.setValue(this.event.getDescription());
            this.from.setValue(this.event.getFrom());
            this.to.setValue(this.event.getTo());
        }
    }

    @Override
    public void onCalendarEventsLoaded() {
        // Do nothing
    }

    @Override
    public void onCleared() {
        // This only undoes the notification subscriptions. CalendarManager registration is
        // separate and is undone only by stopLiveUpdate.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    public void onUserPictureStateChanged(NSNotification notification) {
        try {
            // A notification whose object is null or of another type throws here; the exception is
            // caught and printed, so the notification is ignored.
            UserWithInformation user = (UserWithInformation) notification.object();
            onUserLoaded(user.getEntityId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onUserPublicDataLoaded(NSNotification notification) {
        try {
            User user = (User) notification.object();
            onUserLoaded(user.getEntityId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns false and leaves event null when the manager has no event with this id. editing =
     * true marks the screen as showing an existing event.
     */
    public boolean open(String id) {
        this.event = CalendarManager.getInstance().getEvent(id);

        if (this.event == null) {
            return false;
        }

        this.title.setValue(this.event.getTitle());
        this.description.setValue(this.event.getDescription());
        this.from.setValue(this.event.getFrom());
        this.to.setValue(this.event.getTo());
        this.editing.setValue(true);

        loadInvitations();
        return true;
    }

    /**
     * Sends one createinvitation call per item and recurses from the success callback, so the
     * calls run strictly one after another. The first error reports its message and stops the
     * chain, and reaching the end reports null. Example: with two new invitations, the callback
     * receives null only after both responses have been parsed.
     */
    public final void createInvitations(final ListIterator<CalendarEventInvitation> iterator, final Consumer<String> callback) {
        try {
            if (iterator.hasNext()) {
                final CalendarEventInvitation invitation = iterator.next();

                // Create the invitation
                Entity user = SecurityManager.defaultSecurityManager().getUser();
                HashMap<String, String> functionParams = new HashMap<>();
                functionParams.put("parentId", event.getEntityId());
                functionParams.put("invitedUserId", invitation.getInvitedUserId());

                // Auto accept our own invitation
                if (invitation.getInvitedUserId().equals(user.getEntityId())) {
                    functionParams.put("autoAccept", Boolean.TRUE.toString());
                }

                HCFunction.executeFunctionWithName("createinvitation", functionParams, new HCFunction.FunctionDelegate() {
                    @Override
                    public void functionExecutionError(com.briririx.connect.errorhandling.Error error) {
                        callback.accept(error.getLocalizedErrorDescription(context));
                    }

                    @Override
                    public void functionExecutionSuccessful(String functionName, byte[] data) {
                        try {
                            // The response body is decoded as UTF-8 JSON and written onto the same
                            // object that sits in the working list.
                            String responseText = new String(data, StandardCharsets.UTF_8);
                            JSONObject json = new JSONObject(responseText);
                            invitation.setJSONData(json);
                            createInvitations(iterator, callback);
                        } catch (Exception e) {
                            callback.accept(context.getString(R.string.unknown_error));
                        }
                    }
                });
            } else {
                callback.accept(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.accept(context.getString(R.string.unknown_error));
        }
    }

    public final void createNewInvitations(Consumer<String> callback) {
        // This local list shadows the field. It holds only the invitations with a null id, the
        // ones not yet stored on the server.
        List<CalendarEventInvitation> invitations = new ArrayList<>();

        // Get a list of new invitations
        if (this.invitations != null) {
            for (CalendarEventInvitation invitation : this.invitations) {
                if (invitation.getId() == null) {
                    invitations.add(invitation);
                }
            }
        }

        // Save the invitations
        createInvitations(invitations.listIterator(), callback);
    }

    /**
     * Deletes the event with high network priority and permission to start in the background. The
     * callback receives null on success or the localized error text.
     */
    public void remove(Consumer<String> callback) {
        EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(
                HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
                HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND
        );

        this.event.deleteWithOptions(options, (entity, success) -> {
            callback.accept(null);
        }, (entity, error) -> {
            callback.accept(error.getLocalizedErrorDescription(context));
        });
    }

    public void removeInvitation(CalendarEventInvitation invitation) {
        // Only invitations already stored on the server are queued for deletion. Unsaved ones
        // simply leave the working list.
        if (invitation.getId() != null) {
            removedInvitations.add(invitation);
        }

        this.invitations.remove(invitation);
        updateVisibleInvitations();
    }

    /**
     * The LiveData values are copied onto the event first, so the save sends the edited values.
     * Invitation calls use event.getEntityId() as parentId, so they run only after the event save
     * succeeded. Example: one removed and two new invitations make one save, one removeinvitation
     * and two createinvitation calls before callback(null).
     */
    public void save(Consumer<String> callback) {
        event.setTitle(title.getValue());
        event.setDescription(description.getValue());
        event.setFrom(from.getValue());
        event.setTo(to.getValue());

        saveEvent((value) -> {
            if (value == null) {
                removeInvitations((err) -> {
                    if (err == null) {
                        createNewInvitations(callback);
                    } else {
                        callback.accept(err);
                    }
                });
            } else {
                callback.accept(value);
            }
        });
    }

    public void setDescription(String description) {
        this.description.setValue(description);
    }

    /**
     * Also moves the end to one hour after the new start and discards any end chosen earlier.
     * Example: from 14:30 sets to 15:30.
     */
    public void setFrom(Date from) {
        this.from.setValue(from);

        // Update to so that it is 1 hour after from
        Calendar c = Calendar.getInstance();
        c.setTime(from);
        c.add(Calendar.HOUR_OF_DAY, 1);
        this.to.setValue(c.getTime());
    }

    public void setTitle(String title) {
        this.title.setValue(title);
    }

    public void setTo(Date to) {
        this.to.setValue(to);
    }

    /**
     * Must be paired with stopLiveUpdate, because CalendarManager keeps this object as an observer
     * until then.
     */
    public void startLiveUpdate() {
        CalendarManager manager = CalendarManager.getInstance();
        manager.addEventObserver(this);
        manager.addInvitationObserver(this);
    }

    public void stopLiveUpdate() {
        CalendarManager manager = CalendarManager.getInstance();
        manager.removeEventObserver(this);
        manager.removeInvitationObserver(this);
    }

    public final void loadInvitations() {
        CalendarManager.SearchParams params = new CalendarManager.SearchParams();
        // The query is by event id, so event must be set and its entity id known.
        params.setEventId(event.getEntityId());
        this.invitations = CalendarManager.getInstance().getInvitations(params);
        updateVisibleInvitations();
    }

    public final void onInvitationChanged(CalendarEventInvitation invitation) {
        // Changes to invitations of other events are ignored. A matching change reloads the whole
        // list from the manager instead of patching it.
        if (invitation.getParentId().equals(event.getEntityId())) {
            loadInvitations();
        }
    }

    /**
     * Always works on index 0 and drops it only after the server confirms. A failed invitation
     * therefore stays queued, and the next save retries from it.
     */
    public final void removeInvitations(Consumer<String> callback) {
        try {
            if (this.removedInvitations.size() > 0) {
                final CalendarEventInvitation invitation = removedInvitations.get(0);
                HashMap<String, String> functionParams = new HashMap<>();
                functionParams.put("parentId", invitation.getParentId());
                functionParams.put("invitedUserId", invitation.getInvitedUserId());

                HCFunction.executeFunctionWithName("removeinvitation", functionParams, new HCFunction.FunctionDelegate() {
                    @Override
                    public void functionExecutionError(com.briririx.connect.errorhandling.Error error) {
                        callback.accept(error.getLocalizedErrorDescription(context));
                    }

                    @Override
                    public void functionExecutionSuccessful(String functionName, byte[] data) {
                        try {
                            removedInvitations.remove(0);
                            removeInvitations(callback);
                        } catch (Exception e) {
                            callback.accept(context.getString(R.string.unknown_error));
                        }
                    }
                });
            } else {
                callback.accept(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            callback.accept(context.getString(R.string.unknown_error));
        }
    }

    /**
     * Reports null on success or the localized error text on failure; save chains the invitation
     * steps on that result.
     */
    public final void saveEvent(Consumer<String> completion) {
        EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(
            HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
            HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND
        );

        this.event.saveWithOptions(options, (entity, success) -> {
            completion.accept(null);
        }, (e, error) -> {
            completion.accept(error.getLocalizedErrorDescription(context));
        });
    }

    public final void updateVisibleInvitations() {
        ArrayList<CalendarEventInvitation> filteredInvitations = new ArrayList<>();

        // Filter out all unavailable users
        for (CalendarEventInvitation invitation : this.invitations) {
            // Invitations whose user has no cached public data are hidden until a
            // PublicUserDataLoaded notification rebuilds the list.
            if (User.getPublicUserDataForUserId(invitation.getInvitedUserId()) != null) {
                filteredInvitations.add(invitation);
            }
        }

        this.visibleInvitations.setValue(filteredInvitations);
        // Example: three invitations with one user not yet loaded show two rows and set loading to
        // true.
        this.loading.setValue(filteredInvitations.size() != invitations.size());
    }

    /**
     * Passes the area id and context to the constructor. The requested class is not checked, and
     * the cast to T is unchecked.
     */
    public static class Factory implements ViewModelProvider.Factory {

        public final String huntAreaId;
        public final Context context;

        public Factory(String huntAreaId, Context context) {
            this.huntAreaId = huntAreaId;
            this.context = context;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new CalendarEventViewModel(huntAreaId, context);
        }
    }
}
