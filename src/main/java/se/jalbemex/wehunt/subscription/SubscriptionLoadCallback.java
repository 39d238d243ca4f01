/*
 * When the current subscription loads, this callback stores it on the activity and prefills the
 * device count field. The value is the largest of 1, the devices covered by the package, and the
 * GPS devices created by the current user.
 */
package se.jalbemex.wehunt.subscription;

import AccessChecks.StringUtils;

import java.util.stream.Collectors;

import se.jalbemex.wehunt.billing.SubscriptionManager;
import se.jalbemex.wehunt.datahandling.Subscription;
import se.jalbemex.wehunt.devices.DevicesManager;
import se.jalbemex.wehunt.devices.model.GPSDevice;

public class SubscriptionLoadCallback implements SubscriptionManager.SubscriptionCallback
{
    public final SubscriptionGpsActivity activity;

    public SubscriptionLoadCallback(SubscriptionGpsActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public void onSubscriptionLoaded(Subscription subscription)
    {
        SubscriptionGpsActivity.setCurrentSubscription(activity, subscription);

        int numberOfPackageDevices = SubscriptionGpsActivity.countDevicesFor(activity, subscription);

        int numberOfRegisteredDevices = DevicesManager.instance().getDevices().stream().filter(SubscriptionLoadCallback::isOwnDevice).collect(Collectors.toList()).size();

        // For example, a package covering 2 devices and 4 own devices gives "4". Setting the text
        // also triggers the activity's price update.
        SubscriptionGpsActivity.getDeviceCountInput(activity).setText(String.valueOf(Math.max(1, Math.max(numberOfPackageDevices, numberOfRegisteredDevices))));
    }

    public static boolean isOwnDevice(GPSDevice gpsDevice)
    {
        return StringUtils.isCurrentUser(gpsDevice.getCreatedBy());
    }
}
