/*
 * Tests saving a recorded trail from the details screen and getting it back. The helper writes
 * three recorded points into Realm, resets the shared transfer state, then opens the screen,
 * enters a name, picks an owner and presses save. One test saves the trail for the user and
 * reloads it through a new MapPolyManager. The other chooses the hunt-area owner with no area and
 * checks that the points remain.
 */
package se.jalbemex.wehunt.datahandling;

import se.jalbemex.wehunt.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.widget.RadioButton;
import android.widget.TextView;

import com.briririx.connect.security.SecurityManager;

import io.realm.Realm;

import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.location.HunterLocationServiceTest;
import se.jalbemex.wehunt.map.HuntMapTransferState;
import se.jalbemex.wehunt.realm.RecordedTrailRO;

/** A recorded trail saved from the details screen comes back through its owner's MapPolyManager. */
@RunWith(RobolectricTestRunner.class)
public class TrailDetailsTest {

	/** Records three points as the recorder stores them, then names and saves them on the details screen, opened as HunterLocationManager.saveRecordedTrail does. */
	static MapTrailDetailsActivity saveRecordedTrail(String name, int ownerRadio) {
		// Writes three points 0.001 degrees of latitude apart, starting at 57 north, all at
		// longitude 14.
		try (Realm realm = Realm.getDefaultInstance()) {
			realm.executeTransaction(r -> {
				for (int i = 0; i < 3; i++) {
					r.createObject(RecordedTrailRO.class).setLocation(HunterLocationServiceTest.fix(57.0 + i * 0.001, 14.0));
				}
			});
		}
		// Resets the shared transfer state to an empty map of context values before the screen is
		// built.
		HuntMapTransferState.instance().setContextValues(new HashMap<>());
		MapTrailDetailsActivity details = Robolectric.buildActivity(MapTrailDetailsActivity.class).setup().get();
		((TextView) details.findViewById(R.id.editMapTrailNameText)).setText(name);
		((RadioButton) details.findViewById(ownerRadio)).setChecked(true);
		// The save item is only set once the options menu exists, so the helper waits for it
		// before selecting it.
		waitUntil(() -> details.saveMenuItem != null);
		details.onOptionsItemSelected(details.saveMenuItem);
		return details;
	}

	@Test
	public void recordedTrailIsSavedForTheUserAndLoadedBack() {
		AppTestSupport.startAsGuest();
		String userId = SecurityManager.defaultSecurityManager().getUser().getEntityId();

		MapTrailDetailsActivity details = saveRecordedTrail("Morning walk", R.id.editMapTrailRadioUser);
		waitUntil(details::isFinishing);

		try (Realm realm = Realm.getDefaultInstance()) {
			// A successful save removes the recorded points from Realm.
			assertEquals(0, realm.where(RecordedTrailRO.class).findAll().size());
		}
		// A new manager for the user's id reloads from storage rather than reusing one already in
		// memory.
		MapPolyManager manager = new MapPolyManager(userId);
		manager.reloadAllObjects();
		// Waits until the reload is done and has produced a trail, then checks there is exactly
		// one.
		waitUntil(() -> !manager.reloadInProgress() && !manager.getMapTrails().isEmpty());
		List<Trail> trails = manager.getMapTrails();
		assertEquals(1, trails.size());
		assertEquals("Morning walk", trails.get(0).getName());
		assertEquals(userId, trails.get(0).getParentId());
		assertNotNull(trails.get(0).getCoordinates());
		// The saved trail gets a color string that starts with a hash.
		assertTrue(trails.get(0).getColor().startsWith("#"));
	}

	@Test
	public void recordedTrailIsKeptWhenNoHuntAreaIsChosen() {
		AppTestSupport.startAsGuest();
		saveRecordedTrail("Evening walk", R.id.editMapTrailRadioHuntArea);

		// Saving fails with the retry message, and the recorded points are still there for the retry.
		try (Realm realm = Realm.getDefaultInstance()) {
			assertEquals(3, realm.where(RecordedTrailRO.class).findAll().size());
		}
	}
}
