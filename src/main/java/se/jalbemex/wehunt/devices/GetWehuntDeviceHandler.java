/*
 * Registers a device with the backend by POSTing a JSON body and copies the returned identity
 * fields back onto the same GPSDevice instance. The body holds a fixed vendor value plus one entry
 * keyed by the register type's enum name, with the device's register string as its value. After
 * writing the body, doWork reads the status. On success it parses the response and sets only the
 * fields whose keys appear, so a partial response leaves the other device fields untouched.
 * Callers read the updated device through getmGpsDevice or the public field after doWork.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.UrlBuilder;
import com.briririx.connect.utils.JSONUtil;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.ui.GPSActivity;

public class GetWehuntDeviceHandler extends NetworkRequestHandler
{
	public static final String REGISTER_PATH = "devices/register";

	public final GPSDevice device;
	public final GPSActivity.RegisterType registerType;

	public GPSDevice getmGpsDevice()
	{
		return device;
	}

	public GetWehuntDeviceHandler(NetworkRequestHandlerDelegate delegate, GPSDevice device, GPSActivity.RegisterType registerType)
	{
		super(delegate);
		this.device = device;
		this.registerType = registerType;
	}

	@Override
	public void doWork()
	{
		String urlString = UrlBuilder.buildUrl(new StringBuilder(), REGISTER_PATH);
		HttpURLConnection urlConnection = null;
		InputStream inputStream = null;
		try
		{
			JSONObject jsonObject = new JSONObject();
			try
			{
				jsonObject.put("vendor", "examplevendor");
				// The key is the name() of whichever RegisterType constant was passed to the
				// constructor, so the request shape changes with that choice.
				jsonObject.put(registerType.name(), device.getRegisterString());
			}
			catch (JSONException jsonException)
			{
				jsonException.printStackTrace();
				// A failure while building the body ends the work before any connection is opened,
				// so there is nothing to close and mResultStatus is not set.
				return;
			}
			// Common query parameters are appended to the built URL before connecting.
			final URL url = new URL(addCommonParametersToUrl(urlString));
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestProperty("Content-Type", "application/json");
			urlConnection.setRequestMethod("POST");
			urlConnection.setDoOutput(true);
			addCredentials(urlConnection);
			OutputStream outputStream = urlConnection.getOutputStream();
			outputStream.write(jsonObject.toString().getBytes("UTF-8"));
			// The body is written as UTF-8 bytes, and the stream is closed before the response
			// code is read.
			outputStream.close();

			mResultStatus = urlConnection.getResponseCode();
			// Here a false result from handleResponseStatusCode is taken as success.
			if (!handleResponseStatusCode(mResultStatus))
			{
				inputStream = getInputStream(urlConnection);
				final JSONObject response = JSONUtil.getJSONFromInputStream(inputStream);

				if (response.has("imei"))
				{
					// The returned IMEI also becomes the device's name, replacing any earlier
					// name.
					device.setImei(response.getString("imei"));
					device.setName(response.getString("imei"));
				}
				if (response.has("id"))
					device.setEntityId(response.getString("id"));
				if (response.has("brand"))
					device.setBrand(response.getString("brand"));
				if (response.has("features"))
					device.setAllowedFeatures(response.getString("features"));
				if (response.has("activeConfigurationId"))
					device.setActiveConfigurationId(response.getString("activeConfigurationId"));
			}
			else
			{
				// On an error status the server's error body is passed on to handleError.
				handleError(urlConnection.getErrorStream(), mResultStatus);
			}
		}
		catch (IOException e)
		{
			handleError(urlConnection.getErrorStream(), mResultStatus);
		}
		catch (JSONException e)
		{
			// This is reached when the body cannot be parsed or a getString call fails. Fields set
			// before the failing key keep their new values.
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
				catch (IOException ignored) {}
			}

			if (urlConnection != null)
			{
				urlConnection.disconnect();
			}
		}
	}

	@Override
	public String getDescription()
	{
		return null;
	}
}
