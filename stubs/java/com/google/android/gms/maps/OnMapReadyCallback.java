// Plain stand-in of com.google.android.gms.maps.OnMapReadyCallback for this build.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
