package se.jalbemex.wehunt.huntreports;

import se.jalbemex.wehunt.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.content.Intent;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;
import se.jalbemex.wehunt.viltrapport.Viltrapport;

/**
 * Rules the hunt-report jobs rest on: an event needs a position and a game before it is stored;
 * without the viltrapportIntegration feature the Viltrapport card leads to the purchase screen.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntReportRulesTest {

	@Test
	public void eventWithoutPositionOrGameIsNotStored() {
		HuntAreaGroup area = HuntReportTestSupport.startWithHuntArea("Glade");
		HuntReportEventActivity screen = HuntReportTestSupport.openNewEvent(area, HuntReportEventType.KILL);

		shadowOf(screen).clickMenuItem(R.id.save);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();

		HuntReportTestSupport.pickPosition(screen, 57.5, 14.25);
		shadowOf(screen).clickMenuItem(R.id.save);
		assertTrue(ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog().isShowing());

		assertFalse(screen.isFinishing());
		assertEquals(0, HuntReportTestSupport.storedReports(area).getChildrenCount());
	}

	@Test
	public void viltrapportCardWithoutTheFeatureOpensThePurchaseScreen() {
		HuntAreaGroup area = HuntReportTestSupport.startWithHuntArea("Heath");
		boolean[] connected = {false, false};
		Viltrapport.getInstance(area.getEntityId()).getStatus((code, districts) -> connected[0] = true);
		waitUntil(() -> connected[0]);

		HuntReportEventActivity screen = HuntReportTestSupport.openNewEvent(area, HuntReportEventType.KILL);
		HuntReportTestSupport.addGame(screen, "Moose");
		screen.findViewById(R.id.huntReportEventViltrapportCard).performClick();

		Intent next = shadowOf(screen).getNextStartedActivity();
		assertEquals(SubscriptionActivity.class.getName(), next.getComponent().getClassName());
	}
}
