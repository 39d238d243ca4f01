// Plain stand-in of com.google.android.gms.maps.model.RoundCap for this build.
package com.google.android.gms.maps.model;

public final class RoundCap extends Cap {
    public RoundCap() {
        super();
    }

    @Override
    public String toString() {
        return "[RoundCap]";
    }
}
