/*
 * Adapts a HuntHelper.ConfirmAction to a dialog click listener: a click on any button, whatever
 * its which value, runs onConfirm.
 */
package se.jalbemex.wehunt.datahandling;

import android.content.DialogInterface;

public final class CallbackClickListener implements DialogInterface.OnClickListener
{
	public final HuntHelper.ConfirmAction callback;
	public CallbackClickListener(HuntHelper.ConfirmAction callback)
	{
		this.callback = callback;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		callback.onConfirm();
	}
}
