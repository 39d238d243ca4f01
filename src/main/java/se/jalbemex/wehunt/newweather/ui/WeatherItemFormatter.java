/*
 * Turns the values of a weather item into display strings: times, temperature, rain, wind speed
 * and wind direction. The shared number formats are created on first use inside synchronized
 * getters, and HH:mm date formats are cached per time zone. When a value is null, each string
 * method returns an empty string rather than throwing. Wind directions are matched against eight
 * compass codes and mapped to localized string resources.
 */
package se.jalbemex.wehunt.newweather.ui;

import android.content.Context;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.TimeZone;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.newweather.data.WeatherItem;

/**
 * Formats weather item data values into string
 *
 */
public class WeatherItemFormatter 
{
    // Formatters for numbers
    public static NumberFormat wholeNumberFormatInstance;
    /**
     * Created on first call to oneDecimalFormat and reused afterwards.
     */
    public static NumberFormat oneDecimalFormatInstance;
    
    // Cache of date formatters for each time zone
    public static final HashMap<TimeZone, SimpleDateFormat> timeFormatCache = new HashMap<>();
    
    /**
     * Synchronized so that the lazy creation happens once. The default locale is captured on the
     * first call, so a later locale change does not alter the digits or separators. With zero
     * fraction digits, values are rounded half-even: 2.5 gives "2" and 3.5 gives "4".
     */
    public static synchronized NumberFormat wholeNumberFormat()
    {
        if (wholeNumberFormatInstance == null)
        {
            wholeNumberFormatInstance = NumberFormat.getInstance();
            wholeNumberFormatInstance.setMinimumIntegerDigits(1);
            wholeNumberFormatInstance.setMinimumFractionDigits(0);
            wholeNumberFormatInstance.setMaximumFractionDigits(0);
        }
        return wholeNumberFormatInstance;
    }

    /**
     * Always prints exactly one decimal: 1 gives "1.0", and 0.25 rounds half-even to "0.2". Locale
     * grouping applies, so 1234.5 gives "1,234.5" in an English locale.
     */
    public static synchronized NumberFormat oneDecimalFormat()
    {
        if (oneDecimalFormatInstance == null)
        {
            oneDecimalFormatInstance = NumberFormat.getInstance();
            oneDecimalFormatInstance.setMinimumIntegerDigits(1);
            oneDecimalFormatInstance.setMinimumFractionDigits(1);
            oneDecimalFormatInstance.setMaximumFractionDigits(1);
        }
        return oneDecimalFormatInstance;
    }
    
    /**
     * Callers that pass the same zone share one formatter instance; the lock covers only the
     * lookup and creation, not later use of the returned formatter.
     */
    public static synchronized SimpleDateFormat timeFormat(TimeZone tz)
    {
        SimpleDateFormat tf = timeFormatCache.get(tz);
        if (tf == null)
        {
            tf = new SimpleDateFormat("HH:mm");
            tf.setTimeZone(tz);
            timeFormatCache.put(tz, tf);
        }
        return tf;
    }

    /**
     * Reads the hour and minute from a Calendar set to the given zone instead of using the cached
     * timeFormat. For example, 09:05 in that zone gives "09:05".
     */
    public static String getTime2DisplayString(Date date, TimeZone tz)
    {
        Calendar calendar = Calendar.getInstance(tz);
        calendar.setTime(date);

        int hours = calendar.get(Calendar.HOUR_OF_DAY);
        int minutes = calendar.get(Calendar.MINUTE);

        // Pads values below 10 with a leading zero, so 7:3 gives "07:03" and 14:30 stays "14:30".
        return (hours < 10 ? "0" : "") + hours + ":" + (minutes < 10 ? "0" : "") + minutes;
    }

    /**
     * Get a string describing the max wind speed value
     * of the given weather item
     */
    public static String maxWindSpeedToString(WeatherItem item)
    {
        // Rounded to a whole number, so 7.6 gives "8 m/s".
        if (item.getMaxWindSpeed() != null)
        {
            return wholeNumberFormat().format(item.getMaxWindSpeed()) + " m/s";
        }
        return "";
    }

    /**
     * Get a string describing the start hour value
     * of the given weather item
     */
    public static String periodStartHourToString(WeatherItem item, TimeZone tz)
    {
        // The zone decides the shown hour, so the same instant can show different hours for
        // different places.
        if (item.getPeriodStartTime() != null)
        {
            return WeatherItemFormatter.getTime2DisplayString(item.getPeriodStartTime(), tz);
        }
        return "";
    }

    /**
     * Get a string describing the precipitation value
     * of the given weather item
     */
    public static String rainToString(WeatherItem item)
    {
        if (item.getPrecipitationSum() != null)
        {
        	// Only an exact zero gets the shorter "0 mm"; a small amount such as 0.04 still rounds
        	// to "0.0 mm" on the next line.
        	if (item.getPrecipitationSum() == 0.0d)
        	{
        		return "0 mm";
        	}
            return oneDecimalFormat().format(item.getPrecipitationSum()) + " mm";
        }
        return "";
    }
    
    /**
     * Get a string describing the given temperature
     */
    public static String temperatureToString(Double temperature)
    {
        if (temperature != null)
        {
            // Rounded with no decimals, so -3.4 gives "-3°".
            return wholeNumberFormat().format(temperature) + "°";
        }
        return "";
    }
    
    /**
     * Get a string describing the wind direction value
     * of the given weather item
     */
    public static String windDirectionDescription(WeatherItem item, Context context)
    {
        // Only the eight exact uppercase codes match; anything else, such as "NNE" or a lowercase
        // "n", falls through to an empty string.
        if (item.getWindDirection() != null)
        {
            if (item.getWindDirection().equals("N"))
            {
                return context.getResources().getString(R.string.wind_north);
            }
            else if (item.getWindDirection().equals("NE"))
            {
                return context.getResources().getString(R.string.wind_northeast);
            }
            else if (item.getWindDirection().equals("E"))
            {
                return context.getResources().getString(R.string.wind_east);
            }
            else if (item.getWindDirection().equals("SE"))
            {
                return context.getResources().getString(R.string.wind_southeast);
            }
            else if (item.getWindDirection().equals("S"))
            {
                return context.getResources().getString(R.string.wind_south);
            }
            else if (item.getWindDirection().equals("SW"))
            {
                return context.getResources().getString(R.string.wind_southwest);
            }
            else if (item.getWindDirection().equals("W"))
            {
                return context.getResources().getString(R.string.wind_west);
            }
            else if (item.getWindDirection().equals("NW"))
            {
                return context.getResources().getString(R.string.wind_northwest);
            }
        }
        return "";
    }
    

    /**
     * Get a short string describing the wind direction value
     * of the given weather item
     */
    public static String windDirectionShortDescription(WeatherItem item, Context context)
    {
        // Same eight codes as windDirectionDescription, mapped to the short resource strings
        // instead.
        if (item.getWindDirection() != null)
        {
            if (item.getWindDirection().equals("N"))
            {
                return context.getResources().getString(R.string.short_wind_north);
            }
            else if (item.getWindDirection().equals("NE"))
            {
                return context.getResources().getString(R.string.short_wind_northeast);
            }
            else if (item.getWindDirection().equals("E"))
            {
                return context.getResources().getString(R.string.short_wind_east);
            }
            else if (item.getWindDirection().equals("SE"))
            {
                return context.getResources().getString(R.string.short_wind_southeast);
            }
            else if (item.getWindDirection().equals("S"))
            {
                return context.getResources().getString(R.string.short_wind_south);
            }
            else if (item.getWindDirection().equals("SW"))
            {
                return context.getResources().getString(R.string.short_wind_southwest);
            }
            else if (item.getWindDirection().equals("W"))
            {
                return context.getResources().getString(R.string.short_wind_west);
            }
            else if (item.getWindDirection().equals("NW"))
            {
                return context.getResources().getString(R.string.short_wind_northwest);
            }
        }
        return "";
    }

    /**
     * Get a short string describing the wind max direction value
     * of the given weather item
     */
    public static String windMaxDirectionShortDescription(WeatherItem item, Context context)
    {
        // Reads the max wind direction but shares the short strings with
        // windDirectionShortDescription, so both show the same text for the same code.
        if (item.getMaxWindDirection() != null)
        {
            if (item.getMaxWindDirection().equals("N"))
            {
                return context.getResources().getString(R.string.short_wind_north);
            }
            else if (item.getMaxWindDirection().equals("NE"))
            {
                return context.getResources().getString(R.string.short_wind_northeast);
            }
            else if (item.getMaxWindDirection().equals("E"))
            {
                return context.getResources().getString(R.string.short_wind_east);
            }
            else if (item.getMaxWindDirection().equals("SE"))
            {
                return context.getResources().getString(R.string.short_wind_southeast);
            }
            else if (item.getMaxWindDirection().equals("S"))
            {
                return context.getResources().getString(R.string.short_wind_south);
            }
            else if (item.getMaxWindDirection().equals("SW"))
            {
                return context.getResources().getString(R.string.short_wind_southwest);
            }
            else if (item.getMaxWindDirection().equals("W"))
            {
                return context.getResources().getString(R.string.short_wind_west);
            }
            else if (item.getMaxWindDirection().equals("NW"))
            {
                return context.getResources().getString(R.string.short_wind_northwest);
            }
        }
        return "";
    }
    
    /**
     * Get a string describing the wind speed value
     * of the given weather item
     */
    public static String windSpeedToString(WeatherItem item)
    {
        if (item.getWindSpeed() != null)
        {
            // Same whole-number rounding as maxWindSpeedToString, applied to the ordinary wind
            // speed.
            return wholeNumberFormat().format(item.getWindSpeed()) + " m/s";
        }
        return "";
    }

}
