/*
 * Holds a latitude and longitude pair as floats. It can be built empty, from two numbers, from an
 * Android Location, or by copying another Coordinate.
 */
package se.jalbemex.wehunt.huntreports.data;

import android.location.Location;

public class Coordinate {

    public float latitude;
    public float longitude;

    public Coordinate() {
        // Do nothing.
    }

    /**
     * Location returns doubles, so the cast narrows each one to a float, which keeps only about
     * seven significant digits.
     */
    public Coordinate(Location location) {
        latitude = (float)location.getLatitude();
        longitude = (float)location.getLongitude();
    }

    public Coordinate(float latitude, float longitude) {
        this.latitude = latitude;
        this.longitude = longitude;
    }

    /**
     * Copies the two values, so later setter calls on either object leave the other unchanged.
     */
    public Coordinate(Coordinate coordinate){
        this.latitude = coordinate.getLatitude();
        this.longitude = coordinate.getLongitude();
    }

    public float getLatitude() {
        return latitude;
    }

    public float getLongitude() {
        return longitude;
    }

    public void setLatitude(float latitude) {
        this.latitude = latitude;
    }

    public void setLongitude(float longitude) {
        this.longitude = longitude;
    }
}
