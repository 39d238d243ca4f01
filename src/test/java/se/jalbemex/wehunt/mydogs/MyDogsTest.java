package se.jalbemex.wehunt.mydogs;

import se.jalbemex.wehunt.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.*;

import android.app.Activity;
import android.content.Intent;
import android.view.Window;

import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.DevicesTest;
import se.jalbemex.wehunt.devices.model.GPSDevice;

/** J53 my dogs: a dog created from the list is saved on the server with the user as handler; J55 choosing a device's dog. */
@RunWith(RobolectricTestRunner.class)
public class MyDogsTest {

    @Test
    public void addingADogSavesItsProfile() {
        startAsRegisteredUser(newEmail(), "secret1");
        AddDogActivity dogs = Robolectric.buildActivity(AddDogActivity.class).setup().get();
        dogs.findViewById(R.id.btn_addDog).performClick();
        Intent edit = nextStarted(dogs);
        EditDogActivity editor = Robolectric.buildActivity(EditDogActivity.class, edit).setup().get();
        type(editor, R.id.edit_dog_name, "Bella");
        editor.findViewById(R.id.edit_dog_gender_female).performClick();
        shadowOf(editor).clickMenuItem(R.id.save);
        waitUntil(editor::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(editor).getResultCode());
        String id = shadowOf(editor).getResultIntent().getStringExtra("entityId");
        assertNotNull(id);
        AtomicReference<List<DogProfile>> loaded = new AtomicReference<>();
        DogManager.getInstance().loadDogProfiles(new DogManager.AllProfilesLoadedDelegate() {
            public void profilesLoadedSuccessfully(List<DogProfile> list) { loaded.set(list); }
            public void profilesLoadedError(com.briririx.connect.errorhandling.Error error) { throw new AssertionError(error.toString()); }
        });
        waitUntil(() -> loaded.get() != null);
        DogProfile dog = loaded.get().stream().filter(d -> id.equals(d.getEntityId())).findFirst().orElse(null);
        assertNotNull(dog);
        assertEquals("Bella", dog.getName());
        assertEquals("female", dog.getGender());
        String me = SecurityManager.defaultSecurityManager().getUser().getEntityId();
        assertEquals(me, dog.getCreatedBy());
    }

    @Test
    public void aDogNeedsAName() {
        startAsRegisteredUser(newEmail(), "secret1");
        EditDogActivity editor = Robolectric.buildActivity(EditDogActivity.class).setup().get();
        shadowOf(editor).clickMenuItem(R.id.save);
        assertEquals(editor.getString(R.string.edit_dog_name_missing),
                shownMessage());
        assertFalse(editor.isFinishing());
    }

    @Test
    public void chosenDogBecomesTheDevicesActiveDog() {
        startAsRegisteredUser(newEmail(), "secret1");
        GPSDevice device = DevicesTest.register(DevicesTest.trackerWizard(), DevicesTest.newImei());
        DogProfile dog = new DogProfile();
        ArrayList<String> handlers = new ArrayList<>();
        handlers.add(SecurityManager.defaultSecurityManager().getUser().getEntityId());
        dog.setHandlerUserIds(handlers);
        dog.setName("Bella");
        save(dog);
        DevicesManager.instance().loadDevices();
        waitUntil(() -> DevicesManager.instance().getDeviceById(device.getEntityId()) != null);
        Intent forDevice = new Intent().putExtra("deviceID", device.getEntityId());
        SelectDogActivity select = Robolectric.buildActivity(SelectDogActivity.class, forDevice).setup().get();
        waitUntil(() -> select.listView.getCount() == 1);
        shadowOf(select.listView).performItemClick(0);
        // The screen compares the item with the one it inflated; clickMenuItem would pass a new one.
        select.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, select.saveMenuItem);
        AtomicReference<List<GPSDevice>> loaded = new AtomicReference<>();
        waitUntil(() -> {
            GPSDevice.loadAllGPSDevicesForSignedInUser(new GPSDevice.AllDevicesLoadedDelegate() {
                public void devicesLoadedSuccessfully(List<GPSDevice> list) { loaded.set(list); }
                public void devicesLoadedError(com.briririx.connect.errorhandling.Error error) { throw new AssertionError(error.toString()); }
            });
            waitUntil(() -> loaded.get() != null);
            return dog.getEntityId().equals(loaded.getAndSet(null).get(0).getActiveDogProfileId());
        });
        waitUntil(select::isFinishing);
    }
}
