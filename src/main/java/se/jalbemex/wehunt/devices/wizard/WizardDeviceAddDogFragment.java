/*
 * Shows the GPS device whose entity id arrives in the fragment arguments, lets the user pick one
 * of their dog profiles for it, and stores that choice on the device. onViewCreated loads the
 * signed-in user's dog profiles from ObjectsStore into the spinner and wires the add-admin and
 * add-dog buttons to one shared result launcher. It then calls populateDeviceView, which polls
 * DevicesManager on the main thread until the device appears and then fills in the admin rows,
 * brand, IMEI and picture. The device and pickedDogId fields are shared by that polling, the
 * launcher callback and submit. submit writes the selected dog onto the device and, for most
 * vendors, saves it, with onSaveSuccess navigating onward and onSaveError showing the error.
 */
package se.jalbemex.wehunt.devices.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.briririx.connect.datalayer.users.User;
import com.briririx.connect.security.SecurityManager;
import com.briririx.connect.v2.HCEntity;
import com.briririx.utils.ImageUtils;
import com.briririx.utils.UIUtils;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.adapters.DogAdapter;
import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.devices.AddDevicesActivity;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.administrators.AddAdministratorActivity;
import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.mydogs.EditDogActivity;
import se.jalbemex.wehunt.users.UserWithInformation;

import timber.log.Timber;

public class WizardDeviceAddDogFragment extends Fragment
{
    /**
     * Host activity, set in onAttach only when the context is a WizardScreenSliderPagerActivity;
     * onViewCreated, populateDeviceView and submit all call into it for the dog id and the
     * progress dialog.
     */
    public WizardScreenSliderPagerActivity pagerActivity = null;

    public MaterialButton confirmButton;
    public MaterialButton addAdminButton;
    public MaterialButton addDogButton;
    public Spinner        dogSpinner      = null;
    public TextView       brandText       = null;
    public TextView       imeiText        = null;
    public ImageView      deviceImage     = null;
    public LinearLayout   adminContainer  = null;
    public ArrayList<DogProfile> dogProfiles;
    /**
     * Device being linked. It stays null until the polling in populateDeviceView finds the entity
     * id from the arguments, and submit returns early while it is null.
     */
    public GPSDevice device;
    /**
     * One launcher serves both AddAdministratorActivity and EditDogActivity, so its callback
     * cannot tell which screen returned and runs the same reload on any RESULT_OK.
     */
    public ActivityResultLauncher<Intent> activityLauncher;
    public int defaultColor = Color.parseColor("#649696");
    /**
     * Entity id of a dog just returned from a launched screen, kept only when it matches a loaded
     * profile. Once it is set, populateDeviceView stops moving the spinner back to the device's
     * current dog.
     */
    private String pickedDogId = null;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_wizard_device_add_dog, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        // Asks the manager to refresh; populateDeviceView then polls getDevices() repeatedly
        // instead of relying on a single read.
        DevicesManager.instance().refreshStateAndData();

        String entityIdValue;
        // Profiles are keyed by the signed-in user's entity id and copied into a new list that
        // backs the spinner adapter.
        dogProfiles  = new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(),DogProfile.class));
        // With no arguments bundle, the call below throws; the exception is logged and
        // entityIdValue becomes null, so populateDeviceView only clears the admin rows.
        try
        {
            entityIdValue = getArguments().getString("entityId");
        }
        catch(Exception e)
        {
            Timber.e(Log.getStackTraceString(e));
            entityIdValue = null;
        }
        // Final copy so that the click listener and the result lambda can capture it.
        final String entityIdArg = entityIdValue;
        brandText      = (TextView)view.findViewById(R.id.brandText);
        imeiText       = (TextView)view.findViewById(R.id.imeiText);
        deviceImage    = (ImageView)view.findViewById(R.id.deviceImage);
        dogSpinner = (Spinner)view.findViewById(R.id.dogSpinner);
        dogSpinner.setAdapter(new DogAdapter(dogProfiles, getActivity()));
        // Preselects the dog the wizard already carries; DogAdapter.getItemAtPosition turns an
        // entity id into a spinner position.
        String dogId = pagerActivity.getDogProfileEntityId();
        int index = ((DogAdapter)dogSpinner.getAdapter()).getItemAtPosition(dogId);
        dogSpinner.setSelection(index,true);

        adminContainer = (LinearLayout)view.findViewById(R.id.adminContainer);
        addAdminButton = (MaterialButton)view.findViewById(R.id.addAdminButton);
        addAdminButton.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v){
                Intent intent = new Intent(getActivity(), AddAdministratorActivity.class);
                // Passes the device entity id under the same "entityId" key that this fragment
                // reads from its own arguments.
                intent.putExtra("entityId",entityIdArg);
                activityLauncher.launch(intent);
            }
        });

        confirmButton = (MaterialButton)view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(this::onConfirmClick);

        // Registered in onViewCreated, which runs before the fragment reaches the started state,
        // as registerForActivityResult requires.
        activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if(result.getResultCode() == Activity.RESULT_OK){
                        // The store is re-read because the launched screen may have created a dog.
                        // The adapter gets the fresh list, and the spinner moves to the entity id
                        // from the returned intent.
                        dogProfiles = new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(),DogProfile.class));
                        ((DogAdapter)dogSpinner.getAdapter()).updateAdapter(dogProfiles,getActivity());
                        String entityId = result.getData().getStringExtra("entityId");
                        int selectedIndex = ((DogAdapter)dogSpinner.getAdapter()).getItemAtPosition(entityId);
                        dogSpinner.setSelection(selectedIndex);
                        // An id is kept as pickedDogId only if it belongs to one of the reloaded
                        // profiles, so an id that is not a dog leaves pickedDogId as it was.
                        if (dogProfiles.stream().anyMatch(dogProfile -> dogProfile.getEntityId().equals(entityId)))
                            pickedDogId = entityId;
                        // Re-renders the admin rows. The device field is usually already set by
                        // now, so the first posted run goes straight to the fill-in branch after
                        // 50 ms, with no further polling.
                        populateDeviceView(entityIdArg,view);
                    }
                    else
                    {
                        int i = result.getResultCode();
                    }
                });

        addDogButton = (MaterialButton)view.findViewById(R.id.addDogButton);
        addDogButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), EditDogActivity.class);
                intent.putExtra("fromWizard",true);
                activityLauncher.launch(intent);
            }
        });

        // Initial render. A null entity id skips the device lookup and leaves the details empty.
        populateDeviceView(entityIdArg,view);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(getString(R.string.allfunct_link_dog_menu_header));
    }

    /**
     * Clears the admin rows and, when deviceId is set, shows a progress dialog and posts a polling
     * runnable. The lookup only runs while the device field is null, so a device found by an
     * earlier call is reused as it is. The view parameter is not read.
     */
    private void populateDeviceView(@Nullable String deviceId ,View view) {
        try
        {
            adminContainer.removeAllViews();
            if(deviceId != null) {
                pagerActivity.startProgressDialog(null, pagerActivity.getString(R.string.wizard_finding_your_device));
                // new Handler() binds to the calling thread's looper, which is the main thread
                // here, so the lookup and every view update below run on the UI thread.
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    int attempts = 0;

                    @Override
                    public void run() {
                        // Copies the manager's current device list before searching it on each
                        // run.
                        final List<GPSDevice> devices = new ArrayList<>(DevicesManager.instance().getDevices());
                        // While no device is found, each run counts an attempt, searches by entity
                        // id and reposts itself 100 ms later. Runs happen at 50, 150, and so on up
                        // to 1050 ms; on the 11th miss (attempts = 11 > 10) the dialog closes and
                        // the queued repost is removed.
                        if(device == null)
                        {
                            attempts++;
                            device = devices.stream()
                                    .filter(device -> device.getEntityId().equals(deviceId))
                                    .findFirst()
                                    .orElse(null);
                            // The repost happens before the limit check, so removeCallbacks below
                            // is what cancels that already-queued run.
                            handler.postDelayed(this, 100);
                            if(attempts > 10)
                            {
                                pagerActivity.dismissProgressDialog();
                                handler.removeCallbacks(this);
                            }
                        }
                        else
                        {
                            try{
                                // Found path: closes the dialog and drops any queued run before
                                // filling the view, so the fill happens once.
                                pagerActivity.dismissProgressDialog();
                                handler.removeCallbacks(this);
                                if(device != null)
                                {
                                    String vendor = null;
                                    if (device.getAdminUserIds() != null) {
                                        for (String userId : device.getAdminUserIds()) {
                                            // One row per admin user id whose public data is loaded. A null admin list leaves
                                            // the container empty.
                                            LinearLayout ll = (LinearLayout) LinearLayout.inflate(getContext(), R.layout.item_admin, null);
                                            TextView nameTextview = ll.findViewById(R.id.nameTextView);
                                            TextView statusView = ll.findViewById(R.id.statusTextView);
                                            ImageView image = ll.findViewById(R.id.pictureView);
                                            // A null public-data result skips the row; the layout
                                            // inflated for it is discarded without being added.
                                            User tempUser = User.getPublicUserDataForUserId(userId);
                                            if (tempUser == null)
                                                continue;
                                            nameTextview.setText(tempUser.getFullName(getContext()));
                                            final UserWithInformation information = new UserWithInformation(tempUser);
                                            // Polls every 100 ms for the admin's thumbnail. The
                                            // 6th miss, at about 600 ms, removes the queued retry,
                                            // so a picture that arrives later is not shown.
                                            final Handler thumbnailHandler = new Handler();
                                            thumbnailHandler.postDelayed(new Runnable() {
                                                int attempts = 0;

                                                @Override
                                                public void run() {

                                                    if (information.getPictureThumbnail() == null)
                                                    {
                                                        attempts++;
                                                        thumbnailHandler.postDelayed(this, 100);
                                                        if (attempts > 5)
                                                            thumbnailHandler.removeCallbacks(this);
                                                    } else {

                                                        // The null check is on the thumbnail, but the bitmap
                                                        // shown is the full picture cropped to a circle.
                                                        image.setImageBitmap(ImageUtils.getCircleBitmap(information.getPicture()));
                                                        thumbnailHandler.removeCallbacks(this);
                                                    }
                                                }
                                            }, 100);
                                            // The row for the signed-in user gets the
                                            // dlevice_admin_owner text, and every other admin gets
                                            // generic_owner.
                                            if(userId.equals(SecurityManager.defaultSecurityManager().getUser().getEntityId()))
                                                statusView.setText(R.string.dlevice_admin_owner);
                                            else
                                                statusView.setText(R.string.generic_owner);

                                            adminContainer.addView(ll);
                                        }
                                    }
                                    // The spinner follows the device's current dog only when that
                                    // dog is among the loaded profiles and no dog was just picked
                                    // through the launcher.
                                    final String activeDogProfileId = device.getActiveDogProfileId();
                                    if (activeDogProfileId != null) {
                                        DogProfile activeDogprofile = dogProfiles.stream()
                                                .filter(dogprofile -> dogprofile.getEntityId().equals(activeDogProfileId))
                                                .findFirst()
                                                .orElse(null);

                                        if (activeDogprofile != null && pickedDogId == null) {
                                            // The adapter's list holds the "no dog" row first, and
                                            // dogProfiles is that list until a dog is added, so the
                                            // spinner position comes from the adapter.
                                            dogSpinner.setSelection(((DogAdapter)dogSpinner.getAdapter()).getItemAtPosition(activeDogProfileId));
                                        }
                                    }
                                    vendor = device.getVendor();
                                    // Display name for the vendor, used when the device has no brand
                                    String vendorName = null;
                                    // Known vendor keys get fixed display names and any other
                                    // non-null vendor gets "Device"; a null vendor leaves
                                    // vendorName null. For example, a device with vendor "tracker"
                                    // and a null brand shows "Tracker".
                                    if(vendor!=null)
                                    {
                                        switch(vendor)
                                        {
                                            case "wehunt":
                                                vendorName="WeHunt";
                                                break;
                                            case "tracker":
                                                vendorName="Tracker";
                                                break;
                                            case "garmin":
                                                vendorName="Garmin";
                                                break;
                                            default:
                                                vendorName="Device";
                                                break;
                                        }
                                    }
                                    brandText.setText(device.getBrand() != null ? device.getBrand() : vendorName);
                                    imeiText.setText(device.getImei());

                                    // Tracker devices look up their picture by brand. A null brand
                                    // makes the switch in getImageNameString throw, and any such
                                    // failure is only logged.
                                    if(device.getVendor()!=null && "tracker".equals(vendor))
                                    {
                                        try
                                        {
                                            deviceImage.setImageDrawable(ImageUtils.GetImage(pagerActivity, getImageNameString(device.getBrand())));
                                        }
                                        catch (Exception e)
                                        {
                                            Timber.e(Log.getStackTraceString(e));
                                        }
                                    }
                                    else if (vendor.equals("wehunt"))
                                    {
                                        try
                                        {
                                            if(device.getName().equals("WeHunt II"))
                                                deviceImage.setImageDrawable(ContextCompat.getDrawable(pagerActivity, R.drawable.wizard_device_wehunt2));
                                            else if(device.getName().equals("WeHunt Plus"))
                                                deviceImage.setImageDrawable(ContextCompat.getDrawable(pagerActivity, R.drawable.wizard_device_weHuntPlus));
                                            else if(device.getName().equals("WeHunt"))
                                                deviceImage.setImageDrawable(ContextCompat.getDrawable(pagerActivity, R.drawable.wizard_device_weHunt));
                                        }
                                        catch (Exception e)
                                        {
                                            Timber.e(Log.getStackTraceString(e));
                                        }
                                    }
                                }
                            } catch (Exception e){
                                Timber.e(Log.getStackTraceString(e));
                            }
                        }
                    }
                }, 50);
            }
        }
        catch (Exception e)
        {
            Timber.d(Log.getStackTraceString(e));
        }

    }

    /**
     * Maps a tracker brand to an image name for ImageUtils.GetImage, with several hardware
     * variants sharing one image; for example, "R10 Hybrid 256" and "R10i Hybrid" both give
     * "r10hybrid". Unknown brands return null. A null brand throws NullPointerException, because a
     * switch on a String calls hashCode.
     */
    public String getImageNameString(String brand)
    {
        String imageName = null;
        switch(brand)
        {
            case "G500FI 2013":
            case "G400FI 2013":
                imageName = "g500";
                break;
            case "G10i":
                imageName = "g10i";
                break;
            case "R10 BGS12":
            case "R10 MC55i":
                imageName = "r10";
                break;
            case "R10i":
                imageName = "r10i";
                break;
            case "R10i Hybrid":
            case "R10 Hybrid":
            case "R10 Hybrid 256":
                imageName = "r10hybrid";
                break;
            case "Active":
                imageName = "active";
                break;
            case "ActiveOld":
            case "Bark":
                imageName = "bark";
                break;
            case "Supra":
                imageName = "supra";
                break;
            case "Artemis":
                imageName = "artemis";
                break;
            case "G1000":
                imageName = "g1000";
                break;
            case "Avius":
                imageName = "avius";
                break;
            case "Luna":
                imageName = "luna";
                break;
            default:
                break;
        }
        return imageName;
    }

    private void onConfirmClick(View v)
    {
        submit();
    }

    /**
     * Does nothing until polling has found the device. A spinner item whose entity id is null
     * leaves the device's active dog as it was.
     */
    private void submit()
    {
        if (device == null)
        {
            return;
        }

        pagerActivity.startProgressDialog(null,getResources().getString(R.string.wizard_linking_your_item));

        SubscriptionManager.instance().getCurrentSubscription(new SubscriptionManager.SubscriptionCallback()
        {
            @Override
            public void onSubscriptionLoaded(Subscription subscription)
            {
            }
        });

        // Get the selected dog profile.
        String dogProfileId = null;
        if (dogSpinner.getSelectedItem() != null)
            dogProfileId = ((DogProfile) dogSpinner.getSelectedItem()).getEntityId();

        if(dogProfileId != null)
            device.setActiveDogId(dogProfileId);

        // Devices with a null vendor, or with the vendor string compared here ignoring case, are
        // not saved. Instead, the profile matching the device's active dog id, which the lines
        // above may just have set, becomes the active configuration, and the method returns
        // without navigating.
        if(device.getVendor() == null || device.getVendor().equalsIgnoreCase("garmin"))
        {
            DogProfile fullProfile = dogProfiles.stream()
                .filter(dogProfile -> isActiveDogProfile(this, dogProfile))
                .findFirst()
                .orElse(null);

            device.setActiveDeviceConfiguration(fullProfile);
            pagerActivity.dismissProgressDialog();
            return;
        }
        // All other devices are saved with background execution allowed, overwrite allowed and
        // high network priority. Both callbacks receive this fragment explicitly and close the
        // dialog.
        device.saveWithOptions(EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND, HCEntity.HCEntityOptions.HC_ENTITY_SAVE_ALLOW_OVERWRITE, HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY), (saveObject, saveResult) -> onSaveSuccess(WizardDeviceAddDogFragment.this, saveObject, saveResult), (entity, error)-> onSaveError(WizardDeviceAddDogFragment.this, (entity), error));

    }

    /**
     * Navigation depends on whether the wizard carries a dog id: without one the user goes back to
     * AddDevicesActivity, and with one to WeHuntActivity. FLAG_ACTIVITY_CLEAR_TOP closes the
     * activities above an existing instance in the task. saveResult is not checked.
     */
    private static void onSaveSuccess(WizardDeviceAddDogFragment wizardDeviceAddDogFragment, HCEntity saveObject, boolean saveResult) {
        wizardDeviceAddDogFragment.pagerActivity.dismissProgressDialog();
        if(wizardDeviceAddDogFragment.pagerActivity.getDogProfileEntityId() == null)
        {
            Intent intent = new Intent(wizardDeviceAddDogFragment.getActivity(), AddDevicesActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            wizardDeviceAddDogFragment.startActivity(intent);
        }
        else
        {
            Intent intent = new Intent(wizardDeviceAddDogFragment.getActivity(), WeHuntActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            wizardDeviceAddDogFragment.startActivity(intent);
        }
    }

    /**
     * Closes the dialog, logs the error and shows its localized description to the user.
     */
    private static void onSaveError(WizardDeviceAddDogFragment wizardDeviceAddDogFragment, HCEntity entity, com.briririx.connect.errorhandling.Error error)
    {
        wizardDeviceAddDogFragment.pagerActivity.dismissProgressDialog();
        Timber.e(error.toString());
        UIUtils.showMessage(error.getLocalizedErrorDescription((Context) wizardDeviceAddDogFragment.getActivity()), wizardDeviceAddDogFragment.getActivity());
    }

    /**
     * Compares against the device's active dog id. submit calls this after setActiveDogId, so it
     * returns the profile just selected unless that selection had a null id.
     */
    private static boolean isActiveDogProfile(WizardDeviceAddDogFragment wizardDeviceAddDogFragment, DogProfile dogProfile) {
        return dogProfile.getEntityId().equals(wizardDeviceAddDogFragment.device.getActiveDogProfileId());
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof WizardScreenSliderPagerActivity){
            pagerActivity = (WizardScreenSliderPagerActivity) context;
        }
    }

    public static WizardDeviceAddDogFragment newInstance() {
        return new WizardDeviceAddDogFragment();
    }
}
