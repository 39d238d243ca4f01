/*
 * Shows one page of daily weather forecasts as a list, where tapping a day row expands or
 * collapses its detail rows. refreshPage picks a weather manager from the serialized page data in
 * the arguments (local, hunt area or place). It then subscribes to that manager's change and
 * load-started notifications, draws any data already present and asks the manager to update. A
 * change notification rebuilds the rows when data exists, then triggers a cache refresh, shows an
 * error or updates the loading indicator and last-updated time. expandedDays, selectedDay and
 * scrollToRowIndex are shared between rebuilds and clicks to keep expansion and scroll position in
 * step.
 */
package se.jalbemex.wehunt.newweather.ui;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.briririx.utils.UIUtils.BaseDetailsListAdapter;
import com.briririx.utils.UIUtils.BaseDetailsRow;

import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;

import net.wotonomy.foundation.NSNotification;
import net.wotonomy.foundation.NSNotificationCenter;
import net.wotonomy.foundation.NSSelector;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.datahandling.HuntDataManager;
import se.jalbemex.wehunt.newweather.HuntAreaWeatherManager;
import se.jalbemex.wehunt.newweather.LocalWeatherManager;
import se.jalbemex.wehunt.newweather.PlaceWeatherManager;
import se.jalbemex.wehunt.newweather.WeatherManager;
import se.jalbemex.wehunt.newweather.data.WeatherData;
import se.jalbemex.wehunt.newweather.data.WeatherItem;
import se.jalbemex.wehunt.newweather.data.WeatherPlace;
import se.jalbemex.wehunt.newweather.ui.WeatherAdapter.PageType;
import se.jalbemex.wehunt.newweather.ui.WeatherSummaryRow.IndicatorState;

public class WeatherSummaryListFragment extends ListFragment {

	/**
	 * Receives the HH:mm last-update text from updateLoadingState together with the page it
	 * belongs to.
	 */
	public static interface WeatherTimeUpdatedDelegate {
		public void updateTimeUpdated(WeatherPageManager.PageDataHolder forPage, String timeUpdated);
	}
	
	public TextView errorText;
	/**
	 * Row index to scroll to after a rebuild, where -1 means none; onCreateView sets it to -1 and
	 * rebuildRows resets it to -1 after scrolling.
	 */
	public int scrollToRowIndex;
	public WeatherManager weatherManager;
	/**
	 * Day to show expanded on the next rebuild. It is matched with equals against
	 * WeatherData.getDay, so it must be exactly the same instant, not merely the same calendar
	 * day.
	 */
	public Date selectedDay;

	public LinearLayout contentLayout;
	public RelativeLayout loadingLayout;
	public ProgressBar progressBar;
	public TextView updatedTimeText;
	public TextView statusText;
	/**
	 * Held weakly so this fragment does not keep the delegate alive.
	 */
	public WeakReference<WeatherTimeUpdatedDelegate> timeUpdatedDelegate;

	/**
	 * Stays null when the fragment has no pageData argument, in which case getPageTitle returns an
	 * empty string.
	 */
	public WeatherPageManager.PageDataHolder pageData;
	
	/**
	 * Tracks which days are currently expanded, keyed by WeatherData. Every rebuild clears it, so
	 * expansion carries over a rebuild only through selectedDay.
	 */
	public HashMap<WeatherData, Boolean> expandedDays;

	/**
	 * The page data goes into the Bundle as a Serializable. updateDirectly decides whether
	 * onActivityCreated calls refreshPage at once.
	 */
	public static WeatherSummaryListFragment newInstance(WeatherPageManager.PageDataHolder pageData, boolean updateDirectly) {
		WeatherSummaryListFragment sf = new WeatherSummaryListFragment();
		Bundle b = new Bundle();
		b.putSerializable("pageData", pageData);
		b.putBoolean("updateDirectly", updateDirectly);
		sf.setArguments(b);
		return sf;
	}

	/**
	 * Hunt area pages get a new HuntAreaWeatherManager built from the String id in the page data,
	 * and place pages get a new PlaceWeatherManager. Every other case, including missing
	 * arguments, shares LocalWeatherManager.instance(), which onDestroy leaves alive.
	 */
	private void initWeatherManager() {
		Bundle arguments = getArguments();
		if (arguments == null || arguments.getSerializable("pageData")== null) {
			weatherManager = LocalWeatherManager.instance();
			return ;
		}
		
		pageData = (WeatherPageManager.PageDataHolder)getArguments().getSerializable("pageData");
		
		if(pageData.getPageType() == PageType.PAGE_TYPE_HUNTAREA_WEATHER) {
			weatherManager = new HuntAreaWeatherManager((String)pageData.getData());
		}
		else if(pageData.getPageType() == PageType.PAGE_TYPE_PLACE) {
			weatherManager = new PlaceWeatherManager((WeatherPlace)pageData.getData());
		}
		else {
			weatherManager = LocalWeatherManager.instance();
		}
	}
	
	/**
	 * Recreates every row from the manager's data. The first call creates the adapter and hides
	 * dividers, and later calls clear the existing adapter. It depends on onCreateView having set
	 * errorText and expandedDays, so it must not run before the view exists.
	 */
	private void rebuildRows() {
		BaseDetailsListAdapter adapter = (BaseDetailsListAdapter)getListAdapter();
		if (adapter == null) {
			adapter = new BaseDetailsListAdapter(getActivity());
			setListAdapter(adapter);
			getListView().setDividerHeight(0);
		}
		else {
			adapter.clearRows();
		}
		
		expandedDays.clear();
		
		errorText.setVisibility(View.GONE);
		
		// The day/night flag always comes from the local manager, even on hunt area or place
		// pages.
		boolean locationIsDayTime = LocalWeatherManager.instance().isDayTime();
		WeatherPlace place = weatherManager.getPlace();
		
		TimeZone timeZone = null;
		if(place != null) {
			timeZone = place.getTimeZone();
		}
		else
		{
			timeZone = TimeZone.getTimeZone("Europe/Stockholm");
		}
		
		boolean expanded;
		for (WeatherData weatherData : weatherManager.getWeatherData()) {
			expanded = false;
			// Only the day equal to selectedDay opens expanded. selectedDay is reset to null at
			// the end, so it applies to a single rebuild.
			if(selectedDay != null && selectedDay.equals(weatherData.getDay())) {
				expanded = true;
				expandedDays.put(weatherData, true);
				// The adapter count before this day row is added is the index the row will get.
				// For example, with two collapsed days already added, the count is 2 and the row
				// lands at index 2.
				scrollToRowIndex = getListAdapter().getCount();
			}
			
			List<WeatherItem> weatherItems = weatherData.getWeatherItems();
			// The selectable flag only chooses the row background in populateDataView, because
			// WeatherDayRow always reports itself clickable.
			WeatherDayRow dayRow = new WeatherDayRow(weatherData, locationIsDayTime, timeZone, expanded ? IndicatorState.EXPANDED : IndicatorState.NOT_EXPANDED, (weatherItems != null  && weatherItems.size() > 0 ));
			adapter.addRow(dayRow);
			
			if (expanded && weatherItems !=null) {
				int count = 1;
				for (WeatherItem weatherItem : weatherItems) {
					// Marks the first and last detail rows. With three items the flags are
					// (true,false), (false,false) and (false,true).
					WeatherDetailRow row = new WeatherDetailRow(weatherItem, timeZone, (count == 1), (count == weatherItems.size()));
					adapter.addRow(row);
					count++;
				}
			}
		}
		adapter.notifyDataSetChanged();
		
		// Scrolls only when a day matched selectedDay in this rebuild or an earlier index was
		// still pending.
		if (scrollToRowIndex >= 0) {
			getListView().setSelection(scrollToRowIndex);
			scrollToRowIndex = -1;
		}
		
		selectedDay = null;
	}

	/**
	 * Skips the rebuild while the manager has no data, so an empty result leaves the existing rows
	 * untouched.
	 */
	private void refreshRowsIfReady() {
		if (weatherManager != null && weatherManager.getWeatherData() != null && weatherManager.getWeatherData().size() > 0) {
			// Data has been set
			rebuildRows();
		}
	}

	/**
	 * For place pages a non-empty municipality is appended in parentheses with no space, so name
	 * "A" and municipality "B" give "A(B)". Pages without pageData or with an unhandled type
	 * return an empty string.
	 */
	public CharSequence getPageTitle() {
		if(pageData != null) {
			if(pageData.getPageType() == PageType.PAGE_TYPE_HUNTAREA_WEATHER) {
				return HuntDataManager.sharedInstance().getHuntAreaGroupWithId((String)pageData.getData()).getName(WeHuntApplication.getContext());
			}
			else if(pageData.getPageType() == PageType.PAGE_TYPE_LOCAL_WEATHER) {
				return LocalWeatherManager.instance().getWeatherName(WeHuntApplication.getContext());
			}
			else if(pageData.getPageType() == PageType.PAGE_TYPE_PLACE) {
				WeatherPlace place = (WeatherPlace)pageData.getData();
				if(place.getMunicipality() != null && place.getMunicipality().length() > 0)
					return place.getName() +  "(" + place.getMunicipality() + ")";
				else
					return place.getName();
			}
		}
		
		return "";
	}
	
	/**
	 * This method is called by name through the NSSelector registered in refreshPage, so renaming
	 * it or changing its parameter silently breaks the subscription. Rows are rebuilt first, then
	 * the status is chosen in order: cached data, load failure, no forecast, or normal loading
	 * state.
	 */
	public void handleWeatherChangedNotification(NSNotification notification)
	{
		refreshRowsIfReady();
		if(weatherManager.isCachedValue()) {
			//Måste uppdatera cache
			weatherManager.update();
		}
		else if(weatherManager.isWeatherLoadFailed()) {
			showError(getResources().getString(R.string.antenna));;	
		}
		else if(weatherManager.isWeatherAvailable() == false) {
			showError(getResources().getString(R.string.noforecast));	
		}
		else
		{
			updateLoadingState();
		}
	}
	
	/**
	 * Also called by name through NSSelector; it shows the progress bar while a load is running.
	 */
	public void handleWeatherLoadStartedNotification(NSNotification notification)
	{
		updateLoadingState();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// This assumes arguments exist, which holds for fragments made with newInstance.
		if (getArguments().getBoolean("updateDirectly", false) == true) {
			refreshPage();
		}
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_weather_summary_list, container, false);
		
		// These are set up here rather than in a field initialiser, so a recreated view starts
		// with no expanded days and no pending scroll.
		expandedDays = new HashMap<>();
		scrollToRowIndex = -1;
		
		contentLayout = v.findViewById(R.id.content_layout);
		loadingLayout = v.findViewById(R.id.loading_layout);
		progressBar = v.findViewById(R.id.progress_bar);
		statusText = v.findViewById(R.id.loading_text);
		updatedTimeText = v.findViewById(R.id.updated_time);
		
		loadingLayout.setVisibility(View.GONE);

		errorText = v.findViewById(R.id.error_text);
		errorText.setVisibility(View.GONE);
		
		return v;
	}
	
	/**
	 * Removes every notification subscription for this fragment. Per-page managers are cleaned up
	 * and dropped, but the shared LocalWeatherManager is kept.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		NSNotificationCenter.defaultCenter().removeObserver(this);
		
		//Rensa weatherManager (om det inte är LocalWeatherManager)
		if(weatherManager != null)  {
			if(weatherManager instanceof LocalWeatherManager == false) {
				weatherManager.cleanup();
				weatherManager = null;
			}
		}
	}

	/**
	 * Toggles a day's details in place without a full rebuild. Collapsing removes as many rows
	 * after the day as it has items, which relies on its detail rows directly following it. Clicks
	 * on detail rows or on days without items do nothing.
	 */
	@Override
	public void onListItemClick(ListView listview, View view, int position, long id) {
		BaseDetailsRow row = ((BaseDetailsListAdapter)getListAdapter()).getRow(position);
		if (row instanceof WeatherDayRow) {
			WeatherDayRow dayRow = (WeatherDayRow) row;
			WeatherData weatherData = ((WeatherDayRow) row).getWeatherData();
			List<WeatherItem> weatherItems = weatherData.getWeatherItems();
			if (weatherItems != null && weatherItems.size() != 0) {
				Boolean display = expandedDays.get(weatherData);
				if (display != null && display == true) {
					expandedDays.remove(weatherData);
					
					dayRow.setIndicatorState(IndicatorState.NOT_EXPANDED);
					//stoppa ut rader
					for (int i=0;i<weatherItems.size();i++) {
						((BaseDetailsListAdapter)getListAdapter()).removeRow(position+1);
					}
				} else {
					dayRow.setIndicatorState(IndicatorState.EXPANDED);
					
					//Expandera
					expandedDays.put(weatherData, true);
					
					// A day at position 4 with three items gets its details inserted at positions
					// 5, 6 and 7.
					int insertPosition = position+1;
					WeatherPlace place = weatherManager.getPlace();
					TimeZone timeZone = TimeZone.getTimeZone("Europe/Stockholm");
					if(place != null) {
						timeZone = place.getTimeZone();
					}
					
					int count = 1;
					for (WeatherItem weatherItem : weatherItems) {
						WeatherDetailRow row1 = new WeatherDetailRow(weatherItem, timeZone, (count == 1), (count == weatherItems.size()));
						((BaseDetailsListAdapter)getListAdapter()).insertRow(row1, insertPosition);
						insertPosition++;
						count++;
					}
				}
				
				((BaseDetailsListAdapter)getListAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Leaves the existing rows in place and only swaps the loading layout for the error text.
	 */
	public final void showError(String text) {
		loadingLayout.setVisibility(View.GONE);

		errorText.setVisibility(View.VISIBLE);
		errorText.setText(text);
	}
	
	/**
	 * Creates the manager lazily, then removes and re-adds both observers so repeated calls do not
	 * register twice. Observers are bound to this manager, so other managers' notifications are
	 * ignored. Drawing existing data before update lets cached data show at once.
	 */
	public void refreshPage()
	{
		if (weatherManager == null) {
			initWeatherManager();
		}
		NSNotificationCenter.defaultCenter().removeObserver(this);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleWeatherChangedNotification", new Class[]{NSNotification.class}), "WeatherManagerWeatherChanged", weatherManager);
		NSNotificationCenter.defaultCenter().addObserver(this, new NSSelector("handleWeatherLoadStartedNotification", new Class[]{NSNotification.class}), "WeatherManagerWeatherLoadStarted", weatherManager);
		
		refreshRowsIfReady();
		weatherManager.update();
	}
	
	//Intern klass som innehåller respektive rad för en dag.
	public static class WeatherDayRow extends WeatherSummaryRow {
		
		/**
		 * Day rows share view type 0 with placeholder rows. Expanding is handled in
		 * onListItemClick, so handleSelection does nothing.
		 */
		public WeatherDayRow(WeatherData weatherData, boolean dayTime, TimeZone timeZone, IndicatorState indicatorState, boolean selectable) {
			super(weatherData, dayTime, timeZone, indicatorState,  selectable);
		}
		
		@Override
		public int getViewType() {
			return 0;
		}
		
		@Override
		public void handleSelection() {
		}
		
		/**
		 * Always clickable, regardless of the selectable flag given to the constructor, which
		 * still picks the background.
		 */
		@Override
		public boolean isSelectable() {
			return true;
		}
	}
	
	//Rad utan indikator.
	public static class WeatherPlaceholderRow extends WeatherSummaryRow {
		
		/**
		 * Starts with the indicator hidden and the selectable background.
		 */
		public WeatherPlaceholderRow(WeatherData weatherData, boolean dayTime, TimeZone timeZone) {
			super(weatherData, dayTime, timeZone, IndicatorState.GONE, true);
		}
		
		@Override
		public int getViewType() {
			return 0;
		}
		
		@Override
		public void handleSelection() {
		}
	}

	/**
	 * Null delegates are ignored, so an existing delegate cannot be cleared through this method.
	 */
	public void setWeatherTimeUpdatedDelegate(WeatherTimeUpdatedDelegate timeUpdatedDelegate) {
		if(timeUpdatedDelegate != null)
			this.timeUpdatedDelegate =  new WeakReference<WeatherSummaryListFragment.WeatherTimeUpdatedDelegate>(timeUpdatedDelegate);
	}
	
	/**
	 * While loading, it shows the progress bar and hides the time. Otherwise it shows the last
	 * update time, passes it to the delegate and hides the loading layout again.
	 */
	public final void updateLoadingState() {
		loadingLayout.setVisibility(View.VISIBLE);
		errorText.setVisibility(View.GONE);
		
		if(weatherManager.isLoadingWeatherData() == true) {
			updatedTimeText.setVisibility(View.GONE);
			progressBar.setVisibility(View.VISIBLE);
		}
		else
		{
			// No time zone is set here, so the device's default zone is used, unlike the row
			// dates, which use the place's zone.
			SimpleDateFormat simpleUpdatedDateFormat = new SimpleDateFormat("HH:mm");
			if(weatherManager != null && weatherManager.getLastUpdateTime() != null) {
				String lastUpdateDate = simpleUpdatedDateFormat.format(weatherManager.getLastUpdateTime());
				updatedTimeText.setText(lastUpdateDate);
				if(timeUpdatedDelegate != null && timeUpdatedDelegate.get() != null) {
					timeUpdatedDelegate.get().updateTimeUpdated(pageData, lastUpdateDate);
				}
			}
			
			loadingLayout.setVisibility(View.GONE);
			updatedTimeText.setVisibility(View.VISIBLE);
			progressBar.setVisibility(View.GONE);
		}
	}
}
