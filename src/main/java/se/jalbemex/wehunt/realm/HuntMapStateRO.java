/*
 * Realm snapshot of the hunt map's zoom, bearing, border coordinates and last position, stored
 * under one fixed primary key. init copies the current values from HuntMapState, and the getters
 * hand them back, rebuilding the position as a LatLng.
 */
package se.jalbemex.wehunt.realm;

import com.google.android.gms.maps.model.LatLng;

import io.realm.RealmObject;
import io.realm.annotations.PrimaryKey;
import io.realm.annotations.Required;

import se.jalbemex.wehunt.map.HuntMapState;

public class HuntMapStateRO extends RealmObject
{
	@PrimaryKey
	@Required
	public String key;
	public float LastZoomLevel;
	public float LastBearing;
	public String LastBorderCoords;
	public double LastPositionLat;
	public double LastPositionLon;

	public LatLng getLastPosition()
	{
		return new LatLng(LastPositionLat, LastPositionLon);
	}
	
	public String getLastBorderCoords()
	{
		return LastBorderCoords;
	}

	public float getLastZoomLevel()
	{
		return LastZoomLevel;
	}

	public float getLastBearing()
	{
		return LastBearing;
	}

	public void init()
	{
		// The constant key allows only one map-state row.
		key = "HuntMapStateUnique";
		LastBorderCoords = HuntMapState.getLastUsedBorderCoords();
		LastZoomLevel = HuntMapState.getLastZoomLevel();
		// Falls back to fixed coordinates when HuntMapState has no position, so the stored
		// position is not left at 0,0.
		if(HuntMapState.getLastPosition() != null)
		{
			LastPositionLat = HuntMapState.getLastPosition().latitude;
			LastPositionLon = HuntMapState.getLastPosition().longitude;
		}
		else
		{
			// Default position when no last position is known
			LastPositionLat = 61.810001373291016;
			LastPositionLon = 18.81999969482422;
		}

		LastBearing = HuntMapState.getLastBearing();
	}
}
