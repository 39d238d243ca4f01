/*
 * Flattens a GPSLocation into a record of public fields. The device id, name, color and
 * configuration type come from the GPSLocation, while the coordinates, accuracy, time, speed and
 * bearing come from its Android Location. The owner comes from the current user rather than from
 * the location, and the stand flag is read from the location extras. The vendor and existsInSlave
 * fields stay unset until their setters are called.
 */
package se.jalbemex.wehunt.firebase;

import android.os.BaseBundle;

import com.briririx.lmmap.CurrentUserIds;

import se.jalbemex.wehunt.devices.model.GPSLocation;

public class FirebaseGpsLocationObject {
	public String deviceId;
	public String owner;
	public String name;
	public String color;
	public String type;
	public String vendor;
	public double latitude;
	public double longitude;
	public float accuracy;
	public long timestamp;
	public float speed;
	public float azimut;
	public boolean visible;
	public boolean stand;
	/**
	 * Stays null, rather than false, until setExistsInSlave is called.
	 */
	public Boolean existsInSlave = null;

	public FirebaseGpsLocationObject(GPSLocation location, boolean visible) {
		// A null location leaves every field at its Java default: null strings, zero numbers and
		// false flags.
		if (location == null)
			return;
		this.deviceId = location.getGpsId();
		this.owner = CurrentUserIds.currentUserEntityId();
		this.name = location.getName();
		this.color = location.getColor();
		this.type = location.getConfigurationType();
		this.latitude = location.getLocation().getLatitude();
		this.longitude = location.getLocation().getLongitude();
		this.accuracy = location.getLocation().getAccuracy();
		this.timestamp = location.getLocation().getTime();
		this.speed = location.getLocation().getSpeed();
		// The Location bearing in degrees is stored under the field name azimut.
		this.azimut = location.getLocation().getBearing();
		this.visible = visible;
		try {
			// A missing "stand" key reads as false. An exception here is printed, and stand keeps
			// its default of false while the other fields stay filled.
			BaseBundle extras = location.getLocation().getExtras();
			if (extras != null)
				this.stand = extras.getBoolean("stand");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setExistsInSlave(Boolean existsInSlave) {
		this.existsInSlave = existsInSlave;
	}

	public void setVendor(String vendor) {
		this.vendor = vendor;
	}
}
