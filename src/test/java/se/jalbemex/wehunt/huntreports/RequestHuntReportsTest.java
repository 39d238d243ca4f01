package se.jalbemex.wehunt.huntreports;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.content.Intent;

import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ServerValue;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.firebase.Payload;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.ui.RequestHuntReportsMessage;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportCompleteRequestActivity;

/**
 * J67: the leader's request for the hunt's reports is saved as a message to the hunt (as
 * HuntReportViewModel.requestReport sends it); its payload, handled as a push is handled, opens
 * the completion screen with the member's kill card. The app writes no hunt id into new reports,
 * so the report is tied to the hunt in the database as another client does.
 */
@RunWith(RobolectricTestRunner.class)
public class RequestHuntReportsTest {

	@Test
	public void requestIsSentToTheHuntAndItsPayloadOpensTheCompletionScreen() {
		HuntAreaGroup area = HuntReportTestSupport.startWithHuntArea("Fen");
		HuntGroup hunt = AppTestSupport.createHunt(area, "Dusk", AppTestSupport.daysFromNow(1));
		HuntReport report = HuntReportTestSupport.createReportWithKill(area);
		Map<String, Object> tie = new HashMap<>();
		tie.put("huntId", hunt.getEntityId());
		tie.put("updated", ServerValue.TIMESTAMP);
		FirebaseDatabase.getInstance(HuntReportTestSupport.huntReportsUrl(area))
				.getReference("huntReports/" + area.getEntityId() + "/" + report.getId()).updateChildren(tie);
		HuntReportManager manager = HuntReportManager.getInstance(area);
		waitUntil(() -> hunt.getEntityId().equals(manager.getReport(report.getId()).getHuntId()));

		RequestHuntReportsMessage request = new RequestHuntReportsMessage.Builder(RuntimeEnvironment.getApplication())
				.forReport(manager.getReport(report.getId())).build();
		Boolean[] sent = {null};
		request.send(success -> sent[0] = success);
		waitUntil(() -> sent[0] != null);
		assertEquals(true, sent[0]);
		assertEquals(hunt.getEntityId(), request.message.getGroupIds().get(0));

		android.app.Activity member = AppTestSupport.caller();
		while (shadowOf(member).getNextStartedActivity() != null) ; // the screens started above
		HuntDataManager data = HuntDataManager.sharedInstance();
		waitUntil("hunt and area loaded", () -> !data.loadInProgress() // the handler drops a request that comes while loading
				&& !data.getPoIManagerForGroupId(hunt.getEntityId()).reloadInProgress()
				&& !data.getPoIManagerForGroupId(area.getEntityId()).reloadInProgress());
		RequestHuntReportsMessage.fromPayload(Payload.parse(request.message.getPayload())).handle(member);
		Intent next = shadowOf(member).getNextStartedActivity();
		assertEquals(HuntReportCompleteRequestActivity.class.getName(), next.getComponent().getClassName());
		HuntReportCompleteRequestActivity screen = Robolectric.buildActivity(HuntReportCompleteRequestActivity.class, next).setup().get();
		// the list's fixed first child, then the one kill card
		assertEquals(screen.killList.emptyTextView, screen.killList.itemContainer.getChildAt(0));
		assertEquals(2, screen.killList.itemContainer.getChildCount());
	}
}
