package se.jalbemex.wehunt.tabbar.hunt;

import se.jalbemex.wehunt.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.content.Intent;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.huntreports.HuntReportTestSupport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventList;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventListItem;

/**
 * J63: the hunt tab of an area without a report offers "add kill"; once the kill is saved the tab
 * shows the user's active report with the kill in its list, and after an observation one row in
 * each list.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntTabTest {

	/** The event rows that the list shows. */
	static int rows(HuntReportEventList list) {
		int rows = 0;
		for (int i = 0; i < list.itemContainer.getChildCount(); i++) {
			if (list.itemContainer.getChildAt(i) instanceof HuntReportEventListItem) rows++;
		}
		return rows;
	}

	@Test
	public void addKillFromTheHuntTabShowsTheNewReport() {
		HuntAreaGroup area = HuntReportTestSupport.startWithHuntArea("Valley");
		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		TabBarHuntReportFragment tab = new TabBarHuntReportFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
		assertEquals(View.VISIBLE, tab.noReportCard.getVisibility());

		tab.addKillButton.performClick();
		Intent next = shadowOf(host).getNextStartedActivity();
		assertEquals(HuntReportEventActivity.class.getName(), next.getComponent().getClassName());
		HuntReportTestSupport.createReportWithKill(area);

		waitUntil(() -> tab.reportCard.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, tab.noReportCard.getVisibility());
		assertEquals(1, tab.reportViewModel.getHuntReport().getEvents(HuntReportEventType.KILL).size());
		waitUntil(() -> rows(tab.killEventList) == 1);

		// then an observation into the same report: one row in each list
		tab.addObservationButton.performClick();
		HuntReportEventActivity observation = Robolectric.buildActivity(HuntReportEventActivity.class, shadowOf(host).getNextStartedActivity()).setup().get();
		HuntReportTestSupport.addGame(observation, "Moose");
		HuntReportTestSupport.pickPosition(observation, 57.6, 14.3);
		shadowOf(observation).clickMenuItem(R.id.save);
		waitUntil(observation::isFinishing);
		waitUntil(() -> rows(tab.observationEventList) == 1);
		assertEquals(1, rows(tab.killEventList));
		assertEquals(View.GONE, tab.killEventList.emptyTextView.getVisibility());
	}
}
