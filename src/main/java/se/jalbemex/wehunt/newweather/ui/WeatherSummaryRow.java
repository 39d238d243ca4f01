/*
 * Base list row for one forecast day, drawing its date, summary symbol, temperatures, wind, rain,
 * moon phase and sun times into a shared layout. The adapter inflates a view through
 * createDataView and fills it through populateDataView, which caches child lookups in a tag
 * holder. Subclasses supply the view type and selection handling. indicatorState can be changed,
 * so the fragment can flip the arrow on click before notifying the adapter.
 */
package se.jalbemex.wehunt.newweather.ui;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briririx.utils.UIUtils.BaseDetailsRow;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import se.jalbemex.wehunt.R;
import se.jalbemex.wehunt.WeHuntApplication;
import se.jalbemex.wehunt.newweather.data.MoonAndSunData;
import se.jalbemex.wehunt.newweather.data.WeatherData;
import se.jalbemex.wehunt.newweather.data.WeatherItem;

public abstract class WeatherSummaryRow implements BaseDetailsRow {

	/**
	 * Formats the full weekday name, day of month and short month name in the row's time zone and
	 * the default locale.
	 */
	public final SimpleDateFormat dateFormat;
	public final WeatherData weatherData;
	public final boolean dayTime;
	public final TimeZone timeZone;
	public IndicatorState indicatorState;
	public final boolean selectable;

	public enum IndicatorState {
		GONE, EXPANDED, NOT_EXPANDED
	}
	
	/**
	 * A day without weather items always gets a hidden indicator, whatever state is passed in.
	 * selectable is stored separately and only affects isSelectable and the background.
	 */
	public WeatherSummaryRow(WeatherData weatherData, boolean dayTime,TimeZone timeZone, IndicatorState indicatorState,  boolean selectable) {
		super();
		this.weatherData = weatherData;
		this.dayTime = dayTime;
		this.timeZone = timeZone;
		this.dateFormat = new SimpleDateFormat("EEEE d MMM");
		this.dateFormat.setTimeZone(timeZone);

		this.indicatorState = indicatorState;
		
		List<WeatherItem> weatherItems = weatherData.getWeatherItems();
		if (weatherItems == null || weatherItems.size() == 0) {
			this.indicatorState = IndicatorState.GONE;
		}
		this.selectable = selectable;
	}
	
	@Override
	public boolean isSelectable() {
		return selectable;
	}
	
	public IndicatorState getIndicatorState() {
		return indicatorState;
	}
	
	public WeatherData getWeatherData() {
		return weatherData;
	}

	@Override
	public View createDataView(LayoutInflater inflater, ViewGroup parent) {
		return inflater.inflate(R.layout.weather_summary_row, parent, false);
	}

	/**
	 * Recycled views are recognised by having a date view.
	 */
	@Override
	public boolean isCorrectViewType(View view) {
		return view.findViewById(R.id.date) != null;
	}

	/**
	 * Views are recycled, so every widget is set on each call. The no-summary branch blanks every
	 * field so data from an earlier day never stays visible.
	 */
	@Override
	public void populateDataView(View view) {
		
		WeatherSummaryViewHolder holder = (WeatherSummaryViewHolder)view.getTag();
		if (holder == null) {
			holder = new WeatherSummaryViewHolder();
			holder.dateText = view.findViewById(R.id.date);
			holder.symbolImage = view.findViewById(R.id.symbol);
			holder.temperatureText = view.findViewById(R.id.temperature);
			holder.windImage = view.findViewById(R.id.wind_icon);
			holder.windSpeedText = view.findViewById(R.id.wind_speed);
			holder.windDirectionText = view.findViewById(R.id.wind_direction);
			holder.sunriseImage = view.findViewById(R.id.sunrise_icon);
			holder.sunriseText = view.findViewById(R.id.sunrise);
			holder.sunsetText = view.findViewById(R.id.sunset);
			holder.sunsetImage = view.findViewById(R.id.sunset_icon);
			holder.moonImage = view.findViewById(R.id.moon_icon);
			holder.maxTempText = view.findViewById(R.id.max_temp);
			holder.minTempText = view.findViewById(R.id.min_temp);
			holder.rainText = view.findViewById(R.id.rain_amount);	
			holder.maxTempLabel = view.findViewById(R.id.max_temp_label);
			holder.minTempLabel = view.findViewById(R.id.min_temp_label);
			holder.rootLayout = view.findViewById( R.id.root_layout);
			holder.indicatorImage = view.findViewById(R.id.indicator_image);
			
			view.setTag(holder);
		}

		//Visa indikator (om det finns data)
		switch (indicatorState) {
		case GONE:
			holder.indicatorImage.setVisibility(View.GONE);
			break;

		case NOT_EXPANDED:
			holder.indicatorImage.setVisibility(View.VISIBLE);
			holder.indicatorImage.setImageResource(R.drawable.ic_menu_arrow_down);
			break;

		case EXPANDED:
			holder.indicatorImage.setVisibility(View.VISIBLE);

			// The expanded arrow is the down arrow rotated 90 degrees about its centre into a new
			// ARGB_8888 bitmap, decoded again on each bind.
			Bitmap original = BitmapFactory.decodeResource(WeHuntApplication.getContext().getResources(), R.drawable.ic_menu_arrow_down);
			Bitmap result = Bitmap.createBitmap(original.getWidth(), original.getHeight(), Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(result);
			canvas.rotate(90, original.getWidth()/2, original.getHeight()/2);
			canvas.drawBitmap(original, 0, 0, null);
			holder.indicatorImage.setImageBitmap(result);
			break;

		default:
			holder.indicatorImage.setVisibility(View.GONE);
			break;
		}

		//Sätt bakgrund
		if(selectable)
			holder.rootLayout.setBackgroundResource(R.drawable.calendar_row_item_background_state);
		else
			holder.rootLayout.setBackgroundResource(R.drawable.calendar_item_background);
			
		// Without a day summary only the formatted date is shown; with one, the period start hour
		// is appended after a space.
		Date date = weatherData.getDay();
		holder.dateText.setText(dateFormat.format(date));

		WeatherItem w = weatherData.getDayWeatherSummary();
		if (w != null) {
			String periodStartTime = WeatherItemFormatter.periodStartHourToString(w, timeZone);
			holder.dateText.setText(dateFormat.format(date)+ " " +  periodStartTime );
			holder.symbolImage.setImageDrawable(w.getBigSymbolIcon(WeHuntApplication.getContext()));

			holder.temperatureText.setText(WeatherItemFormatter.temperatureToString(w.getTemperature()));
			// The max and min labels are hidden when the value is null, but the text is still set
			// from the formatter.
			holder.maxTempLabel.setVisibility(w.getMaxTemperature() != null?View.VISIBLE : View.GONE);
			holder.maxTempText.setText(WeatherItemFormatter.temperatureToString(w.getMaxTemperature()));
			holder.minTempLabel.setVisibility(w.getMinTemperature() != null?View.VISIBLE : View.GONE);
			holder.minTempText.setText(WeatherItemFormatter.temperatureToString(w.getMinTemperature()));

			// Maximum wind values are preferred, falling back to the normal icon, speed and
			// direction when the maximum is missing.
			Drawable windIcon = w.getMaxWindIcon(WeHuntApplication.getContext());
			if(windIcon == null)
				windIcon = w.getWindIcon(WeHuntApplication.getContext());
			
			holder.windImage.setImageDrawable(windIcon);
			
			if(w.getMaxWindSpeed() != null)
				holder.windSpeedText.setText(WeatherItemFormatter.maxWindSpeedToString(w));
			else
				holder.windSpeedText.setText(WeatherItemFormatter.windSpeedToString(w));
			
			if(w.getMaxWindDirection() != null)
				holder.windDirectionText.setText(WeatherItemFormatter.windMaxDirectionShortDescription(w, WeHuntApplication.getContext()));
			else
				holder.windDirectionText.setText(WeatherItemFormatter.windDirectionShortDescription(w, WeHuntApplication.getContext()));

			holder.rainText.setText(WeatherItemFormatter.rainToString(w));

			MoonAndSunData moonAndSunData = weatherData.getMoonAndSunData();
			if (moonAndSunData != null) {
				holder.moonImage.setImageDrawable(moonAndSunData.getSymbolIcon(WeHuntApplication.getContext()));

				// A sunrise or sunset time is shown only when the sun both rises and sets. If it
				// rises but does not set, the sunrise icon shows with empty text, and the reverse
				// holds for sunset.
				if (moonAndSunData.getSunDoesRise() == true) {
					if(moonAndSunData.getSunDoesSet() == true) {
						holder.sunriseText.setText(WeatherItemFormatter.getTime2DisplayString(moonAndSunData.getSunrise(), timeZone));
					}
					else
					{
						holder.sunriseText.setText("");
					}
					
					holder.sunriseImage.setVisibility(View.VISIBLE);
				} else {
					holder.sunriseImage.setVisibility(View.GONE);
					holder.sunriseText.setText("");
				}
				if (moonAndSunData.getSunDoesSet() == true) {
					if(moonAndSunData.getSunDoesRise() == true) {
						holder.sunsetText.setText(WeatherItemFormatter.getTime2DisplayString(moonAndSunData.getSunset(), timeZone));
					}
					else
					{
						holder.sunsetText.setText("");
					}
					
					holder.sunsetImage.setVisibility(View.VISIBLE);
				}
				else {
					holder.sunsetImage.setVisibility(View.GONE);
					holder.sunsetText.setText("");
				}
			} else {
				clearMoonAndSun(holder);
			}
		} else {
			holder.symbolImage.setImageDrawable(null);
			holder.temperatureText.setText("");
			holder.maxTempLabel.setVisibility(View.GONE);
			holder.maxTempText.setText("");
			holder.minTempLabel.setVisibility(View.GONE);
			holder.minTempText.setText("");
			holder.windImage.setImageDrawable(null);
			holder.windSpeedText.setText("");
			holder.windDirectionText.setText("");
			holder.rainText.setText("");
			clearMoonAndSun(holder);
		}
	}

	/**
	 * Hides sun icons and blanks the moon and sun texts; used both when moon data is missing and
	 * when there is no summary.
	 */
	private static void clearMoonAndSun(WeatherSummaryViewHolder holder) {
		holder.moonImage.setImageDrawable(null);
		holder.sunriseImage.setVisibility(View.GONE);
		holder.sunriseText.setText("");
		holder.sunsetImage.setVisibility(View.GONE);
		holder.sunsetText.setText("");
	}

	public void setIndicatorState(IndicatorState indicatorState) {
		this.indicatorState = indicatorState;
	}

	/**
	 * Stored as the view's tag so the findViewById lookups run once per inflated view.
	 */
	public static class WeatherSummaryViewHolder {
		public TextView dateText;
		public ImageView symbolImage;

		public TextView temperatureText;

		public ImageView windImage;
		public TextView windSpeedText;
		public TextView windDirectionText;

		public ImageView sunriseImage;
		public TextView sunriseText;

		public ImageView sunsetImage;
		public TextView sunsetText;

		public ImageView moonImage;

		public TextView maxTempText;
		public TextView minTempText;
		public TextView rainText;
		
		public TextView maxTempLabel;
		public TextView minTempLabel;
		
		public RelativeLayout rootLayout;
		
		public ImageView indicatorImage;
	}
}
