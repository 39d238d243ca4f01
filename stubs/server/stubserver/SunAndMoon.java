/*
 * Part of the server replacement for this build (stubs/server): sunrise, sunset and moon phase for a
 * place and a date, computed with the standard sunrise equation (solar mean anomaly, equation of
 * centre, ecliptic longitude, declination, hour angle at -0.833 degrees) and the mean synodic month.
 */
package stubserver;

import java.time.LocalDate;

public final class SunAndMoon {

    /** Result for one date: times in minutes after 00:00 UTC of that date (may be <0 or >=1440). */
    public static final class Day {
        public final LocalDate date;
        public final boolean sunRises;
        public final boolean sunSets;
        public final double sunriseUtcMinutes;
        public final double sunsetUtcMinutes;
        public final int moonPhase;

        Day(LocalDate date, boolean rises, boolean sets, double sunrise, double sunset, int moonPhase) {
            this.date = date;
            this.sunRises = rises;
            this.sunSets = sets;
            this.sunriseUtcMinutes = sunrise;
            this.sunsetUtcMinutes = sunset;
            this.moonPhase = moonPhase;
        }
    }

    private SunAndMoon() {
    }

    /** latitude north positive, longitude east positive, in degrees. */
    public static Day compute(double latitude, double longitude, LocalDate date) {
        double jdNoon = 2440588.0 + date.toEpochDay();
        double n = jdNoon - 2451545.0 + 0.0008;
        double jStar = n - longitude / 360.0;
        double m = Math.toRadians(mod(357.5291 + 0.98560028 * jStar, 360));
        double c = 1.9148 * Math.sin(m) + 0.0200 * Math.sin(2 * m) + 0.0003 * Math.sin(3 * m);
        double lambda = Math.toRadians(mod(Math.toDegrees(m) + c + 180 + 102.9372, 360));
        double jTransit = 2451545.0 + jStar + 0.0053 * Math.sin(m) - 0.0069 * Math.sin(2 * lambda);
        double sinDecl = Math.sin(lambda) * Math.sin(Math.toRadians(23.44));
        double cosDecl = Math.cos(Math.asin(sinDecl));
        double phi = Math.toRadians(latitude);
        double cosOmega = (Math.sin(Math.toRadians(-0.833)) - Math.sin(phi) * sinDecl) / (Math.cos(phi) * cosDecl);
        // Minutes of the transit after 00:00 UTC of the date: JD at 00:00 UTC is jdNoon - 0.5.
        double transit = (jTransit - (jdNoon - 0.5)) * 1440.0;
        int phase = moonPhase(jdNoon);
        if (cosOmega > 1 || cosOmega < -1) {
            // Polar night (> 1) or midnight sun (< -1): no rise and no set that day.
            return new Day(date, false, false, transit, transit, phase);
        }
        double omega = Math.toDegrees(Math.acos(cosOmega));
        double half = omega / 360.0 * 1440.0;
        return new Day(date, true, true, transit - half, transit + half, phase);
    }

    /** Eighths of the synodic month since a known new moon: 0 new, 2 first quarter, 4 full, 6 last quarter. */
    public static int moonPhase(double julianDay) {
        double age = mod((julianDay - 2451550.1) / 29.530588853, 1.0);
        return (int) Math.round(age * 8) % 8;
    }

    /** "HH:mm" of a minute count, wrapped into one day. */
    public static String hhmm(double minutes) {
        int total = (int) Math.round(mod(minutes, 1440.0));
        if (total == 1440) {
            total = 0;
        }
        return String.format("%02d:%02d", total / 60, total % 60);
    }

    /** The answer of getmoonandsun.php: one object element per day. */
    public static String xml(double latitude, double longitude, LocalDate first, int days) {
        StringBuilder sb = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?><objects>");
        for (int i = 0; i < days; i++) {
            Day d = compute(latitude, longitude, first.plusDays(i));
            sb.append("<object><day>").append(d.date).append("</day>");
            sb.append("<moonPhase>").append(d.moonPhase).append("</moonPhase>");
            sb.append("<sunDoesRise>").append(d.sunRises).append("</sunDoesRise>");
            sb.append("<sunDoesSet>").append(d.sunSets).append("</sunDoesSet>");
            if (d.sunRises) {
                sb.append("<sunrise>").append(hhmm(d.sunriseUtcMinutes)).append("</sunrise>");
            }
            if (d.sunSets) {
                sb.append("<sunset>").append(hhmm(d.sunsetUtcMinutes)).append("</sunset>");
            }
            sb.append("</object>");
        }
        return sb.append("</objects>").toString();
    }

    private static double mod(double a, double b) {
        double r = a % b;
        return r < 0 ? r + b : r;
    }
}
