package se.jalbemex.wehunt.newweather.data;

import android.location.Location;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import se.jalbemex.wehunt.newweather.data.WeatherItem.WeatherItemType;

/**
 * One day of weather at one location. Equality and hash code use only mDay, so two instances for
 * the same day are equal even if their location or items differ.
 */
public class WeatherData implements Serializable {
	private static final long serialVersionUID = 1L;
	private Date mDay;
	/**
	 * Kept as two Doubles rather than a Location so that the object stays Serializable.
	 */
	private Double mLatitude;
	private Double mLongitude;
	private WeatherItem mDayWeatherSummary; //An observation, a daily summary or, if none of those is set, the first one-hour item
	private ArrayList<WeatherItem> mUnfilteredWeatherItems; 			//All one-hour and three-hour weather items
	/**
	 * Transient, so it is null after deserialization and getWeatherItems rebuilds it. Setting it
	 * to null forces a rebuild.
	 */
	public transient List<WeatherItem> weatherItems; 						// Cached filtered and sorted weather items
	private Date mNewestOneHourForecast;
	private MoonAndSunData mMoonAndSunData;


	/**
	 * Orders items ascending by period start time.
	 */
	public static int compareByPeriodStartTime(WeatherItem e1, WeatherItem e2) {
		return e1.getPeriodStartTime().compareTo(e2.getPeriodStartTime());
	}

	/**
	 * Items with a null type are ignored. Observation and daily items only compete for the summary
	 * and are never stored in the list. An observation always wins, daily replaces anything but an
	 * observation, and one-hour is used only when no summary exists yet.
	 */
	public void addWeatherItem(WeatherItem weatherItem) {
		if (weatherItem.getType() != null) {
			
			if (weatherItem.getType()==WeatherItemType.WEATHER_ITEM_TYPE_OBSERVATION) {
				mDayWeatherSummary =  weatherItem;
			}
			else if (weatherItem.getType()==WeatherItemType.WEATHER_ITEM_TYPE_DAILY) {
				//Only add if day item is not of type observation
				if (mDayWeatherSummary == null || mDayWeatherSummary.getType() != WeatherItemType.WEATHER_ITEM_TYPE_OBSERVATION) {
					mDayWeatherSummary =  weatherItem;
				}
			}
			else {
				
				if (weatherItem.getType()==WeatherItemType.WEATHER_ITEM_TYPE_ONE_HOUR) {
					// If there is no daily summary yet, use the one-hour item as the summary
					if (mDayWeatherSummary==null) {
						mDayWeatherSummary = weatherItem;
					}
					// Also keep track of the latest one hour forecast
					if (mNewestOneHourForecast == null) {
						// A null start time here leaves the field unset, so the next one-hour item
						// can set it.
						mNewestOneHourForecast = weatherItem.getPeriodStartTime();
					}
					else if (weatherItem.getPeriodStartTime()!=null) {
						//Update newest one hour forecast if the item we are about to add is newer then the previous one
						Date newestTime = weatherItem.getPeriodStartTime().after(mNewestOneHourForecast) ?  weatherItem.getPeriodStartTime() : mNewestOneHourForecast;
						if (newestTime==weatherItem.getPeriodStartTime()) {							
							mNewestOneHourForecast = weatherItem.getPeriodStartTime();
						}
					}
				}
				
				if (mUnfilteredWeatherItems == null) {
					mUnfilteredWeatherItems = new ArrayList<WeatherItem>();
				}
				mUnfilteredWeatherItems.add(weatherItem);
				// Invalidates the cached filtered list.
				weatherItems = null;
			}
			
		}		
	}

	
	@Override
	public boolean equals(Object obj) {
		if (this==obj) {
			return true;
		}
		if (obj == null) {
			return false;
		}
		if (getClass() != obj.getClass()) {
			return false;
		}
		WeatherData other = (WeatherData) obj;
		if (mDay == null) {
			if (other.mDay != null) {
				return false;
			}
		} else if (!mDay.equals(other.mDay)) {
			return false;
		}
		return true;
	}

	public Date getDay() {
		return mDay;
	}

	public WeatherItem getDayWeatherSummary() {
		return mDayWeatherSummary;
	}

	/**
	 * Builds a new Location on every call, with an empty provider. Returns null unless both
	 * coordinates are set.
	 */
	public Location getLocation() {
		if (mLatitude != null && mLongitude != null) {
			Location location = new Location("");
			location.setLatitude(mLatitude);
			location.setLongitude(mLongitude);
			return location;
		}
		return null;
	}

	public MoonAndSunData getMoonAndSunData() {
		return mMoonAndSunData;
	}

	/**
	 * Returns the one-hour items and the items that are not older than the newest one-hour forecast,
	 * sorted by period start time
	 */
	public List<WeatherItem> getWeatherItems() {
		// Stays null, and null is returned, until at least one non-summary item has been added.
		if (weatherItems == null) {
			List<WeatherItem> localItems = new ArrayList<WeatherItem>();
	
			if (mUnfilteredWeatherItems != null) {
				for (WeatherItem item : mUnfilteredWeatherItems) {
					if (WeatherItemType.WEATHER_ITEM_TYPE_ONE_HOUR == item.getType()) {
						localItems.add(item);			
					}
					else if (mNewestOneHourForecast == null) { 
						localItems.add(item);
					}
					else if (item.getPeriodStartTime()!=null) {						
						Date newestTime = item.getPeriodStartTime().after(mNewestOneHourForecast) ?  item.getPeriodStartTime() : mNewestOneHourForecast;
						if (newestTime.equals(item.getPeriodStartTime())) {							
							//If the new item has a time that is newer then (or the same) as the most recent one hour forecast
							//then the weather item is saved.
							localItems.add(item);
						}
					}
				}
		        Collections.sort(localItems, WeatherData::compareByPeriodStartTime);
	
		        
		        weatherItems = localItems;
			}
		}
		
		return weatherItems; 
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((mDay == null) ? 0 : mDay.hashCode());
		return result;
	}

	/**
	 * Compares against the current instant, not against mDay. With no sun data, or with neither
	 * time set, this counts as day. With only a sunset it is day; with only a sunrise it is night.
	 */
	public boolean isDayTime() {
		MoonAndSunData msd = getMoonAndSunData();
		if (msd != null) {
			Date rise = msd.getSunrise();
			Date set = msd.getSunset();
			if (rise ==null && set == null) {
				return true;
			}
			if (rise == null) {
				return false;
			}
			if (set == null) {
				return true;
			}
			Date now = new Date();
			if (now.after(rise) && now.before(set)) {
				return true;
			}
			return false;
		}
		return true;
	}

	public void setDay(Date day) {
		mDay = day;
	}

	public void setDayWeatherSummary(WeatherItem dayWeatherSummary) {
		mDayWeatherSummary = dayWeatherSummary;
	}

	/**
	 * Only latitude and longitude are kept; other Location fields are dropped.
	 */
	public void setLocation(Location location) {
		if (location == null) {
			mLongitude = null;
			mLatitude = null;
		}
		else {
			mLongitude = location.getLongitude();
			mLatitude = location.getLatitude();
		}
	}

	public void setMoonAndSunData(MoonAndSunData moonAndSunData) {
		mMoonAndSunData = moonAndSunData;
	}
}
