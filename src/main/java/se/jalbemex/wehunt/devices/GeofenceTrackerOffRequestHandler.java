/*
 * Turns off a tracker's geofence on the server by sending an HTTP DELETE to
 * devices/<entityId>/geofence for the given device. The constructor stores the device, and doWork
 * builds the URL, opens and prepares the connection through base-class helpers, and records the
 * response code in mResultStatus. Failures go to handleError, and the connection and any stream
 * are released afterwards.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

import se.jalbemex.wehunt.devices.model.GPSDevice;

public class GeofenceTrackerOffRequestHandler extends NetworkRequestHandler {

    public final GPSDevice device;
    /**
     * Together with geofencePathSuffix these wrap the device's entity id, giving a path such as
     * devices/<entityId>/geofence.
     */
    final static public String devicePathPrefix = "devices/";
    final static public String geofencePathSuffix = "/geofence";


    public GeofenceTrackerOffRequestHandler(NetworkRequestHandler.NetworkRequestHandlerDelegate delegate, GPSDevice device) {
        super(delegate);
        this.device = device;
    }

    @Override
    public void doWork()  {


        StringBuilder url = new StringBuilder();
        ServerUrlUtils.appendServerUrl(url, devicePathPrefix);
        url.append(this.device.getEntityId());
        url.append(geofencePathSuffix);

        String urlString = url.toString();

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try
        {
            urlConnection = getConnection(urlString, false);
            // The method is set to DELETE before prepareURLRequest runs, so the preparation step
            // sees the final method.
            urlConnection.setRequestMethod("DELETE");
            prepareURLRequest(urlConnection);

            mResultStatus =  urlConnection.getResponseCode();
            // A true result from handleResponseStatusCode is the failure branch. The response
            // stream is then read and handed to handleError with the status.
            if(handleResponseStatusCode(mResultStatus)) {
                inputStream = getInputStream(urlConnection);
                handleError(inputStream, mResultStatus);
            }
            else {
                // On success the response stream is opened but never read. It only gets closed in
                // finally, so the body is ignored.
                inputStream = getInputStream(urlConnection);

            }

        }
        catch (IOException e)
        {
            handleError(urlConnection.getErrorStream() , mResultStatus);

        }
        finally
        {
            // The stream is closed before the connection is disconnected, and any failure to close
            // is swallowed so that cleanup always reaches disconnect.
            if(inputStream!=null){
                try{
                    inputStream.close();
                } catch (IOException e) {
                }
            }
            if (urlConnection != null) urlConnection.disconnect();

        }

    }

    @Override
    public String getDescription() {
        return null;
    }
}
