// Replacement of com.google.android.gms.location.LocationRequest for this build: interval, fastest
// interval (defaults to the interval) and priority of a location request.
package com.google.android.gms.location;

public final class LocationRequest {
    public static final int PRIORITY_HIGH_ACCURACY = 100;
    public static final int PRIORITY_BALANCED_POWER_ACCURACY = 102;
    public static final int PRIORITY_LOW_POWER = 104;
    public static final int PRIORITY_NO_POWER = 105;

    private int priority = PRIORITY_BALANCED_POWER_ACCURACY;
    private long interval = 60L * 60L * 1000L;
    private long fastestInterval = -1L;

    public LocationRequest() {
    }

    public static LocationRequest create() {
        return new LocationRequest();
    }

    public LocationRequest setInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("intervalMillis must be greater than or equal to 0");
        }
        interval = millis;
        return this;
    }

    public LocationRequest setFastestInterval(long millis) {
        if (millis < 0) {
            throw new IllegalArgumentException("illegal fastest interval: " + millis);
        }
        fastestInterval = millis;
        return this;
    }

    public LocationRequest setPriority(int priority) {
        if (priority != PRIORITY_HIGH_ACCURACY && priority != PRIORITY_BALANCED_POWER_ACCURACY
                && priority != PRIORITY_LOW_POWER && priority != PRIORITY_NO_POWER) {
            throw new IllegalArgumentException("priority " + priority + " must be a Priority.PRIORITY_* constant");
        }
        this.priority = priority;
        return this;
    }

    /**
     * The flag is ignored and never stored, unlike play services, which keeps it for
     * isWaitForAccurateLocation.
     */
    public LocationRequest setWaitForAccurateLocation(boolean waitForAccurateLocation) {
        return this;
    }

    /** The least time between two updates: the fastest interval if set, else the interval. */
    public long getFastestInterval() {
        return fastestInterval >= 0 ? Math.min(fastestInterval, interval) : interval;
    }

    public int getPriority() {
        return priority;
    }
}
