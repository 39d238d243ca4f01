/*
 * Sends a GET to the tracker service to turn on a device's geofence. The device's IMEI, radius and
 * geofence centre are written into the query string, and the fixed API credential pair is supplied
 * through the overrides. A successful reply is only logged, and failures go to handleError.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import se.jalbemex.wehunt.devices.model.GPSDevice;

public class GeofenceOnRequestHandler extends NetworkRequestHandler
{
	/**
	 * Radius is inserted with %s; latitude and longitude use %f, which prints six decimals.
	 */
	public final static String GEOFENCE_ON_URL_FORMAT = "https://gps.tracker.example/%s/GeoFenceOn?geofence_radius=%s&geofence_lat=%f&geofence_lon=%f";
	public final static String API_USER = "API_USER_PLACEHOLDER";
	public final static String API_PASSWORD = "API_PASSWORD_PLACEHOLDER";
	
	public final GPSDevice device;
	
	public GeofenceOnRequestHandler(GPSDevice device, NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);
		this.device = device;
	}

	@Override
	public boolean signInWithAppKeyUser()
	{
		// Same credential setup as the off request: the fixed API pair is used rather than the app
		// key user.
		return false;
	}
	
	@Override
	public boolean forceAddCredentialsToRequest()
	{
		return true;
	}
	
	@Override
	public String credentialsOverrideEmail()
	{
		return API_USER;
	}
	
	@Override
	public String credentialsOverridePassword()
	{
		return API_PASSWORD;
	}
	
	@Override
	public void doWork()
	{
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		
		try
		{
			// Locale.US keeps a decimal point in %f on devices set to comma locales: latitude 57.7
			// prints as 57.700000. getGeofenceLocation must be non-null here.
			String urlStr = String.format(Locale.US, GEOFENCE_ON_URL_FORMAT, device.getImei(), device.getGeofenceRadius(), device.getGeofenceLocation().getLatitude(), device.getGeofenceLocation().getLongitude());
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			addCredentials(urlConnection);
			int responseStatusCode = mResultStatus = urlConnection.getResponseCode();
			if(handleResponseStatusCode(responseStatusCode) == false)
			{
				// The body is not read; the stream is only closed in the finally block.
				inputStream = getInputStream(urlConnection);
				HLog.d(GeofenceOnRequestHandler.class.getSimpleName(),"GeoFence enabled for WeHunt IMEI: " + device.getImei());
			}
			else
			{
				handleError(null, mResultStatus);
			}
		}
		catch (IOException e)
		{
			// mResultStatus keeps its earlier value if getResponseCode threw.
			handleError(urlConnection.getErrorStream(), mResultStatus);
		}
		finally
		{
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ignore) {}
			}
			
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
	
	@Override
	public String getDescription()
	{
		return GeofenceOnRequestHandler.class.getSimpleName();
	}
}
