// Plain stand-in of com.google.android.gms.maps.model.Circle for this build: a circle the stand-in
// GoogleMap keeps (its centre and radius); remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.List;

public final class Circle {
    private final String id;
    private final List<? super Circle> owner;
    private LatLng center;
    private double radius;
    private boolean visible = true;

    /** Made by the stand-in GoogleMap.addCircle, which adds it to owner. */
    public Circle(String id, CircleOptions options, List<? super Circle> owner) {
        if (options.getCenter() == null) {
            throw new IllegalArgumentException("no center in CircleOptions");
        }
        this.id = id;
        this.owner = owner;
        center = options.getCenter();
        radius = options.getRadius();
    }

    public void remove() {
        owner.remove(this);
    }

    public LatLng getCenter() {
        return center;
    }

    public void setCenter(LatLng center) {
        this.center = center;
    }

    public void setRadius(double radius) {
        this.radius = radius;
    }

    public void setStrokeWidth(float width) {
    }

    public void setStrokeColor(int color) {
    }

    public void setZIndex(float zIndex) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public String toString() {
        return "Circle{" + id + " " + center + " r=" + radius + "}";
    }
}
