package se.jalbemex.wehunt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.joincode.JoinCodeActivity;
import se.jalbemex.wehunt.links.DynamicLinkManager;
import se.jalbemex.wehunt.navdrawer.CreateHuntAreaRow;

/**
 * The start (a first-time user gets a guest account) and what the main screen does with it.
 */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    WeHuntActivity main;

    @Before
    public void startAsGuest() {
        main = AppTestSupport.startMainScreen().get();
    }

    @Test
    public void guestIsAskedToRegisterBeforeCreatingAHuntArea() {
        new CreateHuntAreaRow(main).handleSelection();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertNotNull(dialog);
        assertEquals(main.getString(R.string.registration_required_message), shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void joinLinkOpensTheJoinCodeScreenAndAnUnknownCodeIsRejected() {
        DynamicLinkManager.sharedInstance().registerLink(Uri.parse("https://link.backend.example/join/ZZ9999"));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main).getNextStartedActivity();
        assertEquals(JoinCodeActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("ZZ9999", started.getStringExtra("code"));

        JoinCodeActivity join = Robolectric.buildActivity(JoinCodeActivity.class, started).setup().get();
        String invalid = join.getString(R.string.join_code_invalid);
        // JoinCodeHandler shows an androidx AlertDialog, which ShadowAlertDialog does not track
        AppTestSupport.waitUntil("the unknown code is rejected", 8000, () -> {
            Dialog latest = ShadowDialog.getLatestDialog();
            TextView title = latest == null || !latest.isShowing() ? null : latest.findViewById(androidx.appcompat.R.id.alertTitle);
            return title != null && invalid.equals(title.getText().toString());
        });
    }
}
