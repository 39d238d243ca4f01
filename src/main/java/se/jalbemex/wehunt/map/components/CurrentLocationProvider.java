/*
 * Supplies the map with a LocationSource backed by the fused location provider. activate stores
 * the map's listener and starts high-accuracy updates if fine or coarse location permission is
 * granted, every location in each result is passed to the listener, and deactivate stops the
 * updates.
 */
package se.jalbemex.wehunt.map.components;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;

import androidx.core.content.ContextCompat;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.maps.LocationSource;

import se.jalbemex.wehunt.WeHuntApplication;

public class CurrentLocationProvider implements LocationSource {
	/**
	 * Created on each activate and cleared by deactivate.
	 */
	public LocationCallback locationCallback;
	public final FusedLocationProviderClient locationClient;
    public LocationSource.OnLocationChangedListener listener;

    public CurrentLocationProvider(Context context) {
    	this.locationClient = LocationServices.getFusedLocationProviderClient(WeHuntApplication.getContext());
    }

    @Override
    public void activate(LocationSource.OnLocationChangedListener listener) {
        this.listener = listener;

		// Create location callback
        locationCallback = new LocationCallback() {
            @Override
            public void onLocationResult(LocationResult locationResult) {
                for (Location location : locationResult.getLocations()) {
                    CurrentLocationProvider.this.onLocationChanged(location);
                }
            }
        };

        // Request location updates
        if (ContextCompat.checkSelfPermission(WeHuntApplication.getContext(), Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
        		ContextCompat.checkSelfPermission(WeHuntApplication.getContext(), Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
        	// Without either permission no updates are requested, so the listener never receives a
        	// location.
        	locationClient.requestLocationUpdates(createLocationRequest(), locationCallback, null);
        }
    }

    public LocationRequest createLocationRequest() {
        LocationRequest locationRequest = new LocationRequest();
        // Aims for a fix about every 5 s, but accepts them as often as every 1 s when they are
        // available.
        locationRequest.setInterval(5000);
        locationRequest.setFastestInterval(1000);
        locationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
        return locationRequest;
    }

    @Override
    public void deactivate() {
    	// Clearing the callback makes a repeated deactivate do nothing.
    	if (locationClient != null && locationCallback != null) {
    		locationClient.removeLocationUpdates(locationCallback);
    		locationCallback = null;
    	}
    }

    /**
     * Drops locations that arrive while no listener is set.
     */
    public void onLocationChanged(Location location) {
    	if (this.listener != null) {
    		this.listener.onLocationChanged(location);
    	}
    }
}
