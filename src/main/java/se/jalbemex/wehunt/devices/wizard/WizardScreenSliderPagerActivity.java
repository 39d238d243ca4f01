/*
 * Runs a wizard for adding a tracking device by swapping one fragment at a time in a single
 * container and running the network steps behind each screen. onCreate picks the first screen from
 * the "brand" extra. The validate methods check a registration string with the server and open the
 * device-found screen. The register methods and configureWeHuntGPS fetch a device, store it in the
 * shared gpsDevice field, and then save its active configuration with this activity's color and
 * the device name. Fetch and validate errors are routed by code; one code opens an admin-code
 * prompt, whose answer reruns validation and whose cancel returns to the add screen for that
 * brand.
 */
package se.jalbemex.wehunt.devices.wizard;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.InputFilter;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.briririx.connect.BriririxConnect;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.v2.HCEntity;
import com.briririx.lmmap.CurrentUserIds;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumSet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONObject;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.GetTrackerDeviceHandler;
import se.jalbemex.wehunt.devices.GetWeHuntGPSInfo;
import se.jalbemex.wehunt.devices.GetWehuntDeviceHandler;
import se.jalbemex.wehunt.devices.ValidateTrackerDeviceHandler;
import se.jalbemex.wehunt.devices.ValidateWehuntDeviceHandler;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.ui.GPSActivity;
import se.jalbemex.wehunt.subscription.NewSubscriptionManager;

import timber.log.Timber;

/**
 * Each screen change replaces whatever is in R.id.fragmentcontainer and tags the new fragment with
 * its WizardTags name, so one wizard screen is shown at a time and it can be found by that tag.
 */
public class WizardScreenSliderPagerActivity extends AbstractWeHuntActivity {

    /**
     * Device from the latest successful register or configureWeHuntGPS callback. It stays null
     * until one succeeds, and each later success overwrites it.
     */
    public GPSDevice gpsDevice;
    /**
     * The next action from R.menu.next_menu. It is stored in onCreateOptionsMenu and read in
     * onPrepareOptionsMenu, so it is null before the menu is first created.
     */
    public MenuItem           actionMenuItem;
    /**
     * Kept as an ARGB int, which has 0xFF in the top alpha byte after parsing.
     * saveDeviceConfiguration turns it back into a six-digit hex string.
     */
    public int deviceColor = Color.parseColor("#649696");



    /**
     * Copies the device name and this activity's color onto the configuration named by the
     * device's active configuration id, then saves it. On success, saveActiveDeviceConfiguration
     * links and saves the device; on failure, onConfigurationSaveFailed reports it. The progress
     * dialog opened here is closed by whichever callback ends that chain.
     */
    public final void saveDeviceConfiguration(GPSDevice gpsDevice)
    {
        String deviceName = gpsDevice.getName();
        DogProfile configuration = DevicesManager.instance().getDeviceConfigurationById(gpsDevice.getActiveConfigurationId());

        // With no configuration for that id, the method returns before any dialog is shown, so
        // nothing is saved and the user sees no message.
        if(configuration == null){
            return;
        }

        // Masking with 0xFFFFFF drops the alpha byte, and %06X pads to six uppercase hex digits.
        // So 0xFF649696 becomes 0x649696 and then "#649696", and 0xFF00000A keeps its leading
        // zeros as "#00000A".
        String deviceColor = String.format("#%06X", (0xFFFFFF & this.deviceColor));
        configuration.setColor(deviceColor);
        configuration.setName(deviceName);

        // Title and message use the same string.
        startProgressDialog(getResources().getString(R.string.saving_changes), getResources().getString(R.string.saving_changes));

        // The success lambda captures the same device passed in, so the second save step works on
        // that object and not on whatever the gpsDevice field holds by then.
        configuration.save((entity, isNew) -> saveActiveDeviceConfiguration(gpsDevice, entity, isNew), this::onConfigurationSaveFailed);
    }

    public final void onConfigurationSaved(HCEntity entity, boolean isNew){
        dismissProgressDialog();
    }

    /**
     * Only the configuration save failed here, so the device itself is never saved; this closes
     * the dialog opened by saveDeviceConfiguration.
     */
    public final void onConfigurationSaveFailed(HCEntity entity, Error error){
        dismissProgressDialog();
        UIUtils.showMessage(R.string.failed_to_save_device, this);
    }

    /**
     * Failure of the second step; the configuration was already saved when this runs.
     */
    public final void onDeviceSaveFailed(HCEntity entity, Error error){
        dismissProgressDialog();
        UIUtils.showMessage(R.string.failed_to_save_device, this);
    }

    /**
     * Second step of the save chain. It points the device at the saved entity's id, looks the
     * configuration up again in DevicesManager by that id, and saves the device. The progress
     * dialog closes only when this device save finishes, whether it succeeds or fails.
     */
    public final void saveActiveDeviceConfiguration(GPSDevice device, HCEntity entity, boolean isNew){
        device.setActiveConfigurationId(entity.getEntityId());
        device.setActiveDeviceConfiguration(DevicesManager.instance().getDeviceConfigurationById(entity.getEntityId()));
        device.save((savedEntity, saved) -> dismissProgressDialog(), this::onDeviceSaveFailed);
    }


    // Observer for the "DevicesChanged" notification; nothing to do here
    public void devicesChanged(NSNotification notification) {
    }

    /**
     * Goes back to the tracker add screen. commitAllowingStateLoss lets this run from network and
     * dialog callbacks after the activity state has been saved, where a plain commit would throw;
     * the change may then be lost if the activity is restored.
     */
    public final void showAddTrackerFragment() {
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragmentcontainer, AddTrackerDeviceFragment.class,
                        null, WizardTags.ADDTRACKER.name())
                .commitAllowingStateLoss();

    }

    /**
     * WeHunt counterpart of showAddTrackerFragment, used after WeHunt errors and when the WeHunt
     * admin-code prompt is cancelled.
     */
    public final void showAddWeHuntFragment() {
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragmentcontainer, AddWehuntDeviceFragment.class,
                        null, WizardTags.ADDWEHUNT.name())
                .commitAllowingStateLoss();

    }

    /**
     * Builds the found-device screen through newInstance, passing the server JSON, the register
     * type's enum name and the string the user entered. The other screens here use the class form
     * instead.
     */
    public final void showDeviceFoundFragment(String json, GPSActivity.RegisterType registerType, String code) {
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragmentcontainer, WizardDeviceFoundFragment.newInstance(json, registerType.name(), code),
                        WizardTags.DEVICEFOUND.name())
                .commitAllowingStateLoss();
    }

    /**
     * This holds the admin-code prompt until it is dismissed. The network callbacks check it to decide
     * whether to return to the add screen.
     */
    public AlertDialog adminCodeDialog;

    /**
     * Asks for an admin code. OK sends the text to the validate method for the brand, and Cancel
     * returns to that brand's add screen. isWeHunt chooses both targets, so the prompt always
     * loops back into the flow that opened it.
     */
    public final void showAdminCodeDialog(boolean isWeHunt) {
        EditText editText = new EditText(this);

        // The EditText is wrapped in a FrameLayout so that its FrameLayout.LayoutParams margins
        // take effect inside the dialog. The same dimension is used for the left, right and top
        // margins.
        FrameLayout container = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT);
        params.leftMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.rightMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        params.topMargin = getResources().getDimensionPixelSize(R.dimen.dialog_margin);
        editText.setLayoutParams(params);
        // Letters become uppercase as they are typed, so the code is sent in capitals.
        editText.setFilters(new InputFilter[] {new InputFilter.AllCaps()});
        container.addView(editText);
        editText.setHint(R.string.possible_admin_code_placeholder);

        // The field keeps the shown dialog so that network callbacks can dismiss it and check
        // whether a prompt is up.
        adminCodeDialog =
                new MaterialAlertDialogBuilder(this)
                        .setMessage(R.string.admin_code_dialog_msg)
                        .setView(container)
                        .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Sent as adminCode, so the 15-character IMEI check in the
                                // validate methods does not apply and even empty text goes to the
                                // server.
                                String registerString = editText.getText().toString();
                                if(isWeHunt) {
                                    validateWeHuntDevice(registerString, GPSActivity.RegisterType.adminCode);
                                }
                                else{
                                    validateDevice(registerString, GPSActivity.RegisterType.adminCode);
                                }
                            }
                        }).setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                if(isWeHunt) {
                                    showAddWeHuntFragment();
                                }
                                else {
                                    showAddTrackerFragment();
                                }
                            }
                        }).setOnDismissListener(dialog -> {
                            // The dialog being dismissed is compared with the field, so closing an
                            // earlier prompt does not clear a newer one that has since been stored
                            // there.
                            if (adminCodeDialog == dialog) {
                                adminCodeDialog = null;
                            }
                        }).show();
    }

    /**
     * Shows the Garmin dog screen; unlike the register flows, it passes no fragment arguments.
     */
    public void addDogToGarmin() {
        getSupportFragmentManager().beginTransaction()
                .setReorderingAllowed(true)
                .replace(R.id.fragmentcontainer, WizardDeviceAddDogGarminFragment.class,
                        null, WizardTags.ADDDOGGARMIN.name())
                .commitAllowingStateLoss();
    }

    /**
     * Registers a WeHunt unit by IMEI, using the IMEI as both name and IMEI, vendor "wehunt" and
     * the current user as sole admin. There is no 15-character check here, unlike the register and
     * validate methods.
     */
    public void configureWeHuntGPS(String imei) {
        GPSDevice gpsDevice = new GPSDevice();
        gpsDevice.setName(imei);
        gpsDevice.setImei(imei);
        gpsDevice.setVendor("wehunt");

        // A mutable one-element list holding the signed-in user's entity id, which makes the
        // creator the device's only admin.
        ArrayList<String> adminIds = new ArrayList<>(
                Arrays.asList(SecurityManager.defaultSecurityManager().getUser().getEntityId()));
        gpsDevice.setAdminUserIds(adminIds);

        startProgressDialog(null, getResources().getString(R.string.saving_changes));

        GetWeHuntGPSInfo getWeHuntGPSInfo = new GetWeHuntGPSInfo(gpsDevice, new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
            @Override
            public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, Error error) {
                // The dialog is closed before branching, so that on success
                // saveDeviceConfiguration can open its own dialog for the save.
                dismissProgressDialog();

                if (error != null) {
                    UIUtils.showMessage(R.string.gps_connection_error,WizardScreenSliderPagerActivity.this);
                    return;
                }

                // Requests a refresh of the current user's cached DogProfile objects, allowed to
                // start in the background at high network priority, before the configuration
                // lookup in saveDeviceConfiguration.
                ObjectsStore.getInstance().cacheObjects(CurrentUserIds.currentUserEntityId(), DogProfile.class, EnumSet.of(
                        HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                        HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY));

                // The device object built above, as passed to the request, becomes the shared
                // gpsDevice and is then saved.
                WizardScreenSliderPagerActivity.this.gpsDevice = gpsDevice;
                saveDeviceConfiguration(WizardScreenSliderPagerActivity.this.gpsDevice);
            }

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... floats) {

            }
        });
        // The request is queued at normal priority; the delegate above runs when it finishes.
        NetworkRequestQueue.instance().scheduleRequestHandler(getWeHuntGPSInfo, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);
    }

    /**
     * Returns null when the launching intent has no such extra.
     */
    public String getDogProfileEntityId() {
        return getIntent().getStringExtra("dogProfileEntityId");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wizard_screen_slider_pager);

        // The up arrow this shows is handled in onOptionsItemSelected, where it ends the wizard.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String brand = getIntent().getStringExtra("brand");

        // Runs only on a fresh start. After recreation, the fragment manager restores the current
        // screen, and adding another would stack a second fragment in the container.
        if (savedInstanceState == null) {
            // "tracker" and "wehunt" must match exactly, while "garmin" matches in any case. Any
            // other brand adds no first screen.
            if (brand.equals("tracker")) {
                getSupportFragmentManager().beginTransaction()
                        .setReorderingAllowed(true)
                        .add(R.id.fragmentcontainer, AddTrackerDeviceFragment.class,
                                null, WizardTags.ADDTRACKER.name())
                        .commit();
            } else if (brand.equals("wehunt")) {
                getSupportFragmentManager().beginTransaction()
                        .setReorderingAllowed(true)
                        .add(R.id.fragmentcontainer, AddWehuntDeviceFragment.class,
                                null, WizardTags.ADDWEHUNT.name())
                        .commit();
            } else if(brand.equalsIgnoreCase("garmin")) {
                getSupportFragmentManager().beginTransaction()
                        .setReorderingAllowed(true)
                        .add(R.id.fragmentcontainer, AddGarminFragment.class,
                                null, WizardTags.ADDGARMIN.name())
                        .commit();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.next_menu, menu);
        actionMenuItem = menu.findItem(R.id.action_next);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onResume. Registration happens on every resume, while
        // removal happens only here.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every item is reported as handled because the method returns true. Only the home/up item
        // does anything.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            //go to previous screen
            setResult(RESULT_CANCELED);
            finish();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // The next action is always hidden. This depends on onCreateOptionsMenu having stored
        // actionMenuItem first.
        actionMenuItem.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();

        // The selector names devicesChanged with one NSNotification parameter, so that method's
        // name and signature must stay as they are for the center to call it. A null object means
        // notifications from any sender are delivered.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("devicesChanged", new Class[]{NSNotification.class}), "DevicesChanged", null);
    }

    @Override
    public void onStop() {
        super.onStop();
    }

    /**
     * Fetches a tracker device for the given string and type. On success, it saves the device's
     * configuration, marks the device as shown in the hunt, and opens the add-dog screen; on
     * error, it routes by code as the validate methods do.
     */
    public void registerTrackerDevice(String registerString, GPSActivity.RegisterType registerType) {
        // Only the imei type is checked: a null string or one not exactly 15 characters long is
        // rejected, so a 14-character entry stops here. Other types pass through unchecked.
        if(registerType.equals(GPSActivity.RegisterType.imei) && (registerString==null || registerString.length()!=15)){
            UIUtils.showMessage(R.string.non_valid_imei, this);
            return;
        }
        // A seed holding the entered string as register string and name, vendor "tracker" and the
        // current user as admin. It goes to the handler together with the register type.
        GPSDevice gpsDevice = new GPSDevice();
        gpsDevice.setRegisterString(registerString);
        gpsDevice.setName(registerString);
        gpsDevice.setVendor("tracker");

        ArrayList<String> adminIds = new ArrayList<>(
                Arrays.asList(SecurityManager.defaultSecurityManager().getUser().getEntityId()));
        gpsDevice.setAdminUserIds(adminIds);


        startProgressDialog(getString(R.string.connecting_gps_device), null);


        GetTrackerDeviceHandler getTrackerDeviceHandler = new GetTrackerDeviceHandler(new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
            @Override
            public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, Error error) {
                dismissProgressDialog();

                if (error != null) {
                    //dismiss an alert if exists
                    if(adminCodeDialog!=null){
                        adminCodeDialog.dismiss();
                    }
                    // Code 29 opens the admin-code prompt in tracker mode. Codes 30, 31 and 32
                    // each show their own message, and any other code shows the generic not-found
                    // message.
                    switch(error.getCode()){
                        case 29:
                            showAdminCodeDialog(false);
                            break;
                        case 30:
                            UIUtils.showMessage(R.string.checking_wehunt_info_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        case 31:
                            UIUtils.showMessage(R.string.checking_wehunt_info_connect_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        case 32:
                            UIUtils.showMessage(R.string.checking_wehunt_info_timeout_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        default:
                            //something went wrong, contact support!
                            UIUtils.showMessage(R.string.something_went_wrong_device_not_found, WizardScreenSliderPagerActivity.this);
                            break;
                    }
                    //prevent the fragment to come in front, in case we show the alert
                    if(adminCodeDialog==null) {
                        showAddTrackerFragment();
                    }
                } else {
                    ObjectsStore.getInstance().cacheObjects(CurrentUserIds.currentUserEntityId(), DogProfile.class, EnumSet.of(
                            HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                            HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY));

                    // The device filled in by the handler, not the local seed, becomes the shared
                    // device.
                    WizardScreenSliderPagerActivity.this.gpsDevice = ((GetTrackerDeviceHandler)networkRequestHandler).getmGpsDevice();

                    // The configuration save starts without being awaited. The add-dog screen
                    // below replaces the container right away, while the save's progress dialog
                    // stays up until the chain ends.
                    saveDeviceConfiguration(WizardScreenSliderPagerActivity.this.gpsDevice);

                    Bundle b = new Bundle();
                    SharedPreferences globalSharedPreferences = BriririxConnect.instance().getGlobalSharedPreferences();
                    if (globalSharedPreferences != null) {
                        SharedPreferences.Editor editor = globalSharedPreferences.edit();
                        // Stores true under a key built from the device's entity id. This is
                        // skipped silently when no global preferences exist, and apply writes
                        // asynchronously.
                        editor.putBoolean("isShownInHunt_"+ WizardScreenSliderPagerActivity.this.gpsDevice.getEntityId(), true);
                        editor.apply();
                    }


                    // The subscription result here is only logged. Nothing in this flow waits for
                    // it; a user with only a device trial has none.
                    NewSubscriptionManager.getInstance().loadSubscriptions(null);
                    SubscriptionManager.instance().getCurrentSubscription(new SubscriptionManager.SubscriptionCallback() {
                        @Override
                        public void onSubscriptionLoaded(Subscription subscription) {
                            if (subscription != null) {
                                Timber.d(subscription.getUserId());
                            }
                        }
                    });
                    // The device's entity id goes into the add-dog fragment's arguments under the
                    // key "entityId".
                    b.putString("entityId", WizardScreenSliderPagerActivity.this.gpsDevice.getEntityId());

                    getSupportFragmentManager().beginTransaction()
                            .setReorderingAllowed(true)
                            .replace(R.id.fragmentcontainer, WizardDeviceAddDogFragment.class,
                                    b, WizardTags.ADDDOG.name())
                            .commitAllowingStateLoss();
                }
            }

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... floats) {

            }
        }, gpsDevice, registerType);
        NetworkRequestQueue.instance().scheduleRequestHandler(getTrackerDeviceHandler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);

    }

    /**
     * Same flow as registerTrackerDevice, using vendor "wehunt", GetWehuntDeviceHandler, the
     * WeHunt add screen and the prompt in WeHunt mode. Its success path writes no preference and
     * loads no subscriptions.
     */
    public void registerWeHuntDevice(String registerString, GPSActivity.RegisterType registerType) {
        if(registerType.equals(GPSActivity.RegisterType.imei) && (registerString==null || registerString.length()!=15)){
            UIUtils.showMessage(R.string.non_valid_imei, this);
            return;
        }
        GPSDevice gpsDevice = new GPSDevice();
        gpsDevice.setRegisterString(registerString);
        gpsDevice.setName(registerString);
        gpsDevice.setVendor("wehunt");

        ArrayList<String> adminIds = new ArrayList<>(
                Arrays.asList(SecurityManager.defaultSecurityManager().getUser().getEntityId()));
        gpsDevice.setAdminUserIds(adminIds);

        startProgressDialog(getString(R.string.connecting_gps_device), null);

        GetWehuntDeviceHandler getWehuntDeviceHandler = new GetWehuntDeviceHandler(new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
            @Override
            public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, Error error) {
                dismissProgressDialog();

                if (error != null) {
                    //dismiss an alert if exists
                    if(adminCodeDialog!=null){
                        adminCodeDialog.dismiss();
                    }
                    switch(error.getCode()){
                        // Opens the prompt in WeHunt mode, so its answer goes to
                        // validateWeHuntDevice.
                        case 29:
                            showAdminCodeDialog(true);
                            break;
                        case 30:
                            UIUtils.showMessage(R.string.checking_wehunt_info_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        case 31:
                            UIUtils.showMessage(R.string.checking_wehunt_info_connect_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        case 32:
                            UIUtils.showMessage(R.string.checking_wehunt_info_timeout_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        default:
                            //something went wrong, contact support!
                            UIUtils.showMessage(R.string.something_went_wrong_device_not_found, WizardScreenSliderPagerActivity.this);
                            break;
                    }
                    //prevent the fragment to come in front (replace the admin alert)
                    if(adminCodeDialog==null) {
                        showAddWeHuntFragment();
                    }
                } else {
                    ObjectsStore.getInstance().cacheObjects(CurrentUserIds.currentUserEntityId(), DogProfile.class, EnumSet.of(
                            HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                            HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY));
                    // The device filled in by the handler becomes the shared device before its
                    // configuration is saved.
                    WizardScreenSliderPagerActivity.this.gpsDevice = ((GetWehuntDeviceHandler)networkRequestHandler).getmGpsDevice();
                    saveDeviceConfiguration(WizardScreenSliderPagerActivity.this.gpsDevice);
                    Bundle b = new Bundle();
                    // The add-dog screen gets the entity id directly; nothing is stored in
                    // preferences first, unlike the tracker path.
                    b.putString("entityId", WizardScreenSliderPagerActivity.this.gpsDevice.getEntityId());

                    getSupportFragmentManager().beginTransaction()
                            .setReorderingAllowed(true)
                            .replace(R.id.fragmentcontainer, WizardDeviceAddDogFragment.class,
                                    b, WizardTags.ADDDOG.name())
                            .commitAllowingStateLoss();
                }
            }

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... floats) {

            }
        }, gpsDevice, registerType);
        NetworkRequestQueue.instance().scheduleRequestHandler(getWehuntDeviceHandler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);

    }


    /**
     * Checks a tracker registration string with the server without creating or saving a device. On
     * success it opens the found-device screen; on error it uses the same code routing as the
     * register flows.
     */
    public void validateDevice(String registerString, GPSActivity.RegisterType registerType){
        if(registerType.equals(GPSActivity.RegisterType.imei) && (registerString==null || registerString.length()!=15)){
            UIUtils.showMessage(R.string.non_valid_imei, this);
            return;
        }
        startProgressDialog(getString(R.string.connecting_gps_device), null);

        ValidateTrackerDeviceHandler validateTrackerDeviceHandler = new ValidateTrackerDeviceHandler(new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
            @Override
            public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, Error error) {
                dismissProgressDialog();

                if (error != null) {

                    // Each failure adds two Crashlytics entries: one with the localized
                    // description and one with the error's toString.
                    FirebaseCrashlytics.getInstance().recordException(new Throwable(error.getLocalizedErrorDescription(getApplicationContext())));
                    FirebaseCrashlytics.getInstance().recordException(new Throwable(error.toString()));
                    //dismiss an alert if exists
                    if(adminCodeDialog!=null){
                        adminCodeDialog.dismiss();
                    }
                    switch(error.getCode()){
                        case 29:
                            showAdminCodeDialog(false);
                            break;
                        case 30:
                            UIUtils.showMessage(R.string.checking_wehunt_info_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        case 31:
                            UIUtils.showMessage(R.string.checking_wehunt_info_connect_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        case 32:
                            UIUtils.showMessage(R.string.checking_wehunt_info_timeout_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        default:
                            //something went wrong, contact support!
                            UIUtils.showMessage(R.string.something_went_wrong_device_not_found, WizardScreenSliderPagerActivity.this);
                            break;
                    }
                    //prevent the fragment to come in front (replace the admin alert)
                    if(adminCodeDialog==null) {
                        showAddTrackerFragment();
                    }
                } else {
                    // The handler's JSON goes on as a string, together with the register type and
                    // the string the user typed. On the prompt path, that string is the admin
                    // code.
                    JSONObject jsonObject = ((ValidateTrackerDeviceHandler) networkRequestHandler).getJSonObject();

                    try {
                        // Any exception while building or showing the found screen is logged and
                        // swallowed, which leaves the current screen up with no message.
                        showDeviceFoundFragment(jsonObject.toString(), registerType, registerString);
                    } catch (Exception e) {
                        Timber.e(Log.getStackTraceString(e));
                    }
                }


            }

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... floats) {

            }
        }, registerString, registerType);
        NetworkRequestQueue.instance().scheduleRequestHandler(validateTrackerDeviceHandler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);

    }

    /**
     * WeHunt counterpart of validateDevice, using ValidateWehuntDeviceHandler, the WeHunt add
     * screen and the prompt in WeHunt mode. Its failures are not sent to Crashlytics.
     */
    public void validateWeHuntDevice(String registerString, GPSActivity.RegisterType registerType){

        if(registerType.equals(GPSActivity.RegisterType.imei) && (registerString==null || registerString.length()!=15)){
            UIUtils.showMessage(R.string.non_valid_imei, this);
            return;
        }

        startProgressDialog(getString(R.string.connecting_gps_device), null);

        ValidateWehuntDeviceHandler validateWehuntDeviceHandler = new ValidateWehuntDeviceHandler(new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
            @Override
            public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, Error error) {
                dismissProgressDialog();

                if (error != null) {
                    //dismiss an alert if exists
                    if(adminCodeDialog!=null){
                        adminCodeDialog.dismiss();
                    }
                    switch(error.getCode()){
                        case 29:
                            showAdminCodeDialog(true);
                            break;
                        case 30:
                            UIUtils.showMessage(R.string.checking_wehunt_info_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        case 31:
                            UIUtils.showMessage(R.string.checking_wehunt_info_connect_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        case 32:
                            UIUtils.showMessage(R.string.checking_wehunt_info_timeout_fail, WizardScreenSliderPagerActivity.this);
                            break;
                        default:
                            //something went wrong, contact support!
                            UIUtils.showMessage(R.string.something_went_wrong_device_not_found, WizardScreenSliderPagerActivity.this);
                            break;
                    }
                    //prevent the fragment to come in front (replace the admin alert)
                    if(adminCodeDialog==null) {
                        showAddWeHuntFragment();
                    }
                } else {
                    // Same hand-off as the tracker path: the server JSON, the register type and
                    // the typed string go to showDeviceFoundFragment.
                    JSONObject jsonObject = ((ValidateWehuntDeviceHandler) networkRequestHandler).getJSonObject();


                    try {
                        showDeviceFoundFragment(jsonObject.toString(), registerType, registerString);
                    } catch (Exception e) {
                        Timber.e(Log.getStackTraceString(e));
                    }
                }


            }

            @Override
            public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... floats) {

            }
        }, registerString, registerType);
        // Queued at normal priority, like the other requests in this wizard.
        NetworkRequestQueue.instance().scheduleRequestHandler(validateWehuntDeviceHandler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);

    }

}
