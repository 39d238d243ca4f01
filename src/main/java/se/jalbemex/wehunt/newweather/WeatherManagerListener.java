/*
 * Hears about weather availability only when it changes, with the new value.
 */
package se.jalbemex.wehunt.newweather;

public interface WeatherManagerListener
{
    public void weatherAvailabilityChanged(boolean available);
}
