/*
 * Tests of weather features. These cover the header over the map showing the weather at the
 * phone's position and the weather screen, which has one page for the GPS position plus one per
 * hunt area. They also cover place search in the weather settings and the refresh rules in
 * HuntAreaWeatherManager and WeatherTimerTrigger. Location comes from Robolectric's
 * ShadowLocationManager with fixes built by HunterLocationServiceTest.fix. areaWithBorders saves a
 * hunt area and waits until HuntDataManager knows it, so pages can follow it. The last three tests
 * drive the weather classes directly, with no screen.
 */
package se.jalbemex.wehunt.newweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;
import static se.jalbemex.wehunt.location.HunterLocationServiceTest.fix;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;

import se.jalbemex.wehunt.AppTestSupport;
import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntActivity;
import se.jalbemex.wehunt.datahandling.HuntAreaGroup;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.firebase.RealtimeSyncTest;
import se.jalbemex.wehunt.newweather.data.LoadMoonAndSunDataRequestHandler;
import se.jalbemex.wehunt.newweather.data.WeatherData;
import se.jalbemex.wehunt.newweather.data.WeatherItem;
import se.jalbemex.wehunt.newweather.triggers.WeatherTimerTrigger;
import se.jalbemex.wehunt.newweather.ui.WeatherActivity;
import se.jalbemex.wehunt.newweather.ui.WeatherMapHeaderView;
import se.jalbemex.wehunt.newweather.ui.WeatherSettingsActivity;
import se.jalbemex.wehunt.newweather.ui.WeatherSummaryListFragment;

/**
 * Weather over the map and the weather pages of the main screen's menu, and their refresh rules.
 */
@RunWith(RobolectricTestRunner.class)
public class WeatherTest {

    /**
     * The borders are given as a comma-separated string of coordinates; the wait lets later steps
     * find the area in HuntDataManager.
     */
    static void areaWithBorders(String name, String borderCoordinates) {
        HuntAreaGroup area = HuntAreaGroup.create();
        area.setName(name);
        area.setBorderCoordinates(borderCoordinates);
        area.setDirty(true);
        AppTestSupport.save(area);
        AppTestSupport.waitUntil(() -> HuntDataManager.sharedInstance().getHuntAreaGroupWithId(area.getEntityId()) != null);
    }

    static boolean pageHasForecast(WeatherActivity weather, int page) {
        // The adapter's fragment for a page can still be null; a page counts as having a forecast
        // once its list has at least one row.
        WeatherSummaryListFragment fragment = (WeatherSummaryListFragment) weather.adapter.fragments.get(page);
        return fragment != null && fragment.getListAdapter() != null && fragment.getListAdapter().getCount() > 0;
    }

    @Test
    public void weatherItemShowsAPageForEachHuntAreaWithItsForecast() {
        Application app = RuntimeEnvironment.getApplication();
        // The permission, an enabled GPS provider and a fix are set before the main screen starts,
        // so the header can read a position.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        ShadowLocationManager phone = shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE));
        phone.setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        phone.simulateLocation(fix(59.33, 18.07));
        WeHuntActivity main = AppTestSupport.startMainScreen().get();
        WeatherMapHeaderView header = main.weatherHeader;
        // Weather is requested for the same fix directly, instead of waiting for a location
        // update.
        header.huntAreaWeatherManager.requestWeather(fix(59.33, 18.07));

        AppTestSupport.waitUntil(() -> header.getVisibility() == View.VISIBLE);
        // The temperature text must contain at least one digit.
        assertTrue(((TextView) header.findViewById(R.id.temperature)).getText().toString().matches(".*\\d.*"));
        assertNotNull(((ImageView) header.findViewById(R.id.symbol)).getDrawable());
        assertNotNull(((ImageView) header.findViewById(R.id.wind_icon)).getDrawable());
        // The moon icon is awaited separately, after the other checks.
        AppTestSupport.waitUntil(() -> ((ImageView) header.findViewById(R.id.moon_icon)).getDrawable() != null);

        areaWithBorders("North", "57.0,14.0,57.1,14.1");
        // The header's menu must be set before the weather item can be clicked.
        AppTestSupport.waitUntil(() -> header.menu != null);
        // the item is in the action bar, where its icon shows the weather
        main.findViewById(R.id.menu_weather_info).performClick();
        WeatherActivity weather = Robolectric.buildActivity(WeatherActivity.class, AppTestSupport.nextStarted(main)).setup().get();
        // Two pages: the GPS position and North.
        assertEquals(2, weather.adapter.getCount());
        // The forecast of a position names no place: the page is the GPS position's, with the time of its forecast.
        AppTestSupport.waitUntil(() -> pageHasForecast(weather, 0) && String.valueOf(weather.adapter.getPageTitle(0)).startsWith(weather.getString(R.string.gps_position) + " ("));

        areaWithBorders("South", "58.0,15.0,58.1,15.1");
        // An area added while the screen is open adds a third page.
        AppTestSupport.waitUntil(() -> weather.adapter.getCount() == 3);
        assertEquals("South", String.valueOf(weather.adapter.getPageTitle(2)));
        weather.pager.setCurrentItem(2, false);
        // as the pager reports the end of a swipe
        weather.adapter.onPageScrollStateChanged(androidx.viewpager.widget.ViewPager.SCROLL_STATE_IDLE);
        AppTestSupport.waitUntil(() -> pageHasForecast(weather, 2));
    }

    @Test
    public void theAddItemOpensThePlaceSearchAndAPickedPlaceBecomesAPage() {
        AppTestSupport.startSignedIn("Walker");
        // nothing in the app opens the weather settings: started as a screen would start it
        WeatherSettingsActivity settings = Robolectric.buildActivity(WeatherSettingsActivity.class,
                new Intent(AppTestSupport.app(), WeatherSettingsActivity.class)).setup().get();
        AppTestSupport.waitUntil(() -> settings.searchField != null && settings.menuItem != null && settings.menuItem.isEnabled());
        int pages = settings.adapter.getCount();

        shadowOf(settings).clickMenuItem(R.id.menu_weather_add_place);
        assertEquals(View.VISIBLE, settings.searchContainer.getVisibility());
        assertTrue(settings.searchField.hasFocus());
        assertFalse(settings.menuItem.isEnabled());
        settings.searchField.setText("Ume");
        AppTestSupport.waitUntil(() -> settings.searchField.getAdapter().getCount() == 1);
        // the drop-down hands the tapped suggestion's view to the field's listener
        View suggestion = settings.searchField.getAdapter().getView(0, null, settings.listView);
        settings.searchField.getOnItemClickListener().onItemClick(null, suggestion, 0, 0);

        assertEquals(pages + 1, settings.adapter.getCount());
        assertEquals("Umeå (Umeå)", ((TextView) settings.adapter.getView(pages, null, settings.listView).findViewById(R.id.detail)).getText().toString());
        assertEquals(View.GONE, settings.searchContainer.getVisibility());
        assertTrue(settings.menuItem.isEnabled());
    }

    @Test
    public void aFailedMoonAndSunRequestKeepsTheLoadedForecast() {
        // The area id matches no hunt area; the forecast is set directly instead of loaded.
        HuntAreaWeatherManager manager = new HuntAreaWeatherManager("no-such-area");
        WeatherData day = new WeatherData();
        day.setDay(new Date());
        manager.weatherData = new ArrayList<>(Collections.singletonList(day));
        // A moon-and-sun reply fails with status 500 for the already loaded day.
        manager.doOnExecutionFinished(new LoadMoonAndSunDataRequestHandler(fix(59.33, 18.07), day.getDay(), TimeZone.getDefault(), 1, manager),
                new com.briririx.connect.errorhandling.Error("moonandsun", 500));
        // The failure must neither mark the weather load as failed nor drop the one loaded day.
        assertFalse(manager.isWeatherLoadFailed());
        assertEquals(1, manager.getWeatherData().size());
    }

    @Test
    public void aPeriodDayIsMidnightOfTheItemsDateInTheGivenZone() {
        // A zone 14 hours ahead pushes the time into the previous UTC day: 00:30 on 15 January
        // there is 10:30 on 14 January UTC, yet the period day must be 15 January midnight in that
        // zone.
        TimeZone tz = TimeZone.getTimeZone("GMT+14:00");
        Calendar c = Calendar.getInstance(tz);
        // Clearing zeroes the seconds and milliseconds, so the expected midnight compares exactly.
        c.clear();
        c.set(2026, Calendar.JANUARY, 15, 0, 30);
        WeatherItem item = new WeatherItem();
        item.setPeriodStartTime(c.getTime());
        c.set(Calendar.MINUTE, 0);
        assertEquals(c.getTime(), item.getPeriodDayInTimeZone(tz));
    }

    @Test
    public void refreshFiresOnceUntilDueAndNearbyRequestsWhileLoadingAreDropped() {
        int[] fired = {0};
        WeatherTimerTrigger timer = new WeatherTimerTrigger();
        timer.setListener(new WeatherTriggerListener() {
            @Override
            public void activeFlagChanged(boolean active) {
            }

            @Override
            public void weatherTriggered() {
                fired[0]++;
            }
        });
        // A second update without a reset does not fire again; after reset the next update fires
        // once more.
        timer.update();
        timer.update();
        assertEquals(1, fired[0]);
        timer.reset();
        timer.update();
        assertEquals(2, fired[0]);

        HuntAreaWeatherManager manager = new HuntAreaWeatherManager("no-such-area");
        // Counts the load-started notifications this manager posts.
        RealtimeSyncTest.Counter starts = new RealtimeSyncTest.Counter(WeatherManager.WEATHER_MANAGER_WEATHER_LOAD_STARTED_NOTIFICATION, manager);
        manager.requestWeather(fix(59.33, 18.07));
        // A fix about a metre away, 0.00001 degrees, requested while the first load is running
        // starts no second load.
        manager.requestWeather(fix(59.33001, 18.07001));
        assertEquals(1, starts.count.get());
        // A distant fix does start a new load.
        manager.requestWeather(fix(61.0, 15.0));
        assertEquals(2, starts.count.get());
        // A null position starts nothing.
        manager.requestWeather(null);
        assertEquals(2, starts.count.get());
    }
}
