/*
 * Drives the user-facing hunt actions for a HuntGroup from an activity: starting, pausing,
 * resuming, leaving, finishing with a report, and answering invites. Most actions come in two
 * forms. The confirming form shows a Material dialog and runs the action only on the positive
 * button. The direct form runs it at once. State changes copy the group, set one flag on the copy
 * and save it; only after a successful save do they post a system message and a chat message to
 * the group. Each network step shows a progress dialog, and the completion and error callbacks
 * dismiss it.
 */
package se.jalbemex.wehunt.datahandling;

import android.content.DialogInterface;
import android.widget.Toast;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.briririx.connect.datalayer.messages.Message;
import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.UIUtils;

import java.util.EnumSet;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.RemoteNotificationHandler;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.chat.ChatHelper;
import se.jalbemex.wehunt.huntreports.HuntReportManager;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.ui.RequestHuntReportsMessage;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportCompleteRequestActivity;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportFinishActivity;

public class HuntHelper
{

	/**
	 * Skips the confirmation dialog that resume shows and saves the unpaused state immediately.
	 */
	public static void resumeGroupDirect(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		markAsResumed(huntGroup, activity);
	}

	public static void start(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		// The try only covers building and showing the dialog. markAsStarted runs later from the
		// button click, so its failures are not caught here, and the generic error message can
		// only come from dialog setup.
		try
		{
			showConfirmDialogFromResources(
					R.string.hunt_start_message,
					R.string.hunt_start_confirm,
					R.string.hunt_start_cancel,
					activity,
					() -> markAsStarted(huntGroup, activity));
		}
		catch (Exception e)
		{
			UIUtils.showMessage(R.string.error_generic_try_again, activity);
			e.printStackTrace();
		}
	}

	/**
	 * Same effect as confirming start, without any dialog.
	 */
	public static void startHuntGroup(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		markAsStarted(huntGroup, activity);
	}

	public static void pause(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		try
		{
			showConfirmDialogFromResources(
					R.string.hunt_pause_message,
					R.string.hunt_pause_confirm,
					R.string.hunt_pause_cancel,
					activity,
					() -> markAsPaused(huntGroup, activity));
		}
		catch (Exception e)
		{
			UIUtils.showMessage(R.string.error_generic_try_again, activity);
			e.printStackTrace();
		}

	}

	/**
	 * Pauses at once, bypassing the dialog that pause shows.
	 */
	public static void pauseGroupDirect(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		markAsPaused(huntGroup, activity);
	}

	public static void resume(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		try
		{
			showConfirmDialogFromResources(
					R.string.hunt_resume_message,
					R.string.hunt_resume_confirm,
					R.string.hunt_resume_cancel,
					activity,
					() -> markAsResumed(huntGroup, activity));
		}
		catch (Exception e)
		{
			UIUtils.showMessage(R.string.error_generic_try_again, activity);
			e.printStackTrace();
		}
	}

	public static void leave(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		try
		{
			HuntAreaGroup huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntGroup.getHuntAreaGroupId());

			// When the area group is not known locally there is no name to put in the message, so
			// the leave request goes out without any confirmation.
			if (huntAreaGroup == null)
			{

				sendLeaveRequest(huntGroup, activity);
				return;

			}

			// The area group's name fills the placeholder in hunt_leave_message; the name is
			// resolved with the application context, not the activity.
			String dialogText = activity.getResources().getString(R.string.hunt_leave_message, huntAreaGroup.getName(WeHuntApplication.getContext()));
			// Unlike the other confirmations, this one has a title, hunt_leave, which also labels
			// the positive button.
			showConfirmDialog(
					R.string.hunt_leave,
					dialogText,
					R.string.hunt_leave,
					R.string.dialog_cancel,
					activity,
					() -> sendLeaveRequest(huntGroup, activity));

		}
		catch (Exception e)
		{
			UIUtils.showMessage(R.string.error_generic_try_again, activity);
			e.printStackTrace();
		}
	}

	/**
	 * Leaves without any dialog, even when the area group is known.
	 */
	public static void leaveHuntGroup(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		sendLeaveRequest(huntGroup, activity);
	}

	public static void openFinishReport(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		openHuntReportFinish(huntGroup, activity);
	}

	public static void finish(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		try
		{
			// Confirming only opens the report finish screen; no group state is saved at this
			// point.
			showConfirmDialogFromResources(
					R.string.hunt_finish_message,
					R.string.hunt_finish_confirm,
					R.string.hunt_finish_cancel,
					activity,
					() -> openHuntReportFinish(huntGroup, activity));
		}
		catch (Exception e)
		{
			UIUtils.showMessage(R.string.error_generic_try_again, activity);
			e.printStackTrace();
		}
	}

	public static void openHuntReportFinish(HuntGroup huntGroup, AbstractWeHuntActivity activity)
	{
		// Returns quietly, with no message to the user, when either argument is null, the area
		// group is not found locally, or the hunt has no active report.
		if (activity == null || huntGroup == null)
		{
			return;
		}

		HuntAreaGroup huntAreaGroup = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntGroup.getHuntAreaGroupId());
		if (huntAreaGroup != null)
		{
			HuntReportManager reportManager = HuntReportManager.getInstance(huntAreaGroup);
			final HuntReport report = reportManager.getActiveReportForHunt(huntGroup.getEntityId());
			if (report != null)
			{
				HuntReportFinishActivity.startActivity(activity, report);
			}
		}
	}

	public static void requestReport(final HuntReport report, final AbstractWeHuntActivity activity)
	{
		activity.startProgressDialog(null,activity.getString(R.string.hunt_report_requesting), null);

		RequestHuntReportsMessage.Builder messageBuilder = new RequestHuntReportsMessage.Builder(activity);
		RequestHuntReportsMessage message = messageBuilder.forReport(report).build();
		// The callback closes the progress dialog in both outcomes. Success opens the
		// complete-request screen for the same report, and failure shows a short network-error
		// toast.
		message.send(success -> {
			activity.dismissProgressDialog();

			if (success)
			{
				HuntReportCompleteRequestActivity.startActivity(activity, report, 0);
			}
			else
			{
				Toast.makeText(activity, R.string.error_network, Toast.LENGTH_SHORT).show();
			}
		});
	}


	public static void acceptInvite(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		try
		{
			showConfirmDialogFromResources(
					R.string.hunt_invite_accept_message,
					R.string.hunt_invite_accept_confirm,
					R.string.hunt_invite_accept_cancel,
					activity,
					() -> answerInvite(huntGroup, true, activity));
		}
		catch (Exception e)
		{
			UIUtils.showMessage(R.string.error_generic_try_again, activity);
			e.printStackTrace();
		}
	}

	/**
	 * Answers the invite without asking; passing true accepts it, as declineInviteDirect passes
	 * false.
	 */
	public static void acceptInviteDirect(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		answerInvite(huntGroup, true, activity);
	}

	public static void declineInviteDirect(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		answerInvite(huntGroup, false, activity);
	}


	/**
	 * The paused flag is set on a fresh HuntGroup built from the same JSON data, not on the
	 * instance passed in. The state-change message is sent only from the save-success callback,
	 * and it is addressed with the passed-in group's entity id.
	 */
	public static void markAsPaused(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		// put in group and change state.
		HuntGroup newHuntGroup = new HuntGroup(huntGroup.getJSONData());
		newHuntGroup.copyDataFrom(huntGroup);
		newHuntGroup.setPaused(true);
		saveGroupState(newHuntGroup, activity, R.string.hunt_pausing, () -> sendStateChangeMessage(huntGroup, activity.getString(R.string.hunt_message_paused)));
	}

	public static void declineInvite(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{

		try
		{
			showConfirmDialogFromResources(
					R.string.hunt_invite_decline_message,
					R.string.hunt_invite_decline_confirm,
					R.string.hunt_invite_decline_cancel,
					activity,
					() -> answerInvite(huntGroup, false, activity));
		}
		catch (Exception e)
		{
			UIUtils.showMessage(R.string.error_generic_try_again, activity);
			e.printStackTrace();
		}

	}


	public static void showConfirmDialogFromResources(int messageResourceId,
													  int positiveButtonResourceId,
													  int negativeButtonResourceId,
													  final AbstractWeHuntActivity activity,
													  final ConfirmAction confirmAction)
	{
		// Passes title id 0, so dialogs built through this method have no title.
		showConfirmDialog(0, activity.getResources().getString(messageResourceId), positiveButtonResourceId, negativeButtonResourceId, activity, confirmAction);
	}

	public static void showConfirmDialog(int titleResourceId,
										 String message,
										 int positiveButtonResourceId,
										 int negativeButtonResourceId,
										 AbstractWeHuntActivity activity,
										 final ConfirmAction confirmAction)
	{
		MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);

		builder.setMessage(message);
		// Only positive ids are used as a title resource; 0 means no title.
		if (titleResourceId > 0)
		{
			builder.setTitle(titleResourceId);
		}
		// The confirm action runs only on the positive button; the negative button cancels the
		// dialog and runs nothing.
		builder.setPositiveButton(positiveButtonResourceId, (dialog, which) -> confirmAction.onConfirm());
		builder.setNegativeButton(negativeButtonResourceId, HuntHelper::cancelDialog);

		builder.show();
	}


	/**
	 * Has the DialogInterface.OnClickListener shape so it can be passed as a method reference; the
	 * which argument is ignored.
	 */
	public static void cancelDialog(DialogInterface dialog, int which)
	{
		dialog.cancel();
	}

	/**
	 * The progress dialog stays up until the answer callback, which dismisses it in every case. An
	 * error is shown by its localized description, and success shows nothing.
	 */
	public static void answerInvite(final HuntGroup huntGroup, boolean acceptInvite, final AbstractWeHuntActivity activity)
	{
		activity.startProgressDialog(null,activity.getString(R.string.hunt_invite_answering));

		EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(
				HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
				HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);

		huntGroup.answerInviteWithAccept(acceptInvite, options, (entity, error) -> {
			activity.dismissProgressDialog();

			if (error != null)
			{
				UIUtils.showMessage(error.getLocalizedErrorDescription(activity), activity);
			}
		});
	}

	public static void markAsResumed(HuntGroup huntGroup, AbstractWeHuntActivity activity)
	{
		// Same pattern as markAsPaused, but clears the paused flag on the copy.
		HuntGroup newHuntGroup = new HuntGroup(huntGroup.getJSONData());
		newHuntGroup.copyDataFrom(huntGroup);
		newHuntGroup.setPaused(false);
		saveGroupState(newHuntGroup, activity, R.string.hunt_resuming, () -> sendStateChangeMessage(huntGroup, activity.getString(R.string.hunt_message_resumed)));
	}

	public static void markAsStarted(HuntGroup huntGroup, AbstractWeHuntActivity activity)
	{
		// Same pattern, setting started on the copy; the paused flag is not touched here.
		HuntGroup newHuntGroup = new HuntGroup(huntGroup.getJSONData());
		newHuntGroup.copyDataFrom(huntGroup);
		newHuntGroup.setStarted(true);
		saveGroupState(newHuntGroup, activity, R.string.hunt_starting, () -> sendStateChangeMessage(huntGroup, activity.getString(R.string.hunt_message_started)));
	}

	public static void saveGroupState(final HuntGroup huntGroup, final AbstractWeHuntActivity activity, int progressDialogMessageResourceId, SaveCompletionAction saveCompletionAction)
	{
		// HC_ENTITY_SAVE_ALLOW_OVERWRITE is added only for this save, not for the invite or leave
		// calls. The completion action runs only on success; failure shows a network error and
		// skips it, so no state-change message goes out for an unsaved change.
		final EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(
				HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
				HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY,
				HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE);

		huntGroup.saveWithOptions(options, (entity, success) -> {
			activity.dismissProgressDialog();
			saveCompletionAction.onSaveCompleted();
		}, (entity, error) -> {
			activity.dismissProgressDialog();
			UIUtils.showMessage(R.string.error_network, activity);
		});

		activity.startProgressDialog(null,activity.getString(progressDialogMessageResourceId));
	}

	public static void sendStateChangeMessage(final HuntGroup huntGroup, String message)
	{
		// The change is written twice. First a SYSTEM-type Message is saved for the group,
		// carrying a HuntStateChangedNotification payload for the group's entity id. Then the same
		// text is sent as a regular chat message through ChatHelper.
		Message systemMessage = new Message();
		systemMessage.addGroupId(huntGroup.getEntityId());
		systemMessage.setPayload(new RemoteNotificationHandler.HuntStateChangedNotification(huntGroup.getEntityId()).getPayload());
		systemMessage.setMessageText(message);
		systemMessage.setMessageType("SYSTEM");
		systemMessage.save();

		ChatHelper.sendMessage(huntGroup, message, null);
	}

	public static void sendLeaveRequest(final HuntGroup huntGroup, final AbstractWeHuntActivity activity)
	{
		final EnumSet<HCEntity.HCEntityOptions> options = EnumSet.of(
				HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
				HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY);
		activity.startProgressDialog(null, activity.getString(R.string.hunt_leaving));
		// On success the user sees hunt_left, and on failure a network error; both callbacks
		// dismiss the progress dialog first.
		huntGroup.leave((entity, success) -> {
			activity.dismissProgressDialog();
			UIUtils.showMessage(R.string.hunt_left, activity);

		}, (object, error) -> {
			activity.dismissProgressDialog();
			UIUtils.showMessage(R.string.error_network, activity);
		});
	}

	/**
	 * Work to run when the user presses the positive button of a confirm dialog.
	 */
	@FunctionalInterface
	public interface ConfirmAction
	{
		void onConfirm();
	}

	/**
	 * Work to run after a group save; saveGroupState calls it only from the success callback.
	 */
	@FunctionalInterface
	public interface SaveCompletionAction
	{
		void onSaveCompleted();
	}

}
