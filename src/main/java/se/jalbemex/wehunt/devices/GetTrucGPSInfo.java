/*
 * Asks a status service about a GPS device, identified only by its IMEI, as soon as the object is
 * constructed. The constructor builds a JSON body with the IMEI and runs a PostJSONAsyncTask
 * against statusUrl. It hands the result and status to the caller's callback. If the body cannot
 * be built, the callback is called at once with a null result and status -1.
 */
package se.jalbemex.wehunt.devices;

import org.json.JSONException;
import org.json.JSONObject;

import se.jalbemex.wehunt.devices.model.GPSDevice;
import se.jalbemex.wehunt.utils.PostJSONAsyncTask;

public class GetTrucGPSInfo {


    public final GPSDevice device;
    final public static String statusUrl = "https://gps.service.example/truc/status";


    public GetTrucGPSInfo(GPSDevice gpsDevice, PostJSONAsyncTask.AsyncResponse asyncResponse) {
        JSONObject json = new JSONObject();
        this.device = gpsDevice;
        try{
            json.put("imei", device.getImei());
        }catch (JSONException je){
            je.printStackTrace();
            // A status of -1 marks a failure to build the request, and no request is sent.
            asyncResponse.processJSONFinish(null,-1);
            return;
        }

        PostJSONAsyncTask task = new PostJSONAsyncTask(json,
                (json1, status) -> {
                    asyncResponse.processJSONFinish(json1,status);
                });
        task.execute(statusUrl);
    }

    public GPSDevice getDevice() {
        return device;
    }
}
