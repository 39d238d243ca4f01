/*
 * Shows a month calendar with coloured dots and, below it, a list of the reports, events and hunt
 * invites on the selected day, all drawn from LiveData in a fragment-scoped view model. Every data
 * observer calls update(), which recomputes the decorators' day sets, refills the list adapter for
 * the selected date, refreshes the invites card and sets the create buttons' visibility. Tapping a
 * date or paging to another month pushes a date into the view model, and the selected-date
 * LiveData moves the calendar and the label. onResume asks the view model to update and onPause
 * stops its live updates.
 */
package se.jalbemex.wehunt.tabbar.calendar;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.ViewModelProvider;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.briririx.connect.datalayer.Entity;
import com.prolificinteractive.materialcalendarview.CalendarDay;
import com.prolificinteractive.materialcalendarview.DayViewDecorator;
import com.prolificinteractive.materialcalendarview.DayViewFacade;
import com.prolificinteractive.materialcalendarview.MaterialCalendarView;
import com.prolificinteractive.materialcalendarview.OnDateSelectedListener;
import com.prolificinteractive.materialcalendarview.OnMonthChangedListener;
import com.prolificinteractive.materialcalendarview.spans.DotSpan;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.calendar.ui.activites.CalendarEventEditActivity;
import se.jalbemex.wehunt.calendar.ui.activites.CalendarInvitesActivity;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.handlehunt.EditHuntActivity;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;
import se.jalbemex.wehunt.utils.DateUtils;

public class TabBarCalendarFragment
        extends Fragment
        implements OnDateSelectedListener, OnMonthChangedListener {
    public MaterialCalendarView calendarView;
    public MaterialCardView invitesCard;
    public TextView invitesCountText;
    public TextView dateLabel;

    public TabBarCalendarViewModel viewModel;
    public TabBarCalendarListAdapter adapter;

    public MaterialButton newHuntButton;
    public MaterialButton newEventButton;
    public MaterialButton subscribeButton;

    /**
     * The three decorators are created once and added to the calendar in onViewCreated. Later
     * changes swap their day sets and invalidate the calendar instead of adding them again.
     */
    public final RedDotDecorator redDotDecorator = new RedDotDecorator();
    public final OrangeDotDecorator orangeDotDecorator = new OrangeDotDecorator();
    public final TodayDecorator todayDecorator = new TodayDecorator();

    /**
     * Puts a red dot on any day in either set. updateDecorators fills reportDays from report dates
     * and invitedDays from the days of events that have no pending invitation for the current
     * user.
     */
    public static class RedDotDecorator implements DayViewDecorator {
        public HashSet<CalendarDay> reportDays = new HashSet<>();
        public HashSet<CalendarDay> invitedDays = new HashSet<>();

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return this.reportDays.contains(day) || this.invitedDays.contains(day);
        }

        /**
         * The setters store the caller's set by reference, with no copy. The calendar only sees
         * new sets after invalidateDecorators.
         */
        public void setReportDays(HashSet<CalendarDay> days) {
            this.reportDays = days;
        }

        public void setInvitedDays(HashSet<CalendarDay> days) {
            this.invitedDays = days;
        }

        @Override
        public void decorate(DayViewFacade view) {
            // DotSpan takes the dot radius and then the colour. A day matched by both this
            // decorator and the orange one gets two spans.
            int color = Color.parseColor("#BA3333");
            view.addSpan(new DotSpan(10.0F, color));
        }
    }

    /**
     * Puts an orange dot on days in either set. updateDecorators fills eventDays with hunt invite
     * start days and unansweredDays with the days of events that have a pending invitation for the
     * current user.
     */
    public static class OrangeDotDecorator implements DayViewDecorator {
        public HashSet<CalendarDay> eventDays = new HashSet<>();
        public HashSet<CalendarDay> unansweredDays = new HashSet<>();

        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return this.eventDays.contains(day) || this.unansweredDays.contains(day);
        }

        public void setEventDays(HashSet<CalendarDay> days) {
            this.eventDays = days;
        }

        public void setUnansweredDays(HashSet<CalendarDay> days) {
            this.unansweredDays = days;
        }

        @Override
        public void decorate(DayViewFacade view) {
            int color = Color.parseColor("#eb914e");
            view.addSpan(new DotSpan(10.0F, color));
        }
    }

    /**
     * Marks the current date with a TabBarCalendarTodaySpan. today() is read on every check, so
     * after midnight the mark moves to the new day on the next decorator pass.
     */
    public static class TodayDecorator implements DayViewDecorator {
        @Override
        public boolean shouldDecorate(CalendarDay day) {
            return day.equals(CalendarDay.today());
        }

        @Override
        public void decorate(DayViewFacade view) {
            // The colour comes from the application context, so this static class needs no
            // reference to the fragment.
            int color = WeHuntApplication.getContext().getColor(R.color.forest);
            view.addSpan(new TabBarCalendarTodaySpan(8.0F, color));
        }
    }

    /**
     * Click listener for the invites card. It takes a View only so that it fits as a method
     * reference.
     */
    private void onInvitesClicked(View v) {
        openInvites();
    }

    /**
     * The LiveData observers use the view lifecycle as owner and are registered in
     * onViewCreated, after the views touched here are bound.
     */
    private void update() {
        // Every LiveData observer comes here, so a change to any one of them recomputes dots,
        // list, invite card and button visibility from the current values of all the LiveData, not
        // only the one that changed.
        this.updateDecorators();
        this.updateList();
        this.updateInviteBadge();

        // The create buttons show only for a member of a loaded hunt area. Whether they are
        // enabled is set separately by setUpgradeState.
        this.newEventButton.setVisibility(this.viewModel != null && this.viewModel.getHuntArea() != null && this.viewModel.getHuntArea().isMember() ? View.VISIBLE : View.GONE);
        this.newHuntButton.setVisibility(this.viewModel != null && this.viewModel.getHuntArea() != null && this.viewModel.getHuntArea().isMember() ? View.VISIBLE : View.GONE);
    }

    private void updateDecorators() {
        // Report days, and the days of events with no pending invitation for the user, get red
        // dots. Hunt invite days, and the days of events with a pending invitation, get orange
        // dots.
        this.redDotDecorator.setReportDays(this.getReportDays());
        this.redDotDecorator.setInvitedDays(this.getUnansweredEventDays());

        this.orangeDotDecorator.setEventDays(this.getHuntInviteDays());
        this.orangeDotDecorator.setUnansweredDays(this.getAnsweredEventDays());

        // The calendar evaluates decorators only when invalidated, so without this it keeps the
        // dots from the previous sets.
        this.calendarView.invalidateDecorators();
    }

    private void updateList() {
        // Each setter rebuilds the adapter's combined list, and the single notifyDataSetChanged
        // after all three redraws it once.
        this.adapter.setReports(this.getReportsForSelectedDate());
        this.adapter.setHuntInvites(this.getHuntInvitesForSelectedDate());
        this.adapter.setEvents(this.getEventsForSelectedDate());
        this.adapter.notifyDataSetChanged();
    }

    public final void updateInviteBadge() {
        // Counts the same two lists as TabBarCalendar.updateBadge, so the card here and the tab
        // badge show the same number. For example, 1 hunt invite and 2 event invites give "3".
        List<HuntGroup> invites = this.viewModel.getHuntInvites().getValue() != null
                ? this.viewModel.getHuntInvites().getValue()
                : new ArrayList<>();

        List<CalendarEventInvitation> eventInvitations = this.viewModel.getEventInvites().getValue() != null
                ? this.viewModel.getEventInvites().getValue()
                : new ArrayList<>();

        int count = invites.size() + eventInvitations.size();

        if (count > 0) {
            invitesCard.setVisibility(View.VISIBLE);
            invitesCountText.setText(String.valueOf(count));
        } else {
            // The count text is left as it is when the card is hidden, and it is rewritten before
            // the card shows again.
            invitesCard.setVisibility(View.GONE);
        }
    }

    public final void setUpgradeState(Boolean requireUpgrade) {
        // When an upgrade is required, the subscribe button appears and both create buttons are
        // disabled and marked with the pro star icon. Their visibility is still decided by
        // update().
        if (requireUpgrade) {
            this.subscribeButton.setVisibility(View.VISIBLE);

            this.newHuntButton.setEnabled(false);
            this.newHuntButton.setIconResource(R.drawable.ic_pro_star);

            this.newEventButton.setEnabled(false);
            this.newEventButton.setIconResource(R.drawable.ic_pro_star);
        } else {
            this.subscribeButton.setVisibility(View.GONE);

            this.newHuntButton.setEnabled(true);
            // Passing null removes the star icon set in the upgrade branch.
            this.newHuntButton.setIcon(null);

            this.newEventButton.setEnabled(true);
            this.newEventButton.setIcon(null);
        }
    }

    /**
     * Collects the start day of each event for which getPendingInvitation finds an unanswered
     * invitation for the current user. Several such events on one day give a single entry.
     */
    public final HashSet<CalendarDay> getAnsweredEventDays() {
        List<CalendarEvent> events = this.viewModel.getEvents().getValue() != null
                ? this.viewModel.getEvents().getValue()
                : new ArrayList<>();

        HashSet<CalendarDay> eventDays = new HashSet<>();

        for (CalendarEvent event : events) {
            CalendarEventInvitation invitation = this.getPendingInvitation(event);

            if (invitation == null) {
                continue;
            }

            eventDays.add(CalendarDay.from(event.getFrom()));
        }

        return eventDays;
    }

    /**
     * Keeps exactly the events that getAnsweredEventDays skips. A day with one event of each kind
     * therefore appears in both sets and gets both a red and an orange dot.
     */
    public final HashSet<CalendarDay> getUnansweredEventDays() {
        List<CalendarEvent> events = this.viewModel.getEvents().getValue() != null
                ? this.viewModel.getEvents().getValue()
                : new ArrayList<>();

        HashSet<CalendarDay> eventDays = new HashSet<>();

        for (CalendarEvent event : events) {
            CalendarEventInvitation invitation = this.getPendingInvitation(event);

            if (invitation != null) {
                continue;
            }

            eventDays.add(CalendarDay.from(event.getFrom()));
        }

        return eventDays;
    }

    /**
     * Uses each hunt invite's start date and does not filter by month, so the set can hold days
     * outside the visible month.
     */
    public final HashSet<CalendarDay> getHuntInviteDays() {
        List<HuntGroup> invites = this.viewModel.getHuntInvites().getValue() != null
                ? this.viewModel.getHuntInvites().getValue()
                : new ArrayList<>();

        HashSet<CalendarDay> inviteDays = new HashSet<>();

        for (HuntGroup invite : invites) {
            inviteDays.add(CalendarDay.from(invite.getStartDate()));
        }

        return inviteDays;
    }

    /**
     * A report's day comes from its startsAt or, when that is null, from its hunt's start date
     * looked up through HuntDataManager. A report with neither date is left out.
     */
    public final HashSet<CalendarDay> getReportDays() {
        List<HuntReport> reports = this.viewModel.getReports().getValue() != null
                ? this.viewModel.getReports().getValue()
                : new ArrayList<>();

        HashSet<CalendarDay> reportDays = new HashSet<>();

        for (HuntReport reportGroup : reports) {
            Date reportDate = reportGroup.getStartsAt();

            // Fall back to the hunt's start date when the report has none
            if (reportDate == null) {
                HuntGroup huntGroup = reportGroup.getHuntId() != null ? HuntDataManager.sharedInstance().getHuntGroupWithId(reportGroup.getHuntId()) : null;

                if (huntGroup != null) {
                    reportDate = huntGroup.getStartDate();
                }
            }

            if (reportDate != null) {
                reportDays.add(CalendarDay.from(reportDate));
            }
        }

        return reportDays;
    }

    /**
     * Uses the same fallback as getReportDays, but the caller supplies the hunt group, so the
     * lookup happens outside this method.
     */
    private Date getReportDate(HuntReport report, HuntGroup huntGroup) {
        Date reportDate = report.getStartsAt();

        if (reportDate != null) {
            return reportDate;
        } else if (huntGroup != null) {
            return huntGroup.getStartDate();
        }

        return null;
    }

    public final List<HuntReport> getReportsForSelectedDate() {
        List<HuntReport> reports = this.viewModel.getReports().getValue() != null
                ? this.viewModel.getReports().getValue()
                : new ArrayList<>();

        Date selectedDate = this.viewModel.getSelectedDate().getValue();

        List<HuntReport> filteredReports = new ArrayList<>();

        for (HuntReport report : reports) {
            // The hunt group is looked up for every report with a huntId, even when startsAt alone
            // would decide the date.
            HuntGroup huntGroup = report.getHuntId() != null ? HuntDataManager.sharedInstance().getHuntGroupWithId(report.getHuntId()) : null;
            Date reportDate = getReportDate(report, huntGroup);

            if (reportDate == null) {
                continue;
            }

            if (DateUtils.isSameDay(reportDate, selectedDate)) {
                filteredReports.add(report);
            }
        }

        return filteredReports;
    }

    public final List<HuntGroup> getHuntInvitesForSelectedDate() {
        List<HuntGroup> invites = this.viewModel.getHuntInvites().getValue() != null
                ? this.viewModel.getHuntInvites().getValue()
                : new ArrayList<>();

        Date selectedDate = this.viewModel.getSelectedDate().getValue();

        List<HuntGroup> filteredInvites = new ArrayList<>();

        for (HuntGroup invite : invites) {
            if (DateUtils.isSameDay(invite.getStartDate(), selectedDate)) {
                filteredInvites.add(invite);
            }
        }

        return filteredInvites;
    }

    // Returns the current user's unanswered invitation to the event, or null.
    public final CalendarEventInvitation getPendingInvitation(CalendarEvent event) {
        // The user and the invite list are read on every call, and the two event-day methods call
        // this once per event, so the work grows with events times invitations.
        Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
        List<CalendarEventInvitation> invitations = this.viewModel.getEventInvites().getValue();

        if (invitations != null) {
            for (CalendarEventInvitation invitation : invitations) {
                // An invitation counts only if it matches the event's id and the current user's id
                // and is still unanswered. The first such invitation in list order is returned.
                boolean inviteMatchesEvent = invitation.getParentId().equals(event.getEntityId());
                boolean inviteMatchesUser = invitation.getInvitedUserId().equals(user.getEntityId());
                boolean inviteAnswered = invitation.hasAnswered();

                if (inviteMatchesEvent && inviteMatchesUser && !inviteAnswered) {
                    return invitation;
                }
            }
        }

        return null;
    }

    /**
     * Matches on the event's from date only, so an event that spans several days is listed just on
     * its first day.
     */
    public final List<CalendarEvent> getEventsForSelectedDate() {
        List<CalendarEvent> events = this.viewModel.getEvents().getValue() != null
                ? this.viewModel.getEvents().getValue()
                : new ArrayList<>();

        Date selectedDate = this.viewModel.getSelectedDate().getValue();

        List<CalendarEvent> filteredEvents = new ArrayList<>();

        for (CalendarEvent event : events) {
            if (DateUtils.isSameDay(event.getFrom(), selectedDate)) {
                filteredEvents.add(event);
            }
        }

        return filteredEvents;
    }

    public final void startNewHunt(View view) {
        // The new hunt or event is prefilled with the calendar's selected date and the view
        // model's hunt area.
        Date selectedDate = this.viewModel.getSelectedDate().getValue();

        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.NewHunt);
        EditHuntActivity.startActivity(requireActivity(), this.viewModel.getHuntArea(), selectedDate);
    }

    public final void startNewEvent(View view) {
        Date selectedDate = this.viewModel.getSelectedDate().getValue();

        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.NewEvent);
        CalendarEventEditActivity.startActivity(requireActivity(), this.viewModel.getHuntArea(), selectedDate);
    }

    public final void openInvites() {
        CalendarInvitesActivity.startActivity(requireActivity(), this.viewModel.getHuntArea());
    }

    public final void openSubscription(View view) {
        SubscriptionManager.instance().launchPurchaseSubscriptionActivity(requireActivity());
    }

    /**
     * Runs on every selected-date emission. Setting the current date also pages the calendar to
     * that date's month.
     */
    public final void showSelectedDate(Date date) {
        this.calendarView.setSelectedDate(date);
        this.calendarView.setCurrentDate(date);

        // Formats the label in the default locale as an unpadded day, the full month name and the
        // year.
        DateFormat format = new SimpleDateFormat("d MMMM y", Locale.getDefault());
        this.dateLabel.setText(format.format(date));
    }

    /**
     * The payload is ignored because update() rereads every LiveData value itself.
     */
    public final void onReportsChanged(List<HuntReport> ignored) {
        this.update();
    }

    public final void onHuntsChanged(List<HuntGroup> ignored) {
        this.update();
    }

    public final void onHuntInvitesChanged(List<HuntGroup> ignored) {
        this.update();
    }

    public final void onEventInvitesChanged(List<CalendarEventInvitation> ignored) {
        this.update();
    }

    public final void onEventsChanged(List<CalendarEvent> ignored) {
        this.update();
    }

    /**
     * Passing the layout to the Fragment constructor lets the base class inflate it, so no
     * onCreateView override is needed.
     */
    public TabBarCalendarFragment() {
        super(R.layout.tab_bar_calendar_fragment);
    }

    /**
     * Used by TabBarCalendar for its badge. It works only after onCreate has set viewModel.
     */
    public LiveData<List<CalendarEventInvitation>> getEventInvites() {
        return this.viewModel.getEventInvites();
    }

    public LiveData<List<HuntGroup>> getHuntInvites() {
        return this.viewModel.getHuntInvites();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The host activity must be an AbstractWeHuntActivity, because the adapter hands it to
        // every view holder it creates.
        this.adapter = new TabBarCalendarListAdapter((AbstractWeHuntActivity) requireActivity());
        // Scoped to this fragment, so the view model and its LiveData outlive view recreation and
        // configuration changes.
        this.viewModel = new ViewModelProvider(this).get(TabBarCalendarViewModel.class);
    }

    @Override
    public void onDateSelected(@NonNull MaterialCalendarView widget, @NonNull CalendarDay date, boolean selected) {
        // The Calendar starts at the current moment, so the date sent to the view model carries
        // the current time of day, not midnight.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, date.getYear());
        calendar.set(Calendar.MONTH, date.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, date.getDay());

        this.viewModel.setDate(calendar.getTime());

    }

    @Override
    public void onMonthChanged(MaterialCalendarView widget, CalendarDay date) {
        // Paging to another month is treated like picking the day the widget reports for that
        // month, and that day is sent to the view model the same way as a tap.
        Calendar calendar = Calendar.getInstance();

        calendar.set(Calendar.YEAR, date.getYear());
        calendar.set(Calendar.MONTH, date.getMonth());
        calendar.set(Calendar.DAY_OF_MONTH, date.getDay());

        this.viewModel.setDate(calendar.getTime());
    }

    @Override
    public void onPause() {
        super.onPause();

        // Live updates stop while the fragment is not resumed, and onResume calls
        // viewModel.update() again.
        this.viewModel.stopLiveUpdate();
    }

    @Override
    public void onResume() {
        super.onResume();

        this.viewModel.update();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        this.newHuntButton = view.findViewById(R.id.huntCreateButton);
        this.newHuntButton.setOnClickListener(this::startNewHunt);

        this.newEventButton = view.findViewById(R.id.eventCreateButton);
        this.newEventButton.setOnClickListener(this::startNewEvent);

        this.subscribeButton = view.findViewById(R.id.subscribe_button);
        this.subscribeButton.setOnClickListener(this::openSubscription);

        this.calendarView = view.findViewById(R.id.calendarView);
        // Decorators are registered only here, and their sets stay empty until the first update().
        this.calendarView.addDecorator(this.redDotDecorator);
        this.calendarView.addDecorator(this.orangeDotDecorator);
        this.calendarView.addDecorator(this.todayDecorator);
        // Marks today as selected before any selected-date value arrives.
        this.calendarView.setDateSelected(CalendarDay.today(), true);
        this.calendarView.setOnDateChangedListener(this);
        this.calendarView.setOnMonthChangedListener(this);

        this.invitesCard = view.findViewById(R.id.huntGroupInviteCard);
        this.invitesCountText = view.findViewById(R.id.huntGroupInviteCountText);

        this.dateLabel = view.findViewById(R.id.tab_bar_calendar_fragment_date_label);

        RecyclerView recyclerView = view.findViewById(R.id.calendar_items_recycler_view);
        recyclerView.setAdapter(this.adapter);
        recyclerView.setLayoutManager(new LinearLayoutManager(this.getContext()));

        this.invitesCard.setOnClickListener(this::onInvitesClicked);

        // LiveData delivers its current value when an observer registers, so these observers may
        // call update() at once. All the views it touches are bound above.
        this.viewModel.getSelectedDate().observe(getViewLifecycleOwner(), this::showSelectedDate);
        this.viewModel.getReports().observe(getViewLifecycleOwner(), this::onReportsChanged);
        this.viewModel.getHunts().observe(getViewLifecycleOwner(), this::onHuntsChanged);
        this.viewModel.getHuntInvites().observe(getViewLifecycleOwner(), this::onHuntInvitesChanged);
        this.viewModel.getEventInvites().observe(getViewLifecycleOwner(), this::onEventInvitesChanged);
        this.viewModel.getEvents().observe(getViewLifecycleOwner(), this::onEventsChanged);

        this.viewModel.requiresUpgrade().observe(getViewLifecycleOwner(), this::setUpgradeState);
    }
}
