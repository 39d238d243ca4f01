/*
 * Forwards each view click to the static GPSActivity.onGpsViewHandlerClicked handler; the int
 * constructor ignores its argument.
 */
package se.jalbemex.wehunt.devices.ui;

import android.view.View;

public final class GpsViewClickHandler implements View.OnClickListener {
    public GpsViewClickHandler() {
    }

    public GpsViewClickHandler(int i) {
    }

    @Override
    public final void onClick(View view) {
        GPSActivity.onGpsViewHandlerClicked(view);
    }
}
