// Plain stand-in of com.google.android.gms.maps.model.TileOverlay for this build: a tile overlay the
// stand-in GoogleMap keeps (its provider); remove() takes it off the map. The
// stand-in draws no tiles, so it never calls the provider.
package com.google.android.gms.maps.model;

import java.util.List;

public final class TileOverlay {
    private final List<? super TileOverlay> owner;
    private final TileProvider tileProvider;

    /** Made by the stand-in GoogleMap.addTileOverlay, which adds it to owner. */
    public TileOverlay(String id, TileOverlayOptions options, List<? super TileOverlay> owner) {
        if (options.getTileProvider() == null) {
            throw new IllegalArgumentException("no tileProvider in TileOverlayOptions");
        }
        this.owner = owner;
        tileProvider = options.getTileProvider();
    }

    public void remove() {
        owner.remove(this);
    }

    /** The stand-in caches no tiles, so there is nothing to clear. */
    public void clearTileCache() {
    }

    /** Stand-in read-back: the provider given in the options. */
    public TileProvider getTileProvider() {
        return tileProvider;
    }
}
