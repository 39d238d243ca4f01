/*
 * Keeps observable lists for the active hunt area and the month around a selected date: hunts,
 * hunt invites, hunt reports, calendar events and unanswered event invitations, plus a flag saying
 * whether the subscription lacks hunt or event creation. update() detaches from every source,
 * looks up the active hunt area, reattaches to its report manager, the calendar manager and the
 * notification center, and then recomputes the lists. setDate() fixes the month range that the
 * report and event filters compare against. Callbacks from each source recompute only the lists
 * that source affects, and onCleared() detaches everything.
 */
package se.jalbemex.wehunt.tabbar.calendar;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.calendar.CalendarManager;
import se.jalbemex.wehunt.calendar.CalendarManagerEventObserver;
import se.jalbemex.wehunt.calendar.CalendarManagerInvitationObserver;
import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.huntreports.HuntReportManager;
import se.jalbemex.wehunt.huntreports.HuntReportManagerObserver;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportState;

public class TabBarCalendarViewModel extends ViewModel implements HuntReportManagerObserver, CalendarManagerEventObserver, CalendarManagerInvitationObserver
{
    public final SecurityManager securityManager;
    public final NSNotificationCenter notificationCenter;
    /**
     * Set only by setDate() to the first instant of a month, and null until then;
     * isInSelectedRange() compares against it.
     */
    public Date rangeStart;
    public Date rangeEnd;
    public final CalendarManager calendarManager;
    public final HuntDataManager huntDataManager;
    /**
     * Starts at the creation time, and only setDate() changes it, together with the month range.
     */
    public final MutableLiveData<Date> selectedDate = new MutableLiveData<>(new Date());
    public final MutableLiveData<List<HuntReport>> reports = new MutableLiveData<>();
    public final MutableLiveData<List<HuntGroup>> hunts = new MutableLiveData<>();
    public final MutableLiveData<List<CalendarEvent>> events = new MutableLiveData<>();
    /**
     * The invite lists start as empty lists, while reports, hunts and events hold no value until
     * their first update.
     */
    public final MutableLiveData<List<HuntGroup>> huntInvites = new MutableLiveData<>(new ArrayList<>());
    public final MutableLiveData<List<CalendarEventInvitation>> eventInvites = new MutableLiveData<>(new ArrayList<>());
    /**
     * Starts true, so an upgrade is assumed to be needed until the subscription lookup answers.
     */
    public final MutableLiveData<Boolean> requiresUpgradeState = new MutableLiveData<>(true);

    /**
     * Replaced on every update(), and null when no hunt area is active; in that case the hunt,
     * invite and event updates return without touching their lists.
     */
    public HuntAreaGroup huntArea;
    /**
     * Belongs to the active hunt area; update() swaps it and moves this observer over to the new
     * one.
     */
    public HuntReportManager huntReportManager;

    public TabBarCalendarViewModel()
    {
        super();
        securityManager = SecurityManager.defaultSecurityManager();
        notificationCenter = NSNotificationCenter.defaultCenter();
        calendarManager = CalendarManager.getInstance();
        huntDataManager = HuntDataManager.sharedInstance();
        // Runs last so that the managers above are assigned before update() uses them.
        update();
    }

    public LiveData<Date> getSelectedDate()
    {
        return selectedDate;
    }

    public LiveData<List<HuntReport>> getReports()
    {
        return reports;
    }

    public LiveData<List<HuntGroup>> getHunts()
    {
        return hunts;
    }

    public LiveData<List<CalendarEvent>> getEvents()
    {
        return events;
    }

    public LiveData<List<HuntGroup>> getHuntInvites()
    {
        return huntInvites;
    }

    public LiveData<List<CalendarEventInvitation>> getEventInvites()
    {
        return eventInvites;
    }

    public HuntAreaGroup getHuntArea()
    {
        return huntArea;
    }

    /**
     * Builds a selector for the named method taking one NSNotification and observes the named
     * notification with a null object filter, so posts from any sender are delivered. update()
     * removes all registrations before calling this again.
     */
    public final void registerNotification(String selector, String notification)
    {
        NSSelector sel = new NSSelector(selector, new Class[]{NSNotification.class});
        notificationCenter.addObserver(this, sel, notification, null);
    }

    public void onSubscriptionStateChanged(NSNotification note)
    {
        updateSubscription();
    }

    public void onHuntsChanged(NSNotification note)
    {
        // Hunt group changes affect the hunt and invite lists directly, and reports indirectly,
        // because a report's date, visibility and invite status depend on hunt groups.
        updateHunts();
        updateHuntInvites();
        updateReports();
    }

    public void onActiveGroupChanged(NSNotification note)
    {
        update();
    }

    @Override
    public void onHuntReportAdded(HuntReport report)
    {
        updateReports();
    }

    @Override
    public void onHuntReportUpdated(HuntReport report)
    {
        updateReports();
    }

    @Override
    public void onHuntReportRemoved(HuntReport report)
    {
        updateReports();
    }

    @Override
    public void onCleared()
    {
        // Detaches from every source when the view model is discarded, so the shared managers stop
        // calling into it.
        stopLiveUpdate();
    }

    public final void updateSubscription()
    {
        SubscriptionManager subscriptionManager = SubscriptionManager.instance();
        subscriptionManager.getCurrentSubscription(subscription -> applySubscriptionState(subscriptionManager, subscription));
    }

    /**
     * The flag is true unless both features are available; for example, hunts allowed but calendar
     * activities not allowed gives true.
     */
    private void applySubscriptionState(SubscriptionManager subscriptionManager, Subscription subscription)
    {
        boolean canCreateHunt = subscriptionManager.hasFeature(Subscription.SubscriptionFeature.createHunt);
        boolean canCreateEvent = subscriptionManager.hasFeature(Subscription.SubscriptionFeature.addCalendarActivity);

        requiresUpgradeState.setValue(!(canCreateHunt && canCreateEvent));
    }

    /**
     * Keeps only my hunt groups whose hunt area id equals the active area's id; with no active
     * area, the previous value stays.
     */
    public final void updateHunts()
    {
        if (huntArea == null)
            return;

        List<HuntGroup> updated = new ArrayList<>();
        for (HuntGroup h : huntDataManager.getMyHuntGroups())
        {
            if (h.getHuntAreaGroupId().equals(huntArea.getEntityId()))
                updated.add(h);
        }

        hunts.setValue(updated);
    }

    public final void updateHuntInvites()
    {
        if (huntArea == null)
            return;

        List<HuntGroup> updated = new ArrayList<>();
        for (HuntGroup h : huntDataManager.getHuntGroupInvites())
        {
            if (h.getHuntAreaGroupId().equals(huntArea.getEntityId()))
                updated.add(h);
        }

        huntInvites.setValue(updated);
    }

    /**
     * A report is kept when it has a hunt id, was created by the current user or is finished, and
     * also its resolved date lies in the month range, canViewReport() allows it, and it is not
     * tied to a hunt the user is only invited to. For example, another user's unfinished report
     * without a hunt id is dropped.
     */
    public final void updateReports()
    {
        Entity user = securityManager.getUser();

        ArrayList<HuntReport> filteredReports = new ArrayList<>();
        // An exception while filtering is recorded to Crashlytics, and the reports gathered before
        // it are still published.
        try
        {
            for (HuntReport r : huntReportManager.getReports())
            {
                // Runs for every report before any filter, so unknown hunts get requested even for
                // reports that are dropped later.
                HuntGroup huntGroup = getHuntGroupForReport(r);
                Date startsAt = resolveReportDate(r, huntGroup);
                if (startsAt == null)
                    continue;

                boolean filterMatch = isInSelectedRange(startsAt);
                boolean isHuntReport = r.getHuntId() != null;
                boolean isYourReport =  r.getCreatedBy().equals(user.getEntityId());
                boolean isFinishedReport = r.getState() == HuntReportState.FINISHED;
                boolean isMissingMembershipToHunt = isHuntInvite(r);

                if (!((isHuntReport || isYourReport || isFinishedReport) && filterMatch && canViewReport(r)) || isMissingMembershipToHunt)
                    continue;

                filteredReports.add(r);
            }
        }
        catch (Exception e)
        {
            FirebaseCrashlytics.getInstance().recordException(e);
        }

        reports.setValue(filteredReports);
    }

    /**
     * Events are fetched by the active area's id and kept only when their start lies in the month
     * range.
     */
    public final void updateEvents()
    {
        if (huntArea == null)
            return;

        ArrayList<CalendarEvent> updated = new ArrayList<>();
        for (CalendarEvent e : calendarManager.getEvents(huntArea.getEntityId()))
        {
            if (isInSelectedRange(e.getFrom()))
                updated.add(e);
        }

        events.setValue(updated);
    }

    /**
     * Searches for invitations in the active area that are addressed to the current user and not
     * yet answered.
     */
    public final void updateEventInvites()
    {
        if (huntArea == null)
            return;

        Entity user = securityManager.getUser();
        CalendarManager.SearchParams params = new CalendarManager.SearchParams();
        params.setHuntAreaId(huntArea.getEntityId());
        params.setUserId(user.getEntityId());
        params.setHasAnswered(false);

        ArrayList<CalendarEventInvitation> updated = new ArrayList<>();
        for (CalendarEventInvitation i : calendarManager.getInvitations(params))
        {
            // Only keep invitations whose parent event is known.
            if (calendarManager.getEvent(i.getParentId()) != null)
                updated.add(i);
        }

        eventInvites.setValue(updated);
    }

    /**
     * Both bounds are inclusive, and a null date is never in range.
     */
    public final boolean isInSelectedRange(Date date)
    {
        return date != null && !date.before(rangeStart) && !date.after(rangeEnd);
    }

    /**
     * Area members see every report; anyone else sees only reports tied to a hunt group they
     * belong to, so a report without a hunt id is hidden from them.
     */
    public final boolean canViewReport(HuntReport report)
    {
        if (huntArea == null)
            return false;

        if (huntArea.isMember())
            return true;

        // If you are not a member of hunt area, you are allowed to see hunts where you are a member of that hunt
        HuntGroup hg = report.getHuntId() != null ? huntDataManager.getHuntGroupWithId(report.getHuntId()) : null;
        return hg != null && hg.isMember();
    }

    /**
     * When the report names a hunt that is not known locally, this asks the data manager to add it
     * and returns null for now, so resolveReportDate() can use only the report's own start.
     */
    public final HuntGroup getHuntGroupForReport(HuntReport r)
    {
        HuntGroup hg = r.getHuntId() != null ? huntDataManager.getHuntGroupWithId(r.getHuntId()) : null;
        if (r.getHuntId() != null && hg == null)
            huntDataManager.addHuntWithId(r.getHuntId());
        return hg;
    }

    /**
     * Prefers the report's own start and falls back to the hunt group's start date; the result is
     * null when neither exists, and updateReports() then skips the report.
     */
    public final Date resolveReportDate(HuntReport report, HuntGroup huntGroup)
    {
        Date result = report.getStartsAt();
        if (result == null && huntGroup != null)
            result = huntGroup.getStartDate();

        return result;
    }

    /**
     * Milliseconds are cleared. For example, 15 March 10:20:30.250 gives 1 March 00:00:00.000
     * in the default time zone.
     */
    public final Date startOfMonth(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, 1);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal.getTime();
    }

    /**
     * Milliseconds are kept from the input, so an April date with 250 ms gives the 30th at
     * 23:59:59.250; getActualMaximum picks 28 to 31 days by month and leap year.
     */
    public final Date endOfMonth(Date date)
    {
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.DAY_OF_MONTH, cal.getActualMaximum(Calendar.DAY_OF_MONTH));
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);
        cal.set(Calendar.SECOND, 59);
        return cal.getTime();
    }

    public LiveData<Boolean> requiresUpgrade()
    {
        return requiresUpgradeState;
    }

    /**
     * The range must be set before the updates below, because they filter against it.
     * updateHunts() is not among them, since hunts are not filtered by date, so update() runs it
     * separately.
     */
    public void setDate(Date date)
    {
        this.rangeStart = startOfMonth(date);
        this.rangeEnd = endOfMonth(date);
        selectedDate.setValue(date);

        updateHuntInvites();
        updateReports();
        updateEvents();
        updateEventInvites();
        updateSubscription();
    }

    /**
     * Undoes the same registrations that update() makes; the report manager is null when no area
     * was active.
     */
    public void stopLiveUpdate()
    {
        notificationCenter.removeObserver(this);
        calendarManager.removeEventObserver(this);
        calendarManager.removeInvitationObserver(this);

        if (huntReportManager != null)
            huntReportManager.removeObserver(this);
    }

    @Override
    public void onCalendarEventsLoaded()
    {
        updateEvents();
    }

    @Override
    public void onCalendarEventAdded(CalendarEvent event)
    {
        refreshEventsFor(event);
    }

    @Override
    public void onCalendarEventUpdated(CalendarEvent event)
    {
        refreshEventsFor(event);
    }

    @Override
    public void onCalendarEventRemoved(CalendarEvent event)
    {
        refreshEventsFor(event);
    }

    @Override
    public void onCalendarEventInvitationsLoaded()
    {
        updateEventInvites();
    }

    @Override
    public void onCalendarEventInvitationAdded(CalendarEventInvitation invitation)
    {
        updateEventInvites();
    }

    @Override
    public void onCalendarEventInvitationUpdated(CalendarEventInvitation invitation)
    {
        updateEventInvites();
    }

    @Override
    public void onCalendarEventInvitationRemoved(CalendarEventInvitation invitation)
    {
        updateEventInvites();
    }

    /// Refresh calendar details after update, insert or delete of a single event
    public final void refreshEventsFor(CalendarEvent event)
    {
        if (huntArea != null && event.getParentId().equals(huntArea.getEntityId()))
            updateEvents();
    }

    /**
     * True when the report's hunt id matches any pending hunt group invite, and false for a report
     * without a hunt id. The loop scans all invites instead of stopping at the first match.
     */
    public final boolean isHuntInvite(HuntReport report)
    {
        if (report.getHuntId() == null)
            return false;

        boolean result = false;

        for (HuntGroup invite : huntDataManager.getHuntGroupInvites())
            if (invite.getEntityId().equals(report.getHuntId()))
                result = true;

        return result;
    }

    /**
     * Every registration is removed first, so repeated calls do not leave this attached to an old
     * area's report manager or registered twice.
     */
    public void update()
    {
        updateSubscription();
        if (huntReportManager != null)
            huntReportManager.removeObserver(this);
        huntReportManager = null;

        notificationCenter.removeObserver(this);
        calendarManager.removeEventObserver(this);
        calendarManager.removeInvitationObserver(this);

        // The comparison below is by reference. A different active area object resets the month to
        // the current date, while the same object keeps the chosen month and only refreshes.
        HuntAreaGroup oldHuntArea = huntArea;
        huntArea = huntDataManager.getActiveHuntAreaGroup();

        if (huntArea != null)
        {
            huntReportManager = HuntReportManager.getInstance(huntArea);
            huntReportManager.addObserver(this);

            calendarManager.load(huntArea.getEntityId());
            calendarManager.addEventObserver(this);
            calendarManager.addInvitationObserver(this);

            registerNotification("onHuntsChanged", "HuntDataManagerHuntGroupsChanged");
            registerNotification("onHuntsChanged", "HuntDataManagerHuntGroupInvitesChanged");
            registerNotification("onHuntsChanged", "HCEventsManagerGroupUpdated");
            registerNotification("onHuntsChanged", "HuntDataManagerHuntGroupStateChanged");

            if (oldHuntArea != huntArea)
            {
                setDate(new Date());
                updateHunts();
            }
            else
            {
                updateHunts();
                updateHuntInvites();
                updateReports();

                updateEvents();
                updateEventInvites();
                updateSubscription();
            }
        }

        // These two are registered even with no active area, so a later change of the active group
        // or the subscription still reaches this view model.
        registerNotification("onActiveGroupChanged", "HuntDataManagerActiveGroupChanged");
        registerNotification("onSubscriptionStateChanged", "SubscriptionStateChanged");
    }
}
