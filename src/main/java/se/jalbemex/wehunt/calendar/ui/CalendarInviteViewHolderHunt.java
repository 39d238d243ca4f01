/*
 * Invite row for a hunt group. bind shows the group's name and its start and end dates. Accept and
 * decline are handed to HuntHelper, and tapping the row opens CalendarDetailsActivity for the
 * group.
 */
package se.jalbemex.wehunt.calendar.ui;

import android.view.View;

import androidx.annotation.NonNull;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.HuntHelper;
import se.jalbemex.wehunt.huntdiary.CalendarDetailsActivity;

public class CalendarInviteViewHolderHunt extends CalendarInviteViewHolder
{
    public HuntGroup group;

    public CalendarInviteViewHolderHunt(@NonNull View itemView, AbstractWeHuntActivity activity){
        super(itemView, activity);
    }

    public void bind(HuntGroup group)
    {
        this.group = group;

        // The name is resolved with the application context rather than the row's activity.
        this.setTitle(this.group.getName(WeHuntApplication.getContext()));
        this.setDates(this.group.getStartDate(), this.group.getEndDate());
    }

    @Override
    public void onAccept(View v)
    {
        HuntHelper.acceptInvite(this.group, this.getActivity());
    }

    @Override
    public void onDecline(View v)
    {
        HuntHelper.declineInvite(this.group, this.getActivity());
    }

    @Override
    public void onShowInvite(View v)
    {
        // Opens the details for the group stored by the latest bind.
        CalendarDetailsActivity.startActivity(this.getActivity(), this.group);
    }
}
