/*
 * Robolectric tests of the calendar screen, which lists hunts under sections such as upcoming,
 * started, ended and invited. listed polls until a row with the hunt's name appears, and tap
 * checks a row button's visibility and label before clicking it. serverFlag reads a hunt's
 * metadata from the server. One test takes a hunt through start, pause, resume and finish, each
 * confirmed and checked on the server. The other has a user decline one invite, accept another,
 * leave that hunt and rejoin it.
 */
package se.jalbemex.wehunt.huntdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCUser;

import java.util.EnumSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.handlehunt.EditHuntActivity;

/** Old hunt calendar lists the user's hunts and opens their details; each row button does what its label says. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

	/**
	 * Returns the first child whose name view shows this text, or null. Every child is assumed to
	 * have that TextView.
	 */
	static View itemNamed(ViewGroup items, String name) {
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			if (name.equals(((TextView) item.findViewById(R.id.calendar_item_group_name)).getText().toString())) return item;
		}
		return null;
	}

	static View listed(ViewGroup items, String name) {
		View[] item = {null};
		// The row is assigned inside the check so that the one found is the one returned.
		AppTestSupport.waitUntil(name + " listed", () -> (item[0] = itemNamed(items, name)) != null);
		return item[0];
	}

	/**
	 * Wraps the checked exception so the read can be used inside waitUntil lambdas. optString
	 * gives an empty string for a missing key.
	 */
	static String serverFlag(HuntGroup hunt, String key) {
		try {
			return AppTestSupport.serverMetaData(hunt.getEntityId()).optString(key);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	/** Taps the row's button after checking that it shows with the label. */
	static void tap(View item, int button, int label) {
		TextView shown = item.findViewById(button);
		assertEquals(View.VISIBLE, shown.getVisibility());
		// The label is compared with the resource text, so a button showing the wrong label fails
		// even if it works.
		assertEquals(shown.getContext().getString(label), shown.getText().toString());
		shown.performClick();
	}

	/**
	 * Looked up afresh on each call rather than kept, so a rebuilt list is still followed.
	 */
	static View started(CalendarActivity activity) {
		return listed(activity.findViewById(R.id.calendar_started_items), "Morgonjakt");
	}

	@Test
	public void upcomingHuntIsListedThenStartedPausedResumedAndFinished() {
		AppTestSupport.startSignedIn("Frida");
		HuntAreaGroup area = AppTestSupport.createArea("Mossen");
		HuntGroup hunt = AppTestSupport.createHunt(area, "Morgonjakt", AppTestSupport.daysFromNow(1));

		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		View item = listed(activity.findViewById(R.id.calendar_upcoming_items), "Morgonjakt");

		// the info icon fits in the row at a phone's width
		item.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		// Lays the row out at 480 px. The icon's right edge, shifted by its parent's left, must
		// stay within that width.
		item.layout(0, 0, 480, item.getMeasuredHeight());
		View info = item.findViewById(R.id.calendar_item_info_icon);
		assertTrue(info.getWidth() > 0 && ((View) info.getParent()).getLeft() + info.getRight() <= 480);
		info.performClick();
		CalendarDetailsActivity details = Robolectric.buildActivity(CalendarDetailsActivity.class, shadowOf(activity).getNextStartedActivity()).setup().get();
		// The creator is expected as the only participant.
		AppTestSupport.waitUntil("participants listed", () -> details.membersLayout.getChildCount() == 1);

		tap(item, R.id.calendar_item_manage_button, R.string.edithunt_huntedit);
		Intent toEditor = shadowOf(activity).getNextStartedActivity();
		assertEquals(EditHuntActivity.class.getName(), toEditor.getComponent().getClassName());
		// The manage button opens the editor for this hunt by its id.
		assertEquals(hunt.getEntityId(), toEditor.getStringExtra("hunt_group_id"));

		tap(item, R.id.calendar_item_start_button, R.string.changeStateTitleStartHunt);
		AppTestSupport.confirm();
		// Starting sets the server flag to "1".
		AppTestSupport.waitUntil(() -> "1".equals(serverFlag(hunt, "started")));
		// listed under the heading of the section that the calendar shows
		assertEquals(activity.findViewById(R.id.calendar_started_section), started(activity).getParent().getParent());

		tap(started(activity), R.id.calendar_item_pause_button, R.string.changeStateTitlePauseHunt);
		AppTestSupport.confirm();
		AppTestSupport.waitUntil(() -> "1".equals(serverFlag(hunt, "paused")));
		// Pausing leaves started set.
		assertEquals("1", serverFlag(hunt, "started"));

		AppTestSupport.waitUntil(() -> started(activity).findViewById(R.id.calendar_item_resume_button).getVisibility() == View.VISIBLE);
		tap(started(activity), R.id.calendar_item_resume_button, R.string.changeStateTitleResumeHunt);
		AppTestSupport.confirm();
		AppTestSupport.waitUntil(() -> !"1".equals(serverFlag(hunt, "paused")));

		// The pause button showing again means the resume was applied before finish is tapped.
		AppTestSupport.waitUntil(() -> started(activity).findViewById(R.id.calendar_item_pause_button).getVisibility() == View.VISIBLE);
		tap(started(activity), R.id.calendar_item_finish_button, R.string.changeStateTitleFinishHunt);
		AppTestSupport.confirm();
		AppTestSupport.waitUntil(() -> "1".equals(serverFlag(hunt, "finished")));
		// A finished hunt moves to the ended section.
		listed(activity.findViewById(R.id.calendar_ended_items), "Morgonjakt");
	}

	/**
	 * Only the entity id is set on the user. invited becomes true only when the server reports no
	 * error, so a failed invite ends as a timed-out wait.
	 */
	public static void invite(HuntGroup hunt, String userId) {
		HCUser user = new HCUser();
		user.setEntityId(userId);
		boolean[] invited = {false};
		hunt.inviteMember(user, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (group, u, error) -> invited[0] = error == null);
		AppTestSupport.waitUntil("invited", () -> invited[0]);
	}

	@Test
	public void invitedMemberDeclinesOneHuntAndAcceptsLeavesAndRejoinsAnother() {
		AppTestSupport.startAsGuest();
		String bo = AppTestSupport.register("Bo", "Hunter");
		// Signing in once gives Bo's entity id for the invites, before Anna signs in to create the
		// hunts.
		String boId = AppTestSupport.signIn(bo, AppTestSupport.PASSWORD).getEntityId();
		AppTestSupport.signIn(AppTestSupport.register("Anna", "Leader"));
		HuntAreaGroup area = AppTestSupport.createArea("Sjön");
		HuntGroup evening = AppTestSupport.createHunt(area, "Kvällsjakt", AppTestSupport.daysFromNow(2));
		HuntGroup morning = AppTestSupport.createHunt(area, "Morgonpass", AppTestSupport.daysFromNow(3));
		invite(evening, boId);
		invite(morning, boId);
		AppTestSupport.signOut();
		AppTestSupport.signIn(bo);
		HuntDataManager hunts = HuntDataManager.sharedInstance();
		AppTestSupport.waitUntil("invites loaded", () -> hunts.getHuntGroupInvites().size() == 2);

		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		ViewGroup invited = activity.findViewById(R.id.calendar_invited_items);
		tap(listed(invited, "Morgonpass"), R.id.calendar_item_decline_button, R.string.declineButtonTitle);
		AppTestSupport.confirm();
		// Declining removes one of the two invites.
		AppTestSupport.waitUntil("declined", () -> hunts.getHuntGroupInvites().size() == 1);
		tap(listed(invited, "Kvällsjakt"), R.id.calendar_item_accept_button, R.string.acceptButtonTitle);
		AppTestSupport.confirm();
		AppTestSupport.waitUntil("accepted", () -> hunts.getHuntGroupWithId(evening.getEntityId()) != null && hunts.getHuntGroupInvites().isEmpty());
		// The declined hunt must not become a hunt of the user.
		assertEquals(null, hunts.getHuntGroupWithId(morning.getEntityId()));

		ViewGroup upcoming = activity.findViewById(R.id.calendar_upcoming_items);
		tap(listed(upcoming, "Kvällsjakt"), R.id.calendar_item_leave_button, R.string.changeStateTitleLeaveHunt);
		AppTestSupport.confirm();
		AppTestSupport.waitUntil("left", () -> hunts.getHuntGroupWithId(evening.getEntityId()).hasLeft());

		// After leaving, the row has to offer rejoin before it is tapped.
		AppTestSupport.waitUntil("rejoin offered", () -> itemNamed(upcoming, "Kvällsjakt").findViewById(R.id.calendar_item_rejoin_button).getVisibility() == View.VISIBLE);
		tap(itemNamed(upcoming, "Kvällsjakt"), R.id.calendar_item_rejoin_button, R.string.changeStateTitleRejoinHunt);
		AppTestSupport.waitUntil("rejoined", activity::isFinishing);
		assertFalse(hunts.getHuntGroupWithId(evening.getEntityId()).hasLeft());
		// Rejoining closes the calendar and makes the evening hunt the active group.
		assertEquals(evening.getEntityId(), hunts.getActiveGroup().getEntityId());
	}
}
