/*
 * Retrofit endpoint that fetches a device's configuration by object id as an untyped JsonObject,
 * sending the given token unchanged as the Authorization header.
 */
package se.jalbemex.wehunt.network;

import com.google.gson.JsonObject;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.Path;

public interface APIInterface {
    @GET("devices/{objectId}/firebaseconfig")
    Call<JsonObject> getDevicePath(@Header("Authorization") String token, @Path("objectId") String objectId);
}
