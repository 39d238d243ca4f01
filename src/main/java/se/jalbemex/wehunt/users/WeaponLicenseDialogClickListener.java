package se.jalbemex.wehunt.users;

import android.content.DialogInterface;

/*
        Cancels the dialog on a button click
        */
public final class WeaponLicenseDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // Cancels the dialog itself, so no activity reference is held
        // here.
        dialog.cancel();
    }

}
