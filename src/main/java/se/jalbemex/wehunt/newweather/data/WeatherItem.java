/*
 * Holds the values of one forecast or observation item as nullable boxed fields, tagged with a
 * WeatherItemType and carrying a period start time and a timestamp. The four icon getters turn a
 * stored string into a field name on the generated R.drawable class, read the resource id by
 * reflection, and load the Drawable; any failure is logged and yields null. Setting the numeric
 * wind direction derives both compass-point strings through updateWindDirections.
 * getPeriodDayInTimeZone reduces the item's time to local midnight in a given zone. The class is
 * Serializable, so its field layout is part of the stored form.
 */
package se.jalbemex.wehunt.newweather.data;

import android.content.Context;
import android.graphics.drawable.Drawable;

import com.briririx.connect.utils.HLog;

import java.io.Serializable;
import java.lang.reflect.Field;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;

import se.jalbemex.wehunt.R;

/**
 * 	Represents a weather forecast or observation item.
 */
public class WeatherItem implements Serializable {
	/**
	 * Fixed at 1 so serialized instances keep loading; Java serialization rejects a stream whose
	 * UID differs from the class's.
	 */
	private static final long serialVersionUID = 1L;
	/*
	 * The weather item types
	 */
	public enum WeatherItemType {
		WEATHER_ITEM_TYPE_ONE_HOUR(1),
		WEATHER_ITEM_TYPE_THREE_HOUR(2),
		WEATHER_ITEM_TYPE_DAILY(3),
		WEATHER_ITEM_TYPE_OBSERVATION(4);

	    /**
	     * Explicit codes 1 to 4, one per constant, independent of declaration order, unlike
	     * ordinal().
	     */
	    private final int value;

	    private WeatherItemType(int value) {
	        this.value = value;
	    }

	    public int getValue() {
	        return value;
	    }
	    public static WeatherItemType[] getAllTypes()
	    {
	    	
	    	// Builds a new array on every call, so callers may modify it; the order matches the
	    	// declaration order.
	    	return new WeatherItemType[] {WEATHER_ITEM_TYPE_ONE_HOUR, WEATHER_ITEM_TYPE_THREE_HOUR, WEATHER_ITEM_TYPE_DAILY, WEATHER_ITEM_TYPE_OBSERVATION};
	    }

	}

	/* The weather forecast/observation values. */
	private Double mAtmosphericPressure;
	private Double mCloudiness; 
	private Double mMaxTemperature;
	private Double mMaxWindSpeed;
	private Double mMinTemperature;
	private Double mNumericWindDirection;
	private Double mPrecipitationSum;
	private Double mRelativeHumidity;
	private Double mTemperature;
	private Double mTemperatureFeels;
	private Double mThunderProbability; 
	private Double mWindSpeed;
	/**
	 * Filled by updateWindDirections with one of 16 compass points whenever the numeric direction
	 * is set.
	 */
	private String mDetailedWindDirection;
	private String mMaxWindDirection;
	private String mSymbolCode;
	private String mWindDirection;
	
	/* Dates used */
	private Date mPeriodStartTime;
	/**
	 * Used by getPeriodDayInTimeZone only when no period start time is set.
	 */
	private Date mTimeStamp;
	
	/*Help variables*/
	private WeatherItemType mType;

	public Double getAtmosphericPressure() {
		return mAtmosphericPressure;
	}

	public Drawable getBigSymbolIcon(Context context) {
		Drawable dr = null;
		if (mSymbolCode != null) {
			Field field;
			try {
				// The resource name is the symbol code plus "_header", so a code "x" looks up
				// R.drawable.x_header.
				field = R.drawable.class.getField(mSymbolCode + "_header");
				// R fields are static, so the instance argument is null.
				int id = field.getInt(null);

				dr = context.getResources().getDrawable(id);
			} catch (Exception e) {				
				// Any exception lands here, including NoSuchFieldException when no drawable has
				// that name; callers get null rather than an exception.
				HLog.e("WeatherItem->BigSymbolIcon", "Failure to get drawable id: " + (mSymbolCode!=null ? mSymbolCode : "was null"));
				return null;
			}
		}

		return dr;
	}

	public Double getCloudiness() {
		return mCloudiness;
	}

	public String getDetailedWindDirection() {
		return mDetailedWindDirection;
	}

	public Double getMaxTemperature() {
		return mMaxTemperature;
	}

	public String getMaxWindDirection() {
		return mMaxWindDirection;
	}

	public Drawable getMaxWindIcon(Context context) {
		Drawable dr = null;
		if (mMaxWindDirection != null) {
			Field field;
			try {
				// Lowercased because Android resource names are lowercase, so a direction "NE"
				// looks up R.drawable.ne.
				field = R.drawable.class.getField(mMaxWindDirection.toLowerCase());
				int id = field.getInt(null);

				dr = context.getResources().getDrawable(id);
			} catch (Exception e) {				
				HLog.e("WeatherItem->MaxWindIcon", "Failure to get drawable id: " + (mMaxWindDirection!=null ? mMaxWindDirection.toLowerCase() : "was null"));
				return null;
			}
		}

		return dr;
	}

	public Double getMaxWindSpeed() {
		return mMaxWindSpeed;
	}

	public Double getMinTemperature() {
		return mMinTemperature;
	}

	public Double getNumericWindDirection() {
		return mNumericWindDirection;
	}

	/**
	 * Returns the period day in the time zone that is specified. The hours, minutes, seconds and millis are truncated
	 */
	public Date getPeriodDayInTimeZone(TimeZone tz) {
		// getInstance starts in the default zone; the zone is replaced with tz before the time is
		// set below.
		Calendar c = Calendar.getInstance();
		Date date = getPeriodStartTime();
		if (date == null) {
			// Falls back to the timestamp; with neither date set the method returns null.
			date = getTimeStamp();
		}
		if (date!= null) {
			// The timezone is set before the instant, so the fields are computed in tz. The
			// truncation therefore lands on midnight in tz. For example, 23:30 UTC in a UTC+1 zone
			// is 00:30 the next day there, so the result is that next day's local midnight.
			c.setTimeZone(tz);
			c.setTime(date);
			
			c.set(Calendar.HOUR_OF_DAY, 0);
			c.set(Calendar.MINUTE, 0);
			c.set(Calendar.SECOND, 0);
			c.set(Calendar.MILLISECOND, 0);
			
			// The result is an absolute instant, so it reads as midnight only when formatted in
			// the same tz.
			return c.getTime();
		}
		return null;
	}

	public Date getPeriodStartTime() {
		return mPeriodStartTime;
	}

	public Double getPrecipitationSum() {
		return mPrecipitationSum;
	}

	public Double getRelativeHumidity() {
		return mRelativeHumidity;
	}
	
	public String getSymbolCode() {
		return mSymbolCode;
	}
	
	public Drawable getSymbolIcon(Context context) {
		Drawable dr = null;
		if (mSymbolCode != null) {
			Field field;
			try {
				// Uses the symbol code as the field name unchanged, unlike getBigSymbolIcon, which
				// appends "_header".
				field = R.drawable.class.getField(mSymbolCode);
				int id = field.getInt(null);
				
				dr = context.getResources().getDrawable(id);
			} catch (Exception e) {				
				HLog.e("WeatherItem->SymbolIcon", "Failure to get drawable id: " + (mSymbolCode!=null ? mSymbolCode : "was null"));
				return null;
			}
		}

		return dr;
	}
	

	public Double getTemperature() {
		return mTemperature;
	}

	public Double getTemperatureFeels() {
		return mTemperatureFeels;
	}
	public Double getThunderProbability() {
		return mThunderProbability;
	}

	public Date getTimeStamp() {
		return mTimeStamp;
	}

	public WeatherItemType getType() {
		return mType;
	}

	public String getWindDirection() {
		return mWindDirection;
	}

	public Drawable getWindIcon(Context context) {
		Drawable dr = null;
		if (mWindDirection != null) {
			Field field;
			try {
				field = R.drawable.class.getField(mWindDirection.toLowerCase());
				int id = field.getInt(null);

				dr = context.getResources().getDrawable(id);
			} catch (Exception e) {				
				HLog.e("WeatherItem->WindIcon", "Failure to get drawable id: " + (mWindDirection!=null ? mWindDirection.toLowerCase() : "was null"));
				return null;
			}
		}

		return dr;
	}

	public Double getWindSpeed() {
		return mWindSpeed;
	}

	public void setAtmosphericPressure(Double atmosphericPressure) {
		mAtmosphericPressure = atmosphericPressure;
	}

	public void setCloudiness(Double cloudiness) {
		mCloudiness = cloudiness;
	}

	public void setDetailedWindDirection(String detailedWindDirection) {
		mDetailedWindDirection = detailedWindDirection;
	}

	public void setMaxTemperature(Double maxTemperature) {
		mMaxTemperature = maxTemperature;
	}

	public void setMaxWindDirection(String maxWindDirection) {
		mMaxWindDirection = maxWindDirection;
	}

	public void setMaxWindSpeed(Double maxWindSpeed) {
		mMaxWindSpeed = maxWindSpeed;
	}

	public void setMinTemperature(Double minTemperature) {
		mMinTemperature = minTemperature;
	}

	public void setNumericWindDirection(Double numericWindDirection) {
		mNumericWindDirection = numericWindDirection;
		// Overwrites any detailed or short direction set earlier through their own setters.
		// updateWindDirections unboxes the value, so a null argument throws NullPointerException.
		updateWindDirections();
	}

	public void setPeriodStartTime(Date periodStartTime) {
		mPeriodStartTime = periodStartTime;
	}

	public void setPrecipitationSum(Double precipitationSum) {
		mPrecipitationSum = precipitationSum;
	}

	public void setRelativeHumidity(Double relativeHumidity) {
		mRelativeHumidity = relativeHumidity;
	}

	public void setSymbolCode(String symbolCode) {
		mSymbolCode = symbolCode;
	}

	public void setTemperature(Double temperature) {
		mTemperature = temperature;
	}

	public void setTemperatureFeels(Double temperatureFeels) {
		mTemperatureFeels = temperatureFeels;
	}

	public void setThunderProbability(Double thunderProbability) {
		mThunderProbability = thunderProbability;
	}

	public void setTimeStamp(Date timeStamp) {
		mTimeStamp = timeStamp;
	}

	public void setType(WeatherItemType type) {
		mType = type;
	}

	public void setWindDirection(String windDirection) {
		mWindDirection = windDirection;
	}

	public void setWindSpeed(Double windSpeed) {
		mWindSpeed = windSpeed;
	}

	/* Derives the compass point wind directions from the numeric wind direction in degrees */
	public final void updateWindDirections() {
		// Splits the circle into 16 sectors of 22.5 degrees, each centred on its point. North
		// straddles 0, so it needs an OR; this also sends any value of 348.75 or more, including
		// those above 360, and any value below 11.25, including negatives, to "N". For example, 45
		// falls in the 33.75 to 56.25 range and gives "NE", and 100 gives "E".
		if (mNumericWindDirection >= 348.75 || mNumericWindDirection < 11.25) {
			setDetailedWindDirection("N");
		}
		// The ranges are half-open and touch without overlapping, so at most one of these checks
		// matches, and the independent ifs act like an else-if chain.
		if (mNumericWindDirection >= 11.25 && mNumericWindDirection < 33.75) {
			setDetailedWindDirection("NNE");
		}
		if (mNumericWindDirection >= 33.75 && mNumericWindDirection < 56.25) {
			setDetailedWindDirection("NE");
		}
		if (mNumericWindDirection >= 56.25 && mNumericWindDirection < 78.75) {
			setDetailedWindDirection("ENE");
		}
		if (mNumericWindDirection >= 78.75 && mNumericWindDirection < 101.25) {
			setDetailedWindDirection("E");
		}
		if (mNumericWindDirection >= 101.25 && mNumericWindDirection < 123.75) {
			setDetailedWindDirection("ESE");
		}
		if (mNumericWindDirection >= 123.75 && mNumericWindDirection < 146.25) {
			setDetailedWindDirection("SE");
		}
		if (mNumericWindDirection >= 146.25 && mNumericWindDirection < 168.75) {
			setDetailedWindDirection("SSE");
		}
		if (mNumericWindDirection >= 168.75 && mNumericWindDirection < 191.25) {
			setDetailedWindDirection("S");
		}
		if (mNumericWindDirection >= 191.25 && mNumericWindDirection < 213.75) {
			setDetailedWindDirection("SSW");
		}
		if (mNumericWindDirection >= 213.75 && mNumericWindDirection < 236.25) {
			setDetailedWindDirection("SW");
		}
		if (mNumericWindDirection >= 236.25 && mNumericWindDirection < 258.75) {
			setDetailedWindDirection("WSW");
		}
		if (mNumericWindDirection >= 258.75 && mNumericWindDirection < 281.25) {
			setDetailedWindDirection("W");
		}
		if (mNumericWindDirection >= 281.25 && mNumericWindDirection < 303.75) {
			setDetailedWindDirection("WNW");
		}
		if (mNumericWindDirection >= 303.75 && mNumericWindDirection < 326.25) {
			setDetailedWindDirection("NW");
		}
		if (mNumericWindDirection >= 326.25 && mNumericWindDirection < 348.75) {
			setDetailedWindDirection("NNW");
		}
		
		// Keeps the last two letters of three-letter points and leaves one- and two-letter points
		// unchanged, collapsing 16 points to 8. For example, "NNE" becomes "NE", "WSW" becomes
		// "SW", and "E" stays "E".
		setWindDirection(getDetailedWindDirection().length() > 2 ? getDetailedWindDirection().substring(getDetailedWindDirection().length()-2) : getDetailedWindDirection());
	}
}
