package se.jalbemex.wehunt.datahandling.pois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.location.Location;
import android.widget.ListView;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.animals.Animal;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.AppTestSupport;

/**
 * J32: the map's "observation" button with the mammal type leads through the animal list to the
 * animal details screen; J34: saving there stores an observation PoI that the group's PoIManager
 * loads back.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimalPoITest {

	@Test
	public void observationFromTheMapGoesThroughTheAnimalListAndIsSaved() {
		AppTestSupport.startAsGuest();
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("South");

		ArrayList<Animal> animals = new ArrayList<>();
		for (String[] a : new String[][]{{"a-roe", "Roe deer"}, {"a-moose", "Moose"}}) {
			Animal animal = new Animal();
			animal.setAnimalId(a[0]);
			animal.setName(a[1]);
			animal.setCategory(Animal.AnimalCategoryMammal);
			animals.add(animal);
		}
		Activity map = Robolectric.buildActivity(Activity.class).setup().get();
		Location location = new Location((String) null);
		location.setLatitude(58.0);
		location.setLongitude(13.0);
		Class next = MammalPoIType.type().createPoI(map, location, animals);
		assertEquals(AnimalListActivity.class, next);

		// J32: the list shows the animals and hands the pick and the pressed button on.
		Intent listIntent = new Intent(map, next).putExtra("addPoiBtnTypePressed", R.id.action_add_observation);
		AnimalListActivity list = Robolectric.buildActivity(AnimalListActivity.class, listIntent).setup().get();
		ListView listView = list.findViewById(R.id.animalListView);
		assertEquals(2, listView.getAdapter().getCount());
		shadowOf(listView).performItemClick(1);
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals(AnimalPoIDetailsActivity.class.getName(), started.intent.getComponent().getClassName());
		assertEquals("Moose", started.intent.getStringExtra("animalName"));
		assertEquals(R.id.action_add_observation, started.intent.getIntExtra("addPoiBtnTypePressed", 0));

		// J34: saving the observation.
		AnimalPoIDetailsActivity details = Robolectric.buildActivity(AnimalPoIDetailsActivity.class, started.intent).setup().get();
		shadowOf(details).clickMenuItem(R.id.save_item);
		waitUntil(details::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());
		shadowOf(list).receiveResult(started.intent, Activity.RESULT_OK, null);
		assertTrue(list.isFinishing());

		PoIManager manager = HuntDataManager.sharedInstance().getPoIManagerForGroupId(area.getEntityId());
		manager.reloadAllPoIs();
		waitUntil(() -> !manager.reloadInProgress() && manager.getNumberOfPoIs() == 1);
		HuntPoI loaded = (HuntPoI) manager.getPoIAtIndex(0);
		assertEquals("Moose", loaded.getName());
		assertTrue(loaded.getPoIType() instanceof MammalPoIType);
		assertTrue(loaded.isObservation());
	}
}
