package se.jalbemex.wehunt.tabbar.hunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Rect;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import com.briririx.connect.security.SecurityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.huntreports.HuntReportTestSupport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventList;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventListItem;
import se.jalbemex.wehunt.location.HunterLocationServiceTest;

/**
 * J63: the hunt tab of the main screen's tab bar, for an area without a report, offers "add kill";
 * once the kill is saved the tab shows the user's active report with the kill in its list, and
 * after an observation one row in each list. Today's planned hunt, started on the tab, shows the
 * hunt's report.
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
	public void huntTabOffersAKillAndThenShowsTheReport() {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		String userId = SecurityManager.defaultSecurityManager().getUser().getEntityId();
		waitUntil("signed in to Firebase", () -> userId.equals(FirebaseConnection.sharedInstance().getSignedInUserId()));
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("Valley");
		waitUntil(() -> main.tabBar.huntTab != null);

		main.tabBar.huntTabButton.performClick();
		TabBarHuntReportFragment tab = (TabBarHuntReportFragment) main.getSupportFragmentManager().findFragmentByTag("tab_bar_hunt_report_fragment");
		waitUntil(() -> tab.noReportCard.getVisibility() == View.VISIBLE);

		// offered beside the no-report card, wholly on screen below the Viltrapport panel
		waitUntil(() -> !main.getWindow().getDecorView().isLayoutRequested());
		Rect shown = new Rect();
		assertTrue(tab.addKillButton.isShown() && tab.addKillButton.getGlobalVisibleRect(shown));
		assertEquals(tab.addKillButton.getHeight(), shown.height());
		tab.addKillButton.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(HuntReportEventActivity.class.getName(), next.getComponent().getClassName());
		HuntReportTestSupport.createReportWithKill(area);

		waitUntil(() -> tab.reportCard.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, tab.noReportCard.getVisibility());
		assertEquals(1, tab.reportViewModel.getHuntReport().getEvents(HuntReportEventType.KILL).size());
		waitUntil(() -> rows(tab.killEventList) == 1);

		// then an observation into the same report: one row in each list
		tab.addObservationButton.performClick();
		HuntReportEventActivity observation = Robolectric.buildActivity(HuntReportEventActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		assertEquals(observation.getString(R.string.hunt_report_event_observation), String.valueOf(observation.getSupportActionBar().getTitle()));
		HuntReportTestSupport.addGame(observation, "Moose");
		HuntReportTestSupport.pickPosition(observation, 57.6, 14.3);
		shadowOf(observation).clickMenuItem(R.id.save);
		waitUntil(observation::isFinishing);
		waitUntil(() -> rows(tab.observationEventList) == 1);
		assertEquals(1, rows(tab.killEventList));
		assertEquals(View.GONE, tab.killEventList.emptyTextView.getVisibility());
	}

	@Test
	public void duringAHuntTheMainScreensHuntTabShowsTheHuntsReportAndAddsKillsToIt() throws Exception {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		HunterLocationServiceTest.signedInToFirebase();
		AppTestSupport.grantPro();
		HuntGroup hunt = AppTestSupport.createHunt(AppTestSupport.createActiveHuntArea("Forest"), "Morning drive", new Date());
		main.tabBar.huntTabButton.performClick();
		TabBarHuntReportFragment tab = (TabBarHuntReportFragment) main.getSupportFragmentManager().findFragmentByTag("tab_bar_hunt_report_fragment");
		// today's planned hunt, started on the tab, becomes the active group: the tab shows its report
		tab.createHuntButton.performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		waitUntil("the hunt's report shown", () -> tab.reportCard.getVisibility() == View.VISIBLE);
		assertEquals(hunt.getEntityId(), tab.reportViewModel.getHuntReport().getHuntId());

		tab.addKillButton.performClick();
		HuntReportTestSupport.saveMooseKill(Robolectric.buildActivity(HuntReportEventActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
		waitUntil("the kill listed", () -> tab.reportViewModel.getHuntReport().getEvents(HuntReportEventType.KILL).size() == 1);
	}
}
