/*
 * Dialog click handler that forwards the which argument, the position of a clicked list item, to
 * the fragment's onPoiTypeSelected.
 */
package app.ui;

import android.content.DialogInterface;

import se.jalbemex.wehunt.map.WehuntMapFragment;

public final class MapItemClickListener implements DialogInterface.OnClickListener {
	public final WehuntMapFragment fragment;

	@Override
	public final void onClick(DialogInterface dialog, int which) {
		this.fragment.onPoiTypeSelected(which);
	}

	public MapItemClickListener(WehuntMapFragment fragment) {
		this.fragment = fragment;
	}
}
