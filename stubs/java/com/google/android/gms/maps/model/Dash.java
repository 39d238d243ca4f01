// Plain stand-in of com.google.android.gms.maps.model.Dash for this build: a dash of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Dash extends PatternItem {
    public final float length;

    public Dash(float length) {
        super(TYPE_DASH, length);
        this.length = length;
    }

    @Override
    public String toString() {
        return "[Dash: length=" + length + "]";
    }
}
