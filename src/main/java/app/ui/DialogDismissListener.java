/*
 * View click handler that dismisses the AlertDialog given at construction, rather than cancelling
 * it, whichever view was clicked.
 */
package app.ui;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

public final class DialogDismissListener implements View.OnClickListener {
	public final AlertDialog dialog;

	@Override
	public final void onClick(View v) {
		dialog.dismiss();
	}

	public DialogDismissListener(AlertDialog dialog) {
		this.dialog = dialog;
	}
}
