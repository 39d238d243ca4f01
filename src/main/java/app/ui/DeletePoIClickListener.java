/*
 * Dialog click handler that passes its stored PoI to the map fragment's deletePoIConfirmed
 * whatever button was pressed; it neither reads nor closes the dialog.
 */
package app.ui;

import android.content.DialogInterface;

import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.map.WehuntMapFragment;

public final class DeletePoIClickListener implements DialogInterface.OnClickListener {
	public final WehuntMapFragment fragment;
	public final PoI poi;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.fragment.deletePoIConfirmed(this.poi);
	}

	public DeletePoIClickListener(WehuntMapFragment fragment, PoI poi) {
		this.fragment = fragment;
		this.poi = poi;
	}
}
