/*
 * Static formatters that turn distances, speeds, durations, coordinates and names into display
 * strings. The DecimalFormat fields are built once with the default locale's symbols and shared by
 * all callers.
 */
package se.jalbemex.wehunt.utils;

import java.text.DecimalFormat;
import java.text.NumberFormat;

public class FormattingHelper {

    /**
     * No fraction digits. DecimalFormat rounds half-even by default, so 12.5 gives "12" and 13.5
     * gives "14".
     */
    public final static DecimalFormat integerFormat = new DecimalFormat("##");
    public final static DecimalFormat oneDecimalFormat = new DecimalFormat("#.#");
    public final static DecimalFormat speedFormat = new DecimalFormat("#.#");

    /**
     * The cast drops the fraction toward zero, so -12.7 gives -12.0.
     */
    public static double truncateToLong(double location) {
        return (long)location;
    }

    /**
     * For 3725, h=1, m=2 and s=5, and minutes and seconds are zero-padded after a larger unit,
     * giving "1 h 02 min 05 s". An input of 45 gives "45 s", and 0 gives "0 s".
     */
    public static String convertSeconds(int seconds) {
        int h = seconds / 3600;
        int m = seconds % 3600 / 60;
        int s = seconds % 60;

        String sh = h > 0 ? h + " h" : "";
        String sm = (m < 10 && m > 0 && h > 0 ? "0" : "") + (m > 0 ? ((h > 0 && s == 0) ? m : m + " min") : "");
        String ss = (s == 0 && (h > 0 || m > 0)) ? "" : (s < 10 && (h > 0 || m > 0) ? "0" : "") + s + " s";
        return sh + (h > 0 ? " " : "") + sm + (m > 0 ? " " : "") + ss;
    }

    /**
     * For latitude 59.5, degrees are 59, minutes are 0.5 × 60 = 30 and seconds are 0, giving N 59°
     * 30' 0.00" with a locale-dependent decimal separator. The N or E prefix depends only on
     * isLongitude.
     */
    public static String createDegreesStringFromLocation(double location, boolean isLongitude) {
        double degrees = truncateToLong(location);

        double minutesLeft = location - degrees;
        minutesLeft = minutesLeft * 60;

        double minutes = truncateToLong(minutesLeft);
        double secondsLeft = minutesLeft - minutes;
        double seconds = secondsLeft * 60;

        StringBuffer sb = new StringBuffer();

        if(isLongitude){
            sb.append("E ");
        } else {
            sb.append("N ");
        }

        sb.append((int)degrees);
        sb.append("\u00B0 ");
        sb.append((int)minutes);
        sb.append("' ");

        NumberFormat formatter = NumberFormat.getInstance();
        formatter.setMinimumIntegerDigits(1);
        formatter.setMinimumFractionDigits(2);
        formatter.setMaximumFractionDigits(2);
        sb.append(formatter.format(seconds));

        sb.append("\"");

        return sb.toString();
    }

    public static String formatDistanceAlwaysAsMeters(double distance) {
        return String.format("%s m", integerFormat.format(distance));
    }

    public static String formatDistanceMeters(double distance) {
        // The branch tests the raw value, so 999.6 stays in meters and prints "1000 m", while 1500
        // gives "1.5 km" with the locale's separator.
        if (distance < 1000) {
            return String.format("%s m", integerFormat.format(distance));
        } else {
            return String.format("%s km", oneDecimalFormat.format(distance/1000));
        }
    }

    /**
     * Takes the first letter of each part, splitting on runs of whitespace or hyphens. With fewer
     * than three letters it appends the rest of the last part, then keeps at most three. For
     * example, "ab cd" gives "ac" + "d" = "ACD", and null gives an empty string.
     */
    public static String formatInitials(String name) {
        String initial = "";
        try {
            if (name != null) {
                String[] nameParts = name.trim().split("\\s+|\\-+");
                for (String word : nameParts) {
                    if(word.length() > 0) {
                        initial = initial.concat(word.substring(0, 1));
                    }
                }

                if (initial.length() < 3) {
                    if (nameParts[nameParts.length - 1].length() > 1)
                        initial = initial.concat(nameParts[nameParts.length - 1].substring(1));
                }

                if (initial.length() > 3) {
                    initial = initial.substring(0, 3);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return initial.toUpperCase();
    }

    public static String formatMinutesSeconds(double seconds) {
        // 125.7 gives floor(2.095) = 2 minutes and floor(5.7) = 5 seconds, so the result is
        // "02:05".
        return String.format("%02d:%02d",
                (int) Math.floor(seconds / 60),
                (int) Math.floor(seconds - (Math.floor(seconds / 60) * 60)));
    }

    public static String formatSpeed(float speed) {
        // Values above 10000 are shown as 0.
        if (speed > 10000) {
            speed = 0;
        }
        return String.format("%s km/h", speedFormat.format(speed));
    }

    public static String getTimeFromSeconds(int seconds) {
        // Rounds to the nearest minute, padded to width two, so 89 gives " 1" and 90 gives " 2".
        return String.format("%2d",  ((seconds + 30) / 60));
    }

    /**
     * Under a minute gives "45 s", whole minutes give "2 min", 125 gives "02 m 05 s", 3600 gives
     * "1 h", and 3661 gives "01 h 01 m 01 s".
     */
    public static String getTimeFromSecondsTrail(int seconds) {
        int hour = seconds / 3600;
        int minute = (seconds % 3600) / 60;
        int second = seconds % 60;
        if (minute < 1 && hour < 1 && minute < 1) {
            return String.format("%s s",  second);

        } else if (hour >= 1){

            if (minute == 0 && second == 0) {
                return String.format("%s h", hour);
            }
            return String.format("%02d h %02d m %02d s",  hour, minute, second);

        } else {

            if (second == 0) {
                return String.format("%s min", minute);
            }

            return String.format("%02d m %02d s",  minute, second);
        }
    }

}
