/*
 * Runs the Viltrapport flow from a kill event. The first test confirms the status call succeeds
 * and notes the first moose quota's animals left. It adds a moose and shows that the card opens
 * SubscriptionActivity. It then starts the send screen directly with the event's view-model data,
 * selects the card, picks the first game type and sends. The send screen's result is fed back to
 * the event screen before the event is saved. After saving, the quota must be one lower, and the
 * server must list one Calf report in the selected district under the game's external id. The
 * second test signs out before opening the send screen and expects loading to end with one card
 * per game.
 */
package se.jalbemex.wehunt.huntreports;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.widget.CompoundButton;

import androidx.appcompat.app.AlertDialog;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportViltrapportActivity;
import se.jalbemex.wehunt.huntreports.ui.views.ViltrapportReportCard;
import se.jalbemex.wehunt.subscription.SubscriptionActivity;
import se.jalbemex.wehunt.viltrapport.QuotaSpecies;
import se.jalbemex.wehunt.viltrapport.Report;
import se.jalbemex.wehunt.viltrapport.Viltrapport;

/**
 * A kill chosen on the Viltrapport screen is posted when the event is saved; the quota drops and the server
 * lists it. Without the viltrapportIntegration feature the card opens the purchase screen, so the test opens the send screen.
 */
@RunWith(RobolectricTestRunner.class)
public class ViltrapportTest {

	@Test
	public void killSentToViltrapportIsPostedAndTheQuotaDrops() {
		AppTestSupport.startWithFirebase();
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("Marsh");
		Viltrapport viltrapport = Viltrapport.getInstance(area.getEntityId());
		Viltrapport.StatusCode[] status = new Viltrapport.StatusCode[1];
		// The callback stores the status code; the districts are not used.
		viltrapport.getStatus((code, districts) -> status[0] = code);
		waitUntil(() -> status[0] != null);
		assertEquals(Viltrapport.StatusCode.SUCCESS, status[0]);
		// Read before anything is reported, so the drop after saving can be measured.
		int calvesLeft = mooseCalvesLeft(viltrapport);

		HuntReportEventActivity screen = HuntReportTestSupport.openNewEvent(area, HuntReportEventType.KILL);
		HuntReportTestSupport.addGame(screen, "Moose");
		screen.findViewById(R.id.huntReportEventViltrapportCard).performClick();
		// The card does not open the send screen here, so the test starts it directly below.
		assertEquals(SubscriptionActivity.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
		HuntReportTestSupport.pickPosition(screen, 57.5, 14.25);
		// Started with the view model's current games, reports, area and hunt, as the card would
		// pass them.
		HuntReportViltrapportActivity.startActivityForResult(screen, screen.viewModel.getGames().getValue(),
				screen.viewModel.getViltrapportReports().getValue(), screen.viewModel.getHuntArea(), screen.viewModel.getHunt());
		// peek reads the started request without removing it from the shadow's queue.
		HuntReportViltrapportActivity send = Robolectric.buildActivity(HuntReportViltrapportActivity.class, shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get();
		// The games load asynchronously, and the cards exist only once loading has ended.
		waitUntil(() -> !send.viewModel.isLoading().getValue());
		ViltrapportReportCard card = (ViltrapportReportCard) send.reportContainer.getChildAt(0);
		((CompoundButton) card.findViewById(R.id.view_hunting_report_card_select_switch)).setChecked(true);
		card.findViewById(R.id.view_hunting_report_card_game_type_details_container).performClick();
		AlertDialog types = (AlertDialog) ShadowDialog.getLatestDialog();
		// The first game type is picked; the server later lists it as "Calf".
		shadowOf(types.getListView()).performItemClick(0);
		shadowOf(send).clickMenuItem(R.id.action_send);
		// Asserted without waiting, so action_send must finish the send screen synchronously.
		assertTrue(send.isFinishing());
		// The send screen's result code and intent are handed to the event screen, as the system
		// would on return.
		AppTestSupport.answer(screen, shadowOf(send).getResultCode(), shadowOf(send).getResultIntent());

		shadowOf(screen).clickMenuItem(R.id.save);
		waitUntil(screen::isFinishing);
		// For example, if 5 were left before, 4 must be left after the save.
		assertEquals(calvesLeft - 1, mooseCalvesLeft(viltrapport));

		// After posting, the first game carries the external id under which the server lists the
		// report.
		String externalId = screen.viewModel.getGames().getValue().get(0).getViltrapportExternalId();
		// A raw array is needed because Java cannot create a generic array; its one slot receives
		// the callback's list.
		List<Report>[] listed = new List[1];
		viltrapport.getReports(externalId, reports -> listed[0] = reports);
		waitUntil(() -> listed[0] != null);
		assertEquals(1, listed[0].size());
		assertEquals("Calf", listed[0].get(0).getGame().getType().getName());
		assertEquals(viltrapport.getSelectedDistrict().getId(), listed[0].get(0).getDistrict().getId());
	}

	@Test
	public void sendScreenStopsLoadingWhenTheGamesCannotBeFetched() {
		AppTestSupport.startWithFirebase();
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("Marsh");
		Viltrapport viltrapport = Viltrapport.getInstance(area.getEntityId());
		viltrapport.getStatus((code, districts) -> {});
		// The test waits until a district is selected before it opens the event screen.
		waitUntil(() -> viltrapport.getSelectedDistrict() != null);
		HuntReportEventActivity screen = HuntReportTestSupport.openNewEvent(area, HuntReportEventType.KILL);
		HuntReportTestSupport.addGame(screen, "Moose");
		HuntReportTestSupport.addGame(screen, "Roe deer");
		AppTestSupport.signOut(); // the server now refuses the area's games

		HuntReportViltrapportActivity.startActivityForResult(screen, screen.viewModel.getGames().getValue(),
				screen.viewModel.getViltrapportReports().getValue(), screen.viewModel.getHuntArea(), screen.viewModel.getHunt());
		HuntReportViltrapportActivity send = Robolectric.buildActivity(HuntReportViltrapportActivity.class, shadowOf(screen).peekNextStartedActivityForResult().intent).setup().get();
		waitUntil("loading ended", () -> !send.viewModel.isLoading().getValue());
		// Even though the games cannot be fetched, loading ends with one card for each of the two
		// games.
		assertEquals(2, send.reportContainer.getChildCount());
	}

	static int mooseCalvesLeft(Viltrapport viltrapport) {
		// -1 means no answer yet. The wait checks for >= 0, so a quota of 0 left still ends it.
		int[] left = {-1};
		viltrapport.getQuotaStatus((code, quotaStatus) -> {
			for (QuotaSpecies species : quotaStatus.getQuotas()) {
				// Only the first quota of the Moose species is read; with no Moose species the
				// value stays -1 and the wait goes on.
				if (species.getName().equals("Moose")) {
					left[0] = species.getQuotas().get(0).getAnimalsLeft();
				}
			}
		});
		waitUntil(() -> left[0] >= 0);
		return left[0];
	}
}
