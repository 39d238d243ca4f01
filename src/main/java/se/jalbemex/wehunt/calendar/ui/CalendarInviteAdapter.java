/*
 * Lists pending invites of two kinds, hunt groups and calendar event invitations, in one
 * RecyclerView. Both source lists are flattened into items, hunts first and events after; each
 * setter replaces one source list, rebuilds items and redraws. The view type comes from each
 * item's class. Both types inflate the same layout but get different holder subclasses, and
 * onBindViewHolder casts item and holder according to that type.
 */
package se.jalbemex.wehunt.calendar.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.datahandling.HuntGroup;

public class CalendarInviteAdapter extends RecyclerView.Adapter<CalendarInviteViewHolder>
{
    public final AbstractWeHuntActivity activity;
    public static final int VIEW_TYPE_HUNT = 0;
    public static final int VIEW_TYPE_EVENT = 1;
    /**
     * Both lists are held by reference; rebuildItems copies their elements at call time, so later
     * edits to a passed list only show after a setter runs again.
     */
    public List<HuntGroup> huntInvites = new ArrayList<>();
    public List<CalendarEventInvitation> eventInvites = new ArrayList<>();

    /**
     * Flattened rows in display order; the only list getItemCount and bind read from.
     */
    public final List<Object> items = new ArrayList<>();

    public CalendarInviteAdapter(AbstractWeHuntActivity activity)
    {
        this.activity = activity;
    }

    /**
     * Two hunts and three events give five items: positions 0–1 are hunts and 2–4 are events.
     */
    public final void rebuildItems()
    {
        items.clear();
        items.addAll(this.huntInvites);
        items.addAll(this.eventInvites);
    }

    @Override
    public int getItemCount()
    {
        return items.size();
    }

    public int getItemViewType(int position)
    {
        Object item = items.get(position);
        if(item instanceof HuntGroup){
            return VIEW_TYPE_HUNT;
        }
        else if(item instanceof CalendarEventInvitation) {
            return VIEW_TYPE_EVENT;
        }
        // Any other class gives -1, which onCreateViewHolder handles the same way as an event.
        return -1;
    }

    public void setEventInvites(List<CalendarEventInvitation> eventInvites)
    {
        this.eventInvites = eventInvites;
        this.rebuildItems();
        this.notifyDataSetChanged();
    }

    public void setHuntInvites(List<HuntGroup> huntInvites)
    {
        this.huntInvites = huntInvites;
        this.rebuildItems();
        this.notifyDataSetChanged();
    }

    @Override
    public void onBindViewHolder(@NonNull CalendarInviteViewHolder holder, int position)
    {
        // Branches on the holder's own type so the casts match the subclass onCreateViewHolder
        // built for this view type.
        if(holder.getItemViewType() == VIEW_TYPE_HUNT){
            HuntGroup item = (HuntGroup)items.get(position);
            CalendarInviteViewHolderHunt viewHolderHunt = (CalendarInviteViewHolderHunt)holder;
            viewHolderHunt.bind(item);
        }
        else {
            // Event
            CalendarEventInvitation item = (CalendarEventInvitation)items.get(position);
            CalendarInviteViewHolderEvent viewHolderEvent = (CalendarInviteViewHolderEvent)holder;
            viewHolderEvent.bind(item);
        }
    }

    @NonNull
    @Override
    public CalendarInviteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_calendar_invite, parent, false);

        // Both kinds share one layout; only the holder class, and so the click behaviour, differs.
        if(viewType == VIEW_TYPE_HUNT) {
            return new CalendarInviteViewHolderHunt(view, this.activity);
        }
        return new CalendarInviteViewHolderEvent(view, this.activity);
    }
}
