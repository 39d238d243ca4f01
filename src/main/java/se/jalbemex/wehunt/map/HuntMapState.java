/*
 * Keeps the hunt map's last camera position, zoom level, bearing and border coordinates in static
 * fields shared across the process. Only bearing changes are announced: setLastBearing posts
 * BEARING_CHANGED_NOTIFICATION with the new bearing as the notification object.
 */
package se.jalbemex.wehunt.map;

import com.google.android.gms.maps.model.LatLng;

import net.wotonomy.foundation.NSNotificationCenter;

/**
 * Hold static variables with information about current state of hunt map.
 *
 */
public class HuntMapState {
	public static final String BEARING_CHANGED_NOTIFICATION = "BEARING_CHANGED_NOTIFICATION";
	public static LatLng lastPosition; 
	public static float lastZoomLevel;
	public static float lastBearing;
	public static String lastUsedBorderCoords;

	public static float getLastBearing() {
		return HuntMapState.lastBearing;
	}

	public static LatLng getLastPosition() {
		return HuntMapState.lastPosition;
	}

	public static String getLastUsedBorderCoords() {
		return HuntMapState.lastUsedBorderCoords;
	}

	public static float getLastZoomLevel() {
		return HuntMapState.lastZoomLevel;
	}

	public static void setLastUserBorderCoords(String huntAreaBorderAsJson) {
		HuntMapState.lastUsedBorderCoords = huntAreaBorderAsJson;
	}

	/**
	 * Comparing first means a repeated identical bearing posts nothing. Because the field starts
	 * at 0, setting a bearing of 0 before any other value is never announced.
	 */
	public static void setLastBearing(final float bearing) {
		if(HuntMapState.lastBearing != bearing) {
			HuntMapState.lastBearing = bearing;
			NSNotificationCenter.defaultCenter().postNotification(BEARING_CHANGED_NOTIFICATION, HuntMapState.lastBearing);
		}
	}

	public static void setLastPosition(LatLng position) {
		HuntMapState.lastPosition = position; 
	}

	public static void setLastZoomLevel(float zoomLevel) {
		HuntMapState.lastZoomLevel = zoomLevel; 
	}
}
