/*
 * Shows a drawer button that works only when the subscription includes print-outs. When it does,
 * the button opens a dialog with print instructions and a button that launches a web page in an
 * external viewer. populateDataView decides on each bind whether the button is live or locked, so
 * its state follows SubscriptionManager as of the latest rebind. A click logs the print screen
 * event, then showPrintDialog builds the dialog on the held activity, and openWebsite fires an
 * ACTION_VIEW intent.
 */
package se.jalbemex.wehunt.navdrawer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.briririx.utils.UIUtils;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;

public class HuntAreaPrintButton implements UIUtils.BaseDetailsRow {
    public AppCompatActivity activity;

    public HuntAreaPrintButton(AppCompatActivity activity) {
        this.activity = activity;
    }

    private void onPrintClicked(View v) {
        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.Print);
        showPrintDialog();
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) {
        return inflater.inflate(R.layout.nd_button_content, parent, false);
    }

    /**
     * Confirming goes to openWebsite and cancelling only dismisses the dialog. Both the builder
     * and the later intent use the activity, so it must be non-null by the time the button is
     * clicked.
     */
    public final void showPrintDialog() {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(activity)
                .setTitle(R.string.printinstructions_title)
                .setMessage(R.string.printinstructions_desc)
                .setPositiveButton(R.string.print_go_to_site, (dialog, which) -> openWebsite(dialog, which))
                .setNegativeButton(R.string.cancel, (dialog, which) -> dialog.cancel());
        AlertDialog printDialog = dialogBuilder.create();
        printDialog.show();
    }

    /**
     * dialog and which are unused. The signature matches DialogInterface.OnClickListener so the
     * builder can call this method as the positive-button handler.
     */
    public final void openWebsite(DialogInterface dialog, int which) {
        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://web.example"));
        activity.startActivity(i);
    }

    @Override
    public boolean isCorrectViewType(View v) {
        if (v != null && v.getTag() instanceof HuntAreaPrintButton.ViewHolder)
            return true;
        return false;
    }

    @Override
    public void populateDataView(View v) {
        HuntAreaPrintButton.ViewHolder holder = (HuntAreaPrintButton.ViewHolder) v.getTag();
        if (holder == null) {
            holder = new HuntAreaPrintButton.ViewHolder();
            // The button is cast to MaterialButton because setIcon and setIconResource below are
            // MaterialButton methods.
            holder.actionButton = (MaterialButton) v.findViewById(R.id.actionButton);
            v.setTag(holder);
        }

        holder.actionButton.setText(R.string.printinstructions_title);
        // With the feature, the icon is cleared, the click handler attached and the button
        // enabled. Without it, the button shows a lock icon and is disabled, so taps reach no
        // listener.
        if (SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.printOuts)) {
            holder.actionButton.setIcon(null);
            holder.actionButton.setOnClickListener(l -> onPrintClicked(l));
            holder.actionButton.setEnabled(true);
        } else {
            holder.actionButton.setIconResource(R.drawable.ic_lock);
            holder.actionButton.setEnabled(false);
        }
    }

    @Override
    public int getViewType() {
        return 37;
    }

    @Override
    public void handleSelection() {
    }

    @Override
    public boolean isSelectable() {
        return true;
    }

    public static class ViewHolder {
        public MaterialButton actionButton;
    }
}
