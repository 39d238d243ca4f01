/*
 * Dialog button listener whose click dismisses the dialog, whichever button was pressed.
 */
package com.briririx.utils;

import android.content.DialogInterface;

public final class DismissListenerAlt implements DialogInterface.OnClickListener {
    @Override
    public void onClick(DialogInterface dialog, @SuppressWarnings("unused") int whichButton) {
        dialog.dismiss();
    }

}
