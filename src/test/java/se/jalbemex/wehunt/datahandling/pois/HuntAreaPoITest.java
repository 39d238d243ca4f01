package se.jalbemex.wehunt.datahandling.pois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.TextView;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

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
import se.jalbemex.wehunt.firebase.FirebaseConnection;

/**
 * J33: a hunt-area PoI made from the map is saved through the details screen and comes back from
 * the server into the hunt area's PoIManager (loadpoisforgroup), type and all; one that another
 * device saves reaches this open app through the area's channel events.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntAreaPoITest {

	@Test
	public void towerFromTheMapIsSavedAndLoadedIntoThePoIManager() throws Exception {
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

		// The same hunter's other phone saves a PoI in the area, as its app saves one (POST objects).
		waitUntil("area channel followed", () -> FirebaseConnection.sharedInstance().channelListeners.containsKey("_system_" + area.getEntityId()));
		PoI other = TowerPoIType.type().createPoI();
		other.setName("West tower");
		other.setParentId(area.getEntityId());
		User user = SecurityManager.defaultSecurityManager().getUser();
		HttpURLConnection post = (HttpURLConnection) new URL(BriririxConnect.instance().serverBaseUrl() + "objects").openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Content-Type", "application/json");
		post.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(
				(user.getEmail() + ":" + user.getPassword()).getBytes(StandardCharsets.ISO_8859_1)));
		post.getOutputStream().write(other.getJSONData().toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(201, post.getResponseCode());
		waitUntil("the other phone's PoI shown", () -> manager.getNumberOfPoIs() == 2);
	}
}
