/*
 * Calendar list row for a pending hunt-group invitation. It always offers Accept and Decline,
 * which pass the bound group to HuntHelper. The title is the group's name, and tapping the heading
 * opens the hunt editor. bind must run before update, since getTitle dereferences group.
 */
package se.jalbemex.wehunt.tabbar.calendar;

import android.view.View;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.HuntHelper;
import se.jalbemex.wehunt.handlehunt.EditHuntActivity;

public class TabBarCalendarListViewHolderHuntInvite extends TabBarCalendarListViewHolder {

	public HuntGroup group;

	public TabBarCalendarListViewHolderHuntInvite(@NonNull View itemView, AbstractWeHuntActivity activity) {
		super(itemView, activity);
	}

	private void acceptInvite() {
		HuntHelper.acceptInvite(group, getActivity());
	}

	private void declineInvite() {
		HuntHelper.declineInvite(group, getActivity());
	}

	public void bind(HuntGroup group) {
		this.group = group;
	}

	@Override
	public List<Action> getActions() {

		List<Action> list = new ArrayList<>();

		// Unlike the event row, nothing is checked here: both buttons appear for every bound
		// group.
		list.add(new Action(getActivity().getString(R.string.acceptButtonTitle), this::acceptInvite));
		list.add(new Action(getActivity().getString(R.string.declineButtonTitle), this::declineInvite));

		return list;
	}

	@Override
	public String getTitle() {
		return group.getName(WeHuntApplication.getContext());
	}

	@Override
	public void onHeadingClicked(View v) {
		EditHuntActivity.startActivity(getActivity(), group);
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_hunt;
	}
}
