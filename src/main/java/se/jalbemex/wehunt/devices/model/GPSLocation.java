/*
 * Stores one GPS position report as a typed object whose values live in named properties, and
 * loads such reports from the "objects" store through paged queries. Both static loaders build a
 * query filtered on the gps id and ordered by timestamp. Each page is appended to one list, and
 * further pages are requested while the server reports more. When loading stops, the whole list
 * goes to a LoadLocationsDelegate, or an error is passed on. getLocation turns the stored
 * properties back into an Android Location that carries bearing, speed, time and the bark and flag
 * values as extras.
 */
package se.jalbemex.wehunt.devices.model;

import android.location.Location;
import android.os.Bundle;

import com.briririx.connect.v2.HCEntity;
import com.briririx.connect.v2.HCObject;
import com.briririx.connect.v2.HCQuery;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.EnumSet;
import java.util.List;

import org.json.JSONObject;

/**
 * Model for a GPS location
 *
 */
public class GPSLocation extends HCObject {
	private static final long serialVersionUID = 1L;

	public final static String GPSLOCATION_OBJECT_TYPE = "GPSLocation";

	public final static String GPS_ID_PROPERTY = "gpsId";
	public final static String LOCATION_PROPERTY = "location";
	public final static String SPEED_PROPERTY = "speed";
	public final static String AZIMUT_PROPERTY = "azimut";
	public final static String TIMESTAMP_PROPERTY = "timestamp";
	public final static String BARKS_IN_SEC = "brk";
	public final static String BARK_INTERVAL_SCALED = "brkis";
	public final static String BARK_TOTAL_SEC = "brktm";
	public final static String FLAGS = "flags";
	public final static String CONFIGURATION_TYPE_PROPERTY = "configurationType";
	public final static String NAME_PROPERTY = "name";
	public final static String STAND_PROPERTY = "stand";
	public final static String BATTERY_PROPERTY = "battery";
	public final static String COLOR_PROPERTY = "color";
	public final static String CSQ_PROPERTY = "csq";

	/**
	 * Sentinel for loadLocations meaning no query limit and no cap on the number of collected
	 * results.
	 */
	public static final int NO_LIMIT = -1;

	public GPSLocation(JSONObject model) {
		super(model);
	}

	/**
	 * Callback for the static loaders; success receives the whole accumulated list, which is empty
	 * when no page held any result, and errors are passed through unchanged.
	 */
	public interface LoadLocationsDelegate {
		public void locationsLoadedSuccessfully(List<GPSLocation> locations);
		public void locationsLoadedError(com.briririx.connect.errorhandling.Error error);
	}

	/**
	 * Load locations from gps id
	 * @param gpsId gps id to fetch for
	 * @param numberOfLocations numberOfLocations to fetch, NO_LIMIT for unlimited
	 * @param earliestTimestamp earliest time to return data for, null for no limit
	 * @param delegate LoadLocationsDelegate instance
	 */
	public static void loadLocations(final String gpsId, final int numberOfLocations, Date earliestTimestamp, final LoadLocationsDelegate delegate) {

		// The earliest bound below is inclusive, and the query limit is set only for a real count,
		// so NO_LIMIT leaves the query unbounded.
		final HCQuery<GPSLocation> gpsLocationQuery = new HCQuery<GPSLocation>(
				"objects", GPSLocation.GPSLOCATION_OBJECT_TYPE);

		gpsLocationQuery.wherePropertyEqualToValue(GPS_ID_PROPERTY, gpsId);
		gpsLocationQuery.orderByProperty(TIMESTAMP_PROPERTY, false);

		if (earliestTimestamp != null) {
			gpsLocationQuery.wherePropertyGreaterThanOrEqualToValue(TIMESTAMP_PROPERTY,	earliestTimestamp);
		}

		if (numberOfLocations != NO_LIMIT) {
			gpsLocationQuery.limit(numberOfLocations);
		}

		// Lives across all page callbacks of this call, so each page is appended to the same list
		// before the delegate sees it.
		final List<GPSLocation> results = new ArrayList<>();

		gpsLocationQuery.executeWithOptions(GPSLocation.class,
				EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
						HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(query, partialResults, moreResults) -> {
					if (partialResults != null && partialResults.size() > 0) {
						results.addAll(partialResults);
					}
					// Another page is requested only while the server has more and the cap is not
					// yet met; with a cap of 50 and 50 collected, loading stops and those 50 are
					// delivered even if more exist. Without a delegate the results are collected
					// but nobody is told.
					if (query.moreResultsAvailable() && (numberOfLocations == NO_LIMIT || results.size() < numberOfLocations)) {
						moreResults.setLoadMore(true);
					} else {
						if (delegate != null) {
							delegate.locationsLoadedSuccessfully(results);
						}
					}
			}, (query, error) -> {
				if (delegate != null) {
					delegate.locationsLoadedError(error);
				}
			});
	}

	/**
	 * Fetch GPSLocation captured for a specific gpsID and date
	 * @param gpsId gps id to search for
	 * @param day including times between 00.00 to 23.59 will be used for selection
	 * @param delegate delegate to notify with the loaded locations
	 */
	public static void loadLocationsForGPSAndDate(final String gpsId, final Date day, final LoadLocationsDelegate delegate) {

		// Builds inclusive bounds in the device's default time zone: any time on a day gives
		// 00:00:00.000 to 23:59:59.999 of that same day.
		Calendar calendar = Calendar.getInstance();
		calendar.setTime(day);

		calendar.set(Calendar.HOUR_OF_DAY, 0);
		calendar.set(Calendar.MINUTE, 0);
		calendar.set(Calendar.SECOND, 0);
		calendar.set(Calendar.MILLISECOND, 0);
		Date startdate = calendar.getTime();

		calendar.set(Calendar.HOUR_OF_DAY, 23);
		calendar.set(Calendar.MINUTE, 59);
		calendar.set(Calendar.SECOND, 59);
		calendar.set(Calendar.MILLISECOND, 999);
		Date enddate = calendar.getTime();

		// Both timestamp bounds are inclusive, so a position at exactly 23:59:59.999 is still
		// selected; no limit is set on this query.
		final HCQuery<GPSLocation> gpsLocationQuery = new HCQuery<GPSLocation>(
				"objects", GPSLocation.GPSLOCATION_OBJECT_TYPE);
		gpsLocationQuery.wherePropertyEqualToValue(GPS_ID_PROPERTY, gpsId);
		gpsLocationQuery.wherePropertyGreaterThanOrEqualToValue(TIMESTAMP_PROPERTY,	startdate);
		gpsLocationQuery.wherePropertyLessThanOrEqualToValue(TIMESTAMP_PROPERTY, enddate);
		gpsLocationQuery.orderByProperty(TIMESTAMP_PROPERTY, false);

		final List<GPSLocation> results = new ArrayList<>();

		gpsLocationQuery.executeWithOptions(GPSLocation.class,
				EnumSet.of(HCEntity.HCEntityOptions.HC_ENTITY_ALLOWED_TO_START_EXECUTION_IN_BACKGROUND,
						HCEntity.HCEntityOptions.HC_ENTITY_HIGH_NETWORK_PRIORITY),
				(query, partialResults, moreResults) -> {
					if (partialResults != null && partialResults.size() > 0) {
						results.addAll(partialResults);
					}
					// Unlike loadLocations there is no cap, so pages keep loading until the server
					// reports no more.
					if (query.moreResultsAvailable()) {
						moreResults.setLoadMore(true);
					} else if (delegate != null) {
						delegate.locationsLoadedSuccessfully(results);
					}
				}, (query, error) -> {
					if (delegate != null) {
						delegate.locationsLoadedError(error);
					}
				});
	}

	public Long getBarkIntervalScaled() {
		return (this.getPropertyAsLong(GPSLocation.BARK_INTERVAL_SCALED));
	}

	public Long getBarkTotalMin() {
		return (this.getPropertyAsLong(GPSLocation.BARK_TOTAL_SEC));
	}

	public Long getBarksInMin() {
		return (this.getPropertyAsLong(GPSLocation.BARKS_IN_SEC));
	}

	public String getColor() {
		return this.getPropertyAsString(COLOR_PROPERTY);
	}


	public String getConfigurationType() {
		return this.getPropertyAsString(GPSLocation.CONFIGURATION_TYPE_PROPERTY);
	}

	public Long getFlags() {
		return (this.getPropertyAsLong(GPSLocation.FLAGS));
	}

	public String getGpsId() {
		return this.getPropertyAsString(GPSLocation.GPS_ID_PROPERTY);
	}

	/**
	 * Returns null when no location property is stored, and then none of the other values are
	 * read; otherwise the remaining properties are layered onto the returned Location.
	 */
	public Location getLocation() {
		Location loc = this.getPropertyAsLocation(LOCATION_PROPERTY);
		if(loc == null) {
			return null;
		}

		Double a = this.getPropertyAsDouble(GPSLocation.AZIMUT_PROPERTY);
		Double s = this.getPropertyAsDouble(GPSLocation.SPEED_PROPERTY);
		Double stand = this.getPropertyAsDouble(GPSLocation.STAND_PROPERTY);
		Double b = this.getPropertyAsDouble(GPSLocation.BARKS_IN_SEC);

		Double bis = this.getPropertyAsDouble(GPSLocation.BARK_INTERVAL_SCALED);
		Double btm = this.getPropertyAsDouble(GPSLocation.BARK_TOTAL_SEC);

		Double flags = this.getPropertyAsDouble(GPSLocation.FLAGS);

		// Extras use the property names as keys ("stand", "brk", "brkis", "brktm", "flags"); stand
		// becomes a boolean that is true only for exactly 1, so 1.0 gives true while 0.0 or 2.0
		// give false.
		Bundle extras = new Bundle();
		if(stand != null) {
			extras.putBoolean("stand", stand == 1);
		}

		if(b != null) {
			extras.putDouble(GPSLocation.BARKS_IN_SEC, b);
		}

		if(bis != null) {
			extras.putDouble(GPSLocation.BARK_INTERVAL_SCALED, bis);
		}

		if(btm != null) {
			extras.putDouble(GPSLocation.BARK_TOTAL_SEC, btm);
		}

		if(flags != null) {
			extras.putDouble(GPSLocation.FLAGS, flags);
		}

		// A new Bundle is built and set on every call, replacing whatever extras the Location
		// carried.
		loc.setExtras(extras);

		if(a != null) {
			loc.setBearing(a.floatValue());
		}
		if(s != null) {
			loc.setSpeed(s.floatValue());
		}
		// The stored timestamp, when present, sets the Location time in epoch milliseconds.
		Date timestamp = this.getTimestamp();
		if(timestamp != null) {
			loc.setTime(timestamp.getTime());
		}
		return loc;
	}

	public String getName() {
		return this.getPropertyAsString(NAME_PROPERTY);
	}

	public Date getTimestamp() {
		return this.getPropertyAsDate(GPSLocation.TIMESTAMP_PROPERTY);
	}

	public boolean isBarking() {
		// Tests the flags value against the mask 8: flags 9 gives 9 & 8 = 8 and true, flags 7
		// gives 0 and false, and missing flags count as 0.
		int bitmask = (getFlags() != null ? getFlags().intValue() : 0);
		// Bit 8 of the flags marks bark mode
		return ((bitmask & 8) > 0) ;
	}

	public void setAzimut(Double azimut) {
		setProperty(AZIMUT_PROPERTY, azimut);
	}

	/**
	 * The bark values are written as Integer but read back through getPropertyAsLong, and in
	 * getLocation as Double.
	 */
	public void setBarkIntervalScaled(Integer barkIntervalScaled) {
		setProperty(GPSLocation.BARK_INTERVAL_SCALED, barkIntervalScaled);
	}

	public void setBarkTotalMin(Integer barkTotalMin) {
		setProperty(GPSLocation.BARK_TOTAL_SEC, barkTotalMin);
	}

	public void setBarksInMin(Integer barksInMin) {
		setProperty(GPSLocation.BARKS_IN_SEC, barksInMin);
	}

	public void setColor(String color) {
		this.setProperty(COLOR_PROPERTY, color);
	}

	public void setConfigurationType(String configurationType) {
		this.setProperty(GPSLocation.CONFIGURATION_TYPE_PROPERTY, configurationType);
	}

	public void setFlags(Integer flags) {
		setProperty(GPSLocation.FLAGS, flags);
	}

	public void setGpsId(String gpsId) {
		this.setProperty(GPSLocation.GPS_ID_PROPERTY, gpsId);
	}

	public void setLocation(Location location) {
		this.setProperty(LOCATION_PROPERTY, location);
	}

	public void setName(String name) {
		this.setProperty(NAME_PROPERTY, name);
	}

	public void setSpeed(Double speed) {
		setProperty(SPEED_PROPERTY, speed);
	}

	public void setTimestamp(Date timestamp) {
		this.setProperty(GPSLocation.TIMESTAMP_PROPERTY, timestamp);
	}

	public GPSLocation() {
		super(GPSLocation.GPSLOCATION_OBJECT_TYPE);
	}

	public GPSLocation(String id) {
		super(id);
	}

	public GPSLocation(HCObject model) {
		super(model, GPSLocation.GPSLOCATION_OBJECT_TYPE);
	}
}
