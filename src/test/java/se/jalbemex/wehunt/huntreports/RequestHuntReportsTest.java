/*
 * Checks the report-request message both ways: built from a report and sent to the hunt, then
 * parsed from its own payload and handled on the member's activity. The test starts a hunt so that
 * the server makes its report, and adds two moose kills through the event screen. It waits for the
 * manager to hold both kills before building the request. The handler needs hunt and area data
 * loaded, so loading must end before handle is called. The completion screen must list one card
 * per kill after its empty-text child, with equal heights, inside the list.
 */
package se.jalbemex.wehunt.huntreports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.firebase.Payload;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.ui.RequestHuntReportsMessage;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportCompleteRequestActivity;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportDetailsActivity;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;

/**
 * The leader's request for reports is sent as a message to the hunt; its payload, handled as a push is,
 * opens the completion screen with the member's kill cards.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestHuntReportsTest {

	@Test
	public void requestIsSentToTheHuntAndItsPayloadOpensTheCompletionScreen() throws Exception {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		HuntReport report = HuntReportTestSupport.startedHuntsReport(main);
		// the hunt's report is viewed under the hunt's name
		HuntReportDetailsActivity.startActivity(main, report);
		HuntReportDetailsActivity details = Robolectric.buildActivity(HuntReportDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The title must be the hunt's name, which startedHunt sets.
		waitUntil(() -> "Morning drive".equals(String.valueOf(details.getSupportActionBar().getTitle())));
		HuntDataManager data = HuntDataManager.sharedInstance();
		HuntGroup hunt = data.getHuntGroupWithId(report.getHuntId());
		HuntAreaGroup area = data.getHuntAreaGroupWithId(hunt.getHuntAreaGroupId());
		// Two kills give the completion screen two cards to compare.
		for (int kill = 0; kill < 2; kill++) {
			HuntReportEventActivity.startActivity(main, report, HuntReportEventType.KILL);
			// Each event screen is built from the intent that main has just started.
			HuntReportTestSupport.saveMooseKill(Robolectric.buildActivity(HuntReportEventActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
		}
		HuntReportManager manager = HuntReportManager.getInstance(area);
		// The report is read again on each poll because its events arrive asynchronously.
		waitUntil("the kills in the hunt's report", () -> manager.getReport(report.getId()).getEvents().size() == 2);

		RequestHuntReportsMessage request = new RequestHuntReportsMessage.Builder(RuntimeEnvironment.getApplication())
				.forReport(manager.getReport(report.getId())).build();
		// null means no callback yet; send then sets true or false.
		Boolean[] sent = {null};
		request.send(success -> sent[0] = success);
		waitUntil(() -> sent[0] != null);
		assertEquals(true, sent[0]);
		// The first group id must be the hunt's, so the message is addressed to the hunt.
		assertEquals(hunt.getEntityId(), request.message.getGroupIds().get(0));

		android.app.Activity member = AppTestSupport.caller();
		while (shadowOf(member).getNextStartedActivity() != null) ; // the screens started above
		waitUntil("hunt and area loaded", () -> !data.loadInProgress() // the handler drops a request that comes while loading
				&& !data.getPoIManagerForGroupId(hunt.getEntityId()).reloadInProgress()
				&& !data.getPoIManagerForGroupId(area.getEntityId()).reloadInProgress());
		// The payload string is parsed as a push would deliver it, and handled on the member's
		// activity.
		RequestHuntReportsMessage.fromPayload(Payload.parse(request.message.getPayload())).handle(member);
		Intent next = shadowOf(member).getNextStartedActivity();
		assertEquals(HuntReportCompleteRequestActivity.class.getName(), next.getComponent().getClassName());
		HuntReportCompleteRequestActivity screen = Robolectric.buildActivity(HuntReportCompleteRequestActivity.class, next).setup().get();
		// the list's fixed first child, then the kill cards, which the list holds whole (the screen scrolls)
		assertEquals(screen.killList.emptyTextView, screen.killList.itemContainer.getChildAt(0));
		// Three children: the empty-text view plus the two kill cards.
		assertEquals(3, screen.killList.itemContainer.getChildCount());
		waitUntil(() -> !screen.getWindow().getDecorView().isLayoutRequested());
		android.view.ViewGroup cards = screen.killList.itemContainer;
		// Equal heights show the cards are laid out alike. The bottom lying within the list's
		// height shows that the list holds them whole.
		assertEquals(cards.getChildAt(1).getHeight(), cards.getChildAt(2).getHeight());
		assertEquals(true, cards.getBottom() <= screen.killList.getHeight());
	}
}
