/*
 * Drives the profile's hunting card, insurance and weapon licence screens end to end. Each is
 * opened from a profile row, put into edit mode, given a picture and a date, and saved; the test
 * then waits for the user's saving flag to clear, signs in again and reads the values back.
 * openFromProfile builds a screen from the profile's started intent, and tap and item reach menu
 * items through the screens' private fields by reflection. pickDate and pickPicture answer the
 * latest dialog, and answerWith runs a child screen and returns its result. The failed-upload test
 * works on the form field directly, first with the server unreachable and then with it reachable.
 */
package se.jalbemex.wehunt.users;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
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

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.BriririxConnectException;
import com.briririx.connect.datalayer.forms.Form;
import com.briririx.connect.datalayer.forms.FormField;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.SerializedBitmap;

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
import se.jalbemex.wehunt.WeHuntConfiguration;
import se.jalbemex.wehunt.utils.DateUtils;

/** Hunting card, insurance, weapon licences: edited from the profile, saved, and loaded again after signing in anew. */
@RunWith(RobolectricTestRunner.class)
public class PaperworkTest {

    /**
     * Builds the requested screen class from whatever intent the profile started when the row was
     * tapped.
     */
    static <T extends Activity> T openFromProfile(int row, Class<T> screen) {
        ProfileActivity profile = AccountsTest.openProfile();
        profile.findViewById(row).performClick();
        return Robolectric.buildActivity(screen, nextStarted(profile)).setup().get();
    }

    /** Taps the menu item if the screen shows it enabled (the screens keep their inflated items in these fields). */
    public static MenuItem tap(Activity screen, String itemField) {
        // tap asserts that the item is visible and enabled before clicking it by id, so a hidden
        // or disabled item fails the test instead of being clicked.
        MenuItem item = item(screen, itemField);
        assertTrue(itemField + " shown and enabled", item.isVisible() && item.isEnabled());
        shadowOf(screen).clickMenuItem(item.getItemId());
        return item;
    }

    static MenuItem item(Activity screen, String itemField) {
        try {
            // getDeclaredField searches only the screen's own class, not its superclasses, so the
            // field must be declared on the concrete activity; a missing field becomes an
            // AssertionError.
            java.lang.reflect.Field field = screen.getClass().getDeclaredField(itemField);
            field.setAccessible(true);
            return (MenuItem) field.get(screen);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static void pickDate(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        // The latest dialog must be the date picker opened by the preceding click; month is
        // zero-based in both Calendar and updateDate, so it passes straight through.
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the positive button's callback, so the date is applied
        // before the caller continues.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public static void pickPicture(Activity screen, int picture, BooleanSupplier in) throws IOException {
        // Both permissions are granted up front so the picture menu opens without a permission
        // prompt.
        shadowOf(app()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        screen.findViewById(picture).performClick();
        androidx.appcompat.app.AlertDialog menu = (androidx.appcompat.app.AlertDialog) ShadowDialog.getLatestDialog();
        // Item 1 of the menu must be the selectImage entry, and choosing it starts the pick.
        assertEquals(screen.getString(R.string.selectImage), menu.getListView().getItemAtPosition(1));
        menu.getListView().performItemClick(null, 1, 1);
        // A 64 by 48 PNG is written to the cache dir, and its file URI is returned as the pick
        // result.
        File file = new File(screen.getCacheDir(), "card.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // answer returns the intent it answered, which must be ACTION_PICK to show the
        // select-image entry was taken.
        Intent pick = answer(screen, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        waitUntil("picture in", in);
    }

    /** Opens the screen that `from` started for a result, lets the user act on it and hands its result back. */
    static void answerWith(Activity from, Consumer<Activity> act) throws ClassNotFoundException {
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        // The started activity's class is loaded by name from the intent, so any child screen can
        // be built the same way.
        Class<? extends Activity> type = Class.forName(started.intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity screen = Robolectric.buildActivity(type, started.intent).setup().get();
        act.accept(screen);
        // The child's result code and intent, as set by act, are delivered to from as if the child
        // had returned.
        shadowOf(from).receiveResult(started.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
    }

    static void saved() {
        // saving stays true while the user's save runs, so waiting for false orders later reads
        // after the write.
        waitUntil("saved", () -> !SecurityManager.defaultSecurityManager().getUser().saving);
    }

    static void formsLoaded() {
        // Forms count as loaded once the weapon licence forms are non-null and the manager has
        // stopped loading.
        waitUntil("forms loaded", () -> ProfileManager.instance().getWeaponLicenseForms() != null && !ProfileManager.instance().isLoading());
    }

    /** Signs out, signs in again and opens the profile once the account's forms are loaded anew. */
    static ProfileActivity signInAgain(String email) {
        signOut();
        signIn(email);
        formsLoaded();
        return AccountsTest.openProfile();
    }

    static String day(Date date) {
        // Dates are compared in a format without time, so only the day must match.
        return DateUtils.getNoTimeDateFormat().format(date);
    }

    static String text(Activity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Opens the form from the profile's row, puts a picture and the date in and saves it. */
    static void edit(int row, Class<? extends Activity> form, int picture, int placeholder, int dateRow, Date date) throws IOException {
        Activity screen = openFromProfile(row, form);
        tap(screen, "mEditMenuItem");
        // The placeholder turning GONE marks that the picture has been placed.
        pickPicture(screen, picture, () -> screen.findViewById(placeholder).getVisibility() == View.GONE);
        screen.findViewById(dateRow).performClick();
        pickDate(date);
        tap(screen, "mSaveMenuItem");
        saved();
    }

    /** The form opened from the profile's row shows its picture, once loaded, and the date. */
    static void shows(int row, Class<? extends Activity> form, int placeholder, int progress, int dateField, Date date) {
        Activity screen = openFromProfile(row, form);
        waitUntil("picture loaded", () -> screen.findViewById(placeholder).getVisibility() == View.GONE
                && screen.findViewById(progress).getVisibility() == View.GONE);
        assertEquals(day(date), text(screen, dateField));
    }

    /** Edit, a new date, Cancel and discard: the stored (empty) date shows again and Edit offers nothing to save. */
    static void discardDate(int row, Class<? extends Activity> form, int dateRow, int dateField) {
        Activity screen = openFromProfile(row, form);
        tap(screen, "mEditMenuItem");
        screen.findViewById(dateRow).performClick();
        // A date ten days out is picked and then discarded; after cancel, confirm and idle, the
        // field must be empty again, and a second edit leaves save disabled because nothing
        // changed.
        pickDate(daysFromNow(10));
        tap(screen, "mCancelMenuItem");
        confirm();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", text(screen, dateField));
        tap(screen, "mEditMenuItem");
        assertFalse(item(screen, "mSaveMenuItem").isEnabled());
    }

    static void choose(Activity licence, int section, int row) throws ClassNotFoundException {
        licence.findViewById(section).performClick();
        answerWith(licence, screen -> {
            // Picks the given row in the child screen's regions list and confirms it.
            shadowOf((ListView) screen.findViewById(R.id.regions_list_view)).performItemClick(row);
            shadowOf(screen).clickMenuItem(R.id.action_confirm);
        });
    }

    /**
     * A guest who signs in to an account without signing out gets the account's forms, and saves its hunting card,
     * insurance and a weapon licence there.
     */
    @Test
    public void huntingCardIsSavedAndShownOnTheProfile() throws Exception {
        // The user starts as a guest, registers and loads forms, then signs in without signing
        // out.
        startAsGuest();
        String email = register("Erik", "Jägare");
        formsLoaded();
        signIn(email);
        // The card expires in 90 days and later reads OK, while the insurance expires in 10 days
        // and reads Warning.
        Date expiry = daysFromNow(90);
        edit(R.id.hunting_card_layout, HuntingCardActivity.class, R.id.huntingCardImageView, R.id.imageAddImageView, R.id.expDateSection, expiry);
        Date insured = daysFromNow(10);
        edit(R.id.insurance_layout, InsuranceActivity.class, R.id.formItemImageView1, R.id.selectPictureIcon, R.id.form_item_date, insured);
        WeaponLicensesActivity licences = openFromProfile(R.id.weapon_license_layout, WeaponLicensesActivity.class);
        // Add item is clicked only once licencesMenuItem exists and is enabled.
        waitUntil(() -> licences.licensesMenuItem != null && licences.licensesMenuItem.isEnabled());
        shadowOf(licences).clickMenuItem(R.id.menu_add_item);
        WeaponLicenseActivity licence = Robolectric.buildActivity(WeaponLicenseActivity.class, nextStarted(licences)).setup().get();
        licence.findViewById(R.id.namesection).performClick();
        answerWith(licence, screen -> {
            type(screen, R.id.edit_text_value, "Sauer 303");
            shadowOf(screen).clickMenuItem(R.id.action_confirm);
        });
        // Type row 0 later reads as weaponLicenseType1, and class row 1 reads as the class label
        // followed by 2.
        choose(licence, R.id.typesection, 0);
        choose(licence, R.id.classsection, 1);
        licence.findViewById(R.id.issueddatesection).performClick();
        Date issued = daysFromNow(-400);
        pickDate(issued);
        tap(licence, "mSaveMenuItem");
        saved();

        // Everything below is read after signing out and in again, so it reflects what was saved
        // for the account.
        ProfileActivity profile = signInAgain(email);
        assertEquals(day(expiry), text(profile, R.id.hunting_card_expiry_text));
        assertEquals(ProfileManager.PaperworkStatus.OK, ProfileManager.instance().getHuntingCardStatus());
        assertEquals(day(insured), text(profile, R.id.insurance_expiry_text));
        assertEquals(ProfileManager.PaperworkStatus.Warning, ProfileManager.instance().getInsuranceStatus());
        // The single licence saved above shows as a count of 1.
        assertEquals("1", text(profile, R.id.weapon_license_count_text));
        assertEquals(ProfileManager.PaperworkStatus.OK, ProfileManager.instance().getWeaponLiceneStatus());
        // The card and insurance screens must show their picture once loaded, and the saved date.
        shows(R.id.hunting_card_layout, HuntingCardActivity.class, R.id.imageAddImageView, R.id.formFieldImageProgressBar, R.id.expDateField, expiry);
        shows(R.id.insurance_layout, InsuranceActivity.class, R.id.selectPictureIcon, R.id.progressbar, R.id.exp_date_text, insured);
        WeaponLicensesActivity list = openFromProfile(R.id.weapon_license_layout, WeaponLicensesActivity.class);
        waitUntil(() -> list.listView.getCount() == 1);
        shadowOf(list.listView).performItemClick(0);
        WeaponLicenseActivity shown = Robolectric.buildActivity(WeaponLicenseActivity.class, nextStarted(list)).setup().get();
        assertEquals("Sauer 303", text(shown, R.id.name));
        assertEquals(shown.getString(R.string.weaponLicenseType1), text(shown, R.id.type));
        assertEquals(shown.getString(R.string.weaponLicenseClass) + " 2", text(shown, R.id.class_text_view));
        assertEquals(day(issued), text(shown, R.id.issueddate));
    }

    /** A picture whose upload failed (no server) is uploaded when the card is saved again. */
    @Test
    public void pictureIsUploadedOnTheSaveAfterAFailedUpload() throws Exception {
        startSignedIn("Erik");
        formsLoaded();
        Form card = ProfileManager.instance().getHuntingCardForm();
        // A picture is placed in the hunting card form's image field.
        card.setFieldWithName("image", new SerializedBitmap(Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888)));
        FormField image = card.getFieldWithName("image");
        serverUnreachable();
        // With the server unreachable, preparing the field throws; after setMode restores the
        // configured connect mode, a second prepare succeeds and the field counts as prepared.
        assertThrows(BriririxConnectException.class, image::prepareForSave);
        BriririxConnect.instance().setMode(WeHuntConfiguration.BRIRIRIX_CONNECT_MODE);
        image.prepareForSave();
        assertTrue(image.isPreparedForSave());
    }

    @Test
    public void discardedDateIsNotShownNorSaved() {
        startSignedIn("Erik");
        formsLoaded();
        // The same discard check runs for the insurance and then for the hunting card, and neither
        // has a stored date.
        discardDate(R.id.insurance_layout, InsuranceActivity.class, R.id.form_item_date, R.id.exp_date_text);
        discardDate(R.id.hunting_card_layout, HuntingCardActivity.class, R.id.expDateSection, R.id.expDateField);
    }
}
