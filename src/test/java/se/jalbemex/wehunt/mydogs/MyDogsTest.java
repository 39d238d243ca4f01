/*
 * Robolectric tests of dog profiles. They create a dog through the add-dog and edit screens and
 * read it back from the server through DogManager. They also check how localised breed names are
 * sorted, and how the device chooser labels a tracker from its cached details. Each test first
 * sets up its own session with the AppTestSupport helpers. The public static helpers saveDog and
 * dogPage let other tests create a dog owned by the signed-in user and then reach that dog's page
 * in the main screen's dog panel.
 */
package se.jalbemex.wehunt.mydogs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.adapters.SelectDevicesAdapter;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDetails;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.devices.DevicesTest;
import se.jalbemex.wehunt.map.dogpanel.DogInfoFragment;

/** My dogs: a dog created from the list is saved on the server as the user's (its tracker: DevicesTest). */
@RunWith(RobolectricTestRunner.class)
public class MyDogsTest {

    @Test
    public void addingADogSavesItsProfile() {
        // Signing in gives the saved dog an owner, so the later server load returns it among the
        // user's profiles.
        startSignedIn("Erik");
        AddDogActivity dogs = Robolectric.buildActivity(AddDogActivity.class).setup().get();
        dogs.findViewById(R.id.btn_addDog).performClick();
        // Robolectric does not launch the next activity itself, so the intent fired by the add
        // button is taken here and fed to a freshly built editor.
        Intent edit = nextStarted(dogs);
        EditDogActivity editor = Robolectric.buildActivity(EditDogActivity.class, edit).setup().get();
        // a dog needs a name
        shadowOf(editor).clickMenuItem(R.id.save);
        // Saving with an empty name is refused: the name-missing message is shown and the editor
        // stays open.
        assertEquals(editor.getString(R.string.edit_dog_name_missing), shownMessage());
        assertFalse(editor.isFinishing());
        type(editor, R.id.edit_dog_name, "Bella");
        editor.findViewById(R.id.edit_dog_gender_female).performClick();
        shadowOf(editor).clickMenuItem(R.id.save);
        // Saving goes to the server, so the editor only finishes once the dog was accepted; the
        // test polls rather than asserting at once.
        waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        // The new dog's entity id comes back under "entityId" and is used below to pick this dog
        // out of all loaded profiles.
        String id = shadowOf(editor).getResultIntent().getStringExtra("entityId");
        AtomicReference<List<DogProfile>> loaded = new AtomicReference<>();
        // Loading again through DogManager checks what the server stored, not the editor's
        // in-memory object; the error callback fails the test with the server's error.
        DogManager.getInstance().loadDogProfiles(new DogManager.AllProfilesLoadedDelegate() {
            public void profilesLoadedSuccessfully(List<DogProfile> list) { loaded.set(list); }
            public void profilesLoadedError(com.briririx.connect.errorhandling.Error error) { throw new AssertionError(error.toString()); }
        });
        // The delegate runs on a callback, so the test waits until it has filled the reference.
        waitUntil(() -> loaded.get() != null);
        DogProfile dog = loaded.get().stream().filter(d -> id.equals(d.getEntityId())).findFirst().orElse(null);
        assertNotNull(dog);
        assertEquals("Bella", dog.getName());
        // The female button is stored as the lowercase string "female".
        assertEquals("female", dog.getGender());
    }

    @Test
    public void aBreedWithoutANameLeavesTheOtherBreedsListedInOrder() {
        startAsGuest();
        DogManager dogs = DogManager.getInstance();
        // Each breed key maps to a map whose "name" entry holds a "base" name; "unnamed" has an
        // empty name map, the case under test.
        dogs.setBreedMap(Map.of("labrador", Map.of("name", Map.of("base", "Labrador")),
                "beagle", Map.of("name", Map.of("base", "Beagle")), "unnamed", Map.of("name", Map.of())));
        dogs.localiseBreedMap(dogs.getBreedMap());
        // Map.of gives no iteration order, so the ordered result shows that the localised map
        // sorts by name: "Beagle" comes before "Labrador", and "unnamed" is left out.
        assertEquals(List.of("Beagle", "Labrador"), new ArrayList<>(dogs.getLocalisedBreedMap().values()));
    }

    /** A dog's device chooser names a WeHunt device by its details: batch 18 or later from minifinder is a WeHunt II. */
    @Test
    public void deviceChooserNamesAWehuntDeviceByItsDetails() {
        startSignedIn("Erik");
        // A fresh IMEI keeps these details apart from devices saved by other tests.
        String imei = DevicesTest.newImei();
        GPSDetails details = new GPSDetails();
        details.setImei(imei);
        details.setVendor("minifinder");
        details.setProperty(GPSDetails.BATCH_PROPERTY, 18L);
        save(details);
        // This loads the details for this IMEI into the ObjectsStore; the wait ensures exactly one
        // entry is cached before the adapter reads it.
        DevicesManager.instance().cacheGPSDetails(imei);
        waitUntil("details loaded", () -> ObjectsStore.getInstance().getObjects(imei, GPSDetails.class).size() == 1);
        GPSDevice device = new GPSDevice();
        // The device itself carries only a vendor and an IMEI, so the brand label must come from
        // the cached details found by that IMEI.
        device.setVendor("wehunt");
        device.setImei(imei);
        SelectDevicesAdapter chooser = new SelectDevicesAdapter(new ArrayList<>(List.of(device)), app(), saveDog("Bella"));
        // Passing no recycled view makes the adapter inflate a fresh row; the FrameLayout only
        // serves as the parent for layout parameters.
        View row = chooser.getView(0, null, new FrameLayout(app()));
        assertEquals("WeHunt II", ((TextView) row.findViewById(R.id.brandText)).getText().toString());
    }

    /** Saves a dog with the signed-in user as its handler. */
    public static DogProfile saveDog(String name) {
        // A signed-in user is required, because the handler id is read from the security manager's
        // current user.
        DogProfile dog = new DogProfile();
        ArrayList<String> handlers = new ArrayList<>();
        handlers.add(SecurityManager.defaultSecurityManager().getUser().getEntityId());
        dog.setHandlerUserIds(handlers);
        dog.setName(name);
        // Callers rely on the returned profile's entity id, as dogPage does.
        save(dog);
        return dog;
    }

    /** The dog's page in the main screen's dog panel, once it is on show. */
    public static DogInfoFragment dogPage(WeHuntActivity main, DogProfile dog) {
        // The dog panel fills asynchronously, so the test waits until the pager adapter lists this
        // dog's id.
        waitUntil("dog in the panel", () -> main.dogsPagerAdapter.getDogIds().contains(dog.getEntityId()));
        // Passing false jumps to the page without smooth scrolling, so the page is created
        // straight away.
        main.dogPanel.setCurrentItem(main.dogsPagerAdapter.getDogIds().indexOf(dog.getEntityId()), false);
        // This tag must match how the pager tags its fragments: "f" followed by the hash of the
        // entity id, so an id hashing to 42 gives "f42".
        String tag = "f" + dog.getEntityId().hashCode();
        waitUntil("dog page shown", () -> {
            Fragment page = main.getSupportFragmentManager().findFragmentByTag(tag);
            // The page must exist, have its view and be resumed before callers touch its widgets.
            return page != null && page.getView() != null && page.isResumed();
        });
        return (DogInfoFragment) main.getSupportFragmentManager().findFragmentByTag(tag);
    }
}
