package se.jalbemex.wehunt.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.jalbemex.wehunt.garmin.GarminConnection;
import se.jalbemex.wehunt.users.ProfileActivity;

/**
 * J44 Garmin watch / ANT collars: disconnecting the ANT devices (Profile's button) closes the collar channels; Garmin's
 * Connect IQ library answers that no Garmin app is installed, which leaves the connection free to try again.
 */
@RunWith(RobolectricTestRunner.class)
public class AntDevicesTest {

    @Test
    public void disconnectClosesTheAssetChannels() {
        Robolectric.setupService(ChannelService.class);
        GarminConnection.sharedInstance().setAntGPSConnected(true);
        ProfileActivity.onDisconnectAntClicked(new View(RuntimeEnvironment.getApplication()));
        assertEquals(Boolean.FALSE, GarminConnection.sharedInstance().antGPSConnected());
    }

    @Test
    public void withoutTheGarminAppTheWatchConnectionStaysDown() {
        GarminConnection garmin = GarminConnection.sharedInstance();
        garmin.initialize(RuntimeEnvironment.getApplication(), false);
        waitUntil(() -> !garmin.initializing);
        assertFalse(garmin.sdkInitialized);
        assertFalse(garmin.appConnected());
    }
}
