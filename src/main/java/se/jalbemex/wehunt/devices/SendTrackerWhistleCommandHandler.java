/*
 * Posts a "whistle" command carrying the whistle value for one GPS device to the same
 * devices/<entityId>/sendCommand endpoint the tracker command uses. The body is
 * {"actionId":"whistle","values":{"whistle":n}}. The request carries the inherited common URL
 * parameters and credentials. The response code is stored in mResultStatus, and error bodies go to
 * handleError.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.devices.model.GPSDevice;

public class SendTrackerWhistleCommandHandler extends NetworkRequestHandler {

    public static final String SEND_COMMAND_PATH = "/sendCommand";
    public static final String DEVICES_PATH = "devices/";
    public final GPSDevice device;
    public final int whistle;

    public SendTrackerWhistleCommandHandler(NetworkRequestHandlerDelegate delegate, GPSDevice device, int whistle) {
        super(delegate);
        this.device = device;
        this.whistle = whistle;
    }

    @Override
    public void doWork() {
        final StringBuilder url = new StringBuilder();
        ServerUrlUtils.appendServerUrl(url, DEVICES_PATH);
        // The device's entity id sits between devices/ and /sendCommand.
        url.append(device.getEntityId()).append(SEND_COMMAND_PATH);
        final String urlString = url.toString();

        HttpURLConnection urlConnection = null;

        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject values = new JSONObject();
            try {
                values.put("whistle", whistle);
                // The action id is fixed here rather than taken from the device brand, so no brand
                // check is needed.
                jsonObject.put("actionId", "whistle");
                jsonObject.put("values", values);
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            final URL urlToConnect = new URL(addCommonParametersToUrl(urlString));

            urlConnection = (HttpURLConnection) urlToConnect.openConnection();
            // These must be set before getOutputStream opens the connection.
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            addCredentials(urlConnection);
            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonObject.toString().getBytes("UTF-8"));
            os.close();

            mResultStatus = urlConnection.getResponseCode();
            if (handleResponseStatusCode(mResultStatus)) {
                handleError(urlConnection.getErrorStream(), mResultStatus);
            }
        } catch (IOException e) {
            handleError(urlConnection.getErrorStream(), mResultStatus);
        } finally {
            if (urlConnection != null) {
                // Releases the connection on both the success path and the IOException path.
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public String getDescription() {
        return null;
    }
}
