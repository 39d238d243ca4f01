/*
 * Dialog button listener that hands each click, with the dialog and button index, to
 * WeHuntActivity.dismissWarningDialog; instances keep no state.
 */
package se.jalbemex.wehunt;

import android.content.DialogInterface;

public final class DismissWarningDialogClickListener
        implements DialogInterface.OnClickListener {
    public DismissWarningDialogClickListener() {
    }

    public DismissWarningDialogClickListener(int i) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WeHuntActivity.dismissWarningDialog(dialog, which);
    }
}
