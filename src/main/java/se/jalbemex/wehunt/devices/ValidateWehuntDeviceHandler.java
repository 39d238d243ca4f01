/*
 * Validates a device with the server by POSTing a JSON body with vendor set to wehunt and the
 * device id under a key taken from the register type. The request is built and sent the same way
 * as in the tracker validation handler, and only the vendor value differs. doWork adds the common
 * parameters to the validate path, writes the body as UTF-8, checks the status and parses a
 * successful reply into jsonObject. Failures go to handleError. Read the result with getJSonObject
 * once doWork has finished. It remains unset if the request fails.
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

import se.jalbemex.wehunt.devices.ui.GPSActivity;

public class ValidateWehuntDeviceHandler extends NetworkRequestHandler {

    public static final String VALIDATE_PATH = "devices/validate";
    /**
     * Set only through setJSonObject, and only when the status check passes.
     */
    public JSONObject jsonObject;

    public final String deviceId;
    public final GPSActivity.RegisterType registerType;

    public ValidateWehuntDeviceHandler(NetworkRequestHandlerDelegate delegate,String deviceId, GPSActivity.RegisterType type)
    {
        super(delegate);
        this.deviceId = deviceId;

        this.registerType = type;
    }

    @Override
    public String getDescription()
    {
        return null;
    }

    @Override
    public void doWork()
    {
        InputStream is = null;
        HttpURLConnection con = null;

        String url = UrlBuilder.buildUrl(new StringBuilder(), VALIDATE_PATH);

        try {
            JSONObject requestJson = new JSONObject();
            try {
                requestJson.put("vendor", "wehunt");

                // The register type's enum name becomes the JSON key, so renaming a constant
                // changes the request the server sees.
                requestJson.put(registerType.name(), deviceId);

            }catch (JSONException e)
            {
                e.printStackTrace();
                // A failure here ends doWork before any connection is opened and without calling
                // handleError.
                return;
            }

            url = addCommonParametersToUrl(url);
            URL urlObject = new URL(url);

            con = (HttpURLConnection) urlObject.openConnection();
            con.setRequestProperty("Content-Type", "application/json");
            con.setRequestMethod("POST");
            // setDoOutput must precede getOutputStream, or the connection will not accept a
            // request body.
            con.setDoOutput(true);
            addCredentials(con);
            OutputStream os = con.getOutputStream();
            os.write(requestJson.toString().getBytes("UTF-8"));
            os.close();

            // getResponseCode sends the request and blocks for the reply, which is why the body is
            // written and closed first.
            mResultStatus = con.getResponseCode();

            if (handleResponseStatusCode(mResultStatus))
            {
                handleError(con.getErrorStream(), mResultStatus);
            }
            else
            {
                is = getInputStream(con);
                this.setJSonObject(JSONUtil.getJSONFromInputStream(is));
            }

        }
        catch (IOException e)
        {
            handleError(con.getErrorStream(), mResultStatus);
        }
        catch (JSONException e)
        {
            handleError(null, mResultStatus);
        }
        finally
        {
            if (is != null)
            {
                try {
                    is.close();
                }
                catch (IOException e) {
                    // Empty on purpose
                }
            }

            if (con != null)
            {
                con.disconnect();
            }
        }

    }

    public JSONObject getJSonObject() {
        return jsonObject;
    }

    public void setJSonObject(JSONObject jsonObject) {
        this.jsonObject = jsonObject;
    }
}
