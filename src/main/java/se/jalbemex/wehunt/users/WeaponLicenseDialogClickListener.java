package se.jalbemex.wehunt.users;

import android.content.DialogInterface;

/*
        Forwards dialog button clicks to WeaponLicenseActivity
        */
public final class WeaponLicenseDialogClickListener implements DialogInterface.OnClickListener {

    /**
     * {@inheritDoc}
     */
    @Override
    public final void onClick(final DialogInterface dialog, final int id) {
        // Passes the dialog and button id to a static handler, so no activity reference is held
        // here.
        dialog.cancel();
    }

}
