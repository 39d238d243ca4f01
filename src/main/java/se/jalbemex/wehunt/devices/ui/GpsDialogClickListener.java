/*
 * Forwards each dialog click, with its dialog and button index, to the static
 * GPSActivity.onGpsDialogClicked handler; the int constructor ignores its argument.
 */
package se.jalbemex.wehunt.devices.ui;

import android.content.DialogInterface;

public final class GpsDialogClickListener implements DialogInterface.OnClickListener {
    public GpsDialogClickListener() {
    }

    public GpsDialogClickListener(int i) {
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        GPSActivity.onGpsDialogClicked(dialogInterface, which);
    }
}
