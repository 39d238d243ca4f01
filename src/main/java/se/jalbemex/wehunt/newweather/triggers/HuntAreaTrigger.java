/*
 * Weather trigger tied to one hunt area, identified by an id that is kept while the group and
 * listener are transient. update asks for weather when the area's updated time is newer than the
 * last one seen. getCurrentLocation supplies the centre of the area's border bounding box, falling
 * back to the user's position. When huntAreaGroup is unset, the group is looked up by id through
 * HuntDataManager each time it is needed. A successful centre computation notifies the listener,
 * including when it happens inside getCurrentLocation or the forms notification handlers.
 */
package se.jalbemex.wehunt.newweather.triggers;

import android.location.Location;

import com.briririx.connect.v2.HCEntity;

import java.util.Date;

import net.wotonomy.foundation.NSNotification;

import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.location.HunterLocationManager;
import se.jalbemex.wehunt.newweather.WeatherTrigger;
import se.jalbemex.wehunt.newweather.WeatherTriggerListener;

public class HuntAreaTrigger implements WeatherTrigger
{
	private static final long serialVersionUID = 2L;
	/**
	 * Only this id, the last seen update time and the computed centre are non-transient; the group
	 * and listener must be set again after deserializing.
	 */
	private final String mHuntAreaId;
	private Date mLatestHuntAreaUpdatedTime;
	private Double mHuntAreaCenterLocationLatitude;
	private Double mHuntAreaCenterLocationLongitude;

	public transient HuntAreaGroup huntAreaGroup;
	public transient WeatherTriggerListener listener;

	public HuntAreaTrigger(String huntAreaId)
	{
		this.mHuntAreaId = huntAreaId;
	}

	public HuntAreaTrigger(HuntAreaGroup group)
	{
		this.mHuntAreaId = group.getEntityId();
		this.huntAreaGroup = group;
	}

	/**
	 * Centre of the bounding box of a flat "lat,lon,lat,lon" list. For example,
	 * "57.0,12.0,58.0,14.0" gives 57.5, 13.0. The latitude maximum starts at 0.0, so null is returned unless
	 * some latitude is above zero, which includes an empty list.
	 */
	public final Location calculateCenterLocation(HuntAreaGroup group)
	{
		String borderCoordinates = group.getBorderCoordinates();
		if(borderCoordinates != null)
		{
			String [] coordinates = borderCoordinates.split(",");
			double maxLatitude = 0.0;
			double minLatitude = Double.MAX_VALUE;
			double maxLongitude = -Double.MAX_VALUE;
			double minLongitude = Double.MAX_VALUE;
			// Stopping at length-1 drops a trailing unpaired value: "57.0,12.0,58.0" uses only the
			// pair 57.0,12.0. A non-numeric entry throws NumberFormatException to the caller.
			for(int i=0;i<coordinates.length-1;i+=2)
			{
				double lat = Double.parseDouble(coordinates[i]);
				double lon = Double.parseDouble(coordinates[i+1]);
				minLatitude = Math.min(minLatitude,lat);
				minLongitude = Math.min(minLongitude,lon);
				maxLatitude = Math.max(maxLatitude, lat);
				maxLongitude = Math.max(maxLongitude, lon);
			}
			if(maxLatitude > 0.0)
			{
				double centerLatitude = minLatitude + (maxLatitude-minLatitude)*0.5;
				double centerLongitude = minLongitude + (maxLongitude-minLongitude)*0.5;

				Location location = new Location("");
				location.setLatitude(centerLatitude);
				location.setLongitude(centerLongitude);
				return location;
			}
		}
		return null;
	}

	@Override
	public void cleanup()
	{
	}

	public final void notifyListener()
	{
		if (getListener() != null)
		{
			getListener().weatherTriggered();
		}
	}

	public final Date getHuntAreaUpdatedTime()
	{
		HCEntity area = this.huntAreaGroup;
		if(area == null)
		{
			area = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(mHuntAreaId);
		}
		if(area != null)
		{
			return area.getUpdated();
		}
		return null;
	}

	public final void updateCenterLocation()
	{
		HuntAreaGroup area = this.huntAreaGroup;
		if(area == null)
		{
			area = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(mHuntAreaId);
		}
		// If the area is unknown or gives no centre, the stored centre stays as it was and no
		// notification is sent.
		if(area != null)
		{
			Location location = calculateCenterLocation(area);
			if(location != null)
			{
				mHuntAreaCenterLocationLatitude = location.getLatitude();
				mHuntAreaCenterLocationLongitude = location.getLongitude();
				notifyListener();
			}
		}
	}

	public Location getCurrentLocation()
	{
		// The centre is computed lazily on first use, so this call may notify the listener as a
		// side effect.
		if(mHuntAreaCenterLocationLatitude == null || mHuntAreaCenterLocationLongitude == null) updateCenterLocation();
		if(mHuntAreaCenterLocationLatitude != null && mHuntAreaCenterLocationLongitude != null)
		{
			Location location = new Location("");
			location.setLatitude(mHuntAreaCenterLocationLatitude);
			location.setLongitude(mHuntAreaCenterLocationLongitude);
			return location;
		}
		// Without a centre, the user's position is copied into a new Location that holds only
		// latitude and longitude.
		Location userLocation = HunterLocationManager.instance().getUserLocation();
		if(userLocation != null)
		{
			Location location = new Location("");
			location.setLatitude(userLocation.getLatitude());
			location.setLongitude(userLocation.getLongitude());
			return location;
		}
		return null;
	}

	@Override
	public Date getLastTriggingTime()
	{
		return this.mLatestHuntAreaUpdatedTime;
	}

	@Override
	public WeatherTriggerListener getListener()
	{
		return this.listener;
	}

	public void handleFormsLoadFailedNotification(NSNotification notification)
	{
		updateCenterLocation();
	}

	public void handleFormsLoadedNotification(NSNotification notification)
	{
		updateCenterLocation();
	}

	@Override
	public boolean isActive()
	{
		return true;
	}

	@Override
	public void reset()
	{
		// Clearing the stored time makes the next update trigger, provided the area's updated time
		// can be read.
		this.mLatestHuntAreaUpdatedTime = null;
	}

	@Override
	public void setListener(WeatherTriggerListener listener)
	{
		this.listener = listener;
	}

	@Override
	public void update()
	{
		Date updated = getHuntAreaUpdatedTime();
		if(updated != null)
		{
			// Fires when no centre has been computed yet, nothing was seen before, or the area
			// changed since. For example, a stored 10:00 with the area updated at 10:05 triggers,
			// while an equal time does not.
			if(this.mHuntAreaCenterLocationLatitude == null || this.mLatestHuntAreaUpdatedTime == null || this.mLatestHuntAreaUpdatedTime.before(updated))
			{
				this.mLatestHuntAreaUpdatedTime = updated;
				notifyListener();
			}
		}
	}

}
