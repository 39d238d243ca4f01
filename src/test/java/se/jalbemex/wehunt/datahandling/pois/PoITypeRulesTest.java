/*
 * Checks that createPoIForJSON picks the PoI class from the hunting-place type key. A camera type
 * gives a HuntAreaPoI with the shared camera type instance and the name, while a bird type gives a
 * HuntPoI.
 */
package se.jalbemex.wehunt.datahandling.pois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** PoIs read from the server: the type key decides the PoI class; an unknown or missing key is refused. */
@RunWith(RobolectricTestRunner.class)
public class PoITypeRulesTest {

	@Test
	public void theKeyInTheJsonDecidesTheKindOfPoI() throws Exception {
		PoI cam = PoI.createPoIForJSON(new JSONObject().put("type", "poi").put("poiHuntingPlaceType", CamPoIType.type().getType()).put("name", "Cam 1"));
		assertTrue(cam instanceof HuntAreaPoI);
		assertSame(CamPoIType.type(), cam.getPoIType());
		assertEquals("Cam 1", cam.getName());

		PoI bird = PoI.createPoIForJSON(new JSONObject().put("type", "poi").put("poiHuntingPlaceType", BirdPoIType.type().getType()));
		assertTrue(bird instanceof HuntPoI);

		// An unknown type value and a JSON without the key must both throw
		// IllegalArgumentException, and any other outcome fails the test.
		for (JSONObject bad : new JSONObject[]{new JSONObject().put("poiHuntingPlaceType", "no-such-type"), new JSONObject().put("name", "x")}) {
			try {
				PoI.createPoIForJSON(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
