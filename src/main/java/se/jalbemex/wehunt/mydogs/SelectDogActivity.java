/*
 * Lets the user choose which dog profile is active on one GPS device and saves that choice.
 * onCreate reads the device from the "deviceID" intent extra, seeds the selection from the
 * device's active dog, subscribes to object-store notifications and asks the store to cache dog
 * profiles. onResume builds the list through loadViews, which also runs again half a second after
 * each store update for the signed-in user. Tapping a row replaces selectedDogId and
 * selectedDogProfile, and the save menu item writes the selection to the device through one of two
 * paths chosen by vendor.
 */
package se.jalbemex.wehunt.mydogs;

import static com.briririx.connect.v2.HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND;
import static com.briririx.connect.v2.HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY;
import static com.briririx.connect.v2.HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE;

import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.briririx.connect.BriririxConnect;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.lmmap.CurrentUserIds;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.joda.time.DateTime;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;

import timber.log.Timber;

public class SelectDogActivity extends AbstractWeHuntActivity {

    /**
     * Set in onCreateOptionsMenu and compared by equality in onOptionsItemSelected to recognise
     * the save action.
     */
    public MenuItem saveMenuItem;
    public boolean changed;

    /**
     * Stays null when the intent has no "deviceID" extra or DevicesManager finds no device with
     * that id.
     */
    @Nullable
    public GPSDevice device;
    public CustomDogAdapter adapter;
    public ListView listView;
    /**
     * Starts as the device's active dog id, is replaced by row taps, and is what save() writes to
     * the device.
     */
    @Nullable public String selectedDogId;
    @Nullable public DogProfile selectedDogProfile;


    // Invoked by name through the NSSelector registered in onCreate
    @SuppressWarnings("unused")
    public void handleObjectsStoreUpdated(NSNotification notification) {
        // The store returns null when the notification does not concern the signed-in user's
        // entity, so unrelated updates cause no reload.
        Object storeNotification = ObjectsStore.getInstance().getObjectsStoreNotificationFor(notification, SecurityManager.defaultSecurityManager().getUser().getEntityId());
        if (storeNotification != null) {
            // The Handler is bound to the current thread's looper, and the list is rebuilt 500 ms
            // after the update arrives.
            new Handler().postDelayed(SelectDogActivity.this::loadViews, 500);
        }
    }

    public void loadViews() {

        // A fresh copy of the store's dog profiles is read on every load, so each reload shows the
        // current store contents.
        final ArrayList<DogProfile> registry = new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class));
        if (selectedDogProfile == null) {
            // Only fills in a profile when none is held yet, so a row tapped before a reload stays
            // selected; with selectedDogId "A", the first dog whose entity id is "A" is picked.
            selectedDogProfile = registry.stream().filter(this::isActiveDog).findFirst().orElse(null);
        }
        // A new adapter replaces the old one on each load and is given the device along with the
        // dog list.
        adapter = new CustomDogAdapter(this, registry, device);

        listView.setAdapter(adapter);
        adapter.notifyDataSetChanged();

        // The click listener is set again on each load.
        listView.setOnItemClickListener(this::onDogItemClick);
    }

    @SuppressWarnings("rawtypes")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_select_dog);
        // The selector is looked up by the method name string, so renaming
        // handleObjectsStoreUpdated breaks delivery; the observer is removed in onDestroy.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[]{NSNotification.class}), "objectsStoreUpdatedNotification", null);
        // Caching may finish later; its completion arrives as an objectsStoreUpdatedNotification
        // that triggers loadViews.
        ObjectsStore.getInstance().cacheObjects(CurrentUserIds.currentUserEntityId(), DogProfile.class, EnumSet.of(HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HC_ENTITY_HIGH_NETWORK_PRIORITY));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // This is only what the store already holds, so a dog still being cached is not matched
        // here.
        List<DogProfile> dogsList = new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class));

        final String deviceId = getIntent().getStringExtra("deviceID");

        if (deviceId!=null) {
            device = DevicesManager.instance().getDeviceById(deviceId);
            if (device != null) {
                selectedDogId = device.getActiveDogProfileId();
                // selectedDogProfile starts as the device's active dog; tapping a row replaces it.
                selectedDogProfile = dogsList.stream().filter(dog -> isActiveDog(dog))
                        .findFirst()
                        .orElse(null);
                setTitle(device.getBrandImeiString());
            }
        }

        // listView must exist before loadViews runs; onResume follows onCreate, so the first load
        // finds it set.
        listView =  findViewById(R.id.listView);
    }

    public final boolean isActiveDog(DogProfile dog) {
        // A null selectedDogId makes equals return false, so no dog counts as active.
        boolean isActiveDog = dog.getEntityId().equals(selectedDogId);

        return isActiveDog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.save_menu, menu);
        saveMenuItem = menu.findItem(R.id.menu_save);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        if (item.equals(saveMenuItem)) {
            save();
        } else if (item.getItemId() == android.R.id.home) {
            // Up navigation reports RESULT_CANCELED and leaves without saving.
            setResult(SelectDogActivity.RESULT_CANCELED);
            finish();
        }
        // Returns true for every item, including ones that match neither branch.
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        loadViews();
    }

    public void save() {
        startProgressDialog(getString(R.string.COMMON_LOADING), null);
        // The active dog id is written to the device object before either branch runs.
        device.setActiveDogId(selectedDogId);

        // The vendor comparison ignores case; any vendor other than the matched one saves the
        // device entity with overwrite allowed and reports back through onSaveSuccess or
        // onSaveError.
        if (!device.getVendor().equalsIgnoreCase("garmin")){
            device.saveWithOptions(
                    EnumSet.of(
                            HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                            HC_ENTITY_HIGH_NETWORK_PRIORITY,
                            HC_ENTITY_SAVE_ALLOW_OVERWRITE),
                    this::onSaveSuccess,
                    this::onSaveError
            );
        } else {
            // This branch passes the whole profile, has no callbacks, dismisses the dialog at once
            // and leaves the activity open.
            device.setActiveDeviceConfiguration(selectedDogProfile);
            dismissProgressDialog();
        }
    }

    public final void onDogItemClick(AdapterView<?> adapterView, View view, int i, long l) {

        Object itemAtPosition = listView.getItemAtPosition(i);

        // Position i indexes the adapter directly, and the adapter is told the chosen entity id so
        // it can mark that row.
        adapter.setSelected(adapter.getItem(i).getEntityId());
        selectedDogId = adapter.getItem(i).getEntityId();
        selectedDogProfile = adapter.getItem(i);
        // Redraws the rows so the new selection shows.
        adapter.notifyDataSetChanged();
    }

    public final void onSaveSuccess(final HCEntity hcEntity, final boolean wasSynchronized) {
        try {
            // The current time in milliseconds is stored under "DevicesManager_lastLocation_"
            // followed by the device entity id.
            long lastChangedTime = DateTime.now().getMillis();

            BriririxConnect.instance().getGlobalSharedPreferences()
                    .edit()
                    .putLong(String.format("DevicesManager_lastLocation_%s", device.getEntityId()), lastChangedTime)
                    .apply();

            DevicesManager.instance().refreshStateAndData();
            // The payload is one comma-joined string of device id, dog color and dog name, such as
            // "d1,red,Rex".
            NSNotificationCenter.defaultCenter().postNotification("DeviceManager_device_color_changed",  device.getEntityId() + ","+ selectedDogProfile.getColor() + "," + selectedDogProfile.getName());
            dismissProgressDialog();

            // The activity closes only after a successful save.
            finish();
        } catch (Exception e) {
            dismissProgressDialog();
            Timber.e(Log.getStackTraceString(e));
        }
    }

    public final void onSaveError(final HCEntity hcEntity, final Error error) {
        dismissProgressDialog();
        Timber.e(error.toString());

        // The localized error is shown to the user while the activity stays open, so the save can
        // be tried again.
        UIUtils.showMessage(error.getLocalizedErrorDescription(SelectDogActivity.this), SelectDogActivity.this);
    }
}
