package se.jalbemex.wehunt.users;

import android.content.DialogInterface;

/**
 * Dialog button listener that cancels the dialog. The int
 * constructor argument is ignored.
 */
public final class WeaponLicenseClickListener implements DialogInterface.OnClickListener
{
    public WeaponLicenseClickListener()
    { }

    public WeaponLicenseClickListener(int kind)
    { }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        dialog.cancel();
    }
}
