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

import android.Manifest;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.briririx.connect.datalayer.users.User;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.Marker;

import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.pois.PassPoIType;
import se.jalbemex.wehunt.datahandling.pois.PoI;
import se.jalbemex.wehunt.datahandling.pois.PoIManager;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.firebase.FirebaseUserLocationObject;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.location.HunterLocationServiceTest;
import se.jalbemex.wehunt.map.components.CheckInOutView;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

/**
 * The main map: J37, the rangefinder line from the hunter to the map centre while the map is
 * dragged; from the main screen J35 check in/out at a stand, J38 the radar's distance circles, J42
 * hunters' live positions, and a call that waits for the phone permission.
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

    static WehuntMapFragment mainScreenMap(ActivityController<WeHuntActivity> screen) {
        WehuntMapFragment fragment = (WehuntMapFragment) screen.get().getSupportFragmentManager().findFragmentById(R.id.wehunt_map_fragment);
        AppTestSupport.waitUntil("map ready", () -> fragment.getMap() != null);
        return fragment;
    }

    static int circlesAround(GoogleMap map, double latitude, double longitude) {
        int count = 0;
        for (Circle circle : map.getCircles())
            if (circle.isVisible() && Math.abs(circle.getCenter().latitude - latitude) < 1e-6 && Math.abs(circle.getCenter().longitude - longitude) < 1e-6)
                count++;
        return count;
    }

    @Test
    public void radarDrawsDistanceCirclesAroundTheHunterUntilSwitchedOff() {
        WehuntMapFragment map = mainScreenMap(AppTestSupport.startMainScreen());
        HunterLocationManager.instance().locationChanged(HunterLocationServiceTest.fix(59.3293, 18.0686));
        map.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(59.3293, 18.0686), 15));
        AppTestSupport.waitUntil("distance circles", () -> circlesAround(map.googleMap, 59.3293, 18.0686) > 0);

        WeHuntPreferences.instance().setShowRadar(false);
        AppTestSupport.waitUntil("radar off", () -> circlesAround(map.googleMap, 59.3293, 18.0686) == 0);
    }

    @Test
    public void checksInAtANearbyPassDuringAHuntAndOutAgain() throws Exception {
        ActivityController<WeHuntActivity> screen = AppTestSupport.startMainScreen();
        WehuntMapFragment map = mainScreenMap(screen);
        HuntGroup hunt = HunterLocationServiceTest.startedHunt(screen.get());
        PoI pass = PassPoIType.type().createPoI();
        pass.setName("Pass 7");
        pass.setLocation(HunterLocationServiceTest.fix(57.5, 14.25));
        pass.setParentId(hunt.getHuntAreaGroupId());
        AppTestSupport.save(pass);
        PoIManager poIs = HuntDataManager.sharedInstance().getPoIManagerForGroupId(hunt.getHuntAreaGroupId());
        poIs.reloadAllPoIs();
        AppTestSupport.waitUntil("pass loaded", () -> !poIs.reloadInProgress() && poIs.getNumberOfPoIs() == 1);

        // 10 m north of the pass
        HunterLocationManager.instance().locationChanged(HunterLocationServiceTest.fix(57.50009, 14.25));
        CheckInOutView box = map.checkInOutView;
        AppTestSupport.waitUntil("check-in offered", () -> box.nearbyPoIContainer.getVisibility() == View.VISIBLE);
        assertEquals("Pass 7", box.nearbyPoIName.getText().toString());
        box.checkInButton.performClick();
        assertEquals(pass.getEntityId(), HunterLocationManager.instance().getCheckInInfo().getPoIId());
        assertEquals(View.VISIBLE, box.checkedInContainer.getVisibility());
        assertEquals(57.5, HunterLocationManager.instance().getUserLocation().getLatitude(), 1e-9);

        box.checkOutButton.performClick();
        assertEquals(map.getString(R.string.pref_promt_confirm_checkout, "Pass 7"), AppTestSupport.shownMessage());
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, HunterLocationManager.instance().getCheckInInfo());
        assertEquals(View.GONE, box.checkedInContainer.getVisibility());
    }

    @Test
    public void anotherHuntersPublishedPositionShowsAsAMarker() throws Exception {
        ActivityController<WeHuntActivity> screen = AppTestSupport.startMainScreen();
        WehuntMapFragment map = mainScreenMap(screen);
        HunterLocationServiceTest.signedInToFirebase();
        AppTestSupport.grantPro();
        HuntGroup hunt = HunterLocationServiceTest.startedHunt(screen.get());

        User other = new User();
        other.setEntityId("hunter-anna");
        other.setFirstName("Anna");
        other.setLastName("Berg");
        FirebaseConnection.sharedInstance().getDatabase(HunterLocationServiceTest.SHARD).getReference()
                .child("groups/" + hunt.getEntityId() + "/hunterLocations/hunter-anna")
                .setValue(new FirebaseUserLocationObject(other, HunterLocationServiceTest.fix(57.61, 14.31), null, true));

        AppTestSupport.waitUntil("hunter marker", () -> {
            for (Marker marker : map.googleMap.getMarkers())
                if (marker.isVisible() && Math.abs(marker.getPosition().latitude - 57.61) < 1e-6 && Math.abs(marker.getPosition().longitude - 14.31) < 1e-6)
                    return true;
            return false;
        });
    }

    @Test
    public void aCallQueuedOnTheMapDialsOnceThePhonePermissionIsGranted() {
        ActivityController<WeHuntActivity> screen = AppTestSupport.startMainScreen();
        WehuntMapFragment map = mainScreenMap(screen);
        map.enqueueCall("+46701234567");
        screen.get().onRequestPermissionsResult(1003, new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        Intent call = shadowOf(screen.get()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+46701234567", call.getDataString());
    }
}
