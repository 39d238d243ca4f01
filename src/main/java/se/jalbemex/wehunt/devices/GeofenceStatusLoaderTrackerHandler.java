/*
 * Sends a GET to the server's devices/<entityId>/geofence path with the user's credentials and
 * keeps the whole JSON reply, which getJsonObject returns. The object is left unparsed, so callers
 * read its fields themselves; failures go to handleError and leave it unset.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.JSONUtil;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.devices.model.GPSDevice;

public class GeofenceStatusLoaderTrackerHandler extends NetworkRequestHandler
{
	public static final String DEVICES_PATH			= "devices/";
	public static final String GEOFENCE_PATH_SUFFIX	= "/geofence";
	
	public final GPSDevice device;
	/**
	 * Null until a reply is parsed, and still null after any failure.
	 */
	public JSONObject geofenceStatus;
	
	public GeofenceStatusLoaderTrackerHandler(NetworkRequestHandlerDelegate delegate, GPSDevice device)
	{
		super(delegate);
		
		this.device = device;
	}
	
	@Override
	public void doWork()
	{
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		
		try
		{
			
				StringBuilder urlBuilder = new StringBuilder();
				ServerUrlUtils.appendServerUrl(urlBuilder, DEVICES_PATH);
				urlBuilder.append(device.getEntityId());
				urlBuilder.append(GEOFENCE_PATH_SUFFIX);
				String urlStr = urlBuilder.toString();
				URL loadGeofenceUrl = new URL(urlStr);
				urlConnection = (HttpURLConnection)loadGeofenceUrl.openConnection();
				urlConnection.setRequestMethod("GET");
				// A plain GET with no request body.
				urlConnection.setDoOutput(false);
				addCredentials(urlConnection);
				int responseStatusCode = mResultStatus = urlConnection.getResponseCode();
				if(handleResponseStatusCode(responseStatusCode) == false)
				{
					inputStream = getInputStream(urlConnection);
					try
					{
						// Stores the complete reply object; no field is checked here.
						geofenceStatus = JSONUtil.getJSONFromInputStream(inputStream);
					}
					catch(JSONException ex)
					{
						handleError(null, mResultStatus);
					}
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
					// A failure to close is ignored, so the disconnect below still runs.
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
		// Returns null, like the admin code handler and unlike the geofence on and off handlers.
		return null;
	}

	public JSONObject getJsonObject()
	{
		return geofenceStatus;
	}
}
