package se.jalbemex.wehunt.tabbar.hunt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.content.Intent;
import android.view.View;

import com.briririx.connect.security.SecurityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.huntreports.HuntReportTestSupport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;

/**
 * J63: the hunt tab of the main screen's tab bar, for an area without a report, offers "add kill";
 * once the kill is saved the tab shows the user's active report with the kill in its list.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntTabTest {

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

		tab.addKillButton.performClick();
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(HuntReportEventActivity.class.getName(), next.getComponent().getClassName());
		HuntReportTestSupport.createReportWithKill(area);

		waitUntil(() -> tab.reportCard.getVisibility() == View.VISIBLE);
		assertEquals(View.GONE, tab.noReportCard.getVisibility());
		assertEquals(1, tab.reportViewModel.getHuntReport().getEvents(HuntReportEventType.KILL).size());
	}
}
