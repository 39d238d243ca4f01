/*
 * Query completion callback that binds a loader to a result receiver: when the query responds, the
 * returned list goes to the loader for parsing, and the loader then reports to that receiver.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.v2.HCQuery;

import java.util.List;

public final class LocationsQueryCompletionDelegate implements HCQuery.QueryCompletionDelegate {
    public final DevicesManager.GPSDeviceLocationsManagerLoader loader;
    public final GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult loaderResult;

    public LocationsQueryCompletionDelegate(DevicesManager.GPSDeviceLocationsManagerLoader loader, GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult loaderResult) {
        this.loader = loader;
        this.loaderResult = loaderResult;
    }

    /**
     * The query and the load-more argument are not used here; only the raw list is forwarded.
     */
    @Override
    public final void queryResponse(HCQuery query, List list, HCQuery.LoadMoreResults loadMoreResults) {
        /* Parse the results and pass them to the delegate. */
        this.loader.parseAndCallDelegate(list, this.loaderResult);
    }
}
