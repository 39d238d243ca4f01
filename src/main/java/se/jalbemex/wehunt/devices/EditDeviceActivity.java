/*
 * Shows and edits one GPS device, picked by the "entityId" intent extra: its title, image, IMEI,
 * subscription or trial status, active dog profile and administrator list, plus a remove action.
 * onCreate finds the device in DevicesManager, loads the user's dog profiles and asks
 * NewSubscriptionManager for the current subscription. populateDeviceDetails then builds every
 * view from the device and the stored subscription field. That method runs again from onResume,
 * from the subscription callback and from the "PublicUserDataLoaded" notification, so each call
 * rebuilds the lists and listeners instead of appending to them. Choosing a dog in the spinner
 * calls save, and confirming removal unregisters the device through the network queue and finishes
 * the activity.
 */
package se.jalbemex.wehunt.devices;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.utils.network.NetworkRequestQueue;
import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.ImageUtils;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.Optional;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.joda.time.DateTime;
import org.joda.time.Duration;
import org.joda.time.Instant;
import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.adapters.DogAdapter;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.devices.administrators.ManageAdminsActivity;
import se.jalbemex.wehunt.devices.model.GPSDetails;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.model.LocalGPSDevice;
import se.jalbemex.wehunt.subscription.NewSubscription;
import se.jalbemex.wehunt.subscription.NewSubscriptionManager;
import se.jalbemex.wehunt.users.UserWithInformation;
import se.jalbemex.wehunt.utils.DateUtils;
import se.jalbemex.wehunt.utils.PostJSONAsyncTask;

import timber.log.Timber;

import AccessChecks.StringUtils;

/**
 * Screen state is kept in fields because populateDeviceDetails, save and the async callbacks all
 * read the same device, subscription and views.
 */
public class EditDeviceActivity extends AbstractWeHuntActivity {

    /**
     * Null when no device in DevicesManager matches the intent's entityId; every path that uses it
     * checks for null first (onCreate, onResume, handleUserDataLoaded, save).
     */
    private GPSDevice device;
    private MenuItem optionsMenuItem;
    private Spinner dogSpinner = null;
    private TextView imeiText;
    private TextView expiryText;
    private ImageView deviceImage;
    private LinearLayout adminsLayout = null;
    private MaterialButton removeButton;
    private MaterialCardView adminCard;
    private TextView titleText;
    /**
     * Set only by the NewSubscriptionManager callback. While it is null, both derived dates stay
     * null, so a creator sees only the no-subscription text.
     */
    private NewSubscription subscription;
    private TextView subscriptionText;
    private TextView trialText;
    private MaterialButton upgradeButton;
    private TextView premiumText;


    private ViewGroup adminContainer;

    /**
     * Filled once in onCreate; the spinner adapter and save's profile lookup both use this same
     * list.
     */
    private ArrayList<DogProfile> dogProfiles;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_device);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        String entityId = getIntent().getStringExtra("entityId");
        // Linear search by entity id. An unmatched or missing extra leaves device null, so no
        // title or details are filled in.
        Optional<GPSDevice> dev = DevicesManager.instance().getDevices().stream().filter(obj -> obj.getEntityId().equals(entityId)).findFirst();

        device = dev.orElse(null);
        adminsLayout = (LinearLayout) this.findViewById(R.id.admins_layout);
        titleText = this.findViewById(R.id.device_title_text);
        subscriptionText = this.findViewById(R.id.subscription_status_text);
        trialText = this.findViewById(R.id.trial_status_text);
        adminCard = (MaterialCardView) this.findViewById(R.id.trial_card);
        upgradeButton = this.findViewById(R.id.upgrade_subscription_button);
        try {
            // Loads the current user's dog profiles for the spinner. If this throws, dogProfiles
            // becomes an empty list.
            dogProfiles = new ArrayList<>(ObjectsStore.getInstance().getObjects(com.briririx.connect.security.SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class));
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
            dogProfiles = new ArrayList<>();
        }

        this.upgradeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Upgrade button clicked
                SubscriptionManager.instance().launchPurchaseSubscriptionActivity(EditDeviceActivity.this);
            }
        });

        this.premiumText = this.findViewById(R.id.premium_text);


        // The selector is resolved by name, so it must keep matching the public
        // handleUserDataLoaded(NSNotification) method; onDestroy removes the observer.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserDataLoaded", new Class[]{NSNotification.class}), "PublicUserDataLoaded", null);
        if(device != null) {
            if(device.getBrand() != null){
                setTitle(device.getBrand());
                titleText.setText(device.getBrand());
            }else{
                // Stays null when the vendor is null, which passes null to setTitle and setText;
                // any unrecognised vendor string gets the generic "Device" label.
                String vendorName = null;
                if(device.getVendor() != null){
                    switch(device.getVendor()){
                        case "tracker":
                            vendorName = "Tracker";
                            break;
                        case "wehunt":
                            vendorName = "WeHunt";
                            break;
                        case "garmin":
                            vendorName = "Garmin";
                            break;
                        default:
                            vendorName = "Device";
                            break;
                    }
                }
                setTitle(vendorName);
                titleText.setText(vendorName);
            }
            // The subscription arrives asynchronously, and populateDeviceDetails runs again here
            // so the subscription-dependent status views are rebuilt once it is known. Exceptions
            // are logged, not passed back to the caller of the callback.
            NewSubscriptionManager.getInstance().getCurrentSubscription(new NewSubscriptionManager.SubscriptionCallback() {
                @Override
                public void onSubscriptionLoaded(NewSubscription subscription) {
                    try {
                        EditDeviceActivity.this.subscription = subscription;
                        populateDeviceDetails(device);
                    } catch (Exception ex) {
                        Timber.e(Log.getStackTraceString(ex));
                    }
                }
            });
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.edit_device, menu);
        optionsMenuItem = menu.findItem(R.id.action_save);
        // The save action stays hidden because changes are saved as soon as the dog spinner
        // selection changes.
        optionsMenuItem.setVisible(false);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Closes a progress dialog left open by a pending save or removal before the observer is
        // dropped.
        dismissProgressDialog();
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Every item returns true, so unhandled items also count as consumed; Up finishes with
        // RESULT_CANCELED.
        switch (item.getItemId()) {
            case android.R.id.home: {
                setResult(RESULT_CANCELED);
                finish();
                return true;
            }
            default:
                break;
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Refreshes on each return to the screen, for example from ManageAdminsActivity. On first
        // start this may run before the subscription callback, while subscription is still null.
        if(device != null) {
            try {
                populateDeviceDetails(device);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Rebuilds the screen from device and the subscription field. It can run several times for one
     * activity, so it clears the admin rows and replaces the spinner adapter and click listeners
     * each time. Callers catch and log its JSONException.
     */
    private void populateDeviceDetails(GPSDevice device) throws JSONException {
        boolean isGarmin = false;
        try{
            // This vendor match ignores case, while the tracker and wehunt checks further down are
            // case-sensitive.
            if(device != null && device.getVendor() != null && device.getVendor().equalsIgnoreCase("garmin")){
                isGarmin = true;
            }
        }catch(Exception e){
            Timber.e(Log.getStackTraceString(e));
        }
        // Without this, each rerun would add a second copy of every admin row.
        adminsLayout.removeAllViews();
        imeiText = (TextView) this.findViewById(R.id.imei_text);
        expiryText = (TextView) this.findViewById(R.id.subscription_status_text);
        deviceImage = (ImageView) this.findViewById(R.id.device_image);
        dogSpinner = (Spinner) this.findViewById(R.id.choose_dog_spinner);
        if (isGarmin) {
            imeiText.setVisibility(View.GONE);
        } else {
            imeiText.setText("IMEI: " + device.getImei());
        }

        boolean premiumDevice = false;
        // True only for an isGarmin device whose account has the garminRealTimePositions feature;
        // such a device skips the IMEI-activation upgrade check below.
        premiumDevice = isGarmin && SubscriptionManager.instance().hasFeature(Subscription.SubscriptionFeature.garminRealTimePositions);

        // Upgrade state applies when the subscription is known and either there is no active
        // subscription and no device trial, or the active validUntil is already past. For example,
        // with validUntil yesterday the admin card and subscription text are hidden and the
        // upgrade button and premium text are shown. This block never reverses those changes, so a
        // state set by an earlier call stays until a later branch changes it.
        if(this.subscription != null && ((this.subscription.activeSubscription == null && !SubscriptionManager.instance().hasDeviceTrial()) ||
                (this.subscription.activeSubscription != null && this.subscription.activeSubscription.validUntil.before(new Date())))){
            adminCard.setVisibility(View.GONE);
            upgradeButton.setVisibility(View.VISIBLE);
            premiumText.setVisibility(View.VISIBLE);
            subscriptionText.setVisibility(View.GONE);

        }else if(!premiumDevice){
            // A non-premium device whose creator is the current user, and whose IMEI is missing
            // from activatedIMEIs, gets the same upgrade state.
            if(this.subscription != null && this.subscription.gpsSubscriptionState != null && !this.subscription.gpsSubscriptionState.activatedIMEIs.contains(this.device.getImei()) &&
                    StringUtils.isCurrentUser(this.device.getCreatedBy())){
                adminCard.setVisibility(View.GONE);
                upgradeButton.setVisibility(View.VISIBLE);
                premiumText.setVisibility(View.VISIBLE);
                subscriptionText.setVisibility(View.GONE);
            }
        }

        NewSubscription sub = this.subscription;
        DateTime subscriptionDate = null;
        DateTime trialDate = null;
        // Each date is null unless the subscription and its field exist; which of the two dates
        // are present picks one of the four branches below.
        if(sub != null && sub.activeSubscription != null && sub.activeSubscription.validUntil != null){
            subscriptionDate = new DateTime(sub.activeSubscription.validUntil);
        }
        if(sub != null && sub.gpsSubscriptionState != null && sub.gpsSubscriptionState.deviceTrialExpiresAt != null){
            trialDate = new DateTime(sub.gpsSubscriptionState.deviceTrialExpiresAt);
        }

        //If both subscription and trial dates exist, show the later one

        if(subscriptionDate != null && trialDate != null && StringUtils.isCurrentUser(this.device.getCreatedBy())){

            Date subscriptiondateFormat = subscriptionDate.toDate();
            Date trialDateFormat = trialDate.toDate();

            //Check if subscription is the latest date, show date

            if(subscriptionDate.isAfter(trialDate)){
                // A date less than 14 days away is shown in trialText; a later date goes to
                // expiryText. For example, today plus 10 days goes to trialText and today plus 30
                // days goes to expiryText. If premiumText is already visible, the chosen line is
                // hidden again so only the upgrade prompt remains.
                if(subscriptionDate.isBefore(Instant.now().plus(Duration.standardDays(14)))){
                    trialText.setText(getString(R.string.trialExpires, DateUtils.getDateFormat().format(subscriptiondateFormat)));
                    expiryText.setVisibility(View.GONE);
                    if(premiumText.getVisibility() == View.VISIBLE){
                        trialText.setVisibility(View.GONE);
                    }

                }else{
                    expiryText.setText(getString(R.string.Expires, DateUtils.getDateFormat().format(subscriptiondateFormat)));
                    expiryText.setVisibility(View.VISIBLE);
                    trialText.setVisibility(View.GONE);
                    if(premiumText.getVisibility() == View.VISIBLE){
                        expiryText.setVisibility(View.GONE);
                    }
                }
            }else{

                // The same 14-day split is applied to the trial date, but the longer case uses the
                // premiumAfterTrialExpires string.
                if(trialDate.isBefore(Instant.now().plus(Duration.standardDays(14)))){
                    trialText.setText(getString(R.string.trialExpires, DateUtils.getDateFormat().format(trialDateFormat)));
                    if(premiumText.getVisibility() == View.VISIBLE) {
                        trialText.setVisibility(View.GONE);
                    }
                    expiryText.setVisibility((View.GONE));
                }else{
                    expiryText.setText(getString(R.string.premiumAfterTrialExpires, DateUtils.getDateFormat().format(trialDateFormat)));
                    expiryText.setVisibility(View.VISIBLE);
                    if(premiumText.getVisibility() == View.VISIBLE){
                        expiryText.setVisibility(View.GONE);
                    }
                    trialText.setVisibility(View.GONE);
                }
            }
        }else if(subscriptionDate != null && trialDate == null && (this.device instanceof LocalGPSDevice) == false && StringUtils.isCurrentUser(this.device.getCreatedBy())){
            /* Show user subscription state if is creator of device */
            Date subscriptiondateFormat = subscriptionDate.toDate();
            if(subscriptionDate.isBefore(Instant.now().plus(Duration.standardDays(14)))){
                // Within 14 days, when there is no GPS state or the IMEI is not activated, the
                // premium prompt is forced visible and both date lines are hidden. Otherwise
                // trialText shows unless premiumText is already visible.
                if((this.subscription != null && this.subscription.gpsSubscriptionState == null) || !this.subscription.gpsSubscriptionState.activatedIMEIs.contains(this.device.getImei())) {
                    trialText.setText(getString(R.string.trialExpires, DateUtils.getDateFormat().format(subscriptiondateFormat)));
                    expiryText.setVisibility(View.GONE);
                    trialText.setVisibility(View.GONE);
                    premiumText.setVisibility(View.VISIBLE);
                }else{
                    trialText.setText(getString(R.string.trialExpires, DateUtils.getDateFormat().format(subscriptiondateFormat)));
                    expiryText.setVisibility(View.GONE);
                    trialText.setVisibility(View.VISIBLE);
                    if(premiumText.getVisibility() == View.VISIBLE){
                        trialText.setVisibility(View.GONE);
                    }
                }
            }else{
                // Beyond 14 days with a non-activated IMEI, only wehunt-vendor devices on a
                // non-"premium" subscription type switch to the premium prompt; other devices keep
                // their current views. An activated IMEI shows the plain expiry date and hides the
                // prompt.
                if((this.subscription != null && this.subscription.gpsSubscriptionState == null) || !this.subscription.gpsSubscriptionState.activatedIMEIs.contains(this.device.getImei())) {
                    if(this.device != null && this.device.getVendor() != null && this.device.getVendor().equals("wehunt")){
                        if(this.subscription!= null && this.subscription.activeSubscription != null && !this.subscription.activeSubscription.type.equals("premium")) {
                        expiryText.setText(getString(R.string.Expires, DateUtils.getDateFormat().format(subscriptiondateFormat)));
                        expiryText.setVisibility(View.GONE);
                        trialText.setVisibility(View.GONE);
                        premiumText.setVisibility(View.VISIBLE);
                        }
                    }
                }else{
                    expiryText.setText(getString(R.string.Expires, DateUtils.getDateFormat().format(subscriptiondateFormat)));
                    expiryText.setVisibility(View.VISIBLE);
                    trialText.setVisibility(View.GONE);
                    premiumText.setVisibility(View.GONE);
                }
            }

        } else if (subscriptionDate == null && trialDate != null && (this.device instanceof LocalGPSDevice) == false && StringUtils.isCurrentUser(this.device.getCreatedBy())) {
            /* Show device-trial state if is creator of device */
            Date trialDateFormat = trialDate.toDate();
            // Trial only: within 14 days the trial text is filled but its visibility is left as it
            // was; later dates show premiumAfterTrialExpires and hide the prompt.
            if (trialDate.isBefore(Instant.now().plus(Duration.standardDays(14)))) {
                trialText.setText(getString(R.string.trialExpires, DateUtils.getDateFormat().format(trialDateFormat)));
                expiryText.setVisibility(View.GONE);
            } else {
                expiryText.setText(getString(R.string.premiumAfterTrialExpires, DateUtils.getDateFormat().format(trialDateFormat)));
                expiryText.setVisibility(View.VISIBLE);
                trialText.setVisibility(View.GONE);
                premiumText.setVisibility(View.GONE);
            }
        } else if (subscriptionDate == null && trialDate == null && (this.device instanceof LocalGPSDevice) == false && StringUtils.isCurrentUser(this.device.getCreatedBy())) {
            // With neither date, the creator sees the no-subscription description instead of any
            // expiry.
            trialText.setText(getString(R.string.noSubscriptionDescription));
            expiryText.setVisibility(View.GONE);
        }

        removeButton = (MaterialButton) this.findViewById(R.id.remove_device_button);
        adminContainer = (ViewGroup) this.findViewById(R.id.admin_container);
        // The add-admin card opens ManageAdminsActivity with this device's id and a "class" extra
        // naming this screen.
        MaterialCardView addAdminButton = (MaterialCardView)adminContainer.findViewById(R.id.add_admin_card);
        addAdminButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(EditDeviceActivity.this, ManageAdminsActivity.class);
                intent.putExtra("entityId", device.getEntityId());
                intent.putExtra("class", "EditDeviceActivity");
                startActivity(intent);
            }
        });
        device.getActiveDeviceConfiguration();
        // Removal always goes through the confirmation dialog first.
        removeButton.setOnClickListener(v -> showRemoveDialog(device, v));
        // A fresh adapter is built on each rebuild over the same dogProfiles list.
        DogAdapter dogAdapter = new DogAdapter(this.dogProfiles, this);
        dogSpinner.setAdapter(dogAdapter);

        // Pre-selects the stored active dog by turning its id into a spinner position through the
        // adapter. With no stored id the spinner keeps its default position.
        if (device.getActiveDogProfileId() != null) {
            int position = ((DogAdapter) dogSpinner.getAdapter()).getItemAtPosition(device.getActiveDogProfileId());
            dogSpinner.setSelection(position);
        }

        // Each selection saves at once because there is no visible save action; save returns early
        // when device is null.
        dogSpinner.setOnItemSelectedListener(new android.widget.AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                save();
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Tracker devices with a brand load an image by name and log any error. Wehunt-vendor
        // devices choose a drawable from their GPSDetails. Other devices keep the layout's default
        // image.
        if(device.getBrand() != null && device.getVendor() != null && device.getVendor().equals("tracker")){
            try{
                String imageName = device.getImageNameString();
                if(imageName != null) {
                    deviceImage.setImageDrawable(ImageUtils.GetImage(this, imageName));
                }
            }catch(Exception e){
                Timber.e(Log.getStackTraceString(e));
            }
        }else if(device.getVendor() != null && device.getVendor().equals("wehunt")){
            GPSDetails details = ObjectsStore.getInstance().getObjects(device.getImei(), GPSDetails.class).stream().filter(obj -> device.getImei().equals(obj.getImei())).findFirst().orElse(null);
            if (details != null) {
                // A batch of 18 or higher with vendor "minifinder" picks wehunt_minihunter (batch
                // 18 qualifies, batch 17 does not); vendor "followit" picks followit; anything
                // else gets wehunt_classic. Without GPSDetails the image is left unchanged.
                if (details.getBatch() != null && details.getBatch() >= 18 && "minifinder".equals(details.getVendor())) {
                    deviceImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.wehunt_minihunter));
                } else if (details.getVendor() != null && details.getVendor().equals("followit")) {
                    deviceImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.followit));
                } else {
                    deviceImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.wehunt_classic));
                }
            }
        }



        // Rows are collected first so the owner can be placed ahead of the administrators, then
        // they are added in one pass.
        ArrayList<LinearLayout> layouts = new ArrayList<>();

        if(device.getAdminUserIds() != null) {

            for (String userId : device.getAdminUserIds()) {

                LinearLayout linearLayout1 = (LinearLayout) View.inflate(this, R.layout.admin_view, null);

                TextView userNameText = linearLayout1.findViewById(R.id.user_text_view);
                TextView adminLabelText = linearLayout1.findViewById(R.id.admin_label_text_view);
                ImageView userImageView = linearLayout1.findViewById(R.id.gravatar_image_view);

                User publicUserData = User.getPublicUserDataForUserId(userId);
                // Users whose public data isn't loaded yet are skipped. The PublicUserDataLoaded
                // observer reruns this method, so they can appear when that notification arrives.
                if (publicUserData == null) {
                    continue;
                }

                UserWithInformation user1 = new UserWithInformation(publicUserData);
                // Polls every 120 ms for the profile picture. After the eleventh miss the retry
                // that was just posted is removed, so polling stops after about 1.3 seconds and
                // the default image stays.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public int attempts = 0;

                    public void run()
                    {
                        if(user1.getPicture() == null ) {
                            attempts++;
                            handler.postDelayed(this, 120);
                            if (attempts > 10) {
                                handler.removeCallbacks(this);
                            }
                        }else{
                            userImageView.setImageBitmap(ImageUtils.getCircleBitmap(user1.getPicture()));
                            handler.removeCallbacks(this);
                        }
                    }
                }, 120);

                userNameText.setText(publicUserData.getFullName(this));
                // The creator gets the owner label and index 0, so the owner row comes first;
                // every other admin is appended in list order.
                if(device.getCreatedBy().equals(userId)){
                    adminLabelText.setText(R.string.owner);
                    layouts.add(0, linearLayout1);
                }else{

                    adminLabelText.setText(R.string.administrator);
                    layouts.add(linearLayout1);
                }
            }

            if (layouts.size() > 0) {
                for (LinearLayout userLayout : layouts) {
                    adminsLayout.addView(userLayout);
                }
            }
        }
    }

    /**
     * The message depends on the user's role: the creator is asked to remove the device, anyone
     * else gets the remove-admin question. Both confirm through onRemoveConfirmed.
     */
    public void showRemoveDialog(final GPSDevice device, View v) {
        AlertDialog.Builder alertdialogBuilder = new AlertDialog.Builder(this);

        String deviceInformationString = "";

        if(StringUtils.isCurrentUser(device.getCreatedBy())) {
            deviceInformationString = getString(R.string.sureToRemoveDevice);
        }else{
            deviceInformationString = getString(R.string.removeAdminQuestion);
        }
        alertdialogBuilder.setMessage(deviceInformationString).setCancelable(false)
                .setPositiveButton(R.string.remove_trap, (dialog, id) -> {
                    onRemoveConfirmed(device, dialog, id);
                }).setNegativeButton(R.string.no, (DialogInterface dialog, int id) -> {
                    onCancelClicked(dialog);
                });

        Dialog dialog = alertdialogBuilder.create();

        // A BadTokenException, thrown when the activity's window is no longer valid, is swallowed,
        // so the dialog just doesn't appear.
        try {
            dialog.show();
        } catch (WindowManager.BadTokenException e) {
        }
    }

    private void onRemoveConfirmed(GPSDevice device, DialogInterface dialog, int id) {
        // The progress dialog stays up until unregisterDevice's callback dismisses it.
        startProgressDialog(getResources().getString(R.string.plzWait), null);
        unregisterDevice(device);
    }


    /**
     * Schedules the unregister request at normal priority. When it completes, with or without an
     * error, the device's cached lastLocation preference is removed and the activity finishes; an
     * error is only logged.
     */
    private void unregisterDevice(GPSDevice device) {
        UnregisterTrackerDeviceHandler handler = new UnregisterTrackerDeviceHandler(new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
            @Override
            public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... progressValues) {
                // NOP
            }

            @Override
            public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, com.briririx.connect.errorhandling.Error error) {
                if (error != null) {
                    Timber.e(error.toString());
                    dismissProgressDialog();
                }

                // Forget last valid location
                SharedPreferences preferences = BriririxConnect.instance().getGlobalSharedPreferences();
                // Same key format that onSaveSucceeded writes to.
                preferences.edit().remove(String.format("DevicesManager_lastLocation_%s", device.getEntityId())).apply();

                // Finish
                dismissProgressDialog();
                finish();
            }
        }, device);
        NetworkRequestQueue.instance().scheduleRequestHandler(handler, NetworkRequestQueue.NetworkRequestPriority.NETWORK_REQUEST_PRIORITY_NORMAL);
    }

    private void unsubscribeImei(String imei) {
        JSONObject post = new JSONObject();
        try {
            post.put("imei", imei);
        } catch (JSONException ex) {
            ex.printStackTrace();
            UIUtils.showMessage(R.string.pleaseTryAgain, this);
            return;
        }
        startProgressDialog(getResources().getString(R.string.plzWait), getResources().getString(R.string.plzWait));
        EditDeviceActivity me = this;
        new PostJSONAsyncTask(post, (json, responseCode) -> me.onUnsubscribeFinished(json, responseCode)).execute("https://gps-server.example/truc/unsubscribe");
    }

    private void onUnsubscribeFinished(JSONObject json, Integer responseCode) {
        dismissProgressDialog();
        finish();
    }

    /**
     * Static because it needs only the dialog; cancelling leaves the device untouched.
     */
    static void onCancelClicked(DialogInterface dialog) {
        dialog.cancel();
    }

    /**
     * Reads the selected profile and maps the "empty" placeholder id to null, meaning no dog. Both
     * the active dog id and the active configuration id are then set to that value.
     */
    private void save() {
        if (device == null) {
            return;
        }

        startProgressDialog(null, getString(R.string.saving_trap));

        String dogProfileId = null;
        if (dogSpinner.getSelectedItem() != null) {
            dogProfileId = ((DogProfile) dogSpinner.getSelectedItem()).getEntityId();
            if (dogProfileId.equals("empty")) {
                dogProfileId = null;
            }
        }

        device.setActiveDogId(dogProfileId);
        device.setActiveConfigurationId(dogProfileId);

        // Devices with no vendor, or the vendor that isGarmin matches ignoring case, are handled
        // locally: the profile from dogProfiles whose id equals the device's active dog id (or
        // null if none matches) goes to setActiveDeviceConfiguration, and the progress dialog
        // closes at once. Other vendors save the entity in the background with overwrite allowed
        // and high network priority, ending in onSaveSucceeded or onSaveFailed.
        if(device.getVendor() == null || device.getVendor().equalsIgnoreCase("garmin")){

            //Let's sync with Garmin Device Configuration
            DogProfile currentProfile = this.dogProfiles.stream().filter(obj -> isActiveDog(obj)).findFirst().orElse(null);

            device.setActiveDeviceConfiguration(currentProfile);

            dismissProgressDialog();
        } else {
            EditDeviceActivity me = this;
            device.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                    (entity, updated) -> me.onSaveSucceeded(entity, updated),
                    (entity, error) -> me.onSaveFailed(entity, error));
        }
    }

    /**
     * Stores the save time in milliseconds under the device's lastLocation key; unregisterDevice
     * removes the same key.
     */
    private void onSaveSucceeded(HCEntity entity, boolean updated) {
        dismissProgressDialog();
        SharedPreferences preferences = BriririxConnect.instance().getGlobalSharedPreferences();
        preferences.edit().putLong(String.format("DevicesManager_lastLocation_%s", device.getEntityId()), DateTime.now().getMillis()).apply();
    }

    /**
     * Logs the error, then shows its localized description to the user.
     */
    private void onSaveFailed(HCEntity entity, com.briririx.connect.errorhandling.Error error) {
        dismissProgressDialog();
        Timber.e(error.toString());
        UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
    }

    private boolean isActiveDog(DogProfile dog) {
        return dog.getEntityId().equals(device.getActiveDogProfileId());
    }

    /**
     * Notification target resolved by name through NSSelector; it rebuilds the screen so admin
     * rows can pick up newly loaded public user data.
     */
    public void handleUserDataLoaded(NSNotification notification) {
        try {
            if (device != null) {
                populateDeviceDetails(device);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
