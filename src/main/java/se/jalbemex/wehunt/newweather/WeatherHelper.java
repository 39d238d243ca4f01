/*
 * Declares a final class that has no fields or methods.
 */
package se.jalbemex.wehunt.newweather;

public final class WeatherHelper {
}
