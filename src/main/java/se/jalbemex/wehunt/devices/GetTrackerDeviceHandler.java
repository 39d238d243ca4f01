/*
 * Registers a tracker device with the server by POSTing to devices/register. It then copies the
 * identifiers from the server's reply back onto the same GPSDevice instance. The JSON body always
 * carries vendor "tracker" and one extra key named after the registerType constant, whose value is
 * the device's register string. doWork appends the common URL parameters, adds credentials and
 * records the response code in mResultStatus. Failed responses, I/O errors and malformed replies
 * go to handleError. A failure while building the request body is only printed.
 */
package se.jalbemex.wehunt.devices;

import com.briririx.connect.UrlBuilder;
import com.briririx.connect.utils.JSONUtil;
import com.briririx.connect.utils.network.NetworkRequestHandler;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.devices.ui.GPSActivity;

/**
 * Register a device via internet
 */
public class GetTrackerDeviceHandler extends NetworkRequestHandler {

    public final GPSDevice device;

    /**
     * This path is fixed and does not include a device id, because the device's id is only known
     * from the server's reply.
     */
    final static public String registerPath = "devices/register";
    /**
     * The enum constant's name() is used as the key for the register string in the request body.
     */
    public final GPSActivity.RegisterType registerType;
    /**
     * This returns the same device instance that doWork updates, so read it after doWork
     * completes.
     */
    public GPSDevice getmGpsDevice() {
        return device;
    }


    /**
     * Register a device via internet
     */
    public GetTrackerDeviceHandler(NetworkRequestHandler.NetworkRequestHandlerDelegate delegate, GPSDevice gpsDevice, GPSActivity.RegisterType registerType) {
        super(delegate);
        this.device = gpsDevice;
        this.registerType = registerType;
    }

    @Override
    public void doWork()  {


        StringBuilder url = new StringBuilder();
        String urlString = UrlBuilder.buildUrl(url, registerPath);

        HttpURLConnection urlConnection = null;
        InputStream inputStream = null;
        try
        {
            //Create JSONObject here
            JSONObject jsonParam = new JSONObject();
            try {
                jsonParam.put("vendor", "tracker");
                // The key is the exact constant name as declared, including its case. The value
                // comes from the device's register string.
                jsonParam.put( registerType.name(), this.device.getRegisterString());

            } catch(JSONException e){
                // A failure to build the body is printed and the method returns without calling
                // handleError, unlike a failure to parse the reply. No connection has been opened
                // at this point.
                e.printStackTrace();
                return;
            }

            // Common parameters are appended before the connection is opened. The content type,
            // method and output flag must be set before getOutputStream starts the request.
            String prepUrl= this.addCommonParametersToUrl(urlString);
            urlConnection = (HttpURLConnection)new URL(prepUrl).openConnection();

            urlConnection.setRequestProperty("Content-Type", "application/json");
            urlConnection.setRequestMethod("POST");
            urlConnection.setDoOutput (true);
            addCredentials(urlConnection);
            // Send the JSONObject
            OutputStream os = urlConnection.getOutputStream();
            os.write(jsonParam.toString().getBytes("UTF-8")); // TODO: close on error?
            os.close();


            mResultStatus =  urlConnection.getResponseCode(); // TODO: better error code




            // In the failure branch the connection's error stream goes to handleError and the
            // device is left unchanged.
            if(handleResponseStatusCode(mResultStatus)) {
                handleError(urlConnection.getErrorStream() , mResultStatus);
            }
            else  {
                inputStream = getInputStream(urlConnection);
                // Each field is copied onto the device only when its key is present in the reply,
                // so a missing key keeps the device's earlier value.
                final JSONObject json = JSONUtil.getJSONFromInputStream(inputStream);
                if(json.has("imei")){
                    // The IMEI from the reply is used as both the device's IMEI and its name.
                    this.device.setImei(json.getString("imei"));
                    this.device.setName(json.getString("imei"));
                }
                if(json.has("id")){
                    this.device.setEntityId(json.getString("id"));
                }
                if(json.has("brand")){
                    this.device.setBrand(json.getString("brand"));
                }
                if(json.has("features")){
                    this.device.setAllowedFeatures(json.getString("features"));
                }
                if(json.has("activeConfigurationId")){
                    this.device.setActiveConfigurationId(json.getString("activeConfigurationId"));
                }

            }
        }
        catch (IOException e)
        {
            handleError(urlConnection.getErrorStream(), mResultStatus);
        }
        catch (JSONException e) {
            handleError(null, mResultStatus);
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
