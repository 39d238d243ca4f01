/*
 * Two Robolectric tests of the hunt tab fragment, which is found by its tag on the main screen:
 * one with a plain active area and one with a hunt started today. The add buttons start
 * HuntReportEventActivity, and eventScreen reads that intent from the main screen and builds the
 * activity. Saving there writes a report to Firebase, which the tests read back through
 * HuntReportTestSupport.storedReports, and the fragment's kill and observation lists then show
 * rows that rows counts. The second test also opens the note and drives cards and checks the data
 * saved on the server for them.
 */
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
import se.jalbemex.wehunt.huntreports.HuntReportTestSupport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.storage.HuntReportRO;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventList;
import se.jalbemex.wehunt.huntreports.ui.views.HuntReportEventListItem;

/** The hunt tab, the report and events that its add buttons store, the hunt's note and drives cards. */
@RunWith(RobolectricTestRunner.class)
public class HuntTabTest {

	/**
	 * Counts only HuntReportEventListItem children, so any other views in itemContainer, such as
	 * the empty text, are ignored.
	 */
	static int rows(HuntReportEventList list) {
		int rows = 0;
		for (int i = 0; i < list.itemContainer.getChildCount(); i++) {
			if (list.itemContainer.getChildAt(i) instanceof HuntReportEventListItem) rows++;
		}
		return rows;
	}

	/**
	 * Takes the next started intent from the main screen's shadow, asserts that it targets the
	 * event screen, and builds that activity from it.
	 */
	static HuntReportEventActivity eventScreen(WeHuntActivity main) {
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(HuntReportEventActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(HuntReportEventActivity.class, next).setup().get();
	}

	@Test
	public void huntTabOffersAKillAndThenShowsTheReport() {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		String userId = AppTestSupport.signedInToFirebase();
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("Valley");
		// huntTab appears asynchronously after the area becomes active.
		waitUntil(() -> main.tabBar.huntTab != null);

		main.tabBar.huntTabButton.performClick();
		TabBarHuntReportFragment tab = (TabBarHuntReportFragment) main.getSupportFragmentManager().findFragmentByTag("tab_bar_hunt_report_fragment");
		waitUntil(() -> tab.noReportCard.getVisibility() == View.VISIBLE);

		// offered beside the no-report card, wholly on screen below the Viltrapport panel
		waitUntil(() -> !main.getWindow().getDecorView().isLayoutRequested());
		Rect shown = new Rect();
		assertTrue(tab.addKillButton.isShown() && tab.addKillButton.getGlobalVisibleRect(shown));
		// If the visible rect is as tall as the button, no part of the button is clipped off
		// screen.
		assertEquals(tab.addKillButton.getHeight(), shown.height());
		tab.addKillButton.performClick();
		HuntReportEventActivity kill = eventScreen(main);

		// not stored without a position, nor without a game
		shadowOf(kill).clickMenuItem(R.id.save);
		AlertDialog error = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(error.isShowing());
		error.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		HuntReportTestSupport.pickPosition(kill, 57.5, 14.25);
		shadowOf(kill).clickMenuItem(R.id.save);
		// With a position but still no game, a second save fails with a new dialog that is not the
		// first error.
		assertTrue(ShadowDialog.getLatestDialog() != error && ShadowDialog.getLatestDialog().isShowing());
		ShadowDialog.getLatestDialog().dismiss();
		assertFalse(kill.isFinishing());
		// Nothing may be stored after the failed saves.
		assertEquals(0, HuntReportTestSupport.storedReports(area).getChildrenCount());

		HuntReportTestSupport.addGame(kill, "Moose");
		// shot by the user, picked from the area's members (row 0 is the unknown reporter)
		kill.findViewById(R.id.huntReportEventReporterName).performClick();
		// Polling for the shown message lets the member list dialog appear before an item is
		// clicked.
		waitUntil(() -> AppTestSupport.shownMessage() != null);
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(1);
		((EditText) kill.findViewById(R.id.huntReportEventCommentField)).setText("By the lake");
		shadowOf(kill).clickMenuItem(R.id.save);
		// With position, game, shooter and comment set, saving finishes the activity.
		waitUntil(kill::isFinishing);

		DataSnapshot reports = HuntReportTestSupport.storedReports(area);
		// Exactly one report is stored, active, created by the signed-in user, with one member and
		// a kill event carrying the comment and one moose.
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
		// The count is read through Number before comparing with 1L, so the assertion holds for
		// whichever numeric type the snapshot yields.
		assertEquals(1L, ((Number) game.child("count").getValue()).longValue());

		waitUntil(() -> tab.reportCard.getVisibility() == View.VISIBLE);
		// The Realm file is named from the user id and area id, and finding the report under its
		// Firebase key shows it was cached locally for that user and area.
		Realm realm = Realm.getInstance(new RealmConfiguration.Builder()
				.name(userId + "_" + area.getEntityId() + "_huntReports.realm").build());
		assertNotNull("report cached in Realm", realm.where(HuntReportRO.class).equalTo("id", report.getKey()).findFirst());
		waitUntil(() -> rows(tab.killEventList) == 1);

		// An observation is saved through the same helper as a kill, and the observation list
		// gains one row while the kill list keeps its single row and its empty text stays hidden.
		tab.addObservationButton.performClick();
		HuntReportEventActivity observation = eventScreen(main);
		assertEquals(observation.getString(R.string.hunt_report_event_observation), String.valueOf(observation.getSupportActionBar().getTitle()));
		HuntReportTestSupport.saveMooseKill(observation);
		waitUntil(() -> rows(tab.observationEventList) == 1);
		assertEquals(1, rows(tab.killEventList));
		assertEquals(View.GONE, tab.killEventList.emptyTextView.getVisibility());
	}

	@Test
	public void duringAHuntTheMainScreensHuntTabShowsTheHuntsReportAndAddsKillsToIt() {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		AppTestSupport.signedInToFirebase();
		// Pro is granted before the hunt is created.
		AppTestSupport.grantPro();
		// The hunt is dated now, which makes it today's planned hunt.
		HuntGroup hunt = AppTestSupport.createHunt(AppTestSupport.createActiveHuntArea("Forest"), "Morning drive", new Date());
		// drives come from other clients, so the test saves one on the server
		HuntData data = new HuntData();
		data.setParentId(hunt.getEntityId());
		data.setNote("Meet at the barn");
		AppTestSupport.save(data);
		HuntDrive drive = new HuntDrive();
		drive.setParentId(hunt.getEntityId());
		AppTestSupport.save(drive);
		main.tabBar.huntTabButton.performClick();
		TabBarHuntReportFragment tab = (TabBarHuntReportFragment) main.getSupportFragmentManager().findFragmentByTag("tab_bar_hunt_report_fragment");
		// today's planned hunt, started on the tab, becomes the active group
		tab.createHuntButton.performClick();
		waitUntil(() -> AppTestSupport.shownMessage() != null);
		AppTestSupport.confirm();
		waitUntil("the hunt's report shown", () -> tab.reportCard.getVisibility() == View.VISIBLE);
		// The report shown belongs to the hunt, not to the area.
		assertEquals(hunt.getEntityId(), tab.reportViewModel.getHuntReport().getHuntId());

		// Both cards appear once the note and drive saved above have loaded.
		waitUntil(() -> tab.noteCard.getVisibility() == View.VISIBLE && tab.drivesCard.getVisibility() == View.VISIBLE);
		tab.noteCard.performClick();
		HuntDetailsNoteActivity note = Robolectric.buildActivity(HuntDetailsNoteActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TextView noteLabel = note.findViewById(R.id.huntDetailsNoteLabel);
		waitUntil(() -> "Meet at the barn".contentEquals(noteLabel.getText()));
		tab.drivesCard.performClick();
		HuntDetailsDrivesActivity drives = Robolectric.buildActivity(HuntDetailsDrivesActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		TextView driveName = drives.findViewById(R.id.huntDetailsRowDrivesName);
		// The unnamed drive is listed as DrivePushLabel followed by 1.
		assertEquals(note.getString(R.string.DrivePushLabel) + " 1", String.valueOf(driveName.getText()));

		tab.addKillButton.performClick();
		HuntReportTestSupport.saveMooseKill(eventScreen(main));
		// The kill is checked in the view model's report rather than in the list rows.
		waitUntil("the kill listed", () -> tab.reportViewModel.getHuntReport().getEvents(HuntReportEventType.KILL).size() == 1);
	}
}
