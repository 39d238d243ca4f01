// Plain stand-in of com.google.android.gms.maps.model.GroundOverlay for this build: a ground overlay the
// stand-in GoogleMap keeps; remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class GroundOverlay {
    private final List<? super GroundOverlay> owner;

    /** Made by the stand-in GoogleMap.addGroundOverlay, which adds it to owner. */
    public GroundOverlay(String id, GroundOverlayOptions options, List<? super GroundOverlay> owner) {
        if (options.getImage() == null) {
            throw new IllegalArgumentException("Options doesn't specify an image");
        }
        if (options.getLocation() == null && options.getBounds() == null) {
            throw new IllegalArgumentException("Options doesn't specify a position");
        }
        this.owner = owner;
    }

    public void remove() {
        owner.remove(this);
    }

    public void setVisible(boolean visible) {
    }
}
