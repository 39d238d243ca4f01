/*
 * Dialog click listener that ignores which button was pressed and passes the dialog to the edit
 * activity's cancel handler.
 */
package se.jalbemex.wehunt.devices;

import android.content.DialogInterface;

public final class EditDeviceClickListener implements DialogInterface.OnClickListener {
    public EditDeviceClickListener() {}

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        EditDeviceActivity.onCancelClicked(dialog);
    }

    public EditDeviceClickListener(int which) {}
}
