/*
 * Checks the path of a location fix from the phone through HunterLocationService into
 * HunterLocationManager, and on to a started hunt's hunter-locations database. The first two tests
 * turn trail recording on, take the service start intent it queues, and build and start the
 * service. They then simulate a GPS fix and idle the main looper before reading the manager's user
 * location; the second test leaves out the notification permission. The third starts a hunt whose
 * config names SHARD, waits for the service start, feeds a fix to the manager directly, and
 * listens on the hunt's node for the user's published position.
 */
package se.jalbemex.wehunt.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.ValueEventListener;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLocationManager;

import java.util.Date;
import java.util.Map;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.HuntHelper;
import se.jalbemex.wehunt.firebase.FirebaseConnection;

/** The location service hands the phone's fixes to HunterLocationManager, which publishes them during a hunt. */
@RunWith(RobolectricTestRunner.class)
public class HunterLocationServiceTest {

    /**
     * Written into the hunt's config by startedHunt and used again to read the published position,
     * so both sides use the same database.
     */
    public static final String SHARD = "https://hunt-data-1.firebaseio.example";

    /** A fix as the phone gives it: now, 8 m accuracy. */
    public static Location fix(double latitude, double longitude) {
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(latitude);
        fix.setLongitude(longitude);
        fix.setAccuracy(8);
        // Time and elapsed-realtime are both set to now, so the fix reads as current on either
        // clock.
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        return fix;
    }

    /** A hunt in a new active area, with its hunter-locations shard as the server hands it out, started and made active. */
    public static HuntGroup startedHunt(AbstractWeHuntActivity screen) throws Exception {
        HuntAreaGroup area = AppTestSupport.createActiveHuntArea("Forest");
        HuntGroup hunt = AppTestSupport.createHunt(area, "Morning drive", new Date());
        // One config entry: the word hunterLocations, a space, then SHARD.
        hunt.getMetaDataObject().setProperty(HuntGroup.firebaseConfigurationKey, new JSONArray().put("hunterLocations " + SHARD));
        HuntHelper.markAsStarted(hunt, screen);
        // The started flag reaches the data manager asynchronously, so it is polled.
        AppTestSupport.waitUntil("hunt started", () -> HuntDataManager.sharedInstance().getHuntGroupWithId(hunt.getEntityId()).isStarted());
        // Read again from the data manager, so the caller gets its started copy rather than the
        // object created above.
        HuntGroup started = HuntDataManager.sharedInstance().getHuntGroupWithId(hunt.getEntityId());
        HuntDataManager.sharedInstance().setActiveGroup(started);
        return started;
    }

    @Test
    public void forwardsDeviceLocationsToTheHunterLocationManager() {
        Application app = AppTestSupport.app();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        // The shadow lets the test enable GPS and inject fixes.
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        // Recording a trail is one reason to start the service.
        HunterLocationManager.instance().setTrailIsRecording(true);
        // Turning on trail recording must queue a service start, which is read from the
        // application's shadow.
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(HunterLocationService.class.getName(), started.getComponent().getClassName());
        // startCommand(0, 1) passes flags 0 and start id 1; the service must then post a
        // foreground notification.
        HunterLocationService service = Robolectric.buildService(HunterLocationService.class, started).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        locationManager.simulateLocation(fix(59.3293, 18.0686));
        // Idling lets the posted fix reach the manager before it is read.
        shadowOf(Looper.getMainLooper()).idle();

        Location userLocation = HunterLocationManager.instance().getUserLocation();
        assertNotNull(userLocation);
        assertEquals(59.3293, userLocation.getLatitude(), 1e-6);
        assertEquals(18.0686, userLocation.getLongitude(), 1e-6);
        assertEquals(true, HunterLocationManager.instance().isGpsStatusOK());
    }

    @Test
    public void forwardsDeviceLocationsWhenNotificationsAreDenied() {
        Application app = AppTestSupport.app();
        // POST_NOTIFICATIONS is not granted here, yet the fix must still reach the manager.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        HunterLocationManager.instance().setTrailIsRecording(true);
        Robolectric.buildService(HunterLocationService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        locationManager.simulateLocation(fix(59.3293, 18.0686));
        shadowOf(Looper.getMainLooper()).idle();

        assertNotNull(HunterLocationManager.instance().getUserLocation());
    }

    @Test
    public void aStartedHuntStartsTheServiceAndPublishesTheHuntersPosition() throws Exception {
        AbstractWeHuntActivity screen = AppTestSupport.startMainScreen().get();
        String userId = AppTestSupport.signedInToFirebase();
        HuntGroup hunt = startedHunt(screen);
        AppTestSupport.waitUntil("service asked to start", () -> {
            // Each poll takes one intent off the queue, so the wait goes on until the service's
            // start intent appears.
            Intent next = shadowOf(AppTestSupport.app()).getNextStartedService();
            return next != null && HunterLocationService.class.getName().equals(next.getComponent().getClassName());
        });

        // Given to the manager directly, without the service.
        HunterLocationManager.instance().locationChanged(fix(57.7, 14.2));

        // One slot set by the listener; null means nothing published yet.
        Object[] published = {null};
        FirebaseConnection.sharedInstance().getDatabase(SHARD).getReference()
                .child("groups/" + hunt.getEntityId() + "/hunterLocations/" + userId)
                .addValueEventListener(new ValueEventListener() {
                    @Override
                    public void onDataChange(DataSnapshot snapshot) {
                        published[0] = snapshot.getValue();
                    }

                    @Override
                    public void onCancelled(DatabaseError error) {}
                });
        AppTestSupport.waitUntil("position published", () -> published[0] != null);
        Map<?, ?> position = (Map<?, ?>) published[0];
        assertEquals(57.7, ((Number) position.get("latitude")).doubleValue(), 1e-6);
        assertEquals(14.2, ((Number) position.get("longitude")).doubleValue(), 1e-6);
        // isPublishing is stored as the number 1, not as a boolean.
        assertEquals(1, ((Number) position.get("isPublishing")).intValue());
    }
}
