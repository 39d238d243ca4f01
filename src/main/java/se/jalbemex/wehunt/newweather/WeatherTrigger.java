/*
 * Serializable trigger stored in a manager's cache. It reports its active state and fires to its
 * listener.
 */
package se.jalbemex.wehunt.newweather;

import java.io.Serializable;
import java.util.Date;

public interface WeatherTrigger extends Serializable
{
    public void setListener(WeatherTriggerListener listener);

    public WeatherTriggerListener getListener();

    public Date getLastTriggingTime();

    public void update();

    public void cleanup();

    public void reset();

    public boolean isActive();

}
