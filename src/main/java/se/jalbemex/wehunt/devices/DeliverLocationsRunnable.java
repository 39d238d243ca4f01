/*
 * Hands a captured location list to a loader result with a null error when run, so the delivery
 * can be queued and executed later as a task.
 */
package se.jalbemex.wehunt.devices;

import java.util.ArrayList;

/* Runnable for calling delegate with result */
public final class DeliverLocationsRunnable implements Runnable {
    public final GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult loaderResult;
    public final ArrayList arrayList;

    public DeliverLocationsRunnable(GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult loaderResult, ArrayList arrayList) {
        this.loaderResult = loaderResult;
        this.arrayList = arrayList;
    }

    @Override
    public final void run() {
        /* Send result to delegate */
        loaderResult.locationsLoaded(this.arrayList, null);
    }
}
