/*
 * Displays one weather item as a row in a details list, paired with a summary row that uses view
 * type 0. The list calls createDataView to inflate the row layout and populateDataView to fill it.
 * On the first fill, the child views are looked up once and kept in a DetailViewHolder stored as
 * the view's tag, so a recycled view skips those lookups. The group flags choose which spacers and
 * separator are visible, and WeatherItemFormatter turns the item's values into the texts shown.
 */
package se.jalbemex.wehunt.newweather.ui;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.briririx.utils.UIUtils;

import java.util.TimeZone;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.newweather.data.WeatherItem;

/**
 * Row for displaying the weather info in detail, for one hour of value
 *
 */
public class WeatherDetailRow implements UIUtils.BaseDetailsRow 
{
    /**
     * Cache of the row's child views, created the first time a view is filled and kept as that
     * view's tag.
     */
    public static class DetailViewHolder
    {
	    public View firstSpacer;
        public TextView timeText;
        public ImageView symbolIcon;
        public TextView temperatureText;
        public ImageView windIcon;
        public TextView windSpeedText;
        public TextView windDirectionText;
        public TextView rainText;
        public View separatorView;
        public View lastSpacer;
    }
    
    /**
     * The weather item this detail row should display the data for
     */
    public final WeatherItem weatherItem;
    /**
     * Together with isLastInGroup this decides the row's spacing: a group of one item has both
     * flags true, so it shows both spacers and no separator.
     */
    public final boolean isFirstInGroup;
    public final boolean isLastInGroup;
    
    /**
     * The time zone this item should be displayed in
     */
    public final TimeZone timeZone;
    
    /**
     * Only stores references; a null item is not caught here and only fails later in
     * populateDataView.
     */
    public WeatherDetailRow(WeatherItem item, TimeZone tz, boolean isFirstInGroup, boolean isLastInGroup)
    {
        this.weatherItem = item;
        this.timeZone = tz;
        this.isFirstInGroup = isFirstInGroup;
        this.isLastInGroup = isLastInGroup;
    }

    @Override
    public int getViewType() 
    {
        // 1 keeps detail rows apart from the selectable summary rows, which report 0, so the list
        // recycles each kind only into its own layout.
        return 1;
    }
    
    @Override
    public boolean isSelectable() 
    {
        // Detail rows do not respond to taps; only the summary rows above them expand or collapse.
        return false;
    }

    @Override
    public void handleSelection() 
    {
    }

    @Override
    public boolean isCorrectViewType(View view) 
    {
    	// A recycled view counts as a detail view only if it contains the symbol icon id, which
    	// the detail layout has.
    	ImageView image = view.findViewById(R.id.weather_detail_symbol_icon);
    	return (image != null);
    }

    @Override
    public View createDataView(LayoutInflater inflater, ViewGroup parent) 
    {
        // attachToRoot is false so that the list adapter attaches the view itself, while parent
        // still provides the layout parameters.
        return inflater.inflate(R.layout.app_weather_detail_view, parent, false);
    }

    @Override
    public void populateDataView(View view) 
    {
        // The tag is null on a freshly inflated view; a view tagged with any other type would
        // throw a ClassCastException here.
        DetailViewHolder holder = (DetailViewHolder) view.getTag();
        if (holder == null)
        {
           holder = new DetailViewHolder();
           holder.firstSpacer = view.findViewById(R.id.weather_detail_first_spacer);
           holder.lastSpacer = view.findViewById(R.id.weather_detail_last_spacer);
           holder.timeText = view.findViewById(R.id.weather_detail_time);
           holder.symbolIcon = view.findViewById(R.id.weather_detail_symbol_icon);
           holder.temperatureText = view.findViewById(R.id.weather_detail_temperature);
           holder.windIcon = view.findViewById(R.id.weather_detail_wind_icon);
           holder.windSpeedText = view.findViewById(R.id.weather_detail_wind_speed);
           holder.windDirectionText = view.findViewById(R.id.weather_detail_wind_direction);
           holder.rainText = view.findViewById(R.id.weather_detail_rain);
           holder.separatorView = view.findViewById(R.id.weather_detail_separator);
           view.setTag(holder);
        }
        if (isFirstInGroup)
        {
        	holder.firstSpacer.setVisibility(View.VISIBLE);
        }
        else
        {
        	holder.firstSpacer.setVisibility(View.GONE);
        }
        // The last row of a group gets the bottom spacer and no separator, and every other row
        // gets a separator and no spacer, so a group of three items shows two separators.
        if (isLastInGroup)
        {
        	holder.lastSpacer.setVisibility(View.VISIBLE);
        	holder.separatorView.setVisibility(View.GONE);
        }
        else
        {
        	holder.lastSpacer.setVisibility(View.GONE);
        	holder.separatorView.setVisibility(View.VISIBLE);
        }
        
        // Fill all the text views of the detail view
        holder.timeText.setText(WeatherItemFormatter.periodStartHourToString(weatherItem, timeZone));
        // The application context is used because the row holds no context of its own.
        holder.symbolIcon.setImageDrawable(weatherItem.getSymbolIcon(WeHuntApplication.getContext()));
        holder.temperatureText.setText(WeatherItemFormatter.temperatureToString(weatherItem.getTemperature()));
        Drawable windDrawable = weatherItem.getWindIcon(WeHuntApplication.getContext());
        holder.windIcon.setImageDrawable(windDrawable);
        holder.windSpeedText.setText(WeatherItemFormatter.windSpeedToString(weatherItem));
        holder.windDirectionText.setText(WeatherItemFormatter.windDirectionDescription(weatherItem, WeHuntApplication.getContext()));
        holder.rainText.setText(WeatherItemFormatter.rainToString(weatherItem));
    }
}
