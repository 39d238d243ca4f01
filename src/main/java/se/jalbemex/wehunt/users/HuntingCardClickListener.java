/*
 * Stateless DialogInterface listener. onClick passes the dialog and the clicked button index
 * unchanged to a static HuntingCardActivity method, so every instance acts alike.
 */
package se.jalbemex.wehunt.users;

import android.content.DialogInterface;

// Forwards dialog button clicks to HuntingCardActivity.
public final class HuntingCardClickListener implements DialogInterface.OnClickListener {
    public HuntingCardClickListener() {}

    @Override
    public final void onClick(DialogInterface dialogInterface, int n) {
        HuntingCardActivity.cancelDialog(dialogInterface, n);
    }

    public HuntingCardClickListener(int i) {}
}
