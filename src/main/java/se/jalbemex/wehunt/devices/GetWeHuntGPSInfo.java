/*
 * Fetches extra details for one GPS device over an HTTP GET and keeps them in public fields that
 * the delegate can read once doWork returns. The constructor clears the four result fields to
 * null. doWork builds the URL from the device IMEI, sends an authenticated request and, on a good
 * status, parses the JSON body. It sets each field only when its key is present and readable.
 * Failures go to handleError with the recorded status, and the finally block releases the stream
 * and connection on every path.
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

public class GetWeHuntGPSInfo extends NetworkRequestHandler
{
	public static final String PHONE_NO_KEY = "phoneno";
	public static final String UHF_KEY = "uhf";
	public static final String LISTEN_IN_KEY = "listenin";
	public static final String HAS_SPEAKER_KEY = "has_speaker";

	public static final String DEVICE_INFO_URL_FORMAT = "https://gps.tracker.example/%s/DeviceInfo";

	public final GPSDevice device;

	public String phoneNo;
	public Integer uhf;
	public Integer listenIn;
	public Integer hasSpeaker;

	/**
	 * Creates a handler that fetches the info of the given device.
	 *
	 * @param device the device to query
	 * @param delegate the delegate that will be notified on handler progress
	 */
	public GetWeHuntGPSInfo(GPSDevice device, NetworkRequestHandlerDelegate delegate)
	{
		super(delegate);

		this.device = device;
		// Null means "not reported". Each field stays null unless doWork finds its key, so callers
		// must check for null before unboxing.
		this.phoneNo = null;
		this.uhf = null;
		this.hasSpeaker = null;
		this.listenIn = null;
	}

	@Override
	public void doWork()
	{
		String urlString = String.format(DEVICE_INFO_URL_FORMAT, device.getImei());
		HttpURLConnection connection = null;
		InputStream inputStream = null;

		try
		{
			connection = (HttpURLConnection) (new URL(urlString).openConnection());
			connection.setRequestMethod("GET");
			connection.setDoOutput(false);
			addCredentials(connection);
			// The code is kept in the inherited mResultStatus so that handleError and the delegate
			// see the same value.
			mResultStatus = connection.getResponseCode();
			// A true result is treated as a failure status, so the body is not parsed and no error
			// stream is forwarded.
			if (handleResponseStatusCode(mResultStatus))
			{
				handleError(null, mResultStatus);
			}
			else
			{
				inputStream = getInputStream(connection);
				JSONObject responseJSON = JSONUtil.getJSONFromInputStream(inputStream);

				// Each key is read in its own try, so a missing or mistyped key leaves only that
				// field null and does not stop the others. For example, a body holding only
				// phoneno sets phoneNo and leaves uhf, listenIn and hasSpeaker null.
				try { phoneNo = responseJSON.getString(PHONE_NO_KEY); } catch (JSONException ignored) {}
				try { hasSpeaker = responseJSON.getInt(HAS_SPEAKER_KEY); } catch (JSONException ignored) {}
				try { listenIn = responseJSON.getInt(LISTEN_IN_KEY); } catch (JSONException ignored) {}
				try { uhf = responseJSON.getInt(UHF_KEY); } catch (JSONException ignored) {}

				HLog.d("GetWeHuntGPSInfo", "Synch done for device: " + device.getName() + ", phone number: " + phoneNo);
			}
		}
		catch (IOException e)
		{
			// The connection's error stream is forwarded so the body of a failed response can
			// reach handleError.
			handleError(connection.getErrorStream(), mResultStatus);
		}
		catch (JSONException e)
		{
			// This is reached when the body as a whole is not valid JSON, since per-key failures
			// are already caught above.
			handleError(null, mResultStatus);
		}
		finally
		{
			// This cleanup runs after success, error status and exceptions alike.
			if (inputStream != null)
			{
				try
				{
					inputStream.close();
				}
				catch (IOException ignored) {}
			}

			if (connection != null)
			{
				connection.disconnect();
			}
		}
	}

	@Override
	public String getDescription()
	{
		return GetWeHuntGPSInfo.class.getSimpleName();
	}

	public GPSDevice getDevice()
	{
		return device;
	}

	public String getPhoneNo()
	{
		return phoneNo;
	}

	public Integer getUhf()
	{
		return uhf;
	}

	public Integer getListenIn()
	{
		return listenIn;
	}

	public Integer getHasSpeaker()
	{
		return hasSpeaker;
	}
}
