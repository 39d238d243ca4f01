/*
 * Deletes one device's admin code on the server with an HTTP DELETE to
 * devices/<entityId>/adminCode inside the NetworkRequestHandler framework. It stores the response
 * code in mResultStatus and passes error responses to handleError.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import se.jalbemex.wehunt.devices.model.GPSDevice;

public class DeleteAdminCodeHandler extends NetworkRequestHandler {
	
	public static final String DEVICES_PATH = "devices/";
	public static final String ADMIN_CODE_PATH = "/adminCode";

	public final GPSDevice device;

	public DeleteAdminCodeHandler(NetworkRequestHandlerDelegate delegate, GPSDevice device) {
		super(delegate);
		this.device = device;
	}

	@Override
	public void doWork() {
		// The path is the server URL plus "devices/", the entity id and "/adminCode", so entity id
		// "abc" gives .../devices/abc/adminCode.
		StringBuilder pathBuilder = new StringBuilder();
		ServerUrlUtils.appendServerUrl(pathBuilder, DEVICES_PATH);
		pathBuilder.append(device.getEntityId()).append(ADMIN_CODE_PATH);
		String path = pathBuilder.toString();
		InputStream inputStream = null;
		HttpURLConnection urlConnection = null;
		try {
			urlConnection = getConnection(path, false);			
			urlConnection.setRequestMethod("DELETE");

			prepareURLRequest(urlConnection);
			mResultStatus = urlConnection.getResponseCode();

			// When handleResponseStatusCode returns true the response body goes to handleError;
			// otherwise the stream is only opened here and closed in the finally block.
			if (!handleResponseStatusCode(mResultStatus)) {
				inputStream = getInputStream(urlConnection);
			} else {
				inputStream = getInputStream(urlConnection);					
				handleError(inputStream, mResultStatus);
			}
		} catch (IOException e) {
			handleError(urlConnection.getErrorStream(), mResultStatus);
		} finally {
			if (inputStream != null) {
				try {inputStream.close();} catch (IOException allowed) {}					
			}
			if (urlConnection != null) {
				urlConnection.disconnect();
			}
		}
	}

	@Override
	public String getDescription() {
		return null;
	}

}
