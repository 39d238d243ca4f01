/*
 * Robolectric tests of hunt areas against the server. newAreaNamed opens an empty area editor and
 * answers its name picker. drawTriangle places three border points, and save clicks save and waits
 * for the screen to close. areaNamed looks the area up among the user's member groups. open waits
 * until HuntDataManager knows the area and its members are loaded. createWithFoundMember and
 * chooseUser add a member through FindUsersActivity, and memberNames reads members from the
 * server. The tests cover stored borders, rename and delete, the close-border offer, join codes
 * before the first save, unknown areas, retries of a failed member load, and a member leaving.
 */
package se.jalbemex.wehunt.handlehuntarea;

import se.jalbemex.wehunt.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.connect.v2.HCUser;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.model.LatLng;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntConfiguration;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.users.FindUsersActivity;

/** Create a hunt area, manage it, find users and invite them (from the hunt-area screen). */
@RunWith(RobolectricTestRunner.class)
public class EditHuntAreaActivityTest {

	/**
	 * Returns the first member group with this exact name, or null when there is none.
	 */
	public static HCGroup areaNamed(String name) {
		for (HCGroup group : AppTestSupport.memberGroups("hunt_area")) {
			if (name.equals(group.getName(null))) return group;
		}
		return null;
	}

	static EditHuntAreaActivity newAreaNamed(String name) {
		EditHuntAreaActivity activity = Robolectric.buildActivity(EditHuntAreaActivity.class).setup().get();
		// selectName opens the name picker; answer returns its result with the name under the
		// value extra.
		activity.selectName(null);
		AppTestSupport.answer(activity, Activity.RESULT_OK, new Intent().putExtra("value", name));
		return activity;
	}

	static void save(EditHuntAreaActivity activity) {
		shadowOf(activity).clickMenuItem(R.id.action_save);
		AppTestSupport.waitUntil(activity::isFinishing);
	}

	static EditHuntAreaBordersV3Activity drawTriangle(Intent editor) {
		EditHuntAreaBordersV3Activity borders = Robolectric.buildActivity(EditHuntAreaBordersV3Activity.class, editor).setup().get();
		// The map and border overlay are set up asynchronously, so drawing waits for both.
		AppTestSupport.waitUntil(() -> borders.googleMap != null && borders.borderOverlay != null);
		// Two base points 0.10 degrees of longitude apart at latitude 59.30, with the apex at
		// 59.35, 18.05.
		double[][] points = {{59.30, 18.00}, {59.30, 18.10}, {59.35, 18.05}};
		for (double[] p : points) {
			// each point ends a step; the rebuilt menu puts the editor back into add-point mode
			shadowOf(Looper.getMainLooper()).idle();
			// The test places each point by moving the camera there before okClicked.
			borders.googleMap.moveCamera(CameraUpdateFactory.newLatLng(new LatLng(p[0], p[1])));
			borders.okClicked(null);
		}
		return borders;
	}

	/** The owner renames the area and deletes it. */
	@Test
	public void createdHuntAreaWithDrawnBordersIsStoredAndListed() throws Exception {
		AppTestSupport.startSignedIn("Anna");

		EditHuntAreaActivity activity = newAreaNamed("Ekbacken");
		// editBorders starts the border editor for a result.
		activity.editBorders(null);
		Intent editor = shadowOf(activity).getNextStartedActivityForResult().intent;
		EditHuntAreaBordersV3Activity borders = drawTriangle(editor);
		shadowOf(borders).clickMenuItem(R.id.menu_save_border_action);
		// the editor's location permission request is not answered here
		shadowOf(activity).receiveResult(editor, shadowOf(borders).getResultCode(), shadowOf(borders).getResultIntent());
		save(activity);

		HCGroup listed = areaNamed("Ekbacken");
		assertTrue(listed != null);
		String stored = AppTestSupport.serverMetaData(listed.getEntityId()).optString(HuntAreaGroup.BORDER_COORDINATES_PROPERTY);
		// 18.10 written out as a double is 18.1, so the check looks for that text.
		assertTrue(stored, stored.contains("59.35") && stored.contains("18.1"));

		// The earlier group object is reused; open waits until the manager has it again.
		EditHuntAreaActivity edit = open(listed);
		shadowOf(edit).clickMenuItem(R.id.action_edit);
		// In edit mode, tapping the name reopens the name picker.
		edit.nameView.performClick();
		AppTestSupport.answer(edit, Activity.RESULT_OK, new Intent().putExtra("value", "Stormyren"));
		save(edit);
		assertTrue(areaNamed("Stormyren") != null);

		EditHuntAreaActivity again = open(listed);
		shadowOf(again).clickMenuItem(R.id.action_edit);
		// For the owner in edit mode, delete is offered.
		assertEquals(View.VISIBLE, again.deleteButton.getVisibility());
		again.deleteButton.performClick();
		AppTestSupport.confirm();
		// Closing the screen marks the end of the delete; the area must then be gone from the
		// member groups.
		AppTestSupport.waitUntil(again::isFinishing);
		assertNull(areaNamed("Stormyren"));
	}

	@Test
	public void threeDrawnPointsOfferClosingTheBorder() {
		AppTestSupport.startSignedIn("Anna");
		EditHuntAreaActivity activity = newAreaNamed("Ekbacken");
		activity.editBorders(null);
		EditHuntAreaBordersV3Activity borders = drawTriangle(shadowOf(activity).getNextStartedActivityForResult().intent);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, borders.closeBorderLayout.getVisibility());
	}

	@Test
	public void joinCodeMadeBeforeTheFirstSaveDoesNotHoldUpTheSave() {
		AppTestSupport.startSignedIn("Anna");
		EditHuntAreaActivity activity = newAreaNamed("Ekbacken");
		// The join code is made before the area exists on the server.
		activity.createJoinCode(null);
		AppTestSupport.waitUntil(() -> activity.joinCode != null);
		// the server does not take the code for the new area
		save(activity);
		assertTrue(areaNamed("Ekbacken") != null);
	}

	@Test
	public void areaThatIsNotLoadedStaysInViewMode() {
		AppTestSupport.startSignedIn("Anna");
		// No area with this id is loaded.
		Intent intent = new Intent().putExtra("huntarea_group_id", "no-such-area");
		EditHuntAreaActivity activity = Robolectric.buildActivity(EditHuntAreaActivity.class, intent).setup().get();
		shadowOf(activity).clickMenuItem(R.id.action_edit);
		// With no loaded area, the edit click is ignored and the mode stays as it was.
		assertEquals(EditHuntAreaActivity.MODE_VIEW, activity.mode);
	}

	@Test
	public void failedMemberLoadIsNotTriedAgainAfterTheScreenCloses() {
		AppTestSupport.startSignedIn("Anna");
		HuntAreaGroup area = AppTestSupport.createArea("Mossen");
		AppTestSupport.serverUnreachable();
		Intent intent = new Intent().putExtra("huntarea_group_id", area.getEntityId());
		ActivityController<EditHuntAreaActivity> screen = Robolectric.buildActivity(EditHuntAreaActivity.class, intent).setup();
		// The screen is destroyed before the failing load answers. loadingMembers is reset so that
		// any later true shows a retry began after destruction.
		screen.pause().stop().destroy();
		screen.get().loadingMembers = false;
		// the load fails, and several retry periods pass
		AppTestSupport.waitUntil(null, 5000, () -> false);
		assertFalse("member load started again", screen.get().loadingMembers);
	}

	@Test
	public void memberLoadThatFailsAndThenSucceedsClosesItsProgressDialog() {
		AppTestSupport.startSignedIn("Anna");
		HuntAreaGroup area = AppTestSupport.createArea("Mossen");
		AppTestSupport.serverUnreachable();
		Intent intent = new Intent().putExtra("huntarea_group_id", area.getEntityId());
		EditHuntAreaActivity activity = Robolectric.buildActivity(EditHuntAreaActivity.class, intent).setup().get();
		// the first load and the retry after 2 s fail
		AppTestSupport.waitUntil(null, 3000, () -> false);
		// Setting the configured connect mode again lets the next retry reach the server.
		BriririxConnect.instance().setMode(WeHuntConfiguration.BRIRIRIX_CONNECT_MODE);
		AppTestSupport.waitUntil(() -> !activity.loadingMembers);
		// The latest dialog is the member-load progress dialog, and it must be closed once loading
		// stops.
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
	}

	public static void createWithFoundMember(String areaName, String memberName) {
		EditHuntAreaActivity area = newAreaNamed(areaName);
		area.addMember(null);
		// peek leaves the recorded launch in place and only checks that the find screen was
		// started.
		Intent findIntent = shadowOf(area).peekNextStartedActivityForResult().intent;
		assertEquals(FindUsersActivity.class.getName(), findIntent.getComponent().getClassName());

		chooseUser(findIntent, memberName);
		// The find screen's result is answered with no data.
		AppTestSupport.answer(area, Activity.RESULT_OK, null);
		save(area);
	}

	public static void chooseUser(Intent findIntent, String name) {
		FindUsersActivity find = Robolectric.buildActivity(FindUsersActivity.class, findIntent).setup().get();
		((EditText) find.findViewById(R.id.find_users_search_edittext)).setText(name);
		find.findViewById(R.id.find_users_search_button).performClick();
		ListView list = find.findViewById(android.R.id.list);
		// The full name has to match exactly one user before the row is clicked.
		AppTestSupport.waitUntil(() -> list.getAdapter() != null && list.getAdapter().getCount() == 1);
		list.performItemClick(list.getChildAt(0), 0, 0);
		// The first checkbox in the screen must sit in a row whose grandparent is the list, so
		// clicking the row is what ticks it.
		assertEquals("the screen's first box is a row's", list, find.findViewById(R.id.details_list_user_checkbox).getParent().getParent());
		shadowOf(find).clickMenuItem(R.id.action_done);
	}

	public static List<String> memberNames(HCGroup group) {
		List<String> names = new ArrayList<>();
		boolean[] done = {false};
		// Only the members are read; the callback sets done whatever error it gets.
		group.loadMembersWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (g, members, error) -> {
			for (HCUser user : members) names.add(user.getFirstName(null));
			done[0] = true;
		});
		AppTestSupport.waitUntil(() -> done[0]);
		return names;
	}

	static EditHuntAreaActivity open(HCGroup area) {
		AppTestSupport.waitUntil(() -> HuntDataManager.sharedInstance().getHuntAreaGroupWithId(area.getEntityId()) != null);
		Intent intent = new Intent().putExtra("huntarea_group_id", area.getEntityId());
		EditHuntAreaActivity activity = Robolectric.buildActivity(EditHuntAreaActivity.class, intent).setup().get();
		// Waits for members so that visibility checks see the final layout.
		AppTestSupport.waitUntil(() -> !activity.loadingMembers);
		return activity;
	}

	/** The found user is a member after the save. */
	@Test
	public void memberLeavesTheAreaOfAnotherOwner() {
		AppTestSupport.startSignedIn("Lars");
		String maja = AppTestSupport.register("Maja", "Ek");
		createWithFoundMember("Åsen", "Maja Ek");
		HCGroup area = areaNamed("Åsen");
		// a fresh copy of the group: a group keeps the members that it has loaded
		List<String> names = memberNames(areaNamed("Åsen"));
		assertTrue(names.toString(), names.contains("Maja") && names.contains("Lars"));

		AppTestSupport.signIn(maja);
		EditHuntAreaActivity activity = open(area);
		// A member who is not the owner gets no delete, but gets the action button, which here
		// leaves the area.
		assertEquals(View.GONE, activity.deleteButton.getVisibility());
		assertEquals(View.VISIBLE, activity.actionButton.getVisibility());
		activity.actionButton.performClick();
		AppTestSupport.confirm();
		AppTestSupport.waitUntil(activity::isFinishing);

		assertNull(areaNamed("Åsen"));
		// area was never loaded before, because the earlier count used a fresh copy, so this reads
		// the members after the leave.
		assertEquals(List.of("Lars"), memberNames(area));
	}
}
