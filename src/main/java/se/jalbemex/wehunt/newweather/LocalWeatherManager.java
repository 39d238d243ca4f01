/*
 * Keeps weather for the device's own position as a lazily created shared instance with one fixed
 * cache key. A timer trigger and a distance trigger decide when to fetch, and each fetch uses the
 * distance trigger's current location. App start and stop notifications are observed: start calls
 * update, and stop cleans up the distance trigger.
 */
package se.jalbemex.wehunt.newweather;

import android.content.Context;

import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.newweather.data.WeatherData;
import se.jalbemex.wehunt.newweather.triggers.WeatherDistanceTrigger;
import se.jalbemex.wehunt.newweather.triggers.WeatherTimerTrigger;

public class LocalWeatherManager extends WeatherManager
{
    public static final String CACHE_KEY = "LocalWeatherManager";

    public WeatherDistanceTrigger distanceTrigger;
    public static LocalWeatherManager sharedInstance = null;

    /**
     * Synchronized so that two threads calling it first cannot each build an instance, which would
     * register the app observers twice.
     */
    public static synchronized LocalWeatherManager instance()
    {
        if (sharedInstance == null)
        {
            sharedInstance = new LocalWeatherManager();
        }

        return sharedInstance;
    }

    public LocalWeatherManager()
    {
        super();

        loadDataFromCache();

        // The notification center finds the handler by this selector name and parameter type, so
        // renaming the public handler methods below breaks delivery.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleAppActivatedNotification", new Class[]
        {
            NSNotification.class
        }), "AppLifeCycleManager_appStarted", null);
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleAppStoppedNotification", new Class[]
        {
            NSNotification.class
        }), "AppLifeCycleManager_appStopped", null);
    }

    @Override
    public void doOnTriggerLoadedFromCache(WeatherTrigger trigger)
    {
        // Keeps a typed reference to the restored distance trigger, so weatherTriggered reads the
        // location from the registered trigger.
        if (trigger instanceof WeatherDistanceTrigger)
        {
            distanceTrigger = (WeatherDistanceTrigger) trigger;
        }
    }

    public boolean isDayTime()
    {
        List<WeatherData> weatherData = getWeatherData();
        // With no forecast days it reports daytime. Otherwise the first stored day decides, which
        // is the earliest day for fetched lists, since they are sorted ascending.
        if (weatherData == null || weatherData.size() == 0)
        {
            return true;
        }

        return weatherData.get(0).isDayTime();
    }

    public void handleAppActivatedNotification(NSNotification notification)
    {
        update();
    }

    public void handleAppStoppedNotification(NSNotification notification)
    {
        distanceTrigger.cleanup();
        return;
    }

    @Override
    public String getCacheKey()
    {
        return CACHE_KEY;
    }

    @Override
    public String getWeatherName(Context context)
    {
        // The forecast of the position names no place (its place has no name).
        if (getPlace() != null && getPlace().getName() != null)
        {
            // Adds a suffix marking that the name comes from the device position rather than a
            // chosen place.
            return getPlace().getName() + " (gps)";
        }
        else
        {
            return context.getString(R.string.gps_position);
        }
    }

    @Override
    public void setupDefaultTriggers()
    {
        WeatherTimerTrigger timerTrigger = new WeatherTimerTrigger();
        distanceTrigger = new WeatherDistanceTrigger();
        addTrigger(timerTrigger);
        addTrigger(distanceTrigger);
    }

    @Override
    public void weatherTriggered()
    {
        requestWeather(distanceTrigger.getCurrentLocation());
    }

    @Override
    public void doOnProgressUpdate(NetworkRequestHandler caller, Float... progress)
    {
        // Do nothing
    }


}
