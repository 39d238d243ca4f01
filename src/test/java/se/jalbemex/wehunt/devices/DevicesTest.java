/*
 * Robolectric tests that drive the GPS tracker screens against a stub server. They cover checking
 * and registering an IMEI, listing and removing the device, saving a geofence, linking the tracker
 * to a dog from the map's dog panel, and reloading a trail gap whose load failed. The static
 * helpers build on each other: trackerWizard returns the open wizard, register needs a signed-in
 * user and returns the device only once the dog step shows, and serverDevices and geofenceAtServer
 * read back what the server now holds. Loads finish asynchronously, so most checks wait with
 * waitUntil instead of asserting at once.
 */
package se.jalbemex.wehunt.devices;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.*;

import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.briririx.connect.errorhandling.Error;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import net.wotonomy.foundation.NSNotificationCenter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.ui.GPSActivity;
import se.jalbemex.wehunt.devices.wizard.WizardDeviceAddDogFragment;
import se.jalbemex.wehunt.dialogs.SelectDeviceDialogFragment;
import se.jalbemex.wehunt.devices.wizard.WizardScreenSliderPagerActivity;
import se.jalbemex.wehunt.devices.wizard.WizardTags;
import se.jalbemex.wehunt.location.HunterLocationServiceTest;
import se.jalbemex.wehunt.map.WehuntMapFragment;
import se.jalbemex.wehunt.map.WehuntMapFragmentTest;
import se.jalbemex.wehunt.map.components.DistanceRuler;
import se.jalbemex.wehunt.map.dogpanel.DeviceInfoFragment;
import se.jalbemex.wehunt.map.dogpanel.DogInfoFragment;
import se.jalbemex.wehunt.mydogs.EditDogActivity;
import se.jalbemex.wehunt.mydogs.MyDogsTest;
import stubserver.StubServer;

/** GPS devices and the dog panel. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    /**
     * Eleven-digit prefix; newImei adds four more digits, giving a 15-digit IMEI.
     */
    static final String IMEI = "35693803564";

    public static String newImei() {
        // Appends the last four digits of the microsecond clock, zero-padded; e.g. nanoTime
        // 123456789000 gives 123456789 µs, then 6789, so the result is "356938035646789".
        return IMEI + String.format("%04d", (System.nanoTime() / 1000) % 10000);
    }

    /** Opens the tracker wizard from the brand screen, as the add button of My devices does. */
    public static WizardScreenSliderPagerActivity trackerWizard() {
        // setup() runs create, start and resume. The add button's click only records an intent,
        // which nextStarted reads back to build the next screen.
        AddDevicesActivity list = Robolectric.buildActivity(AddDevicesActivity.class).setup().get();
        list.findViewById(R.id.addDeviceButton).performClick();
        SelectDeviceToAddActivity select = Robolectric.buildActivity(SelectDeviceToAddActivity.class, nextStarted(list)).setup().get();
        ArrayList<View> named = new ArrayList<>();
        // findViewsWithText matches views whose text contains "Tracker" (ignoring case); exactly
        // one such view must sit inside the brand card before it is tapped.
        select.findViewById(R.id.cardViewStarTrackerBrand).findViewsWithText(named, "Tracker", View.FIND_VIEWS_WITH_TEXT);
        assertEquals("the brand's card is named", 1, named.size());
        select.findViewById(R.id.cardViewStarTrackerBrand).performClick();
        return Robolectric.buildActivity(WizardScreenSliderPagerActivity.class, nextStarted(select)).setup().get();
    }

    /** Registers a tracker with Pro as the wizard's Register button does. */
    public static GPSDevice register(WizardScreenSliderPagerActivity wizard, String imei) {
        // Pro comes first, since the first test shows that registering is refused without a
        // subscription or trial.
        grantPro();
        // Calls the wizard's register method directly instead of tapping its button.
        wizard.registerTrackerDevice(imei, GPSActivity.RegisterType.imei);
        // Waits for three things: the device, the entity id the server gives it, and the ADDDOG
        // step. Returning earlier could hand callers a device with no id.
        waitUntil(() -> wizard.gpsDevice != null && wizard.gpsDevice.getEntityId() != null
                && wizard.getSupportFragmentManager().findFragmentByTag(WizardTags.ADDDOG.name()) != null);
        return wizard.gpsDevice;
    }

    /** Registering needs a subscription or device trial; My devices lists it; it is removed from its details. */
    @Test
    public void wizardValidatesTheImeiAndRequiresASubscriptionToRegister() {
        // The owner's id is needed later to grant the trial on the stub server.
        String owner = startSignedIn("Erik").getEntityId();
        WizardScreenSliderPagerActivity wizard = trackerWizard();
        View submit = wizard.findViewById(R.id.wizard_submit_button);
        String imei = newImei();
        // Dropping the first digit leaves 14 digits, which keeps submit disabled; the full 15
        // enables it.
        type(wizard, R.id.device_serial_field, imei.substring(1));
        assertFalse(submit.isEnabled());
        type(wizard, R.id.device_serial_field, imei);
        assertTrue(submit.isEnabled());
        submit.performClick();
        // The IMEI label appears only once the validation page has loaded.
        waitUntil(() -> wizard.findViewById(R.id.textViewIMEI) != null);
        assertEquals("IMEI: " + imei, ((TextView) wizard.findViewById(R.id.textViewIMEI)).getText().toString());
        // no subscription or device trial yet
        assertFalse(wizard.findViewById(R.id.register_button).isEnabled());
        assertEquals(wizard.getString(R.string.no_active_sub), ((TextView) wizard.findViewById(R.id.free_trip)).getText().toString());

        // with a device trial on the server it can be registered
        StubServer.grantSubscription(owner, "trial", null);
        // Validation runs again so the page picks up the trial just granted on the server.
        wizard.validateDevice(imei, GPSActivity.RegisterType.imei);
        waitUntil("registering offered", () -> wizard.findViewById(R.id.register_button) != null && wizard.findViewById(R.id.register_button).isEnabled());
        wizard.findViewById(R.id.register_button).performClick();
        waitUntil("the dog step", () -> wizard.getSupportFragmentManager().findFragmentByTag(WizardTags.ADDDOG.name()) != null);
        GPSDevice device = wizard.gpsDevice;
        // A fresh My devices screen loads from the server; one card is expected because only this
        // device was registered.
        AddDevicesActivity list = Robolectric.buildActivity(AddDevicesActivity.class).setup().get();
        ViewGroup cards = list.findViewById(R.id.deviceContainer);
        waitUntil(() -> cards.getChildCount() == 1);
        TextView shownImei = cards.getChildAt(0).findViewById(R.id.deviceIMEI);
        // The card shows only the last four digits, e.g. "356938035646789" shows as "6789".
        assertEquals(imei.substring(imei.length() - 4), shownImei.getText().toString());

        // The details screen finds its device through the "entityId" extra.
        Intent details = new Intent().putExtra("entityId", device.getEntityId());
        EditDeviceActivity editor = Robolectric.buildActivity(EditDeviceActivity.class, details).setup().get();
        editor.findViewById(R.id.remove_device_button).performClick();
        // Removing asks first; the shown message must be the remove confirmation before it is
        // accepted.
        assertEquals(editor.getString(R.string.sureToRemoveDevice), shownMessage());
        confirm();
        waitUntil(editor::isFinishing);
        // The server list is read back to prove the device was deleted there, not only that the
        // screen closed.
        assertTrue(serverDevices().isEmpty());
    }

    /** The tracker's geofence, loaded from the server as the app loads it. */
    static GPSDevice geofenceAtServer(GPSDevice device) {
        // A new object holding only the id and vendor, so the geofence values it ends with can
        // only come from the server.
        GPSDevice loaded = new GPSDevice();
        loaded.setEntityId(device.getEntityId());
        loaded.setVendor("tracker");
        loaded.loadGeofenceStatus();
        // The geofence flag stays null until the load has completed.
        waitUntil(() -> loaded.getGeofenceActive() != null);
        return loaded;
    }

    /** The signed-in user's devices as the server has them now. */
    public static List<GPSDevice> serverDevices() {
        // A holder the anonymous delegate can set; null means the list has not arrived yet.
        AtomicReference<List<GPSDevice>> loaded = new AtomicReference<>();
        GPSDevice.loadAllGPSDevicesForSignedInUser(new GPSDevice.AllDevicesLoadedDelegate() {
            public void devicesLoadedSuccessfully(List<GPSDevice> list) { loaded.set(list); }
            // Throws an AssertionError carrying the error instead of leaving the holder null.
            public void devicesLoadedError(Error error) { throw new AssertionError(error.toString()); }
        });
        waitUntil(() -> loaded.get() != null);
        return loaded.get();
    }

    /** Taps "Select device" on the dog's page and picks the first device offered; returns the button. */
    private static Button selectFirstDevice(WeHuntActivity main, DogInfoFragment page) {
        Button select = page.requireView().findViewById(R.id.add_button_dogpanel);
        // Waits for the button to carry the select-device label before tapping it.
        waitUntil("select device offered", () -> main.getString(R.string.lang_select_device).equals(select.getText().toString()));
        select.performClick();
        waitUntil("devices offered", () -> main.getSupportFragmentManager().findFragmentByTag(SelectDeviceDialogFragment.DEVICE_KEY) != null);
        // The dialog's list is read through its field; row 0 is the first device offered, the only
        // one in these tests.
        ListView devices = ((SelectDeviceDialogFragment) main.getSupportFragmentManager().findFragmentByTag(SelectDeviceDialogFragment.DEVICE_KEY)).deviceList;
        // performItemClick runs the list's item listener as a tap on row 0 would.
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        return select;
    }

    /** Geofence on/off; the tracker is on the map with a GPS subscription, not Pro; the create-dog page makes a dog, whose page links the tracker. */
    @Test
    public void registeredTrackerGetsTheCreateDogPageInTheMapsDogPanel() {
        String erik = startSignedIn("Erik").getEntityId();
        GPSDevice device = register(trackerWizard(), newImei());
        // Geofence centred at 59.3, 18.1 with radius 300.
        device.setGeofenceLocation(HunterLocationServiceTest.fix(59.3, 18.1));
        device.setGeofenceRadius(300L);
        device.setGeofenceActive(true);
        device.saveGeofenceStatus();
        // The toast shows the save has finished; only then is the server state read.
        waitUntil(() -> app().getString(R.string.geofence_on_activated).equals(ShadowToast.getTextOfLatestToast()));
        GPSDevice loaded = geofenceAtServer(device);
        assertTrue(loaded.getGeofenceActive());
        assertEquals(300L, (long) loaded.getGeofenceRadius());
        // Compared within 1e-9, so the latitude must come back unchanged.
        assertEquals(59.3, loaded.getGeofenceLocation().getLatitude(), 1e-9);

        device.setGeofenceActive(false);
        device.saveGeofenceStatus();
        waitUntil(() -> app().getString(R.string.geofence_off_not_activated).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(geofenceAtServer(device).getGeofenceActive());

        // Pro from register gives no GPS subscription for this device; a GPS subscription tied to
        // the device's IMEI is then granted.
        assertFalse(SubscriptionManager.instance().hasGpsSubscriptionForVendorNew(device));
        StubServer.grantSubscription(erik, "gps", device.getImei());
        // Reloads the subscription state; the wait ends when the current type reads "gps".
        SubscriptionManager.instance().updateState();
        waitUntil("GPS subscription loaded", () -> "gps".equals(SubscriptionManager.instance().getCurrentSubscriptionType()));
        // The main screen starts only after the subscription has loaded, and then must put the
        // tracker on its map.
        ActivityController<WeHuntActivity> controller = startMainScreen();
        WeHuntActivity main = controller.get();
        WehuntMapFragment map = WehuntMapFragmentTest.mainScreenMap(main);
        // The map's trail handlers are keyed by device entity id; an entry means the tracker is
        // drawn.
        waitUntil("tracker on the map", () -> map.devicesLocationsHandler != null
                && map.devicesLocationsHandler.deviceTrailHandlers.containsKey(device.getEntityId()));
        // Waits for a single dog-pager page, the panel visible, and its add-dog button present.
        waitUntil(() -> main.dogsPagerAdapter.getItemCount() == 1 && main.dogPanel.getVisibility() == View.VISIBLE
                && main.dogPanel.findViewById(R.id.add_dog) != null);
        main.dogPanel.findViewById(R.id.add_dog).performClick();
        Intent next = nextStarted(main);
        assertEquals(EditDogActivity.class.getName(), next.getComponent().getClassName());
        // No extras, so the editor opens for a new dog.
        assertNull(next.getExtras());
        EditDogActivity editor = Robolectric.buildActivity(EditDogActivity.class, next).setup().get();
        type(editor, R.id.edit_dog_name, "Bella");
        shadowOf(editor).clickMenuItem(R.id.save);
        waitUntil(editor::isFinishing);
        DogProfile dog = new DogProfile();
        // The editor's result carries the new dog's id; a profile holding only that id is used to
        // find the dog's page.
        dog.setEntityId(shadowOf(editor).getResultIntent().getStringExtra("entityId"));
        // Takes the main screen through a stop and a restart, as coming back from the editor does.
        controller.pause().stop().restart().start().resume();

        selectFirstDevice(main, MyDogsTest.dogPage(main, dog));
        // The server's first device must now name the new dog as its active dog.
        waitUntil(() -> dog.getEntityId().equals(serverDevices().get(0).getActiveDogProfileId()));
    }

    /** A dog's page adds a device; with one it shows it: info opens on a tap, closes on a slide down, the card pans to it. */
    @Test
    public void dogsPageAddsADeviceForTheDogAndItsDevicePageOpensTheInfoAndPansTheMap() {
        startSignedIn("Erik");
        DogProfile bella = MyDogsTest.saveDog("Bella");
        DogProfile ludde = MyDogsTest.saveDog("Ludde");
        ActivityController<WeHuntActivity> controller = startMainScreen();
        WeHuntActivity main = controller.get();
        // On a dog page with no device, the add button opens the add-device screen carrying that
        // dog's id.
        MyDogsTest.dogPage(main, bella).requireView().findViewById(R.id.add_button_dogpanel).performClick();
        Intent add = nextStarted(main);
        assertEquals(SelectDeviceToAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(bella.getEntityId(), add.getStringExtra("dogProfileEntityId"));

        // added; back to the map
        WizardScreenSliderPagerActivity wizard = trackerWizard();
        // The tracker is registered through its own wizard, apart from the intent just checked.
        GPSDevice device = register(wizard, newImei());
        WizardDeviceAddDogFragment dogStep = (WizardDeviceAddDogFragment) wizard.getSupportFragmentManager().findFragmentByTag(WizardTags.ADDDOG.name());
        // Waits until the dog step has filled in the device's IMEI.
        waitUntil("the wizard shows the device", () -> dogStep.imeiText.getText().length() > 0);
        controller.pause().stop().restart().start().resume();

        // the device chosen on a dog's page (of two dogs) tracks that dog
        DogInfoFragment page = MyDogsTest.dogPage(main, ludde);
        // The device is picked on Ludde's page, not Bella's page where adding started.
        Button select = selectFirstDevice(main, page);
        // The page must list the one device and show its device pager.
        waitUntil("the dog's page shows the device", () -> page.getDevices().size() == 1
                && page.requireView().findViewById(R.id.pager_container).getVisibility() == View.VISIBLE);
        // Once the dog has a device, the select button is hidden.
        assertFalse(select.isShown());
        assertEquals(ludde.getEntityId(), serverDevices().get(0).getActiveDogProfileId());
        // The device page is a child fragment, so each top-level fragment's child manager is
        // searched until one holds a DeviceInfoFragment whose view exists.
        waitUntil("device page", () -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getChildFragmentManager()
                .getFragments().stream().anyMatch(c -> c instanceof DeviceInfoFragment && c.getView() != null)));
        View info = main.dogPanel.findViewById(R.id.posInfoLayout);
        View frame = main.dogPanel.findViewById(R.id.info_frame_layout);
        info.performClick();
        // After a tap the info sits at the frame's bottom, y = frame height − info height, e.g.
        // 400 − 120 = 280, within half a pixel.
        assertEquals(frame.getHeight() - info.getHeight(), info.getY(), 0.5);
        long now = SystemClock.uptimeMillis();
        // A down at y 10 and then a move to y 200 50 ms later form a 190-pixel slide down.
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
        // After the slide, the info rests 20 dp from the top, converted to pixels for the current
        // density.
        assertEquals(DistanceRuler.convertDpToPixel(20F, main), info.getY(), 0.5);

        // Sets the position on the managed device instance, the one the panel reads.
        DevicesManager.instance().getDeviceById(device.getEntityId()).setLocation(HunterLocationServiceTest.fix(61.2, 14.5));
        View card = main.dogPanel.findViewById(R.id.pan_card);
        // A measure spec of 0 means UNSPECIFIED, so a height above zero shows the card has
        // content.
        card.measure(0, 0);
        assertTrue(card.getMeasuredHeight() > 0);
        // the first tap pans to the user, the second to the device
        card.performClick();
        card.performClick();
        WehuntMapFragment map = WehuntMapFragmentTest.mainScreenMap(main);
        // The camera target must equal the device's position, 61.2, 14.5.
        assertEquals(61.2, map.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14.5, map.googleMap.getCameraPosition().target.longitude, 1e-9);

        // The whistle card shows for this device, and tapping it opens the options list.
        assertEquals(View.VISIBLE, main.dogPanel.findViewById(R.id.whistle_layout).getVisibility());
        main.dogPanel.findViewById(R.id.whistle_card).performClick();
        assertTrue(main.dogPanel.findViewById(R.id.optionsList).isShown());
    }

    /** The details of a device no longer in the list (as a notification opens them) survive late user data. */
    @Test
    public void detailsOfAnUnknownDeviceSurviveUserDataLoadedLater() {
        startSignedIn("Erik");
        // "d42" is not among the signed-in user's devices.
        EditDeviceActivity editor = Robolectric.buildActivity(EditDeviceActivity.class, new Intent().putExtra("entityId", "d42")).setup().get();
        // Posts the notification for loaded user data; the details screen must stay open
        // afterwards.
        NSNotificationCenter.defaultCenter().postNotification("PublicUserDataLoaded", null);
        assertFalse(editor.isFinishing());
    }

    /** A trail gap whose load failed (network error) is asked for again with the next position. */
    @Test
    public void aTrailGapWhoseLoadFailedIsLoadedAgain() {
        List<Date> asked = new ArrayList<>();
        // The loader records each start date asked for. The first call fails with a network error
        // (code -1); later calls succeed with no locations.
        GPSDeviceLocationsManager manager = new GPSDeviceLocationsManager("d7", new LocationsCache("d7", "d7", 3600000), (id, start, end, max, result) -> {
            asked.add(start);
            result.locationsLoaded(null, asked.size() == 1 ? new Error("network", -1) : null);
        });
        GPSDeviceLocationsManager.GPSDeviceLocationsManagerDelegate trail = new GPSDeviceLocationsManager.GPSDeviceLocationsManagerDelegate() {
            public void locationsManagerLocationsDidChange(GPSDeviceLocationsManager m) {}
            // Returns the same 3600000 the cache was built with.
            public long getMaxLocationAgeRequiredForManager(GPSDeviceLocationsManager m) { return 3600000; }
        };
        manager.addDelegate(trail);
        // The first position leaves a gap, and the manager asks the loader to fill it.
        manager.addLocations(List.of(HunterLocationServiceTest.fix(59.3, 18.1)));
        waitUntil("first load", () -> asked.size() == 1);
        // The next position must make the manager ask again for the gap whose load failed; two
        // requests prove it.
        manager.addLocations(List.of(HunterLocationServiceTest.fix(59.3, 18.2)));
        waitUntil("loaded again", () -> asked.size() == 2);
    }

    /**
     * Without extras the GPS screen forwards to My devices. With "deviceId" it opens that device's
     * details under "entityId" and finishes itself.
     */
    @Test
    public void gpsScreenOpensMyDevicesOrTheDevice() {
        startSignedIn("Erik");
        GPSActivity screen = Robolectric.buildActivity(GPSActivity.class).setup().get();
        assertEquals(AddDevicesActivity.class.getName(), nextStarted(screen).getComponent().getClassName());
        Intent forDevice = new Intent().putExtra("deviceId", "d42");
        GPSActivity screen2 = Robolectric.buildActivity(GPSActivity.class, forDevice).setup().get();
        Intent next = nextStarted(screen2);
        assertEquals(EditDeviceActivity.class.getName(), next.getComponent().getClassName());
        assertEquals("d42", next.getStringExtra("entityId"));
        assertTrue(screen2.isFinishing());
    }
}
