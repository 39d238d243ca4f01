// Plain stand-in of com.google.android.gms.maps.UiSettings for this build: takes the flags; nothing is shown, so none is kept.
package com.google.android.gms.maps;

public final class UiSettings {
    UiSettings() {
    }

    public void setZoomControlsEnabled(boolean enabled) {
    }

    public void setMyLocationButtonEnabled(boolean enabled) {
    }
}
