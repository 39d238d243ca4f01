/*
 * Sends a POST to the server's devices/<entityId>/generateAdminCode path with the user's
 * credentials and keeps the adminCode field of the JSON reply, which getResult then returns.
 * Failures are passed to handleError.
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

public class GenerateAdminCodeHandler extends NetworkRequestHandler
{
	public static final String DEVICES_PATH = "devices/";
	public static final String ADMIN_CODE_PATH_SUFFIX = "/generateAdminCode";
	
	public final GPSDevice device;
	/**
	 * Stays null when the request fails, the reply cannot be parsed or it has no adminCode key.
	 */
	public String adminCode;
	
	public GenerateAdminCodeHandler(NetworkRequestHandlerDelegate delegate, GPSDevice device)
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
				urlBuilder.append(ADMIN_CODE_PATH_SUFFIX);
				String urlStr = urlBuilder.toString();
				URL genAdminCodeUrl = new URL(urlStr);
				urlConnection = (HttpURLConnection)genAdminCodeUrl.openConnection();
				urlConnection.setRequestProperty("Content-Type", "application/json");
				urlConnection.setRequestMethod("POST");
				// No request body is written; the POST carries only headers and credentials.
				urlConnection.setDoOutput(true);
				addCredentials(urlConnection);
				
				int responseStatusCode = mResultStatus = urlConnection.getResponseCode();
				// A false result is the case where the reply body is read; any other outcome goes
				// to handleError.
				if(handleResponseStatusCode(responseStatusCode) == false)
				{
					inputStream = getInputStream(urlConnection);
					
					try
					{
						JSONObject jsonResp = JSONUtil.getJSONFromInputStream(inputStream);
						// A reply without the key leaves adminCode null without reporting an
						// error.
						if (jsonResp.has("adminCode"))
						{
							adminCode= jsonResp.getString("adminCode");
						}
					}
					catch (JSONException ex)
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
			// mResultStatus keeps whatever value it had if getResponseCode itself threw.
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
				catch (IOException e) {}
			}
			
			// Runs on every path, so the connection is released even after a parse or network
			// error.
			if (urlConnection != null)
				urlConnection.disconnect();
		}
	}
	
	public String getResult()
	{
		return adminCode;
	}
	
	@Override
	public String getDescription()
	{
		return null;
	}
}
