/*
 * Keeps weather for one fixed, chosen place. The place id forms the cache key, only a timer
 * trigger is set up, and each fetch uses the place's own location.
 */
package se.jalbemex.wehunt.newweather;

import android.content.Context;

import com.briririx.connect.utils.network.NetworkRequestHandler;

import se.jalbemex.wehunt.newweather.data.WeatherPlace;
import se.jalbemex.wehunt.newweather.triggers.WeatherTimerTrigger;

public class PlaceWeatherManager extends WeatherManager
{
    public static final String CACHE_KEY_PREFIX = "PlaceWeatherManager_";
    /**
     * Hides the inherited place field. getPlace returns the inherited one, which fetches replace,
     * while this one stays as given.
     */
    public final WeatherPlace place;

    public PlaceWeatherManager(WeatherPlace place)
    {
        super();
        // Assigned before loadDataFromCache, which reads it through getCacheKey.
        this.place = place;

        loadDataFromCache();
    }

    /**
     * Nothing to keep here, since no trigger is held in a field of this class.
     */
    @Override
    public void doOnTriggerLoadedFromCache(WeatherTrigger trigger)
    {

    }

    @Override
    public String getCacheKey()
    {
        return CACHE_KEY_PREFIX + place.getPlaceId();
    }

    @Override
    public String getWeatherName(Context context)
    {
        // Example: name "Lake" and municipality "Town" give "Lake(Town)", with no space. A null or
        // empty municipality gives just the name.
        if (place.getMunicipality() != null && place.getMunicipality().length() > 0)
        {
            return place.getName() + "(" + place.getMunicipality() + ")";
        }
        else
        {
            return place.getName();
        }
    }

    @Override
    public void setupDefaultTriggers()
    {
        addTrigger(new WeatherTimerTrigger());
    }

    @Override
    public void weatherTriggered()
    {
        requestWeather(place.getLocation());
    }

    @Override
    public void doOnProgressUpdate(NetworkRequestHandler caller, Float... progress)
    {
        // Do nothing
    }

}
