package com.google.android.gms.maps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Point;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

import org.junit.Test;

/**
 * Rules of the stand-in map that the map jobs rest on: screen points convert back to the same
 * coordinate (hit tests on borders and the distance ruler), and a bounds update shows the whole
 * bounds inside the padding (zoom to hunt area), but needs a laid-out map when no size is given.
 */
public class ProjectionTest {
    private static final int WIDTH = 1080;
    private static final int HEIGHT = 1920;
    private static final CameraPosition CAMERA = new CameraPosition(new LatLng(59.33, 18.06), 14f, 0f, 0f);

    @Test
    public void screenLocationConvertsBackToTheSameCoordinate() {
        Projection projection = new Projection(CAMERA, WIDTH, HEIGHT, 2f);
        LatLng place = new LatLng(59.335, 18.05);

        Point point = projection.toScreenLocation(place);
        LatLng back = projection.fromScreenLocation(point);

        assertEquals(new Point(WIDTH / 2, HEIGHT / 2), projection.toScreenLocation(CAMERA.target));
        assertTrue(point.x < WIDTH / 2 && point.y < HEIGHT / 2);
        assertEquals(place.latitude, back.latitude, 1e-5);
        assertEquals(place.longitude, back.longitude, 1e-5);
    }

    @Test
    public void boundsUpdateShowsTheBoundsInsideThePadding() {
        LatLngBounds bounds = new LatLngBounds(new LatLng(59.30, 17.90), new LatLng(59.40, 18.20));
        int padding = 60;

        CameraPosition fitted = CameraUpdateFactory.newLatLngBounds(bounds, WIDTH, HEIGHT, padding)
                .change.apply(CAMERA, WIDTH, HEIGHT, 2f, false);
        Projection projection = new Projection(fitted, WIDTH, HEIGHT, 2f);
        Point southWest = projection.toScreenLocation(bounds.southwest);
        Point northEast = projection.toScreenLocation(bounds.northeast);

        assertTrue(southWest.x >= padding - 1 && northEast.x <= WIDTH - padding + 1);
        assertTrue(northEast.y >= padding - 1 && southWest.y <= HEIGHT - padding + 1);
        // The longitude span fills the narrower side.
        assertEquals(WIDTH - 2 * padding, northEast.x - southWest.x, 2);
    }

    @Test(expected = IllegalStateException.class)
    public void boundsUpdateWithPaddingOnlyNeedsALaidOutMap() {
        LatLngBounds bounds = new LatLngBounds(new LatLng(59.30, 17.90), new LatLng(59.40, 18.20));
        CameraUpdateFactory.newLatLngBounds(bounds, 30).change.apply(CAMERA, WIDTH, HEIGHT, 2f, false);
    }
}
