/*
 * Removes a tracker device from the server with an HTTP DELETE to the "devices/" path followed by
 * the device's entity id. The connection comes from the inherited getConnection and is set up by
 * prepareURLRequest before the status code is read into mResultStatus. When
 * handleResponseStatusCode returns false the response stream is opened only so that it can be
 * closed. Otherwise that stream goes to handleError, and an IOException sends the connection's
 * error stream there instead.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import se.jalbemex.wehunt.devices.model.GPSDevice;

public class UnregisterTrackerDeviceHandler extends NetworkRequestHandler {

	public static final String devicesPathPrefix="devices/";
	
	public final GPSDevice device;
	
	public UnregisterTrackerDeviceHandler(NetworkRequestHandlerDelegate delegate, GPSDevice device) {
		super(delegate);
		this.device = device;
	}

	@Override
	public void doWork() {
		StringBuilder serverURLBuffer = new StringBuilder();
		ServerUrlUtils.appendServerUrl(serverURLBuffer, devicesPathPrefix);
		// The URL is whatever appendServerUrl writes for the prefix, followed by the entity id;
		// for example, entity id 42 ends the URL in "devices/42".
		serverURLBuffer.append(device.getEntityId());

		String url = serverURLBuffer.toString();
		
		InputStream is = null;
        HttpURLConnection conn = null;

	    try {
            conn = getConnection(url, false);
            conn.setRequestMethod("DELETE");
            prepareURLRequest(conn);

            mResultStatus = conn.getResponseCode();

            // In both branches the input stream is opened and left in is, so the finally block
            // closes it.
            if (!handleResponseStatusCode(mResultStatus)) {
                is = getInputStream(conn);

            } else {
        	   is = getInputStream(conn);
                handleError(is, mResultStatus);
            }

        } catch (IOException e) {
	    	// If the failure happened before getResponseCode returned, mResultStatus still holds
	    	// whatever value it had before this call.
	    	InputStream es = conn.getErrorStream();
	    	handleError(es, mResultStatus);
	    } finally {
            // A failed close is ignored so that disconnect still runs.
            try { if (is != null) { is.close(); } } catch (IOException e) {}
            if (conn != null) { conn.disconnect(); }
	    }
        

        
	}

	@Override
	public String getDescription() {
		return UnregisterTrackerDeviceHandler.class.getSimpleName();
	}	
}
