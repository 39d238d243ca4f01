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
import org.robolectric.shadows.ShadowActivity;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.animals.Animal;
import se.jalbemex.wehunt.animals.HuntableAnimal;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;

/**
 * J32: the map's "sighting" button lists the active hunt's animals and hands the pick on as an
 * observation; J34: saving it stores an observation PoI that the hunt's PoIManager loads back.
 * J87: for a user who never paid (no Subscription object on the server) the "report" button's
 * Viltrapport switch is turned off again and the purchase screen opens.
 */
@RunWith(RobolectricTestRunner.class)
public class AnimalPoITest {

	private static Intent press(Activity main, int button) {
		main.findViewById(button).performClick();
		return AppTestSupport.waitForNextActivity(main, AppTestSupport.WAIT_MS);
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

		AnimalListActivity list = Robolectric.buildActivity(AnimalListActivity.class, listIntent).setup().get();
		ListView listView = list.findViewById(R.id.animalListView);
		assertEquals(1, listView.getAdapter().getCount());
		shadowOf(listView).performItemClick(0);
		ShadowActivity.IntentForResult started = shadowOf(list).getNextStartedActivityForResult();
		assertEquals("Moose", started.intent.getStringExtra("animalName"));
		assertEquals(R.id.action_add_observation, started.intent.getIntExtra("addPoiBtnTypePressed", 0));

		AnimalPoIDetailsActivity details = Robolectric.buildActivity(AnimalPoIDetailsActivity.class, started.intent).setup().get();
		shadowOf(details).clickMenuItem(R.id.save_item);
		waitUntil(details::isFinishing);
		assertEquals(Activity.RESULT_OK, shadowOf(details).getResultCode());

		String huntId = HuntDataManager.sharedInstance().getActiveGroup().getEntityId();
		PoIManager manager = HuntDataManager.sharedInstance().getPoIManagerForGroupId(huntId);
		manager.reloadAllPoIs();
		waitUntil(() -> !manager.reloadInProgress() && manager.getNumberOfPoIs() == 1);
		HuntPoI loaded = (HuntPoI) manager.getPoIAtIndex(0);
		assertEquals("Moose", loaded.getName());
		assertTrue(loaded.getPoIType() instanceof MammalPoIType);
		assertTrue(loaded.isObservation());

		// J87: the report button's Viltrapport switch of an unpaid user
		Intent reportIntent = press(main, R.id.actionbutton_report_container);
		assertTrue(reportIntent.getBooleanExtra("animalReportSwitchState", false));
		AnimalListActivity reportList = Robolectric.buildActivity(AnimalListActivity.class, reportIntent).setup().get();
		shadowOf((ListView) reportList.findViewById(R.id.animalListView)).performItemClick(0);
		AnimalPoIDetailsActivity report = Robolectric.buildActivity(AnimalPoIDetailsActivity.class,
				shadowOf(reportList).getNextStartedActivityForResult().intent).setup().get();
		Intent purchase = AppTestSupport.waitForNextActivity(report, AppTestSupport.WAIT_MS);
		assertEquals(SubscriptionActivity.class.getName(), purchase.getComponent().getClassName());
		assertFalse(((CompoundButton) report.findViewById(R.id.animalReportSwitch)).isChecked());
	}
}
