/*
 * Calendar list row for a calendar event. bind stores the event and looks up the signed-in user's
 * unanswered invitation to it. When such an invitation exists, the row offers Accept and Decline
 * buttons that hand it to CalendarHelper. Tapping the heading opens the event's details. bind must
 * run before update, because getTitle dereferences event.
 */
package se.jalbemex.wehunt.tabbar.calendar;

import android.view.View;

import androidx.annotation.NonNull;

import com.briririx.connect.datalayer.Entity;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.CalendarManager;
import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.calendar.ui.CalendarHelper;
import se.jalbemex.wehunt.calendar.ui.activites.CalendarEventDetailsActivity;

public class TabBarCalendarListViewHolderEvent extends TabBarCalendarListViewHolder {

	public CalendarEvent event;

	public CalendarEventInvitation invitation;

	public TabBarCalendarListViewHolderEvent(@NonNull View itemView, AbstractWeHuntActivity activity) {
		super(itemView, activity);
	}

	public final void acceptInvite() {
		CalendarHelper.acceptInvite(invitation, getActivity());
	}

	public final void declineInvite() {
		CalendarHelper.declineInvite(invitation, getActivity());
	}

	public void bind(CalendarEvent event) {

		// The query is narrowed to this event, the current user and invitations not yet answered.
		// It may yield no invitation, and the field is then left null.
		Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

		CalendarManager.SearchParams params = new CalendarManager.SearchParams();
		params.setEventId(event.getEntityId());
		params.setUserId(user.getEntityId());
		params.setHasAnswered(Boolean.FALSE);

		this.event = event;
		// The invitation is replaced on every bind, so a reused holder never keeps the previous
		// event's invitation.
		this.invitation = CalendarManager.getInstance().getInvitation(params);
	}

	@Override
	public List<Action> getActions() {

		List<Action> list = new ArrayList<>();

		// hasAnswered is checked again here, so the buttons disappear once the invitation object
		// reports an answer, even without a new lookup.
		if (invitation != null && !invitation.hasAnswered()) {
			list.add(new Action(getActivity().getString(R.string.acceptButtonTitle), this::acceptInvite));
			list.add(new Action(getActivity().getString(R.string.declineButtonTitle), this::declineInvite));
		}

		return list;
	}

	@Override
	public String getTitle() {
		return event.getTitle();
	}

	@Override
	public void onHeadingClicked(View v) {
		// Always opens event details. Accepting or declining is only possible through the action
		// buttons.
		CalendarEventDetailsActivity.startActivity(getActivity(), event);
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_calendar_event;
	}
}
