/*
 * Serializable holder for a weather location's name, county, municipality, coordinates, time zone
 * id and place id, all filled through setters. Coordinates are kept as two Doubles and turned into
 * a Location on demand, and the time zone is resolved lazily from its id.
 */
package se.jalbemex.wehunt.newweather.data;

import android.location.Location;

import java.io.Serializable;
import java.util.TimeZone;

public class WeatherPlace implements Serializable
{
	private static final long serialVersionUID = 1L;

	private String mName;
	private String mCounty;
	private String mMunicipality;
	private Double mLatitude;
	private Double mLongitude;
	private String mTimeZoneId;
	private TimeZone mTimeZone;

	private String mPlaceId;

	public String getCounty()
	{
		return this.mCounty;
	}

	/**
	 * Builds a fresh Location on each call; returns null unless both coordinates are set.
	 */
	public Location getLocation()
	{
		if(this.mLatitude != null && this.mLongitude != null)
		{
			Location location = new Location("");
			location.setLatitude(this.mLatitude);
			location.setLongitude(this.mLongitude);
			return location;
		}
		return null;
	}

	public String getMunicipality()
	{
		return this.mMunicipality;
	}

	public String getName()
	{
		return this.mName;
	}

	public String getPlaceId()
	{
		return this.mPlaceId;
	}

	public TimeZone getTimeZone()
	{
		// Resolved once and cached, so later calls return the same zone. Without an id
		// Europe/Stockholm is used, and an unknown id resolves to GMT, as TimeZone.getTimeZone
		// does.
		if(this.mTimeZone == null)
		{
			if(this.mTimeZoneId != null)
			{
				this.mTimeZone = TimeZone.getTimeZone(this.mTimeZoneId);
			}
			else
			{
				this.mTimeZone = TimeZone.getTimeZone("Europe/Stockholm");
			}
		}
		return this.mTimeZone;
	}

	public String getTimeZoneId()
	{
		return this.mTimeZoneId;
	}

	public void setCounty(String county)
	{
		this.mCounty = county;
	}

	public void setLocation(Location location)
	{
		// A null location clears both coordinates, so getLocation then returns null.
		if(location == null)
		{
			this.mLongitude = null;
			this.mLatitude = null;
			return;
		}
		this.mLongitude = location.getLongitude();
		this.mLatitude = location.getLatitude();
	}

	public void setMunicipality(String municipality)
	{
		this.mMunicipality = municipality;
	}

	public void setName(String name)
	{
		this.mName = name;
	}

	public void setPlaceId(String placeId)
	{
		this.mPlaceId = placeId;
	}

	public void setTimeZoneId(String timeZoneId)
	{
		this.mTimeZoneId = timeZoneId;
	}
}
