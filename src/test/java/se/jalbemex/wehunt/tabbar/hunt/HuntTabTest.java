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
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.huntreports.HuntReportTestSupport;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;

/**
 * J63: the hunt tab of an area without a report offers "add kill"; once the kill is saved the tab
 * shows the user's active report with the kill in its list. During a hunt it shows the hunt's report.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntTabTest {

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
		assertEquals(1, tab.reportViewModel.getHuntReport().getEvents(se.jalbemex.wehunt.huntreports.data.HuntReportEventType.KILL).size());
	}

	@Test
	public void duringAHuntTheMainScreensHuntTabShowsTheHuntsReportAndAddsKillsToIt() throws Exception {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		HuntReport report = HuntReportTestSupport.startedHuntsReport(main);
		main.tabBar.huntTabButton.performClick();
		TabBarHuntReportFragment tab = (TabBarHuntReportFragment) main.getSupportFragmentManager().findFragmentByTag("tab_bar_hunt_report_fragment");
		waitUntil("the hunt's report shown", () -> tab.reportCard.getVisibility() == View.VISIBLE);
		assertEquals(report.getId(), tab.reportViewModel.getHuntReport().getId());

		tab.addKillButton.performClick();
		HuntReportTestSupport.saveMooseKill(Robolectric.buildActivity(HuntReportEventActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
		waitUntil("the kill listed", () -> tab.reportViewModel.getHuntReport().getEvents(HuntReportEventType.KILL).size() == 1);
	}
}
