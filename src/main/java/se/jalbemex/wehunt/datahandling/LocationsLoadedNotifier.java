/*
 * Runnable that carries a loader callback and a location list and, when run, hands that same list
 * reference to locationsLoaded with null as the second argument, so changes made to the list
 * before run are seen.
 */
package se.jalbemex.wehunt.datahandling;

import java.util.ArrayList;

import se.jalbemex.wehunt.devices.GPSDeviceLocationsManager;

public final class LocationsLoadedNotifier implements Runnable
{
	public final GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult loaderResult;
	public final ArrayList locations;

	public LocationsLoadedNotifier(GPSDeviceLocationsManager.GPSDeviceLocationsLoaderResult loaderResult, ArrayList locations)
	{
		this.loaderResult = loaderResult;
		this.locations = locations;
	}

	@Override
	public final void run()
	{
		loaderResult.locationsLoaded(locations, null);
	}
}
