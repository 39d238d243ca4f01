/*
 * Shows the invited users of a calendar event in a RecyclerView, one CalendarEventInviteViewHolder
 * row per invitation. The call observer and the call and chat visibility flags are stored on the
 * adapter and copied into each holder only when onCreateViewHolder makes it, so they must be set
 * before rows are first created; changing them later affects only holders created afterwards. The
 * remove observer is handed to the holder again on every bind, but whether the remove button shows
 * at all is decided once, at creation. setMembers swaps the whole list and redraws every row.
 */
package se.jalbemex.wehunt.calendar.ui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.core.util.Consumer;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;

public class CalendarEventInviteAdapter extends RecyclerView.Adapter<CalendarEventInviteViewHolder>
{
    public final Context context;
    /**
     * Held by reference from setMembers, not copied; the initial empty list yields zero rows.
     */
    public List<CalendarEventInvitation> members = new ArrayList<>();
    public OnRemoveObserver removeObserver;
    public Consumer<String> callObserver;
    public boolean callButtonVisible;
    public boolean chatButtonVisible;

    public interface OnRemoveObserver {
        void onRemoveMember(CalendarEventInvitation invitation);
    }

    public CalendarEventInviteAdapter(Context context){
        this.context = context;
    }

    /**
     * True only for the final row, for example position 2 of three members; the holder uses this
     * to hide its phone layout. For an empty list size()-1 is -1, which matches no real position.
     */
    public final boolean isLastPosition(int position)
    {
        return position == members.size()-1;
    }

    @Override
    public int getItemCount()
    {
        return members.size();
    }

    public void setCallButtonVisible(boolean callButtonVisible) {
        this.callButtonVisible = callButtonVisible;
    }

    public void setCallObserver(Consumer<String> callObserver) {
        this.callObserver = callObserver;
    }

    public void setChatButtonVisible(boolean chatButtonVisible) {
        this.chatButtonVisible = chatButtonVisible;
    }

    public void setMembers(List<CalendarEventInvitation> members)
    {
        this.members = members;
        // No diff is computed, so every visible row is rebound.
        notifyDataSetChanged();
    }

    public void setRemoveObserver(OnRemoveObserver removeObserver){
        this.removeObserver = removeObserver;
    }

    @Override
    public void onBindViewHolder(@NonNull CalendarEventInviteViewHolder holder, int position)
    {
        holder.bind(members.get(position), isLastPosition(position));
        // Reattached on each bind so a recycled holder always clicks through to the adapter's
        // current observer.
        holder.setRemoveObserver(removeObserver);
    }

    @NonNull
    @Override
    public CalendarEventInviteViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType)
    {
        View view = LayoutInflater
                .from(parent.getContext())
                .inflate(R.layout.layout_calendarevent_invite, parent, false);

        // The holder gets the adapter's context rather than the parent view's.
        CalendarEventInviteViewHolder calendarEventInviteViewHolder = new CalendarEventInviteViewHolder(view, context);
        calendarEventInviteViewHolder.setCallObserver(callObserver);
        calendarEventInviteViewHolder.setCallButtonVisible(callButtonVisible);
        calendarEventInviteViewHolder.setChatButtonVisible(chatButtonVisible);
        // The remove button shows only if an observer was already set when this holder was
        // created.
        calendarEventInviteViewHolder.setRemovable(removeObserver != null);
        return calendarEventInviteViewHolder;
    }
}
