/*
 * Weather trigger that fires when the device has moved more than 1000 metres from where it last
 * fired, or when there is no earlier trigger. update manages a fused-location callback that
 * requests low-power updates every minute. Each delivered location is stored, the callback is
 * unregistered and cleared, and then the distance is checked. The constructor calls
 * getCurrentLocation, which creates the location client and so makes isActive true. After
 * deserialization the constructor does not run, so isActive is false until the client is
 * initialized again.
 */
package se.jalbemex.wehunt.newweather.triggers;

import android.location.Location;

import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationCallback;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationResult;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnSuccessListener;

import java.util.Date;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.newweather.WeatherTrigger;
import se.jalbemex.wehunt.newweather.WeatherTriggerListener;

public class WeatherDistanceTrigger implements WeatherTrigger
{
	private static final long serialVersionUID = 2L;
	public static final int DISTANCE_THRESHOLD_METERS = 1000;
	public transient FusedLocationProviderClient locationClient;
	private Double mLastTriggingLocationLatitude;
	private Double mLastTriggingLocationLongitude;
	public transient LocationCallback locationCallback;
	public transient Location currentLocation = null;
	private Date mLatestTriggingTime;
	public transient boolean providerInitialized;

	public transient WeatherTriggerListener listener;

	public WeatherDistanceTrigger()
	{
		getCurrentLocation();
	}

	public final void checkDistanceAndTrigger(Location location)
	{
		if(location != null)
		{
			// Any missing part of the last trigger state forces a trigger, so the first location
			// after construction or reset always fires.
			boolean trigger = this.mLastTriggingLocationLatitude == null || this.mLastTriggingLocationLongitude == null || this.mLatestTriggingTime == null;
			if(!trigger)
			{
				Location ref = new Location("");
				ref.setLatitude(this.mLastTriggingLocationLatitude);
				ref.setLongitude(this.mLastTriggingLocationLongitude);
				float distance = location.distanceTo(ref);
				// The check is strictly greater: a point 1500 m away triggers, while exactly 1000
				// m or 800 m does not and the reference point stays put.
				trigger = distance > DISTANCE_THRESHOLD_METERS;
			}

			if(trigger)
			{
				// The reference is where the trigger last fired, not the latest update, so small
				// moves add up until they pass the threshold.
				this.mLastTriggingLocationLatitude = location.getLatitude();
				this.mLastTriggingLocationLongitude = location.getLongitude();
				this.mLatestTriggingTime = new Date();
				if(getListener() != null)
				{
					getListener().weatherTriggered();
				}
			}
		}
	}

	@Override
	public void cleanup()
	{
		if(this.locationClient != null && this.locationCallback != null)
		{
			this.locationClient.removeLocationUpdates(this.locationCallback);
			this.locationCallback = null;
		}
	}

	public final boolean isSupported()
	{
		return true;
	}

	public LocationRequest createLocationRequest()
	{
		LocationRequest request = new LocationRequest();
		request.setInterval(1 * 60 * 1000);
		request.setPriority(LocationRequest.PRIORITY_LOW_POWER);
		return request;
	}

	public void onLocationUpdate(Location location)
	{
		this.currentLocation = location;
		// Updates are one-shot: the callback is removed after the first location, so no more
		// results arrive until update registers again.
		if(this.locationClient != null)
		{
			if(this.locationCallback != null)
			{
				this.locationClient.removeLocationUpdates(locationCallback);
				this.locationCallback = null;
			}
		}
		checkDistanceAndTrigger(this.currentLocation);
	}

	public final void updateCurrentLocation(Location location)
	{
		if(location != null)
		{
			this.currentLocation = location;
		}
	}

	public Location getCurrentLocation()
	{
		// Returns the location known before this call; the asynchronous last-location request only
		// refreshes currentLocation for later calls.
		Location location = this.currentLocation;
		if(this.locationClient != null)
		{
			try
			{
				this.locationClient.getLastLocation().addOnSuccessListener(new OnSuccessListener<Location>()
				{
					@Override
					public void onSuccess(Location location)
					{
						if(location != null)
						{
							WeatherDistanceTrigger.this.currentLocation = location;
						}
					}
				});
			}
			catch (SecurityException e)
			{
				// Thrown when location permission is missing; the stored or fallback location is
				// still returned.
				e.printStackTrace();
			}
		}
		else
		{
			// With no client yet, this call only creates it, so nothing is requested until a later
			// call.
			initLocationClient();
		}

		if(location == null)
		{
			// Falls back to the last trigger position when no live location has arrived.
			if(this.mLastTriggingLocationLatitude != null && this.mLastTriggingLocationLongitude != null)
			{
				location = new Location("");
				location.setLongitude(mLastTriggingLocationLongitude);
				location.setLatitude(mLastTriggingLocationLatitude);
			}
		}

		return location;
	}

	@Override
	public Date getLastTriggingTime()
	{
		return this.mLatestTriggingTime;
	}

	@Override
	public WeatherTriggerListener getListener()
	{
		return this.listener;
	}

	public final void initLocationClient()
	{
		this.locationClient = LocationServices.getFusedLocationProviderClient(WeHuntApplication.getContext());
		this.providerInitialized = true;
	}

	@Override
	public boolean isActive()
	{
		return this.providerInitialized;
	}

	@Override
	public void reset()
	{
		this.mLastTriggingLocationLatitude = null;
		this.mLastTriggingLocationLongitude = null;
		this.mLatestTriggingTime = null;
	}

	@Override
	public void setListener(WeatherTriggerListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void update()
	{
		// A call with no callback only creates one, and it is registered on the next call. That
		// call first removes any earlier registration so the callback is not added twice.
		if(this.locationCallback != null)
		{
			if(this.locationClient != null)
			{
				this.locationClient.removeLocationUpdates(locationCallback);
				try
				{
					this.locationClient.requestLocationUpdates(createLocationRequest(), this.locationCallback, null);
				}
				catch(SecurityException e)
				{
					e.printStackTrace();
				}
			}
		}
		else
		{
			this.locationCallback = new LocationCallback()
			{
				@Override
				public void onLocationResult(LocationResult locationResult)
				{
					for(Location location : locationResult.getLocations())
					{
						onLocationUpdate(location);
					}
				}
			};
		}
	}
}
