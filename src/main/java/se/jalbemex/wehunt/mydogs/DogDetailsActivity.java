/*
 * Shows one dog profile, chosen by the "dog_id" intent extra, and lets the user recolor it, manage
 * administrators, link GPS devices to it, and remove themselves as a handler. onCreate finds the
 * views, wires click handlers and subscribes to the "PublicUserDataLoaded" notification. onStart
 * then looks the profile up in ObjectsStore, binds its fields, color and owner-dependent controls,
 * and lists the devices whose active dog is this dog. Every change is saved asynchronously: a
 * progress dialog opens before the save and the success or error callback closes it. Device saves
 * go through saveDevice, whose success callback rebuilds the device list.
 */
package se.jalbemex.wehunt.mydogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.SwitchCompat;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.briririx.connect.BriririxConnect;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCGroup;
import com.briririx.utils.ImageUtils;
import com.briririx.utils.UIUtils;
import com.kizitonwose.colorpreference.ColorDialog;
import com.kizitonwose.colorpreference.ColorShape;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.Objects;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.json.JSONException;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.adapters.SelectDevicesAdapter;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.datahandling.HuntGroup;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.administrators.ManageAdminsActivity;
import se.jalbemex.wehunt.devices.model.GPSDetails;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.preferences.WeHuntPreferences;

import timber.log.Timber;

/**
 * Implements the color dialog listener so that the choice made in showColorDialog comes back
 * through onColorSelected.
 */
public class DogDetailsActivity extends AbstractWeHuntActivity implements ColorDialog.OnColorSelectedListener {

    /**
     * Registered in onCreate, because the result API only accepts registration before the activity
     * is started; onOptionsItemSelected uses it to open the editor.
     */
    public ActivityResultLauncher<Intent> editDogLauncher;
    /**
     * Intent extra key, read by isFromDogPanel and passed on unchanged to EditDogActivity.
     */
    public static final String FROM_DOG_PANEL = "fromDogPanel";
    /**
     * Null until onStart finds the matching profile; most handlers below dereference it without
     * checking.
     */
    public DogProfile dogProfile;
    public Button colorButton;
    /**
     * Hex string such as "#3F51B5", which showColorDialog parses. onStart sets it from the profile
     * or a fixed default, and onColorSelected replaces it.
     */
    public String color;
    public MaterialButton removeButton;
    public SwitchCompat showDogSwitch;
    public CardView cardView;
    public ViewGroup devicesContainer;
    /**
     * Created each time showDeviceChooser opens and null before that, which is why unlinkDevice
     * checks it.
     */
    public SelectDevicesAdapter devicesAdapter;

    public MenuItem _editMenuItem;
    /**
     * Starts true so the edit item shows until onStart compares the creator with the current user.
     */
    public boolean isOwner = true;

    /**
     * Returns false when the extra is absent.
     */
    private boolean isFromDogPanel() {
        return getIntent().getBooleanExtra(FROM_DOG_PANEL, false);
    }

    @Override
    public void onCreate(
            Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dog_details);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The selector finds handleUserDataLoaded by name and parameter type, so that method must
        // stay public with exactly this signature; onDestroy removes the registration.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleUserDataLoaded", new Class[]{NSNotification.class}), "PublicUserDataLoaded", null);
        colorButton = findViewById(R.id.colorButton);
        cardView = findViewById(R.id.cardView);
        colorButton.setOnClickListener(this::showColorDialog);
        devicesContainer = findViewById(R.id.devices_container);
        removeButton = findViewById(R.id.remove);
        removeButton.setOnClickListener(this::showRemoveDialog);
        // The callback is a static method, so it receives the result without any reference to this
        // activity.
        editDogLauncher = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
                DogDetailsActivity::handleEditResult);

        // Its listener is attached only in onStart, after the stored state has been applied to it.
        showDogSwitch = findViewById(R.id.showDogSwitch);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Pairs with the addObserver call in onCreate, so notifications stop reaching a destroyed
        // activity.
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.dog_panel, menu);
        // Kept so onPrepareOptionsMenu can change the item without searching the menu again.
        this._editMenuItem = menu.findItem(R.id.edit);
        return true;
    }

    /**
     * Returns null when the launching intent carries no "dog_id".
     */
    public final String getDogId() {
        return DogDetailsActivity.this.getIntent().getStringExtra("dog_id");
    }
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this._editMenuItem != null) {
            String title = getString(R.string.edit);
            this._editMenuItem.setTitle(title);
            // Only the creator of the profile sees the edit item; isOwner is set in onStart.
            this._editMenuItem.setVisible(isOwner);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Runs from onStart, onResume and the user-data notification, so it must be safe to repeat;
     * setOnClickListener replaces the previous listener rather than adding another.
     */
    private void bindDogProfile(DogProfile dogProfile) {
        TextView breedTextView = this.findViewById(R.id.breed_textfield);
        TextView yobView = this.findViewById(R.id.genderlabel);
        TextView birthday = this.findViewById(R.id.birthday_textfield);
         final TextView ownerName = this.findViewById(R.id.owner_textfield);
        final ViewGroup deviceRow = this.findViewById(R.id.deviceRow);
        final ViewGroup adminRow = this.findViewById(R.id.adminRow);
        final ViewGroup devicesRow = this.findViewById(R.id.devicesRow);
        ((TextView)devicesRow.findViewById(R.id.info_title)).setText(R.string.devices);
        MaterialCardView settings = devicesRow.findViewById(R.id.settings);
        settings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showDeviceChooser();
            }
        });
        ((TextView)adminRow.findViewById(R.id.info_title)).setText(R.string.administrate);
        TextView titleTV = deviceRow.findViewById(R.id.info_title);
        MaterialCardView adminSettings = adminRow.findViewById(R.id.settings);
        adminSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DogDetailsActivity.this, ManageAdminsActivity.class);
                // This row sends "EditDeviceActivity" as the class extra and the row below sends
                // "DogDetailsActivity"; both pass the dog id as entityId.
                intent.putExtra("class", "EditDeviceActivity");
                intent.putExtra("entityId", getDogId());
                startActivity(intent);
            }
        });
        // The device row is titled with the administrators string, while adminRow above uses the
        // administrate string.
        titleTV.setText(R.string.administrators);
        MaterialCardView deviceAdminSettings = deviceRow.findViewById(R.id.settings);
        deviceAdminSettings.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(DogDetailsActivity.this, ManageAdminsActivity.class);
                intent.putExtra("class", "DogDetailsActivity");
                intent.putExtra("entityId", getDogId());
                startActivity(intent);
            }
        });

        final String breed = dogProfile.getBreed();
        if (breed != null) {
            breedTextView.setVisibility(View.VISIBLE);
            // Shows the display text that DogManager returns for the stored breed, not the raw
            // value.
            breedTextView.setText(DogManager.getInstance().getBreedString(dogProfile.getBreed()));
        } else {
            breedTextView.setVisibility(View.GONE);
        }
        yobView.setText(getGenderText(dogProfile.getGender()));
        if (dogProfile.getBirthDay() != null) {
            birthday.setVisibility(View.VISIBLE);
            birthday.setText(dogProfile.getBirthDayString());
            // Overrides the VISIBLE set two lines up, so a stored false hides a birthday that is
            // present.
            birthday.setVisibility(this.isBirthdayShown() ? View.VISIBLE : View.GONE);
        } else {
            birthday.setVisibility(View.GONE);
        }


        // Returns null until public user data has loaded; the text is then left as it is and
        // filled in when "PublicUserDataLoaded" triggers a rebind.
        User owner = User.getPublicUserDataForUserId(dogProfile.getCreatedBy());
        if (owner != null && owner.getFullName(this) != null) ownerName.setText(owner.getFullName(this));

        ImageView profileImageView = (ImageView) findViewById(R.id.dog_imageview);
        // Clips the image to the view's outline so the picture takes the shape of its background.
        profileImageView.setClipToOutline(true);

        final ImageView placeholderView = (ImageView) findViewById(R.id.dog_placeholder_imageview);

        // Without a picture the placeholder keeps its layout visibility; with one it is hidden
        // before Picasso loads the file, scaled by fit() and centerCrop() to the view's measured
        // size.
        if (dogProfile.getPicture() != null) {
            File picture = dogProfile.getPicture().getImageFile(this, null);
            placeholderView.setVisibility(View.GONE);
            Picasso.get().load(picture).fit().centerCrop().into(profileImageView, new Callback() {
                @Override
                public void onSuccess() {
                    try {
                        placeholderView.setVisibility(View.GONE);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }
                }

                @Override
                public void onError(Exception ex) {
                    ex.printStackTrace();
                }
            });
        }
    }


    /**
     * Matches without regard to case, so "FEMALE" gives the female string; null and any other
     * value give the literal "Not selected" rather than a resource string.
     */
    public final String getGenderText(final String gender) {
        if (gender == null) return "Not selected";
        switch (gender.toLowerCase()) {
            case "female":
                return getString(R.string.gender_female);
            case "male":
                return getString(R.string.gender_male);
            default:
                return "Not selected";
        }
    }

    private boolean isBirthdayShown() {
        // The key is the entity id followed by "showBirthday", so id "d1" reads "d1showBirthday";
        // a key that was never stored counts as true.
        return BriririxConnect.instance().getGlobalSharedPreferences().getBoolean(dogProfile.getEntityId() + "showBirthday", true );
    }

    public void changePicture(View view) {
    }

    /**
     * Depends on onStart having set color; the current color opens preselected in a four-column
     * grid of circles.
     */
    private void showColorDialog(View view) {
        new ColorDialog.Builder(this)
                .setColorShape(ColorShape.CIRCLE)
                .setColorChoices(R.array.mdcolor_choice)
                .setSelectedColor(Color.parseColor(color))
                .setNumColumns(4)
                .show();
    }

    @Override
    public void onColorSelected(int color, String s) {
        // Masks off alpha and pads to six digits: 0xFF3F51B5 becomes "#3F51B5", and 0xFF0000FF
        // becomes "#0000FF".
        this.color = String.format("#%06X", (0xFFFFFF & color));
        dogProfile.setColor(this.color);
        startProgressDialog(null, getResources().getString(R.string.dog_edit_save_progress));
        // The progress dialog opens first and both callbacks close it; the success path receives
        // the original int color for tinting.
        dogProfile.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (entity, success) -> DogDetailsActivity.this.onColorSaved(color, entity, success), (entity, error) -> DogDetailsActivity.this.onColorSaveError(entity, error));

    }

    /**
     * Tints the card with the dialog's full ARGB int, then tells listeners about the color of the
     * first device linked to this dog.
     */
    public final void onColorSaved(int newColor, HCEntity entity, boolean success) {
        dismissProgressDialog();
        try {
            cardView.setBackgroundTintList(ColorStateList.valueOf((newColor)));
            // hasActiveDogProfile runs first so isDeviceOfDog never compares a null active dog id.
            GPSDevice gpsDevice = DevicesManager.instance().getDevices().stream().filter(d -> hasActiveDogProfile(d)).filter(d -> isDeviceOfDog(d)).findFirst().orElse(null);
            if (gpsDevice != null) {
                // Tell listeners about the new color of the dog's device
                NSNotificationCenter.defaultCenter().postNotification("DeviceManager_device_color_changed", gpsDevice.getEntityId() + "," + color + "," + dogProfile.getName());
            }
        } catch (Exception ex) {
            Timber.e(Log.getStackTraceString(ex));
        }
    }

    public final void onColorSaveError(HCEntity entity, com.briririx.connect.errorhandling.Error error) {
        dismissProgressDialog();
        Timber.e(error.toString());
        dismissProgressDialog();
        UIUtils.showMessage(error.getLocalizedErrorDescription(this), DogDetailsActivity.this);
    }


    /**
     * Static, so it can serve as a stream filter; true when the device has any active dog profile
     * id.
     */
    public static boolean hasActiveDogProfile(GPSDevice gpsDevice) {
        return Objects.nonNull(gpsDevice.getActiveDogProfileId());
    }


    /**
     * Cancel passes a null listener, so it only dismisses; Remove runs removeSelfAsHandler.
     */
    public final void showRemoveDialog(View view) {
        new AlertDialog.Builder(this)
                .setTitle(R.string.remove)
                .setPositiveButton(R.string.remove, (dialog, button) -> removeSelfAsHandler(dialog, button))
                .setNegativeButton(R.string.cancel, null).show();
    }


    /**
     * Removes the first occurrence of the current user's id from the handler list and saves the
     * profile. If the id is not in the list, the save still runs with the list unchanged.
     */
    public final void removeSelfAsHandler(DialogInterface dialogInterface, int buttonIndex) {

        try {
            startProgressDialog(null,  null );
            ArrayList<String> newHandlers = dogProfile.getHandlerUserIds();
            newHandlers.remove(SecurityManager.defaultSecurityManager().getUser().getEntityId());
            dogProfile.setHandlerUserIds(newHandlers);
            dogProfile.saveWithOptions(EnumSet.of(
                            HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                            HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                    (entity, success) -> DogDetailsActivity.this.onHandlerRemoved(entity, success),
                    (entity, error) -> DogDetailsActivity.this.onHandlerRemoveError(entity, error));
        } catch (JSONException ex) {
            dismissProgressDialog();
            Timber.e(Log.getStackTraceString(ex));
        }
    }

    /**
     * The screen stays open and the failure is only logged.
     */
    public final void onHandlerRemoveError(HCEntity entity, com.briririx.connect.errorhandling.Error error) {
        dismissProgressDialog();
        Timber.e(error.toString());
    }

    /**
     * Closes the screen after the save whether or not the success flag is set.
     */
    public final void onHandlerRemoved(HCEntity entity, boolean success) {
        dismissProgressDialog();
        finish();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        // The up arrow cancels and finishes; every other item id opens the editor for this dog.
        if (item.getItemId() == android.R.id.home) {
            setResult(RESULT_CANCELED);
            finish();
        } else {
            Intent editIntent = new Intent(DogDetailsActivity.this, EditDogActivity.class);
            editIntent.putExtra("dog_id", getDogId());
            editIntent.putExtra(FROM_DOG_PANEL, isFromDogPanel());
            // CLEAR_TOP reuses an existing EditDogActivity in the task and clears the activities
            // above it.
            editIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            editDogLauncher.launch(editIntent);
        }
        return true;
    }

    /**
     * Rebuilds the rows from scratch, from onStart and after every device save. Only devices whose
     * active dog id equals this dog's id get a row; equals is called on the dog's id, so devices
     * with no active dog are skipped.
     */
    public final void populateDeviceList(final DogProfile selectedDog) {
        devicesContainer.removeAllViews();
        // Iterate through the devices that we have
        for (final GPSDevice gpsDevice: DevicesManager.instance().getDevices()) {
            // Check if this dog profile is the active one
            // If the activeDogProfile on the device is equal to the selected dog then add
            if (selectedDog.getEntityId().equals(gpsDevice.getActiveDogProfileId())) {
                // Inflated against the container for its layout params but not attached; addView
                // at the end attaches it.
                final View deviceView = this.getLayoutInflater().inflate(R.layout.select_devices_item_expandable, devicesContainer, false);
                ImageView deviceImageView= deviceView.findViewById(R.id.device_image);
                TextView deviceTitleTextView = deviceView.findViewById(R.id.select_device_text_view);
                View unlinkDeviceButton = deviceView.findViewById(R.id.admin_button);
                HCGroup activeHuntGroup = HuntDataManager.sharedInstance().getActiveGroup();
                // The hunt switches appear only when the active group is a HuntGroup that has
                // started; otherwise the plain show-device switch is used.
                if (activeHuntGroup != null && activeHuntGroup instanceof HuntGroup) {
                    if (((HuntGroup) activeHuntGroup).isStarted()) {
                        bindHuntSwitches(deviceView, (HuntGroup) activeHuntGroup, gpsDevice);
                    } else {
                        bindShowDeviceSwitch(deviceView, gpsDevice);
                    }
                } else {
                    bindShowDeviceSwitch(deviceView, gpsDevice);
                }

                unlinkDeviceButton.setOnClickListener(view -> unlinkDevice(gpsDevice, view));

                // The title and image are chosen by vendor string. The first branch needs a brand
                // and loads an image by name, the second looks up stored GPS details by IMEI, and
                // the third only sets the brand as title.
                if (gpsDevice.getBrand() != null && gpsDevice.getVendor() != null && gpsDevice.getVendor().equals("tracker")) {
                    try {
                        String deviceImageName = gpsDevice.getImageNameString();
                        if (deviceImageName != null)
                            deviceImageView.setImageDrawable(ImageUtils.GetImage(this, deviceImageName));
                    } catch (Exception ex) {
                        Timber.e(Log.getStackTraceString(ex));
                    }
                    deviceTitleTextView.setText(gpsDevice.getBrand());
                } else if (gpsDevice.getVendor() != null && gpsDevice.getVendor().equals("wehunt")) {
                    GPSDetails gpsDetails = ObjectsStore.getInstance().getObjects(gpsDevice.getImei(), GPSDetails.class).stream().filter(d -> gpsDevice.getImei().equals(d.getImei())).findFirst().orElse(null);
                    if (gpsDetails != null) {
                        // Batch 18 or higher with the matching detail vendor picks the first
                        // model; batch 17 falls through to the vendor check below. When no details
                        // are found, the layout's default title and image stay.
                        if (gpsDetails.getBatch() != null && gpsDetails.getBatch() >= 18 && "minifinder".equals(gpsDetails.getVendor())) {
                            deviceTitleTextView.setText("WeHunt II");
                            deviceImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.device_fm22_96));

                        } else if (gpsDetails.getVendor() != null && gpsDetails.getVendor().equals("followit")) {
                            deviceTitleTextView.setText("Wehunt Plus");
                            deviceImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.device_gps20_96));
                        } else {
                            deviceTitleTextView.setText("Wehunt");
                            deviceImageView.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.device_cube_96));

                        }
                    }
                } else if (gpsDevice.getVendor() != null && gpsDevice.getVendor().equalsIgnoreCase("garmin") && gpsDevice.getBrand() != null) {
                    deviceTitleTextView.setText(gpsDevice.getBrand());
                }


                TextView imeiTextView = deviceView.findViewById(R.id.device_imei);
                // Shows only the last four characters: "356938035643809" gives "3809". Four or
                // fewer are shown whole, and a null IMEI shows as empty.
                String imei = gpsDevice.getImei() != null ? gpsDevice.getImei() : "";
                if (imei.length() > 4) {
                    imeiTextView.setText((imei.substring(imei.length()-4)));
                } else {
                    imeiTextView.setText((imei));
                }

                devicesContainer.addView(deviceView);
            }
        }
    }

    /**
     * Clears the link and saves it; the success callback rebuilds the list, which drops this row.
     * The chooser's checkbox is cleared only if the chooser has been opened.
     */
    public final void unlinkDevice(GPSDevice gpsDevice, View view) {
        gpsDevice.setActiveDogId(null);
        saveDevice(gpsDevice);
        if (gpsDevice.getEntityId() != null) {
            SelectDevicesAdapter adapter = this.devicesAdapter;
            if (adapter != null) {
                adapter.unCheck(gpsDevice.getEntityId());
            }
        }
    }

    /**
     * If either hunt status is unknown, both switches are hidden and disabled. Otherwise "used" is
     * always enabled and "shown" is enabled only while the device is active in the hunt.
     */
    public final void bindHuntSwitches(View deviceView, final HuntGroup activeHuntGroup, final GPSDevice gpsDevice) {
        GPSDevice.HuntActiveStatus activeStatus = gpsDevice.getHuntActiveStatusForHuntGroup(activeHuntGroup);
        GPSDevice.HuntVisibilityStatus visibilityStatus = gpsDevice.getHuntVisibilityStatusForHuntGroup(activeHuntGroup);
        SwitchCompat switchIsUsedInHunt = deviceView.findViewById(R.id.toggle_isActiveInHunt);
        SwitchCompat switchIsShownInHunt = deviceView.findViewById(R.id.toggle_isShownInHunt);
        if (activeStatus == GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_UNKNOWN || visibilityStatus == GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_UNKNOWN) {
            switchIsUsedInHunt.setEnabled(false);
            switchIsUsedInHunt.setVisibility(View.GONE);
            switchIsShownInHunt.setEnabled(false);
            switchIsShownInHunt.setVisibility(View.GONE);
        } else {
            final boolean active = activeStatus == GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE;
            switchIsShownInHunt.setEnabled(active);
            switchIsShownInHunt.setVisibility(View.VISIBLE);

            switchIsUsedInHunt.setEnabled(true);
            switchIsShownInHunt.setEnabled(active);

            // Listeners are cleared before setChecked so applying stored state does not fire a
            // handler and write it back.
            switchIsUsedInHunt.setOnCheckedChangeListener(null);
            switchIsUsedInHunt.setChecked(active);
            final boolean visible = visibilityStatus == GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_VISIBLE;
            switchIsShownInHunt.setVisibility(View.VISIBLE);
            switchIsShownInHunt.setOnCheckedChangeListener(null);
            switchIsShownInHunt.setChecked(visible);
            switchIsUsedInHunt.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
                // Turning "used" off disables "shown" but keeps its checked state, so switching it
                // back on restores the previous visibility.
                gpsDevice.setHuntActiveStatus(checked ? GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_ACTIVE : GPSDevice.HuntActiveStatus.HUNT_ACTIVE_STATUS_INACTIVE, activeHuntGroup);
                switchIsShownInHunt.setEnabled(checked);
            });

            switchIsShownInHunt.setOnCheckedChangeListener((CompoundButton button, boolean checked) -> {
                final GPSDevice.HuntVisibilityStatus visibilityStatus2 = checked ? GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_VISIBLE : GPSDevice.HuntVisibilityStatus.HUNT_VISIBILITY_STATUS_HIDDEN;
                // Also keeps the visibility in global preferences under "isShownInHunt_" plus the
                // device id, alongside the device's own status for the group.
                switchIsShownInHunt.setEnabled(true);
                gpsDevice.setHuntVisibilityStatus(visibilityStatus2, activeHuntGroup);
                final SharedPreferences sharedPreferences = BriririxConnect.instance().getGlobalSharedPreferences();
                if (sharedPreferences != null) {
                    final SharedPreferences.Editor editor = sharedPreferences.edit();
                    final String deviceId = gpsDevice.getEntityId();
                    editor.putBoolean("isShownInHunt_" + deviceId, checked);
                    editor.apply();
                }
            });
        }
    }

    /**
     * Outside a started hunt the first switch only controls whether the device is shown, stored in
     * app preferences; the second is fixed on and disabled.
     */
    public final void bindShowDeviceSwitch(View deviceView, final GPSDevice gpsDevice) {
        final WeHuntPreferences preferences = WeHuntPreferences.instance();
        final boolean checked = preferences.showDevice(gpsDevice);
        SwitchCompat switchIsUsedInHunt = deviceView.findViewById(R.id.toggle_isActiveInHunt);
        switchIsUsedInHunt.setOnCheckedChangeListener(null);
        switchIsUsedInHunt.setChecked(checked);
        switchIsUsedInHunt.setOnCheckedChangeListener((button, newIsChecked) -> {
            preferences.setShowDevice(gpsDevice, newIsChecked);
        });

        SwitchCompat switchIsShownInHunt = deviceView.findViewById(R.id.toggle_isShownInHunt);
        switchIsShownInHunt.setChecked(true);
        switchIsShownInHunt.setEnabled(false);
    }

    public final boolean isDeviceOfDog(GPSDevice gpsDevice) {
        // Compares the device's active dog id with this screen's profile id.
        return gpsDevice.getActiveDogProfileId().equals(dogProfile.getEntityId());
    }

    public final void onShowDogChanged(CompoundButton button, boolean isChecked) {
        // Stores the show-dog setting per dog id; called from the listener that onStart attaches.
        WeHuntPreferences.instance().setShowDog(dogProfile.getEntityId(), isChecked);
    }

    /**
     * Invoked through the notification selector; any exception is swallowed, for example when the
     * notification arrives before onStart has loaded dogProfile.
     */
    public void handleUserDataLoaded(NSNotification notification) {
        try {
            bindDogProfile(dogProfile);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Rebinds the title and fields from the profile already in memory; reloading from the store
     * happens only in onStart.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.dogProfile != null) {
            setTitle(this.dogProfile.getName());
            bindDogProfile(dogProfile);
        }
    }
    @Override
    public void onStart() {
        super.onStart();
        try {
            // Searches a copied list of the profiles stored under the current user's id for the
            // one whose id equals "dog_id". If none matches, dogProfile stays null and nothing is
            // bound.
            this.dogProfile = new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(), DogProfile.class)).stream().filter(dp -> isCurrentDog(dp)).findFirst().orElse(null);
            if (this.dogProfile != null) {
                setTitle(this.dogProfile.getName());
                bindDogProfile(dogProfile);
                this.color = this.dogProfile.getColor();
                // Fallback when the profile has no stored color, so parseColor and the color
                // dialog always get a value.
                if (color == null) color = "#649696";
                cardView.setBackgroundTintList(ColorStateList.valueOf(Color.parseColor(color)));
                // The creator gets no remove button but sees the edit item; everyone else gets the
                // reverse.
                removeButton.setVisibility(dogProfile.getCreatedBy().equals(SecurityManager.defaultSecurityManager().getUser().getEntityId()) ? View.GONE : View.VISIBLE);
                this.isOwner = dogProfile.getCreatedBy().equals(SecurityManager.defaultSecurityManager().getUser().getEntityId());
                populateDeviceList(dogProfile);
                if (this.dogProfile != null && this.dogProfile.getEntityId() != null) {
                    // The stored state is applied before the listener is attached, so loading does
                    // not trigger a write.
                    showDogSwitch.setChecked(WeHuntPreferences.instance().showDogProfile(this.dogProfile.getEntityId()));
                    showDogSwitch.setOnCheckedChangeListener((button, isChecked) -> onShowDogChanged(button, isChecked));
                }
            }
        } catch (Exception ex) {
            Timber.e(Log.getStackTraceString(ex));
        }
    }

    /**
     * Callback for every device save from saveDevice; it rebuilds the list whatever the success
     * flag says.
     */
    public final void onDogSaved(HCEntity entity, boolean success) {
        dismissProgressDialog();
        populateDeviceList(dogProfile);
    }

    /**
     * Shows the localized error text to the user, unlike the handler-removal path, which only
     * logs.
     */
    public final void onDogSaveError(HCEntity entity, com.briririx.connect.errorhandling.Error error) {
        dismissProgressDialog();
        Timber.e(error.toString());
        UIUtils.showMessage(error.getLocalizedErrorDescription(this), DogDetailsActivity.this);
    }

    /**
     * True when the profile's id equals the "dog_id" extra; used to pick this screen's dog in
     * onStart.
     */
    public final boolean isCurrentDog(DogProfile dogProfile) {
        return dogProfile.getEntityId().equals(DogDetailsActivity.this.getDogId());
    }


    /**
     * Opens a dialog that cannot be cancelled, with a list built from a snapshot of all devices
     * and this dog. Each tap saves at once: a checked row unlinks its device, and an unchecked row
     * links it to this dog, replacing any earlier link.
     */
    public final void showDeviceChooser() {
        final Dialog dialog = new Dialog(this);
        dialog.setCancelable(false);
        dialog.setContentView(R.layout.dialog_select_devices);
        ListView listView = (ListView) dialog.findViewById(R.id.select_devices_list_view);
        devicesAdapter = new SelectDevicesAdapter(new ArrayList(DevicesManager.instance().getDevices()), this, DogDetailsActivity.this.dogProfile);
        listView.setAdapter(devicesAdapter);

        Button dialogButton = (Button) dialog.findViewById(R.id.select_devices_done_button);
        // if button is clicked, close the custom dialog
        dialogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) { dialog.dismiss(); }
        });
        listView.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Uses the static accessors from inside the anonymous listener; they return the
                // same adapter and profile fields.
                GPSDevice clickedGpsDevice = getDevicesAdapter(DogDetailsActivity.this).getItem(position);
                if(devicesAdapter.isChecked(position)) {
                    devicesAdapter.setChecked(position, false);
                    clickedGpsDevice.setActiveDogId(null);

                } else {
                    devicesAdapter.setChecked(position, true);
                    clickedGpsDevice.setActiveDogId(getDogProfile(DogDetailsActivity.this).getEntityId());
                }

                if(clickedGpsDevice != null) {
                    saveDevice(clickedGpsDevice);
                }
            }
        });
        int mDialogWidth = getResources().getDisplayMetrics().widthPixels;
        // Lets the dialog resize when the soft keyboard appears.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
    }

    /**
     * Each call opens a progress dialog that onDogSaved or onDogSaveError closes; the save may
     * overwrite the stored device and runs with background start and high network priority.
     */
    public final void saveDevice(GPSDevice gpsDevice) {
        startProgressDialog(null, null);
        gpsDevice.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
                        HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE,
                        HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
                (entity, success) -> DogDetailsActivity.this.onDogSaved(entity, success),
                (entity, error) -> DogDetailsActivity.this.onDogSaveError(entity, error));
    }

    /**
     * Static accessors that take the activity as an argument and pass straight through to its
     * fields and methods.
     */
    public static SelectDevicesAdapter getDevicesAdapter(DogDetailsActivity dogDetailsActivity) {
        return dogDetailsActivity.devicesAdapter;
    }

    public static DogProfile getDogProfile(DogDetailsActivity dogDetailsActivity) {
        return dogDetailsActivity.dogProfile;
    }

    public static String getDogIdFor(DogDetailsActivity dogDetailsActivity) {
        return dogDetailsActivity.getDogId();
    }

    public static void showDeviceChooserFor(DogDetailsActivity dogDetailsActivity) {
        dogDetailsActivity.showDeviceChooser();
    }

    public static void saveDeviceFor(DogDetailsActivity dogDetailsActivity, GPSDevice gpsDevice) {
        dogDetailsActivity.saveDevice(gpsDevice);
    }

    /**
     * Static, so it has no access to the activity; the screen refreshes from the store because
     * onStart runs again when the activity returns to the foreground.
     */
    public static void handleEditResult(ActivityResult result) {
        if (result.getResultCode() == RESULT_OK) {
            return;
        }
        result.getResultCode();
    }
}
