package se.jalbemex.wehunt.huntreports.ui.viewModels;

import android.app.Application;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.briririx.connect.datalayer.messages.Message;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCUser;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;
import java.util.ListIterator;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.RemoteNotificationHandler;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.huntreports.HuntReportManager;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventGame;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.data.HuntReportMember;
import se.jalbemex.wehunt.huntreports.data.HuntReportState;
import se.jalbemex.wehunt.huntreports.ui.RequestHuntReportsMessage;
import se.jalbemex.wehunt.users.UserWithInformation;
import se.jalbemex.wehunt.viltrapport.Viltrapport;

public class HuntReportViewModel extends ViewModel {
    public interface OnRemoveCompleteCallback {
        void onRemoveComplete(boolean isSuccessful);
    }

    public interface OnSaveCompleteCallback {
        void onSaveComplete(boolean isSuccessful);
    }

    public static class Factory implements ViewModelProvider.Factory {
        @NonNull public final Application application;
        @NonNull public final String huntAreaId;

        public Factory(@NonNull Application application, @NonNull String huntAreaId) {
            this.application = application;
            this.huntAreaId = huntAreaId;
        }

        @NonNull
        @Override
        @SuppressWarnings("unchecked")
        public <T extends ViewModel> T create(@NonNull Class<T> modelClass) {
            // The requested class is ignored; this factory always builds a HuntReportViewModel.
            return (T) new HuntReportViewModel(application, huntAreaId);
        }
    }

    @NonNull public final HuntAreaGroup huntAreaGroup;
    @NonNull public final Application application;
    @NonNull public final User user;

    public HuntGroup hunt;
    public HuntReport report;
    public Viltrapport viltrapport;
    public HuntReportManager reportManager;

    public final MutableLiveData<String> title = new MutableLiveData<>();
    public final MutableLiveData<String> comment = new MutableLiveData<>();
    public final MutableLiveData<Long> hours = new MutableLiveData<>();
    public final MutableLiveData<Date> startsAt = new MutableLiveData<>();
    public final MutableLiveData<Date> endsAt = new MutableLiveData<>();
    public final MutableLiveData<List<HuntReportMember>> members = new MutableLiveData<>();
    public final MutableLiveData<List<HuntReportEvent>> downedGameEvents = new MutableLiveData<>();
    public final MutableLiveData<List<HuntReportEvent>> observedGameEvents = new MutableLiveData<>();
    public final MutableLiveData<List<HuntReportEvent>> afterSearchEvents = new MutableLiveData<>();

    /**
     * This is read only by load and update. Changing it does not refresh the event lists until one
     * of them runs.
     */
    public boolean filterToOwnEvents;

    /**
     * Throws when the hunt area id is unknown. The factory passes this exception on to the caller.
     */
    public HuntReportViewModel(@NonNull Application application, @NonNull String huntAreaId) throws IllegalStateException {
        HuntAreaGroup huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntAreaId);

        if (huntAreaGroup == null) {
            throw new IllegalStateException("No hunt area found with id " + huntAreaId + ".");
        }

        this.application = application;
        this.huntAreaGroup = huntAreaGroup;
        this.reportManager = HuntReportManager.getInstance(huntAreaGroup);
        this.user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
    }

    @NonNull
    public LiveData<String> getTitle() {
        return title;
    }

    @NonNull
    public LiveData<String> getComment() {
        return comment;
    }

    @NonNull
    public LiveData<Long> getHours() {
        return hours;
    }

    @NonNull
    public LiveData<Date> getStartsAt() {
        return startsAt;
    }

    @NonNull
    public LiveData<Date> getEndsAt() {
        return endsAt;
    }

    @NonNull
    public LiveData<List<HuntReportMember>> getMembers() {
        return members;
    }

    @NonNull
    public LiveData<List<HuntReportEvent>> getDownedGame() {
        return downedGameEvents;
    }

    @NonNull
    public LiveData<List<HuntReportEvent>> getObservedGame() {
        return observedGameEvents;
    }

    @NonNull
    public LiveData<List<HuntReportEvent>> getAfterSearchGame() {
        return afterSearchEvents;
    }

    public HuntAreaGroup getHuntAreaGroup() { return huntAreaGroup; }

    public HuntGroup getHunt() { return hunt; }

    public HuntReport getHuntReport() { return report; }

    /**
     * Check if the given user is a guest in this hunt report.
     *
     * @return true if the user is not member in the huntarea, otherwise false.
     */
    public boolean isGuest(@NonNull String userId) {
        // Any user who is not a member of the hunt area counts as a guest.
        return huntAreaGroup != null && !huntAreaGroup.isMember(userId);
    }

    /**
     * Check if the current user is an admin.
     *
     * @return true if user is owner or hunt leader, otherwise false is returned.
     */
    public boolean isAdmin() {
        return isCurrentUserOwner() || isHuntLeader();
    }

    public boolean isAdmin(@NonNull String userId) {
        return isOwner(userId) || isHuntLeader(userId);
    }

    /**
     * Check if the given user is the owner of the hunt report.
     *
     * @return true if the user is owner, otherwise false.
     */
    public boolean isOwner(@NonNull String userId) {
        return userId != null
                && report != null
                && report.getCreatedBy() != null
                && report.getCreatedBy().equals(userId);
    }

    /**
     * Check if current user is the huntleader in the hunt.
     *
     * @return true if current user is the hunt leader, otherwise false.
     */
    public boolean isHuntLeader() {
        return user != null && isHuntLeader(user.getEntityId());
    }

    /**
     * False when no hunt is linked, so reports without a hunt have no hunt leader.
     */
    public boolean isHuntLeader(@NonNull String userId) {
        return userId != null
                && hunt != null
                && hunt.getHuntLeaderUserId() != null
                && hunt.getHuntLeaderUserId().equals(userId);
    }

    public boolean isAfterSearch(String userId) {
        return hunt != null && hunt.getAfterSearchUserId() != null && hunt.getAfterSearchUserId().equals(userId);
    }

    public boolean isFinished() {
        return report != null && report.getState() == HuntReportState.FINISHED;
    }

    /**
     * Requires a loaded report. A profile is shown only when the report has more than one member.
     */
    public boolean showUserProfile() {
        return report.getMembers().size() > 1;
    }

    public void setTitle(String title) {
        this.title.setValue(title);
    }

    public void setComment(String comment) { this.comment.setValue(comment); }

    public void setHours(Long hours) {
        this.hours.setValue(hours);
    }

    public void setState(HuntReportState state) {
        this.report.setState(state);
    }

    /**
     * Indicates if the event can be edited for the current user. The event can be edited if:
     *
     * - The current user is the creator of the event.
     * - The current user is the reporter of the event.
     * - The current user is an admin (owner or huntleader).
     */
    public boolean canEditEvent(HuntReportEvent e) {
        // Creator, reporter and admin are checked independently; any one of them allows editing.
        var createdBy = e.getCreatedBy() != null && e.getCreatedBy().equals(user.getEntityId());
        var reportedBy = isReportedByCurrentUser(e);

        return createdBy || reportedBy || isAdmin();
    }

    public void addMembers(@NonNull List<HCUser> users) {
        for (HCUser u : users) {
            var m = new HuntReportMember();
            m.setUserId(u.getEntityId());
            m.setName(u.getFullName(WeHuntApplication.getContext()));

            report.addMember(m);
        }

        // The whole member list is republished once, after all users have been added.
        members.setValue(report.getMembers());
    }

    public void removeMember(@NonNull HuntReportMember m) {
        report.removeMember(m);
        members.setValue(report.getMembers());
    }

    /**
     * Generates the hours for hunt report.
     *
     * @return If an hour of hunting is defined as follows: A a hunting event of X hours where Y
     * hunters are present is equal to X*Y hunting hours.
     */
    public final long calculateHours() {
        try {
            int numMembers = report.getMembers().size();
            // Milliseconds are divided by 3,600,000 and rounded to the nearest whole hour. For
            // example, 2 h 40 min is 9,600,000 ms, about 2.67, which rounds to 3; with 4 members
            // the result is 12 hunting hours. A missing start, end or member list throws, and 0 is
            // returned.
            long lengthHours = Math.round((report.getEndsAt().getTime() - report.getStartsAt().getTime()) / (1000f * 60f * 60f));

            return (long) numMembers * lengthHours;
        } catch(Exception e) {
            return 0;
        }
    }

    public void finish() {
        // A report tied to a hunt runs from its stored start until now. Without a hunt, it spans
        // the earliest to the latest event timestamp, and with no events both ends are the current
        // time.
        Date startsAt = report.getHuntId() != null ? report.getStartsAt() : earliestEventTime();
        Date endsAt = report.getHuntId() != null ? new Date() : latestEventTime();

        // If the start time is after the end time, use the end time as start time.
        startsAt = startsAt != null && startsAt.after(endsAt) ? endsAt : startsAt;

        report.setStartsAt(startsAt);
        report.setEndsAt(endsAt);
        // This must come after setStartsAt and setEndsAt, because calculateHours reads the times
        // from the report, not from the arguments.
        report.setHours(calculateHours());
        report.setState(HuntReportState.FINISHED);

        hours.setValue(report.getHours());
    }

    /**
     * Indicates if reported hunt event include at least one reports that is
     * sent to Viltrapport.
     *
     * @param callback Closure to call when report status is fetched.
     */
    public void hasReportsSentToViltrapport(@NonNull Consumer<Boolean> callback) {
        var games = new ArrayList<HuntReportEventGame>();

        for (HuntReportEvent e : report.getEvents()) {
            games.addAll(e.getGames());
        }

        checkViltrapportGames(games.listIterator(), callback);
    }

    /**
     * Save changes to the hunt report.
     *
     * If the hunt report is finished and the hunt is not, the hunt is marked as finished before
     * the report is saved.
     */
    public void save(OnSaveCompleteCallback completeCallback) {
        // Only set custom title if it differs from default title
        report.setCustomTitle(hasCustomTitle() ? title.getValue() : null);
        report.setComment(comment.getValue());

        // If setting a missing hours value raises a NullPointerException, 0 is stored instead.
        try {
            report.setHours(hours.getValue());
        } catch(NullPointerException e) {
            report.setHours(0l);
        }

        // Finish the hunt first; the report is saved only if that succeeds.
        if (isHuntGroupUnfinished()) {
            finishHunt(saveStatus -> onSaveConfirmed(completeCallback, saveStatus));
        } else {
            saveReport(completeCallback);
        }
    }

    /**
     * Remove the report.
     *
     * @param callback Closure called when deletion if complete. True is returned if delete was
     *                 successful, otherwise false.
     */
    public void remove(@NonNull OnRemoveCompleteCallback callback) {
        reportManager.remove(report, callback::onRemoveComplete);
    }

    /**
     * Update the hunt report with the current values stored in the report manager.
     */
    public void update() {
        // Only the events are refreshed from the manager, in a new list. Local edits to title,
        // comment, hours and members are kept. Requires load to have run.
        HuntReport report = reportManager.getReport(this.report.getId());

        if (report != null) {
            this.report.setEvents(new ArrayList<>(report.getEvents()));

            downedGameEvents.setValue(getEventsOfType(HuntReportEventType.KILL, filterToOwnEvents));
            observedGameEvents.setValue(getEventsOfType(HuntReportEventType.OBSERVATION, filterToOwnEvents));
            afterSearchEvents.setValue(getEventsOfType(HuntReportEventType.AFTER_SEARCH, filterToOwnEvents));
        }
    }

    /**
     * Load the hunt report with the provided unique identifier.
     *
     * Will throw exception if hunt report does not exists or if the hunt report manager has no reference
     * to the hunt report, including if the hunt area the hunt report is assigned to does not
     * exists at all.
     *
     * @param reportId The entity identifier of the report.
     */
    public void load(@NonNull String reportId) throws IllegalStateException {
        HuntReport report = reportManager.getReport(reportId);

        if (report == null) {
            throw new IllegalStateException("Hunt report does not exist in HuntReportManager");
        }

        if (huntAreaGroup == null) {
            throw new IllegalStateException("Hunt area does not exist in HuntDataManager");
        }

        // The model edits its own HuntReport instance, built from the manager's report. Changes
        // reach the manager only through save.
        this.report = new HuntReport(report);
        this.viltrapport = Viltrapport.getInstance(this.report.getHuntAreaId());

        if (this.report.getHuntId() != null) {
            this.hunt = HuntDataManager.sharedInstance().getHuntGroupWithId(this.report.getHuntId());

            // The hunt change observer is registered only when the hunt was found. Without it, the
            // title does not follow hunt renames.
            if (this.hunt != null) {
                registerObserver("onHuntChanged", "HCEventsManagerGroupUpdated");
            }
        } else {
            this.hunt = null;
        }

        // Observers are bound by method name through NSSelector. The named methods must keep these
        // exact names and a single NSNotification parameter, or the binding no longer matches.
        registerObserver("onUserPublicDataLoaded", "PublicUserDataLoaded");
        registerObserver("onUserPictureStateChanged", "UserPictureStateChanged");

        updateTitle();
        comment.setValue(this.report.getComment());
        hours.setValue(this.report.getHours());
        startsAt.setValue(this.report.getStartsAt());
        endsAt.setValue(this.report.getEndsAt());
        members.setValue(this.report.getMembers());
        downedGameEvents.setValue(getEventsOfType(HuntReportEventType.KILL, filterToOwnEvents));
        observedGameEvents.setValue(getEventsOfType(HuntReportEventType.OBSERVATION, filterToOwnEvents));
        afterSearchEvents.setValue(getEventsOfType(HuntReportEventType.AFTER_SEARCH, filterToOwnEvents));
    }

    /**
     * Check if the hunt report is removed.
     *
     * @return True if report is removed, otherwise false.
     */
    public boolean isRemoved() {
        // Also true when no report is loaded or there is no report manager.
        return (reportManager != null && report != null ? reportManager.getReport(report.getId()) : null) == null;
    }

    public boolean isConnectedToViltrapport() {
        return viltrapport.isConnected();
    }

    public void requestReport(Consumer<Boolean> closure) {
        new RequestHuntReportsMessage.Builder(application).forReport(report).build().send(closure);
    }

    @Override
    public void onCleared() {
        // This drops every notification registration made by load for this model.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    public void onHuntChanged(NSNotification ntf) {
        updateTitle();
    }

    public void onUserPublicDataLoaded(NSNotification ntf) {
        try {
            // The notification object is cast without a check. A wrong type is caught and only
            // printed.
            refreshMember(((User) ntf.object()).getEntityId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onUserPictureStateChanged(NSNotification ntf) {
        try {
            refreshMember(((UserWithInformation) ntf.object()).getEntityId());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public List<HuntReportEvent> getEventsOfType(HuntReportEventType eventType, boolean filterEventsToUser) {
        List<HuntReportEvent> events = report.getEvents(eventType);
        return (filterEventsToUser) ? filterEventsForUser(events) : events;
    }

    public final List<HuntReportEvent> filterEventsForUser(List<HuntReportEvent> events) {
        List<HuntReportEvent> filteredEvents = new ArrayList<>();

        for(HuntReportEvent event : events) {
            // An event with no creator never counts as created by the current user.
            boolean createdByUser = (event.getCreatedBy() != null) ? event.getCreatedBy().equals(user.getEntityId()) : false;
            boolean reportedByUser = isReportedByCurrentUser(event);

            if(createdByUser || reportedByUser) {
                filteredEvents.add(event);
            }
        }

        return filteredEvents;
    }

    /**
     * A linked hunt's name always takes priority over a custom or default title.
     */
    private void updateTitle() {
        if (hunt != null) {
            title.setValue(hunt.getName(WeHuntApplication.getContext()));
        } else {
            title.setValue(report.getCustomTitle() != null ? report.getCustomTitle() : defaultTitle());
        }
    }

    /**
     * Checks if the entry is done by the current user.
     *
     * @param entry The entry
     * @return true if the entry is done by the current user, otherwise false.
     */
    public final boolean isReportedByCurrentUser(HuntReportEvent entry) {
        var reportedByUser = entry.getReportedBy();

        return reportedByUser != null && reportedByUser.getUserId() != null ? reportedByUser.getUserId().equals(user.getEntityId()) : false;
    }

    public final boolean isCurrentUserOwner() {
        return user != null && isOwner(user.getEntityId());
    }

    /**
     * The start date is formatted as a day and a full month name in the default locale, for
     * example "05 March". With no start date, today's date is used.
     */
    public final String defaultTitle() {
        Date start = report.getStartsAt() != null ? report.getStartsAt(): java.util.Calendar.getInstance().getTime();
        SimpleDateFormat sdf = new SimpleDateFormat("dd MMMM");

        return application.getString(R.string.dynamic_bagstallningsjakt, sdf.format(start));
    }


    /**
     * Indicates if the report contains a custom title. I.e. a title explicitly entered by the user.
     * The default title is not counted as a custom title.
     *
     * @return true if title is custom, otherwise false.
     */
    public final boolean hasCustomTitle() {
        var currentTitle = title.getValue();
        var isEmptyTitle = currentTitle.length() == 0;
        var isDefaultTitle = currentTitle.equals(defaultTitle());

        return !isEmptyTitle && !isDefaultTitle;
    }

    /**
     * Returns the earliest entry time in the hunt report.
     *
     * @return The earliest entry in the report, if empty: current time.
     */
    public final Date earliestEventTime() {
        // The search starts from the first event's timestamp. The current time is used only when
        // there are no events.
        Date earliestDate = (report.getEvents().size() == 0) ? new Date() : report.getEvents().get(0).getTimestamp();

        for (HuntReportEvent e : report.getEvents()) {
            var date = e.getTimestamp();

            if (date.before(earliestDate)) {
                earliestDate = date;
            }
        }

        return earliestDate;
    }

    /**
     * Returns the latest entry time in the hunt report.
     *
     * @return The latest entry in the report, if empty: current time.
     */
    public final Date latestEventTime() {
        // When events exist, the search starts at the epoch so that any real timestamp replaces
        // it. An event with a null timestamp throws.
        Date latestDate = (report.getEvents().size() == 0) ? new Date() : new Date(0);

        for (HuntReportEvent e : report.getEvents()) {
            var date = e.getTimestamp();

            if (date.after(latestDate)) {
                latestDate = date;
            }
        }

        return latestDate;
    }

    private void registerObserver(@NonNull String methodName,  @NonNull String notificationName) {
        NSSelector selector = new NSSelector(methodName, new Class[]{ NSNotification.class });
        NSNotificationCenter.defaultCenter().addObserver(this, selector, notificationName, null);
    }

    /**
     * True only when the report is marked finished, is linked to a loaded hunt, and that hunt is
     * not finished yet.
     */
    public final boolean isHuntGroupUnfinished() {
        return report.getState() == HuntReportState.FINISHED && hunt != null && !hunt.isFinished();
    }

    /**
     * The finished flag is set on a new HuntGroup built from this hunt, so the hunt held by this
     * model is not flagged here. Only the new object is saved, with overwrite allowed.
     */
    public final void finishHunt(@NonNull OnSaveCompleteCallback completeCallback) {
        // Copy hunt group and mark as finished.
        var huntGroupCopy = new HuntGroup(hunt.getJSONData());
        huntGroupCopy.copyDataFrom(hunt);
        huntGroupCopy.setFinished(true);

        huntGroupCopy.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY, HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE),
                (entity, success) -> { this.onHuntGroupSaved(completeCallback, entity, success); }, (entity, error) -> { completeCallback.onSaveComplete(false); });
    }

    /**
     * The finish message is sent before success is reported, and its own save result is not
     * awaited.
     */
    public final void onHuntGroupSaved(OnSaveCompleteCallback callback, HCEntity entity, boolean success) {
        sendStateChangedMessage();
        callback.onSaveComplete(true);
    }

    /**
     * Games are checked one at a time, and the next lookup starts only from the previous lookup's
     * callback. The same iterator is shared across these callbacks, so the games list must not
     * change while a check is running. An empty list answers false at once.
     */
    public final void checkViltrapportGames(@NonNull ListIterator<HuntReportEventGame> iter, @NonNull Consumer<Boolean> callback) {
        if (iter.hasNext()) {
            var game = iter.next();
            viltrapport.getReports(game.getViltrapportExternalId(), (reports) -> { this.onReportsChecked(callback, iter, reports); });
        } else {
            callback.accept(false);
        }
    }

    /**
     * The first game with any Viltrapport reports ends the walk with true. False is given only
     * after every game has come back empty, so the callback fires exactly once.
     */
    public final void onReportsChecked(@NonNull Consumer<Boolean> callback, @NonNull ListIterator<HuntReportEventGame> iter, List<?> reports) {
        if (reports != null && reports.size() > 0) {
            callback.accept(true);
        } else {
            checkViltrapportGames(iter, callback);
        }
    }

    /**
     * The flag is the hunt save result: true from onHuntGroupSaved, false from the hunt save error
     * callback. The report is saved only when it is true; otherwise the caller gets false and the
     * report is left unsaved.
     */
    public final void onSaveConfirmed(@NonNull OnSaveCompleteCallback completeCallback, boolean huntSaved) {
        if (huntSaved) {
            saveReport(completeCallback);
        }

        else {
            completeCallback.onSaveComplete(false);
        }
    }

    public final void saveReport(@NonNull OnSaveCompleteCallback completeCallback) {
        reportManager.save(report, saved -> {
            completeCallback.onSaveComplete(saved);
        });
    }

    /**
     * Requires a non-null hunt. The only caller path goes through isHuntGroupUnfinished, which
     * checks this.
     */
    public final void sendStateChangedMessage() {
        String messageText = application.getString(R.string.hunt_has_finished);
        Message message = new Message();
        message.addGroupId(hunt.getEntityId());
        message.setPayload(new RemoteNotificationHandler.HuntStateChangedNotification(hunt.getEntityId()).getPayload());
        message.setMessageText(messageText);
        message.setMessageType("SYSTEM");
        message.save();
    }

    private void refreshMember(String userId) {
        try{
            // The members list is republished only when the user belongs to this report, so
            // observers redraw the name or picture.
            if (report.getMemberWithUserId(userId) != null) {
                members.setValue(report.getMembers());
            }
        } catch(Exception e) {
            Log.i("ProfilePicture", "onPublicUserDataLoaded - Exception");
            e.printStackTrace();
        }
    }
}
