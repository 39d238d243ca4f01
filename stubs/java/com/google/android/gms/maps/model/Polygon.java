// Plain stand-in of com.google.android.gms.maps.model.Polygon for this build: a polygon the stand-in
// GoogleMap keeps (its points); remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polygon {
    private final String id;
    private final List<? super Polygon> owner;
    private List<LatLng> points;

    /** Made by the stand-in GoogleMap.addPolygon, which adds it to owner. */
    public Polygon(String id, PolygonOptions options, List<? super Polygon> owner) {
        this.id = id;
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
    }

    public void remove() {
        owner.remove(this);
    }

    public List<LatLng> getPoints() {
        return new ArrayList<>(points);
    }

    public void setPoints(List<LatLng> points) {
        this.points = new ArrayList<>(points);
    }

    public void setStrokeWidth(float width) {
    }

    public void setStrokeColor(int color) {
    }

    public void setFillColor(int color) {
    }

    public void setZIndex(float zIndex) {
    }

    public void setVisible(boolean visible) {
    }

    public void setClickable(boolean clickable) {
    }

    @Override
    public String toString() {
        return "Polygon{" + id + " " + points.size() + " points}";
    }
}
