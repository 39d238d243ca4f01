/*
 * Scans a barcode with the camera to identify a device, and offers a button that swaps to manual
 * tracker entry. The camera starts when the view is created, stops in onPause, and restarts in
 * onResume only after such a stop. The cameraStopped flag records that stop, so onResume does not
 * start the camera a second time on first display. Each decoded result goes to the host wizard
 * activity's validateDevice, with the register type chosen by barcode format.
 */
package se.jalbemex.wehunt.devices.wizard;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.android.material.button.MaterialButton;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.Result;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.devices.ui.GPSActivity;

public class WizardScanQRcodeFragment extends Fragment implements ZXingScannerView.ResultHandler
{
    public ZXingScannerView scannerView;
    public WizardScreenSliderPagerActivity pagerActivity = null;
    /**
     * True from the moment onPause stops the camera until onResume restarts it.
     */
    private boolean cameraStopped = false;

    public static WizardScanQRcodeFragment newInstance()
    {
        return new WizardScanQRcodeFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        getActivity().setTitle(R.string.add_device_button);
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState)
    {
        setHasOptionsMenu(true);
        return inflater.inflate(R.layout.fragment_wizard_scanner, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        scannerView = (ZXingScannerView) view.findViewById(R.id.zXScannerView);
        scannerView.setResultHandler(this);
        scannerView.startCamera();

        MaterialButton useImeiButton = (MaterialButton) view.findViewById(R.id.wehunt_imei_button);
        useImeiButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {

                // Replaces the wizard container's fragment with an AddTrackerDeviceFragment built
                // from its class with no arguments, tagged with ADDTRACKER's name.
                // commitAllowingStateLoss lets this commit even after state is saved, but then the
                // change can be lost on restore.
                getActivity().getSupportFragmentManager().beginTransaction()
                        .setReorderingAllowed(true)
                        .replace(R.id.fragmentContainerView2, AddTrackerDeviceFragment.class, null, WizardTags.ADDTRACKER.name())
                        .commitAllowingStateLoss();
            }
        });
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        if (context instanceof WizardScreenSliderPagerActivity)
        {
            pagerActivity = (WizardScreenSliderPagerActivity) context;
        }
    }

    @Override
    public void onResume()
    {
        super.onResume();
        if (cameraStopped && scannerView != null)
        {
            cameraStopped = false;
            // The result handler is set again together with the camera restart.
            scannerView.setResultHandler(this);
            scannerView.startCamera();
        }
    }

    @Override
    public void onPause()
    {
        if (scannerView != null)
        {
            scannerView.stopCamera();
            cameraStopped = true;
        }
        super.onPause();
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item)
    {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void handleResult(Result rawResult)
    {
        // CODE_128 barcodes register by imei, and every other format, QR codes included, registers
        // by easyid. pagerActivity is set only when the host is the wizard activity.
        GPSActivity.RegisterType type = rawResult.getBarcodeFormat() == BarcodeFormat.CODE_128 ? GPSActivity.RegisterType.imei : GPSActivity.RegisterType.easyid;
        pagerActivity.validateDevice(rawResult.getText(), type);
    }

}
