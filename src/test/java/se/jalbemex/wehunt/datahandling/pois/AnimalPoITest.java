package se.jalbemex.wehunt.datahandling.pois;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.animals.Animal;
import se.jalbemex.wehunt.animals.HuntableAnimal;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.map.WehuntMapFragmentTest;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;

/**
 * The map's sighting is saved as an observation PoI. For a user who never paid, the report's
 * Viltrapport switch is turned off again and the purchase screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimalPoITest {

	private static Intent press(Activity main, int button) {
		main.findViewById(button).performClick();
		return AppTestSupport.waitForNextActivity(main, AppTestSupport.WAIT_MS);
	}

	/** Opens the animal list, which holds the hunt's one animal, and picks it. */
	private static AnimalPoIDetailsActivity pickTheAnimal(Intent listIntent) {
		AnimalListActivity list = Robolectric.buildActivity(AnimalListActivity.class, listIntent).setup().get();
		ListView listView = list.findViewById(R.id.animalListView);
		assertEquals(1, listView.getAdapter().getCount());
		shadowOf(listView).performItemClick(0);
		return Robolectric.buildActivity(AnimalPoIDetailsActivity.class, shadowOf(list).getNextStartedActivityForResult().intent).setup().get();
	}

	@Test
	public void sightingFromTheMapGoesThroughTheHuntsAnimalsAndIsSaved() {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("South");
		HuntGroup hunt = AppTestSupport.createHunt(area, "Moose hunt", AppTestSupport.daysFromNow(0));
		Animal moose = new Animal();
		moose.setAnimalId("a-moose");
		moose.setName("Moose");
		moose.setCategory(Animal.AnimalCategoryMammal);
		HuntableAnimal prey = HuntableAnimal.createFromAnimal(moose);
		prey.setProperty("parentId", hunt.getEntityId());
		AppTestSupport.save(prey);
		HuntDataManager.sharedInstance().setActiveGroup(hunt);
		Intent listIntent = press(main, R.id.actionbutton_sighting_container);
		assertEquals(AnimalListActivity.class.getName(), listIntent.getComponent().getClassName());

		AnimalPoIDetailsActivity details = pickTheAnimal(listIntent);
		shadowOf(details).clickMenuItem(R.id.save_item);
		waitUntil(details::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

		HuntPoI loaded = (HuntPoI) WehuntMapFragmentTest.reloadedPoIs(hunt.getEntityId(), 1).getPoIAtIndex(0);
		assertEquals("Moose", loaded.getName());
		assertTrue(loaded.getPoIType() instanceof MammalPoIType);
		assertTrue(loaded.isObservation());

		// The report button's Viltrapport switch of an unpaid user
		Intent reportIntent = press(main, R.id.actionbutton_report_container);
		assertTrue(reportIntent.getBooleanExtra("animalReportSwitchState", false));
		AnimalPoIDetailsActivity report = pickTheAnimal(reportIntent);
		Intent purchase = AppTestSupport.waitForNextActivity(report, AppTestSupport.WAIT_MS);
		assertEquals(SubscriptionActivity.class.getName(), purchase.getComponent().getClassName());
		assertFalse(((CompoundButton) report.findViewById(R.id.animalReportSwitch)).isChecked());
	}
}
