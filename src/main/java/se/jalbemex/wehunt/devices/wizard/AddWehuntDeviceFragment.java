/*
 * Wizard screen for registering a WeHunt device by typing its serial. The submit button stays
 * disabled until the trimmed field holds exactly 15 characters, and a tap passes the field's text
 * to the wizard activity's validateWeHuntDevice with the IMEI register type.
 */
package se.jalbemex.wehunt.devices.wizard;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.devices.ui.GPSActivity;

public class AddWehuntDeviceFragment extends Fragment {

    public MaterialButton submitButton;
    public EditText serialField;
    /**
     * Assigned in onAttach only when the host is the wizard activity; onSubmitClicked calls it
     * without a null check.
     */
    public WizardScreenSliderPagerActivity wizardActivity=null;

    public static AddWehuntDeviceFragment newInstance() {
        return new AddWehuntDeviceFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        if(context instanceof WizardScreenSliderPagerActivity){
            this.wizardActivity=(WizardScreenSliderPagerActivity)context;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.add_device_title);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        return (ViewGroup) inflater.inflate(R.layout.fragment_add_wehunt_device, container, false);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        submitButton = view.findViewById(R.id.wizard_submit_button);
        // Starts disabled because the field is empty; the watcher below re-enables or disables it
        // on each edit.
        submitButton.setEnabled(false);
        serialField=(EditText) view.findViewById(R.id.device_serial_field);
        serialField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {


                // Spaces are trimmed before counting, so 15 characters pasted with surrounding
                // spaces still enable submit, while 14 or 16 disable it.
                if(s.toString().trim().length()== 15){
                    submitButton.setEnabled(true);
                }else{
                    submitButton.setEnabled(false);
                }

            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });

        submitButton.setOnClickListener(this::onSubmitClicked);

    }

    private void onSubmitClicked(View view) {
        // Passes the untrimmed text, so any surrounding spaces that passed the length check are
        // sent along.
        wizardActivity.validateWeHuntDevice(serialField.getText().toString(), GPSActivity.RegisterType.imei);

    }

}
