// Plain stand-in of com.google.android.gms.maps.model.TileProvider for this build: the source of a tile
// overlay's images (the stand-in map asks for none, as it draws nothing).
package com.google.android.gms.maps.model;

public interface TileProvider {
    Tile NO_TILE = new Tile(-1, -1, null);

    Tile getTile(int x, int y, int zoom);
}
