package listeners;

import android.view.View;

import se.jalbemex.wehunt.navdrawer.SelectMapModeRow;

/**
 * Forwards the click to SelectMapModeRow.setSatelliteMapType. The int constructor ignores its argument.
 */
public final class SetSatelliteMapClickListener implements View.OnClickListener {
    public SetSatelliteMapClickListener(int i) {
    }

    @Override
    public final void onClick(View v) {
        SelectMapModeRow.setSatelliteMapType(v);
    }
}
