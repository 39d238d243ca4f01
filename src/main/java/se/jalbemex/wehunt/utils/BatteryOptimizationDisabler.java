/*
 * create always returns the request variant. Its disableOptimizations opens the system request to
 * ignore battery optimizations for this package, unless the app is already exempt. The NoOp
 * variant does nothing.
 */
package se.jalbemex.wehunt.utils;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;

/**
 * Helper class to disable battery optimizations.
 *
 */
public abstract class BatteryOptimizationDisabler {

    public abstract void disableOptimizations(Context context);

    public static class NoOpBatteryOptimizationDisabler extends BatteryOptimizationDisabler {

        @Override
        public void disableOptimizations(Context context) {

        }

    }

    @TargetApi(Build.VERSION_CODES.M)
    public static class RequestIgnoreBatteryOptimizationDisabler extends BatteryOptimizationDisabler {

        @SuppressLint("BatteryLife")
        @Override
        public void disableOptimizations(Context context) {
            try {
                PowerManager powerManager = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                String packageName = context.getApplicationContext().getPackageName();
                // Returns early so an already exempt app is not prompted again.
                if (powerManager.isIgnoringBatteryOptimizations(packageName))
                    return;
                Intent intent = new Intent();
                intent.setAction(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS);
                intent.setData(Uri.parse("package:" + packageName));
                // Needed because the context may not be an Activity, and starting an activity from
                // such a context requires a new task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

    }

    public static BatteryOptimizationDisabler create() {
        return new RequestIgnoreBatteryOptimizationDisabler();
    }

}
