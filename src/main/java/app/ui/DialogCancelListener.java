/*
 * Dialog click handler that cancels its dialog on any button; the int constructor ignores its
 * argument.
 */
package app.ui;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnClickListener {
	@Override
	public final void onClick(DialogInterface dialog, int which) {
		dialog.cancel();
	}

	public DialogCancelListener() {}

	public DialogCancelListener(int i) {}
}
