// Plain stand-in of com.google.android.gms.maps.CameraUpdate for this build: a change of camera made by
// CameraUpdateFactory, applied by the stand-in GoogleMap to its camera and view size.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;

public final class CameraUpdate {
    interface Change {
        /** sized is false while the map view has not been laid out (width and height then are defaults). */
        CameraPosition apply(CameraPosition current, int width, int height, float density, boolean sized);
    }

    final Change change;

    CameraUpdate(Change change) {
        this.change = change;
    }
}
