/*
 * Turns on a tracker's geofence by POSTing a JSON body to devices/<entityId>/geofence. The body
 * holds an active flag, plus the radius and centre coordinates read from the device. doWork builds
 * that body first and stops early if it cannot be built. It then appends the common URL
 * parameters, adds credentials, writes the body and records the response code in mResultStatus.
 * Failures go to handleError, and cleanup runs in finally.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.devices.model.GPSDevice;

import timber.log.Timber;

public class GeofenceTrackerOnRequestHandler extends NetworkRequestHandler {

    public final GPSDevice device;
    final static public String devicePathPrefix = "devices/";
    final static public String geofencePathSuffix = "/geofence";


    public GeofenceTrackerOnRequestHandler(NetworkRequestHandler.NetworkRequestHandlerDelegate delegate, GPSDevice device) {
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
            //Create JSONObject here
            JSONObject jGeofence = new JSONObject();
            try {
                // The active flag is sent as the string "true", not as a JSON boolean. The radius
                // and latitude/longitude come from the device's stored geofence location.
                jGeofence.put("active", "true");
                jGeofence.put("radius",this.device.getGeofenceRadius());
                jGeofence.put("latitude",this.device.getGeofenceLocation().getLatitude());
                jGeofence.put("longitude",this.device.getGeofenceLocation().getLongitude());
            } catch(JSONException e){
                // The request fails here before any connection is opened. The return still runs
                // finally, where both references are null, so nothing is closed.
                handleError(null, mResultStatus);
                return;
            }

            // Common parameters are appended to the URL before the connection is opened.
            // Credentials are added by addCredentials below.
            String prepUrl= this.addCommonParametersToUrl(urlString);
            urlConnection = (HttpURLConnection)new URL(prepUrl).openConnection();

            // The content type, method and output flag must all be set before getOutputStream,
            // because writing the body starts the request.
            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput (true);
            addCredentials(urlConnection);
            // Send the JSONObject
            OutputStream os = urlConnection.getOutputStream();
            // The body is sent as UTF-8 bytes and the stream is closed before getResponseCode is
            // read.
            os.write(jGeofence.toString().getBytes("UTF-8")); // TODO: close on error?
            os.close();

            mResultStatus =  urlConnection.getResponseCode(); // TODO: better error code
            if(handleResponseStatusCode(mResultStatus)) {
                // In the failure branch the connection's error stream is passed to handleError.
                handleError(urlConnection.getErrorStream() , mResultStatus);
            } else  {
                // On success the response body is opened but not parsed. Only the device's IMEI is
                // logged.
                inputStream = getInputStream(urlConnection);
                Timber.d("GeoFence enabled for WeHunt IMEI: " + this.device.getImei());



            }

        }
        catch (IOException e)
        {
            handleError(urlConnection.getErrorStream() , mResultStatus);
        }
        finally
        {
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
