/*
 * Sends every touch on the view it is attached to, with that view and event, to
 * DeviceInfoFragment.forwardTouch for the fragment given at construction.
 */
package se.jalbemex.wehunt.map.dogpanel;

import android.view.MotionEvent;
import android.view.View;

public final class DeviceInfoTouchListener implements View.OnTouchListener {
    public final DeviceInfoFragment fragment;

    public DeviceInfoTouchListener(DeviceInfoFragment deviceInfoFragment) {
        this.fragment = deviceInfoFragment;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        DeviceInfoFragment.forwardTouch(this.fragment, view, motionEvent);
        // Returning true marks the event as consumed, so the view's own touch handling does not
        // run.
        return true;
    }
}
