// Plain stand-in of com.google.android.gms.maps.CameraUpdateFactory for this build: camera changes in
// the Web Mercator terms of the stand-in Projection (bounds fitted to the view less padding; bearing and
// tilt reset by newLatLngBounds, as in the real one).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLng(final LatLng latLng) {
        return new CameraUpdate((current, width, height, density, sized) ->
                new CameraPosition(latLng, current.zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newLatLngZoom(final LatLng latLng, final float zoom) {
        return new CameraUpdate((current, width, height, density, sized) ->
                new CameraPosition(latLng, zoom, current.tilt, current.bearing));
    }

    public static CameraUpdate newCameraPosition(final CameraPosition cameraPosition) {
        return new CameraUpdate((current, width, height, density, sized) -> cameraPosition);
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int padding) {
        return new CameraUpdate((current, width, height, density, sized) -> {
            if (!sized) {
                throw new IllegalStateException("Error using newLatLngBounds(LatLngBounds, int): Map size can't be 0. "
                        + "Most likely, layout has not yet occured for the map view.  Either wait until layout has "
                        + "occurred or use newLatLngBounds(LatLngBounds, int, int, int) which allows you to specify "
                        + "the map's dimensions.");
            }
            return fit(bounds, width, height, padding, density);
        });
    }

    public static CameraUpdate newLatLngBounds(final LatLngBounds bounds, final int width, final int height, final int padding) {
        return new CameraUpdate((current, viewWidth, viewHeight, density, sized) -> fit(bounds, width, height, padding, density));
    }

    public static CameraUpdate zoomIn() {
        return zoomBy(1f);
    }

    public static CameraUpdate zoomOut() {
        return zoomBy(-1f);
    }

    private static CameraUpdate zoomBy(final float amount) {
        return new CameraUpdate((current, width, height, density, sized) ->
                new CameraPosition(current.target, current.zoom + amount, current.tilt, current.bearing));
    }

    public static CameraUpdate scrollBy(final float xPixel, final float yPixel) {
        return new CameraUpdate((current, width, height, density, sized) -> {
            LatLng target = Projection.fromScreen(current, width, height, density, width / 2.0 + xPixel, height / 2.0 + yPixel);
            return new CameraPosition(target, current.zoom, current.tilt, current.bearing);
        });
    }

    // The camera that shows bounds as large as possible inside width x height less padding on each side.
    static CameraPosition fit(LatLngBounds bounds, int width, int height, int padding, float density) {
        double west = bounds.southwest.longitude;
        double east = bounds.northeast.longitude;
        double spanX = (east >= west ? east - west : east + 360.0 - west) / 360.0;
        double top = Projection.mercatorY(bounds.northeast.latitude);
        double bottom = Projection.mercatorY(bounds.southwest.latitude);
        double spanY = bottom - top;
        double innerWidth = Math.max(1, width - 2 * padding);
        double innerHeight = Math.max(1, height - 2 * padding);
        // fit sets no upper limit on zoom. Bounds of a single point give zero spans on both axes,
        // so zoomX and zoomY are both positive infinity. The real SDK shows such bounds at the
        // highest zoom it allows instead.
        double zoomX = spanX > 0 ? log2(innerWidth / (spanX * 256.0 * density)) : Double.POSITIVE_INFINITY;
        double zoomY = spanY > 0 ? log2(innerHeight / (spanY * 256.0 * density)) : Double.POSITIVE_INFINITY;
        float zoom = (float) Math.min(zoomX, zoomY);
        LatLng target = new LatLng(Projection.latitudeOf((top + bottom) / 2.0), bounds.getCenter().longitude);
        return new CameraPosition(target, zoom, 0f, 0f);
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2.0);
    }
}
