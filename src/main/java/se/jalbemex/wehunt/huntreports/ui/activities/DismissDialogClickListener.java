/*
 * Dismisses whichever dialog was clicked by handing it to
 * HuntReportViltrapportActivity.dismissDialog; that activity uses it as the OK button of its
 * missing-game-type alert.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.content.DialogInterface;

// Forwards dialog clicks to HuntReportViltrapportActivity.dismissDialog.
public final class DismissDialogClickListener implements DialogInterface.OnClickListener {
    public DismissDialogClickListener() {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        HuntReportViltrapportActivity.dismissDialog(dialog, which);
    }

    /**
     * The int argument is never read, so both constructors build the same listener.
     */
    public DismissDialogClickListener(int ignored) {
    }
}
