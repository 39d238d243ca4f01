/*
 * Downloads a device's configurations as a JSON array from devices/<entityId>/configs with an
 * authenticated GET. doWork stores the parsed array in jsonArray, and callers read it afterwards
 * through getJsonObject. Any HTTP, I/O or parse failure goes to handleError with mResultStatus. In
 * that case jsonArray keeps its previous value, which is null on a fresh handler.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.datalayer.ServerUrlUtils;
import com.briririx.connect.utils.JSONUtil;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONArray;
import org.json.JSONException;

import se.jalbemex.wehunt.devices.model.GPSDevice;

public class GetDeviceConfigsHandler extends NetworkRequestHandler {

    public final GPSDevice device;
    final static public String devicePathPrefix = "devices/";
    final static public String configsPathSuffix = "/configs";
    /**
     * This is set only after a successful response that parses. Read it after doWork has finished.
     */
    public JSONArray jsonArray;

    public GetDeviceConfigsHandler(NetworkRequestHandler.NetworkRequestHandlerDelegate delegate, GPSDevice device) {
        super(delegate);
        this.device = device;
    }

    @Override
    public void doWork()  {


        StringBuilder url = new StringBuilder();
        ServerUrlUtils.appendServerUrl(url, devicePathPrefix);
        url.append(this.device.getEntityId());
        url.append(configsPathSuffix);

        String urlString = url.toString();

        HttpURLConnection urlConnection = null;
        InputStream is = null;
        try
        {
            // The URL is used exactly as built, with no common parameters appended. Credentials
            // are added before the response code is requested.
            final URL urlObject = new URL(urlString);
            urlConnection = (HttpURLConnection)urlObject.openConnection();
            urlConnection.setRequestMethod("GET");
            urlConnection.setDoOutput (false);
            addCredentials(urlConnection);
            mResultStatus =  urlConnection.getResponseCode();
            if(handleResponseStatusCode(mResultStatus)) {
                // In the failure branch a null stream is passed, so the server's error body is not
                // read here.
                handleError(null, mResultStatus);
            } else  {

                is = getInputStream(urlConnection);
                try
                {
                    // If the body is not a valid JSON array, handleError receives the success
                    // status that was just read. jsonArray is then left unassigned.
                    jsonArray = JSONUtil.getJSONarrayFromInputStream(is);
                } catch (JSONException e) {
                    handleError(null, mResultStatus);

                }
            }
        }
        catch (IOException e)
        {
            handleError(urlConnection.getErrorStream() , mResultStatus);
        }
        finally
        {
            if(is!=null){
                try{
                    is.close();
                } catch (IOException e) {
                }
            }
            if (urlConnection != null) urlConnection.disconnect();
        }

    }

    /**
     * Despite its name, this returns the JSONArray filled in by doWork. It returns null if doWork
     * has not succeeded.
     */
    public JSONArray getJsonObject() {
        return jsonArray;
    }

    @Override
    public String getDescription() {
        return null;
    }
}
