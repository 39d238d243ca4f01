/*
 * Keeps weather for one hunt area. The area id forms the cache key, and a timer trigger and a hunt
 * area trigger together decide when to fetch. Each fetch uses the location the hunt area trigger
 * reports. The constructor restores cached state at once, so the id must be assigned before
 * loadDataFromCache runs.
 */
package se.jalbemex.wehunt.newweather;

import android.content.Context;

import com.briririx.connect.utils.network.NetworkRequestHandler;
import com.briririx.connect.v2.HCGroup;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.newweather.triggers.HuntAreaTrigger;
import se.jalbemex.wehunt.newweather.triggers.WeatherTimerTrigger;

public class HuntAreaWeatherManager extends WeatherManager
{
    public static final String CACHE_KEY_PREFIX = "HuntAreaWeatherManager_";

    public HuntAreaTrigger huntAreaTrigger;
    public final String huntAreaId;

    public HuntAreaWeatherManager(String huntAreaId)
    {
        super();
        // Assigned before loadDataFromCache because the cache key, built by getCacheKey, reads it.
        this.huntAreaId = huntAreaId;

        loadDataFromCache();
    }

    public String getHuntAreaId()
    {
        return huntAreaId;
    }

    @Override
    public void doOnTriggerLoadedFromCache(WeatherTrigger trigger)
    {
        // Points the field at the restored instance, so weatherTriggered asks the trigger that is
        // actually registered.
        if (trigger instanceof HuntAreaTrigger)
        {
            huntAreaTrigger = (HuntAreaTrigger)trigger;
        }
    }

    @Override
    public String getCacheKey()
    {
        return CACHE_KEY_PREFIX + huntAreaId;
    }

    @Override
    public String getWeatherName(Context context)
    {
        HCGroup group = HuntDataManager.sharedInstance().getHuntAreaGroupWithId(huntAreaId);
        // With no group found for the id, the name is an empty string, not null.
        if (group != null)
        {
            return group.getName(WeHuntApplication.getContext());
        }
        return "";
    }

    @Override
    public void setupDefaultTriggers()
    {
        WeatherTimerTrigger timerTrigger = new WeatherTimerTrigger();
        huntAreaTrigger = new HuntAreaTrigger(huntAreaId);
        addTrigger(timerTrigger);
        addTrigger(huntAreaTrigger);
    }

    @Override
    public void weatherTriggered()
    {
        requestWeather(huntAreaTrigger.getCurrentLocation());
    }

    @Override
    public void doOnProgressUpdate(NetworkRequestHandler caller, Float... progress)
    {
        // Do nothing
    }

}
