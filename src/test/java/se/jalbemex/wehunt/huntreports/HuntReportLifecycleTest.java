/*
 * Drives the hunt-report screens and HuntReportManager end to end against the Firebase database.
 * The first test finishes a report through HuntReportFinishActivity and reads the stored node back
 * through HuntReportTestSupport.storedReports. It then waits for the manager's cache to show
 * FINISHED and opens the report from the calendar tab. The second test checks the kill screen's
 * validation, that clearing the stand also clears the picked position, and that the progress view
 * is hidden when the animal list fails after sign-out. The third writes another user's report
 * straight into the database and follows the unread-event counter across a drawer sign-in. It then
 * waits for a deleted marker to drop the report.
 */
package se.jalbemex.wehunt.huntreports;

import se.jalbemex.wehunt.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.FirebaseDatabase;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.handlehuntarea.EditHuntAreaActivityTest;
import se.jalbemex.wehunt.huntreports.data.HuntReport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.data.HuntReportState;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportDetailsActivity;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportFinishActivity;
import se.jalbemex.wehunt.users.AccountsTest;

/** Finish a report, view it, reports written elsewhere arrive, follow the account signed in and go when deleted. */
@RunWith(RobolectricTestRunner.class)
public class HuntReportLifecycleTest {

	@Test
	public void finishedReportIsStoredFinishedAndShownReadOnly() {
		WeHuntActivity main = AppTestSupport.startMainScreen().get();
		AppTestSupport.signedInToFirebase();
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("Ridge");
		HuntReport report = HuntReportTestSupport.createReportWithKill(area);

		HuntReportFinishActivity.startActivity(main, report);
		HuntReportFinishActivity finish = Robolectric.buildActivity(HuntReportFinishActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		AppTestSupport.type(finish, R.id.rpe_title, "Morning drive");
		AppTestSupport.type(finish, R.id.rpe_comment_edit, "Calm and cold");
		// The hours field is emptied first, so the keys sent below make up its whole value.
		AppTestSupport.type(finish, R.id.rpe_hours_edit, "");
		// Text is committed through an InputConnection as a keyboard would send it. Committing
		// "sju" and then "6" must leave the stored hours at 6, so the field keeps only the digits.
		InputConnection keyboard = finish.findViewById(R.id.rpe_hours_edit).onCreateInputConnection(new EditorInfo());
		keyboard.commitText("sju", 1);
		keyboard.commitText("6", 1);
		// Saving from the menu stores the report as finished; the activity finishing marks the
		// save as done.
		shadowOf(finish).clickMenuItem(R.id.menuitem_report_edit_save);
		waitUntil(finish::isFinishing);

		// Read straight from the database rather than the manager, so the stored node itself is
		// checked.
		DataSnapshot stored = HuntReportTestSupport.storedReports(area).child(report.getId());
		assertEquals("finished", stored.child("state").getValue());
		assertEquals("Morning drive", stored.child("customTitle").getValue());
		// Cast through Number so the check holds whichever numeric type the snapshot returns.
		assertEquals(6L, ((Number) stored.child("hours").getValue()).longValue());
		HuntReportManager manager = HuntReportManager.getInstance(area);
		// The manager's cache follows the database on its own schedule, so its state is waited for
		// separately.
		waitUntil(() -> manager.getReport(report.getId()).getState() == HuntReportState.FINISHED);

		// the heading of the report's row in the calendar tab opens it, its kill shown whole
		main.tabBar.calendarItemButton.performClick();
		RecyclerView rows = main.findViewById(R.id.calendar_items_recycler_view);
		// A false isLayoutRequested means the row has been measured, so the heights read below are
		// real.
		waitUntil(() -> rows.getChildCount() == 1 && !rows.isLayoutRequested());
		View heading = rows.getChildAt(0).findViewById(R.id.list_item_heading_container);
		// A view of zero height would still accept performClick, so the height is checked to show
		// that the heading is actually visible.
		assertTrue(heading.getHeight() > 0);
		heading.performClick();
		HuntReportDetailsActivity details = Robolectric.buildActivity(HuntReportDetailsActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
		// The comment typed on the finish screen must be shown on the details screen.
		waitUntil(() -> details.commentView.isShown() && "Calm and cold".contentEquals(details.commentView.getText()));
		RecyclerView kills = details.findViewById(R.id.kill_list);
		waitUntil(() -> kills.getChildCount() == 1 && !kills.isLayoutRequested());
		// The list's height reaches the bottom of its one row, so the kill is shown whole and not
		// clipped.
		assertTrue(kills.getHeight() >= kills.getChildAt(0).getBottom());
	}

	@Test
	public void eventScreenNamesTheMissingAnimalAndStopsLoadingWhenTheAnimalsFail() {
		AppTestSupport.startWithFirebase();
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("Ridge");
		HuntReportEventActivity screen = HuntReportTestSupport.openNewEvent(area, HuntReportEventType.KILL);
		// A position is set but no animal is chosen, so saving must show the pick-animal message.
		HuntReportTestSupport.pickPosition(screen, 57.5, 14.25);
		shadowOf(screen).clickMenuItem(R.id.save);
		assertEquals(screen.getString(R.string.hunt_report_event_pick_animal), AppTestSupport.shownMessage());
		ShadowDialog.getLatestDialog().dismiss();
		screen.onSelectPass(null); // "No stand" clears the position too
		// The first item of the stand dialog is chosen, and the coordinate picked above must then
		// be null.
		shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(0);
		assertNull(screen.viewModel.getCoordinate().getValue());

		AppTestSupport.signOut(); // the server now refuses the animal list
		// After sign-out the animal list request fails. The test waits for a dialog and expects
		// the progress view to be GONE, so the failure path must hide it.
		screen.onAddGame(null);
		waitUntil(() -> ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, screen.findViewById(R.id.huntReportEventProgress).getVisibility());
	}

	@Test
	public void unreadEventsOfAHuntAreCountedForTheAccountSignedInFromTheDrawer() {
		WeHuntActivity guestMain = AppTestSupport.startMainScreen().get();
		// The returned id is used later to sign this account in from the drawer.
		String ragnar = AppTestSupport.register("Ragnar", "Hed");
		// The area gets the registered account as a member while the guest is still signed in.
		EditHuntAreaActivityTest.createWithFoundMember("Heath", "Ragnar Hed");
		String areaId = EditHuntAreaActivityTest.areaNamed("Heath").getEntityId();
		// The area reaches HuntDataManager asynchronously, so it is read only after it appears.
		waitUntil(() -> HuntDataManager.sharedInstance().getHuntAreaGroupWithId(areaId) != null);
		HuntAreaGroup area = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(areaId);
		HuntGroup hunt = AppTestSupport.createHunt(area, "Dawn drive", AppTestSupport.daysFromNow(1));
		// One timestamp serves for created, updated and the kill; the deletion below uses now +
		// 1000, so its update is the later one.
		long now = System.currentTimeMillis();
		Map<String, Object> kill = new HashMap<>();
		kill.put("eventType", "kill");
		kill.put("timestamp", now);
		// The creator is neither the guest nor the registered account, so the kill counts as
		// unread for both.
		kill.put("createdBy", "someone-else");
		Map<String, Object> report = new HashMap<>();
		report.put("created", now);
		report.put("updated", now);
		report.put("createdBy", "someone-else");
		report.put("huntAreaId", areaId);
		report.put("huntId", hunt.getEntityId());
		report.put("state", "active");
		report.put("customTitle", "Their report");
		// events maps event id to event; here one kill under E1.
		report.put("events", Collections.singletonMap("E1", kill));
		String url = HuntReportTestSupport.huntReportsUrl(area);
		// Written straight to the hunt-reports database named in the area's config, as another
		// device would write it.
		FirebaseDatabase.getInstance(url).getReference("huntReports/" + areaId + "/R1").setValue(report);
		HuntReportManager guestReports = HuntReportManager.getInstance(area);
		waitUntil("the guest's unread kill", () -> guestReports.getHuntEventCounter(hunt.getEntityId()) == 1);
		assertEquals("Their report", guestReports.getReport("R1").getCustomTitle());
		// Cleared for the guest only; the counter must be back at 1 after the sign-in, so a clear
		// by one account must not carry over to the next.
		guestReports.clearHuntEventCounter(hunt.getEntityId()); // seen on the hunt tab

		AccountsTest.signInFromTheDrawer(guestMain, ragnar);
		// The instance is fetched again after the sign-in, and this one is what the rest of the
		// test checks.
		HuntReportManager reports = HuntReportManager.getInstance(area);
		waitUntil("the account's own unread kill", () -> reports.getHuntEventCounter(hunt.getEntityId()) == 1);

		Map<String, Object> deleted = new HashMap<>();
		deleted.put("updated", now + 1000);
		deleted.put("deleted", true);
		// setValue replaces the whole node, leaving only updated and deleted; the manager must
		// then drop R1 from its cache.
		FirebaseDatabase.getInstance(url).getReference("huntReports/" + areaId + "/R1").setValue(deleted);
		waitUntil(() -> reports.getReport("R1") == null);
	}
}
