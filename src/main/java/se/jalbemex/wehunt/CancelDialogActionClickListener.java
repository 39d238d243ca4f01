/*
 * Dialog button listener that passes each click, with the dialog and the pressed button's index,
 * straight to WeHuntActivity.cancelDialogAction.
 */
package se.jalbemex.wehunt;

import android.content.DialogInterface;

public final class CancelDialogActionClickListener
        implements DialogInterface.OnClickListener {
    public CancelDialogActionClickListener() {
    }

    public CancelDialogActionClickListener(int i) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        WeHuntActivity.cancelDialogAction(dialog, which);
    }
}
