package listeners;

import android.view.View;

import se.jalbemex.wehunt.navdrawer.SelectMapModeRow;

/**
 * Forwards the click to SelectMapModeRow.setHybridMapType. The int constructor ignores its argument.
 */
public final class SetHybridMapClickListener implements View.OnClickListener {
    public SetHybridMapClickListener(int i) {
    }

    @Override
    public final void onClick(View v) {
        SelectMapModeRow.setHybridMapType(v);
    }
}
