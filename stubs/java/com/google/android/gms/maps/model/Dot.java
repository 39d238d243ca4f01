// Plain stand-in of com.google.android.gms.maps.model.Dot for this build: a dot of a stroke pattern.
package com.google.android.gms.maps.model;

public final class Dot extends PatternItem {
    public Dot() {
        super(TYPE_DOT, null);
    }

    @Override
    public String toString() {
        return "[Dot]";
    }
}
