// Plain stand-in of com.google.android.gms.maps.model.Marker for this build: a marker the stand-in
// GoogleMap keeps (position, title, snippet, visibility, info-window state); remove() takes it off
// the map, showInfoWindow() runs the map's InfoWindowAdapter. Nothing is drawn.
package com.google.android.gms.maps.model;

import java.util.List;
import java.util.function.Consumer;

public final class Marker {
    private final String id;
    private final List<? super Marker> owner;
    private final Consumer<Marker> onShowInfoWindow;
    private LatLng position;
    private String title;
    private String snippet;
    private boolean visible = true;
    private boolean infoWindowShown;

    /** Made by the stand-in GoogleMap.addMarker, which adds it to owner. */
    public Marker(String id, MarkerOptions options, List<? super Marker> owner, Consumer<Marker> onShowInfoWindow) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        this.id = id;
        this.owner = owner;
        this.onShowInfoWindow = onShowInfoWindow;
        position = options.getPosition();
        title = options.getTitle();
        snippet = options.getSnippet();
        visible = options.isVisible();
    }

    public void remove() {
        infoWindowShown = false;
        owner.remove(this);
    }

    public LatLng getPosition() {
        return position;
    }

    public void setPosition(LatLng latlng) {
        if (latlng == null) {
            throw new IllegalArgumentException("latlng cannot be null - a position is required.");
        }
        position = latlng;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getSnippet() {
        return snippet;
    }

    public void setSnippet(String snippet) {
        this.snippet = snippet;
    }

    /**
     * This setter, like setAnchor, setRotation, setAlpha and setZIndex below, ignores its
     * argument, and there are no matching getters, whereas the real Marker applies and returns
     * these values.
     */
    public void setIcon(BitmapDescriptor icon) {
    }

    public void setAnchor(float u, float v) {
    }

    public boolean isVisible() {
        return visible;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
        if (!visible) {
            infoWindowShown = false;
        }
    }

    public void setRotation(float rotation) {
    }

    public void setAlpha(float alpha) {
    }

    public void setZIndex(float zIndex) {
    }

    /**
     * The tag is dropped and there is no getTag, whereas the real Marker keeps the tag and returns
     * it from getTag.
     */
    public void setTag(Object tag) {
    }

    public void showInfoWindow() {
        if (!visible) {
            return;
        }
        infoWindowShown = true;
        if (onShowInfoWindow != null) {
            onShowInfoWindow.accept(this);
        }
    }

    public void hideInfoWindow() {
        infoWindowShown = false;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown;
    }

    @Override
    public String toString() {
        return "Marker{" + id + " " + position + " title=" + title + "}";
    }
}
