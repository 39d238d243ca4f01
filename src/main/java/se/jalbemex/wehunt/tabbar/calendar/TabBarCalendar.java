/*
 * Inflates the calendar tab's layout into a container and shows the embedded calendar fragment's
 * invite total on a tab bar badge. The constructor inflates first, so the fragment declared in the
 * layout exists before observeInvites looks it up. It then subscribes to the fragment's hunt and
 * event invite LiveData, and each change recounts both lists into the badge. show and hide toggle
 * only the inflated root view.
 */
package se.jalbemex.wehunt.tabbar.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.tabbar.TabBarItem;

public class TabBarCalendar {
    public final TabBarItem tabBarItem;
    public final AppCompatActivity activity;
    public View rootView;
    public TabBarCalendarFragment calendarFragment;

    public TabBarCalendar(ViewGroup container, TabBarItem tabBarItem) {
        // The container's context must be an AppCompatActivity, because its fragment manager is
        // used to find the fragment and its lifecycle owns the observers.
        this.activity = (AppCompatActivity) container.getContext();
        this.tabBarItem = tabBarItem;

        inflateView(container);
        observeInvites();
    }

    public final void inflateView(ViewGroup container) {
        LayoutInflater.from(container.getContext()).inflate(R.layout.activity_tab_bar_calendar, container, true);
        rootView = container.findViewById(R.id.tab_bar_calendar_container);
    }

    public final void observeInvites() {
        // getHuntInvites and getEventInvites read the fragment's viewModel, which the fragment
        // assigns in its own onCreate, so the fragment must already be created when this runs.
        calendarFragment = (TabBarCalendarFragment)
                activity.getSupportFragmentManager()
                        .findFragmentById(R.id.calendar_fragment);

        calendarFragment.getHuntInvites().observe(activity, this::onHuntInvitesChanged);
        calendarFragment.getEventInvites().observe(activity, this::onEventInvitesChanged);
    }

    public final void onHuntInvitesChanged(List<HuntGroup> invites) {
        updateBadge();
    }

    public final void onEventInvitesChanged(List<CalendarEventInvitation> invites) {
        updateBadge();
    }

    // Shows the total number of hunt and event invites on the tab badge.
    public final void updateBadge() {
        // A LiveData with no value yet counts as an empty list. With 2 hunt invites and 1 event
        // invite the badge shows "3"; with none it is hidden, although its text is still set to
        // "0".
        List<HuntGroup> huntInvites = calendarFragment.getHuntInvites().getValue() != null ? calendarFragment.getHuntInvites().getValue() : new ArrayList<>();
        List<CalendarEventInvitation> eventInvites = calendarFragment.getEventInvites().getValue() != null ? calendarFragment.getEventInvites().getValue() : new ArrayList<>();

        int inviteCount = huntInvites.size() + eventInvites.size();
        tabBarItem.setBadgeVisible(inviteCount > 0);
        tabBarItem.setBadgeText(String.valueOf(inviteCount));
    }

    public void show() {
        rootView.setVisibility(View.VISIBLE);
    }

    public void hide() {
        rootView.setVisibility(View.GONE);
    }
}
