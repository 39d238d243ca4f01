/*
 * Builds the hunt calendar screen and runs the hunt actions started from it. createCalendarLayout
 * fills four sections of the supplied view (started, invited, upcoming, ended) with one inflated
 * item per hunt group, optionally filtered to one hunt area. Each item's buttons lead to a tap
 * handler, usually a confirmation dialog, then a *Confirmed method that saves a changed HuntGroup
 * or calls leave, rejoin or answer-invite. The save or call reports back to a success or failure
 * callback. A progress dialog is opened on the activity before each result arrives and is closed
 * in whichever callback runs, and success callbacks for start, pause, resume and finish also save
 * a "SYSTEM" Message to the hunt's group.
 */
package se.jalbemex.wehunt.huntdiary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briririx.connect.datalayer.Entity;
import com.briririx.connect.datalayer.messages.Message;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.utils.UIUtils;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSNotificationCenter;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.RemoteNotificationHandler;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.handlehunt.EditHuntActivity;
import se.jalbemex.wehunt.utils.DateUtils;

/**
 * Holds the screen's context, activity and root view, so every dialog, Intent and progress dialog
 * it creates is tied to that one activity.
 */
public class HuntCalendarHelper {

	/**
	 * The group passed at construction; methods that take their own group parameter use that
	 * parameter, not this field.
	 */
	public final HCGroup group;
	public final View view;
	public final Context context;
	public final LayoutInflater inflater;
	/**
	 * Used to start activities, show and dismiss progress dialogs, and, when it is a
	 * CalendarActivity, to set RESULT_OK and finish.
	 */
	public final AbstractWeHuntActivity activity;
	
	public HuntCalendarHelper(HCGroup group, Context context, AbstractWeHuntActivity activity, View view)
	{
		this.group = group;
		this.view = view;
		this.context = context;
		this.activity = activity;
		
		this.inflater = LayoutInflater.from(context);
	}
	
	public final HCGroup getActiveHuntGroup()
	{
		// Get active hunt group
		return HuntDataManager.sharedInstance().getActiveGroup();
	}
	
	// Layout helpers
	public final void startNewHuntActivity(Activity a)
	{
		// Opens EditHuntActivity with no extras, unlike startEditActivityForGroup and
		// manageHuntGroup, which each pass an id.
		Intent intent = new Intent(a, EditHuntActivity.class);	
		a.startActivity(intent);
	}

	public final void startEditActivityForGroup(HCGroup group, Activity a)
	{
		// Launch edit activity
		Intent intent = new Intent(a, EditHuntActivity.class);	
		// The hunt area group's id goes under "huntarea_group_id", while manageHuntGroup sends a
		// hunt group's id under "hunt_group_id", so the two keys carry different kinds of id.
		intent.putExtra("huntarea_group_id", group.getEntityId());
		
		a.startActivity(intent);
	}
	
	/**
	 * Shows only a title and two buttons: confirm runs onPauseConfirmed and then
	 * pauseHuntConfirmed, and cancel just closes the dialog.
	 */
	public final void showPauseDialog(final HuntGroup huntGroup)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		dialogBuilder.setTitle(context.getResources().getString(R.string.hunt_pause_message));
		dialogBuilder.setPositiveButton(R.string.hunt_pause_confirm, (dialog, id) -> onPauseConfirmed(huntGroup, dialog, id));
		dialogBuilder.setNegativeButton(R.string.hunt_pause_cancel, (dialog, id) -> dialog.cancel());

		// create an alert dialog
		Dialog ad = dialogBuilder.create();

		// show() throws BadTokenException when the context's window can no longer host a dialog,
		// for example after the activity has gone; the dialog is then dropped without any other
		// action.
		try {
			ad.show();
		} catch (WindowManager.BadTokenException e) {
			return;
		}
	}

	/**
	 * Same pattern as showPauseDialog, but confirming leads to resumeHuntConfirmed.
	 */
	public final void showResumeDialog(final HuntGroup huntGroup)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		dialogBuilder.setTitle(context.getResources().getString(R.string.hunt_resume_message));
		dialogBuilder.setPositiveButton(R.string.hunt_resume_confirm, (dialog, id) -> onResumeConfirmed(huntGroup, dialog, id));
		dialogBuilder.setNegativeButton(R.string.hunt_resume_cancel, (dialog, id) -> dialog.cancel());

		// create an alert dialog
		Dialog ad = dialogBuilder.create();

		try {
			ad.show();
		} catch (WindowManager.BadTokenException e) {
			return;
		}
	}

	/**
	 * Same pattern as showPauseDialog, but confirming leads to startHuntConfirmed.
	 */
	public final void showStartDialog(final HuntGroup huntGroup)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		dialogBuilder.setTitle(context.getResources().getString(R.string.hunt_start_message));
		dialogBuilder.setPositiveButton(R.string.hunt_start_confirm, (dialog, id) -> onStartConfirmed(huntGroup, dialog, id));
		dialogBuilder.setNegativeButton(R.string.hunt_start_cancel, (dialog, id) -> dialog.cancel());

		// create an alert dialog
		Dialog ad = dialogBuilder.create();

		try {
			ad.show();
		} catch (WindowManager.BadTokenException e) {
			return;
		}
	}

	/**
	 * Same pattern as showPauseDialog, but confirming leads to finishHuntConfirmed.
	 */
	public final void showFinishDialog(final HuntGroup huntGroup)
	{
		AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

		dialogBuilder.setTitle(context.getResources().getString(R.string.hunt_finish_message));
		dialogBuilder.setPositiveButton(R.string.hunt_finish_confirm, (dialog, id) -> onFinishConfirmed(huntGroup, dialog, id));
		dialogBuilder.setNegativeButton(R.string.hunt_finish_cancel, (dialog, id) -> dialog.cancel());

		// create an alert dialog
		Dialog ad = dialogBuilder.create();

		try {
			ad.show();
		} catch (WindowManager.BadTokenException e) {
			return;
		}
	}

	/**
	 * The on*Confirmed methods match the dialog button listener's arguments and ignore dialog and
	 * id, only forwarding to the action method.
	 */
	public final void onInviteAcceptedConfirmed(HuntGroup huntGroup, DialogInterface dialog, int id)
	{
		sendAnswerToInvite(huntGroup, true);
	}

	public final void onInviteDeclinedConfirmed(HuntGroup huntGroup, DialogInterface dialog, int id)
	{
		sendAnswerToInvite(huntGroup, false);
	}

	public final void onEditExistingConfirmed(HCGroup group, Activity a, DialogInterface dialog, int id)
	{
		startEditActivityForGroup(group, a);
	}

	public final void onFinishConfirmed(HuntGroup huntGroup, DialogInterface dialog, int id)
	{
		finishHuntConfirmed(huntGroup);
	}

	public final void onLeaveConfirmed(HuntGroup huntGroup, DialogInterface dialog, int id)
	{
		leaveHuntConfirmed(huntGroup);
	}

	public final void onPauseConfirmed(HuntGroup huntGroup, DialogInterface dialog, int id)
	{
		pauseHuntConfirmed(huntGroup);
	}

	public final void onResumeConfirmed(HuntGroup huntGroup, DialogInterface dialog, int id)
	{
		resumeHuntConfirmed(huntGroup);
	}

	public final void onStartConfirmed(HuntGroup huntGroup, DialogInterface dialog, int id)
	{
		startHuntConfirmed(huntGroup);
	}

	/**
	 * The on*Tapped methods match a view click listener's arguments and ignore the view, only
	 * forwarding to the dialog or action for that button.
	 */
	public final void onStartTapped(HuntGroup huntGroup, View v)
	{
		showStartDialog(huntGroup);
	}

	public final void onInfoTapped(HuntGroup huntGroup, View v)
	{
		showHuntInfo(huntGroup);
	}

	/**
	 * Does nothing when the hunt's area group is not known locally; otherwise it schedules the
	 * zoom and, from a CalendarActivity, closes the calendar.
	 */
	public final void zoomToHunt(final HuntGroup huntGroup, View v)
	{
		HuntAreaGroup huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntGroup.getHuntAreaGroupId());
		if (huntAreaGroup != null) {
			// Waits 500 ms before setting the active group and posting "ZoomToHuntArea" with the
			// area group. This runs after finish() below has already been requested, so observers
			// of that notification receive it once the calendar is closing.
			new Handler().postDelayed(new Runnable() {
				@Override
				public void run() {
					HuntDataManager.sharedInstance().setActiveGroup(huntGroup);
					NSNotificationCenter.defaultCenter().postNotification("ZoomToHuntArea", huntAreaGroup);

				}
			}, 500);
			// Only a CalendarActivity is finished with RESULT_OK; from any other activity the zoom
			// is still posted but the screen stays.
			if (activity instanceof CalendarActivity) {
				activity.setResult(Activity.RESULT_OK);
				activity.finish();
			}
		}
	}

	public final void onPauseTapped(HuntGroup huntGroup, View v)
	{
		showPauseDialog(huntGroup);
	}

	public final void onFinishTapped(HuntGroup huntGroup, View v)
	{
		showFinishDialog(huntGroup);
	}

	public final void onLeaveTapped(HuntGroup huntGroup, View v)
	{
		leaveButtonPressed(huntGroup);
	}

	public final void onRejoinTapped(HuntGroup huntGroup, View v)
	{
		rejoinButtonPressed(huntGroup);
	}

	/**
	 * setCancelable(false) stops back presses and outside taps from closing the dialog, so it ends
	 * only through one of its two buttons.
	 */
	public void acceptInvite(final HuntGroup huntGroup)
	{
		// Are you sure?
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.hunt_invite_accept_message)
				.setCancelable(false)
				.setPositiveButton(R.string.hunt_invite_accept_confirm, (dialog, id) -> onInviteAcceptedConfirmed(huntGroup, dialog, id))
				.setNegativeButton(R.string.hunt_invite_accept_cancel, (dialog, id) -> dialog.cancel());
		try {
			AlertDialog alert = builder.create();
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			return;
		}
	}

	/**
	 * Mirrors acceptInvite; confirming sends the answer with accept set to false.
	 */
	public void declineInvite(final HuntGroup huntGroup)
	{
		// Are you sure?
		AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(R.string.hunt_invite_decline_message)
				.setCancelable(false)
				.setPositiveButton(R.string.hunt_invite_decline_confirm, (dialog, id) -> onInviteDeclinedConfirmed(huntGroup, dialog, id))
				.setNegativeButton(R.string.hunt_invite_decline_cancel, (dialog, id) -> dialog.cancel());
		try {
			AlertDialog alert = builder.create();
			alert.show();
		} catch (WindowManager.BadTokenException e) {
			return;
		}
	}

	public final void onResumeTapped(HuntGroup huntGroup, View v)
	{
		showResumeDialog(huntGroup);
	}

	public final void onAcceptTapped(HuntGroup huntGroup, View v)
	{
		acceptInvite(huntGroup);
	}

	public final void onDeclineInviteTapped(HuntGroup huntGroup, View v)
	{
		declineInvite(huntGroup);
	}

	public final void onManageTapped(HuntGroup huntGroup, View v)
	{
		manageHuntGroup(huntGroup);
	}

	/**
	 * Rebuilds every section from HuntDataManager's current lists, so it can be called again to
	 * refresh. A null group shows all hunts and each item's name; a non-null group limits items to
	 * one hunt area and hides the names.
	 */
	public void createCalendarLayout(HCGroup group) {

		Entity user = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser();

		// Get an empty calendar view
        LinearLayout startedLayout = (LinearLayout) view.findViewById(R.id.calendar_started_section);
        LinearLayout invitedLayout = (LinearLayout) view.findViewById(R.id.calendar_invited_section);
        LinearLayout upcomingLayout = (LinearLayout) view.findViewById(R.id.calendar_upcoming_section);
        LinearLayout endedLayout = (LinearLayout) view.findViewById(R.id.calendar_ended_section);

        // Set hidden
        startedLayout.setVisibility(View.GONE);
		// Each section stays hidden unless at least one item is placed in it below, so empty
		// sections never show a header.
		invitedLayout.setVisibility(View.GONE);
        upcomingLayout.setVisibility(View.GONE);
        endedLayout.setVisibility(View.GONE);

        // Get item layouts
        LinearLayout startedHuntGroupLayout = (LinearLayout) view.findViewById(R.id.calendar_started_items);
		LinearLayout invitedHuntGroupLayout = (LinearLayout) view.findViewById(R.id.calendar_invited_items);
        LinearLayout upcomingHuntGroupLayout = (LinearLayout) view.findViewById(R.id.calendar_upcoming_items);
        LinearLayout endedHuntGroupLayout = (LinearLayout) view.findViewById(R.id.calendar_ended_items);

        // Remove existing hunt groups in the view
        startedHuntGroupLayout.removeAllViews();
		// Clearing first keeps a repeated call from adding a second copy of each item.
		invitedHuntGroupLayout.removeAllViews();
        upcomingHuntGroupLayout.removeAllViews();
        endedHuntGroupLayout.removeAllViews();

        // Only show hunts in the given group's hunt area, if any
		String huntAreaGroupId = null;
		// A HuntGroup filters by the area it belongs to; any other group is taken as the area
		// itself. For example, a hunt in area "A7" and the area group "A7" both give
		// huntAreaGroupId "A7".
		if (group != null) {
			if (group instanceof HuntGroup) {
				huntAreaGroupId = ((HuntGroup) group).getHuntAreaGroupId();
			} else {
				huntAreaGroupId = group.getEntityId();
			}
		}

		// Used only to tell the user's own hunts, which contains() finds, from invites, which it
		// does not.
		List<HuntGroup> myGroups = HuntDataManager.sharedInstance().getMyHuntGroups();

		List<HuntGroup> combinedGroups = HuntDataManager.sharedInstance().getMyHuntGroups();
		// Sorted by HuntGroup's own ordering; invites are appended after this sort and keep their
		// date order.
		Collections.sort(combinedGroups);

		// Add invites, latest start date first
		List<HuntGroup> inviteGroups = HuntDataManager.sharedInstance().getHuntGroupInvites();
		// Later start dates sort first. Equal dates compare as equal and keep their order.
		Collections.sort(inviteGroups, (first, second) -> second.getStartDate().compareTo(first.getStartDate()));
		// Invites come after the user's own hunts, so they are always visited last.
		for (HuntGroup huntGroup : inviteGroups) {
			combinedGroups.add(huntGroup);
		}

		for (HuntGroup huntGroup : combinedGroups)
		{
			// With huntAreaGroupId "A7", a hunt whose area id is "B2" is skipped, while one with
			// "A7" gets an item.
			if (huntAreaGroupId != null && !huntGroup.getHuntAreaGroupId().equals(huntAreaGroupId)) {
				continue;
			}

            // Inflate item layout
            LinearLayout item = (LinearLayout) LayoutInflater.from(context).inflate(R.layout.tab_bar_calendar_item, null);

            // Add the item
            Button startButton = (Button)item.findViewById(R.id.calendar_item_start_button);
			Button resumeButton = (Button)item.findViewById(R.id.calendar_item_resume_button);
			Button pauseButton = (Button)item.findViewById(R.id.calendar_item_pause_button);
			Button finishButton = (Button)item.findViewById(R.id.calendar_item_finish_button);
			Button leaveButton = (Button)item.findViewById(R.id.calendar_item_leave_button);
			Button rejoinButton = (Button)item.findViewById(R.id.calendar_item_rejoin_button);
			Button acceptButton = (Button)item.findViewById(R.id.calendar_item_accept_button);
			Button manageButton = (Button)item.findViewById(R.id.calendar_item_manage_button);
			ImageView info_icon = (ImageView)item.findViewById(R.id.calendar_item_info_icon);
			Button declineButton = (Button)item.findViewById(R.id.calendar_item_decline_button);
			// Every button starts hidden, and the branches below show only the ones that fit this
			// hunt's state and the user's role. The info icon is never hidden here.
			startButton.setVisibility(View.GONE);
            resumeButton.setVisibility(View.GONE);
            pauseButton.setVisibility(View.GONE);
            finishButton.setVisibility(View.GONE);
            leaveButton.setVisibility(View.GONE);
            rejoinButton.setVisibility(View.GONE);
            acceptButton.setVisibility(View.GONE);
            declineButton.setVisibility(View.GONE);
            manageButton.setVisibility(View.GONE);

            // Each listener is bound by what it runs: startButton asks to start, pauseButton asks
            // to pause, finishButton asks to finish, leaveButton leaves, rejoinButton rejoins,
            // resumeButton asks to resume, acceptButton accepts the invite, declineButton declines
            // it, and manageButton opens the manage screen.
            startButton.setOnClickListener(v -> onStartTapped(huntGroup, v));
            pauseButton.setOnClickListener(v -> onPauseTapped(huntGroup, v));
			finishButton.setOnClickListener(v -> onFinishTapped(huntGroup, v));
			leaveButton.setOnClickListener(v -> onLeaveTapped(huntGroup, v));
			rejoinButton.setOnClickListener(v -> onRejoinTapped(huntGroup, v));
			resumeButton.setOnClickListener(v -> onResumeTapped(huntGroup, v));
			acceptButton.setOnClickListener(v -> onAcceptTapped(huntGroup, v));
			declineButton.setOnClickListener(v -> onDeclineInviteTapped(huntGroup, v));
			manageButton.setOnClickListener(v -> onManageTapped(huntGroup, v));
			info_icon.setClickable(true);
            info_icon.setOnClickListener(v -> onInfoTapped(huntGroup, v));

			LinearLayout huntGroupLayoutToAddItemTo = null;
            boolean atStart = false;
			// Section order of checks: finished first, then started, else upcoming. So a hunt that
			// is both started and finished goes to ended and gets no action buttons.
			if (myGroups.contains(huntGroup)) {
				if (huntGroup.isFinished()) {
					huntGroupLayoutToAddItemTo = endedHuntGroupLayout;
					endedLayout.setVisibility(View.VISIBLE);
				} else if (huntGroup.isStarted()) {
					huntGroupLayoutToAddItemTo = startedHuntGroupLayout;
					startedLayout.setVisibility(View.VISIBLE);
					// For the creator, a paused hunt shows resumeButton, otherwise pauseButton;
					// finishButton and manageButton are always shown. Other members see rejoinButton
					// once they have left, otherwise leaveButton.
					if (huntGroup.getCreatedBy().equals(user.getEntityId())) {
						if (huntGroup.isPaused()) {
							resumeButton.setVisibility(View.VISIBLE);
						} else {
							pauseButton.setVisibility(View.VISIBLE);
						}
						finishButton.setVisibility(View.VISIBLE);
                        manageButton.setVisibility(View.VISIBLE);
					} else {
						if (huntGroup.hasLeft()) {
							rejoinButton.setVisibility(View.VISIBLE);
						} else {
							leaveButton.setVisibility(View.VISIBLE);
						}
					}
				} else {
					huntGroupLayoutToAddItemTo = upcomingHuntGroupLayout;
					upcomingLayout.setVisibility(View.VISIBLE);
					// On an upcoming hunt, the creator can start or manage it; other members can
					// leave or rejoin, the same as for a started hunt.
					if (huntGroup.getCreatedBy().equals(user.getEntityId())) {
						startButton.setVisibility(View.VISIBLE);
                        manageButton.setVisibility(View.VISIBLE);
					} else {
						if (huntGroup.hasLeft()) {
							rejoinButton.setVisibility(View.VISIBLE);
						} else {
							leaveButton.setVisibility(View.VISIBLE);
						}
					}
					// Marks upcoming items to be inserted at the top of their section instead of
					// appended.
					atStart = true;
				}
			} else {
				// A group not in myGroups came from the invite list, so it only gets accept and
				// decline.
				huntGroupLayoutToAddItemTo = invitedHuntGroupLayout;
				invitedLayout.setVisibility(View.VISIBLE);
				acceptButton.setVisibility(View.VISIBLE);
				declineButton.setVisibility(View.VISIBLE);
			}

			TextView weekDay = (TextView)item.findViewById(R.id.calendar_item_weekday);
			TextView day = (TextView)item.findViewById(R.id.calendar_item_day);
			TextView month = (TextView)item.findViewById(R.id.calendar_item_month);
			TextView time = (TextView)item.findViewById(R.id.calendar_item_time);
			TextView groupName = (TextView)item.findViewById(R.id.calendar_item_group_name);

			// Add the values
			weekDay.setText(DateUtils.getWeekDayDateFormat().format(huntGroup.getStartDate()));
			day.setText(DateUtils.getDayInMonthFormat().format(huntGroup.getStartDate()));
			month.setText(DateUtils.getMonthFormat().format(huntGroup.getStartDate()));
			time.setText(DateUtils.getOnlyTimeDateFormat().format(huntGroup.getStartDate())
					+ " - "
					+ DateUtils.getDayAndWrittenMonthAndYearAndTime().format(huntGroup.getEndDate()));

			// Inside one area the name would repeat on every item, so it is shown only in the
			// unfiltered list.
			if (group != null) {
				groupName.setVisibility(View.GONE);
			} else {
				groupName.setText(huntGroup.getName(activity));
				groupName.setVisibility(View.VISIBLE);
			}

            ImageView imageView = (ImageView) item.findViewById(R.id.calendar_item_image);

            // Only hunts that are not finished get the image shown and a click that zooms to the
            // hunt; ended items have no item click.
            if (!huntGroup.isFinished())
            {
				imageView.setVisibility(View.VISIBLE);
                item.setClickable(true);
                item.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        zoomToHunt(huntGroup, v);
                    }
                });
            }

			// Inserting at index 0 reverses the visit order. If upcoming hunts U1, U2, U3 are
			// visited in that order, the section shows U3, U2, U1, while the started, ended and
			// invited sections keep the visit order.
			if (atStart) {
				huntGroupLayoutToAddItemTo.addView(item, 0);
			} else {
				huntGroupLayoutToAddItemTo.addView(item);
			}
        }
	}

	// Actions
	public void createNewHunt(final HCGroup group, final Activity a)
	{
		// With no activity nothing happens, since the result handler needs it to start screens or
		// build a dialog.
		if (a != null) {
			// The subscription lookup is asynchronous, and handleSubscriptionChecked continues
			// once it reports.
			SubscriptionManager.instance().getCurrentSubscription(subscription -> handleSubscriptionChecked(group, a, subscription));
		}
	}

	public void showHuntInfo(final HuntGroup huntGroup)
	{
		// Passes only the hunt's id under "huntGroupId", so the details screen must look the hunt
		// up itself.
		Intent intent = new Intent(activity, CalendarDetailsActivity.class);
		intent.putExtra("huntGroupId", huntGroup.getEntityId());
		activity.startActivity(intent);
	}

	public void manageHuntGroup(final HuntGroup huntGroup)
	{
		Intent intent = new Intent(activity, EditHuntActivity.class);
		intent.putExtra("hunt_group_id", huntGroup.getEntityId());
		activity.startActivity(intent);
	}


	public void startHuntConfirmed(final HuntGroup group)
	{
		// The flag is set on a second HuntGroup built from group's JSON data plus copyDataFrom,
		// and that object is saved. The callbacks still get the original group, which is used only
		// for its id.
		HuntGroup editGroup = new HuntGroup(group.getJSONData());
		editGroup.copyDataFrom(group);

		editGroup.setStarted(true);
		// Background start, high network priority and overwrite are allowed. Success goes to
		// startSucceeded, which sends the "started" message, and failure to startFailed.
		editGroup.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
						HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
						HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE),
				(entity, success) -> startSucceeded(group, entity, success),
				this::startFailed);

		// Show progressdialog
		activity.startProgressDialog(null, context.getString(R.string.hunt_starting));
	}

	/**
	 * Same save pattern as startHuntConfirmed with the finished flag; success posts the "ended"
	 * message.
	 */
	public void finishHuntConfirmed(HuntGroup group)
	{
		HuntGroup editGroup = new HuntGroup(group.getJSONData());
		editGroup.copyDataFrom(group);

		editGroup.setFinished(true);
		editGroup.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
						HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
						HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE),
				(entity, success) -> notifyHuntFinished(group, entity, success),
				this::showFinishError);

		// Show progressdialog
		activity.startProgressDialog(null, context.getString(R.string.hunt_finishing));
	}

	public void leaveHuntConfirmed(HuntGroup group)
	{
		// Unlike the other actions, the progress text is passed as the first argument and the
		// second is null.
		activity.startProgressDialog(context.getResources().getString(R.string.hunt_leaving), null);
		group.leave(this::leaveSucceeded, this::leaveFailed);
	}

	/**
	 * If the hunt's area group is known, the user confirms first through a message naming that
	 * area. If it is not known, the hunt is left at once with no dialog.
	 */
	public void leaveButtonPressed(final HuntGroup huntGroup)
	{
		// Get the hunt area group
		HCGroup group = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntGroup.getHuntAreaGroupId());
		if (group != null) {

			AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);

			dialogBuilder.setTitle(R.string.hunt_leave);
			dialogBuilder.setMessage(activity.getResources().getString(R.string.hunt_leave_message, group.getName(activity)));
			dialogBuilder.setPositiveButton(R.string.hunt_leave, (dialog, id) -> onLeaveConfirmed(huntGroup, dialog, id));
			dialogBuilder.setNegativeButton(R.string.dialog_cancel, (dialog, id) -> dialog.cancel());

			// create an alert dialog
			Dialog ad = dialogBuilder.create();

			try {
				ad.show();
			} catch (WindowManager.BadTokenException e) {
				return;
			}
		} else {
			leaveHuntConfirmed(huntGroup);
		}
	}

	public void rejoinButtonPressed(HuntGroup huntGroup)
	{
		activity.startProgressDialog(null, activity.getString(R.string.please_wait));
		// The success callback needs the hunt group, so it is wrapped in a lambda, while failure
		// goes straight to rejoinFailed.
		huntGroup.rejoin((entity, success) -> rejoinSucceeded(huntGroup, entity, success), this::rejoinFailed);
	}

	public void sendAnswerToInvite(HuntGroup huntGroup, boolean accept)
	{
		activity.startProgressDialog(null, activity.getString(R.string.hunt_invite_answering));
		// Overwrite is not among these options, and a single callback handles both outcomes, with
		// a non-null error meaning failure.
		huntGroup.answerInviteWithAccept(accept, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), this::showAnswerInviteResult);
	}

	public void pauseHuntConfirmed(final HuntGroup group)
	{
		HuntGroup editGroup = new HuntGroup(group.getJSONData());
		editGroup.copyDataFrom(group);

		// Same save pattern as startHuntConfirmed with paused set to true; success posts the
		// "paused" message.
		editGroup.setPaused(true);
		editGroup.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
						HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
						HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE),
				(entity, success) -> pauseSucceeded(group, entity, success),
				this::pauseFailed);

		// Show progressdialog
		activity.startProgressDialog(null, activity.getString(R.string.hunt_pausing));
	}

	public final void resumeHuntConfirmed(final HuntGroup group)
	{
		HuntGroup editGroup = new HuntGroup(group.getJSONData());
		editGroup.copyDataFrom(group);

		// Resuming saves paused as false, and its success callback is acceptSaved, which posts the
		// "resumed" message.
		editGroup.setPaused(false);
		editGroup.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
						HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
						HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE),
				(entity, success) -> acceptSaved(group, entity, success),
				this::resumeFailed);

		// Show progressdialog
		activity.startProgressDialog(null, context.getString(R.string.hunt_resuming));
	}

	// Callbacks
	public final void startSucceeded(HuntGroup group, HCEntity entity, boolean success)
	{
		// Closes the progress dialog opened by startHuntConfirmed, then tells the hunt's members
		// through a saved message.
		activity.dismissProgressDialog();

		// Add notification
		Message message = new Message();
		// The message is addressed to the hunt's group. Its payload is a hunt-state-changed
		// notification for the same id, it is typed "SYSTEM", and only the text differs among
		// start, pause, resume and finish.
		message.addGroupId(group.getEntityId());
		message.setPayload(new RemoteNotificationHandler.HuntStateChangedNotification(group.getEntityId()).getPayload());
		message.setMessageText(context.getResources().getString(R.string.hunt_message_started));
		message.setMessageType("SYSTEM");
		message.save();
	}

	/**
	 * Every save failure here shows the same network error text, whatever the error holds.
	 */
	public final void startFailed(HCEntity entity, com.briririx.connect.errorhandling.Error error)
	{
		activity.dismissProgressDialog();
		UIUtils.showMessage(R.string.error_network, context);
	}

	public final void notifyHuntFinished(HuntGroup group, HCEntity entity, boolean success)
	{
		activity.dismissProgressDialog();

		// Add notification
		Message message = new Message();
		message.addGroupId(group.getEntityId());
		message.setPayload(new RemoteNotificationHandler.HuntStateChangedNotification(group.getEntityId()).getPayload());
		message.setMessageText(context.getResources().getString(R.string.hunt_message_ended));
		message.setMessageType("SYSTEM");
		message.save();
	}

	public final void showFinishError(HCEntity entity, com.briririx.connect.errorhandling.Error error)
	{
		activity.dismissProgressDialog();
		UIUtils.showMessage(R.string.error_network, context);
	}

	/**
	 * Leaving only shows a confirmation and does not rebuild the calendar.
	 */
	public final void leaveSucceeded(HCEntity entity, boolean success)
	{
		activity.dismissProgressDialog();

		UIUtils.showMessage(R.string.hunt_left, activity);
	}

	public final void leaveFailed(HCEntity entity, com.briririx.connect.errorhandling.Error error)
	{
		activity.dismissProgressDialog();

		UIUtils.showMessage(R.string.error_network, activity);
	}

	/**
	 * Outside a CalendarActivity only the progress dialog closes. Inside one, the rejoined hunt
	 * becomes the active group and the calendar finishes with RESULT_OK.
	 */
	public final void rejoinSucceeded(final HuntGroup huntGroup, HCEntity entity, boolean success)
	{
		activity.dismissProgressDialog();

		if (activity instanceof CalendarActivity) {
			HuntDataManager.sharedInstance().setActiveGroup(huntGroup);

			activity.setResult(Activity.RESULT_OK);
			activity.finish();
		}
	}

	public final void rejoinFailed(HCEntity entity, com.briririx.connect.errorhandling.Error error)
	{
		activity.dismissProgressDialog();
		UIUtils.showMessage(R.string.error_network, activity);
	}

	public final void resumeFailed(HCEntity entity, com.briririx.connect.errorhandling.Error error)
	{
		activity.dismissProgressDialog();
		UIUtils.showMessage(R.string.error_network, context);
	}

	/**
	 * Success callback for resumeHuntConfirmed, not for accepting an invite, whose result goes to
	 * showAnswerInviteResult.
	 */
	public final void acceptSaved(HuntGroup group, HCEntity entity, boolean success)
	{
		activity.dismissProgressDialog();

		// Add notification
		Message message = new Message();
		message.addGroupId(group.getEntityId());
		message.setPayload(new RemoteNotificationHandler.HuntStateChangedNotification(group.getEntityId()).getPayload());
		message.setMessageText(context.getResources().getString(R.string.hunt_message_resumed));
		message.setMessageType("SYSTEM");
		message.save();
	}

	public final void pauseFailed(HCEntity entity, com.briririx.connect.errorhandling.Error error)
	{
		activity.dismissProgressDialog();
		UIUtils.showMessage(R.string.error_network, context);
	}


	public final void pauseSucceeded(HuntGroup group, HCEntity entity, boolean success)
	{
		activity.dismissProgressDialog();

		// Add notification
		Message message = new Message();
		message.addGroupId(group.getEntityId());
		message.setPayload(new RemoteNotificationHandler.HuntStateChangedNotification(group.getEntityId()).getPayload());
		message.setMessageText(context.getResources().getString(R.string.hunt_message_paused));
		message.setMessageType("SYSTEM");
		message.save();
	}

	/**
	 * Checks the createHunt feature through SubscriptionManager.hasFeature. Without it, the
	 * purchase screen opens. With no group, a blank new hunt opens. With an area group, the user
	 * is warned first if a hunt has already started there.
	 */
	public final void handleSubscriptionChecked(HCGroup group, Activity a, Subscription arg)
	{
		if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.createHunt)) {
			if (group == null) {
				startNewHuntActivity(a);
			} else {
				HuntGroup huntGroup = null;
				// Takes the first started hunt whose area id equals the given group's id; null on
				// either side never matches.
				for (HuntGroup candidate : HuntDataManager.sharedInstance().getMyStartedHuntGroups()) {
					if (candidate.getHuntAreaGroupId() != null && group.getEntityId() != null && candidate.getHuntAreaGroupId().equals(group.getEntityId())) {
						huntGroup = candidate;
						break;
					}
				}

				// For example, if area "A7" has a started hunt H, the dialog names the area and
				// only "continue" opens the editor for "A7".
				if (huntGroup == null) {
					// No hunt for this hunt area, just launch edit activity
					startEditActivityForGroup(group, a);
				} else {
					// A hunt is already started in this hunt area, ask before continuing
					AlertDialog.Builder builder = new AlertDialog.Builder(a);
					builder.setTitle(R.string.hunt_edit_existing_title);
					builder.setMessage(a.getResources().getString(R.string.hunt_edit_existing_message, group.getName(activity)))
							.setCancelable(false)
							.setPositiveButton(R.string.hunt_edit_existing_continue, (dialog, id) -> onEditExistingConfirmed(group, a, dialog, id))
							.setNegativeButton(R.string.hunt_edit_existing_cancel, (dialog, id) -> dialog.cancel());
					// If the dialog cannot be shown, the editor is opened anyway, unlike the other
					// dialogs here, which are simply dropped.
					try {
						AlertDialog alert = builder.create();
						alert.show();
					} catch (WindowManager.BadTokenException e) {
						// Just try launching it
						startEditActivityForGroup(group, a);
					}
				}
			}
		} else {
			// Uses the helper's own activity, not the Activity passed in as a.
			SubscriptionManager.instance().launchPurchaseSubscriptionActivity(activity);
		}
	}

	/**
	 * Success shows nothing beyond closing the progress dialog; an error shows its localized
	 * description.
	 */
	public final void showAnswerInviteResult(HCGroup hcGroup, com.briririx.connect.errorhandling.Error e)
	{
		activity.dismissProgressDialog();
		if (e != null) {
			UIUtils.showMessage(e.getLocalizedErrorDescription(activity), activity);
		}
	}
}
