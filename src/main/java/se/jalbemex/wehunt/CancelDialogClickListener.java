/*
 * Dialog button listener that passes every click and its button index to
 * WeHuntActivity.cancelDialog; it keeps no state of its own.
 */
package se.jalbemex.wehunt;

import android.content.DialogInterface;

public final class CancelDialogClickListener
        implements DialogInterface.OnClickListener {
    public CancelDialogClickListener() {
    }

    public CancelDialogClickListener(int i) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WeHuntActivity.cancelDialog(dialog, which);
    }
}
