package listeners;

import android.widget.CompoundButton;

import se.jalbemex.wehunt.navdrawer.PublishUserPositionRow;

/**
 * Forwards the change to PublishUserPositionRow.onPublishPositionChanged. The int constructor ignores its argument.
 */
public final class PublishUserPositionCheckChangeListener implements CompoundButton.OnCheckedChangeListener {
    public PublishUserPositionCheckChangeListener(int i) {
    }

    @Override
    public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        PublishUserPositionRow.onPublishPositionChanged(buttonView, isChecked);
    }
}
