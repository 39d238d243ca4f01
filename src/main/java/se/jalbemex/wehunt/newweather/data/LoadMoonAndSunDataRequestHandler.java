package se.jalbemex.wehunt.newweather.data;

import android.location.Location;

import com.briririx.connect.SearchDataParserException;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Fetches moon and sun data for dayCount days starting at date, taken as a local date in timeZone.
 * The parsed list is stored in moonAndSunData.
 */
public class LoadMoonAndSunDataRequestHandler extends NetworkRequestHandler
{
	public final Location location;

	public final TimeZone timeZone;

	public List<MoonAndSunData> moonAndSunData;

	public final int dayCount;

	public final Date date;

	/**
	 * Instantiates a new load moon and sun data request handler.
	 *
	 * @param location the location
	 * @param date the date
	 * @param timeZone the time zone
	 * @param dayCount the number of days to fetch
	 * @param delegate the delegate
	 */
	public LoadMoonAndSunDataRequestHandler(Location location, Date date,
											TimeZone timeZone, int dayCount,
											NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);
		this.location = location;
		this.date = date;
		this.timeZone = timeZone;
		this.dayCount = dayCount;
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
		// The calendar is set to the requested time zone, so year, month and day are the date at
		// the location, not on the device.
		final Calendar cal = Calendar.getInstance();
		cal.setTimeZone(this.timeZone);
		cal.setTime(this.date);

		// Locale.US keeps a dot as the decimal separator, and coordinates are rounded to three
		// decimals: 59.33258 becomes 59.333. Calendar.MONTH is zero based, hence the + 1.
		final String url = String.format(Locale.US, "https://rpc.weather-service.example/weather/getmoonandsun.php?latitude=%.3f&longitude=%.3f&year=%d&month=%d&day=%d&noOfDays=%d", this.location.getLatitude(), this.location.getLongitude(), cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), this.dayCount);

		InputStream inputStream = null;
		HttpURLConnection connection = null;

		try
		{
			// Set up the connection
			connection = getConnection(url, true);

			// ----------------------------------------------------------
			// Open and close the output stream
			// ----------------------------------------------------------
			OutputStream os = null;
			// The stream is opened and closed without writing anything, because all parameters
			// travel in the query string.
			try
			{
				os = connection.getOutputStream();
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

			// ----------------------------------------------------------
			// Now get the result to see if it was success
			// ----------------------------------------------------------

			// Store the result status
			mResultStatus = connection.getResponseCode();

			// Handle the status
			if (!handleResponseStatusCode(mResultStatus))
			{
				// Get the response as a stream.
				inputStream = getInputStream(connection);

				// ----------------------------------------------------------
				// Parse the returned XML
				// ----------------------------------------------------------
				final MoonAndSunDataParser moonAndSunDataParser = new MoonAndSunDataParser();
				// Reached only when handleResponseStatusCode returned false. Otherwise
				// moonAndSunData keeps its previous value. Parsing uses the same time zone so each
				// entry's day matches the requested dates.
				final List<MoonAndSunData> moonAndSunDataList = moonAndSunDataParser.parse(inputStream, this.timeZone);
				this.moonAndSunData = moonAndSunDataList;
				// The parser has no location, so each entry gets it here.
				for (MoonAndSunData moonAndSunData : moonAndSunDataList)
				{
					moonAndSunData.setLocation(this.location);
				}
			}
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
			// Runs on every path, including after errors, so the stream and the connection are
			// always released.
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

	@Override
	public String getApplication() {
		return "weather";
	}

	@Override
	public String getDescription() {
		return "LoadMoonAndSunDataRequestHandler";
	}


	/**
	 * Convert the parameters into the correct xml format.
	 * <params>
	 * <param name="longitude">[mylongitude]</param>
	 * <param name="latitude">[mylatitude]</param>
	 * <param name="year">[year]</param>
	 * <param name="month">[month]</param>
	 * <param name="day">[day]</param>
	 * <param name="noOfDays">[dayCount]</param>
	 * </params>
	 *
	 * @param location the location
	 * @param date the date
	 * @param timeZone the time zone
	 * @param dayCount the number of days
	 * @return the params string
	 */
	public final String buildRequestParams(Location location, Date date, TimeZone timeZone, int dayCount)
	{
		// Without a location or date the result is an empty params element instead of an
		// exception.
		if (location == null || date == null)
		{
			return "<params></params>";
		}
		// Uses the same local-date logic as doWork. Coordinates are written here at full double
		// precision, not rounded to three decimals.
		Calendar cal = Calendar.getInstance(); // creates calendar
		cal.setTimeZone(timeZone);
		cal.setTime(date);               // sets calendar time/date

		StringBuilder response = new StringBuilder();
		response.append("<params>");
		response.append("<param name=\"longitude\">").append(location.getLongitude())
				.append("</param>");
		response.append("<param name=\"latitude\">")
				.append(location.getLatitude())
				.append("</param>");
		response.append("<param name=\"year\">")
				.append(cal.get(Calendar.YEAR))
				.append("</param>");
		response.append("<param name=\"month\">")
				.append(cal.get(Calendar.MONTH) + 1)
				.append("</param>");
		response.append("<param name=\"day\">")
				.append(cal.get(Calendar.DATE))
				.append("</param>");
		response.append("<param name=\"noOfDays\">")
				.append(dayCount)
				.append("</param>");
		response.append("</params>");
		return response.toString();
	}


	/**
	 * Gets the moon and sun data.
	 *
	 * @return the moon and sun data
	 */
	public List<MoonAndSunData> getMoonAndSunData() {
		return moonAndSunData;
	}

}
