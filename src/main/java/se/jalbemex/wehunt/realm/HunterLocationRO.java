/*
 * Realm record of one hunter position fix: setLocation copies time and coordinates from an Android
 * Location, getLatLng rebuilds them, and time is indexed for ordering.
 */
package se.jalbemex.wehunt.realm;

import android.location.Location;

import com.google.android.gms.maps.model.LatLng;

import io.realm.RealmObject;
import io.realm.annotations.Index;

public class HunterLocationRO extends RealmObject
{
	@Index
	public long time;
	public double latitude;
	public double longitude;

	public LatLng getLatLng()
	{
		return new LatLng(latitude, longitude);
	}

	public long getTime()
	{
		return time;
	}

	public void setLocation(Location location)
	{
		time = location.getTime();
		latitude = location.getLatitude();
		longitude = location.getLongitude();
	}
}
