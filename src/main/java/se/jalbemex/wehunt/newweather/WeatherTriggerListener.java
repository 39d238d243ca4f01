/*
 * Receives a trigger's active-state changes and its firings.
 */
package se.jalbemex.wehunt.newweather;

public interface WeatherTriggerListener
{
    public void activeFlagChanged(boolean active);

    public void weatherTriggered();
}
