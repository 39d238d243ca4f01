/*
 * Builds a record of a user's published location with public fields. It takes the name and id from
 * a User and the coordinates, accuracy and time from an Android Location. The check-in point
 * coordinates, id and name come from a CheckInInfo. Each source may be null, which leaves its
 * fields at defaults.
 */
package se.jalbemex.wehunt.firebase;

import android.location.Location;

import com.briririx.connect.datalayer.users.User;

import se.jalbemex.wehunt.location.CheckInInfo;

public class FirebaseUserLocationObject {
	public String name;
	public String deviceId;
	public int isPublishing;
	public double latitude;
	public double longitude;
	public float accuracy;
	public long timestamp;
	public double checkInLatitude;
	public double checkInLongitude;
	public String checkInPoIId;
	public String checkInPoIName;
	public Boolean existsInSlave = null;

	public FirebaseUserLocationObject(final User user, Location location, CheckInInfo checkInInfo, final boolean publishLocation) {
		if (user != null) {
			// A null user leaves name and deviceId null. The id used is the user's entity id.
			this.name = user.getFullName(null);
			this.deviceId = user.getEntityId();
		}

		// The publish flag is stored as 1 or 0 rather than as a boolean.
		this.isPublishing = publishLocation ? 1 : 0;

		if (location != null) {
			this.latitude = location.getLatitude();
			this.longitude = location.getLongitude();
			this.accuracy = location.getAccuracy();
			this.timestamp = location.getTime();
		}

		// Without check-in info, both check-in coordinates stay 0.0 and the point-of-interest id
		// and name stay null.
		if (checkInInfo != null) {
			this.checkInLatitude = checkInInfo.getLatitude();
			this.checkInLongitude = checkInInfo.getLongitude();
			this.checkInPoIId = checkInInfo.getPoIId();
			this.checkInPoIName = checkInInfo.getPoIName();
		}
	}

	public void setExistsInSlave(Boolean existsInSlave) {
		this.existsInSlave = existsInSlave;
	}
}
