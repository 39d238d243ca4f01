/*
 * Forwards each view click to the static GPSActivity.onGpsViewClicked handler; the int constructor
 * ignores its argument.
 */
package se.jalbemex.wehunt.devices.ui;

import android.view.View;

public final class GpsViewClickListener implements android.view.View.OnClickListener {
    public GpsViewClickListener() {
    }

    public GpsViewClickListener(int i) {
    }

    @Override
    public final void onClick(View view) {
        GPSActivity.onGpsViewClicked(view);
    }
}
