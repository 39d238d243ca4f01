// Plain stand-in of com.google.android.gms.maps.model.GroundOverlayOptions for this build: an image laid
// on the ground, placed by bounds.
package com.google.android.gms.maps.model;

public final class GroundOverlayOptions {
    private BitmapDescriptor image;
    /**
     * With no position(...) setter here, unlike the real class, location is never set, so
     * placement can come only from bounds.
     */
    private LatLng location;
    private LatLngBounds bounds;

    public GroundOverlayOptions() {
    }

    public GroundOverlayOptions image(BitmapDescriptor image) {
        if (image == null) {
            throw new NullPointerException("imageDescriptor must not be null");
        }
        this.image = image;
        return this;
    }

    public GroundOverlayOptions positionFromBounds(LatLngBounds bounds) {
        if (location != null) {
            throw new IllegalStateException("Position has already been set using position: " + location);
        }
        this.bounds = bounds;
        return this;
    }

    public BitmapDescriptor getImage() {
        return image;
    }

    public LatLng getLocation() {
        return location;
    }

    public LatLngBounds getBounds() {
        return bounds;
    }
}
