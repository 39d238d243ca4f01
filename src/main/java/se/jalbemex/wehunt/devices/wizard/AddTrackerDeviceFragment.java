/*
 * Wizard screen where the user either types a tracker's 15-character IMEI or opens a QR scanner.
 * The submit button is enabled only while the trimmed field holds exactly 15 characters, and
 * submitting passes the text to the wizard activity's validateDevice as an IMEI registration. For
 * the fragment's lifetime the window's soft input mode is switched to pan, and the previous mode
 * is restored in onDestroy.
 */
package se.jalbemex.wehunt.devices.wizard;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.EditText;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.devices.ui.GPSActivity;

public class AddTrackerDeviceFragment extends Fragment {
    /**
     * Request code sent with the camera permission request from the scan button.
     */
    public static final int REQUEST_CAMERA_PERMISSION = 1;

    public MaterialButton submitButton;
    public EditText imeiField;
    /**
     * Soft input mode captured in onCreate before switching to pan.
     */
    public int savedSoftInputMode;
    public WizardScreenSliderPagerActivity wizardActivity = null;

    public static AddTrackerDeviceFragment newInstance() {
        return new AddTrackerDeviceFragment();
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        if (context instanceof WizardScreenSliderPagerActivity) {
            this.wizardActivity = (WizardScreenSliderPagerActivity) context;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.add_device_title);
        savedSoftInputMode = getActivity().getWindow().getAttributes().softInputMode;
        // Pan keeps the focused field visible above the keyboard by moving the window instead of
        // resizing it.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        return inflater.inflate(R.layout.fragment_add_tracker_device, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Restore the soft input mode saved in onCreate
        if (getActivity()!=null && getActivity().getWindow()!=null) {
            getActivity().getWindow().setSoftInputMode(savedSoftInputMode);
        }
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
        submitButton.setEnabled(false);
        imeiField = (EditText) view.findViewById(R.id.device_serial_field);
        imeiField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Length is counted after trimming: "  123456789012345 " enables the button, while
                // 14 or 16 characters disable it.
                if (s.toString().trim().length() == 15) {
                    submitButton.setEnabled(true);
                } else {
                    submitButton.setEnabled(false);
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {
            }
        });

        submitButton.setOnClickListener(this::onSubmitClicked);

        MaterialButton scanButton = view.findViewById(R.id.tracker_scan_button);
        scanButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without camera permission this click only requests it; the scanner opens on a
                // click made after permission is granted.
                if (ContextCompat.checkSelfPermission(getContext(), Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
                    ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
                } else {
                    // Replaces the wizard container with the scanner, tagged SCANQRCODE;
                    // commitAllowingStateLoss avoids the exception a plain commit throws after the
                    // activity state has been saved.
                    getActivity().getSupportFragmentManager().beginTransaction().setReorderingAllowed(true).replace(R.id.fragmentcontainer, WizardScanQRcodeFragment.class, null, WizardTags.SCANQRCODE.name()).commitAllowingStateLoss();
                }
            }
        });
    }

    private void onSubmitClicked(View view) {
        // Sends the field's raw, untrimmed text to the wizard activity as an IMEI registration;
        // wizardActivity is set only when the host is the wizard.
        wizardActivity.validateDevice(imeiField.getText().toString(), GPSActivity.RegisterType.imei);
    }
}
