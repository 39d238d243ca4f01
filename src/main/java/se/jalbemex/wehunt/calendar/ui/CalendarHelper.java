/*
 * Answers a calendar event invitation from an activity. acceptInvite and declineInvite each show a
 * confirmation dialog and, only when its positive button is pressed, call answerInvite with true
 * or false. answerInvite shows a progress dialog, sends the answer through CalendarManager and, in
 * its callback, closes the progress dialog and shows any localized error. showConfirmDialog turns
 * the dialog's two buttons into one Boolean callback.
 */
package se.jalbemex.wehunt.calendar.ui;

import android.content.DialogInterface;

import androidx.core.util.Consumer;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.CalendarManager;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;

public class CalendarHelper {

    public static void acceptInvite(CalendarEventInvitation calendarEventInvitation, AbstractWeHuntActivity activity)
    {
        // The try covers only building and showing the dialog; answerInvite runs later from the
        // button click, outside this catch.
        try {
            showConfirmDialog(
                    R.string.confirm_accept_group_invite_message,
                    R.string.confirm_accept_group_invite_positive_button,
                    R.string.confirm_accept_group_invite_negative_button,
                    activity,
                    confirmed -> {
                        if(confirmed) {
                            answerInvite(calendarEventInvitation, true, activity);
                        }
                    }
            );
        }
        catch(Exception e){
            UIUtils.showMessage(R.string.hunt_general_error_message, activity);
            e.printStackTrace();
        }
    }

    public static void declineInvite(CalendarEventInvitation calendarEventInvitation, AbstractWeHuntActivity activity)
    {
        try {
            showConfirmDialog(
                    R.string.confirm_decline_group_invite_message,
                    R.string.confirm_decline_group_invite_positive_button,
                    R.string.confirm_decline_group_invite_negative_button,
                    activity,
                    confirmed -> {
                        if(confirmed) {
                            answerInvite(calendarEventInvitation, false, activity);
                        }
                    }
            );
        }
        catch(Exception e){
            UIUtils.showMessage(R.string.hunt_general_error_message, activity);
            e.printStackTrace();
        }
    }

    public static void answerInvite(CalendarEventInvitation calendarEventInvitation, boolean accept, AbstractWeHuntActivity activity) {
        // The progress dialog opens before the request and the callback closes it whether the
        // answer succeeded or failed.
        activity.startProgressDialog(null, activity.getString(R.string.hunt_please_wait));
        CalendarManager.getInstance().answerInvitation(calendarEventInvitation, accept, error -> {
            activity.dismissProgressDialog();
            // A null error means success, and nothing further is shown.
            if(error != null){
                String errorMessage = error.getLocalizedErrorDescription(activity);
                UIUtils.showMessage(errorMessage, activity);
            }
        });
    }

    public static void showConfirmDialog(int messageResId, int positiveButtonResId, int negativeButtonResId, AbstractWeHuntActivity activity, Consumer<Boolean> onComplete)
    {
        MaterialAlertDialogBuilder builder = new MaterialAlertDialogBuilder(activity);
        builder.setMessage(messageResId);
        // Pressing positive reports true. Pressing negative cancels the dialog and then reports
        // false. Closing the dialog without either button calls onComplete not at all, since no
        // cancel listener is set.
        builder.setPositiveButton(positiveButtonResId, (DialogInterface.OnClickListener)
                (dialog, id) -> onComplete.accept(true));
        builder.setNegativeButton(negativeButtonResId, (DialogInterface.OnClickListener)
                (dialog, id) -> {
                    dialog.cancel();
                    onComplete.accept(false);
                });
        builder.show();
    }

}
