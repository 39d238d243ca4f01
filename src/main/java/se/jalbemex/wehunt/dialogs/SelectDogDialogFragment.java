/*
 * Shows a dialog listing dogs and returns the chosen one through the parent fragment manager.
 * newInstance stores a name and the dog strings in the arguments under "name" and "dogList".
 * onViewCreated reads them back, lists only the text before each first comma, and sets the title
 * from the name. Tapping a row publishes the full dog string under "selectedDog" with the "dogKey"
 * request key and dismisses; the close button only dismisses.
 */
package se.jalbemex.wehunt.dialogs;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.DialogFragment;

import com.google.android.material.button.MaterialButton;

import java.util.ArrayList;
import java.util.stream.Collectors;

import se.jalbemex.wehunt.R;

public class SelectDogDialogFragment extends DialogFragment {

    public ListView dogList;
    public TextView titleText;
    public MaterialButton confirmButton;

    // Factory method to create instance with arguments
    public static SelectDogDialogFragment newInstance(String fullHit, ArrayList<String> dogList) {
        SelectDogDialogFragment fragment = new SelectDogDialogFragment();
        Bundle args = new Bundle();
        args.putStringArrayList("dogList", dogList);
        args.putString("name", fullHit);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.small_select_dogs_layout, container);
    }
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ArrayList<String> dogListLocal;
        String name;
        if (getArguments() != null) {
            dogListLocal  = getArguments().getStringArrayList("dogList");
            name = getArguments().getString("name");
        } else {
            dogListLocal = null;
            name = null;
        }

        // Order is preserved, so row i shows the head of dogListLocal entry i; 'Bella,retriever'
        // appears as 'Bella'.
        ArrayList<String> firstBackTypes = dogListLocal.stream()
                .map(SelectDogDialogFragment::getFirstSegment)
                .collect(Collectors.toCollection(ArrayList::new));
        ArrayAdapter<String> configDogListAdapter = new ArrayAdapter<>(getContext(), android.R.layout.simple_list_item_1, firstBackTypes);

        titleText = view.findViewById(R.id.title_text_id);
        dogList = view.findViewById(R.id.collar_list);
        confirmButton = view.findViewById(R.id.close_button_id);


        if(dogList != null) {
            dogList.setAdapter(configDogListAdapter);
        }

        dogList.setOnItemClickListener(((adapterView, view1, i, l) -> onDogItemClick(dogListLocal, adapterView, view1, i, l)));

        confirmButton.setOnClickListener(this::onCloseClicked);

        // With a name, the title is the configure_your_dogs resource formatted with it; without
        // one, the title is left empty.
        titleText.setText(name != null ? getString(R.string.configure_your_dogs, name) : "");

    }

    /**
     * Returns everything before the first comma, or the whole input when it holds no comma.
     */
    public static String getFirstSegment(String input) {
        return input.split(",")[0];
    }

    private void onCloseClicked(View v) {
        dismiss();
    }

    private void onDogItemClick(ArrayList<String> dogListLocal, AdapterView<?> adapterView, View view, int i, long l){
        String selectedDog = dogListLocal.get(i);
        Bundle result = new Bundle();
        // The bundle carries the untrimmed entry, so the listener receives the full
        // comma-separated string rather than the displayed label.
        result.putString("selectedDog", dogListLocal.get(dogList.getCheckedItemPosition()));
        // Delivered through the parent fragment manager, so only a listener registered there for
        // "dogKey" receives it.
        getParentFragmentManager().setFragmentResult("dogKey", result);
        dismiss();
    }

}
