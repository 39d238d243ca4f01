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

import com.briririx.connect.security.SecurityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.calendar.data.CalendarEvent;
import se.jalbemex.wehunt.calendar.data.CalendarEventInvitation;
import se.jalbemex.wehunt.calendar.ui.activites.CalendarEventEditActivity;
import se.jalbemex.wehunt.calendar.ui.activites.CalendarInvitesActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.handlehuntarea.EditHuntAreaActivityTest;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.users.FindUsersActivity;

/**
 * J28 calendar events created on the edit screen and answered; J86 they are loaded back from the
 * server into Realm, and after a sign-out the next account loads them anew.
 */
@RunWith(RobolectricTestRunner.class)
public class CalendarEventsTest {

	static CalendarEvent eventTitled(List<CalendarEvent> events, String title) {
		for (CalendarEvent event : events) {
			if (title.equals(event.getTitle())) return event;
		}
		return null;
	}

	/**
	 * J28: the author saves an event (not without a title) inviting a member of the area; J86: it is in Realm and comes
	 * back from the server, and after a sign-out on the main screen the member's account loads the calendar anew; the
	 * member accepts on the invitations screen.
	 */
	@Test
	public void invitedMemberAcceptsTheEvent() throws Exception {
		AppTestSupport.startMainScreen();
		String me = SecurityManager.defaultSecurityManager().getUser().getEntityId();
		String tova = AppTestSupport.register("Tova", "Lund");
		EditHuntAreaActivityTest.createWithFoundMember("Ängen", "Tova Lund");
		String areaId = EditHuntAreaActivityTest.areaNamed("Ängen").getEntityId();
		AppTestSupport.waitUntil(() -> HuntDataManager.sharedInstance().getHuntAreaGroupWithId(areaId) != null);
		HuntAreaGroup area = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(areaId);
		HuntDataManager.sharedInstance().setActiveGroup(area);

		Activity caller = AppTestSupport.caller();
		CalendarEventEditActivity.startActivity(caller, area, AppTestSupport.daysFromNow(5));
		CalendarEventEditActivity edit = Robolectric.buildActivity(CalendarEventEditActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		CalendarManager calendar = CalendarManager.getInstance();
		edit.titleInput.setText("");
		shadowOf(edit).clickMenuItem(R.id.action_save_member);
		assertFalse(edit.isFinishing());
		assertTrue(calendar.getEvents(areaId).isEmpty());
		edit.titleInput.setText("Älgpass");
		edit.onAddMembers(null);
		FindUsersActivity find = Robolectric.buildActivity(FindUsersActivity.class, shadowOf(edit).peekNextStartedActivityForResult().intent).setup().get();
		ListView list = find.findViewById(android.R.id.list);
		AppTestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
		for (int i = 0; i < 2; i++) list.performItemClick(list.getChildAt(i), i, i);
		shadowOf(find).clickMenuItem(R.id.action_done);
		AppTestSupport.answer(edit, Activity.RESULT_OK, null);
		shadowOf(edit).clickMenuItem(R.id.action_save_member);
		AppTestSupport.waitUntil(() -> edit.isFinishing() || AppTestSupport.shownMessage() != null);
		assertEquals(null, AppTestSupport.shownMessage());
		assertTrue("the event is in Realm", eventTitled(calendar.getEvents(areaId), "Älgpass") != null);

		// without the local copy, loading brings event and invitation back from the server
		calendar.clearGroupData(areaId);
		assertTrue(calendar.getEvents(areaId).isEmpty());
		calendar.load(areaId);
		AppTestSupport.waitUntil(() -> calendar.hasEventsLoaded(areaId) && calendar.hasInvitationsLoaded(areaId));
		assertTrue(eventTitled(calendar.getEvents(areaId), "Älgpass") != null);
		CalendarManager.SearchParams author = new CalendarManager.SearchParams(areaId);
		author.setUserId(me);
		assertTrue("the author's own invitation is accepted", calendar.getInvitation(author).hasAccepted());

		SecurityManager.defaultSecurityManager().signOutCurrentUser();
		AppTestSupport.waitUntil(() -> !SecurityManager.defaultSecurityManager().userIsSignedIn());
		AppTestSupport.signIn(tova);
		CalendarManager tovas = CalendarManager.getInstance();
		assertFalse(tovas.hasEventsLoaded(areaId) || tovas.hasInvitationsLoaded(areaId));
		AppTestSupport.waitUntil(() -> HuntDataManager.sharedInstance().getHuntAreaGroupWithId(areaId) != null);
		// the calendar tab loads the area's events and invitations
		tovas.load(areaId);
		AppTestSupport.waitUntil(() -> tovas.hasEventsLoaded(areaId) && tovas.hasInvitationsLoaded(areaId));
		CalendarInvitesActivity.startActivity(caller, HuntDataManager.sharedInstance().getHuntAreaGroupWithId(areaId));
		CalendarInvitesActivity invites = Robolectric.buildActivity(CalendarInvitesActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		RecyclerView rows = invites.findViewById(R.id.list_view);
		AppTestSupport.waitUntil(() -> {
			rows.measure(0, 0);
			rows.layout(0, 0, 480, 800);
			return rows.getChildCount() == 1;
		});
		assertEquals("Älgpass", ((TextView) rows.getChildAt(0).findViewById(R.id.calendar_invite_title_value)).getText().toString());
		View accept = rows.getChildAt(0).findViewById(R.id.calendar_invite_accept_area);
		assertTrue("the accept button shows", accept.getHeight() > 0);
		accept.performClick();
		AppTestSupport.confirm();

		// the answer is at the server: loaded again from there it is accepted
		AppTestSupport.waitUntil(() -> {
			CalendarManager.SearchParams mine = new CalendarManager.SearchParams(areaId);
			mine.setUserId(SecurityManager.defaultSecurityManager().getUser().getEntityId());
			CalendarEventInvitation answered = tovas.getInvitation(mine);
			return answered != null && answered.hasAccepted();
		});
		tovas.clearGroupData(areaId);
		tovas.load(areaId);
		AppTestSupport.waitUntil(() -> tovas.hasInvitationsLoaded(areaId));
		CalendarManager.SearchParams mine = new CalendarManager.SearchParams(areaId);
		mine.setUserId(SecurityManager.defaultSecurityManager().getUser().getEntityId());
		assertTrue(tovas.getInvitation(mine).hasAccepted());
	}
}
