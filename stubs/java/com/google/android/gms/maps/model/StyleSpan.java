// Plain stand-in of com.google.android.gms.maps.model.StyleSpan for this build: a solid colour over a
// number of polyline segments.
package com.google.android.gms.maps.model;

public final class StyleSpan {
    public StyleSpan(int color) {
        this(color, 1.0);
    }

    public StyleSpan(int color, double segments) {
        if (segments <= 0.0) {
            throw new IllegalArgumentException("A style must be applied to some segments on a polyline.");
        }
    }
}
