/*
 * Feeds a RecyclerView with hunt report events. setEvents swaps the whole list and redraws it,
 * onCreateViewHolder inflates an item row and hands it the current location-click observer, and
 * onBindViewHolder passes the event at each position to the holder's bind. The observer is handed
 * out only when a holder is created, so it must be set before the list builds its rows.
 */
package se.jalbemex.wehunt.huntreports.ui;

import android.location.Location;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.huntreports.data.HuntReportEvent;

public class HuntReportEventAdapter extends RecyclerView.Adapter<HuntReportEventViewHolder> {

    public List<HuntReportEvent> events = new ArrayList<>();

    public Consumer<Location> locationClickedObserver;

    /**
     * Stores the caller's list by reference and redraws every row, so edits made to that list
     * later show only after another notify call.
     */
    public void setEvents(List<HuntReportEvent> events) {
        this.events = events;
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return events.size();
    }

    // Method to set the observer
    public void setOnLocationClickedObserver(Consumer<Location> observer) {
        this.locationClickedObserver = observer;
    }

    @Override
    public void onBindViewHolder(@NonNull HuntReportEventViewHolder holder, int position) {
        HuntReportEvent event = events.get(position);
        holder.bind(event);
    }

    @NonNull
    @Override
    public HuntReportEventViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.hunt_report_event_item, parent, false);
        HuntReportEventViewHolder holder = new HuntReportEventViewHolder(view);

        holder.setLocationClickedObserver(locationClickedObserver);

        return holder;
    }
}
