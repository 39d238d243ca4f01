package se.jalbemex.wehunt.uicomponents;

import android.app.Activity;
import android.content.DialogInterface;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.v2.HCEntity;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.CustomerNPS;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.logging.CrudAction;
import se.jalbemex.wehunt.logging.CrudEvent;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.HCObjectType;

public class AppRating {
    public static void onReviewFlowFinished(Task<Void> task) {
        // Nothing to do once the review flow has completed.
    }

    public static void onReviewRequestFinished(Task<ReviewInfo> task) {
        // Nothing to do once the review request has completed.
    }

    /**
     * Opens the rating dialog directly, skipping the subscription, user and last-answer checks
     * that showRateAppDialog applies.
     */
    public static void showFeedbackDialog(Activity activity) {
        showRatingDialog(activity);
    }

    /**
     * Starts the Play review flow directly, with none of the checks that showRateAppDialog
     * applies.
     */
    public static void requestReview(Activity activity) {
        launchInAppReview(activity);
    }

    /**
     * The Send button reads the seek bar and comment from the inflated view, and Close cancels the
     * dialog. Send stays disabled until the seek bar reports a start, stop or progress change.
     */
    public static void showRatingDialog(final Activity activity) {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        final View view = activity.getLayoutInflater().inflate(R.layout.view_rating, null);
        builder.setTitle(R.string.rating_title)
                .setView(view)
                .setPositiveButton(R.string.rating_send, (dialog, id) -> {
                    try {
                        CustomerNPS npsObject = new CustomerNPS();
                        // The score is the raw seek bar progress converted to a double; its range
                        // comes from the layout, not from this code.
                        npsObject.setScore((double) ((SeekBar) view.findViewById(R.id.seekbar)).getProgress());
                        npsObject.setComment(((EditText) view.findViewById(R.id.comment)).getText().toString());
                        // Both callbacks dismiss the dialog, but only a successful save logs a
                        // Create event for the CustomerNPS type.
                        npsObject.save((resultObject, success) -> {
                            dialog.dismiss();
                            EventLoggerManager.getInstance().logCrudEvent(new CrudEvent(HCObjectType.CustomerNPS, CrudAction.Create));
                        }, (entity, error) -> dismissDialogOnResult(dialog, entity, error));
                    } catch (Exception e) {
                        // Any exception while building or saving the answer is recorded, and the
                        // dialog is closed so it does not stay open with a failed send.
                        FirebaseCrashlytics.getInstance().recordException(e);
                        dialog.dismiss();
                    }
                }).setNegativeButton(R.string.generic_close, (dialog, which) -> dialog.cancel());
        final AlertDialog dialog = builder.create();
        try {
            // AlertDialog buttons exist only after show(), so the dialog must be shown before
            // getButton is called below.
            dialog.show();
            // Keeps Send off until the user touches the seek bar, so a default score cannot be
            // sent without any interaction.
            dialog.getButton(dialog.BUTTON_POSITIVE).setEnabled(false);
            SeekBar seekBar = view.findViewById(R.id.seekbar);

            final TextView textView = view.findViewById(R.id.score);

            // If the layout has no seek bar, no listener is attached and Send stays disabled.
            if (seekBar != null) {
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Mirrors the current progress as a plain integer, for example progress 7
                        // shows "7", and enables Send on every change.
                        textView.setText(String.format("%d", seekBar.getProgress()));
                        dialog.getButton(dialog.BUTTON_POSITIVE).setEnabled(true);
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                        textView.setText(String.format("%d", seekBar.getProgress()));
                        dialog.getButton(dialog.BUTTON_POSITIVE).setEnabled(true);
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                        textView.setText(String.format("%d", seekBar.getProgress()));
                        dialog.getButton(dialog.BUTTON_POSITIVE).setEnabled(true);
                    }
                });
            }
        } catch (Exception e) {
            // Failures while showing or wiring the dialog are recorded rather than rethrown, so
            // the caller continues.
            FirebaseCrashlytics.getInstance().recordException(e);
        }


    }

    /**
     * Error callback for the save. It closes the dialog whatever the entity or error, and the
     * error itself is not reported anywhere.
     */
    public static void dismissDialogOnResult(DialogInterface dialog, HCEntity entity, com.briririx.connect.errorhandling.Error error) {
        dialog.dismiss();
    }

    /**
     * Works in two asynchronous steps: requestReviewFlow yields a ReviewInfo, and only on success
     * is launchReviewFlow called with it. If the request fails, nothing is shown and nothing is
     * reported.
     */
    public static void launchInAppReview(final Activity activity) {
        ReviewManager manager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(task -> {
            if (task.isSuccessful()) {
                ReviewInfo reviewInfo = task.getResult();
                Task<Void> flow = manager.launchReviewFlow(activity, reviewInfo);
                flow.addOnCompleteListener(finishedTask -> {
                });
            }
        });
    }


    public static void showRateAppDialog(final Activity activity, boolean always) {

        if ((always || SubscriptionManager.instance().hasActiveSubscription()) && !com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsAutoGenerated()) {
            SubscriptionManager.instance().getCurrentSubscription((currentSubscription) -> {
                // always skips the null and trial checks, so even a trial or missing subscription
                // leads to the dialog.
                if (always || (currentSubscription != null && !currentSubscription.isType(Subscription.SubscriptionType.TRIAL))) {
                    if (always) {
                        showRatingDialog(activity);
                    } else {
                        // The stored last answer decides the outcome, through the callback once it
                        // has been fetched.
                        CustomerNPS.getLast(new AppRatingNpsCallback(activity));
                    }
                }
            });
        }
    }

    /**
     * Matches the DialogInterface.OnClickListener shape so it can serve as a method reference; the
     * button id is ignored.
     */
    public static void cancelDialog(DialogInterface dialog, int id) {
        dialog.cancel();
    }
}
