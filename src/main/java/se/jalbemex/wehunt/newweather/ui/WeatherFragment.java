package se.jalbemex.wehunt.newweather.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.briririx.utils.UIUtils;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.newweather.HuntAreaWeatherManager;
import se.jalbemex.wehunt.newweather.LocalWeatherManager;
import se.jalbemex.wehunt.newweather.PlaceWeatherManager;
import se.jalbemex.wehunt.newweather.WeatherManager;
import se.jalbemex.wehunt.newweather.data.WeatherData;
import se.jalbemex.wehunt.newweather.data.WeatherItem;
import se.jalbemex.wehunt.newweather.data.WeatherPlace;

/**
 * ListFragment for displaying a list of summarized weather data, the user
 * can tap on each element to expand it and display information for each
 * hour.
 *
 */
public class WeatherFragment extends ListFragment
{

    // UI components
    public ListView listView;

    // An adapter for providing data to the list view
    public UIUtils.BaseDetailsListAdapter detailsAdapter;

    // Keep track of which summary data is tapped to open specific hourly detail info
    public HashMap<WeatherData, Boolean> expandedStates;
    /**
     * Index of the row to scroll to after the next rebuild; -1 means no scroll.
     */
    public int scrollToPosition;
    /**
     * Day whose summary row rebuildRows opens expanded. It is cleared after every rebuild, so it
     * applies once.
     */
    public Date dateToExpand;

    // The manager supplying the weather data that we want to display
    public WeatherManager weatherManager;

    /**
     * Newinstance method so the weather summary list can be instantiated from other views
     */
    public static WeatherFragment newInstance(WeatherPageManager.PageDataHolder data, boolean fetchData) {
        WeatherFragment myFragment = new WeatherFragment();
        Bundle args = new Bundle();
        // The page data goes into the arguments so it survives fragment recreation.
        // initWeatherManager reads it back.
        args.putSerializable("pageData", data);
        myFragment.setArguments(args);
        return myFragment;
    }

    /**
     * Expand or collapse a row that was selected. Expanding means adding all the detailed
     * hourly rows in the dataset of the base adaptor.
     */
    private void toggleRowExpansion(AdapterView parent, View view, int position, long id)
    {
        // Get the details row that was tapped
        UIUtils.BaseDetailsRow row = detailsAdapter.getRow(position);
        // Only summary rows expand or collapse; taps on detail rows are ignored.
        if (row instanceof SelectableSummaryRow)
        {
            WeatherSummaryRow summaryRow = (WeatherSummaryRow) row;

            WeatherData data = summaryRow.getWeatherData();
            List<WeatherItem> weatherItems = data.getWeatherItems();

            // Are there any hourly data here?
            if (weatherItems != null && weatherItems.size() != 0) {
                // Check if already expanded (need to collapse)
                Boolean expand = expandedStates.get(data);
                // A missing entry means the row was never expanded.
                if (expand != null && expand == true) {
                    // Contract, set correct indicator state
                    summaryRow.setIndicatorState(WeatherSummaryRow.IndicatorState.NOT_EXPANDED);
                    expandedStates.remove(data);
                    // Rows shift up after each removal, so removing position + 1 once per hourly
                    // item drops exactly the detail rows. This assumes the item list has the same
                    // size as when the row was expanded.
                    for (int i = 0; i < weatherItems.size(); i++) {
                        detailsAdapter.removeRow(position + 1);
                    }
                } else {
                    // Expand, set correct indicator state
                    summaryRow.setIndicatorState(WeatherSummaryRow.IndicatorState.EXPANDED);
                    expandedStates.put(data, true);

                    // Use the time zone of the place if there is one
                    WeatherPlace place = weatherManager.getPlace();
                    // Stockholm time is the default when the manager has no place.
                    TimeZone place_tz = TimeZone.getTimeZone("Europe/Stockholm");
                    if (place != null) {
                        place_tz = place.getTimeZone();
                    }
                    // Insert each detail row immediately below the selected row
                    int i = 1;
                    for (WeatherItem item : weatherItems) {
                        // i runs from 1 to size: the first detail row gets the top spacer and the
                        // last gets the bottom spacer. A single item is both.
                        detailsAdapter.insertRow(new WeatherDetailRow(item, place_tz, i == 1, i == weatherItems.size()), position + i);
                        i++;
                    }
                }
                // Update the list view with the updated rows
                detailsAdapter.notifyDataSetChanged();
            }
        }
    }
    /**
     * Clears all rows and expansion states, then adds one summary row per day. Only the day
     * matching dateToExpand gets its detail rows added.
     */
    private void rebuildRows() {
        detailsAdapter.clearRows();
        expandedStates.clear();
        // Check what background picture to use
        boolean isDayTime = LocalWeatherManager.instance().isDayTime();
        if (isDayTime)
        {
            listView.setBackgroundResource(R.drawable.ic_sun);
        }
        else
        {
            listView.setBackgroundResource(R.drawable.ic_moon);
        }

        // Use the time zone of the place if there is one
        TimeZone place_tz = TimeZone.getTimeZone("Europe/Stockholm");
        WeatherPlace place = weatherManager.getPlace();
        if (place != null) {
            place_tz = place.getTimeZone();
        }
        // Insert all the elements in the list
        for (WeatherData data : weatherManager.getWeatherData()) {
            boolean expand = false;
            if (dateToExpand != null && dateToExpand.equals(data.getDay())) {
                // Expand this row since its day is the date to expand
                expandedStates.put(data, true);
                // Scroll to that row
                expand = true;
                // Read before this day's row is added, so it is the index that row gets.
                scrollToPosition = detailsAdapter.getCount();
            }

            List<WeatherItem> weatherItems = data.getWeatherItems();
            WeatherSummaryRow row = new SelectableSummaryRow(data, isDayTime, place_tz, expand ? WeatherSummaryRow.IndicatorState.EXPANDED : WeatherSummaryRow.IndicatorState.NOT_EXPANDED, weatherItems != null && weatherItems.size() > 0);
            detailsAdapter.addRow(row);
            // If this is expanded, add the detail rows directly
            if (expand == true && weatherItems != null) {
                int i = 1;
                for (WeatherItem item : weatherItems) {
                    detailsAdapter.addRow(new WeatherDetailRow(item, place_tz, i == 1, i == weatherItems.size()));
                    i++;
                }
            }
        }
        detailsAdapter.notifyDataSetChanged();
        // The scroll is applied once and then reset.
        if (scrollToPosition >= 0) {
            listView.setSelection(scrollToPosition);
            scrollToPosition = -1;
        }
        dateToExpand = null;
    }

    public void handleWeatherChangedNotification(NSNotification notification)
    {
        reloadIfDataAvailable();
    }

    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.app_weather_fragment, container, false);

        // Expansion state and pending scroll are recreated with the view, so a new view starts
        // fully collapsed.
        expandedStates = new HashMap<>();
        scrollToPosition = -1;

        // Setup an adapter for the list view
        detailsAdapter = new UIUtils.BaseDetailsListAdapter(getActivity());

        // Setup this fragment to handle all the tapping of the list elements
        setListAdapter(detailsAdapter);
        listView = v.findViewById(android.R.id.list);

        // Every row tap goes to toggleRowExpansion with the tapped position.
        listView.setOnItemClickListener(this::toggleRowExpansion);

        // Initialize the manager that will supply data
        initWeatherManager();

        // Prepare the UI with data that might already be there, so we can display the
        // last set of data if the weather service is unavailable
        reloadIfDataAvailable();

        // Setup notification handling here
        NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleWeatherChangedNotification", new Class[]{NSNotification.class}), "WeatherManagerWeatherChanged", weatherManager);

        // Request a weather update from the manager
        weatherManager.update();
        return v;
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id)
    {
        toggleRowExpansion(l, v, position, id);
    }

    @Override
    public void onDestroyView()
    {
        // The observer and manager are created with the view, so they are released with it
        releaseWeatherManager();
        super.onDestroyView();
    }

    @Override
    public void onDestroy() 
    {
        releaseWeatherManager();
        super.onDestroy();
    } 

    private void releaseWeatherManager()
    {
        // Removing all notification observations
        NSNotificationCenter.defaultCenter().removeObserver(this);

        // The local manager is a shared instance, so it is not cleaned up here. Hunt area and
        // place managers are created per fragment and are cleaned up.
        if (weatherManager != null && !(weatherManager instanceof LocalWeatherManager))
        {
            weatherManager.cleanup();
        }
        weatherManager = null;
    }
    
    /**
     * Initialize the weather manager that will be used for the according weather
     * source this view will present. A local, hunt area or place weather manager
     * is used, depending on what the holder data object have.
     */
    public final void initWeatherManager()
    {
    	Bundle b = getArguments();
    	// Missing arguments or page data fall back to the local weather.
    	if (b == null || b.getSerializable("pageData") == null)
    	{
    		// Local weather manager
    		weatherManager = LocalWeatherManager.instance();    		
    	}
    	else
    	{
    		// The type of getData depends on the page type: a hunt area id String, or a
    		// WeatherPlace.
    		WeatherPageManager.PageDataHolder data = (WeatherPageManager.PageDataHolder) b.getSerializable("pageData");
    		if (data.getPageType() == WeatherAdapter.PageType.PAGE_TYPE_HUNTAREA_WEATHER)
    		{
    			// Weather for a huntarea
    			weatherManager = new HuntAreaWeatherManager((String) data.getData());    			
    		}
            else if (data.getPageType() == WeatherAdapter.PageType.PAGE_TYPE_PLACE)
            {
                // Weather for a given place
                weatherManager = new PlaceWeatherManager((WeatherPlace) data.getData());
            }
            else
            {
                // Local weather manager
                weatherManager = LocalWeatherManager.instance();            
            }
    	}
    }
    
    /**
     * Load the weather data to be displayed if data is available
     */
    public final void reloadIfDataAvailable()
    {
        // With no data or an empty list the current rows are kept, so the last shown weather stays
        // visible.
        if ((weatherManager != null) && (weatherManager.getWeatherData() != null) && (weatherManager.getWeatherData().size() > 0)) {
            rebuildRows();
        }
    }

    /**
     * A subclass of the row implementation for weather summary data,
     * contains methods used to implement row interface
     */
    public static class SelectableSummaryRow extends WeatherSummaryRow
    {
        public SelectableSummaryRow(WeatherData data, boolean isDayTime, TimeZone tz, IndicatorState state, boolean isExpandable)
        {
            super(data, isDayTime, tz, state, isExpandable);
        }

        @Override
        public int getViewType() {
            // View type 0 keeps summary rows apart from detail rows (type 1) when views are
            // recycled.
            return 0;
        }

        @Override
        public boolean isSelectable() {
            // Selectable so taps reach the list's click listener; the expansion itself happens in
            // the fragment, not here.
            return true;
        }

        @Override
        public void handleSelection() {

        }
    }
}
