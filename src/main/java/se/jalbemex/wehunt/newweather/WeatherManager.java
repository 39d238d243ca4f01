/*
 * Fetches a forecast for a location, groups it into days, fills each day's moon and sun data
 * through follow-up requests, and keeps the result on disk under a key each subclass supplies.
 * Triggers decide when to fetch: weather counts as available only while all triggers are active,
 * and a firing trigger calls weatherTriggered, which subclasses turn into requestWeather. The HTTP
 * callback parses the days into onWeatherDataLoaded, which either finishes or asks for missing
 * moon and sun data. That request reports back through doOnExecutionFinished. Changes are posted
 * to the default notification center, and a sign-in change clears everything.
 */
package se.jalbemex.wehunt.newweather;

import android.content.Context;
import android.location.Location;

import com.briririx.connect.utils.DiskCache;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import org.joda.time.DateTime;
import org.json.JSONArray;
import org.json.JSONObject;

import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.newweather.data.LoadMoonAndSunDataRequestHandler;
import se.jalbemex.wehunt.newweather.data.LoadWeatherRequestHandler;
import se.jalbemex.wehunt.newweather.data.MoonAndSunData;
import se.jalbemex.wehunt.newweather.data.WeatherData;
import se.jalbemex.wehunt.newweather.data.WeatherItem;
import se.jalbemex.wehunt.newweather.data.WeatherPlace;
import se.jalbemex.wehunt.utils.PostJSONAsyncTask;

/**
 * Requests and keeps info about the weather for a location. 
 * Caches weather data on disk through the DiskCache singleton.
 */
public abstract class WeatherManager implements WeatherTriggerListener, NetworkRequestHandler.NetworkRequestHandlerDelegate, DiskCache.IDiskCacheDelegate
{
    /**
     * Cached moon and sun data is reused for a new day only if its location lies within this many
     * meters of that day's location.
     */
    public static final float MOON_SUN_MATCH_DISTANCE_METERS = 1000f;
    /**
     * Two locations within this many meters count as the same request, both for skipping duplicate
     * requests and for accepting responses.
     */
    public static final float LOCATION_CHANGE_THRESHOLD_METERS = 10;
    public static final String WEATHER_MANAGER_WEATHER_CHANGED_NOTIFICATION = "WeatherManagerWeatherChanged";
    public static final String WEATHER_MANAGER_WEATHER_LOAD_STARTED_NOTIFICATION = "WeatherManagerWeatherLoadStarted";

    /**
     * True after state was restored from disk, until a load finishes or fails.
     */
    public boolean cachedValue;
    public boolean weatherAvailable;
    public boolean loadingWeatherData;
    public boolean weatherLoadFailed;
    public WeatherManagerListener listener;
    /**
     * Null means nothing is loaded. A failed load leaves an empty list instead. Fetched lists hold
     * days in ascending order.
     */
    public List<WeatherData> weatherData;
    public WeatherPlace place;

    /**
     * Owned by this manager. Each trigger in it has this manager as its listener until removed or
     * cleaned up.
     */
    public final ArrayList<WeatherTrigger> triggers = new ArrayList<WeatherTrigger>();

    /**
     * Location of the pending request. Responses farther than LOCATION_CHANGE_THRESHOLD_METERS
     * from it are dropped. It is null after a completed load.
     */
    public Location lastRequestedLocation = null;

    public WeatherManager()
    {
        super();
        // Every manager watches sign-in changes. cleanup removes this object from all
        // notifications.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleSignInStatusChangedNotification", new Class[]
                {
                    NSNotification.class
                }), "SecurityManagerSignedInStatusChanged", null);
        cachedValue = false;
    }

    public abstract String getWeatherName(Context context);

    public abstract void setupDefaultTriggers();

    public abstract void doOnTriggerLoadedFromCache(WeatherTrigger trigger);

    public abstract String getCacheKey();

    /**
     * Orders days ascending.
     */
    public static int compareDays(WeatherData lhs, WeatherData rhs)
    {
        // Dates compare by time, so earlier days sort first.
        return lhs.getDay().compareTo(rhs.getDay());
    }


    public boolean isLoadingWeatherData()
    {
        return loadingWeatherData;
    }

    public boolean isWeatherLoadFailed()
    {
        return weatherLoadFailed;
    }

    public boolean isWeatherAvailable()
    {
        return weatherAvailable;
    }

    public WeatherPlace getPlace()
    {
        return place;
    }

    public List<WeatherData> getWeatherData()
    {
        if (weatherData != null)
        {
            // Returns a copy, so adding to or removing from it leaves the stored list alone. The
            // day objects inside are shared.
            return new ArrayList<WeatherData>(weatherData);
        }
        else
        {
            return null;
        }
    }

    public void update()
    {
        // With no days loaded, every trigger is reset before being updated. With data, the
        // triggers are only updated.
        if (weatherData == null || weatherData.size() == 0)
        {
            for (WeatherTrigger trigger : triggers)
            {
                trigger.reset();
            }
        }
        updateTriggers();
    }

    public void cleanup()
    {
        // Listeners are detached before each cleanup, so a trigger can no longer call back into
        // this manager. Days are dropped from memory but the disk entry is kept.
        for (WeatherTrigger trigger : triggers)
        {
            trigger.setListener(null);
            trigger.cleanup();
        }
        NSNotificationCenter.defaultCenter().removeObserver(this);
        weatherLoadFailed = false;
        loadingWeatherData = false;
        lastRequestedLocation = null;
        weatherData = null;
    }

    public boolean isCachedValue()
    {
        return cachedValue;
    }

    public void addTrigger(WeatherTrigger trigger)
    {
        // A trigger already present by equals is ignored, so each one is registered once. Adding
        // an inactive trigger makes weather unavailable and tells the listener.
        if (!triggers.contains(trigger))
        {
            triggers.add(trigger);
            trigger.setListener(this);
            updateAvailability();
        }
    }

    public void removeTrigger(WeatherTrigger trigger)
    {
        if (triggers.contains(trigger))
        {
            trigger.setListener(null);
            triggers.remove(trigger);
            updateAvailability();
        }
    }

    @Override
    public void activeFlagChanged(boolean flag)
    {
        // Availability is recomputed first. If weather becomes unavailable and days exist, they
        // are dropped, the cache is saved empty and a change is posted. If it is available, update
        // runs the triggers.
        updateAvailability();
        if (!weatherAvailable)
        {
            if (weatherData != null)
            {
                weatherData = null;
                saveToCache();
                NSNotificationCenter.defaultCenter().postNotification(WEATHER_MANAGER_WEATHER_CHANGED_NOTIFICATION, this);
            }
        }
        else
        {
            update();
        }
    }

    @Override
    public void saveFailed()
    {
        // Do nothing for now
    }

    @Override
    public void saveSuccessful()
    {
        // Do nothing for now
    }

    @Override
    public void doOnExecutionFinished(NetworkRequestHandler caller, com.briririx.connect.errorhandling.Error error)
    {
        // A weather request error is treated as a load failure. A moon and sun error completes the
        // load and keeps the forecast. The failed request's location is not checked.
        if (error != null)
        {
            if (caller instanceof LoadMoonAndSunDataRequestHandler)
            {
                onWeatherLoaded();
            }
            else
            {
                onWeatherLoadFailed();
            }
        }
        else
        {
            handleRequestFinished(caller);
        }
    }

    public Date getLastUpdateTime()
    {
        // Returns the latest trigger time, or null. A null from the first trigger is replaced by
        // the next one's time; later nulls are skipped. Example: times 10:00, null, 11:00 give
        // 11:00.
        Date last = null;
        if (triggers != null)
        {
            for (WeatherTrigger trigger : triggers)
            {
                if (last == null)
                {
                    last = trigger.getLastTriggingTime();
                }
                else
                {
                    Date d = trigger.getLastTriggingTime();
                    if (d != null && d.after(last))
                    {
                        last = d;
                    }
                }
            }
        }

        return last;
    }

    public void handleSignInStatusChangedNotification(NSNotification notification)
    {
        // Clears the pending and loaded state, saves so the disk entry holds no days either, and
        // posts a change. Triggers and place are kept.
        weatherLoadFailed = false;
        loadingWeatherData = false;
        lastRequestedLocation = null;
        weatherData = null;
        saveToCache();
        NSNotificationCenter.defaultCenter().postNotification(WEATHER_MANAGER_WEATHER_CHANGED_NOTIFICATION, this);
    }

    public final void updateAvailability()
    {
        // The listener hears only actual changes. With no triggers, all are trivially active, so
        // weather counts as available.
        boolean areAllTriggersActive = areAllTriggersActive();
        if (areAllTriggersActive != weatherAvailable)
        {
            weatherAvailable = areAllTriggersActive;
            if (listener != null)
            {
                listener.weatherAvailabilityChanged(weatherAvailable);
            }
        }
    }

    public void updateTriggers()
    {
        for (WeatherTrigger trigger : triggers)
        {
            trigger.update();
        }
    }

    public void requestWeather(Location loc)
    {
        // A null location is ignored.
        if (loc == null)
        {
            return;
        }

        // While a load is pending, a new location within the threshold is dropped. A farther one
        // starts a new fetch and becomes lastRequestedLocation. Example: pending at A, new request
        // 50 m away: a new fetch starts and the reply for A, now 50 m off, is discarded.
        if (loadingWeatherData && lastRequestedLocation.distanceTo(loc) <= LOCATION_CHANGE_THRESHOLD_METERS)
        {
            return;
        }

        loadingWeatherData = true;
        weatherLoadFailed = false;
        lastRequestedLocation = loc;

        fetchWeatherFromServer(loc);

        // Posted after the asynchronous fetch has been started, not after it ends.
        NSNotificationCenter.defaultCenter().postNotification(WEATHER_MANAGER_WEATHER_LOAD_STARTED_NOTIFICATION, this);
    }

    public final boolean isNearLastRequestedLocation(LoadWeatherRequestHandler handler)
    {
        return isNearLastRequestedLocation(handler.getLocation());
    }

    private boolean isNearLastRequestedLocation(Location loc)
    {
        // With no pending request, every response counts as far and is dropped. This is the case
        // after onWeatherLoaded nulls the location.
        if (lastRequestedLocation == null)
        {
            return false;
        }

        float distance = loc.distanceTo(lastRequestedLocation);

        return distance <= LOCATION_CHANGE_THRESHOLD_METERS;
    }

    public final void handleRequestFinished(NetworkRequestHandler handler)
    {
        // Weather responses count only if near the pending location. Place is replaced before the
        // days are applied, so later time-zone lookups use the new place. Moon and sun responses
        // are applied without a location check.
        if (handler instanceof LoadWeatherRequestHandler)
        {
            LoadWeatherRequestHandler weatherRequestHandler = (LoadWeatherRequestHandler) handler;
            if (isNearLastRequestedLocation(weatherRequestHandler))
            {
                place = weatherRequestHandler.getPlace();
                onWeatherDataLoaded(weatherRequestHandler.getWeatherData());
            }
        }
        else if (handler instanceof LoadMoonAndSunDataRequestHandler)
        {
            applyMoonAndSunData(((LoadMoonAndSunDataRequestHandler) handler).getMoonAndSunData());
        }
    }

    public final boolean areAllTriggersActive()
    {
        // An empty trigger list returns true.
        for (WeatherTrigger trigger : triggers)
        {
            if (!trigger.isActive())
            {
                return false;
            }
        }
        return true;
    }

    public final void onWeatherDataLoaded(List<WeatherData> data)
    {
        // Null data keeps the current days but still moves on to the moon and sun step, which may
        // finish the load.
        if (data != null)
        {
            // Must run before weatherData is replaced, since it copies from the current list.
            copyMoonAndSunData(data);
            weatherData = data;
            NSNotificationCenter.defaultCenter().postNotification(WEATHER_MANAGER_WEATHER_CHANGED_NOTIFICATION, this);
        }

        if (hasMissingMoonAndSunData())
        {
            requestMissingMoonAndSunData();
        }
        else
        {
            onWeatherLoaded();
        }
    }

    public final void onWeatherLoaded()
    {
        // Ends a load: the pending flag is cleared, the location is nulled so late responses are
        // dropped, and the cache is saved.
        updateAvailability();
        loadingWeatherData = false;
        lastRequestedLocation = null;
        cachedValue = false;
        saveToCache();
        NSNotificationCenter.defaultCenter().postNotification(WEATHER_MANAGER_WEATHER_CHANGED_NOTIFICATION, this);
    }

    public final void onWeatherLoadFailed()
    {
        weatherLoadFailed = true;
        loadingWeatherData = false;
        cachedValue = false;
        // An empty list rather than null means no moon and sun data counts as missing, and update
        // resets the triggers on its next run.
        weatherData = new ArrayList<WeatherData>();
        saveToCache();
        NSNotificationCenter.defaultCenter().postNotification(WEATHER_MANAGER_WEATHER_CHANGED_NOTIFICATION, this);
    }

    public final void applyMoonAndSunData(List<MoonAndSunData> moonAndSun)
    {
        if (moonAndSun == null)
        {
            return;
        }

        boolean filledMissingDay = false;
        // Each entry goes to the first day whose summary item falls on the same date in the
        // place's time zone. Entries that match no day are ignored.
        for (MoonAndSunData data : moonAndSun)
        {
            Date date = data.getDay();

            if (weatherData != null)
            {
                WeatherPlace place = getPlace();
                // Default zone used while no place is known.
                TimeZone tz = TimeZone.getTimeZone("Europe/Stockholm");
                if (place != null)
                {
                    tz = place.getTimeZone();
                }
                for (WeatherData dayData : weatherData)
                {
                    WeatherItem item = dayData.getDayWeatherSummary();
                    if (item != null && item.getPeriodDayInTimeZone(tz) != null && item.getPeriodDayInTimeZone(tz).equals(date))
                    {
                        if (dayData.getMoonAndSunData() == null)
                        {
                            // Counts only days that had no data before, so a reply that just
                            // overwrites filled days does not extend the request chain.
                            filledMissingDay = true;
                        }
                        dayData.setMoonAndSunData(data);
                        break;
                    }
                }
            }
        }

        // The load is marked complete even if some days stayed unmatched. If this response filled
        // a missing day, it then asks for whatever is still missing, which can start another
        // request.
        onWeatherLoaded();

        // Another request is made only when a gap was filled. A reply that fills nothing ends the
        // chain, so days the service never covers cannot cause repeated requests.
        if (filledMissingDay)
        {
            requestMissingMoonAndSunData();
        }
    }

    public final boolean hasMissingMoonAndSunData()
    {
        // Null data counts as nothing missing.
        if (weatherData != null)
        {
            for (WeatherData data : weatherData)
            {
                if (data.getMoonAndSunData() == null)
                {
                    return true;
                }
            }
        }
        return false;
    }

    public final void copyMoonAndSunData(List<WeatherData> data)
    {
        // Carries data from current days onto new days with the same date, if within
        // MOON_SUN_MATCH_DISTANCE_METERS; otherwise it is cleared. Example: old data at point P,
        // new day 1500 m away, so it is cleared and requested again. With no current days, nothing
        // is touched.
        if (weatherData != null && weatherData.size() > 0)
        {
            HashMap<Date, MoonAndSunData> oldMoonAndSunData = new HashMap<Date, MoonAndSunData>();

            for (WeatherData oldWeather : weatherData)
            {
                if (oldWeather.getMoonAndSunData() != null)
                {
                    oldMoonAndSunData.put(oldWeather.getDay(), oldWeather.getMoonAndSunData());
                }
            }

            for (WeatherData newWeather : data)
            {
                MoonAndSunData old = oldMoonAndSunData.get(newWeather.getDay());
                if (old != null && old.getLocation().distanceTo(newWeather.getLocation()) <= MOON_SUN_MATCH_DISTANCE_METERS)
                {
                    newWeather.setMoonAndSunData(old);
                }
                else
                {
                    newWeather.setMoonAndSunData(null);
                }
            }
        }
    }

    public final void requestMissingMoonAndSunData()
    {
        boolean needMoonAndSun = false;
        int firstIndex = 0;

        if (weatherData != null)
        {
            // Finds the first day without data. The request covers it through the last day.
            // Example: 10 days with days 0–2 filled gives firstIndex 3 and numDays 7. Filled days
            // after the gap are asked for again.
            for (WeatherData data : weatherData)
            {
                if (data.getMoonAndSunData() == null)
                {
                    needMoonAndSun = true;
                    break;
                }
                firstIndex++;
            }
        }

        if (needMoonAndSun)
        {
            Date day = weatherData.get(firstIndex).getDay();
            int numDays = weatherData.size() - firstIndex;
            WeatherPlace place = getPlace();
            TimeZone tz = TimeZone.getTimeZone("Europe/Stockholm");
            if (place != null)
            {
                tz = place.getTimeZone();
            }
            // The pending location is preferred. After a completed load it is null, so the place's
            // location is used.
            Location location = lastRequestedLocation;
            if (location == null)
            {
                location = place.getLocation();
            }

            LoadMoonAndSunDataRequestHandler requestHandler = new LoadMoonAndSunDataRequestHandler(location, day, tz, numDays, this);
            requestHandler.asyncExecute();
        }
    }

    private void saveToCache()
    {
        // Subclasses may return a null key, and then nothing is stored.
        String cacheKey = getCacheKey();
        if (cacheKey != null)
        {
            WeatherManagerCache cache = new WeatherManagerCache();
            // Triggers, days and place go into one object, so they are restored together.
            cache.setWeatherTriggers(triggers);
            cache.setWeatherData(weatherData);
            cache.setWeatherPlace(place);
            DiskCache.instance().storeInCache(cache, cacheKey, WeHuntApplication.getContext(), null);
        }
    }

    public final void removeCachedData()
    {
        String cacheKey = getCacheKey();
        if (cacheKey != null)
        {
            DiskCache.instance().removeFromCache(cacheKey, WeHuntApplication.getContext());
        }
    }

    // Restores weather data, triggers and place from the disk cache while a user is signed in
    public void loadDataFromCache()
    {
        // Current triggers are detached and dropped first, so restoring does not stack on them.
        // When no user is signed in, the manager is left with no triggers.
        for (WeatherTrigger trigger : triggers)
        {
            trigger.setListener(null);
            trigger.cleanup();
        }
        triggers.clear();
        if (com.briririx.connect.security.SecurityManager.defaultSecurityManager().userIsSignedIn())
        {
            String cacheKey = getCacheKey();
            if (cacheKey != null)
            {
                try
                {
                    WeatherManagerCache cache = (WeatherManagerCache) DiskCache.instance().getFromCache(cacheKey, WeHuntApplication.getContext());
                    if (cache != null)
                    {
                        weatherData = cache.getWeatherData();
                        if (cache.getWeatherTriggers() != null)
                        {
                            for (WeatherTrigger trigger : cache.getWeatherTriggers())
                            {
                                // The subclass hook runs before addTrigger, so it can keep its
                                // typed reference to the restored trigger.
                                doOnTriggerLoadedFromCache(trigger);
                                addTrigger(trigger);
                            }
                        }
                        place = cache.getWeatherPlace();
                    }

                    if (triggers == null || triggers.size() == 0)
                    {
                        setupDefaultTriggers();
                    }

                    // Set even when no entry was found and defaults were created.
                    cachedValue = true;
                }
                catch (Exception e)
                {
                    // Any read or cast failure drops the in-memory days and place and deletes the
                    // entry, so it is not read again. Triggers stay empty in this case.
                    weatherData = null;
                    place = null;
                    DiskCache.instance().removeFromCache(cacheKey, WeHuntApplication.getContext());
                }
            }
        }
    }

    // Implementation of IDiskCacheDelegate
    @Override
    public void readFromCache(Serializable data)
    {
        // Same restore as loadDataFromCache, but current triggers are not cleared first;
        // addTrigger skips equal ones. Defaults are created only if none exist. A change is always
        // posted.
        WeatherManagerCache cache = (WeatherManagerCache) data;
        if (cache != null)
        {
            weatherData = cache.getWeatherData();
            if (cache.getWeatherTriggers() != null)
            {
                for (WeatherTrigger trigger : cache.getWeatherTriggers())
                {
                    doOnTriggerLoadedFromCache(trigger);
                    addTrigger(trigger);
                }
            }
            place = cache.getWeatherPlace();
        }

        if (triggers == null || triggers.size() == 0)
        {
            setupDefaultTriggers();
        }

        NSNotificationCenter.defaultCenter().postNotification(WEATHER_MANAGER_WEATHER_CHANGED_NOTIFICATION, this);
        cachedValue = true;
    }

    public final void fetchWeatherFromServer(Location location)
    {
        // The query carries the requested latitude and longitude.
        String url = "https://rpc.weather-service.example/weather/yr.php?lat=" + location.getLatitude() + "&lon=" + location.getLongitude();

        String urls[] = new String[]
                {url};

        // The callback gets the parsed JSON response and the status code.
        PostJSONAsyncTask task = new PostJSONAsyncTask((result, statusCode) -> {
            try
            {
                // A response far from the pending request is dropped.
                if (!isNearLastRequestedLocation(location))
                {
                    return;
                }
                if (result != null)
                {
                    JSONObject prop = result.getJSONObject("properties");
                    JSONArray timeseries = prop.getJSONArray("timeseries");
                    ArrayList<WeatherItem> weatherItems = new ArrayList<>();

                    // Each accepted response replaces place with one at the requested coordinates,
                    // in the device's current time zone. No name is set, so getPlace().getName()
                    // may be null.
                    place = new WeatherPlace();
                    place.setTimeZoneId(android.text.format.Time.getCurrentTimezone());

                    Location loc = new Location("");
                    loc.setLatitude(location.getLatitude());
                    loc.setLongitude(location.getLongitude());
                    place.setLocation(loc);

                    if (timeseries != null)
                    {
                        HashMap<Date, WeatherData> weatherDaysMap = null;

                        for (int i = 0; i < timeseries.length(); i++)
                        {
                            WeatherItem weatherItem = new WeatherItem();

                            JSONObject obj = timeseries.getJSONObject(i);
                            String timeStr = obj.getString("time");

                            JSONObject data = obj.getJSONObject("data");

                            JSONObject instant = data.getJSONObject("instant");
                            JSONObject details = instant.getJSONObject("details");
                            JSONObject period = null;
                            // Takes the first of the 1-, 6- or 12-hour blocks that is present,
                            // since org.json throws for a missing key. An entry with none of them
                            // is skipped.
                            try
                            {
                                period = data.getJSONObject("next_1_hours");
                            }
                            catch (Exception ex)
                            {
                                try
                                {
                                    period = data.getJSONObject("next_6_hours");
                                }
                                catch (Exception ex2)
                                {
                                    try
                                    {
                                        period = data.getJSONObject("next_12_hours");
                                    }
                                    catch (Exception e)
                                    {

                                    }
                                }
                            }

                            if (period != null)
                            {
                                JSONObject summary = period.getJSONObject("summary");
                                JSONObject periodDetails = period.getJSONObject("details");
                                // The time string is parsed by Joda as ISO 8601.
                                DateTime dt = new DateTime(timeStr);
                                weatherItem.setPeriodStartTime(dt.toDate());

                                weatherItem.setSymbolCode(summary.getString("symbol_code"));
                                weatherItem.setPrecipitationSum(periodDetails.getDouble("precipitation_amount"));
                                weatherItem.setNumericWindDirection(details.getDouble("wind_from_direction"));
                                weatherItem.setWindSpeed(details.getDouble("wind_speed"));
                                weatherItem.setTemperature(details.getDouble("air_temperature"));
                                weatherItem.setAtmosphericPressure(details.getDouble("air_pressure_at_sea_level"));
                                // Only series index 0 is tagged as observation. If that entry had
                                // no period block, no kept item is an observation.
                                weatherItem.setType(i == 0 ? WeatherItem.WeatherItemType.WEATHER_ITEM_TYPE_OBSERVATION : WeatherItem.WeatherItemType.WEATHER_ITEM_TYPE_ONE_HOUR);
                                weatherItems.add(weatherItem);

                                if (weatherDaysMap == null)
                                {
                                    weatherDaysMap = new HashMap<Date, WeatherData>();
                                }
                            // Days are cut in the place's time zone. Example: 23:30 UTC in a UTC+1
                            // zone lands on the next day.
                            Date day = weatherItem.getPeriodDayInTimeZone(place.getTimeZone());
                                WeatherData weatherDay = weatherDaysMap.get(day);
                                if (weatherDay == null)
                                {
                                    weatherDay = new WeatherData();
                                    weatherDay.setDay(day);
                                    weatherDay.setLocation(place.getLocation());
                                    weatherDaysMap.put(day, weatherDay);
                                }

                                weatherDay.addWeatherItem(weatherItem);
                            }
                        }

                        // HashMap order is arbitrary, so days are sorted in ascending order. With no
                        // usable entry the map was never made and the list is empty.
                        ArrayList<WeatherData> list = weatherDaysMap == null ? new ArrayList<WeatherData>() : new ArrayList<WeatherData>(weatherDaysMap.values());
                        Collections.sort(list, new Comparator<WeatherData>()
                        {
                            @Override
                            public int compare(WeatherData lhs, WeatherData rhs)
                            {
                                return lhs.getDay().compareTo(rhs.getDay());
                            }
                        });

                        onWeatherDataLoaded(list);
                        return;
                    }
                }
                // A null result ends here. onWeatherDataLoaded(null) keeps the existing days and
                // continues the moon and sun step.
                onWeatherDataLoaded(null);
            }
            catch (Exception ex)
            {
                // A parse error is printed and treated as a load failure.
                ex.printStackTrace();
                // Failure sets an empty list and saves it, so the previous forecast is replaced on
                // disk as well.
                onWeatherLoadFailed();
            }
        });

        task.execute(urls);
    }

    /**
     * Serializable holder for triggers, days and place. Its constructor is private, so only
     * WeatherManager builds it.
     */
    public static class WeatherManagerCache implements Serializable
    {
        /**
         * Entries written with a different id fail to deserialize. loadDataFromCache catches that
         * and deletes them.
         */
        private static final long serialVersionUID = 1L;

        public List<WeatherTrigger> mWeatherTriggers;

        public List<WeatherData> getWeatherData()
        {
            return mWeatherData;
        }

        public List<WeatherData> mWeatherData;
        public WeatherPlace mWeatherPlace;

        private WeatherManagerCache()
        {
        }

        public List<WeatherTrigger> getWeatherTriggers()
        {
            return mWeatherTriggers;
        }

        public void setWeatherTriggers(List<WeatherTrigger> triggers)
        {
            mWeatherTriggers = triggers;
        }

        public void setWeatherData(List<WeatherData> data)
        {
            mWeatherData = data;
        }

        public WeatherPlace getWeatherPlace()
        {
            return mWeatherPlace;
        }

        public void setWeatherPlace(WeatherPlace place)
        {
            mWeatherPlace = place;
        }

    }
}
