/*
 * Shows one pending hunt invitation in the drawer: the hunt's name, its dates, the leader's name
 * and picture, and accept and decline buttons. Each button opens a confirmation dialog that cannot
 * be cancelled by back or an outside tap. Confirming calls sendAndswerToInvite, which shows a
 * progress dialog on the WeHuntActivity and sends the answer through the group. The group's
 * callback lands in handleAnswerResult, which closes the progress dialog and reports any error.
 * The row keeps the same group and activity for its whole life and reads the group afresh on every
 * bind.
 */
package se.jalbemex.wehunt.navdrawer;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.utils.UIUtils;

import java.util.EnumSet;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.uicomponents.RoundedCornerImageView;
import se.jalbemex.wehunt.users.UserWithInformation;
import se.jalbemex.wehunt.utils.DateUtils;

public class HuntInviteRow implements UIUtils.BaseDetailsRow {
    public static class ViewHolder {
        public TextView titleView;
        public TextView leaderNameView;
        public TextView dateView;
        public ProgressBar progressBar;
        public RoundedCornerImageView pictureView;
        public Button acceptButton;
        public Button declineButton;
    }

    public final HuntGroup group;
    public final WeHuntActivity activity;

    public HuntInviteRow(HuntGroup group, WeHuntActivity activity) {
        this.group = group;
        this.activity = activity;
    }

    private void onAcceptClicked(View v) {
        acceptInvite();
    }

    private void onDeclineClicked(View v) {
        declineInvite();
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.huntinviterow, parent, false);
    }

    @Override
    public boolean isCorrectViewType(View v) {
        if (v != null && v.getTag() instanceof HuntInviteRow.ViewHolder)
            return true;
        return false;
    }

    @Override
    public void populateDataView(View v) {
        // The holder is created once per view and kept in the tag, which is also what
        // isCorrectViewType tests.
        HuntInviteRow.ViewHolder holder = (HuntInviteRow.ViewHolder) v.getTag();
        if (holder == null) {
            holder = new HuntInviteRow.ViewHolder();
            holder.dateView = (TextView) v.findViewById(R.id.dateView);
            holder.titleView = (TextView) v.findViewById(R.id.txtTitle);
            holder.acceptButton = (Button) v.findViewById(R.id.acceptButton);
            holder.declineButton = (Button) v.findViewById(R.id.declineButton);
            holder.leaderNameView = (TextView) v.findViewById(R.id.txtLeader);
            holder.pictureView = (RoundedCornerImageView) v.findViewById(R.id.inviteaPicture);
            v.setTag(holder);
        }

        holder.titleView.setText(group.getName(activity));

        // When both dates are set, the text is "start - end"; with only a start date, it is that
        // one date. Otherwise the text is cleared, which includes the case where only an end date
        // is set.
        if (group.getStartDate() != null && group.getEndDate() != null) {
            holder.dateView.setText(String.format("%s - %s", DateUtils.getDayAndWrittenMonthAndTime().format(group.getStartDate()), DateUtils.getDayAndWrittenMonthAndTime().format(group.getEndDate())));
        } else if (group.getStartDate() != null) {
            holder.dateView.setText(DateUtils.getDayAndWrittenMonthAndTime().format(group.getStartDate()));
        } else {
            holder.dateView.setText("");
        }

        // Every path that cannot show a leader clears both the name and the picture, so a reused
        // view does not keep the previous invite's leader.
        if (group.getHuntLeaderUserId() != null) {
            User leader = User.getPublicUserDataForUserId(group.getHuntLeaderUserId());
            if (leader != null) {
                if (leader.getFullName(activity) != null) {
                    holder.leaderNameView.setText(leader.getFullName(activity));
                } else {
                    holder.leaderNameView.setText("");
                }

                // The thumbnail comes from a UserWithInformation wrapping the leader's public user
                // record. When there is none, the image is cleared.
                UserWithInformation uwi = new UserWithInformation(leader);
                if (uwi.getPictureThumbnail() != null) {
                    holder.pictureView.setImageBitmap(uwi.getPictureThumbnail());
                } else {
                    holder.pictureView.setImageDrawable(null);
                }
            } else {
                holder.leaderNameView.setText("");
                holder.pictureView.setImageDrawable(null);
            }
        } else {
            holder.leaderNameView.setText("");
            holder.pictureView.setImageDrawable(null);
        }

        // The listeners are reattached on each bind so they capture this row, and with it this
        // group, rather than whichever row last used the view.
        holder.acceptButton.setOnClickListener(l -> onAcceptClicked(l));
        holder.declineButton.setOnClickListener(l -> onDeclineClicked(l));
    }

    @Override
    public int getViewType() {
        return 11;
    }

    @Override
    public void handleSelection() {
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    public void acceptInvite() {
        // Only the positive button sends an answer; the negative button just cancels the dialog.
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(R.string.accept_invite_description)
                .setCancelable(false)
                .setPositiveButton(R.string.accept_invite, this::onAcceptConfirmed)
                .setNegativeButton(R.string.dont_accept_invite, (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        try {
            // show throws BadTokenException when the activity's window is no longer valid. The
            // exception is caught, so in that case the dialog is simply not shown.
            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
        }
    }

    public void declineInvite() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this.activity);
        builder.setMessage(R.string.decline_invite_description)
                .setCancelable(false)
                .setPositiveButton(R.string.decline_invite, this::onDeclineConfirmed)
                .setNegativeButton(R.string.dont_decline_invite, (dialog, which) -> dialog.cancel());

        AlertDialog dialog = builder.create();
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException ex) {
        }

    }

    /**
     * Called by the accept dialog's positive button; dialog and which are ignored.
     */
    public final void onAcceptConfirmed(DialogInterface dialog, int which) {
        sendAndswerToInvite(true);
    }

    public final void onDeclineConfirmed(DialogInterface dialog, int which) {
        sendAndswerToInvite(false);
    }

    /**
     * The progress dialog stays up until handleAnswerResult dismisses it.
     */
    public void sendAndswerToInvite(boolean accept) {
        this.activity.startProgressDialog(null, this.activity.getString(R.string.saving_changes));

        // The options let the request continue in the background with high network priority. The
        // lambda routes the result to handleAnswerResult.
        this.group.answerInviteWithAccept(accept,
                EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                (group, error) -> handleAnswerResult(group, error));
    }

    /**
     * The group parameter shadows the field and is not used. On success, nothing happens beyond
     * closing the progress dialog.
     */
    public final void handleAnswerResult(HCGroup group, com.briririx.connect.errorhandling.Error error) {
        this.activity.dismissProgressDialog();

        // If error, show error message
        if (error != null) {
            UIUtils.showMessage(error.getLocalizedErrorDescription(this.activity), this.activity);
        }
    }
}
