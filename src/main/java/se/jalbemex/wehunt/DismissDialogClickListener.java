/*
 * Dialog button listener that hands each click, with the dialog and button index, to
 * WeHuntActivity.dismissDialog; it keeps no state.
 */
package se.jalbemex.wehunt;

import android.content.DialogInterface;

public final class DismissDialogClickListener
        implements DialogInterface.OnClickListener {
    public DismissDialogClickListener() {
    }

    public DismissDialogClickListener(int i) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WeHuntActivity.dismissDialog(dialog, which);
    }
}
