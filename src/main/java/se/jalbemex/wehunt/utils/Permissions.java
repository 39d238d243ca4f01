/*
 * Wraps Android runtime permission checks and requests for an Activity. checkLocationPermissions
 * tests fine location and, only on newer platform levels, foreground-service location and
 * notifications. It then passes the missing ones to collectPermissions and requests them all at
 * once. The request codes are handed to requestPermissions and come back in the activity's result
 * callback, where they tell the requests apart.
 */
package se.jalbemex.wehunt.utils;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;

public class Permissions {
    /**
     * Request codes returned to onRequestPermissionsResult; they must differ from each other for
     * the callback to know which request answered.
     */
    public static final int PERMISSION_LOCATION = 1001;
    public static final int PERMISSION_READ_EXTERNAL_STORAGE = 1002;
    public static final int PERMISSION_PHONE = 1003;
    public static final int PERMISSION_RECORD_AUDIO = 1004;
    public static final int PERMISSION_PICK_FROM_GALLERY = 1005;
    public static final int PERMISSION_CALENDAR = 1006;

    public static final int PERMISSION_POST_NOTIFICATIONS = 1007;

    public static void checkLocationPermissions(Activity thisActivity, int requestCode)
    {
        boolean gotFineLocationPermission = checkPermission(thisActivity, android.Manifest.permission.ACCESS_FINE_LOCATION);
        // FOREGROUND_SERVICE_LOCATION exists only from API 34 (UPSIDE_DOWN_CAKE) and
        // POST_NOTIFICATIONS only from API 33 (TIRAMISU), so on older levels each counts as
        // granted.
        boolean gotBackgroundPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE || checkPermission(thisActivity, android.Manifest.permission.FOREGROUND_SERVICE_LOCATION);
        boolean gotNotificationPermission = Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU || checkPermission(thisActivity, Manifest.permission.POST_NOTIFICATIONS);
        // When all three are held, no request is made and no system dialog appears.
        if (!gotFineLocationPermission || !gotBackgroundPermission || !gotNotificationPermission)
        {
            List<String> permissions = collectPermissions(!gotFineLocationPermission, !gotBackgroundPermission, !gotNotificationPermission);
            Permissions.askPermissions(thisActivity, permissions.toArray(new String[0]), requestCode);
        }
    }

    static public void askPermission(Activity activity, String permissionType, int permissionConstant)
    {
        ActivityCompat.requestPermissions(activity, new String[]{ permissionType }, permissionConstant);
    }

    static public void askPermissions(Activity activity, String[] permissionTypes, int permissionConstant)
    {
        ActivityCompat.requestPermissions(activity, permissionTypes, permissionConstant);
    }


    static public boolean checkPermission(Activity activity, String permission)
    {
        // Only PERMISSION_GRANTED counts; any other result gives false.
        return (ContextCompat.checkSelfPermission(activity, permission) == PackageManager.PERMISSION_GRANTED);
    }

    /**
     * Builds the list of permission names to request from three flags, repeating the version
     * checks so that permissions missing from older platforms are never added; e.g. all flags true
     * on API 33 yields fine location and notifications only. The list may be empty but is never
     * null.
     */
    @NonNull
    public static List<String> collectPermissions(boolean getLocationPermisions, boolean getBackgroundLocationPermissions, boolean getPushNotificationPermissions) {
        List<String> permissions = new ArrayList<>();

        if (getLocationPermisions)
            permissions.add(Manifest.permission.ACCESS_FINE_LOCATION);

        if (getBackgroundLocationPermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
            permissions.add(Manifest.permission.FOREGROUND_SERVICE_LOCATION);

        if (getPushNotificationPermissions && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            permissions.add(Manifest.permission.POST_NOTIFICATIONS);

        return permissions;
    }
}
