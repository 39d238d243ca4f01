package se.jalbemex.wehunt.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.*;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.briririx.connect.security.SecurityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.R;

/** J11 hunting card and J13 weapon licences: entered on their screens, saved in the account's forms, shown again after a new sign-in. */
@RunWith(RobolectricTestRunner.class)
public class ProfileFormsTest {

    @Test
    public void huntingCardAndWeaponLicenceAreSavedAndShownAgain() {
        String email = newEmail();
        startAsRegisteredUser(email, "secret1");
        waitUntil("forms loaded", () -> !ProfileManager.instance().isLoading());

        HuntingCardActivity card = Robolectric.buildActivity(HuntingCardActivity.class).setup().get();
        shadowOf(card).clickMenuItem(R.id.menu_item_edit);
        card.findViewById(R.id.expDateSection).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(2031, 2, 15);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TextView expiryField = card.findViewById(R.id.expDateField);
        waitUntil("expiry date shown", () -> expiryField.getText().toString().contains("2031"));
        String expiry = expiryField.getText().toString();
        shadowOf(card).clickMenuItem(R.id.menu_item_save);
        waitUntil("hunting card saved", () -> card.findViewById(R.id.cameraImage).getVisibility() == View.GONE);
        assertNull(shownMessage());

        WeaponLicensesActivity list = Robolectric.buildActivity(WeaponLicensesActivity.class).setup().get();
        waitUntil("licences loaded", () -> list.progressBar.getVisibility() == View.GONE);
        shadowOf(list).clickMenuItem(R.id.menu_add_item);
        WeaponLicenseActivity licence = Robolectric.buildActivity(WeaponLicenseActivity.class, nextStarted(list)).setup().get();
        licence.findViewById(R.id.namesection).performClick();
        answer(licence, Activity.RESULT_OK, new Intent().putExtra("value", "Sauer 404"));
        shadowOf(licence).clickMenuItem(R.id.action_save);
        waitUntil("licence saved", () -> licence.findViewById(R.id.photo_marker_image_view).getVisibility() == View.GONE);
        assertNull(shownMessage());

        SecurityManager.defaultSecurityManager().signOutCurrentUser();
        waitUntil(() -> !SecurityManager.defaultSecurityManager().userIsSignedIn());
        signIn(email, "secret1");
        waitUntil("forms loaded again", () -> !ProfileManager.instance().isLoading());
        HuntingCardActivity again = Robolectric.buildActivity(HuntingCardActivity.class).setup().get();
        assertEquals(expiry, ((TextView) again.findViewById(R.id.expDateField)).getText().toString());
        WeaponLicensesActivity listAgain = Robolectric.buildActivity(WeaponLicensesActivity.class).setup().get();
        waitUntil("licences loaded again", () -> listAgain.adapter.getCount() == 1);
        shadowOf(listAgain.listView).performItemClick(0);
        WeaponLicenseActivity shown = Robolectric.buildActivity(WeaponLicenseActivity.class, nextStarted(listAgain)).setup().get();
        assertEquals("Sauer 404", ((TextView) shown.findViewById(R.id.name)).getText().toString());
    }
}
