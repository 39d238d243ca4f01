package se.jalbemex.wehunt.map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polyline;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.List;

import se.jalbemex.wehunt.location.HunterLocationManager;

/**
 * The main map as a screen hosts it: J37, the rangefinder line from the hunter to the map centre
 * while the map is dragged.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class WehuntMapFragmentTest {

    static WehuntMapFragment startMap() {
        AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        WehuntMapFragment fragment = new WehuntMapFragment();
        activity.getSupportFragmentManager().beginTransaction().add(android.R.id.content, fragment).commitNow();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull("map ready", fragment.getMap());
        return fragment;
    }

    @Test
    public void rangefinderDrawsFromTheHunterToTheMapCentreWhileDragging() {
        WehuntMapFragment fragment = startMap();
        Location hunter = new Location(LocationManager.GPS_PROVIDER);
        hunter.setLatitude(59.3293);
        hunter.setLongitude(18.0686);
        hunter.setAccuracy(5);
        hunter.setTime(System.currentTimeMillis());
        HunterLocationManager.instance().locationChanged(hunter);

        LatLng centre = new LatLng(59.335, 18.075);
        fragment.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(centre, 15));
        shadowOf(Looper.getMainLooper()).idle();
        fragment.onCameraMoveStarted(GoogleMap.OnCameraMoveStartedListener.REASON_GESTURE);
        shadowOf(Looper.getMainLooper()).idle();

        boolean found = false;
        for (Polyline line : fragment.googleMap.getPolylines()) {
            List<LatLng> points = line.getPoints();
            if (points.size() == 2 && points.get(1).equals(centre)) {
                assertEquals(59.3293, points.get(0).latitude, 1e-6);
                found = true;
            }
        }
        assertTrue("ruler line from the hunter to the centre", found);
    }
}
