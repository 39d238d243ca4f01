// Plain stand-in of com.google.android.gms.maps.model.PatternItem for this build: one element of a
// stroke pattern (dash, gap or dot) with its length in pixels.
package com.google.android.gms.maps.model;

/**
 * Unlike the SDK class, this stub is not Parcelable. It keeps only a type code and a length, and
 * only a dot may leave the length out.
 */
public class PatternItem {
    static final int TYPE_DASH = 0;
    static final int TYPE_DOT = 1;
    static final int TYPE_GAP = 2;

    private final int type;
    private final Float length;

    PatternItem(int type, Float length) {
        if (type != TYPE_DOT && (length == null || length < 0f)) {
            throw new IllegalArgumentException("Invalid PatternItem: type=" + type + " length=" + length);
        }
        this.type = type;
        this.length = length;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof PatternItem)) {
            return false;
        }
        PatternItem other = (PatternItem) o;
        return type == other.type && (length == null ? other.length == null : length.equals(other.length));
    }

    @Override
    public int hashCode() {
        return 31 * type + (length == null ? 0 : length.hashCode());
    }

    @Override
    public String toString() {
        return "[PatternItem: type=" + type + " length=" + length + "]";
    }
}
