package com.briririx.lmmap;

public class MapTileConstants {

    // The pixel size of a map tile.
    public static final double TILE_SIZE = 256.0;

    public static final int MIN_RENDER_TLS_ZOOM_LEVEL = 9;

    public static final int BASE_TILE_SIZE_IN_SWEREF99 = 5000;
    public static final int TILE_SIZE_IN_SWEREF99 = 1000;

    /**
     * X is northing and Y is easting.
     */
    public static final int TILE_ORIGIN_X_IN_SWEREF99 = 6490000;
    public static final int TILE_ORIGIN_Y_IN_SWEREF99 = 565000;
}
