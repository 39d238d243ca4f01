package listeners;

import android.widget.CompoundButton;

import se.jalbemex.wehunt.navdrawer.LeftHandedRow;

/**
 * Forwards the change to LeftHandedRow.onLeftHandedChanged. The int constructor ignores its argument.
 */
public final class LeftHandedCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public LeftHandedCheckChangeListener(int i) {
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        LeftHandedRow.onLeftHandedChanged(buttonView, isChecked);
    }
}
