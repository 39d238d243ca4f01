package se.jalbemex.wehunt.devices;

import se.jalbemex.wehunt.AppTestSupport;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.AppTestSupport.*;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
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
import se.jalbemex.wehunt.map.dogpanel.CreateDogFragment;
import se.jalbemex.wehunt.map.dogpanel.DeviceInfoFragment;
import se.jalbemex.wehunt.map.dogpanel.DogInfoFragment;
import se.jalbemex.wehunt.mydogs.MyDogsTest;
import se.jalbemex.wehunt.mydogs.SelectDogActivity;
import stubserver.StubServer;

/** J43 own devices on the map, J46 my devices, J47 add-device wizard, J48 removal, J49 dog panel, J51 geofence, J52 legacy GPS screen, J55 a device's dog, J88 device data. */
@RunWith(RobolectricTestRunner.class)
public class DevicesTest {

    static final String IMEI = "35693803564";

    public static String newImei() {
        return IMEI + String.format("%04d", (System.nanoTime() / 1000) % 10000);
    }

    /** Opens the tracker wizard from the brand screen, as the add button of My devices does. */
    public static WizardScreenSliderPagerActivity trackerWizard() {
        AddDevicesActivity list = Robolectric.buildActivity(AddDevicesActivity.class).setup().get();
        list.findViewById(R.id.addDeviceButton).performClick();
        SelectDeviceToAddActivity select = Robolectric.buildActivity(SelectDeviceToAddActivity.class, nextStarted(list)).setup().get();
        ArrayList<View> named = new ArrayList<>();
        select.findViewById(R.id.cardViewStarTrackerBrand).findViewsWithText(named, "Tracker", View.FIND_VIEWS_WITH_TEXT);
        assertEquals("the brand's card is named", 1, named.size());
        select.findViewById(R.id.cardViewStarTrackerBrand).performClick();
        return Robolectric.buildActivity(WizardScreenSliderPagerActivity.class, nextStarted(select)).setup().get();
    }

    /**
     * Registers a tracker as the wizard's Register button does for a user with a running
     * subscription (the button stays off without one, see the first test), and waits for the registered device.
     */
    public static GPSDevice register(WizardScreenSliderPagerActivity wizard, String imei) {
        grantPro();
        wizard.registerTrackerDevice(imei, GPSActivity.RegisterType.imei);
        // Registered once the wizard holds the server's device and has moved on to its dog page.
        waitUntil(() -> wizard.gpsDevice != null && wizard.gpsDevice.getEntityId() != null
                && wizard.getSupportFragmentManager().findFragmentByTag(WizardTags.ADDDOG.name()) != null);
        return wizard.gpsDevice;
    }

    /**
     * J47: the wizard registers a tracker only with a subscription or device trial; J46: My devices lists it;
     * J48: only its owner can remove it, from its details.
     */
    @Test
    public void wizardValidatesTheImeiAndRequiresASubscriptionToRegister() {
        String owner = startSignedIn("Erik").getEmail();
        WizardScreenSliderPagerActivity wizard = trackerWizard();
        View submit = wizard.findViewById(R.id.wizard_submit_button);
        String imei = newImei();
        ((EditText) wizard.findViewById(R.id.device_serial_field)).setText(imei.substring(1));
        assertFalse(submit.isEnabled());
        ((EditText) wizard.findViewById(R.id.device_serial_field)).setText(imei);
        assertTrue(submit.isEnabled());
        submit.performClick();
        waitUntil(() -> wizard.getSupportFragmentManager().findFragmentByTag(WizardTags.DEVICEFOUND.name()) != null
                && wizard.findViewById(R.id.textViewIMEI) != null);
        assertEquals("IMEI: " + imei, ((TextView) wizard.findViewById(R.id.textViewIMEI)).getText().toString());
        // No subscription and no device trial on the server: registering is not offered.
        assertFalse(wizard.findViewById(R.id.register_button).isEnabled());
        assertEquals(wizard.getString(R.string.no_active_sub), ((TextView) wizard.findViewById(R.id.free_trip)).getText().toString());

        // A GPS trial, which only the test's own call gives on the server: the device validated again can be registered.
        StubServer.grantSubscription(SecurityManager.defaultSecurityManager().getUser().getEntityId(), "trial", null);
        wizard.validateDevice(imei, GPSActivity.RegisterType.imei);
        waitUntil("registering offered", () -> wizard.findViewById(R.id.register_button) != null && wizard.findViewById(R.id.register_button).isEnabled());
        // Registered on the trial, the wizard goes on to the device's dog.
        wizard.findViewById(R.id.register_button).performClick();
        waitUntil("the dog step", () -> wizard.getSupportFragmentManager().findFragmentByTag(WizardTags.ADDDOG.name()) != null);
        GPSDevice device = wizard.gpsDevice;
        assertNotNull(device.getEntityId());
        AddDevicesActivity list = Robolectric.buildActivity(AddDevicesActivity.class).setup().get();
        ViewGroup cards = list.findViewById(R.id.deviceContainer);
        waitUntil(() -> cards.getChildCount() == 1);
        assertEquals(imei, DevicesManager.instance().getDeviceById(device.getEntityId()).getImei());
        TextView shownImei = cards.getChildAt(0).findViewById(R.id.deviceIMEI);
        assertEquals(imei.substring(imei.length() - 4), shownImei.getText().toString());

        signIn(AppTestSupport.register("Bo", "Hunter"));
        AtomicReference<Object> done = new AtomicReference<>();
        NetworkRequestQueue.instance().scheduleRequestHandler(new UnregisterTrackerDeviceHandler(
                new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
                    public void doOnExecutionFinished(NetworkRequestHandler h, Error error) { done.set(error == null ? "removed" : error); }
                    public void doOnProgressUpdate(NetworkRequestHandler h, Float... f) {}
                }, device), NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);
        waitUntil(() -> done.get() != null);
        assertTrue(done.get() instanceof Error);

        signIn(owner);
        DevicesManager.instance().loadDevices();
        waitUntil(() -> DevicesManager.instance().getDeviceById(device.getEntityId()) != null);
        Intent details = new Intent().putExtra("entityId", device.getEntityId());
        EditDeviceActivity editor = Robolectric.buildActivity(EditDeviceActivity.class, details).setup().get();
        editor.findViewById(R.id.remove_device_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(editor.getString(R.string.sureToRemoveDevice),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(editor::isFinishing);
        assertTrue(serverDevices().isEmpty());
    }

    /** The tracker's geofence, loaded from the server as the app loads it. */
    static GPSDevice geofenceAtServer(GPSDevice device) {
        GPSDevice loaded = new GPSDevice();
        loaded.setEntityId(device.getEntityId());
        loaded.setVendor("tracker");
        loaded.loadGeofenceStatus();
        waitUntil(() -> loaded.getGeofenceActive() != null);
        return loaded;
    }

    /** The signed-in user's devices as the server has them now. */
    public static List<GPSDevice> serverDevices() {
        AtomicReference<List<GPSDevice>> loaded = new AtomicReference<>();
        GPSDevice.loadAllGPSDevicesForSignedInUser(new GPSDevice.AllDevicesLoadedDelegate() {
            public void devicesLoadedSuccessfully(List<GPSDevice> list) { loaded.set(list); }
            public void devicesLoadedError(Error error) { throw new AssertionError(error.toString()); }
        });
        waitUntil(() -> loaded.get() != null);
        return loaded.get();
    }

    /**
     * J51: the registered tracker's geofence is switched on and loaded back, then off. J43: outside hunts the map shows the
     * user's own tracker only with a GPS subscription or trial for it (Pro is not enough); the test's own call gives
     * one on the server, and the app loads it. J49: the map's dog panel gets a page once the user has a device (here
     * the create-dog page, as no dog exists yet); its add-dog button opens the choice of dog for that device; J55: the
     * dog chosen there becomes the device's active dog.
     */
    @Test
    public void registeredTrackerGetsTheCreateDogPageInTheMapsDogPanel() {
        startSignedIn("Erik");
        GPSDevice device = register(trackerWizard(), newImei());
        device.setGeofenceLocation(HunterLocationServiceTest.fix(59.3, 18.1));
        device.setGeofenceRadius(300L);
        device.setGeofenceActive(true);
        device.saveGeofenceStatus();
        waitUntil(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.geofence_on_activated), ShadowToast.getTextOfLatestToast());
        GPSDevice loaded = geofenceAtServer(device);
        assertTrue(loaded.getGeofenceActive());
        assertEquals(300L, (long) loaded.getGeofenceRadius());
        assertEquals(59.3, loaded.getGeofenceLocation().getLatitude(), 1e-9);

        device.setGeofenceActive(false);
        device.saveGeofenceStatus();
        waitUntil(() -> RuntimeEnvironment.getApplication().getString(R.string.geofence_off_not_activated).equals(ShadowToast.getTextOfLatestToast()));
        assertFalse("switched off", geofenceAtServer(device).getGeofenceActive());

        assertFalse(SubscriptionManager.instance().hasGpsSubscriptionForVendorNew(device));
        StubServer.grantSubscription(SecurityManager.defaultSecurityManager().getUser().getEntityId(), "gps", device.getImei());
        SubscriptionManager.instance().updateState();
        waitUntil("GPS subscription loaded", () -> "gps".equals(SubscriptionManager.instance().getCurrentSubscriptionType()));
        WeHuntActivity main = startMainScreen().get();
        WehuntMapFragment map = WehuntMapFragmentTest.mainScreenMap(main);
        waitUntil("tracker on the map", () -> map.devicesLocationsHandler != null
                && map.devicesLocationsHandler.deviceTrailHandlers.containsKey(device.getEntityId()));
        waitUntil(() -> main.dogsPagerAdapter.getItemCount() == 1 && main.dogPanel.getVisibility() == View.VISIBLE
                && main.dogPanel.findViewById(R.id.add_dog) != null);
        assertTrue(main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f instanceof CreateDogFragment));
        main.dogPanel.findViewById(R.id.add_dog).performClick();
        Intent next = nextStarted(main);
        assertEquals(SelectDogActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(device.getEntityId(), next.getStringExtra("deviceID"));

        DogProfile dog = MyDogsTest.saveDog("Bella");
        SelectDogActivity select = Robolectric.buildActivity(SelectDogActivity.class, next).setup().get();
        waitUntil(() -> select.listView.getCount() == 1);
        shadowOf(select.listView).performItemClick(0);
        // The screen compares the item with the one it inflated; clickMenuItem would pass a new one.
        select.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, select.saveMenuItem);
        waitUntil(() -> dog.getEntityId().equals(serverDevices().get(0).getActiveDogProfileId()));
        waitUntil(select::isFinishing);
    }

    /**
     * J49: the page of a dog without any device offers to add one for that dog; once a dog has a device, its page
     * shows the device, whose position info opens on a tap and goes back on a slide down, and whose card pans the
     * map to it.
     */
    @Test
    public void dogsPageAddsADeviceForTheDogAndItsDevicePageOpensTheInfoAndPansTheMap() {
        startSignedIn("Erik");
        DogProfile bella = MyDogsTest.saveDog("Bella");
        DogProfile ludde = MyDogsTest.saveDog("Ludde");
        ActivityController<WeHuntActivity> controller = startMainScreen();
        WeHuntActivity main = controller.get();
        MyDogsTest.dogPage(main, bella).requireView().findViewById(R.id.add_button_dogpanel).performClick();
        Intent add = nextStarted(main);
        assertEquals(SelectDeviceToAddActivity.class.getName(), add.getComponent().getClassName());
        assertEquals(bella.getEntityId(), add.getStringExtra("dogProfileEntityId"));

        // The device is added; then the map is shown again.
        WizardScreenSliderPagerActivity wizard = trackerWizard();
        GPSDevice device = register(wizard, newImei());
        WizardDeviceAddDogFragment dogStep = (WizardDeviceAddDogFragment) wizard.getSupportFragmentManager().findFragmentByTag(WizardTags.ADDDOG.name());
        waitUntil("the wizard shows the device", () -> dogStep.imeiText.getText().length() > 0);
        controller.pause().stop().restart().start().resume();

        // J55: the device chosen on a dog's page (of two dogs) tracks that dog
        DogInfoFragment page = MyDogsTest.dogPage(main, ludde);
        Button select = page.requireView().findViewById(R.id.add_button_dogpanel);
        waitUntil("select device offered", () -> main.getString(R.string.lang_select_device).equals(select.getText().toString()));
        select.performClick();
        waitUntil("devices offered", () -> main.getSupportFragmentManager().findFragmentByTag(SelectDeviceDialogFragment.DEVICE_KEY) != null);
        ListView devices = ((SelectDeviceDialogFragment) main.getSupportFragmentManager().findFragmentByTag(SelectDeviceDialogFragment.DEVICE_KEY)).deviceList;
        devices.performItemClick(devices.getChildAt(0), 0, 0);
        waitUntil("the dog's page shows the device", () -> page.getDevices().size() == 1
                && page.requireView().findViewById(R.id.pager_container).getVisibility() == View.VISIBLE);
        assertFalse(select.isShown());
        assertEquals(ludde.getEntityId(), serverDevices().get(0).getActiveDogProfileId());
        waitUntil("device page", () -> main.getSupportFragmentManager().getFragments().stream().anyMatch(f -> f.getChildFragmentManager()
                .getFragments().stream().anyMatch(c -> c instanceof DeviceInfoFragment && c.getView() != null)));
        View info = main.dogPanel.findViewById(R.id.posInfoLayout);
        View frame = main.dogPanel.findViewById(R.id.info_frame_layout);
        info.performClick();
        assertEquals(frame.getHeight() - info.getHeight(), info.getY(), 0.5);
        long now = SystemClock.uptimeMillis();
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 10, 10, 0));
        frame.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, 10, 200, 0));
        assertEquals(DistanceRuler.convertDpToPixel(20F, main), info.getY(), 0.5);

        DevicesManager.instance().getDeviceById(device.getEntityId()).setLocation(HunterLocationServiceTest.fix(61.2, 14.5));
        View card = main.dogPanel.findViewById(R.id.pan_card);
        card.measure(0, 0);
        assertTrue("the card shows the dog to tap", card.getMeasuredHeight() > 0);
        card.performClick();
        card.performClick();
        WehuntMapFragment map = WehuntMapFragmentTest.mainScreenMap(main);
        assertEquals(61.2, map.googleMap.getCameraPosition().target.latitude, 1e-9);
        assertEquals(14.5, map.googleMap.getCameraPosition().target.longitude, 1e-9);

        // The tracker's feature list offers a whistle, whose card opens its options.
        assertEquals(View.VISIBLE, main.dogPanel.findViewById(R.id.whistle_layout).getVisibility());
        main.dogPanel.findViewById(R.id.whistle_card).performClick();
        assertTrue(main.dogPanel.findViewById(R.id.optionsList).isShown());
    }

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
