// Replacement of com.google.android.gms.location.LocationCallback for this build: receives the
// locations that FusedLocationProviderClient forwards.
package com.google.android.gms.location;

public abstract class LocationCallback {
    public void onLocationResult(LocationResult result) {
    }
}
