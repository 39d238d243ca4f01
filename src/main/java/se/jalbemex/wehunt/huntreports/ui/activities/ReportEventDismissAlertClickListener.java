/*
 * Hands each click on a dialog button, with its button index, to
 * HuntReportEventActivity.closeDialog and adds no logic of its own.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.content.DialogInterface;

// Forwards dialog clicks to HuntReportEventActivity.closeDialog.
public final class ReportEventDismissAlertClickListener implements DialogInterface.OnClickListener {
    public ReportEventDismissAlertClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HuntReportEventActivity.closeDialog(dialog, which);
    }

    /**
     * The int argument is never read, so both constructors build the same listener.
     */
    public ReportEventDismissAlertClickListener(int ignored) {
    }
}
