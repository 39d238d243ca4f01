/*
 * One test of the tracking-interval picker. The screen is given a features JSON with the allowed
 * range and presets, plus the current and updated interval. It draws one row per preset and checks
 * the row matching the updated interval. A tap moves the check, and saving returns RESULT_OK with
 * the picked interval.
 */
package se.jalbemex.wehunt.devices;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import se.jalbemex.wehunt.R;

/** Tracking-interval picker, opened as the drawer's device row opens it. */
@RunWith(RobolectricTestRunner.class)
public class TrackerConfigsActivityTest {

    /**
     * One setting, trackingInterval, with an interval member allowed from 10 to 600 and three
     * presets, 600, 60 and 15, which become rows in that order.
     */
    static final String FEATURES = "{\"result\":{\"settings\":[{\"id\":\"trackingInterval\",\"members\":[{\"id\":\"interval\","
            + "\"minValue\":10,\"maxValue\":600}],\"presets\":[{\"interval\":600},{\"interval\":60},{\"interval\":15}]}]}}";

    @Test
    public void pickedPresetIsCheckedAndSavedAsTheUpdatedInterval() {
        // Both intervals are 60, so row 1 (60) starts checked.
        Intent open = new Intent().putExtra("features", FEATURES).putExtra("interval", 60).putExtra("updatedInterval", 60);
        TrackerConfigsActivity screen = Robolectric.buildActivity(TrackerConfigsActivity.class, open).setup().get();
        ViewGroup presets = screen.findViewById(R.id.tracking_presets_list);
        assertEquals(3, presets.getChildCount());
        assertEquals(View.VISIBLE, presets.getChildAt(1).findViewById(R.id.interval_preset_checked).getVisibility());
        // Tapping row 0 (600) must check it and uncheck row 1.
        presets.getChildAt(0).performClick();
        assertEquals(View.VISIBLE, presets.getChildAt(0).findViewById(R.id.interval_preset_checked).getVisibility());
        assertEquals(View.GONE, presets.getChildAt(1).findViewById(R.id.interval_preset_checked).getVisibility());
        // Calls the menu handler directly with a RoboMenuItem for the save item.
        screen.onOptionsItemSelected(new RoboMenuItem(R.id.save_tracking_item));
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        // The default of -1 makes a missing extra fail the check; 600 is the preset tapped.
        assertEquals(600, shadowOf(screen).getResultIntent().getIntExtra("updatedInterval", -1));
    }
}
