/*
 * Dialog button listener that passes each click's dialog and button id to
 * ProfileActivity.cancelDialog; the int constructor argument is ignored.
 */
package se.jalbemex.wehunt.users;

import android.content.DialogInterface;

public final class CancelDialogListener implements DialogInterface.OnClickListener
{
    public CancelDialogListener()
    { }

    public CancelDialogListener(int kind)
    { }

    @Override
    public final void onClick(DialogInterface dialog, int id)
    {
        ProfileActivity.cancelDialog(dialog, id);
    }
}
