/*
 * Routes each dialog button click, with the dialog and button index, to
 * HuntReportEventActivity.dismissDialog without adding any behaviour.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.content.DialogInterface;

// Forwards dialog clicks to HuntReportEventActivity.dismissDialog.
public final class ReportEventDismissDialogClickListener implements DialogInterface.OnClickListener {
    public ReportEventDismissDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HuntReportEventActivity.dismissDialog(dialog, which);
    }

    /**
     * The int argument is never read, so both constructors build the same listener.
     */
    public ReportEventDismissDialogClickListener(int ignored) {
    }
}
