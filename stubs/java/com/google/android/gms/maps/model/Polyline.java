// Plain stand-in of com.google.android.gms.maps.model.Polyline for this build: a polyline the stand-in
// GoogleMap keeps (its points and colour); remove() takes it off the map.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {
    private final String id;
    private final List<? super Polyline> owner;
    private List<LatLng> points;
    private int color;

    /** Made by the stand-in GoogleMap.addPolyline, which adds it to owner. */
    public Polyline(String id, PolylineOptions options, List<? super Polyline> owner) {
        this.id = id;
        this.owner = owner;
        points = new ArrayList<>(options.getPoints());
        color = options.getColor();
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

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
    }

    public void setZIndex(float zIndex) {
    }

    public void setVisible(boolean visible) {
    }

    public void setPattern(List<PatternItem> pattern) {
    }

    @Override
    public String toString() {
        return "Polyline{" + id + " " + points.size() + " points}";
    }
}
