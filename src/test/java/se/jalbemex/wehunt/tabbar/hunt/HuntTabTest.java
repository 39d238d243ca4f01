package se.jalbemex.wehunt.tabbar.hunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.content.Intent;
import android.graphics.Rect;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;

import io.realm.Realm;
import io.realm.RealmConfiguration;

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
import se.jalbemex.wehunt.datahandling.HuntData;
import se.jalbemex.wehunt.datahandling.HuntDrive;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.huntdetails.ui.HuntDetailsDrivesActivity;
import se.jalbemex.wehunt.huntdetails.ui.HuntDetailsNoteActivity;
import se.jalbemex.wehunt.huntreports.HuntReportManager;
import se.jalbemex.wehunt.huntreports.HuntReportTestSupport;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.storage.HuntReportRO;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventList;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventListItem;

/**
 * J63: the hunt tab of the main screen's tab bar, for an area without a report, offers "add kill";
 * J64/J65: the kill, stored only with a position and a game, creates the user's active hunt report
 * with that event, in the area's hunt-report database and in the Realm cache; the tab then shows
 * the report with the kill in its list, and after an observation one row in each list. Today's
 * planned hunt, started on the tab, shows the hunt's report and (J29) its note and drives cards.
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
		String userId = AppTestSupport.signedInToFirebase();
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
		HuntReportEventActivity kill = Robolectric.buildActivity(HuntReportEventActivity.class, next).setup().get();

		// not stored without a position, nor without a game
		shadowOf(kill).clickMenuItem(R.id.save);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		HuntReportTestSupport.pickPosition(kill, 57.5, 14.25);
		shadowOf(kill).clickMenuItem(R.id.save);
		assertTrue(ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		assertFalse(kill.isFinishing());
		assertEquals(0, HuntReportTestSupport.storedReports(area).getChildrenCount());

		HuntReportTestSupport.addGame(kill, "Moose");
		// shot by the user, picked from the area's members (row 0 is the unknown reporter)
		kill.findViewById(R.id.huntReportEventReporterName).performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		((EditText) kill.findViewById(R.id.huntReportEventCommentField)).setText("By the lake");
		shadowOf(kill).clickMenuItem(R.id.save);
		waitUntil(kill::isFinishing);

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
		assertNotNull("report cached in Realm", realm.where(HuntReportRO.class).equalTo("id", report.getKey()).findFirst());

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
		AppTestSupport.signedInToFirebase();
		AppTestSupport.grantPro();
		HuntGroup hunt = AppTestSupport.createHunt(AppTestSupport.createActiveHuntArea("Forest"), "Morning drive", new Date());
		// J29: a note saved as EditHuntActivity saves it; drives come from other clients, so the test saves one on the server
		HuntData data = new HuntData();
		data.setParentId(hunt.getEntityId());
		data.setNote("Meet at the barn");
		AppTestSupport.save(data);
		HuntDrive drive = new HuntDrive();
		drive.setParentId(hunt.getEntityId());
		AppTestSupport.save(drive);
		main.tabBar.huntTabButton.performClick();
		TabBarHuntReportFragment tab = (TabBarHuntReportFragment) main.getSupportFragmentManager().findFragmentByTag("tab_bar_hunt_report_fragment");
		// today's planned hunt, started on the tab, becomes the active group: the tab shows its report
		tab.createHuntButton.performClick();
		waitUntil(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
		AppTestSupport.confirm();
		waitUntil("the hunt's report shown", () -> tab.reportCard.getVisibility() == View.VISIBLE);
		assertEquals(hunt.getEntityId(), tab.reportViewModel.getHuntReport().getHuntId());

		// the note card opens the note, the drives card the numbered drives
		waitUntil(() -> tab.noteCard.getVisibility() == View.VISIBLE && tab.drivesCard.getVisibility() == View.VISIBLE);
		tab.noteCard.performClick();
		HuntDetailsNoteActivity note = Robolectric.buildActivity(HuntDetailsNoteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TextView noteLabel = note.findViewById(R.id.huntDetailsNoteLabel);
		waitUntil(() -> "Meet at the barn".contentEquals(noteLabel.getText()));
		tab.drivesCard.performClick();
		HuntDetailsDrivesActivity drives = Robolectric.buildActivity(HuntDetailsDrivesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TextView driveName = drives.findViewById(R.id.huntDetailsRowDrivesName);
		assertEquals(note.getString(R.string.DrivePushLabel) + " 1", String.valueOf(driveName.getText()));

		tab.addKillButton.performClick();
		HuntReportTestSupport.saveMooseKill(Robolectric.buildActivity(HuntReportEventActivity.class, shadowOf(main).getNextStartedActivity()).setup().get());
		waitUntil("the kill listed", () -> tab.reportViewModel.getHuntReport().getEvents(HuntReportEventType.KILL).size() == 1);
	}
}
