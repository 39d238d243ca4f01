// Plain stand-in of com.google.android.gms.maps.model.Cap for this build: the end of a polyline.
package com.google.android.gms.maps.model;

public class Cap {
    Cap() {
    }
}
