/*
 * Fetches weather for one location from two remote endpoints and groups the items by day. doWork
 * calls fetchWeatherType first for the forecast and then for the current condition. Each call
 * POSTs the location as XML params, parses the reply with WeatherParser, stores the parsed place,
 * adds the items to the shared weatherDataByDay map and rebuilds the sorted weatherData list. The
 * map lives across both calls, so observations from the second call join the day objects created
 * by the first. IO and parser errors go to handleError.
 */
package se.jalbemex.wehunt.newweather.data;

import android.location.Location;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

public class LoadWeatherRequestHandler extends NetworkRequestHandler
{
	public final Location location;
	/**
	 * Keyed by WeatherItem.getPeriodDayInTimeZone. It is created lazily in groupItemsByDay and is
	 * never cleared, so it builds up over successive fetches.
	 */
	public HashMap<Date, WeatherData> weatherDataByDay;
	public List<WeatherData> weatherData;
	public WeatherPlace place;

	public LoadWeatherRequestHandler(Location location, NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);
		this.location = location;
	}

	@Override
	public String credentialsOverrideEmail()
	{
		return "weather_apps";
	}

	@Override
	public String credentialsOverridePassword()
	{
		return "YOUR_PASSWORD";
	}

	@Override
	public void doWork()
	{
		// The calls run in this order, so after doWork the place field holds the place from the
		// currentcondition reply.
		fetchWeatherType("forecast");
		fetchWeatherType("currentcondition");
	}

	@Override
	public String getApplication()
	{
		return "weather";
	}

	@Override
	public String getDescription()
	{
		return "LoadWeatherRequestHandler";
	}

	public final void fetchWeatherType(String type) {
		// The type string becomes the last path segment, with .php appended; for example,
		// "forecast" requests forecast.php.
		StringBuilder url = new StringBuilder("https://my.weather-service.example/rpc/weather/");
		url.append(type);
		url.append(".php");

		InputStream inputStream = null;
		HttpURLConnection connection = null;

		try
		{
			// Set up the connection
			connection = getConnection(url.toString(), true);

			// The request method has to be set before getOutputStream opens the request body.
			connection.setRequestMethod("POST");

			// Prepare post data
			final String requestBody = MessageFormat.format(prepareURLRequest(connection), buildLocationParams(this.location));

			// The body is encoded once, so the same byte count goes to setFixedLengthStreamingMode
			// and to the write. With non-ASCII text the character count would not match the byte
			// count.
			final byte[] postData = requestBody.getBytes(StandardCharsets.UTF_8);

			// ----------------------------------------------------------
			// Set the content
			// ----------------------------------------------------------
			connection.setFixedLengthStreamingMode(postData.length);

			// ----------------------------------------------------------
			// Write post data
			// ----------------------------------------------------------
			OutputStream os = null;
			try
			{
				os = connection.getOutputStream();
				os.write(postData);
			}
			finally
			{
				if (os != null)
				{
					try
					{
						os.close();
					}
					catch (IOException e)
					{

					}
				}
			}

			// Get the response as a stream.
			inputStream = getInputStream(connection);

			// ----------------------------------------------------------
			// Parse the returned XML
			// ----------------------------------------------------------
			WeatherParser weatherParser = new WeatherParser();
			final List<WeatherItem> weatherItems = weatherParser.parse(inputStream);
			// place has to be read before groupItemsByDay runs, because grouping takes its time
			// zone.
			this.place = weatherParser.getPlace();
			//Pars weatherItems efter veckodag

			groupItemsByDay(weatherItems);
			// Rebuilt from the whole map on each call, so the list holds days from every fetch so
			// far.
			this.weatherData = getSortedWeatherData();
		}
		catch (final IOException e)
		{
			handleError(null, mResultStatus);
		}
		catch (final SearchDataParserException e)
		{
			handleError(null, mResultStatus);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch(IOException e)
				{
					//Do nothing
				}
			}

			if (connection != null)
			{
				connection.disconnect();
			}
		}

	}
	/**
	 * Gets the weather data sorted by day.
	 *
	 * @return the weather data sorted by day
	 */
	public final List<WeatherData> getSortedWeatherData()
	{
		// Place weatherData in array
		ArrayList<WeatherData> weatherDataList = new ArrayList<WeatherData>(this.weatherDataByDay.values());

		// Sort array
		Collections.sort(weatherDataList, (p1,p2) -> LoadWeatherRequestHandler.compareByDay(p1,p2));
		// HashMap iteration order has no meaning, so the list is put in chronological order here
		// with compareByDay.
		return weatherDataList;
	}

	public static int compareByDay(WeatherData p1, WeatherData p2)
	{
		// Date.compareTo orders by time instant, earliest first; a WeatherData whose day is null
		// throws NullPointerException here.
		return p1.getDay().compareTo(p2.getDay());
	}

	/**
	 * Convert the location into the correct xml format.
	 * <params>
	 * <param name="longitude">[mylongitude]</param>
	 * <param name="latitude">[mylatitude]</param>
	 * </params>
	 * @return the params string
	 */
	public final Object buildLocationParams(Location location)
	{
		// Values come from the handler's location field, and the result is the single argument
		// MessageFormat.format receives in fetchWeatherType.
		StringBuilder response = new StringBuilder();
		response.append("<params>");
		response.append("<param name=\"longitude\">").append(this.location.getLongitude()).append("</param>");
		response.append("<param name=\"latitude\">").append(this.location.getLatitude()).append("</param>");
		response.append("</params>");
		return response.toString();
	}

	public final void groupItemsByDay(List<WeatherItem> weatherItems)
	{
		// Created only once, so the second fetchWeatherType call adds to the days built by the
		// first.
		if(this.weatherDataByDay == null)
		{
			this.weatherDataByDay = new HashMap<Date, WeatherData>();
		}

		WeatherData weatherData;
		Date key;

		// Computed once per call, so every item is checked against the same cutoff.
		Date nextFullHour = getNextFullHour();
		for(WeatherItem item : weatherItems)
		{
			Date periodStartHour = getPeriodStartHour(item);
			if(periodStartHour == null)
			{
				// Items with no period start time are dropped without a trace.
				continue;
			}
			// Observations are always kept, but forecasts are kept only from the next full hour
			// on. Example: at 14:20 the cutoff is 15:00, so a forecast starting at 14:45 (start
			// hour 14:00) is dropped and one starting at 15:10 (start hour 15:00, not before the
			// cutoff) is kept.
			if((item.getType() == WeatherItem.WeatherItemType.WEATHER_ITEM_TYPE_OBSERVATION)
													|| !periodStartHour.before(nextFullHour))
			{
				// Items that fall on the same calendar day in the place's time zone share one key,
				// and so share one WeatherData.
				key = item.getPeriodDayInTimeZone(this.place.getTimeZone());
				weatherData = this.weatherDataByDay.get(key);
				if(weatherData == null)
				{
					weatherData = new WeatherData();
					weatherData.setDay(key);
					weatherData.setLocation(this.location);
					this.weatherDataByDay.put(key, weatherData);
				}
				weatherData.addWeatherItem(item);

			}
		}
	}

	/**
	 * Uses the device's default time zone. Example: 14:20:33.500 becomes 15:00:00.000, and at
	 * 23:20 the add rolls over to 00:00 of the next day.
	 */
	public final Date getNextFullHour()
	{
		Calendar currentTime = Calendar.getInstance();
		currentTime.setTime(new Date());
		currentTime.set(Calendar.MINUTE, 0);
		currentTime.set(Calendar.SECOND, 0);
		currentTime.set(Calendar.MILLISECOND, 0);
		currentTime.add(Calendar.HOUR_OF_DAY, 1);
		Date currentHour = currentTime.getTime();
		return currentHour;
	}

	/**
	 * Drops minutes, seconds and milliseconds, so the start is compared by whole hour only; for
	 * example, 14:45 becomes 14:00.
	 */
	public final Date getPeriodStartHour(WeatherItem item)
	{
		if(item.getPeriodStartTime() == null)
		{
			return null;
		}

		Calendar periodTime = Calendar.getInstance();
		periodTime.setTime(item.getPeriodStartTime());
		periodTime.set(Calendar.MINUTE, 0);
		periodTime.set(Calendar.SECOND, 0);
		periodTime.set(Calendar.MILLISECOND, 0);
		return periodTime.getTime();
	}

	/**
	 *
	 * @return Weather data for this location, grouped and sorted by day
	 */
	public List<WeatherData> getWeatherData() {
		return weatherData;
	}

	public Location getLocation() {
		return location;
	}

	public WeatherPlace getPlace() {
		return place;
	}

}
