/*
 * Dialog button listener that cancels the dialog it is attached to, whichever button was pressed.
 */
package se.jalbemex.wehunt.datahandling;

public final class CancelOnClickListener implements android.content.DialogInterface.OnClickListener
{
	public CancelOnClickListener()
	{
	}

	@Override
	public final void onClick(android.content.DialogInterface dialog, int which)
	{
		dialog.cancel();
	}

	public CancelOnClickListener(int i)
	{
	}
}
