package se.jalbemex.wehunt.handlehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import com.briririx.connect.v2.HCGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.AppTestSupport;

/** J24 create a hunt in a hunt area; the createHunt feature gates saving. */
@RunWith(RobolectricTestRunner.class)
public class EditHuntActivityTest {

	static EditHuntActivity openNewHunt(HuntAreaGroup area) {
		Activity caller = AppTestSupport.caller();
		EditHuntActivity.startActivity(caller, area, AppTestSupport.daysFromNow(2));
		Intent intent = shadowOf(caller).getNextStartedActivity();
		EditHuntActivity activity = Robolectric.buildActivity(EditHuntActivity.class, intent).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	@Test
	public void newHuntInAreaIsSavedAtTheServer() throws Exception {
		AppTestSupport.startSignedIn("Dora");
		HuntAreaGroup area = AppTestSupport.createArea("Björkmyren");
		AppTestSupport.grantPro();

		EditHuntActivity activity = openNewHunt(area);
		assertEquals("Björkmyren", activity.nameEdit.getText().toString());
		activity.nameEdit.setText("Älgjakt");
		shadowOf(activity).clickMenuItem(R.id.menu_edithunt_save);
		AppTestSupport.waitUntil(activity::isFinishing);

		HCGroup saved = null;
		for (HCGroup hunt : AppTestSupport.memberGroups("hunt")) {
			if ("Älgjakt".equals(hunt.getName(null))) saved = hunt;
		}
		assertTrue("the hunt is listed by the server", saved != null);
	}

	@Test
	public void withoutCreateHuntTheSaveItemIsDisabled() throws Exception {
		AppTestSupport.startSignedIn("Erik");
		HuntAreaGroup area = AppTestSupport.createArea("Tallmon");

		EditHuntActivity activity = openNewHunt(area);
		// the subscription check answers asynchronously
		AppTestSupport.waitUntil(() -> activity.saveMenuItem != null && !activity.saveMenuItem.isEnabled());
		assertFalse(activity.editMenuItem.isEnabled());
	}
}
