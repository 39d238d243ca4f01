package se.jalbemex.wehunt.huntdiary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.AppTestSupport;

/** J26 old hunt calendar lists the user's hunts; J25 a hunt is started, paused and finished from it. */
@RunWith(RobolectricTestRunner.class)
public class CalendarActivityTest {

	static View itemNamed(ViewGroup items, String name) {
		for (int i = 0; i < items.getChildCount(); i++) {
			View item = items.getChildAt(i);
			if (name.equals(((TextView) item.findViewById(R.id.calendar_item_group_name)).getText().toString())) return item;
		}
		return null;
	}

	static void confirm() {
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
	}

	static String serverFlag(HuntGroup hunt, String key) {
		try {
			return AppTestSupport.serverMetaData(hunt.getEntityId()).optString(key);
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	@Test
	public void upcomingHuntIsListedThenStartedPausedAndFinished() throws Exception {
		AppTestSupport.startSignedIn("Frida");
		HuntAreaGroup area = AppTestSupport.createArea("Mossen");
		HuntGroup hunt = AppTestSupport.createHunt(area, "Morgonjakt", AppTestSupport.daysFromNow(1));

		CalendarActivity activity = Robolectric.buildActivity(CalendarActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
		ViewGroup upcoming = activity.findViewById(R.id.calendar_upcoming_items);
		View item = itemNamed(upcoming, "Morgonjakt");
		assertTrue("the hunt is in the upcoming section", item != null);

		// start (J25)
		item.findViewById(R.id.calendar_item_info_button).performClick();
		confirm();
		AppTestSupport.waitUntil(() -> "1".equals(serverFlag(hunt, "started")));

		AppTestSupport.waitUntil(() -> itemNamed(activity.findViewById(R.id.calendar_started_items), "Morgonjakt") != null);
		View started = itemNamed(activity.findViewById(R.id.calendar_started_items), "Morgonjakt");
		started.findViewById(R.id.calendar_item_manage_button).performClick();
		confirm();
		AppTestSupport.waitUntil(() -> "1".equals(serverFlag(hunt, "paused")));
		assertEquals("1", serverFlag(hunt, "started"));

		// finish (J25): the hunt ends at the server and moves to the ended section
		AppTestSupport.waitUntil(() -> itemNamed(activity.findViewById(R.id.calendar_started_items), "Morgonjakt") != null);
		itemNamed(activity.findViewById(R.id.calendar_started_items), "Morgonjakt").findViewById(R.id.calendar_item_leave_button).performClick();
		confirm();
		AppTestSupport.waitUntil(() -> "1".equals(serverFlag(hunt, "finished")));
		AppTestSupport.waitUntil(() -> itemNamed(activity.findViewById(R.id.calendar_ended_items), "Morgonjakt") != null);
	}
}
