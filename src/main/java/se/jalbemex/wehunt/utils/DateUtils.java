/*
 * Shared date helpers: lazily built SimpleDateFormat instances, a compact duration string,
 * local-day comparisons and a country code lookup. Each format getter is synchronized on the
 * class, builds its format on the first call with the default locale, and returns that same
 * instance to every later caller. The public static fields therefore stay null until their getter
 * has run.
 */
package se.jalbemex.wehunt.utils;

import android.content.Context;
import android.telephony.TelephonyManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class DateUtils {

    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms; the trailing long literal makes the last multiplication
     * long.
     */
    public static final long MILLIS_PER_DAY = 1000*24*60*60l;

    /**
     * Reading these fields directly skips the lazy creation done in the getters.
     */
    public static DateFormat dateTimeFormat;
    public static SimpleDateFormat dayAndWrittenMonthAndTimeFormat;
    public static DateFormat dayAndMonthFormat;
    public static DateFormat dayAndMonthAndTimeFormat;
    public static DateFormat dayInMonthFormat;
    public static DateFormat noTimeFormat;
    public static DateFormat monthFormat;
    public static DateFormat timeFormat;
    public static DateFormat weekDayFormat;
    public static DateFormat weekDayAndTimeFormat;
    public static DateFormat dayAndWrittenMonthAndYearAndTimeFormat;

    synchronized public static DateFormat getDayAndWrittenMonthAndTime() {
        if(dayAndWrittenMonthAndTimeFormat == null) {
            dayAndWrittenMonthAndTimeFormat = new SimpleDateFormat("d MMM HH:mm");
        }
        return dayAndWrittenMonthAndTimeFormat;
    }

    synchronized public static DateFormat getDateFormat() {
        if(dateTimeFormat == null) {
            dateTimeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm");
        }
        return dateTimeFormat;
    }

    synchronized public static DateFormat getOnlyTimeDateFormat() {
        if(timeFormat == null) {
            timeFormat = new SimpleDateFormat("HH:mm");
        }
        return timeFormat;
    }

    synchronized public static DateFormat getWeekDayDateFormat() {
        if(weekDayFormat == null) {
            // Four or more pattern letters give the full weekday name rather than the short form.
            weekDayFormat = new SimpleDateFormat("EEEEEEEE");
        }
        return weekDayFormat;
    }
    synchronized public static DateFormat getWeekDayAndTimeDateFormat() {
        if(weekDayAndTimeFormat == null) {
            weekDayAndTimeFormat = new SimpleDateFormat("EEEE HH:mm");
        }
        return weekDayAndTimeFormat;
    }

    synchronized public static DateFormat getDayInMonthAndMonthDateFormat() {
        if(dayAndMonthFormat == null) {
            dayAndMonthFormat = new SimpleDateFormat("dd MMM");
        }
        return dayAndMonthFormat;
    }

    synchronized public static DateFormat getDayInMonthAndMonthWithTimeDateFormat() {
        if(dayAndMonthAndTimeFormat == null) {
            dayAndMonthAndTimeFormat = new SimpleDateFormat("dd MMM HH:mm");
        }
        return dayAndMonthAndTimeFormat;
    }

    synchronized public static DateFormat getMonthFormat() {
        if(monthFormat == null) {
            monthFormat = new SimpleDateFormat("MMMM");
        }
        return monthFormat;
    }

    synchronized public static DateFormat getDayInMonthFormat() {
        if(dayInMonthFormat == null) {
            dayInMonthFormat = new SimpleDateFormat("d");
        }
        return dayInMonthFormat;

    }

    synchronized public static DateFormat getNoTimeDateFormat() {
        if(noTimeFormat == null) {
            noTimeFormat = new SimpleDateFormat("yyyy-MM-dd");
        }
        return noTimeFormat;
    }

    synchronized public static DateFormat getDayAndWrittenMonthAndYearAndTime() {
        if(dayAndWrittenMonthAndYearAndTimeFormat == null) {
            // Time comes first here, then the day, the abbreviated month and the four-digit year.
            dayAndWrittenMonthAndYearAndTimeFormat = new SimpleDateFormat("HH:mm d MMM yyyy");
        }
        return dayAndWrittenMonthAndYearAndTimeFormat;
    }

    /**
     * Splits the input into hours, minutes and seconds and omits zero parts. For example, 3725
     * gives "1h 2m 5s" and 3600 gives "1h", while zero or negative input gives an empty string.
     */
    public static String getDuration(int seconds) {
        int hours = seconds / 3600;
        int minutes = (seconds % 3600) / 60;
        int secs = seconds % 60;

        String timeString = "";
        if (hours > 0) timeString = String.format("%dh", hours);
        // A space is added only when an earlier part was written.
        if (minutes > 0) timeString += (timeString.length() > 0 ? " " : "") + String.format("%dm", minutes);
        if (secs > 0) timeString += (timeString.length() > 0 ? " " : "") + String.format("%ds", secs);
        return timeString;
    }

    public static boolean isToday(Date date) {
        // Null returns false here instead of reaching isSameDay, which throws on null.
        if (date == null) return false;
        return isSameDay(new Date(), date);
    }

    public static boolean isWithinGivenNumberOfDays(Date date, int numberOfDays) {
        // Future dates give a negative difference and count as within range. With numberOfDays 2
        // the limit is 172,800,000 ms, computed as long.
        return (new Date().getTime() - date.getTime()) < numberOfDays * MILLIS_PER_DAY;
    }

    public static boolean isSameDay(Date date1, Date date2) {
        if (date1 == null || date2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        // Calendar.getInstance uses the default time zone, so "same day" means the same local era,
        // year and day of year.
        Calendar cal1 = Calendar.getInstance();
        cal1.setTime(date1);
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(date2);
        return isSameDay(cal1, cal2);
    }

    public static boolean isSameDay(Calendar cal1, Calendar cal2) {
        if (cal1 == null || cal2 == null) {
            throw new IllegalArgumentException("The dates must not be null");
        }
        return (cal1.get(Calendar.ERA) == cal2.get(Calendar.ERA) &&
                cal1.get(Calendar.YEAR) == cal2.get(Calendar.YEAR) &&
                cal1.get(Calendar.DAY_OF_YEAR) == cal2.get(Calendar.DAY_OF_YEAR));
    }

    public static String getCurrentCountry(Context context) {
        String country = null;
        try {
            // A missing service or any exception leaves country null, and the fallback below
            // handles that.
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            country =  tm.getNetworkCountryIso();
        } catch(Exception e) {
        }

        // Fall back to the locale's country when the network gives none
        if(country == null || country.isBlank()) {
            country = Locale.getDefault().getCountry();
        }
        // The English locale keeps the lowercasing independent of the device language.
        return country.toLowerCase(Locale.ENGLISH);
    }
}
