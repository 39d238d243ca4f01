/*
 * Dialog click listener that passes every click, with its dialog and button index, to
 * CheckInOutView.cancelDialog.
 */
package se.jalbemex.wehunt.map.components;

import android.content.DialogInterface;

public final class CheckInOutClickListener implements DialogInterface.OnClickListener
{
    public CheckInOutClickListener()
    {
    }

    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        CheckInOutView.cancelDialog(dialog, which);
    }

    // The argument is not used.
    public CheckInOutClickListener(int variant)
    {
    }
}
