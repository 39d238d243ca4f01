/*
 * Feeds one RecyclerView with the selected day's hunt reports, calendar events and hunt invites as
 * a single list. Each setter stores its list and rebuilds items in the fixed order reports,
 * events, invites, and the caller then notifies the adapter. The view type comes from each item's
 * class. onCreateViewHolder inflates one shared layout into the holder subclass for that type, and
 * onBindViewHolder casts the holder back to bind it.
 */
package se.jalbemex.wehunt.tabbar.calendar;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.huntreports.data.HuntReport;

public class TabBarCalendarListAdapter extends RecyclerView.Adapter<TabBarCalendarListViewHolder> {
    public static final int VIEW_TYPE_REPORT = 0;
    public static final int VIEW_TYPE_EVENT = 1;
    public static final int VIEW_TYPE_INVITE = 2;

    public final AbstractWeHuntActivity activity;

    public List<HuntReport> reports = new ArrayList<>();
    public List<CalendarEvent> events = new ArrayList<>();
    public List<HuntGroup> huntInvites = new ArrayList<>();

    /**
     * A flat list indexed by adapter position. With 2 reports, 1 event and 1 invite, positions 0
     * and 1 are the reports, 2 is the event and 3 is the invite.
     */
    public final List<Object> items = new ArrayList<>();

    private void refreshItems() {
        this.items.clear();
        this.items.addAll(this.reports);
        this.items.addAll(this.events);
        this.items.addAll(this.huntInvites);
    }

    public TabBarCalendarListAdapter(AbstractWeHuntActivity activity) {
        this.activity = activity;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // The checks run in the order report, event, hunt group, and an item of any other class
        // gives -1.
        Object item = this.items.get(position);

        if (item instanceof HuntReport) {
            return VIEW_TYPE_REPORT;
        } else if (item instanceof CalendarEvent) {
            return VIEW_TYPE_EVENT;
        } else if (item instanceof HuntGroup) {
            return VIEW_TYPE_INVITE;
        }

        return -1;
    }

    /**
     * The setters store the list by reference and do not notify. TabBarCalendarFragment.updateList
     * calls all three setters and then notifyDataSetChanged once.
     */
    public void setReports(List<HuntReport> reports) {
        this.reports = reports;
        this.refreshItems();
    }

    public void setEvents(List<CalendarEvent> events) {
        this.events = events;
        this.refreshItems();
    }

    public void setHuntInvites(List<HuntGroup> huntInvites) {
        this.huntInvites = huntInvites;
        this.refreshItems();
    }

    @Override
    public void onBindViewHolder(@NonNull TabBarCalendarListViewHolder holder, int position) {
        // The holder's own view type picks the cast, which matches the subclass onCreateViewHolder
        // built for that type.
        switch (holder.getItemViewType()) {
            case VIEW_TYPE_REPORT:
                HuntReport huntReport = (HuntReport) this.items.get(position);
                ((TabBarCalendarListViewHolderHuntReport) holder).bind(huntReport);
                break;
            case VIEW_TYPE_EVENT:
                CalendarEvent event = (CalendarEvent) this.items.get(position);
                ((TabBarCalendarListViewHolderEvent) holder).bind(event);
                break;
            case VIEW_TYPE_INVITE:
                HuntGroup invite = (HuntGroup) this.items.get(position);
                ((TabBarCalendarListViewHolderHuntInvite) holder).bind(invite);
                break;
        }

        // update runs after the type-specific bind for every holder kind, so each holder refreshes
        // with the item just bound.
        holder.update();
    }

    @NonNull
    @Override
    public TabBarCalendarListViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // All three holder kinds share one layout and receive the activity given to the adapter.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.tab_bar_calendar_list_view_holder, parent, false);

        switch (viewType) {
            case VIEW_TYPE_REPORT:
                return new TabBarCalendarListViewHolderHuntReport(view, activity);
            case VIEW_TYPE_EVENT:
                return new TabBarCalendarListViewHolderEvent(view, activity);
            case VIEW_TYPE_INVITE:
                return new TabBarCalendarListViewHolderHuntInvite(view, activity);
            default:
                return null;
        }
    }
}
