/*
 * Stateless DialogInterface listener. onClick passes the dialog and the clicked button index
 * unchanged to a static InsuranceActivity method, so every instance acts alike.
 */
package se.jalbemex.wehunt.users;

import android.content.DialogInterface;

// Forwards dialog button clicks to InsuranceActivity.
public final class InsuranceClickListener implements DialogInterface.OnClickListener {
    public InsuranceClickListener() {}

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        InsuranceActivity.cancelDialog(dialogInterface, n);
    }

    public InsuranceClickListener(int i) {}
}
