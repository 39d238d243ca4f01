/*
 * Checks that the profile's watch and ANT collar section stays locked for a guest without the
 * feature, even when the stored preference was already switched on.
 */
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

/** Garmin watch / ANT collars in the Profile: locked and hidden without the Garmin feature, even if turned on before. */
@RunWith(RobolectricTestRunner.class)
public class AntDevicesTest {

    @Test
    public void garminSectionIsLockedWithoutTheGarminFeature() {
        AppTestSupport.startAsGuest();
        // The preference is turned on before the profile opens, so the test shows that the
        // preference alone does not reveal the section.
        WeHuntPreferences.instance().setGarminConnect(true);
        ProfileActivity profile = Robolectric.buildActivity(ProfileActivity.class).setup().get();
        // The switch and the section layout are both GONE, and only the lock icon is VISIBLE.
        assertEquals(View.GONE, profile.garminConnectSwitch.getVisibility());
        assertEquals(View.VISIBLE, profile.garminConnectLockIcon.getVisibility());
        assertEquals(View.GONE, profile.garminLayout.getVisibility());
    }
}
