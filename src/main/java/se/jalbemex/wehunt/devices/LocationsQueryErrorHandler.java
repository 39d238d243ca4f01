/*
 * Query error callback that reports a failed location query to the result receiver as a null list
 * paired with the error, the reverse of the success delivery, which passes a list with a null
 * error.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.v2.HCQuery;

public final class LocationsQueryErrorHandler implements HCQuery.QueryErrorHandler {
    public final GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult loaderResult;

    public LocationsQueryErrorHandler(GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult loaderResult) {
        this.loaderResult = loaderResult;
    }

    @Override
    public final void queryError(HCQuery query, com.briririx.connect.errorhandling.Error error) {
        /* The query encountered an error, deliver the error to the result */
        this.loaderResult.locationsLoaded(null, error);
    }
}
