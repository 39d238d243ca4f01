/*
 * Asks the server to turn a GPS device's listen-in mode on or off with one authenticated GET
 * request whose path holds the device IMEI. doWork builds the URL, adds credentials through the
 * base class and stores the status code in the inherited mResultStatus. When
 * handleResponseStatusCode returns false it opens the response stream and logs; otherwise the
 * status goes to handleError. The stream and the connection are released in the finally block
 * whatever the outcome.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.utils.HLog;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import se.jalbemex.wehunt.devices.model.GPSDevice;

public class SpeakerSwitchRequestHandler extends NetworkRequestHandler {

	public final GPSDevice device;
	public final Boolean listenIn;

	/**
	 * The first placeholder takes the IMEI and the second takes the suffix "On" or "Off".
	 */
	public final static String listenInUrlFormat = "https://gps.example/%s/ListenIn%s";

	public SpeakerSwitchRequestHandler(GPSDevice device, Boolean listenIn, NetworkRequestHandlerDelegate delegate) {
		super(delegate);
		this.device = device;
		this.listenIn = listenIn;
	}

	@Override
	public void doWork() {
		HttpURLConnection urlConnection = null;
		InputStream is = null;

		try

		{

			// A listenIn of true gives the suffix "Off" and false gives "On", so IMEI 123 with
			// listenIn true ends the path with "/123/ListenInOff". A null listenIn throws
			// NullPointerException when it is unboxed.
			String urlStr = String.format(listenInUrlFormat, device.getImei(),
					listenIn ? "Off" : "On");
			URL url = new URL(urlStr);
			urlConnection = (HttpURLConnection) url.openConnection();
			urlConnection.setRequestMethod("GET");
			addCredentials(urlConnection);

			// The status is kept in the inherited field so that handleError, in both this branch
			// and the catch block, reports the same code.
			mResultStatus = urlConnection.getResponseCode();
			if (!handleResponseStatusCode(mResultStatus)) {
				is = getInputStream(urlConnection);

				HLog.d("SpeakerSwitchRequestHandler", "ListenIn"+(listenIn?"Off":"On")+" for WeHunt IMEI "+device.getImei()
						);
			} else {
				handleError(null, mResultStatus);
			}
		} catch (IOException e) {
			// If the failure happened before getResponseCode returned, mResultStatus still holds
			// whatever value it had before this call.
			handleError(urlConnection.getErrorStream(), mResultStatus);
		} finally {

			// Close failures are ignored so that disconnect below still runs.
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

	/**
	 * Returning true asks the base class to attach credentials to this request.
	 */
	@Override
	public boolean forceAddCredentialsToRequest() {
		return true;
	}

	@Override
	public String getDescription() {
		return SpeakerSwitchRequestHandler.class.getSimpleName();
	}

	@Override
	public boolean signInWithAppKeyUser() {
		return false;
	}

}
