package se.jalbemex.wehunt.huntdetails;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.waitUntil;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntData;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntDrive;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.huntdetails.ui.HuntDetailsDrivesActivity;
import se.jalbemex.wehunt.huntdetails.ui.HuntDetailsNoteActivity;
import se.jalbemex.wehunt.huntreports.HuntReportTestSupport;
import se.jalbemex.wehunt.tabbar.hunt.TabBarHuntReportFragment;

/**
 * J29: the hunt tab of the active hunt shows the note and drives cards once the hunt has them;
 * the note card opens the note, the drives card the numbered drives. The note is saved as
 * EditHuntActivity saves it; drives come from other clients, so the test saves one on the server.
 */
@RunWith(RobolectricTestRunner.class)
public class HuntDetailsTest {

	@Test
	public void noteAndDrivesCardsOfTheActiveHuntOpenTheirScreens() {
		HuntAreaGroup area = HuntReportTestSupport.startWithHuntArea("Pines");
		HuntGroup hunt = AppTestSupport.createHunt(area, "Dawn", AppTestSupport.daysFromNow(1));
		HuntData data = new HuntData();
		data.setParentId(hunt.getEntityId());
		data.setNote("Meet at the barn");
		AppTestSupport.save(data);
		HuntDrive drive = new HuntDrive();
		drive.setParentId(hunt.getEntityId());
		AppTestSupport.save(drive);
		HuntDataManager.sharedInstance().setActiveGroup(hunt);

		AppCompatActivity host = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
		TabBarHuntReportFragment tab = new TabBarHuntReportFragment();
		host.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
		waitUntil(() -> tab.noteCard.getVisibility() == View.VISIBLE && tab.drivesCard.getVisibility() == View.VISIBLE);

		tab.noteCard.performClick();
		Intent toNote = shadowOf(host).getNextStartedActivity();
		HuntDetailsNoteActivity note = Robolectric.buildActivity(HuntDetailsNoteActivity.class, toNote).setup().get();
		TextView noteLabel = note.findViewById(R.id.huntDetailsNoteLabel);
		waitUntil(() -> "Meet at the barn".contentEquals(noteLabel.getText()));

		tab.drivesCard.performClick();
		Intent toDrives = shadowOf(host).getNextStartedActivity();
		HuntDetailsDrivesActivity drives = Robolectric.buildActivity(HuntDetailsDrivesActivity.class, toDrives).setup().get();
		TextView driveName = drives.findViewById(R.id.huntDetailsRowDrivesName);
		assertEquals(note.getString(R.string.DrivePushLabel) + " 1", String.valueOf(driveName.getText()));
	}
}
