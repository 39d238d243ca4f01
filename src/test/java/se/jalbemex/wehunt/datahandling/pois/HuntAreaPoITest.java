package se.jalbemex.wehunt.datahandling.pois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import static org.robolectric.Shadows.shadowOf;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.AppTestSupport;

/**
 * J33: a hunt-area PoI made from the map is saved through the details screen and comes back from
 * the server into the hunt area's PoIManager (loadpoisforgroup), type and all.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntAreaPoITest {

	@Test
	public void towerFromTheMapIsSavedAndLoadedIntoThePoIManager() {
		AppTestSupport.startAsGuest();
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("North");

		Activity map = Robolectric.buildActivity(Activity.class).setup().get();
		Location location = new Location((String) null);
		location.setLatitude(57.5);
		location.setLongitude(14.25);
		Class next = TowerPoIType.type().createPoI(map, location, null);
		assertEquals(HuntAreaPoIDetailsActivity.class, next);

		ActivityController<HuntAreaPoIDetailsActivity> controller = Robolectric.buildActivity(HuntAreaPoIDetailsActivity.class, new Intent(map, next)).setup();
		HuntAreaPoIDetailsActivity details = controller.get();
		((TextView) details.findViewById(R.id.huntareapoi_name_text)).setText("East tower");
		ShadowActivity shadow = shadowOf(details);
		waitUntil(() -> details.saveMenuItem != null);
		details.onOptionsItemSelected(details.saveMenuItem);
		waitUntil(details::isFinishing);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());

		PoIManager manager = HuntDataManager.sharedInstance().getPoIManagerForGroupId(area.getEntityId());
		manager.reloadAllPoIs();
		waitUntil(() -> !manager.reloadInProgress() && manager.getNumberOfPoIs() == 1);
		PoI loaded = manager.getPoIAtIndex(0);
		assertEquals("East tower", loaded.getName());
		assertTrue(loaded.getPoIType() instanceof TowerPoIType);
		assertEquals(area.getEntityId(), loaded.getParentId());
		assertEquals(57.5, loaded.getLocation().getLatitude(), 1e-6);
	}
}
