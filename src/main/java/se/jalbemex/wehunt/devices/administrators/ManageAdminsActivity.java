/*
 * Shows, for the signed-in user, each dog profile with its handlers and each GPS device with its
 * administrators, in two collapsible sections. The owner can remove people from either list or
 * open a screen to add them. onCreate caches the user's dog profiles and registers the result
 * launcher, and onResume subscribes to store, user-data and device notifications. Every path that
 * changes data funnels into loadViews, which clears both containers and rebuilds them from
 * ObjectsStore and DevicesManager. Saves go through saveWithOptions, whose success callback
 * rebuilds the views and whose failure callback shows the localized error.
 */
package se.jalbemex.wehunt.devices.administrators;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.transition.Fade;
import android.transition.Transition;
import android.transition.TransitionManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestOptions;
import com.google.android.material.button.MaterialButton;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.errorhandling.Error;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCEntity;
import com.briririx.lmmap.CurrentUserIds;
import com.briririx.utils.ImageUtils;
import com.briririx.utils.UIUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONException;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDetails;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.users.UserWithInformation;

import timber.log.Timber;

/**
 * Activity state lives in public fields so the anonymous listeners and static helpers below can
 * reach it; the containers are looked up in onCreate and must exist before any rebuild runs.
 */
public class ManageAdminsActivity extends AbstractWeHuntActivity {
    public LinearLayout handlersContainer;
    public ViewGroup devicesContainer;
    /**
     * Gate for loadViews: until a cacheObjects call returns true, rebuilding is skipped and both
     * sections stay empty.
     */
    public boolean objectsCached = false;
    /**
     * Replaced with a fresh list on every loadViews call, so it always reflects the last rebuild
     * rather than accumulating.
     */
    public ArrayList<DogProfile> dogProfiles = new ArrayList<>();
    /**
     * Shared by every "add" button; a RESULT_OK coming back through it triggers a rebuild in
     * onAddResult.
     */
    public ActivityResultLauncher<Intent> activityLauncher;
    /**
     * Set in onCreateOptionsMenu and read in onPrepareOptionsMenu, which the framework calls
     * afterwards.
     */
    public MenuItem menuItem;
    /**
     * Arrow icons reflect section state: right arrow means collapsed, down arrow means expanded.
     */
    public ImageView handlersToggle;
    public ImageView devicesToggle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_manage_admins);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Caching is only attempted with a signed-in user; otherwise objectsCached stays false and
        // handleObjectsStoreUpdated is the only later path that can set it.
        if (SecurityManager.defaultSecurityManager().getUser() != null) {
            objectsCached = ObjectsStore.getInstance().cacheObjects(CurrentUserIds.currentUserEntityId(), DogProfile.class, EnumSet.of(
                    HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                    HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY));
        }
        devicesContainer = findViewById(R.id.devicesContainer);
        handlersContainer = findViewById(R.id.handlersContainer);
        // The launcher is registered here because registerForActivityResult has to be called
        // before the activity reaches the started state; registering it later, for example in
        // onResume, would throw.
        activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::onAddResult);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_add, menu);
        // Kept so onPrepareOptionsMenu can hide the add item; this screen adds people through the
        // per-item buttons instead.
        menuItem = menu.findItem(R.id.menu_item_add);
        return true;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Drops every subscription made in onResume so the notification center no longer calls
        // into this destroyed activity.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // Up navigation finishes with RESULT_CANCELED; every item returns true, so the selection
        // is treated as handled whatever its id.
        int id = item.getItemId();
        if (id == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        }
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs on every menu preparation, so the add item is always hidden even though the menu
        // inflates it.
        menuItem.setVisible(false);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public void onResume() {
        super.onResume();
        setTitle(R.string.manage_administrators);
        // Subscriptions are by method name through NSSelector, so handleUserDataLoaded,
        // handleObjectsStoreUpdated and deviceConfiguratonsChanged must stay public with one
        // NSNotification parameter; renaming any of them silently stops its updates.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserDataLoaded", new Class[]{NSNotification.class}), "PublicUserDataLoaded", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleObjectsStoreUpdated", new Class[]{NSNotification.class}), "objectsStoreUpdatedNotification", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("deviceConfiguratonsChanged", new Class[]{NSNotification.class}), "DeviceConfigurationsChanged", null);
        handlersToggle = findViewById(R.id.handlersToggle);
        handlersToggle.setOnClickListener(this::toggleHandlers);
        devicesToggle = findViewById(R.id.devicesToggle);
        devicesToggle.setOnClickListener(this::toggleDevices);
        // Views are built here only when the caller passed an "entityId" extra; the id itself is
        // not used further in this method.
        String entityId = getIntent().getStringExtra("entityId");
        // The "class" extra picks which section opens: "EditDeviceActivity" expands devices and
        // collapses handlers, any other value expands handlers and collapses devices.
        boolean showDevices = getIntent().getStringExtra("class").equals("EditDeviceActivity");
        if (entityId != null) {
            try {
                // Rebuild happens before the visibility changes so the collapsed container already
                // holds its rows when the user expands it.
                loadViews();
                if (showDevices) {
                    handlersContainer.setVisibility(View.GONE);
                    handlersToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_keyboard_arrow_right_24));
                    devicesToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_down_24));
                } else {
                    devicesContainer.setVisibility(View.GONE);
                    devicesToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_keyboard_arrow_right_24));
                    handlersToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_down_24));
                }
            } catch (Exception e) {
                // Failures while building are only logged, leaving whatever the containers held
                // before.
                Timber.e(Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Click handler for the handler-section arrow; it flips the container between VISIBLE and GONE
     * with a 600 ms fade and swaps the arrow icon to match.
     */
    public final void toggleHandlers(View view) {
        // Collapse the manage dogs container if expanded
        // Reverse logic because we are dealing with the state before user pressed
        if (handlersContainer.getVisibility() == View.VISIBLE) {
            Transition transition = new Fade();
            transition.setDuration(600);
            transition.addTarget(handlersContainer);
            // beginDelayedTransition must be called before the visibility change so the fade
            // captures the before and after states; calling it afterwards would make the change
            // instant.
            TransitionManager.beginDelayedTransition((ViewGroup) handlersContainer.getParent(), transition);
            handlersContainer.setVisibility(View.GONE);
            handlersToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_keyboard_arrow_right_24));
        } else {
            // Expand the manage dogs container
            Transition transition = new Fade();
            transition.setDuration(600);
            transition.addTarget(handlersContainer);
            TransitionManager.beginDelayedTransition((ViewGroup) handlersContainer.getParent(), transition);
            // The container is forced to GONE and then set to VISIBLE inside the same pending
            // transition, so the transition records the final change as appearing.
            handlersContainer.setVisibility(View.GONE);
            handlersContainer.setVisibility(View.VISIBLE);
            handlersToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_down_24));
        }
    }

    /**
     * Same expand and collapse logic as toggleHandlers, applied to the device container and its
     * arrow.
     */
    public final void toggleDevices(View view) {
        // Collapse the devices container if expanded
        // Reverse logic because we are dealing with the state before user pressed
        if (devicesContainer.getVisibility() == View.VISIBLE) {
            Transition transition = new Fade();
            transition.setDuration(600);
            transition.addTarget(devicesContainer);
            TransitionManager.beginDelayedTransition((ViewGroup) devicesContainer.getParent(), transition);
            devicesContainer.setVisibility(View.GONE);
            devicesToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_baseline_keyboard_arrow_right_24));
        } else {
            // Expand the devices container
            Transition transition = new Fade();
            transition.setDuration(600);
            transition.addTarget(devicesContainer);
            TransitionManager.beginDelayedTransition((ViewGroup) devicesContainer.getParent(), transition);
            devicesContainer.setVisibility(View.VISIBLE);
            devicesToggle.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_keyboard_arrow_down_24));
        }
    }

    /**
     * Receives results from AddHandlerActivity and AddAdministratorActivity; only RESULT_OK
     * rebuilds the lists, and a cancel leaves the screen untouched.
     */
    public final void onAddResult(ActivityResult result) {
        if (result.getResultCode() == Activity.RESULT_OK) {
            try {
                loadViews();
            } catch (JSONException e) {
                e.printStackTrace();
            } catch (Exception e) {
                Timber.e(Log.getStackTraceString(e));
            }
        } else if (result.getResultCode() == Activity.RESULT_CANCELED) {
            // Nothing to do when the user cancelled
        }
    }

    /**
     * Notification target for "DeviceConfigurationsChanged"; it rebuilds both sections so device
     * administrator lists follow configuration changes.
     */
    public void deviceConfiguratonsChanged(NSNotification notification) {
        try {
            loadViews();
        } catch (JSONException e) {
            Timber.e(Log.getStackTraceString(e));
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Success callback for dog profile saves; the succeeded flag is not inspected, so any callback
     * rebuilds the lists, and the progress dialog is closed on both the normal and the exception
     * path.
     */
    public final void onSaveSucceeded(HCEntity entity, boolean succeeded) {
        try {
            loadViews();
            dismissProgressDialog();
        } catch (Exception e) {
            dismissProgressDialog();
            Timber.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Failure callback shared by dog profile saves; it closes the dialog, logs the error and shows
     * its localized description to the user.
     */
    public final void onSaveFailed(HCEntity entity, Error error) {
        dismissProgressDialog();
        // Show error message
        Timber.e(error.toString());
        UIUtils.showMessage(error.getLocalizedErrorDescription(this), this);
    }

    /**
     * Acts only when the store notification concerns the signed-in user's entity id; it re-caches
     * dog profiles, which can turn objectsCached true, and then rebuilds.
     */
    public void handleObjectsStoreUpdated(NSNotification notification) {
        if (SecurityManager.defaultSecurityManager().getUser() != null && ObjectsStore.getInstance().getObjectsStoreNotificationFor(notification, SecurityManager.defaultSecurityManager().getUser().getEntityId()) != null) {
            try {
                objectsCached = ObjectsStore.getInstance().cacheObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class, EnumSet.of(
                        HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                        HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY));
                loadViews();
            } catch (JSONException e) {
                Timber.e(Log.getStackTraceString(e));
            } catch (Exception e) {
                Timber.e(Log.getStackTraceString(e));
            }
        }
    }

    /**
     * Notification target for "PublicUserDataLoaded"; rebuilding lets rows skipped earlier because
     * User.getPublicUserDataForUserId returned null appear once that data arrives.
     */
    public void handleUserDataLoaded(NSNotification notification) {
        try {
            loadViews();
        } catch (JSONException e) {
            Timber.e(Log.getStackTraceString(e));
        } catch (Exception e) {
            Timber.e(Log.getStackTraceString(e));
        }
    }

    /**
     * Removes one handler from a dog profile and saves it; the result arrives through
     * onSaveSucceeded or onSaveFailed, which also close the progress dialog opened here.
     */
    public final void removeHandler(DogProfile dogProfile, String userId, View v) {
        try {
            startProgressDialog(getString(R.string.saving), null);
            ArrayList<String> handlerUserIds = dogProfile.getHandlerUserIds();
            // ArrayList.remove(Object) drops only the first matching id; if the id is absent the
            // list is saved unchanged.
            handlerUserIds.remove(userId);
            dogProfile.setHandlerUserIds(handlerUserIds);
            dogProfile.saveWithOptions(EnumSet.of(
                    HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                    HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                    this::onSaveSucceeded,
                    this::onSaveFailed);
        } catch (Exception e) {
            // An exception before the save starts just closes the dialog, with nothing logged or
            // shown.
            dismissProgressDialog();
        }
    }

    /**
     * Lets code that cannot declare checked exceptions, such as the device save lambda, call
     * loadViews; any Throwable, checked or not, is rethrown unchanged through sneakyThrow.
     */
    public static void reloadViews(ManageAdminsActivity manageAdminsActivity) {
        try {
            manageAdminsActivity.loadViews();
        } catch (Throwable t) {
            throw sneakyThrow(t);
        }
    }

    /**
     * Static accessor used by the anonymous click listeners to reach the shared launcher.
     */
    public static ActivityResultLauncher<Intent> getActivityLauncher(ManageAdminsActivity manageAdminsActivity) {
        return manageAdminsActivity.activityLauncher;
    }

    // Rethrows a checked exception without wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast to T is erased at runtime, so the original exception object propagates without
        // being wrapped; the RuntimeException return type lets callers write "throw
        // sneakyThrow(t)" so the compiler treats that path as ending.
        throw (T) thrown;
    }

    /**
     * Appends one dog profile block to handlersContainer: a header with picture and name, one row
     * per handler with the owner first, then an add button that only the creator of the profile
     * can use.
     */
    private void addDogProfileView(DogProfile dogProfile) throws JSONException {
        // True when the signed-in user created this profile; it decides both whether the add
        // button is enabled and whether remove icons appear on the other handlers.
        boolean isOwner = AccessUtils.Access.isCurrentUser(dogProfile.getCreatedBy());
        // These are the container's own layout params, mutated at the end of this method and set
        // back on the container.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) handlersContainer.getLayoutParams();
        View view = getLayoutInflater().inflate(R.layout.listitem_dogprofiles, handlersContainer, false);
        View addButton = getLayoutInflater().inflate(R.layout.add_button, handlersContainer, false);
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) addButton.getLayoutParams();
        // On click listener for "Add Button"
        MaterialButton b = addButton.findViewById(R.id.addButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManageAdminsActivity.this, AddHandlerActivity.class);
                // The profile's entity id tells AddHandlerActivity which profile to extend; its
                // RESULT_OK comes back through onAddResult.
                intent.putExtra("entityId", dogProfile.getEntityId());
                getActivityLauncher(ManageAdminsActivity.this).launch(intent);
            }
        });
        if (isOwner) {
            b.setEnabled(true);
        } else {
            b.setEnabled(false);
        }
        view.setId(View.generateViewId());
        TextView deviceBrand = view.findViewById(R.id.dog_profile_brand);
        ImageView deviceImage = view.findViewById(R.id.deviceImage);
        // Image lookup order: decode the local picture file and square it; if the file exists but
        // cannot be decoded, download the image data and decode getImageFile in the callback. No
        // file or no picture leaves the layout's default image.
        if (null != dogProfile.getPicture()) {
            File imgFile = dogProfile.getPicture().getImageFile(getApplicationContext(), null);
            if (null != imgFile) {
                Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
                if (myBitmap != null) {
                    Bitmap squareBitmap = ImageUtils.squareImage(myBitmap);
                    if (squareBitmap != null) {
                        RequestOptions options = new RequestOptions();
                        options.centerCrop();
                        Glide.with(this)
                                .load(squareBitmap)
                                .apply(options)
                                .into(deviceImage);
                    }
                } else {
                    // The callback decodes the file without checking the error argument; a null
                    // bitmap simply leaves the image unchanged.
                    dogProfile.loadImageData(ManageAdminsActivity.this, new NetworkRequestHandler.NetworkRequestHandlerDelegate() {
                        @Override
                        public void doOnExecutionFinished(NetworkRequestHandler networkRequestHandler, Error error) {
                            Bitmap bitmap = BitmapFactory.decodeFile(dogProfile.getImageFile().getAbsolutePath());
                            if (null != bitmap) {
                                RequestOptions options = new RequestOptions();
                                options.centerCrop();
                                Glide.with(ManageAdminsActivity.this)
                                        .load(bitmap)
                                        .apply(options)
                                        .into(deviceImage);
                            }
                        }

                        @Override
                        public void doOnProgressUpdate(NetworkRequestHandler networkRequestHandler, Float... floats) {

                        }
                    });
                }
            }
        }
        deviceBrand.setText(dogProfile.getName());
        handlersContainer.addView(view);
        // The owner of the dog profile (getCreatedBy()) goes first, the other handlers follow.
        ArrayList<ConstraintLayout> orderedUsersList = new ArrayList<>();
        // A null handler list still produces the header and add button, but no user rows.
        if (dogProfile.getHandlerUserIds() != null) {
            for (final String userId: dogProfile.getHandlerUserIds()) {
                ConstraintLayout row = (ConstraintLayout) ConstraintLayout.inflate(this, R.layout.listitem_handlers_management_with_text, null);
                TextView name = row.findViewById(R.id.admin_name);
                TextView userIsYou = row.findViewById(R.id.admin_youtext);
                ImageView imageView = row.findViewById(R.id.deviceImage);
                ImageView remove = row.findViewById(R.id.deleteAdmin);
                User user = User.getPublicUserDataForUserId(userId);
                // Users without loaded public data are skipped; the PublicUserDataLoaded
                // notification later triggers a rebuild that can include them.
                if (null == user) {
                    continue;
                }
                final UserWithInformation u = new UserWithInformation(user);
                final Handler handler = new Handler();
                // Polls for the avatar every 120 ms. With no picture, each run bumps attempts and
                // reschedules; on the seventh failed run attempts reaches 7, and the post just
                // made is cancelled, so polling stops after about 840 ms. Once a picture exists it
                // is drawn as a circle and the poll ends.
                handler.postDelayed(new Runnable() {
                    private int attempts = 0;

                    // Retries loading the avatar a few times until the picture is available
                    @Override
                    public void run() {
                        if (u.getPicture() == null) {
                            attempts++;
                            handler.postDelayed(this, 120);
                            if (attempts > 6) {
                                handler.removeCallbacks(this);
                            }
                        } else {
                            imageView.setImageBitmap(ImageUtils.getCircleBitmap(u.getPicture()));
                            handler.removeCallbacks(this);
                        }
                    }
                }, 120 /* 0.12 second */);
                name.setText(user.getFullName(ManageAdminsActivity.this));  // Populate name field
                // Set some special text below owner of the dog profile (or tracker)
                if (dogProfile.getCreatedBy().equals(userId)) {
                    userIsYou.setText(R.string.owner);
                    userIsYou.setVisibility(View.VISIBLE);
                    remove.setVisibility(View.GONE);
                    orderedUsersList.add(0, row);
                } else {
                    userIsYou.setVisibility(View.GONE);
                    if (isOwner) {
                        remove.setVisibility(View.VISIBLE);
                    } else {
                        remove.setVisibility(View.GONE);
                    }
                    // Attach the rest of users to our ordered list
                    orderedUsersList.add(row);
                }
                // The listener is attached even when the icon is hidden; it only fires if the
                // current user is the owner and the icon is visible.
                remove.setOnClickListener(v -> removeHandler(dogProfile, userId, v));
            }
            // Add all user rows in our ordered list to the container/parent
            if (orderedUsersList.size() > 0) {
                for (ConstraintLayout row : orderedUsersList) {
                    handlersContainer.addView(row);
                }
            }
        }
        // Add "AddButton"
        params2.setMargins(0, 0, 0, 50);
        addButton.setLayoutParams(params2);
        handlersContainer.addView(addButton);
        params.setMargins(0, 50, 0, 0);
        handlersContainer.setLayoutParams(params);
    }

    /**
     * Device counterpart of addDogProfileView: header with image, brand and IMEI tail,
     * administrator rows with the owner first, then an "add administrator" button enabled only for
     * the device creator.
     */
    public final void addDeviceView(GPSDevice device) throws JSONException {
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) devicesContainer.getLayoutParams();
        View view = getLayoutInflater().inflate(R.layout.listitem_devices, devicesContainer, false);
        View addButton = getLayoutInflater().inflate(R.layout.add_button, devicesContainer, false);
        LinearLayout.LayoutParams params2 = (LinearLayout.LayoutParams) addButton.getLayoutParams();
        // On click listener for "Add Button"
        MaterialButton b = addButton.findViewById(R.id.addButton);
        b.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(ManageAdminsActivity.this, AddAdministratorActivity.class);
                // The device's entity id goes to AddAdministratorActivity; a RESULT_OK result
                // rebuilds this screen through onAddResult.
                intent.putExtra("entityId", device.getEntityId());
                getActivityLauncher(ManageAdminsActivity.this).launch(intent);
            }
        });
        view.setId(View.generateViewId());
        TextView deviceBrand = view.findViewById(R.id.deviceBrand);
        ImageView deviceImage = view.findViewById(R.id.deviceImage);
        TextView deviceImei = view.findViewById(R.id.deviceImei);
        // Image choice: with a brand, the placeholder named by getImageNameString is drawn;
        // without a brand and with vendor "wehunt", the picture depends on the device's
        // GPSDetails; other vendors and a null vendor keep the layout's default.
        if (device.getVendor() != null) {
            if (device.getBrand() != null) {
                String imagePlaceholderName = device.getImageNameString();
                if (null != imagePlaceholderName) {
                    Bitmap myBitmap = ImageUtils.drawableToBitmap(ImageUtils.GetImage(this, imagePlaceholderName));
                    if (myBitmap != null) {
                        RequestOptions options = new RequestOptions();
                        options.centerInside();
                        Glide.with(this)
                                .load(myBitmap)
                                .apply(options)
                                .into(deviceImage);
                    }
                }
            } else {
                if (device.getVendor().equals("wehunt")) {
                    // Details are fetched under the IMEI key and filtered again by exact IMEI; the
                    // first match wins, and with no match no image is set.
                    GPSDetails gpsDetails = ObjectsStore.getInstance().getObjects(device.getImei(), GPSDetails.class).stream().filter(details -> device.getImei().equals(details.getImei())).findFirst().orElse(null);
                    if (gpsDetails != null) {
                        // The null check runs before the comparison so a missing batch never gets
                        // unboxed. Example: a "minifinder" unit with batch 18 gets the summer
                        // image, while batch 17 falls through to the final strap image unless its
                        // vendor is "followit".
                        if (gpsDetails.getBatch() != null && gpsDetails.getBatch() >= 18 && "minifinder".equals(gpsDetails.getVendor())) {
                            deviceImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_gps_wehunt_minifinder_summer24_50x50));
                        } else if ("followit".equals(gpsDetails.getVendor())) {
                            deviceImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_gps_wehunt_followit_50x50));
                        } else {
                            deviceImage.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.ic_gps_wehunt_wstrap_50x50));
                        }
                    }
                }
            }
        }
        boolean isOwner = AccessUtils.Access.isCurrentUser(device.getCreatedBy());
        String vendorText = null;
        if (device.getVendor() != null) {
            // Maps known vendor keys to display names, with any other vendor shown as "Device"; a
            // null vendor leaves vendorText null.
            switch (device.getVendor()) {
                case "wehunt":
                    vendorText = "WeHunt";
                    break;
                case "garmin":
                    vendorText = "Garmin";
                    break;
                case "tracker":
                    vendorText = "Tracker";
                    break;
                default:
                    vendorText = "Device";
                    break;
            }
        }

        // The brand wins over the vendor name; with neither, the label receives null.
        deviceBrand.setText((device.getBrand() != null) ? device.getBrand() : vendorText);
        // Only the last four characters are shown, so an IMEI ending in 3809 displays "3809"; an
        // IMEI shorter than four characters makes substring throw, which ends the rebuild.
        deviceImei.setText(device.getImei().substring(device.getImei().length() - 4));
        devicesContainer.addView(view);
        // The owner of the device (getCreatedBy()) goes first, the other administrators follow.
        ArrayList<ConstraintLayout> orderedUsersList = new ArrayList<>();
        // A null admin list skips all rows but still adds the add button below the header.
        if (device.getAdminUserIds() != null) {
            for (final String userId: device.getAdminUserIds()) {
                ConstraintLayout row = (ConstraintLayout) ConstraintLayout.inflate(this, R.layout.listitem_handlers_management_with_text, null);
                TextView name = row.findViewById(R.id.admin_name);
                TextView userIsYou = row.findViewById(R.id.admin_youtext);
                ImageView imageView = row.findViewById(R.id.deviceImage);
                ImageView remove = row.findViewById(R.id.deleteAdmin);
                User user = User.getPublicUserDataForUserId(userId);
                if (null == user) {
                    continue;
                }
                final UserWithInformation u = new UserWithInformation(user);
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    // Same polling as in addDogProfileView: at most seven runs 120 ms apart,
                    // stopping early when the picture arrives.
                    int attempts = 0;

                    // Retries loading the avatar a few times until the picture is available
                    @Override
                    public void run() {
                        if (u.getPicture() == null) {
                            attempts++;
                            handler.postDelayed(this, 120);
                            if (attempts > 6) {
                                handler.removeCallbacks(this);
                            }
                        } else {
                            imageView.setImageBitmap(ImageUtils.getCircleBitmap(u.getPicture()));
                            handler.removeCallbacks(this);
                        }
                    }
                }, 120 /* 0.12 second */);
                name.setText(user.getFullName(ManageAdminsActivity.this));  // Populate name field
                // Set some special text below owner of the dog profile (or tracker)
                if (device.getCreatedBy().equals(userId)) {
                    userIsYou.setText(R.string.owner);
                    // Casting to LinearLayout.LayoutParams assumes the label's parent in this row
                    // layout is a LinearLayout; any other parent type makes the cast throw.
                    LinearLayout.LayoutParams params1 = (LinearLayout.LayoutParams) userIsYou.getLayoutParams();
                    params1.setMargins(45, 0, 0, 0);
                    userIsYou.setLayoutParams(params1);
                    remove.setVisibility(View.GONE);
                    orderedUsersList.add(0, row);
                } else {
                    userIsYou.setText(R.string.user);
                    if (isOwner) {
                        remove.setVisibility(View.VISIBLE);
                    } else {
                        remove.setVisibility(View.GONE);
                    }
                    // Attach the rest of users to our ordered list
                    orderedUsersList.add(row);
                }
                // Removal for devices is done inline instead of through removeHandler because it
                // saves with SAVE_ALLOW_OVERWRITE and has to refresh DevicesManager before
                // rebuilding.
                remove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            startProgressDialog(getString(R.string.saving), null);
                            ArrayList<String> handlerUserIds = device.getAdminUserIds();
                            // The admin list is edited in place and set back; only the first
                            // occurrence of the id is removed.
                            handlerUserIds.remove(userId);
                            device.setAdminUserIds(handlerUserIds);
                            device.saveWithOptions(EnumSet.of(
                                            HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                                            HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE,
                                            HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                                    (entity, succeeded) -> {
                                        try {
                                            // The device list is refreshed first so the following
                                            // rebuild, which reads DevicesManager, starts from
                                            // current data; reloadViews is needed because this
                                            // lambda cannot throw loadViews' checked exceptions.
                                            DevicesManager.instance().refreshStateAndData();
                                            reloadViews(ManageAdminsActivity.this);
                                            dismissProgressDialog();
                                        } catch (Exception e) {
                                            dismissProgressDialog();
                                            Timber.e(Log.getStackTraceString(e));
                                        }
                                    },
                                    (entity, error) -> {
                                        // Closes the dialog and shows the localized error; the
                                        // admin list was already changed locally and is not
                                        // restored here.
                                        dismissProgressDialog();
                                        // Show error message
                                        Timber.e(error.toString());
                                        UIUtils.showMessage(error.getLocalizedErrorDescription(ManageAdminsActivity.this), ManageAdminsActivity.this);
                                    });
                        } catch (Exception e) {
                            // Covers failures before the save starts; the dialog is closed without
                            // any message.
                            dismissProgressDialog();
                        }
                    }
                });
            }
            // Add all user rows in our ordered list to the container/parent
            if (orderedUsersList.size() > 0) {
                for (ConstraintLayout row : orderedUsersList) {
                    devicesContainer.addView(row);
                }
            }
        }
        // Add "AddButton"
        params2.setMargins(0, 0, 0, 50);
        addButton.setLayoutParams(params2);
        MaterialButton button = addButton.findViewById(R.id.addButton);
        // The shared add_button layout is relabelled here; dog profile blocks keep the layout's
        // default text.
        button.setText(R.string.add_administrator);
        if (isOwner) {
            button.setEnabled(true);
        } else {
            button.setEnabled(false);
        }
        devicesContainer.addView(addButton);
        params.setMargins(0, 50, 0, 0);
        devicesContainer.setLayoutParams(params);
    }

    /**
     * Both containers are cleared before refilling, so repeated calls from notifications and
     * callbacks never duplicate rows. Exceptions reach the caller, which logs them; a failure
     * midway leaves the sections partly rebuilt.
     */
    private void loadViews() throws JSONException, Exception {
        if (objectsCached) {
            devicesContainer.removeAllViews();
            handlersContainer.removeAllViews();
            // Reads the signed-in user from SecurityManager without a null check, so this relies
            // on objectsCached being true only after a successful cache for a signed-in user.
            dogProfiles = new ArrayList(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class));
            if (dogProfiles.size() > 0) {
                for (DogProfile dogProfile: dogProfiles) {
                    addDogProfileView(dogProfile);
                }
            }
            // A null or empty device list leaves the device section empty while dog profiles still
            // render.
            if (DevicesManager.instance().getDevices() != null && DevicesManager.instance().getDevices().size() > 0) {
                for (GPSDevice device : DevicesManager.instance().getDevices()) {
                    addDeviceView(device);
                }
            }
        }
    }
}
