/*
 * Lets the user pick or create a dog profile and attaches it to the first local device that has no
 * active configuration yet, then returns to AddDevicesActivity. onCreate loads the signed-in
 * user's profiles from ObjectsStore before the view exists, so onViewCreated can build the spinner
 * adapter and hide the card when there are no profiles. A single result launcher opens
 * EditDogActivity and, on success, reloads the list and selects the returned dog. linkDevice
 * copies the selected profile and its entity id onto the device as its configuration,
 * configuration id and dog id.
 */
package se.jalbemex.wehunt.devices.wizard;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Spinner;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.card.MaterialCardView;
import com.briririx.connect.security.SecurityManager;

import java.util.ArrayList;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.adapters.DogAdapter;
import se.jalbemex.wehunt.datahandling.DogProfile;
import se.jalbemex.wehunt.datahandling.ObjectsStore;
import se.jalbemex.wehunt.devices.AddDevicesActivity;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.LocalGPSDevice;
import se.jalbemex.wehunt.mydogs.EditDogActivity;

public class WizardDeviceAddDogGarminFragment extends Fragment
{
    public WizardScreenSliderPagerActivity pagerActivity = null;

    public MaterialButton confirmButton;
    public MaterialButton addDogButton;
    public Spinner        dogSpinner      = null;
    /**
     * Filled in onCreate, which runs before onViewCreated, so the adapter is built from the loaded
     * list.
     */
    public ArrayList<DogProfile> dogProfiles;
    public ActivityResultLauncher<Intent> activityLauncher;
    public MaterialCardView cardView;


    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_wizard_device_add_dog_garmin, container,false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        cardView = view.findViewById(R.id.cardView);
        dogSpinner = (Spinner)view.findViewById(R.id.dogSpinner);
        dogSpinner.setAdapter(new DogAdapter(dogProfiles, getActivity()));

        // The card is shown only when at least one profile loaded in onCreate; the result callback
        // does not change its visibility.
        if (dogProfiles != null && !dogProfiles.isEmpty()) {
            cardView.setVisibility(View.VISIBLE);
        }
        else
        {
            cardView.setVisibility(View.GONE);
        }

        dogSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int pos,long id) {
                // Position 0 shows the add-dog button and any other position hides it, so the
                // button is offered only while the first row is selected.
                if(pos == 0){
                    addDogButton.setVisibility(View.VISIBLE);
                }
                else{
                    addDogButton.setVisibility(View.GONE);
                }
                // An item was selected. You can retrieve the selected item using
                // parent.getItemAtPosition(pos)
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }
        });

        // Registered before the fragment starts, as registerForActivityResult requires. On
        // RESULT_OK the store is re-read and the spinner moves to the entity id returned by
        // EditDogActivity; other result codes change nothing.
        activityLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                result -> {
                    if(result.getResultCode() == Activity.RESULT_OK){
                        dogProfiles = new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(),DogProfile.class));
                        ((DogAdapter)dogSpinner.getAdapter()).updateAdapter(dogProfiles,getActivity());
                        String entityId = result.getData().getStringExtra("entityId");
                        int index = ((DogAdapter)dogSpinner.getAdapter()).getItemAtPosition(entityId);
                        dogSpinner.setSelection(index);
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

        confirmButton = (MaterialButton)view.findViewById(R.id.confirmButton);
        confirmButton.setOnClickListener(this::onConfirmClick);
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        dogProfiles  = new ArrayList<>(ObjectsStore.getInstance().getObjects(SecurityManager.defaultSecurityManager().getUser().getEntityId(),DogProfile.class));
    }

    private void onConfirmClick(View v)
    {
        // Picks the first local device with a null active configuration id; if there is none,
        // linkDevice gets null and returns immediately.
        linkDevice(DevicesManager.instance().getLocalDevices().stream().filter(device -> hasNoConfiguration(device)).findFirst().orElse(null));
    }

    public final void linkDevice(LocalGPSDevice device)
    {
        if (device == null)
        {
            return;
        }

        // Get the selected dog profile.
        String dogProfileId = null;
        if (dogSpinner.getSelectedItem() != null)
            dogProfileId = ((DogProfile) dogSpinner.getSelectedItem()).getEntityId();

        // The selected entity id is matched against the loaded profiles. A null or unmatched id
        // gives a null profile, and that null profile and id are still written to the device
        // below.
        final String finalDogprofile =  dogProfileId;
        DogProfile fullProfile = dogProfiles.stream()
            .filter(prof -> prof.getEntityId().equals(finalDogprofile))
            .findFirst()
            .orElse(null);

        // The configuration id and the dog id both take the selected profile's entity id, so after
        // this call the device no longer passes hasNoConfiguration unless that id was null.
        device.setActiveDeviceConfiguration(fullProfile);
        device.setActiveConfigurationId(dogProfileId);
        device.setActiveDogId(dogProfileId);
        // Returns to AddDevicesActivity, closing the activities above it in the task.
        Intent intent = new Intent(getActivity(), AddDevicesActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
    }

    /**
     * A device counts as unlinked while its active configuration id is null.
     */
    private static boolean hasNoConfiguration(LocalGPSDevice device) {
        return device.getActiveConfigurationId() == null;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if(context instanceof WizardScreenSliderPagerActivity){
            pagerActivity = (WizardScreenSliderPagerActivity) context;
        }
    }

    public static WizardDeviceAddDogGarminFragment newInstance() {
        return new WizardDeviceAddDogGarminFragment();
    }
}
