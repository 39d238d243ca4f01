// Plain stand-in of com.google.android.gms.maps.Projection for this build: a snapshot of the camera and
// the map view's size, mapping LatLng to screen pixels and back by Web Mercator (256 dp world tiles at
// zoom 0, the camera target at the view's centre; tilt and bearing are not applied).
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public final class Projection {
    private final CameraPosition camera;
    private final int width;
    private final int height;
    private final float density;

    Projection(CameraPosition camera, int width, int height, float density) {
        this.camera = camera;
        this.width = width;
        this.height = height;
        this.density = density;
    }

    public Point toScreenLocation(LatLng location) {
        double[] xy = toScreen(camera, width, height, density, location);
        return new Point((int) Math.round(xy[0]), (int) Math.round(xy[1]));
    }

    public LatLng fromScreenLocation(Point point) {
        return fromScreen(camera, width, height, density, point.x, point.y);
    }

    // Size of the whole world in pixels at the given zoom.
    static double worldSize(float zoom, float density) {
        return 256.0 * density * Math.pow(2.0, zoom);
    }

    // Mercator x of a longitude, as a fraction of the world [0, 1).
    static double mercatorX(double longitude) {
        return (longitude + 180.0) / 360.0;
    }

    // Mercator y of a latitude, as a fraction of the world (0 at the top, 1 at the bottom).
    static double mercatorY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1.0 + sin) / (1.0 - sin)) / (4.0 * Math.PI);
    }

    static double latitudeOf(double mercatorY) {
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1.0 - 2.0 * mercatorY))));
    }

    static double[] toScreen(CameraPosition camera, int width, int height, float density, LatLng location) {
        double world = worldSize(camera.zoom, density);
        double dx = mercatorX(location.longitude) - mercatorX(camera.target.longitude);
        // The nearest copy of the world: no point is more than half a world away horizontally.
        dx = dx - Math.floor(dx + 0.5);
        double dy = mercatorY(location.latitude) - mercatorY(camera.target.latitude);
        return new double[] {width / 2.0 + dx * world, height / 2.0 + dy * world};
    }

    static LatLng fromScreen(CameraPosition camera, int width, int height, float density, double x, double y) {
        double world = worldSize(camera.zoom, density);
        double mx = mercatorX(camera.target.longitude) + (x - width / 2.0) / world;
        double my = mercatorY(camera.target.latitude) + (y - height / 2.0) / world;
        return new LatLng(latitudeOf(my), mx * 360.0 - 180.0);
    }
}
