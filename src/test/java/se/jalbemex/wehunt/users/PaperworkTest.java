package se.jalbemex.wehunt.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.*;

import android.Manifest;
import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.MenuItem;
import android.widget.ListView;
import android.widget.TextView;

import com.briririx.connect.security.SecurityManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.utils.DateUtils;

/** J11 hunting card, J12 insurance, J13 weapon licences: edited from the profile, saved, and loaded again after signing in anew. */
@RunWith(RobolectricTestRunner.class)
public class PaperworkTest {

    static <T extends Activity> T openFromProfile(int row, Class<T> screen) {
        ProfileActivity profile = AccountsTest.openProfile();
        profile.findViewById(row).performClick();
        return Robolectric.buildActivity(screen, nextStarted(profile)).setup().get();
    }

    /** Taps the menu item if the screen shows it enabled (the screens keep their inflated items in these fields). */
    static void tap(Activity screen, String itemField) {
        try {
            java.lang.reflect.Field field = screen.getClass().getDeclaredField(itemField);
            field.setAccessible(true);
            MenuItem item = (MenuItem) field.get(screen);
            assertTrue(itemField + " shown and enabled", item.isVisible() && item.isEnabled());
            shadowOf(screen).clickMenuItem(item.getItemId());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks the date in the date picker on show and confirms it. */
    static void pickDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Picks a picture from the gallery through the picture's menu on the screen and waits until it is in. */
    public static void pickPicture(Activity screen, int picture, BooleanSupplier in) throws IOException {
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        screen.findViewById(picture).performClick();
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.selectImage), menu.getListView().getItemAtPosition(1));
        menu.getListView().performItemClick(null, 1, 1);
        File file = new File(screen.getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent pick = answer(screen, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        waitUntil("picture in", in);
    }

    /** Opens the screen that `from` started for a result, lets the user act on it and hands its result back. */
    static void answerWith(Activity from, Consumer<Activity> act) throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, started.intent).setup().get();
        act.accept(screen);
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static void saved() {
        waitUntil("saved", () -> !SecurityManager.defaultSecurityManager().getUser().saving);
    }

    /** Signs out, signs in again and opens the profile once the account's forms are loaded anew. */
    static ProfileActivity signInAgain(String email) {
        SecurityManager.defaultSecurityManager().signOutCurrentUser();
        waitUntil(() -> !SecurityManager.defaultSecurityManager().userIsSignedIn());
        signIn(email);
        waitUntil("forms loaded", () -> ProfileManager.instance().getWeaponLicenseForms() != null && !ProfileManager.instance().isLoading());
        return AccountsTest.openProfile();
    }

    static String day(Date date) {
        return DateUtils.getNoTimeDateFormat().format(date);
    }

    /**
     * A guest who signs in to an account without signing out gets the account's forms, and saves its hunting card
     * and insurance there.
     */
    @Test
    public void huntingCardIsSavedAndShownOnTheProfile() throws IOException {
        startAsGuest();
        String email = register("Erik", "Jägare");
        waitUntil("guest's forms loaded", () -> ProfileManager.instance().getWeaponLicenseForms() != null && !ProfileManager.instance().isLoading());
        signIn(email);
        HuntingCardActivity card = openFromProfile(R.id.hunting_card_layout, HuntingCardActivity.class);
        tap(card, "mEditMenuItem");
        pickPicture(card, R.id.huntingCardImageView, () -> card.findViewById(R.id.imageAddImageView).getVisibility() == View.GONE);
        card.findViewById(R.id.expDateSection).performClick();
        Date expiry = daysFromNow(90);
        pickDate(expiry);
        tap(card, "mSaveMenuItem");
        saved();
        InsuranceActivity insurance = openFromProfile(R.id.insurance_layout, InsuranceActivity.class);
        tap(insurance, "mEditMenuItem");
        pickPicture(insurance, R.id.formItemImageView1, () -> insurance.findViewById(R.id.selectPictureIcon).getVisibility() == View.GONE);
        insurance.findViewById(R.id.form_item_date).performClick();
        Date insured = daysFromNow(10);
        pickDate(insured);
        tap(insurance, "mSaveMenuItem");
        saved();

        ProfileActivity profile = signInAgain(email);
        assertEquals(day(expiry), ((TextView) profile.findViewById(R.id.hunting_card_expiry_text)).getText().toString());
        assertEquals(ProfileManager.PaperworkStatus.OK, ProfileManager.instance().getHuntingCardStatus());
        assertEquals(day(insured), ((TextView) profile.findViewById(R.id.insurance_expiry_text)).getText().toString());
        assertEquals(ProfileManager.PaperworkStatus.Warning, ProfileManager.instance().getInsuranceStatus());
        HuntingCardActivity again = openFromProfile(R.id.hunting_card_layout, HuntingCardActivity.class);
        waitUntil("picture loaded", () -> again.findViewById(R.id.imageAddImageView).getVisibility() == View.GONE
                && again.findViewById(R.id.formFieldImageProgressBar).getVisibility() == View.GONE);
        assertEquals(day(expiry), ((TextView) again.findViewById(R.id.expDateField)).getText().toString());
        InsuranceActivity insuranceAgain = openFromProfile(R.id.insurance_layout, InsuranceActivity.class);
        waitUntil("insurance picture loaded", () -> insuranceAgain.findViewById(R.id.selectPictureIcon).getVisibility() == View.GONE
                && insuranceAgain.findViewById(R.id.progressbar).getVisibility() == View.GONE);
        assertEquals(day(insured), ((TextView) insuranceAgain.findViewById(R.id.exp_date_text)).getText().toString());
    }

    @Test
    public void weaponLicenceIsAddedAndComesBackWithItsFields() throws Exception {
        String email = startSignedIn("Erik").getEmail();
        WeaponLicensesActivity licences = openFromProfile(R.id.weapon_license_layout, WeaponLicensesActivity.class);
        waitUntil(() -> licences.licensesMenuItem != null && licences.licensesMenuItem.isEnabled());
        shadowOf(licences).clickMenuItem(R.id.menu_add_item);
        WeaponLicenseActivity licence = Robolectric.buildActivity(WeaponLicenseActivity.class, nextStarted(licences)).setup().get();
        licence.findViewById(R.id.namesection).performClick();
        answerWith(licence, screen -> {
            type(screen, R.id.edit_text_value, "Sauer 303");
            shadowOf(screen).clickMenuItem(R.id.action_confirm);
        });
        licence.findViewById(R.id.typesection).performClick();
        answerWith(licence, screen -> {
            shadowOf((ListView) screen.findViewById(R.id.regions_list_view)).performItemClick(0);
            shadowOf(screen).clickMenuItem(R.id.action_confirm);
        });
        licence.findViewById(R.id.classsection).performClick();
        answerWith(licence, screen -> {
            shadowOf((ListView) screen.findViewById(R.id.regions_list_view)).performItemClick(1);
            shadowOf(screen).clickMenuItem(R.id.action_confirm);
        });
        licence.findViewById(R.id.issueddatesection).performClick();
        Date issued = daysFromNow(-400);
        pickDate(issued);
        tap(licence, "mSaveMenuItem");
        saved();

        ProfileActivity profile = signInAgain(email);
        assertEquals("1", ((TextView) profile.findViewById(R.id.weapon_license_count_text)).getText().toString());
        assertEquals(ProfileManager.PaperworkStatus.OK, ProfileManager.instance().getWeaponLiceneStatus());
        WeaponLicensesActivity list = openFromProfile(R.id.weapon_license_layout, WeaponLicensesActivity.class);
        waitUntil(() -> list.listView.getCount() == 1);
        shadowOf(list.listView).performItemClick(0);
        WeaponLicenseActivity shown = Robolectric.buildActivity(WeaponLicenseActivity.class, nextStarted(list)).setup().get();
        assertEquals("Sauer 303", ((TextView) shown.findViewById(R.id.name)).getText().toString());
        assertEquals(shown.getString(R.string.weaponLicenseType1), ((TextView) shown.findViewById(R.id.type)).getText().toString());
        assertEquals(shown.getString(R.string.weaponLicenseClass) + " 2", ((TextView) shown.findViewById(R.id.class_text_view)).getText().toString());
        assertEquals(day(issued), ((TextView) shown.findViewById(R.id.issueddate)).getText().toString());
    }
}
