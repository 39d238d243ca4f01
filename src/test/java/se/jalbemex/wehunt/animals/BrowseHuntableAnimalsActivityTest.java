/*
 * Drives the huntable-animals browser and the animal details screen under Robolectric with a
 * signed-in test account. Two helpers sit between the tests and the browser. chooseDate goes
 * through the date editor that the browse screen starts and feeds back its answer, and shownNames
 * reads the names the list adapter would render. The details tests fill the shared
 * AnimalDetailsState singleton with area, date and animal before building the activity, then check
 * what the screen shows.
 */
package se.jalbemex.wehunt.animals;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.errorhandling.ErrorManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import se.jalbemex.wehunt.County;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.utils.DateUtils;

/** Browse the animals huntable on a chosen day. */
@RunWith(RobolectricTestRunner.class)
public class BrowseHuntableAnimalsActivityTest {

	/**
	 * Builds each row through the adapter's getView with no recycled view. The names therefore
	 * come from the adapter's data even though the ListView was never laid out, and they keep the
	 * adapter's order.
	 */
	static List<String> shownNames(BrowseHuntableAnimalsActivity activity) {
		ListView list = activity.listView;
		List<String> names = new ArrayList<>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			names.add(((TextView) row.findViewById(R.id.name_view)).getText().toString());
		}
		return names;
	}

	/**
	 * Clicks the date button and checks that it started the county-and-date editor for a result.
	 * It then answers as that editor would, with the picked day and the county id the browse
	 * screen itself sent, so only the date changes.
	 */
	static void chooseDate(BrowseHuntableAnimalsActivity activity, int year, int month, int day) {
		activity.editDateButton.performClick();
		Intent editor = shadowOf(activity).peekNextStartedActivityForResult().intent;
		assertEquals(EditCountyAndDateActivity.class.getName(), editor.getComponent().getClassName());
		// GregorianCalendar months are zero-based, so callers pass the month as written and it is
		// lowered by one here; month 10 becomes calendar month 9, the tenth month.
		String date = DateUtils.getNoTimeDateFormat().format(new GregorianCalendar(year, month - 1, day).getTime());
		AppTestSupport.answer(activity, Activity.RESULT_OK, new Intent().putExtra("date", date)
				.putExtra("countyId", editor.getStringExtra("countyId")));
		// The reload after the answer is awaited here by waiting for the progress bar to be GONE,
		// so callers never read the previous day's list.
		AppTestSupport.waitUntil(() -> activity.progressBar.getVisibility() == View.GONE);
	}

	@Test
	public void listsTheAnimalsInSeasonOnTheChosenDay() {
		AppTestSupport.startSignedIn("Karin");
		BrowseHuntableAnimalsActivity activity = Robolectric.buildActivity(BrowseHuntableAnimalsActivity.class).setup().get();

		// On a day in the sixth month only one animal is in season, so the list holds a single
		// name.
		chooseDate(activity, 2026, 6, 15);
		assertEquals(List.of("Wild boar"), shownNames(activity));

		// On a day in the tenth month five mammals are listed in this order. selectCategory(1, 1)
		// then switches the list to another category, which shows three birds.
		chooseDate(activity, 2026, 10, 15);
		assertEquals(List.of("Moose", "Roe deer", "Wild boar", "Red fox", "Mountain hare"), shownNames(activity));
		activity.selectCategory(1, 1);
		assertEquals(List.of("Mallard", "Wood pigeon", "Capercaillie"), shownNames(activity));
	}

	@Test
	public void detailsOfAnAnimalOpenForAnAreaWithoutCounty() {
		AppTestSupport.startSignedIn("Karin");
		// The details screen is prepared through this singleton before the activity is built. The
		// area here is created without a county.
		AnimalDetailsActivity.AnimalDetailsState state = AnimalDetailsActivity.AnimalDetailsState.instance();
		state.setHuntAreaGroup(AppTestSupport.createArea("Mossen"));
		// Month 9 is zero-based, so this is the tenth month, the same day the browse test uses.
		state.setDate(new GregorianCalendar(2026, 9, 15).getTime());
		state.setAnimalName("Moose");

		AnimalDetailsActivity details = Robolectric.buildActivity(AnimalDetailsActivity.class).setup().get();
		// The screen opens without a county, and its action bar title is the animal name set
		// above.
		assertEquals("Moose", String.valueOf(details.getSupportActionBar().getTitle()));
	}

	@Test
	public void detailsOpenedWithoutADateShowTheCountryWideDescriptionAndAFailureIsRetriedAfterAPause() {
		AppTestSupport.startSignedIn("Karin");
		AnimalDetailsActivity.AnimalDetailsState state = AnimalDetailsActivity.AnimalDetailsState.instance();
		HuntAreaGroup area = AppTestSupport.createArea("Mossen");
		// Gives the area the first county in the list, while the date stays null.
		area.setCounty(County.allCounties().get(0).getCountyId());
		state.setHuntAreaGroup(area);
		state.setDate(null);
		state.setAnimalId("moose");
		state.setAnimalName("Moose");

		AnimalDetailsActivity details = Robolectric.buildActivity(AnimalDetailsActivity.class).setup().get();
		AppTestSupport.waitUntil(() -> details.progressBar.getVisibility() == View.GONE);
		// With no date, the description shows the season span in month-day form.
		assertEquals("Moose, season 09-01 to 01-31", details.descriptionView.getText().toString());

		// a failed load is tried again after a pause, not at once (this date's answer is cached)
		details.date = new GregorianCalendar(2026, 9, 15).getTime();
		// Clearing the text first makes the wait below see a fresh answer rather than the earlier
		// one.
		details.descriptionView.setText("");
		details.loadAnimals();
		AppTestSupport.waitUntil(() -> details.descriptionView.length() > 0);
		details.descriptionView.setText("");
		// Reports a server failure for the same county and date directly. The description stays
		// empty right afterwards, which shows there is no immediate retry.
		details.huntableAnimalsLoadFailedWithError(ErrorManager.briririxServerError(Error.BRIRIRIX_SERVER_ERROR_CODE_UNKNOWN_ERROR), details.county, details.date);
		assertEquals("", details.descriptionView.getText().toString());
		// Advancing the main looper by five seconds runs the delayed retry, which fills the
		// description again.
		ShadowLooper.idleMainLooper(5, TimeUnit.SECONDS);
		assertEquals("Moose, season 09-01 to 01-31", details.descriptionView.getText().toString());
	}
}
