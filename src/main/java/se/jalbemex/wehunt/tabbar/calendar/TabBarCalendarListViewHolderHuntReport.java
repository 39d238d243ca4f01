/*
 * Calendar list row for a hunt report and its hunt group, found through the report's hunt id. The
 * action buttons come from can* predicates that combine the group's state with whether the
 * signed-in user created the group or leads the hunt. The banner marks the group that
 * HuntDataManager holds as active. While the group exists and is unfinished, the title and heading
 * tap point to the hunt; otherwise they point to the report. Rejoining shows a progress dialog
 * that either rejoin callback dismisses.
 */
package se.jalbemex.wehunt.tabbar.calendar;

import android.view.View;

import androidx.annotation.NonNull;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.UIUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.HuntHelper;
import se.jalbemex.wehunt.handlehunt.EditHuntActivity;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportDetailsActivity;

public class TabBarCalendarListViewHolderHuntReport extends TabBarCalendarListViewHolder {

	public HuntReport report;

	public HuntGroup group;

	public TabBarCalendarListViewHolderHuntReport(@NonNull View itemView, AbstractWeHuntActivity activity) {
		super(itemView, activity);
	}

	/**
	 * Every can* predicate returns false when group is null. For example, an owner of a started,
	 * paused, unfinished hunt gets canPause false, canResume true and canFinish true, because
	 * Finish does not check paused.
	 */
	public final boolean canFinish() {
		return group != null && group.isStarted() && !group.isFinished() && isOwner();
	}

	public final boolean canLeave() {
		return group != null && group.isMember() && !group.isFinished() && !isOwner() && !group.hasLeft();
	}

	public final boolean canPause() {
		return group != null && group.isStarted() && !group.isPaused() && !group.isFinished() && isOwner();
	}

	public final boolean canRejoin() {
		return group != null && group.isMember() && !group.isFinished() && group.hasLeft();
	}

	/**
	 * Requires more than one member on the report. report is dereferenced here, so bind must have
	 * run.
	 */
	public final boolean canRequestReport() {
		return group != null && group.isStarted() && report.getMembers().size() > 1 && isOwner();
	}

	public final boolean canResume() {
		return group != null && group.isPaused() && isOwner();
	}

	public final boolean canStart() {
		return group != null && !group.isStarted() && isOwner();
	}

	/**
	 * Formats the date as day and full month name using the default locale. It falls back to the
	 * unset-date string when there is no report or no start date.
	 */
	public final String formatStartDate() {
		if (report != null && report.getStartsAt() != null) {
			return getActivity().getString(R.string.setDateFormatUsingTitleFormatString, new SimpleDateFormat("dd MMMM").format(report.getStartsAt()));
		}
		else {
			return getActivity().getString(R.string.huntUnsetDateTitle);
		}
	}

	/**
	 * Owner means the current user's entity id equals either the group's creator id or its
	 * hunt-leader id. With no signed-in user, the result is false.
	 */
	public final boolean isOwner() {

		Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();
		if (user == null) {
			return false;
		}

		boolean isCreator = group != null && group.getCreatedBy() != null && group.getCreatedBy().equals(user.getEntityId());
		boolean isHuntLeader = group != null && group.getHuntLeaderUserId() != null && group.getHuntLeaderUserId().equals(user.getEntityId());

		return isCreator || isHuntLeader;
	}

	/**
	 * Dismisses the dialog opened in rejoinHunt and then makes this group the active one. The
	 * success flag is not read.
	 */
	public final void onRejoinSuccess(HCEntity entity, boolean success) {
		getActivity().dismissProgressDialog();
		HuntDataManager.sharedInstance().setActiveGroup(group);
	}

	public void bind(HuntReport report) {
		this.report = report;
		// group is null when the report has no hunt id. Otherwise it is whatever the manager
		// returns for that id.
		this.group = report.getHuntId() != null ? HuntDataManager.sharedInstance().getHuntGroupWithId(this.report.getHuntId()) : null;
	}

	public final void onRejoinFailure(HCEntity entity, com.briririx.connect.errorhandling.Error error) {
		getActivity().dismissProgressDialog();
		UIUtils.showMessage(R.string.failedJoiningGroupAlertTitle, getActivity());
	}

	public final void finishHunt() {
		HuntHelper.finish(group, getActivity());
	}

	public final void leaveHunt() {
		HuntHelper.leave(group, getActivity());
	}

	public final void pauseHunt() {
		HuntHelper.pause(group, getActivity());
	}

	public final void rejoinHunt() {
		// The dialog must be shown before rejoin starts, because both onRejoinSuccess and
		// onRejoinFailure dismiss it.
		getActivity().startProgressDialog(null, getActivity().getString(R.string.loadingETCWaitTitle));
		group.rejoin(this::onRejoinSuccess, this::onRejoinFailure);
	}

	@Override
	public List<Action> getActions() {

		List<Action> list = new ArrayList<>();

		// The order of these checks sets the order of the buttons in the row.
		if (canSetActive()) {
			list.add(new Action(getActivity().getString(R.string.setHuntActiveTitle), this::setActiveHunt));
		}
		if (canStart()) {
			list.add(new Action(getActivity().getString(R.string.changeStateTitleStartHunt), this::startHunt));
		}
		if (canPause()) {
			list.add(new Action(getActivity().getString(R.string.changeStateTitlePauseHunt), this::pauseHunt));
		}
		if (canResume()) {
			list.add(new Action(getActivity().getString(R.string.changeStateTitleResumeHunt), this::resumeHunt));
		}
		if (canFinish()) {
			list.add(new Action(getActivity().getString(R.string.changeStateTitleFinishHunt), this::finishHunt));
		}
		if (canLeave()) {
			list.add(new Action(getActivity().getString(R.string.changeStateTitleLeaveHunt), this::leaveHunt));
		}
		if (canRejoin()) {
			list.add(new Action(getActivity().getString(R.string.changeStateTitleRejoinHunt), this::rejoinHunt));
		}
		if (canRequestReport()) {
			list.add(new Action(getActivity().getString(R.string.huntRequestSummaryTitle), this::requestReport));
		}
		return list;
	}

	@Override
	public String getBannerText() {

		// Compared by reference: the banner shows only when the manager holds this exact group
		// instance.
		if (group != null && HuntDataManager.sharedInstance().getActiveGroup() == group) {
			return getActivity().getString(R.string.huntActivityActiveHuntTitle);
		}

		return null;
	}

	@Override
	public String getTitle() {

		// The title falls through three sources: the group name while the hunt is unfinished, then
		// the report's custom title, then the formatted start date. The else path dereferences
		// report.
		if (group != null && !group.isFinished()) {
			return group.getName(WeHuntApplication.getContext());
		}
		else {
			if (report.getCustomTitle() != null) {
				return report.getCustomTitle();
			}
			else {
				return formatStartDate();
			}
		}
	}

	public final void requestReport() {
		HuntHelper.requestReport(report, getActivity());
	}

	public final void resumeHunt() {
		HuntHelper.resume(group, getActivity());
	}

	public final void setActiveHunt() {
		HuntDataManager.sharedInstance().setActiveGroup(group);
	}

	public final void startHunt() {
		HuntHelper.start(group, getActivity());
	}

	public final boolean canSetActive() {

		HCEntity activeGroup = HuntDataManager.sharedInstance().getActiveGroup();

		// The last condition, an id match with an active HuntGroup, hides the button once this
		// group has been made active.
		return group != null
		       && group.isMember()
		       && group.isStarted()
		       && !group.isFinished()
		       && !group.hasLeft()
		       && !(activeGroup instanceof HuntGroup && activeGroup.getEntityId().equals(group.getEntityId()));

	}

	@Override
	public void onHeadingClicked(View v) {
		// Unfinished hunts open the hunt editor. Finished hunts, or reports without a group, open
		// the report details.
		if (group != null &&  !group.isFinished()) {
			EditHuntActivity.startActivity(getActivity(), group);
		}
		else {
			HuntReportDetailsActivity.startActivity(getActivity(), report);
		}
	}

	@Override
	public int getIcon() {
		return R.drawable.ic_hunt;
	}
}
