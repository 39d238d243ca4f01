/*
 * Fetches a device's report frequency from the server with an authenticated GET and keeps it as a
 * string that callers read once doWork has finished. The credentials come from the two constants
 * through the override methods, the URL path holds the device IMEI, and the body is parsed as
 * JSON. The integer under "ReportFrequency" is stored in currentReportFrequency, which stays null
 * if the request fails, the body cannot be parsed or the key is missing. Errors are passed to the
 * inherited handleError together with the status code stored in mResultStatus.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.JSONUtil;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.devices.model.GPSDevice;

public class SynchGPSReportFrequencyRequestHandler extends NetworkRequestHandler {

	public final GPSDevice device;
	/**
	 * Null until a response has been parsed. It is public and not final, so other code can also
	 * overwrite it.
	 */
	public String currentReportFrequency;

	public final static String reportFrequencyUrlFormat = "https://gps.example/%s/ReportFrequency";

	public static final String reportFrequencyKey = "ReportFrequency";
	
	/**
	 * These two values are handed to the base class through credentialsOverrideEmail and
	 * credentialsOverridePassword instead of the user's own login.
	 */
	public static final String credentialsEmail = "YOUR_USERNAME";
	public static final String credentialsPassword = "YOUR_PASSWORD";
	
	@Override
	public String credentialsOverrideEmail() 
	{
		return credentialsEmail;
	}
	
	@Override
	public String credentialsOverridePassword() 
	{
		return credentialsPassword;
	}
	
	public SynchGPSReportFrequencyRequestHandler(GPSDevice device, NetworkRequestHandlerDelegate delegate) {
		super(delegate);
		this.device = device;
		this.currentReportFrequency = null;
	}

	@Override
	public void doWork() {
		HttpURLConnection urlConnection = null;
		InputStream is = null;

		try

		{

			// For IMEI 123 the path ends in "/123/ReportFrequency".
			String urlStr = String.format(reportFrequencyUrlFormat, device.getImei());
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			// A GET sends no request body, so output stays off.
			urlConnection.setDoOutput(false);
			
			addCredentials(urlConnection);

			mResultStatus = urlConnection.getResponseCode();
			if (!handleResponseStatusCode(mResultStatus)) {
				is = getInputStream(urlConnection);

				// A body that is not valid JSON throws JSONException, which the outer catch
				// reports through handleError with the status that has already been read.
				JSONObject jsonMessage = JSONUtil.getJSONFromInputStream(is);

				try {
					// getInt throws JSONException if the key is absent or its value cannot be read
					// as an int, and the inner catch then leaves the old value unchanged.
					int newReportFrequency = jsonMessage.getInt(reportFrequencyKey);

					// A response of {"ReportFrequency": 30} stores the string "30".
					this.currentReportFrequency = newReportFrequency+"";

					HLog.d("SynchGPSReportFrequency"
							,"Synch done for device: "+device.getName()+", new Frequency: "+newReportFrequency);
					

				} catch (JSONException e) {
					// A response without a frequency keeps the current value
				}
			} else {
				handleError(null, mResultStatus);
			}
		} catch (JSONException e) {
			// The response body could not be parsed as JSON
			handleError(null, mResultStatus);
		} catch (IOException e) {
			// The error stream of the failed connection is passed on, and mResultStatus may still
			// hold an earlier value if getResponseCode itself threw.
			handleError(urlConnection.getErrorStream(), mResultStatus);
		} finally {

			// A failed close is ignored so that disconnect still runs.
			try {
				if (is != null) {
					is.close();
				}

			} catch (IOException e) {
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	@Override
	public boolean forceAddCredentialsToRequest() {
		return true;
	}

	@Override
	public String getDescription() {
		return SynchGPSReportFrequencyRequestHandler.class.getSimpleName();
	}
	
	@Override
	public boolean signInWithAppKeyUser() {
		return false;
	}

	/**
	 * Read this after doWork has finished; null means no frequency was obtained.
	 */
	public String getCurrentReportFrequency() {
		return this.currentReportFrequency;
	}

	public GPSDevice getDevice() {
		return device;
	}	
}
