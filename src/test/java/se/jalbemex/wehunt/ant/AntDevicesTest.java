package se.jalbemex.wehunt.ant;

import static org.junit.Assert.assertEquals;

import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;
import se.jalbemex.wehunt.users.ProfileActivity;

/**
 * J44 Garmin watch / ANT collars, reached from the Profile: without a subscription that has the
 * Garmin integration the Garmin switch is locked and the Garmin section stays hidden, even when
 * Garmin was turned on before.
 */
@RunWith(RobolectricTestRunner.class)
public class AntDevicesTest {

    @Test
    public void garminSectionIsLockedWithoutTheGarminFeature() {
        AppTestSupport.startAsGuest();
        WeHuntPreferences.instance().setGarminConnect(true);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        assertEquals(View.GONE, profile.garminConnectSwitch.getVisibility());
        assertEquals(View.VISIBLE, profile.garminConnectLockIcon.getVisibility());
        assertEquals(View.GONE, profile.garminLayout.getVisibility());
        // the section's connection icons and buttons go with it
        assertEquals(false, profile.findViewById(se.jalbemex.wehunt.R.id.installIQButton).isShown());
    }
}
