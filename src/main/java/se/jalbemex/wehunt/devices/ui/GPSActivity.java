package se.jalbemex.wehunt.devices.ui;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.devices.AddDevicesActivity;
import se.jalbemex.wehunt.devices.EditDeviceActivity;
import se.jalbemex.wehunt.devices.SelectDeviceToAddActivity;

/**
 * The GPS device screen of the drawer. Its registration and device pages are now the device
 * screens: with a "deviceId" extra it opens that device's details, otherwise the list of the
 * user's devices, from where a device is added. It keeps the kinds of code a device is
 * registered with.
 */
public class GPSActivity extends AbstractWeHuntActivity {

    /**
     * What a registration string is: a device's IMEI (15 digits), an administrator code, or the
     * easy id printed as a QR code on the device.
     */
    public enum RegisterType {
        imei,
        adminCode,
        easyid
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        String deviceId = getIntent().getStringExtra("deviceId");
        Intent intent;
        if (deviceId != null) {
            intent = new Intent(this, EditDeviceActivity.class);
            intent.putExtra("entityId", deviceId);
        } else {
            intent = new Intent(this, AddDevicesActivity.class);
        }
        startActivity(intent);
        finish();
    }

    public static void onGpsDialogClicked(DialogInterface dialogInterface, int which) {
        dialogInterface.dismiss();
    }

    /**
     * Starts adding a device.
     */
    public static void onGpsViewClicked(View view) {
        Context context = view.getContext();
        context.startActivity(new Intent(context, SelectDeviceToAddActivity.class));
    }

    /**
     * Opens the list of the user's devices.
     */
    public static void onGpsViewHandlerClicked(View view) {
        Context context = view.getContext();
        context.startActivity(new Intent(context, AddDevicesActivity.class));
    }
}
