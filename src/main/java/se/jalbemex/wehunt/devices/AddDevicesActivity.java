/*
 * Lists the signed-in user's GPS devices as cards and marks each card valid or invalid according
 * to the current subscription, offering a purchase button when any card is invalid. Each resume
 * registers for the "DevicesChanged" notification, caches dog profiles, asks DevicesManager to
 * refresh, and loads the subscription. That callback, and each later notification, calls
 * refreshDeviceList. refreshDeviceList rebuilds the container by calling addDeviceCard once per
 * device with an invalid flag. addDeviceCard raises showSubscribeHint, which refreshDeviceList
 * reads after its loop, and the observer is removed in onDestroy.
 */
package se.jalbemex.wehunt.devices;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.ImageUtils;

import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONException;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.datahandling.Subscription.SubscriptionFeature;
import se.jalbemex.wehunt.devices.model.GPSDetails;
import se.jalbemex.wehunt.devices.model.GPSDevice;

import timber.log.Timber;

import AccessChecks.StringUtils;

public class AddDevicesActivity extends AbstractWeHuntActivity {
    
    /**
     * Help-and-support action item, captured in onCreateOptionsMenu so that onPrepareOptionsMenu
     * can hide it.
     */
    public MenuItem menuItem;
    public ImageView emptyImage;
    public ViewGroup deviceContainer;

    /**
     * Holds what cacheObjects returned in onResume; addDeviceCard resolves dog names only when
     * this is true, otherwise the dog label keeps its layout text.
     */
    public boolean dogProfilesCached = false;
    public MaterialButton subscribeButton;
    public TextView subscribeText;
    /**
     * Set by addDeviceCard whenever a card is invalid and read at the end of refreshDeviceList to
     * reveal the subscribe text and button.
     */
    public boolean showSubscribeHint = false;

    /**
     * Invoked by name through the NSSelector registered in onResume, so the method name and its
     * single NSNotification parameter must keep matching that selector.
     */
    public void devicesChanged(NSNotification notification) {
        // Refresh current subscription so we show the correct state in the device list:
        SubscriptionManager.instance().getCurrentSubscription(new SubscriptionManager.SubscriptionCallback() {
            @Override
            public void onSubscriptionLoaded(Subscription subscription) {
                refreshDeviceList(subscription);
            }
        });
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_devices_activity);
    
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    
        MaterialButton addDeviceButton = findViewById(R.id.addDeviceButton);
        emptyImage = findViewById(R.id.emptyImage);
        deviceContainer = findViewById(R.id.deviceContainer);
        subscribeText = findViewById(R.id.subscripeText);
        subscribeButton = findViewById(R.id.subscribeButton);
        subscribeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SubscriptionManager.instance().launchPurchaseSubscriptionActivity(AddDevicesActivity.this);
            }
        });

        // Adding a device happens in SelectDeviceToAddActivity; this list is rebuilt when the
        // activity resumes again.
        addDeviceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent addDeviceIntent = new Intent(AddDevicesActivity.this, SelectDeviceToAddActivity.class);
                AddDevicesActivity.this.startActivity(addDeviceIntent);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.actionbar_list_devices, menu);
        menuItem = menu.findItem(R.id.actionbar_devices_helpandsupport);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops notification delivery to this instance, which the center has held as an observer
        // since onResume.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up navigation finishes with RESULT_CANCELED; every item, handled or not, is reported as
        // consumed by returning true.
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Hides the help-and-support item each time the menu is prepared; menuItem is assigned in
        // onCreateOptionsMenu, which Android runs before this.
        menuItem.setVisible(false);
        return super.onPrepareOptionsMenu(menu); 
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registers devicesChanged under the name "DevicesChanged" with a null object filter, so a
        // post from any sender triggers it.
        NSNotificationCenter.defaultCenter().addObserver(this, 
            new NSSelector("devicesChanged", new Class[] { NSNotification.class }),
            "DevicesChanged", null);

        // Caches the user's dog profiles with background execution allowed and high network
        // priority; on any exception the failure is only logged and dogProfilesCached keeps its
        // previous value.
        try {
            dogProfilesCached = ObjectsStore.getInstance().cacheObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), 
                DogProfile.class, EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                    HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY));
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }

        setTitle(R.string.address_book_connected_devices);

        // Refresh the devices state and data:
        DevicesManager.instance().refreshStateAndData();

        // Get current subscription information
        SubscriptionManager.instance().getCurrentSubscription(new SubscriptionManager.SubscriptionCallback() {
            @Override
            public void onSubscriptionLoaded(Subscription subscription) {
                refreshDeviceList(subscription);
            }
        });

    }

    /**
     * Inflates one devices_view_cell, fills in its brand, the tail of the IMEI, the icon and the
     * dog label, then appends it to deviceContainer. An invalid card shows the warning image and
     * raises showSubscribeHint, and tapping the card opens EditDeviceActivity for this device.
     */
    public final void addDeviceCard(GPSDevice device, boolean invalid) {
        if (invalid) {
            showSubscribeHint = true;  // Show subscribe hint if there are invalid devices
        }

        View card = getLayoutInflater().inflate(R.layout.devices_view_cell, deviceContainer, false);
        // A generated id gives each inflated card its own id within the container.
        card.setId(View.generateViewId());

        MaterialCardView cardView = card.findViewById(R.id.cardView);
        cardView.setOnClickListener((v) -> openDeviceEditor(device, v));
        TextView deviceBrand = card.findViewById(R.id.deviceBrand);
        TextView deviceIMEI = card.findViewById(R.id.deviceIMEI);
        ImageView cardImage = card.findViewById(R.id.cardImage);
        ImageView invalidImage = card.findViewById(R.id.invalidImage);
        if (invalid) {
            invalidImage.setVisibility(View.VISIBLE);
        } else {
            invalidImage.setVisibility(View.GONE);
        }
        TextView deviceDog = card.findViewById(R.id.deviceDog);

        // Maps known vendor codes to display labels: "garmin" gives "Garmin", an unlisted code
        // gives "Device" and a null vendor gives null. The brand wins when present, so a device
        // with a null brand and vendor "wehunt" shows "WeHunt".
        String vendor = device.getVendor() != null ? 
            switch (device.getVendor()) {
                case "tracker" -> "Tracker";
                case "garmin"  -> "Garmin";
                case "wehunt"  -> "WeHunt";
                default  -> "Device";
            }
             : null;
        deviceBrand.setText(device.getBrand() != null ? device.getBrand() : vendor);

        // Shows only the last four IMEI characters, so "123456789012345" becomes "2345". IMEIs of
        // four or fewer characters are shown whole, and a null IMEI shows as empty text.
        String imei = device.getImei() != null ? device.getImei() : "";
        if(imei.length() > 4){
            deviceIMEI.setText(imei.substring(imei.length() - 4)); 
        } else {
            deviceIMEI.setText(imei);
        }

        // Tracker icons need both a brand and the vendor "tracker", and the resource comes from
        // the device itself. Any failure is logged and leaves the layout's default image in place.
        if(device.getBrand() != null && device.getVendor() != null &&
            "tracker".equals(device.getVendor())) {
            Bitmap bitmap = null;
            try {
                int id = device.getIconId(this);
                bitmap = BitmapFactory.decodeResource(getResources(), id);
                bitmap = ImageUtils.getCircleBitmap(bitmap);
                
            } catch (Exception e) {
                Timber.e(Log.getStackTraceString(e));
            }
            if (bitmap != null) cardImage.setImageBitmap(ImageUtils.getCircleBitmap(bitmap));

        } else if(device.getVendor() != null && device.getVendor().equals("wehunt")) {
            // WeHunt icons depend on the stored GPSDetails. The store is queried by IMEI and the
            // first entry with a matching IMEI is used, or null if there is none or the lookup
            // throws.
            GPSDetails details = null;
            try {
                details = ObjectsStore.getInstance().getObjects(device.getImei(), GPSDetails.class).stream()
                    .filter(det -> device.getImei().equals(det.getImei()))
                    .findFirst().orElse(null);
            } catch(Exception e) {
                Timber.e(Log.getStackTraceString(e));
            }
            try {
                int wehuntGPSIcon;
                // A minifinder with batch 18 or higher gets wehunt_gps_2 and followit gets
                // wehunt_gps_plus. Everything else gets wehunt_gps, including a minifinder of
                // batch 17 or missing details. Names are resolved to ids at runtime with
                // getIdentifier.
                if (details != null && details.getVendor().equals("minifinder") && details.getBatch() >= 18) {
                    wehuntGPSIcon = this.getResources().getIdentifier("wehunt_gps_2", "drawable", this.getPackageName());
                } else if (details != null && details.getVendor().equals("followit")) {
                    wehuntGPSIcon = this.getResources().getIdentifier("wehunt_gps_plus", "drawable", this.getPackageName());
                } else {
                    wehuntGPSIcon = this.getResources().getIdentifier("wehunt_gps", "drawable", this.getPackageName());
                }
                Bitmap bitmap = null;
                try {
                    bitmap = BitmapFactory.decodeResource(getResources(), wehuntGPSIcon);
                    bitmap = ImageUtils.getCircleBitmap(bitmap);
                
                } catch (Exception e) {
                    Timber.e(Log.getStackTraceString(e));
                }
                if (bitmap != null) cardImage.setImageBitmap(ImageUtils.getCircleBitmap(bitmap));

            } catch (Exception e) {
                Timber.e(Log.getStackTraceString(e));
            }
        }
        // With no active profile id the label shows no_dog. Otherwise, only when profiles are
        // cached, a matching cached profile shows its name, the id "empty" shows no_dog and any
        // other id shows unknown; without the cache the label keeps its layout text.
        if(device.getActiveDogProfileId() != null) {
            if (dogProfilesCached) {
                DogProfile dog = ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(),
                        DogProfile.class).stream()
                        .filter(det -> det.getEntityId().equals(device.getActiveDogProfileId()))
                        .findFirst().orElse(null);
                if (dog != null) {
                    deviceDog.setText(dog.getName());
                } else if (device.getActiveDogProfileId().equals("empty")) {
                    deviceDog.setText(getString(R.string.no_dog));
                } else {
                    deviceDog.setText(getString(R.string.unknown));
                }
            }
        } else deviceDog.setText(getString(R.string.no_dog));

        deviceContainer.addView(card);
    }

    /**
     * Passes the device's entity id to EditDeviceActivity under the "entityId" extra.
     */
    public final void openDeviceEditor(GPSDevice device, View v) {
        Intent i = new Intent(this, EditDeviceActivity.class);
        i.putExtra("entityId", device.getEntityId());
        startActivity(i); 
    }

    /**
     * Rebuilds the whole card list from DevicesManager's current devices, deciding for each device
     * whether its card is invalid under the given subscription. A null subscription marks every
     * card invalid, and an empty or null device list shows emptyImage instead.
     */
    public final void refreshDeviceList(Subscription subscription) {
        List<GPSDevice> devices = DevicesManager.instance().getDevices();
        // Clearing first keeps repeated refreshes from stacking duplicate cards.
        deviceContainer.removeAllViews();
        if (devices != null && devices.size() > 0) {
            emptyImage.setVisibility(View.GONE);
        
            // Premium means the new-style active subscription type starts with "premium" or "gps",
            // so a type such as "gps_basic" counts; any missing level along the chain makes this
            // false.
            boolean wehuntPremium = (subscription != null &&
                subscription.getNewSubscription() != null  &&
                subscription.getNewSubscription().activeSubscription != null && 
                (subscription.getNewSubscription().activeSubscription.type.startsWith("premium") ||
                 subscription.getNewSubscription().activeSubscription.type.startsWith("gps")));
            
            for (GPSDevice device : devices) {
                // First gate: with no subscription, an expired one, or one that is neither premium
                // nor in GPS trial, every device is invalid, whatever its vendor.
                if(subscription == null || 
                        subscription.getSubscriptionExpires().before(new Date()) ||
                        (!wehuntPremium && !subscription.hasGPSTrial())) {
                    // Invalid if no subscription or expired or neither premium nor GPS trial
                    addDeviceCard(device, true);
                } else if (subscription.getNewSubscription() != null && 
                    subscription.getNewSubscription().gpsSubscriptionState != null && 
                    subscription.getNewSubscription().gpsSubscriptionState.activatedIMEIs != null) {
                    // For activated IMEIs, WeHunt and Tracker devices are valid when the
                    // gpsControl feature is present. Activated devices with no creator are valid
                    // only during a GPS trial, and other activated devices are valid.
                    if (subscription.getNewSubscription().gpsSubscriptionState.activatedIMEIs.contains(device.getImei())) {
                        if (device.getVendor() != null && device.getVendor().equals("wehunt") &&
                            SubscriptionManager.instance().hasFeature(SubscriptionFeature.gpsControl)) {
                            addDeviceCard(device, false); // WeHunt always valid if gpsControl
                        } else if (device.getVendor() != null && device.getVendor().equals("tracker") &&
                            SubscriptionManager.instance().hasFeature(SubscriptionFeature.gpsControl)) {
                            addDeviceCard(device, false); // Tracker always valid if gpsControl
                        } else if (StringUtils.isEmpty(device.getCreatedBy())) {
                            if(subscription.hasGPSTrial()) {
                                addDeviceCard(device, false); // All devices are valid if GPS trial is valid
                            } else {
                                addDeviceCard(device, true);
                            }
                        } else {
                            addDeviceCard(device, false); // All activated devices are valid for GPS subscription
                        }
                    } else {
                        // For IMEIs that are not activated, Garmin in any letter case is valid.
                        // Creator-less devices need the GPS trial, and devices with a creator are
                        // valid.
                        if (device.getVendor() != null && device.getVendor().equalsIgnoreCase("garmin")) {
                            addDeviceCard(device, false); // Garmin always valid
                        } else if (StringUtils.isEmpty(device.getCreatedBy())) {
                            if(subscription.hasGPSTrial()) {
                                addDeviceCard(device, false); // All devices are valid if GPS trial is valid
                            } else {
                                addDeviceCard(device, true);
                            }
                        } else {
                            addDeviceCard(device, false);
                        }
                    }
                } else { // No GPS subscription state, fall back to subscription features:
                    // Without activated-IMEI data, validity follows features: Garmin needs
                    // garminRealTimePositions and WeHunt or Tracker need
                    // wehuntGPSRealTimePositions. Any other vendor is invalid.
                    if (device.getVendor() != null && 
                        device.getVendor().equalsIgnoreCase("garmin") &&
                        SubscriptionManager.instance().hasFeature(SubscriptionFeature.garminRealTimePositions)) {
                        addDeviceCard(device, false); // Garmin valid with real time positions feature
                    } else if (device.getVendor() != null && 
                            (device.getVendor().equals("wehunt") || device.getVendor().equals("tracker")) &&
                            SubscriptionManager.instance().hasFeature(SubscriptionFeature.wehuntGPSRealTimePositions)) {
                        try {
                            // Valid only when someone else created the device and the current user
                            // is among its admins, so the user's own devices are marked invalid.
                            // If reading the admin list throws JSONException, the error is logged
                            // and no card is added for that device.
                            if (!device.getCreatedBy().equals(SecurityManager.defaultSecurityManager().getUser().getEntityId()) &&
                                    device.getAdminUserIds().contains(SecurityManager.defaultSecurityManager().getUser().getEntityId())) {
                                addDeviceCard(device, false);
                            } else
                                addDeviceCard(device, true);
                        } catch (JSONException e) {
                            Timber.e(Log.getStackTraceString(e));
                        }
                    } else {
                        addDeviceCard(device, true);
                    }
                }
            }
        } else
            emptyImage.setVisibility(View.VISIBLE);

        // Revealed when any card was marked invalid. The default text stays when an active
        // subscription has no type or a type starting with "gps"; otherwise it is replaced with
        // the activate-or-update text.
        if(showSubscribeHint) {
            subscribeText.setVisibility(View.VISIBLE);
            subscribeButton.setVisibility(View.VISIBLE);
            if (SubscriptionManager.instance().hasActiveSubscription() && 
                    (SubscriptionManager.instance().getCurrentSubscriptionType() == null || 
                    SubscriptionManager.instance().getCurrentSubscriptionType().startsWith("gps"))) {
                // Keep the default text
            } else {
                subscribeText.setText(getString(R.string.subscription_activate_update_text));
            }
        }
    }

}
