// Plain stand-in of com.google.android.gms.maps.model.Gap for this build: a gap of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Gap extends PatternItem {
    public final float length;

    public Gap(float length) {
        super(TYPE_GAP, length);
        this.length = length;
    }

    @Override
    public String toString() {
        return "[Gap: length=" + length + "]";
    }
}
