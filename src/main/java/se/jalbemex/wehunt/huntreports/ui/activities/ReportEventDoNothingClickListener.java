/*
 * Passes the clicked dialog and its button index to HuntReportEventActivity.ignoreDialogClick; the
 * listener itself holds no state or logic.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.content.DialogInterface;

// Forwards dialog clicks to HuntReportEventActivity.ignoreDialogClick.
public final class ReportEventDoNothingClickListener implements DialogInterface.OnClickListener {
    public ReportEventDoNothingClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HuntReportEventActivity.ignoreDialogClick(dialog, which);
    }

    /**
     * The int argument is never read, so both constructors build the same listener.
     */
    public ReportEventDoNothingClickListener(int ignored) {
    }
}
