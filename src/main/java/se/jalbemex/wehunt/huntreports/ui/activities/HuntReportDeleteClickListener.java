/*
 * Dialog click listener that forwards each click, with its dialog and button index, to
 * HuntReportEventActivity.ignoreCancelClick; neither constructor keeps state.
 */
package se.jalbemex.wehunt.huntreports.ui.activities;

import android.content.DialogInterface;

public final class HuntReportDeleteClickListener implements DialogInterface.OnClickListener {
	public HuntReportDeleteClickListener() {
	}

	public HuntReportDeleteClickListener(int i) {
	}

	@Override
	public final void onClick(DialogInterface dialogInterface, int i) {
		HuntReportEventActivity.ignoreCancelClick(dialogInterface, i);
	}
}
