package se.jalbemex.wehunt.ant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.jalbemex.wehunt.garmin.GarminConnection;
import se.jalbemex.wehunt.users.ProfileActivity;

/** J44 ANT collars: disconnecting the ANT devices (Profile's button) closes the collar channels. */
@RunWith(RobolectricTestRunner.class)
public class AntDevicesTest {

    @Test
    public void disconnectClosesTheAssetChannels() {
        Robolectric.setupService(ChannelService.class);
        GarminConnection.sharedInstance().setAntGPSConnected(true);
        ProfileActivity.onDisconnectAntClicked(new View(RuntimeEnvironment.getApplication()));
        assertEquals(Boolean.FALSE, GarminConnection.sharedInstance().antGPSConnected());
    }
}
