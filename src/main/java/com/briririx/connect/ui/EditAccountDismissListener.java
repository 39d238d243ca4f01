/*
 * Dialog click listener that forwards every click, with its dialog and button index, to
 * EditAccountActivity.cancelDialogOnClick; both constructors do nothing.
 */
package com.briririx.connect.ui;

import android.content.DialogInterface;

public final class EditAccountDismissListener implements DialogInterface.OnClickListener {
    public EditAccountDismissListener() {
    }

    public EditAccountDismissListener(int ignored) {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EditAccountActivity.cancelDialogOnClick(dialog, which);
    }
}
