/*
 * Passes the clicked dialog and button index straight to HuntReportEditActivity.onDialogDoNothing
 * and adds no behaviour of its own.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.content.DialogInterface;

// Forwards dialog clicks to HuntReportEditActivity.onDialogDoNothing.
public final class ReportEditDialogClickListener implements DialogInterface.OnClickListener {
    public ReportEditDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HuntReportEditActivity.onDialogDoNothing(dialog, which);
    }

    /**
     * The int argument is never read; both constructors build the same listener.
     */
    public ReportEditDialogClickListener(int ignored) {
    }
}
