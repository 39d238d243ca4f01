/*
 * Snapshot of the phone's OS release and hardware identifiers, read from Build once when the
 * object is built, plus the given device id, which TimberRemoteTree uses as its log node name.
 */
package se.jalbemex.wehunt.remoteLog;

import android.os.Build;

public class DeviceDetails {

    public String deviceId;
    public String osVersion;
    public String manufacturer;
    public String brand;
    public String device;
    public String model;
    public String appVersionName;
    public int appVersionCode;

    public DeviceDetails(String deviceId) {
        this.deviceId = deviceId;
        osVersion = Build.VERSION.RELEASE;
        manufacturer = Build.MANUFACTURER;
        brand = Build.BRAND;
        device = Build.DEVICE;
        model = Build.MODEL;
        // Placeholder values: this constructor does not read the app's own version, so they stay
        // "" and -1 unless assigned later.
        appVersionName = "";
        appVersionCode = -1;
    }
}
