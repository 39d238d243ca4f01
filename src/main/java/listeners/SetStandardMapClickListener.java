package listeners;

import android.view.View;

import se.jalbemex.wehunt.navdrawer.SelectMapModeRow;

/**
 * Forwards the click to SelectMapModeRow.setStandardMapType. The int constructor ignores its argument.
 */
public final class SetStandardMapClickListener implements View.OnClickListener {
    public SetStandardMapClickListener(int i) {
    }

    @Override
    public final void onClick(View v) {
        SelectMapModeRow.setStandardMapType(v);
    }
}
