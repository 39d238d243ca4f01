/*
 * Sends a GET to the tracker service with the device's IMEI to turn its geofence off. It uses the
 * fixed API_USER and API_PASSWORD pair supplied through the credential overrides instead of the
 * app key user. A successful reply is only logged and its body is not read, and failures go to
 * handleError.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.jalbemex.wehunt.devices.model.GPSDevice;

public class GeofenceOffRequestHandler extends NetworkRequestHandler
{
	/**
	 * The single %s is the device IMEI, filled in doWork.
	 */
	public final static String GEOFENCE_OFF_URL_FORMAT = "https://gps.tracker.example/%s/GeoFenceOff";
	public final static String API_USER = "API_USER_PLACEHOLDER";
	public final static String API_PASSWORD = "API_PASSWORD_PLACEHOLDER";
	
	public final GPSDevice device;
	
	public GeofenceOffRequestHandler(GPSDevice device, NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);
		this.device = device;
	}

	@Override
	public boolean signInWithAppKeyUser()
	{
		// Together with the three overrides below, this makes addCredentials use the fixed API
		// pair rather than the app key user.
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
			// No Locale is given, and none is needed because the format only has a %s.
			String urlStr = String.format(GEOFENCE_OFF_URL_FORMAT, device.getImei());
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection)url.openConnection();
			urlConnection.setRequestMethod("GET");
			addCredentials(urlConnection);
			int responseStatusCode = mResultStatus = urlConnection.getResponseCode();
			if(handleResponseStatusCode(responseStatusCode) == false)
			{
				// The stream is opened only so the finally block can close it; a successful call
				// is recognised by its status code alone.
				inputStream = getInputStream(urlConnection);
				HLog.d(GeofenceOffRequestHandler.class.getSimpleName(),"GeoFence disabled for WeHunt IMEI: " + device.getImei());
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
		// Returns the class name, unlike the handlers that return null.
		return GeofenceOffRequestHandler.class.getSimpleName();
	}
}
