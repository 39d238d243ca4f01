/*
 * Dialog click listener that passes each click, with its dialog and button index, to
 * DeviceInfoFragment.dismissDialog; the int constructor ignores its argument.
 */
package se.jalbemex.wehunt.map.dogpanel;

import android.content.DialogInterface;

public final class DeviceInfoDialogClickListener implements DialogInterface.OnClickListener {
    public DeviceInfoDialogClickListener() {
    }

    public DeviceInfoDialogClickListener(int i) {
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int i) {
        DeviceInfoFragment.dismissDialog(dialogInterface, i);
    }
}
