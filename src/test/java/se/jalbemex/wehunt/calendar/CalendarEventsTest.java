/*
 * Exercises the calendar under Robolectric: creating events on the edit screen, inviting members
 * through the user finder, and answering an invitation from a second account. It also checks that
 * picked days are kept in a time zone west of UTC, and that an event lands in the area it was
 * started for. The main test pauses the Firebase connection's handler looper, so the first
 * account's channel events wait until the second account is signed in. It then checks that no
 * events, loaded flags or channel timestamps carry over between accounts. An answer is verified by
 * clearing the area's calendar data and loading it back.
 */
package se.jalbemex.wehunt.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import com.briririx.connect.security.SecurityManager;

import io.realm.Realm;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.calendar.ui.activites.CalendarEventEditActivity;
import se.jalbemex.wehunt.calendar.ui.activites.CalendarInvitesActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.firebase.FirebaseConnection;
import se.jalbemex.wehunt.handlehuntarea.EditHuntAreaActivityTest;
import se.jalbemex.wehunt.realm.LatestChannelEventCreationTimeRO;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.users.FindUsersActivity;

/** Calendar events created on the edit screen and answered; loaded back from the server into Realm, per account. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {

	/**
	 * Looks up the invitation for one area and user. A missing invitation counts as not accepted,
	 * so callers can poll on this without a null check.
	 */
	static boolean accepted(CalendarManager calendar, String areaId, String userId) {
		CalendarManager.SearchParams params = new CalendarManager.SearchParams(areaId);
		params.setUserId(userId);
		CalendarEventInvitation invitation = calendar.getInvitation(params);
		return invitation != null && invitation.hasAccepted();
	}

	/**
	 * Polls until the hunt data manager knows the area, then returns it, because the area appears
	 * only after a load.
	 */
	static HuntAreaGroup loadedArea(String areaId) {
		AppTestSupport.waitUntil(() -> HuntDataManager.sharedInstance().getHuntAreaGroupWithId(areaId) != null);
		return HuntDataManager.sharedInstance().getHuntAreaGroupWithId(areaId);
	}

	@Test
	public void invitedMemberAcceptsTheEvent() {
		AppTestSupport.startMainScreen();
		// The creating account's id, checked later as the author whose own invitation is accepted.
		String me = SecurityManager.defaultSecurityManager().getUser().getEntityId();
		String tova = AppTestSupport.register("Tova", "Lund");
		// Creates the area with the second account found and added as a member, so the member
		// finder later lists two entries.
		EditHuntAreaActivityTest.createWithFoundMember("Ängen", "Tova Lund");
		String areaId = EditHuntAreaActivityTest.areaNamed("Ängen").getEntityId();
		HuntAreaGroup area = loadedArea(areaId);

		// the save's channel events wait for the poll until the next account is in
		ShadowLooper poll = shadowOf(FirebaseConnection.sharedInstance().handler.getLooper());
		poll.pause();
		Activity caller = AppTestSupport.caller();
		CalendarEventEditActivity.startActivity(caller, area, AppTestSupport.daysFromNow(5));
		CalendarEventEditActivity edit = Robolectric.buildActivity(CalendarEventEditActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		CalendarManager calendar = CalendarManager.getInstance();
		// An empty title must block saving: the screen stays open and no event reaches the
		// calendar.
		edit.titleInput.setText("");
		shadowOf(edit).clickMenuItem(R.id.action_save_member);
		assertFalse(edit.isFinishing());
		assertTrue(calendar.getEvents(areaId).isEmpty());
		edit.titleInput.setText("Älgpass");
		// Opens the user finder for a result and waits for its adapter to hold both entries.
		edit.onAddMembers(null);
		FindUsersActivity find = Robolectric.buildActivity(FindUsersActivity.class, shadowOf(edit).peekNextStartedActivityForResult().intent).setup().get();
		ListView list = find.findViewById(android.R.id.list);
		AppTestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		// Clicks both rows to select them, then Done. The finder's result is handed back to the
		// edit screen as RESULT_OK with no data.
		for (int i = 0; i < 2; i++) list.performItemClick(list.getChildAt(i), i, i);
		shadowOf(find).clickMenuItem(R.id.action_done);
		AppTestSupport.answer(edit, Activity.RESULT_OK, null);
		shadowOf(edit).clickMenuItem(R.id.action_save_member);
		// Waits for the screen to finish or for a message to show. A failed save then shows up as
		// a non-null message in the next assert instead of as a timeout.
		AppTestSupport.waitUntil(() -> edit.isFinishing() || AppTestSupport.shownMessage() != null);
		assertEquals(null, AppTestSupport.shownMessage());
		assertTrue("the event is in Realm", calendar.getEvents(areaId).stream().anyMatch(event -> "Älgpass".equals(event.getTitle())));

		// Switches to the second account and fetches the CalendarManager instance again for it.
		AppTestSupport.signOut();
		String tovaId = AppTestSupport.signIn(tova, AppTestSupport.PASSWORD).getEntityId();
		CalendarManager tovas = CalendarManager.getInstance();
		// Only now lets the paused poll run, so the events queued under the first account are
		// handled with the second account signed in.
		poll.unPause();
		// Waits about one and a half seconds with a condition that never holds, which gives the
		// poll time for its next tick.
		AppTestSupport.waitUntil(null, 1500, () -> false); // the poll's next second
		// Nothing of the first account may survive the switch: no loaded flags, no events, and no
		// stored channel timestamps in Realm.
		assertFalse(tovas.hasEventsLoaded(areaId) || tovas.hasInvitationsLoaded(areaId));
		assertTrue("none of the last account's events", tovas.getEvents(areaId).isEmpty());
		try (Realm realm = Realm.getDefaultInstance()) {
			assertEquals("no channel timestamp of the last account", 0, realm.where(LatestChannelEventCreationTimeRO.class).count());
		}
		HuntAreaGroup tovasArea = loadedArea(areaId);
		// the calendar tab loads the area's events and invitations
		tovas.load(areaId);
		AppTestSupport.waitUntil(() -> tovas.hasEventsLoaded(areaId) && tovas.hasInvitationsLoaded(areaId));
		assertTrue("the author's own invitation is accepted", accepted(tovas, areaId, me));
		// Opens the invites screen for the area as the second account has loaded it.
		CalendarInvitesActivity.startActivity(caller, tovasArea);
		CalendarInvitesActivity invites = Robolectric.buildActivity(CalendarInvitesActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		RecyclerView rows = invites.findViewById(R.id.list_view);
		// Each poll measures the RecyclerView and lays it out at 480 by 800, so its rows are bound
		// and can be counted before the test reads the first one.
		AppTestSupport.waitUntil(() -> {
			rows.measure(0, 0);
			rows.layout(0, 0, 480, 800);
			return rows.getChildCount() == 1;
		});
		assertEquals("Älgpass", ((TextView) rows.getChildAt(0).findViewById(R.id.calendar_invite_title_value)).getText().toString());
		View accept = rows.getChildAt(0).findViewById(R.id.calendar_invite_accept_area);
		// A non-zero height shows that the accept area was laid out, not just present in the row.
		assertTrue("the accept button shows", accept.getHeight() > 0);
		accept.performClick();
		// Confirms the prompt that follows the accept click.
		AppTestSupport.confirm();

		// the answer is at the server: loaded again from there it is accepted
		AppTestSupport.waitUntil(() -> accepted(tovas, areaId, tovaId));
		tovas.clearGroupData(areaId);
		// The emptiness check proves the clear took effect before the reload, so the final pass
		// cannot come from leftover local data.
		assertTrue(tovas.getEvents(areaId).isEmpty());
		tovas.load(areaId);
		AppTestSupport.waitUntil(() -> tovas.hasInvitationsLoaded(areaId));
		assertTrue(accepted(tovas, areaId, tovaId));
	}

	@Test
	public void pickedDaysAreKeptWestOfGreenwich() {
		AppTestSupport.startSignedIn("Karin");
		HuntAreaGroup area = AppTestSupport.createActiveHuntArea("Mossen");
		TimeZone zone = TimeZone.getDefault();
		// New York is behind UTC, so midnight UTC of a day is still the previous evening there.
		// The original default zone is restored in finally, so other tests keep their own zone.
		TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
		try {
			Activity caller = AppTestSupport.caller();
			// The screen starts on a different day and time, so a day of 10 later can only come
			// from handling the picker's answer.
			CalendarEventEditActivity.startActivity(caller, area, new GregorianCalendar(2026, Calendar.OCTOBER, 3, 14, 30).getTime());
			CalendarEventEditActivity edit = Robolectric.buildActivity(CalendarEventEditActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
			// the date picker answers with midnight UTC of the picked day, 10 October
			GregorianCalendar picked = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
			// clear() drops the current time fields, so only year, month and day are set and the
			// value is midnight UTC.
			picked.clear();
			picked.set(2026, Calendar.OCTOBER, 10);
			edit.onFromDatePicked(picked.getTimeInMillis());
			edit.onToDatePicked(picked.getTimeInMillis());
			// Midnight UTC of the tenth read in New York time would fall on the ninth. Reading 10
			// therefore proves the picked day was kept rather than shifted back.
			assertEquals(10, dayOfMonth(edit.viewModel.getFrom().getValue()));
			assertEquals(10, dayOfMonth(edit.viewModel.getTo().getValue()));
		} finally {
			TimeZone.setDefault(zone);
		}
	}

	@Test
	public void eventIsAddedToTheAreaItIsStartedForNotTheActiveOne() {
		AppTestSupport.startSignedIn("Karin");
		// Another area is made active first, so saving must file the event under the area passed
		// to startActivity, not the active one.
		AppTestSupport.createActiveHuntArea("Mossen");
		HuntAreaGroup other = AppTestSupport.createArea("Kärret");
		Activity caller = AppTestSupport.caller();
		CalendarEventEditActivity.startActivity(caller, other, AppTestSupport.daysFromNow(2));
		CalendarEventEditActivity edit = Robolectric.buildActivity(CalendarEventEditActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		// Saving with the screen's defaults is enough here, since the test only checks which area
		// receives the event.
		shadowOf(edit).clickMenuItem(R.id.action_save_member);
		AppTestSupport.waitUntil(edit::isFinishing);
		assertEquals(1, CalendarManager.getInstance().getEvents(other.getEntityId()).size());
	}

	/**
	 * Reads the day in the JVM's default zone, which in the time-zone test is New York.
	 */
	static int dayOfMonth(Date date) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(date);
		return calendar.get(Calendar.DAY_OF_MONTH);
	}
}
