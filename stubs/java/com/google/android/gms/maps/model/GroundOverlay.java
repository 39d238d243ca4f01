// Plain stand-in of com.google.android.gms.maps.model.GroundOverlay for this build: a ground overlay the
// stand-in GoogleMap keeps (values copied from its GroundOverlayOptions, visibility, z-index, tag);
// remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final String id;
    private final List<? super GroundOverlay> owner;
    private final BitmapDescriptor image;
    private final LatLng position;
    private final float width;
    private final LatLngBounds bounds;
    private float zIndex;
    private boolean visible = true;
    private Object tag;

    /** Made by the stand-in GoogleMap.addGroundOverlay, which adds it to owner. */
    public GroundOverlay(String id, GroundOverlayOptions options, List<? super GroundOverlay> owner) {
        if (options.getImage() == null) {
            throw new IllegalArgumentException("Options doesn't specify an image");
        }
        if (options.getLocation() == null && options.getBounds() == null) {
            throw new IllegalArgumentException("Options doesn't specify a position");
        }
        this.id = id;
        this.owner = owner;
        image = options.getImage();
        position = options.getLocation();
        width = options.getWidth();
        bounds = options.getBounds();
    }

    public void remove() {
        owner.remove(this);
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
