// Plain stand-in of com.google.android.gms.maps.model.Tile for this build: an encoded tile image
// (PNG/JPEG bytes).
package com.google.android.gms.maps.model;

public final class Tile {
    public final byte[] data;

    public Tile(int width, int height, byte[] data) {
        this.data = data;
    }
}
