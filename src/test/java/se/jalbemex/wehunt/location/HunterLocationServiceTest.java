package se.jalbemex.wehunt.location;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLocationManager;

/**
 * J41: the foreground location service takes the phone's fixes and hands them to the hunter
 * location manager, which publishes them during a hunt.
 */
@RunWith(RobolectricTestRunner.class)
@Config(sdk = 35)
public class HunterLocationServiceTest {

    @Test
    public void forwardsDeviceLocationsToTheHunterLocationManager() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.FOREGROUND_SERVICE_LOCATION, Manifest.permission.POST_NOTIFICATIONS);
        ShadowLocationManager locationManager = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        HunterLocationService service = Robolectric.buildService(HunterLocationService.class).create().startCommand(0, 1).get();
        assertNotNull(shadowOf(service).getLastForegroundNotification());

        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(59.3293);
        fix.setLongitude(18.0686);
        fix.setAccuracy(8);
        fix.setTime(System.currentTimeMillis());
        fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
        locationManager.simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        Location userLocation = HunterLocationManager.instance().getUserLocation();
        assertNotNull(userLocation);
        assertEquals(59.3293, userLocation.getLatitude(), 1e-6);
        assertEquals(18.0686, userLocation.getLongitude(), 1e-6);
        assertEquals(true, HunterLocationManager.instance().isGpsStatusOK());
    }
}
