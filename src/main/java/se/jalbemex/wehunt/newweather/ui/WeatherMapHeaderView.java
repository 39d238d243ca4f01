/*
 * Shows today's weather summary for one hunt area as a header above a map: wind, sunrise and
 * sunset, moon, temperature, weather symbol and rain, plus an optional menu icon. setHuntAreaId
 * creates a HuntAreaWeatherManager, subscribes to two notifications, requests an update and starts
 * a five-minute refresh loop on the view's Handler. When the manager posts a change, the data is
 * re-broadcast under HUNTAREA_WEATHER_BROADCAST and the child views are redrawn. Visibility
 * depends on both the hidden flag and hasWeatherData, so the header stays gone until usable data
 * arrives. cleanup stops the loop and removes this view's observers.
 */
package se.jalbemex.wehunt.newweather.ui;

import android.content.Context;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.List;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.newweather.HuntAreaWeatherManager;
import se.jalbemex.wehunt.newweather.data.MoonAndSunData;
import se.jalbemex.wehunt.newweather.data.WeatherData;
import se.jalbemex.wehunt.newweather.data.WeatherItem;

/**
 * Header view above a map with current weather for the given HuntArea
 */

public class WeatherMapHeaderView extends RelativeLayout
{
    /**
     * Notification name under which the current weather list is posted, both when it changes and
     * when another component asks for it.
     */
    public static final String HUNTAREA_WEATHER_BROADCAST = "HuntAreaWeatherBroadcast";
    /**
     * Other components post this name to ask this view to post its current weather list again.
     */
    public static final String REQUEST_HUNTAREA_WEATHER_BROADCAST = "RequestHuntAreaWeatherBroadcast";

    public static final long REFRESH_INTERVAL_MILLIS = 5 * 60 * 1000; // Refresh every 5 min

    /**
     * Created when the view is constructed, so it is bound to that thread's looper, and
     * refreshRunnable runs on that thread.
     */
    public final Handler handler = new Handler();

    public HuntAreaWeatherManager huntAreaWeatherManager;
    public boolean hidden = false;
    public Menu menu;

    // Child views
    public TextView temperatureView;
    public ImageView symbolView;
    public TextView rainView;
    public TextView windDirectionView;
    public TextView windSpeedView;
    public ImageView windIconView;
    public ImageView moonIconView;
    public TextView sunriseView;
    public TextView sunsetView;
    /**
     * Set only by updateWeatherViews: true after a non-empty list with a day summary has been
     * drawn, false otherwise.
     */
    public boolean hasWeatherData;

    /**
     * Reschedules itself after each run, so once started, updates repeat every
     * REFRESH_INTERVAL_MILLIS until cancelRefresh removes the pending post.
     */
    public final Runnable refreshRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            if(huntAreaWeatherManager!=null)
            {
                huntAreaWeatherManager.update();
            }

            // Rescheduled even without a manager, so the loop keeps going until it is cancelled.
            scheduleRefresh();
        }
    };

    /**
     * Displays weather info.
     */
    public void displayWeather()
    {
        hidden = false;
        updateVisibility();
    }

    /**
     * Hides weather info
     */
    public void hideWeather()
    {
        hidden = true;
        updateVisibility();
    }
    
    /**
     * The header is shown only when it is not hidden and data is present; for example, calling
     * displayWeather before the first data arrives still leaves it GONE.
     */
    public final void updateVisibility()
    {
        if(hidden || !hasWeatherData)
        {
            setVisibility(GONE);
        }else{
            setVisibility(VISIBLE);
        }
    }

    /**
     * Treats the first element of the manager's list as today and fills the child views from its
     * day summary and moon and sun data. Child views are looked up lazily and cached in the
     * fields. Ends by recomputing visibility. Requires huntAreaWeatherManager to be set.
     */
    public final void updateWeatherViews()
    {
        List<WeatherData> dayDataList = huntAreaWeatherManager.getWeatherData();
        
        if(dayDataList!=null && dayDataList.size()>0)
        {
            WeatherData todaysData = dayDataList.get(0);

            WeatherItem dayWeatherSummary = todaysData.getDayWeatherSummary();

            // Without a day summary nothing is drawn and the header is hidden, even if moon and
            // sun data exists.
            if(dayWeatherSummary!=null)
            {
                if(windIconView==null)
                {
                    windIconView = findViewById(R.id.wind_icon);
                }
                windIconView.setImageDrawable(dayWeatherSummary.getWindIcon(WeHuntApplication.getContext()));
                
                if(windDirectionView==null)
                {
                    windDirectionView = findViewById(R.id.wind_direction);
                }
                windDirectionView.setText(WeatherItemFormatter.windDirectionShortDescription(dayWeatherSummary, WeHuntApplication.getContext()));
                
                if(windSpeedView==null)
                {
                    windSpeedView = findViewById(R.id.wind_speed);
                }
                windSpeedView.setText(WeatherItemFormatter.windSpeedToString(dayWeatherSummary));
    
                SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
                dateFormat.setTimeZone(huntAreaWeatherManager.getPlace().getTimeZone());
                
                if(sunriseView==null)
                {
                    sunriseView = findViewById(R.id.sun_rise_text);
                }
                if(sunsetView==null)
                {
                    sunsetView = findViewById(R.id.sun_set_text);
                }
                if(rainView==null)
                {
                    rainView = findViewById(R.id.rain_text);
                }
                if(moonIconView==null)
                {
                    moonIconView = findViewById(R.id.moon_icon);
                }
                if(symbolView==null)
                {
                    symbolView = findViewById(R.id.symbol);
                }
               
                MoonAndSunData moonAndSunData = todaysData.getMoonAndSunData();
                
                if(moonAndSunData!=null)
                {
                    // Set sunrise text
                    if(moonAndSunData.getSunDoesRise())
                    {
                        // A time is shown only when the sun both rises and sets and the time
                        // exists; on days with no sunrise or no sunset, both texts are cleared.
                        if(moonAndSunData.getSunDoesSet() && moonAndSunData.getSunrise()!=null)
                        {
                            sunriseView.setText(WeatherItemFormatter.getTime2DisplayString(moonAndSunData.getSunrise(), huntAreaWeatherManager.getPlace().getTimeZone()));  
                        }else{
                            sunriseView.setText("");
                        }
                    }else{
                        sunriseView.setText("");
                    }

                    // Set sun set text
                    if(moonAndSunData.getSunDoesSet())
                    {
                        if(moonAndSunData.getSunDoesRise() && moonAndSunData.getSunset()!=null)
                        {
                            sunsetView.setText(WeatherItemFormatter.getTime2DisplayString(moonAndSunData.getSunset(), huntAreaWeatherManager.getPlace().getTimeZone()));
                        }else{
                            sunsetView.setText("");
                        }
                    }else{
                        sunsetView.setText("");
                    }
                }
                
                // With no moon and sun data, the moon icon is hidden and the sunrise and sunset
                // texts are cleared.
                if(moonAndSunData!=null)
                {
                    moonIconView.setVisibility(View.VISIBLE);
                    moonIconView.setImageDrawable(moonAndSunData.getSymbolIcon(WeHuntApplication.getContext()));
                }else{
                    moonIconView.setVisibility(View.GONE);
                    sunriseView.setText("");
                    sunsetView.setText("");
                }
            
                if(temperatureView==null)
                {
                    temperatureView = findViewById(R.id.temperature);
                }
                temperatureView.setText(WeatherItemFormatter.temperatureToString(dayWeatherSummary.getTemperature()));
    
                // The menu is null until setMenu is called; the symbol still goes to symbolView.
                if(menu!=null)
                {
                    menu.findItem(R.id.menu_weather_info).setIcon(dayWeatherSummary.getSymbolIcon(WeHuntApplication.getContext()));
                }
                symbolView.setImageDrawable(dayWeatherSummary.getSymbolIcon(WeHuntApplication.getContext()));
                rainView.setText(WeatherItemFormatter.rainToString(dayWeatherSummary));

                // Set only after every view has been filled, so a visible header never shows
                // partly updated data.
                hasWeatherData = true;
            }else{
                hasWeatherData = false;
            }
        }else{            
            hasWeatherData = false;
        }

        updateVisibility();
    }

    /**
     * Changes only the menu item icon, not the child views, and does nothing when the manager, the
     * data, the menu or the day summary is missing.
     */
    public final void updateMenuIcon()
    {
        if(huntAreaWeatherManager!=null)
        {
            List<WeatherData> dayDataList = huntAreaWeatherManager.getWeatherData();
            
            if(dayDataList!=null && !dayDataList.isEmpty())
            {
                WeatherItem dayWeatherSummary = dayDataList.get(0).getDayWeatherSummary();
                
                if(menu!=null && dayWeatherSummary!=null)
                {
                    menu.findItem(R.id.menu_weather_info).setIcon(dayWeatherSummary.getSymbolIcon(WeHuntApplication.getContext()));
                }
            }
        }
    }

    // ---------------------------------------------------------------------
    // Weather request handling
    // ---------------------------------------------------------------------

    public void handleHuntAreaWeatherRequestNotification(NSNotification notification)
    {
        // Requests that arrive before setHuntAreaId are ignored, because there is no data to post
        // yet.
        if(huntAreaWeatherManager!=null)
        {
            List<WeatherData> weatherData = huntAreaWeatherManager.getWeatherData();
            NSNotificationCenter.defaultCenter().postNotification(HUNTAREA_WEATHER_BROADCAST, weatherData);
            updateMenuIcon();
        }
    }

    // ---------------------------------------------------------------------
    // Weather views updating
    // ---------------------------------------------------------------------

    public void handleWeatherChangedNotification(NSNotification notification)
    {
        List<WeatherData> weatherData = huntAreaWeatherManager.getWeatherData();
        // The broadcast is skipped for a null list, but the views are still updated, so
        // hasWeatherData becomes false and the header hides.
        if(weatherData!=null)
        {
            NSNotificationCenter.defaultCenter().postNotification(HUNTAREA_WEATHER_BROADCAST, weatherData);
        }
        
        updateWeatherViews();
    }

    // ---------------------------------------------------------------------
    // Interaction with owner
    // ---------------------------------------------------------------------

    /**
     * Sets the HuntArea id whose weather this view represents
     */
    public void setHuntAreaId(String huntAreaId)
    {
        // Each call replaces the manager, so the header switches to the new hunt area's data.
        huntAreaWeatherManager = new HuntAreaWeatherManager(huntAreaId);

        // Removes all of this view's registrations first, so repeated calls leave exactly one
        // subscription to each notification.
        NSNotificationCenter.defaultCenter().removeObserver(this);  
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleHuntAreaWeatherRequestNotification",new Class[]{NSNotification.class}), REQUEST_HUNTAREA_WEATHER_BROADCAST, null);        
        // Passing the manager as the sender filter limits this handler to change notifications
        // from this view's own manager.
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleWeatherChangedNotification",new Class[]{NSNotification.class}), "WeatherManagerWeatherChanged", huntAreaWeatherManager);

        // Requests fresh data, then draws whatever the manager already holds, so the header can
        // appear before the update finishes.
        huntAreaWeatherManager.update();
        updateWeatherViews();

        // Cancelling first keeps at most one pending refresh when setHuntAreaId is called again.
        cancelRefresh();
        scheduleRefresh();
    }

    public String getHuntAreaId()
    {
        if(huntAreaWeatherManager!=null)
        {
            return huntAreaWeatherManager.getHuntAreaId();
        }else{
            return null;
        }
    }


    /**
     * Triggers an update, so the resulting change notification can set the new menu's icon.
     */
    public void setMenu(Menu menu)
    {
        this.menu = menu;

        if(huntAreaWeatherManager!=null)
        {
            huntAreaWeatherManager.update();
        }
    }

    // ---------------------------------------------------------------------
    // Auto update
    // ---------------------------------------------------------------------

    public final void scheduleRefresh()
    {
        // Posting while a refresh is already pending adds a second one, so callers cancel first.
        handler.postDelayed(refreshRunnable, REFRESH_INTERVAL_MILLIS);
    }

    public final void cancelRefresh()
    {
        handler.removeCallbacks(refreshRunnable);
    }

    // ---------------------------------------------------------------------
    // Cleanup - unregister notification listener
    // ---------------------------------------------------------------------
    public void cleanup()
    {
        // Stops the refresh loop and unsubscribes this view from the notification center.
        cancelRefresh();
        NSNotificationCenter.defaultCenter().removeObserver(this);
    }



    public void updateWeather()
    {
        if(null!=huntAreaWeatherManager)
        {
            huntAreaWeatherManager.update();
        }
    }

    /**
     * Constructor
     */
    public WeatherMapHeaderView(Context context, AttributeSet attrs) 
    {
        super(context, attrs);
    }

    /**
     * Constructor
     */
    public WeatherMapHeaderView(Context context, AttributeSet attrs, int defStyle) 
    {
        super(context, attrs, defStyle);
    }
}
