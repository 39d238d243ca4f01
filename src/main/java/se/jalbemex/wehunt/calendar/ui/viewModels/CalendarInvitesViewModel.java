/*
 * Gathers two kinds of pending invitations for one hunt area and publishes them as LiveData. The
 * first is hunt group invites from HuntDataManager, limited to this area. The second is the
 * signed-in user's unanswered event invitations whose event still exists. update loads both lists
 * on demand. startLiveUpdate subscribes to a HuntDataManager notification and to CalendarManager
 * event and invitation callbacks, each of which reloads the relevant list; stopLiveUpdate, also
 * run from onCleared, undoes all three registrations.
 */
package se.jalbemex.wehunt.calendar.ui.viewModels;

import androidx.annotation.NonNull;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.NoSuchElementException;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.calendar.CalendarManager;
import se.jalbemex.wehunt.calendar.CalendarManagerEventObserver;
import se.jalbemex.wehunt.calendar.CalendarManagerInvitationObserver;
import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;

public class CalendarInvitesViewModel extends ViewModel implements CalendarManagerEventObserver, CalendarManagerInvitationObserver {

    public final HuntAreaGroup huntArea;
    public final MutableLiveData<List<HuntGroup>> huntInvites = new MutableLiveData<>();
    public final MutableLiveData<List<CalendarEventInvitation>> eventInvites = new MutableLiveData<>();

    /**
     * Throws NoSuchElementException when the id is unknown. CalendarInvitesActivity catches it and
     * finishes.
     */
    public CalendarInvitesViewModel(String huntAreaId) {
        this.huntArea = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntAreaId);
        if (huntArea == null) {
            throw new NoSuchElementException("No hunt area found with id " + huntAreaId + ".");
        }
    }

    public LiveData<List<CalendarEventInvitation>> getEventInvites() {
        return eventInvites;
    }

    public LiveData<List<HuntGroup>> getHuntInvites() {
        return huntInvites;
    }

    @Override
    public void onCalendarEventAdded(CalendarEvent event) {
        // Added, removed and updated events all funnel through onEventChanged. The bulk-load
        // callbacks reload without any filter.
        onEventChanged(event);
    }

    @Override
    public void onCalendarEventInvitationAdded(CalendarEventInvitation invitation) {
        onInvitationChanged(invitation);
    }

    @Override
    public void onCalendarEventInvitationsLoaded() {
        loadEventInvites();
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
    public void onCalendarEventRemoved(CalendarEvent event) {
        onEventChanged(event);
    }

    @Override
    public void onCalendarEventUpdated(CalendarEvent event) {
        onEventChanged(event);
    }

    @Override
    public void onCalendarEventsLoaded() {
        loadEventInvites();
    }

    @Override
    public void onCleared() {
        stopLiveUpdate();
    }

    public void onHuntGroupInvitesChangedNotification(NSNotification notification) {
        loadHuntInvites();
    }

    public void startLiveUpdate() {
        // The selector looks up onHuntGroupInvitesChangedNotification by name, so renaming that
        // method breaks hunt invite refreshes.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("onHuntGroupInvitesChangedNotification", new Class[]{NSNotification.class}), "HuntDataManagerHuntGroupInvitesChanged", null);

        CalendarManager.getInstance().addInvitationObserver(this);
        CalendarManager.getInstance().addEventObserver(this);
    }

    public void stopLiveUpdate() {
        // removeObserver(this) drops every notification registration of this object, not only the
        // one added in startLiveUpdate.
        NSNotificationCenter.defaultCenter().removeObserver(this);

        CalendarManager.getInstance().removeInvitationObserver(this);
        CalendarManager.getInstance().removeEventObserver(this);
    }

    public void update() {
        loadHuntInvites();
        loadEventInvites();
    }

    public final void onEventChanged(CalendarEvent event) {
        // Only events in this area trigger a reload. A removed event's invitations then drop out
        // through the parent check in loadEventInvites.
        if (event.getParentId().equals(this.huntArea.getEntityId())) {
            loadEventInvites();
        }
    }

    public final void onInvitationChanged(CalendarEventInvitation invitation) {
        Entity user = SecurityManager.defaultSecurityManager().getUser();
        // Filters by invited user only, not by area. The area filter is applied inside
        // loadEventInvites.
        if (invitation.getInvitedUserId().equals(user.getEntityId())) {
            loadEventInvites();
        }
    }

    /**
     * Example: three unanswered invitations for this area and user, one whose event is no longer
     * in the manager, publish a list of two.
     */
    private void loadEventInvites() {
        CalendarManager manager = CalendarManager.getInstance();
        SecurityManager security = SecurityManager.defaultSecurityManager();

        // Find all unanswered invitations for this hunt area and current user
        CalendarManager.SearchParams params = new CalendarManager.SearchParams();
        params.setHuntAreaId(this.huntArea.getEntityId());
        params.setUserId(security.getUser().getEntityId());
        params.setHasAnswered(false);

        ArrayList<CalendarEventInvitation> invites = new ArrayList<>();
        for (CalendarEventInvitation invitation : manager.getInvitations(params)) {

            // Do not include invitations for events that no longer exist
            CalendarEvent parent = manager.getEvent(invitation.getParentId());
            // The parent lookup uses the manager's current events, so invitations to deleted
            // events are left out.
            if (parent != null) {
                invites.add(invitation);
            }
        }

        eventInvites.setValue(invites);
    }

    private void loadHuntInvites() {
        HuntDataManager manager = HuntDataManager.sharedInstance();

        ArrayList<HuntGroup> invites = new ArrayList<>();
        for (HuntGroup group : manager.getHuntGroupInvites()) {
            // The manager returns invites for every area; only those whose area group id equals
            // this area's entity id are kept.
            if (group.getHuntAreaGroupId().equals(this.huntArea.getEntityId())) {
                invites.add(group);
            }
        }

        this.huntInvites.setValue(invites);
    }

    /**
     * Holds only the area id. ViewModelProvider calls create when the owner has no instance yet,
     * and the requested class is not checked.
     */
    public static class Factory implements ViewModelProvider.Factory {

        public final String huntAreaId;

        public Factory(String huntAreaId) {
            this.huntAreaId = huntAreaId;
        }

        @NonNull
        @Override
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            return (T) new CalendarInvitesViewModel(huntAreaId);
        }
    }
}
