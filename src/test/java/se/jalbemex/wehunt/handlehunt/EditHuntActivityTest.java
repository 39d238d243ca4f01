/*
 * Robolectric tests of creating and editing hunts. openNewHunt starts EditHuntActivity through its
 * own startActivity helper from a caller and builds the intent that was captured. pick drives the
 * date and time pickers of EditDateActivity. The main test shows that saving stays disabled until
 * grantPro, then creates a hunt with a chosen begin and end and reads the dates back from the
 * server's metadata. Other tests cover a single-date editor returning the date it was given, the
 * prey screen finishing when recreated, and a hunt whose area is not cached being editable and
 * savable.
 */
package se.jalbemex.wehunt.handlehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.briririx.connect.utils.DateUtils;
import com.briririx.connect.v2.HCGroup;

import java.util.Calendar;

import org.json.JSONObject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.uicomponents.EditDateActivity;

/** Create a hunt in a hunt area with its own start and end; the createHunt feature gates saving. */
@RunWith(RobolectricTestRunner.class)
public class EditHuntActivityTest {

	/**
	 * The hunt date passed is two days ahead. Robolectric records the launch instead of starting
	 * the activity, so the recorded intent is built into the activity here.
	 */
	static EditHuntActivity openNewHunt(HuntAreaGroup area) {
		Activity caller = AppTestSupport.caller();
		EditHuntActivity.startActivity(caller, area, AppTestSupport.daysFromNow(2));
		Intent intent = shadowOf(caller).getNextStartedActivity();
		EditHuntActivity activity = Robolectric.buildActivity(EditHuntActivity.class, intent).setup().get();
		// Runs main-thread work posted during setup so that fields the tests read are filled in.
		shadowOf(Looper.getMainLooper()).idle();
		return activity;
	}

	/** Taps the field of the date editor and sets its picker (date or time) to the given moment. */
	static void pick(EditDateActivity dates, int field, Calendar at) {
		// Clicking the field opens its picker, which is then the latest dialog.
		dates.findViewById(field).performClick();
		Dialog picker = ShadowDialog.getLatestDialog();
		// Date fields show a DatePickerDialog; anything else is cast to TimePickerDialog. Calendar
		// months and updateDate both count January as 0, so the month is passed unchanged.
		if (picker instanceof DatePickerDialog) {
			((DatePickerDialog) picker).updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH));
		} else {
			((TimePickerDialog) picker).updateTime(at.get(Calendar.HOUR_OF_DAY), at.get(Calendar.MINUTE));
		}
		((AlertDialog) picker).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work posted by the positive button so the field is updated before the next
		// pick.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void newHuntInAreaIsSavedAtTheServer() throws Exception {
		AppTestSupport.startSignedIn("Dora");
		HuntAreaGroup area = AppTestSupport.createArea("Björkmyren");

		// without the createHunt feature saving is off, once the subscription check has answered
		EditHuntActivity unpaid = openNewHunt(area);
		// The item may be created before the subscription answer arrives, so the wait is for it
		// being both present and disabled.
		AppTestSupport.waitUntil(() -> unpaid.saveMenuItem != null && !unpaid.saveMenuItem.isEnabled());
		assertFalse(unpaid.editMenuItem.isEnabled());

		AppTestSupport.grantPro();
		// A new screen is opened after grantPro so that it reads the feature again.
		EditHuntActivity activity = openNewHunt(area);
		// The new hunt's name starts as the area's name.
		assertEquals("Björkmyren", activity.nameEdit.getText().toString());
		assertFalse(activity.deleteJoinCodeButton.isShown());
		activity.nameEdit.setText("Älgjakt");

		// Seconds and milliseconds are zeroed because the pickers set only date, hour and minute.
		// Without this, start.getTime() would differ from the stored date by leftover seconds.
		Calendar start = Calendar.getInstance();
		start.set(Calendar.SECOND, 0);
		start.set(Calendar.MILLISECOND, 0);
		start.add(Calendar.DAY_OF_MONTH, 10);
		start.set(Calendar.HOUR_OF_DAY, 6);
		start.set(Calendar.MINUTE, 30);
		// End is one day after start at 14:15, for example day D+10 06:30 to D+11 14:15.
		Calendar end = (Calendar) start.clone();
		end.add(Calendar.DAY_OF_MONTH, 1);
		end.set(Calendar.HOUR_OF_DAY, 14);
		end.set(Calendar.MINUTE, 15);
		activity.dateRow.performClick();
		Intent toDates = shadowOf(activity).getNextStartedActivityForResult().intent;
		// The date editor is built from the intent the hunt screen started for a result.
		EditDateActivity dates = Robolectric.buildActivity(EditDateActivity.class, toDates).setup().get();
		pick(dates, R.id.begin_date, start);
		pick(dates, R.id.begin_time, start);
		pick(dates, R.id.end_date, end);
		pick(dates, R.id.end_time, end);
		// the begin date picker opened again shows the begin date, not the end date picked last
		dates.findViewById(R.id.begin_date).performClick();
		assertEquals(start.get(Calendar.DAY_OF_MONTH), ((DatePickerDialog) ShadowDialog.getLatestDialog()).getDatePicker().getDayOfMonth());
		// The check dialog is closed before confirming so that it does not stay on top.
		ShadowDialog.getLatestDialog().dismiss();
		shadowOf(dates).clickMenuItem(R.id.action_confirm);
		// Robolectric does not pass results between activities, so the date editor's result is
		// handed back by hand.
		shadowOf(activity).receiveResult(toDates, shadowOf(dates).getResultCode(), shadowOf(dates).getResultIntent());

		shadowOf(activity).clickMenuItem(R.id.menu_edithunt_save);
		AppTestSupport.waitUntil(activity::isFinishing);

		HCGroup saved = null;
		// Finds the saved hunt by its new name; if names repeat, the last match wins.
		for (HCGroup hunt : AppTestSupport.memberGroups("hunt")) {
			if ("Älgjakt".equals(hunt.getName(null))) saved = hunt;
		}
		assertTrue(saved != null);
		JSONObject stored = AppTestSupport.serverMetaData(saved.getEntityId());
		// The server keeps dates as strings. Parsed back, they must equal the picked moments
		// exactly, which the zeroed seconds allow.
		assertEquals(start.getTime(), DateUtils.convertStringToDate(stored.getString(HuntGroup.startDateKey)));
		assertEquals(end.getTime(), DateUtils.convertStringToDate(stored.getString(HuntGroup.endDateKey)));
	}

	@Test
	public void singleDateEditorStartsAtTheGivenDate() {
		AppTestSupport.startAsGuest();
		// The date goes in as a no-time formatted string and must come back unchanged after
		// confirming without any change.
		String day = se.jalbemex.wehunt.utils.DateUtils.getNoTimeDateFormat().format(AppTestSupport.daysFromNow(5));
		Intent intent = new Intent().putExtra(EditDateActivity.DATE_MODE_INTENT_KEY, EditDateActivity.DATE_MODE_SINGLE)
				.putExtra(EditDateActivity.DATE_FORMAT_INTENT_KEY, EditDateActivity.DATE_FORMAT_DATE).putExtra(EditDateActivity.DATE_INTENT_KEY, day);
		EditDateActivity dates = Robolectric.buildActivity(EditDateActivity.class, intent).setup().get();
		shadowOf(dates).clickMenuItem(R.id.action_confirm);
		assertEquals(day, shadowOf(dates).getResultIntent().getStringExtra(EditDateActivity.DATE_INTENT_KEY));
	}

	@Test
	public void addPreyScreenClosesWhenRecreated() {
		AppTestSupport.startSignedIn("Dora");
		EditHuntActivity hunt = openNewHunt(AppTestSupport.createArea("Björkmyren"));
		// addPrey starts the prey screen for a result; its intent is built and then recreated.
		hunt.addPrey(null);
		Intent toPrey = shadowOf(hunt).getNextStartedActivityForResult().intent;
		ActivityController<AddHuntableAnimalsActivity> prey = Robolectric.buildActivity(AddHuntableAnimalsActivity.class, toPrey).setup();
		prey.recreate();
		assertTrue(prey.get().isFinishing());
	}

	@Test
	public void huntWhoseAreaIsNotListedCanBeEditedAndSaved() {
		AppTestSupport.startSignedIn("Dora");
		AppTestSupport.grantPro();
		HuntGroup hunt = AppTestSupport.createHunt(AppTestSupport.createArea("Björkmyren"), "Älgjakt", AppTestSupport.daysFromNow(3));
		// as for a hunt in an area the user is no member of: the area is fetched from the server
		HuntDataManager.sharedInstance().huntAreaGroups.clear();
		// Cached lists are cleared too, so nothing stale still holds the area.
		HuntDataManager.sharedInstance().clearCachedLists();
		Activity caller = AppTestSupport.caller();
		EditHuntActivity.startActivity(caller, hunt);
		EditHuntActivity activity = Robolectric.buildActivity(EditHuntActivity.class, shadowOf(caller).getNextStartedActivity()).setup().get();
		// Waits for the leader to load and the edit item to be enabled before any menu clicks.
		AppTestSupport.waitUntil(() -> activity.huntLeaderUser != null && activity.editMenuItem.isEnabled());
		shadowOf(Looper.getMainLooper()).idle();

		shadowOf(activity).clickMenuItem(R.id.menu_edithunt_edit);
		shadowOf(activity).clickMenuItem(R.id.menu_edithunt_save);
		// Going back to view mode is how a finished save shows itself.
		AppTestSupport.waitUntil(() -> activity.mode == EditHuntActivity.MODE_VIEW);
	}
}
