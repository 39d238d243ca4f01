/*
 * Dialog click listener that hides the select-print-area view through the held manager, whichever
 * button was pressed.
 */
package se.jalbemex.wehunt.map.printing;

import android.content.DialogInterface;

public final class HidePrintAreaClickListener implements DialogInterface.OnClickListener
{
	public final SelectPrintAreaViewManager manager;

	public HidePrintAreaClickListener(final SelectPrintAreaViewManager manager)
	{
		this.manager = manager;
	}

	@Override
	public final void onClick(DialogInterface dialog, int which)
	{
		manager.hideSelectPrintAreaView();
	}
}
