/*
 * Invite row for a calendar event. bind looks up the event through CalendarManager by the
 * invitation's parent id and shows its title and from/to dates. Accept and decline go through
 * CalendarHelper's confirmation flow, and tapping the row opens CalendarEventDetailsActivity for
 * that event.
 */
package se.jalbemex.wehunt.calendar.ui;

import android.view.View;

import androidx.annotation.NonNull;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.calendar.CalendarManager;
import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.calendar.ui.activites.CalendarEventDetailsActivity;

public class CalendarInviteViewHolderEvent extends CalendarInviteViewHolder
{
    public CalendarEventInvitation invitation;
    public CalendarEvent event;

    public CalendarInviteViewHolderEvent(@NonNull View itemView, AbstractWeHuntActivity activity)
    {
        super(itemView, activity);
    }

    public void bind(CalendarEventInvitation invitation)
    {
        this.invitation = invitation;
        // The invitation's parent id is the key for the event lookup; the result is kept so
        // onShowInvite opens the same event that bind displayed.
        this.event = CalendarManager.getInstance().getEvent(this.invitation.getParentId());

        this.setTitle(this.event.getTitle());
        this.setDates(this.event.getFrom(), this.event.getTo());
    }

    @Override
    public void onAccept(View v)
    {
        // Accepting only takes effect after the user confirms in CalendarHelper's dialog.
        CalendarHelper.acceptInvite(this.invitation, this.getActivity());
    }

    @Override
    public void onDecline(View v)
    {
        CalendarHelper.declineInvite(this.invitation, this.getActivity());
    }

    @Override
    public void onShowInvite(View v)
    {
        CalendarEventDetailsActivity.startActivity(this.getActivity(), this.event);
    }
}
