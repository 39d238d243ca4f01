/*
 * Helpers shared by the report tests that drive screens as a user would and wait on asynchronous
 * results. openNewEvent, addGame and pickPosition combine into saveMooseKill. createReportWithKill
 * runs saveMooseKill and then waits for the manager's cache to hold the user's active report.
 * huntReportsUrl and storedReports read the hunt-reports database, and storedReports calls
 * huntReportsUrl to find it. Each waiting helper passes its result out of a callback through a
 * one-element array and polls with AppTestSupport.waitUntil.
 */
package se.jalbemex.wehunt.huntreports;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Location;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.huntreports.data.HuntReportEventType;
import se.jalbemex.wehunt.huntreports.ui.activities.HuntReportEventActivity;
import se.jalbemex.wehunt.location.HunterLocationServiceTest;

/** The hunt-report tests' helpers: the kill screen as the hunt tab opens it, and the hunt-report database. */
public final class HuntReportTestSupport {
	private HuntReportTestSupport() {}

	/** Opens the event screen as the hunt tab does for an area without a report. */
	public static HuntReportEventActivity openNewEvent(HuntAreaGroup area, HuntReportEventType type) {
		// The screen is started from whatever activity AppTestSupport.caller returns. Its intent
		// is taken from that activity and built with setup, so the screen is created, started and
		// resumed.
		android.app.Activity host = AppTestSupport.caller();
		HuntReportEventActivity.startActivity(host, area, type);
		return Robolectric.buildActivity(HuntReportEventActivity.class, AppTestSupport.nextStarted(host)).setup().get();
	}

	public static void addGame(HuntReportEventActivity screen, String animalName) {
		screen.onAddGame(null);
		// The animal list loads before the picker appears, so the helper waits for a showing
		// AlertDialog.
		AppTestSupport.waitUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
		ListView list = picker.getListView();
		// Every item equal to animalName is clicked. If nothing matches, no item is selected and
		// the positive button still closes the dialog.
		for (int i = 0; i < list.getCount(); i++) {
			if (animalName.equals(list.getItemAtPosition(i))) {
				shadowOf(list).performItemClick(i);
			}
		}
		picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Without idling, the chosen animal would not yet be on the screen when the caller
		// continues.
		shadowOf(android.os.Looper.getMainLooper()).idle(); // the dialog hands the click on through its handler
	}

	/** Answers the map picker that the position row starts, as MapPickCoordinateActivity does. */
	public static void pickPosition(HuntReportEventActivity screen, double lat, double lon) {
		screen.findViewById(R.id.huntReportEventCoordinateRow).performClick();
		// Built with an empty provider; only latitude and longitude are set.
		Location location = new Location("");
		location.setLatitude(lat);
		location.setLongitude(lon);
		// The result reaches the screen under the extra key the map picker uses.
		AppTestSupport.answer(screen, android.app.Activity.RESULT_OK, new Intent().putExtra("se.jalbemex.wehunt.intent.extra.LOCATION", location));
	}

	/** Creates the user's active report with a Moose kill on the kill screen; returns it once cached. */
	public static se.jalbemex.wehunt.huntreports.data.HuntReport createReportWithKill(HuntAreaGroup area) {
		saveMooseKill(openNewEvent(area, HuntReportEventType.KILL));
		HuntReportManager manager = HuntReportManager.getInstance(area);
		// The current user's id is the key under which the manager keeps the active report.
		String userId = com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser().getEntityId();
		// The manager caches the new report asynchronously, so the helper polls until it is there.
		AppTestSupport.waitUntil(() -> manager.getActiveReportForUser(userId) != null);
		return manager.getActiveReportForUser(userId);
	}

	public static void saveMooseKill(HuntReportEventActivity screen) {
		addGame(screen, "Moose");
		pickPosition(screen, 57.5, 14.25);
		shadowOf(screen).clickMenuItem(R.id.save);
		// The screen finishing marks the save as done.
		AppTestSupport.waitUntil(screen::isFinishing);
	}

	/** Starts a hunt from the main screen; returns the report that the server makes for it. */
	public static se.jalbemex.wehunt.huntreports.data.HuntReport startedHuntsReport(AbstractWeHuntActivity main) throws Exception {
		AppTestSupport.signedInToFirebase();
		// startedHunt gives the hunt its config and makes it active; the report is then made by
		// the server, not by this helper.
		HuntGroup hunt = HunterLocationServiceTest.startedHunt(main);
		HuntReportManager manager = HuntReportManager.getInstance(HuntDataManager.sharedInstance().getHuntAreaGroupWithId(hunt.getHuntAreaGroupId()));
		AppTestSupport.waitUntil("the hunt's report", () -> manager.getActiveReportForHunt(hunt.getEntityId()) != null);
		return manager.getActiveReportForHunt(hunt.getEntityId());
	}

	public static String huntReportsUrl(HuntAreaGroup area) {
		// A one-element array lets the callback set a value that the method can return after
		// waiting.
		String[] url = new String[1];
		// The configuration arrives through a callback, and getHuntReports gives the database URL.
		area.updateFirebaseConfig(configuration -> url[0] = configuration.getHuntReports());
		AppTestSupport.waitUntil(() -> url[0] != null);
		return url[0];
	}

	public static DataSnapshot storedReports(HuntAreaGroup area) {
		DataSnapshot[] out = new DataSnapshot[1];
		FirebaseDatabase.getInstance(huntReportsUrl(area))
				.getReference("huntReports/" + area.getEntityId())
				.addListenerForSingleValueEvent(new ValueEventListener() {
					@Override
					public void onDataChange(DataSnapshot snapshot) {
						out[0] = snapshot;
					}

					@Override
					public void onCancelled(DatabaseError error) {
						// A refused read fails the test at once instead of leaving the wait for
						// out[0] to run on.
						throw new AssertionError(error.getMessage());
					}
				});
		AppTestSupport.waitUntil(() -> out[0] != null);
		return out[0];
	}
}
