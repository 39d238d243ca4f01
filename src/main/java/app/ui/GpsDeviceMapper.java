/*
 * Function mapping a GPS device to whatever WehuntMapFragment.deviceLabel returns for it; both
 * constructors behave alike, the int being ignored.
 */
package app.ui;

import java.util.function.Function;

import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.map.WehuntMapFragment;

public final class GpsDeviceMapper implements Function<GPSDevice, Object> {
	public GpsDeviceMapper() {}

	public final Object apply(GPSDevice value) {
		return WehuntMapFragment.deviceLabel(value);
	}

	public GpsDeviceMapper(int i) {}
}
