/*
 * Posts a tracking-interval command for one GPS device as JSON to the server's
 * devices/<entityId>/sendCommand endpoint. doWork builds the URL, gets the action id from the
 * device brand through Utils.getActionId, and builds the body. It sends the request with the
 * inherited common URL parameters and credentials. The response code is stored in mResultStatus
 * for the base handler, and error bodies go to handleError.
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

public class SendTrackerCommandHandler extends NetworkRequestHandler {

    public static final String SEND_COMMAND_PATH = "/sendCommand";
    public static final String DEVICES_PATH = "devices/";
    public final GPSDevice device;
    public final int interval;
    /**
     * Nullable; when it is null and interval is below 60, a default of 21600 (60 * 60 * 6) is sent
     * instead.
     */
    public Integer duration;



    public SendTrackerCommandHandler(NetworkRequestHandlerDelegate delegate, GPSDevice device, int interval, Integer duration) {
        super(delegate);
        this.device = device;
        this.interval = interval;
        this.duration = duration;
    }

    @Override
    public void doWork() {
        final StringBuilder url = new StringBuilder();
        ServerUrlUtils.appendServerUrl(url, DEVICES_PATH);
        url.append(device.getEntityId()).append(SEND_COMMAND_PATH);
        String actionId;
        final String urlString = url.toString();

        HttpURLConnection urlConnection = null;
        try {
            // Check that the device has a brand.
            if (device.getBrand() == null) return;
            actionId = Utils.getActionId(device.getBrand());


            JSONObject jsonObject = new JSONObject();
            JSONObject values = new JSONObject();
            try {
                values.put("interval", interval);
                jsonObject.put("actionId", actionId);
                jsonObject.put("values", values);
                // Example: interval 10 with no duration sends {"interval":10,"duration":21600},
                // while an interval of 60 or more sends only the interval.
                if (interval < 60) {
                    values.put("duration", duration != null ? duration : 60 * 60 * 6);
                }
            } catch (JSONException e) {
                e.printStackTrace();
                return;
            }

            final URL urlToConnect = new URL(addCommonParametersToUrl(urlString));

            urlConnection = (HttpURLConnection) urlToConnect.openConnection();
            // Header, method and output mode are set before getOutputStream, which opens the
            // connection.
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput(true);
            addCredentials(urlConnection);
            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonObject.toString().getBytes("UTF-8"));
            os.close();

            mResultStatus = urlConnection.getResponseCode();
            // When the inherited check returns true, the server's error stream goes to handleError
            // with the status code.
            if (handleResponseStatusCode(mResultStatus)) {
                handleError(urlConnection.getErrorStream(), mResultStatus);
            }
        } catch (IOException e) {
            handleError(urlConnection.getErrorStream(), mResultStatus);
        } finally {
            if (urlConnection != null) {
                // Releases the connection whenever one was opened; the early returns happen before
                // that point.
                urlConnection.disconnect();
            }
        }
    }

    @Override
    public String getDescription() {
        return null;
    }
}
