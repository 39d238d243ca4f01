/*
 * Shows a list of devices in a dialog and reports the one tapped back to the parent fragment
 * manager. newInstance packs the dog name and the device strings into the arguments. onViewCreated
 * reads the list back, shows only the text before each string's first comma, and wires up the list
 * and the close button. A tap sends the full, untrimmed string under SELECTED_DEVICE with the
 * DEVICE_KEY request key, then dismisses; the close button dismisses without sending a result.
 */
package se.jalbemex.wehunt.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.stream.Collectors;

import se.jalbemex.wehunt.R;

public class SelectDeviceDialogFragment extends DialogFragment {

    /**
     * Request key the parent listens on; SELECTED_DEVICE names the field inside that result
     * bundle.
     */
    public static final String DEVICE_KEY = "device_key";
    public static final String DEVICE_LIST = "device_list";
    public static final String DOG_NAME = "dog_name";
    public static final String SELECTED_DEVICE = "selected_device";

    public ListView deviceList;
    public MaterialButton confirmButton;

    // Factory method to create instance with arguments
    public static SelectDeviceDialogFragment newInstance(String dogName, ArrayList<String> deviceList) {
        SelectDeviceDialogFragment fragment = new SelectDeviceDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList(DEVICE_LIST, deviceList);
        args.putString(DOG_NAME, dogName);
        fragment.setArguments(args);
        return fragment;
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.small_select_collars_layout, container);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<String> collarListLocal;
        if (getArguments() != null) {
            collarListLocal  = getArguments().getStringArrayList(DEVICE_LIST);
        }else{
            collarListLocal = null;
        }

        // Mapping keeps order and size, so row i on screen matches index i in collarListLocal; for
        // example 'Buddy,ab12' is shown as 'Buddy'.
        ArrayList<String> firstSegments = collarListLocal.stream()
                .map(SelectDeviceDialogFragment::getFirstSegment)
                .collect(Collectors.toCollection(ArrayList::new));
        ArrayAdapter<String> configDogListAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, firstSegments);

        deviceList = view.findViewById(R.id.collar_list);
        confirmButton = view.findViewById(R.id.close_button_id);

        deviceList.setAdapter(configDogListAdapter);

        deviceList.setOnItemClickListener(((adapterView, view1, i, l) -> onDeviceItemClick(collarListLocal, adapterView, view1, i, l)));

        confirmButton.setOnClickListener(this::onCloseClicked);
    }

    /**
     * Splits on commas and keeps element zero, so a string without a comma comes back whole.
     */
    public static String getFirstSegment(String input) {
        return input.split(",")[0];
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onDeviceItemClick(ArrayList<String> collarListLocal, AdapterView<?> adapterView, View view, int i, long l){
        Bundle result = new Bundle();
        // Stores the full entry from collarListLocal at the list's checked position, not the
        // shortened label.
        result.putString(SELECTED_DEVICE, collarListLocal.get(deviceList.getCheckedItemPosition()));
        getParentFragmentManager().setFragmentResult(DEVICE_KEY, result);
        dismiss();
    }
}
