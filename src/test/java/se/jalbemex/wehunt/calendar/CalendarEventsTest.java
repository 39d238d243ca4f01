package se.jalbemex.wehunt.calendar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.briririx.connect.datalayer.users.User;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.calendar.ui.activites.CalendarEventEditActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.handlehuntarea.HuntTestSupport;

/** J28 calendar events created on the edit screen; J86 they are loaded back from the server into Realm. */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {

	static CalendarEvent eventTitled(List<CalendarEvent> events, String title) {
		for (CalendarEvent event : events) {
			if (title.equals(event.getTitle())) return event;
		}
		return null;
	}

	@Test
	public void savedEventIsInRealmAndComesBackFromTheServer() throws Exception {
		User me = HuntTestSupport.startSignedIn("Gustav");
		HuntAreaGroup area = HuntTestSupport.createArea("Kärret");
		HuntDataManager.sharedInstance().setActiveGroup(area);
		CalendarManager calendar = CalendarManager.getInstance();

		Activity caller = HuntTestSupport.caller();
		CalendarEventEditActivity.startActivity(caller, area, HuntTestSupport.daysFromNow(3));
		Intent intent = shadowOf(caller).getNextStartedActivity();
		CalendarEventEditActivity activity = Robolectric.buildActivity(CalendarEventEditActivity.class, intent).setup().get();
		activity.titleInput.setText("Viltvård");
		shadowOf(activity).clickMenuItem(R.id.action_save_member);
		HuntTestSupport.waitUntil(activity::isFinishing);

		// J28: cached in Realm
		CalendarEvent saved = eventTitled(calendar.getEvents(area.getEntityId()), "Viltvård");
		assertTrue("the event is in Realm", saved != null);

		// J86: without the local copy, loading brings event and invitation back from the server
		calendar.clearGroupData(area.getEntityId());
		assertTrue(calendar.getEvents(area.getEntityId()).isEmpty());
		calendar.load(area.getEntityId());
		HuntTestSupport.waitUntil(() -> calendar.hasEventsLoaded(area.getEntityId()) && calendar.hasInvitationsLoaded(area.getEntityId()));
		assertTrue(eventTitled(calendar.getEvents(area.getEntityId()), "Viltvård") != null);
		CalendarManager.SearchParams params = new CalendarManager.SearchParams(area.getEntityId());
		List<CalendarEventInvitation> invitations = calendar.getInvitations(params);
		assertEquals(1, invitations.size());
		assertEquals(me.getEntityId(), invitations.get(0).getInvitedUserId());
		assertTrue("the author's own invitation is accepted", invitations.get(0).hasAccepted());
	}

	@Test
	public void eventWithoutTitleIsNotSaved() throws Exception {
		HuntTestSupport.startSignedIn("Hanna");
		HuntAreaGroup area = HuntTestSupport.createArea("Bäcken");
		HuntDataManager.sharedInstance().setActiveGroup(area);

		Activity caller = HuntTestSupport.caller();
		CalendarEventEditActivity.startActivity(caller, area, HuntTestSupport.daysFromNow(3));
		CalendarEventEditActivity activity = Robolectric.buildActivity(CalendarEventEditActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		activity.titleInput.setText("");
		shadowOf(activity).clickMenuItem(R.id.action_save_member);

		assertFalse(activity.isFinishing());
		assertTrue(CalendarManager.getInstance().getEvents(area.getEntityId()).isEmpty());
	}
}
