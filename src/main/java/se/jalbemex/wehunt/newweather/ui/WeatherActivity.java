package se.jalbemex.wehunt.newweather.ui;

import android.os.Bundle;

import androidx.viewpager.widget.ViewPager;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.AbstractWeHuntActivity;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.logging.EventLoggerManager;
import se.jalbemex.wehunt.logging.ScreenEvent;

/**
 * The weather pages of WeatherPageManager (my location, each hunt area, chosen places) in a pager,
 * one WeatherSummaryListFragment each through WeatherAdapter, rebuilt when the pages change.
 */
public class WeatherActivity extends AbstractWeHuntActivity
{
    public ViewPager pager;
    public WeatherAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_weather);
        getSupportActionBar().setTitle(R.string.weather_pages);

        adapter = new WeatherAdapter(getSupportFragmentManager());
        pager = findViewById(R.id.weather_pager);
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(adapter);

        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleWeatherPagesChangedNotification", new Class[]{NSNotification.class}), WeatherPageManager.WEATHER_PAGES_CHANGED_NOTIFICATION, null);
        EventLoggerManager.getInstance().logScreenShown(ScreenEvent.Weather);
    }

    /**
     * The pages are made anew and the one shown loads its weather.
     */
    public void handleWeatherPagesChangedNotification(NSNotification notification)
    {
        runOnUiThread(() -> {
            adapter.pagesRearranged();
            adapter.notifyDataSetChanged();
            adapter.updateCurrentPage();
        });
    }

    @Override
    protected void onDestroy()
    {
        NSNotificationCenter.defaultCenter().removeObserver(this);
        super.onDestroy();
    }
}
