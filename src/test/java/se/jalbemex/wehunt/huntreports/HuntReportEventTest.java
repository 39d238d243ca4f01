package se.jalbemex.wehunt.huntreports;

import se.jalbemex.wehunt.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import com.briririx.connect.security.SecurityManager;
import com.google.firebase.database.DataSnapshot;

import io.realm.Realm;
import io.realm.RealmConfiguration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.storage.HuntReportRO;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;

/**
 * J64/J65: a kill added from the hunt tab of an area without a report creates the user's active
 * hunt report with that event, in the area's hunt-report database and in the Realm cache.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntReportEventTest {

	@Test
	public void killFromTheHuntTabCreatesTheActiveReport() {
		HuntAreaGroup area = HuntReportTestSupport.startWithHuntArea("Forest");
		String userId = SecurityManager.defaultSecurityManager().getUser().getEntityId();

		HuntReportEventActivity screen = HuntReportTestSupport.openNewEvent(area, HuntReportEventType.KILL);
		HuntReportTestSupport.addGame(screen, "Moose");
		HuntReportTestSupport.pickPosition(screen, 57.5, 14.25);
		// shot by the user, picked from the area's members (row 0 is the unknown reporter)
		screen.findViewById(R.id.huntReportEventReporterName).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		((EditText) screen.findViewById(R.id.huntReportEventCommentField)).setText("By the lake");
		shadowOf(screen).clickMenuItem(R.id.save);
		waitUntil(screen::isFinishing);

		DataSnapshot reports = HuntReportTestSupport.storedReports(area);
		assertEquals(1, reports.getChildrenCount());
		DataSnapshot report = reports.getChildren().iterator().next();
		assertEquals("active", report.child("state").getValue());
		assertEquals(userId, report.child("createdBy").getValue());
		assertEquals(1, report.child("members").getChildrenCount());
		DataSnapshot event = report.child("events").getChildren().iterator().next();
		assertEquals("kill", event.child("eventType").getValue());
		assertEquals("By the lake", event.child("comment").getValue());
		DataSnapshot game = event.child("games").getChildren().iterator().next();
		assertEquals("Moose", game.child("animalName").getValue());
		assertEquals(1L, ((Number) game.child("count").getValue()).longValue());

		HuntReportManager manager = HuntReportManager.getInstance(area);
		waitUntil(() -> manager.getActiveReportForUser(userId) != null);
		HuntReport active = manager.getActiveReportForUser(userId);
		assertEquals(report.getKey(), active.getId());
		assertEquals(1, active.getEvents(HuntReportEventType.KILL).size());

		Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
				.name(userId + "_" + area.getEntityId() + "_huntReports.realm").build());
		HuntReportRO stored = realm.where(HuntReportRO.class).equalTo("id", report.getKey()).findFirst();
		assertNotNull("report cached in Realm", stored);
	}
}
