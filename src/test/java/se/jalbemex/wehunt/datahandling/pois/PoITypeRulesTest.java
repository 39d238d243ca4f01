package se.jalbemex.wehunt.datahandling.pois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules that PoIs read from the server rest on: each listed type is found again by its key,
 * the key decides the PoI class, hunt-report markers are known but not offered, unknown keys are
 * refused.
 */
@RunWith(RobolectricTestRunner.class)
public class PoITypeRulesTest {

	@Test
	public void everyListedTypeIsFoundByItsOwnKey() {
		Set<String> keys = new HashSet<>();
		for (PoIType type : PoIType.allPoITypes()) {
			assertTrue("duplicate key " + type.getType(), keys.add(type.getType()));
			assertSame(type, PoIType.valueOf(type.getType()));
			assertFalse(type.getName(RuntimeEnvironment.getApplication()).isEmpty());
		}
		assertEquals(17, keys.size());
		PoIType report = PoIType.valueOf(HuntReportPoIType.Companion.type().getType());
		assertTrue(report.isHuntReport());
		assertFalse(PoIType.allPoITypes().contains(report));
		assertNull(PoIType.valueOf("no-such-type"));
	}

	@Test
	public void theKeyInTheJsonDecidesTheKindOfPoI() throws Exception {
		PoI cam = PoI.createPoIForJSON(new JSONObject().put("type", "poi").put("poiHuntingPlaceType", CamPoIType.type().getType()).put("name", "Cam 1"));
		assertTrue(cam instanceof HuntAreaPoI);
		assertSame(CamPoIType.type(), cam.getPoIType());
		assertEquals("Cam 1", cam.getName());

		PoI bird = PoI.createPoIForJSON(new JSONObject().put("type", "poi").put("poiHuntingPlaceType", BirdPoIType.type().getType()));
		assertTrue(bird instanceof HuntPoI);
		assertEquals(PoIType.PoIScope.HuntPoIScope, bird.getPoIType().getPoIScope());

		for (JSONObject bad : new JSONObject[]{new JSONObject().put("poiHuntingPlaceType", "no-such-type"), new JSONObject().put("name", "x")}) {
			try {
				PoI.createPoIForJSON(bad);
				fail("accepted " + bad);
			} catch (IllegalArgumentException expected) {
			}
		}
	}
}
