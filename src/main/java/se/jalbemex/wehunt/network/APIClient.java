/*
 * Builds the Retrofit instance for the app's REST calls, taking its base URL from BriririxConnect
 * and sending every request through HeaderInterceptor.
 */
package se.jalbemex.wehunt.network;

import com.briririx.connect.BriririxConnect;

import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;

import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;

public class APIClient {
    private static Retrofit retrofit = null;

    public static Retrofit getClient() {
        // Add OkHttp client with timeout settings
        OkHttpClient client = new OkHttpClient.Builder().connectTimeout(1, TimeUnit.MINUTES).readTimeout(30, TimeUnit.SECONDS).writeTimeout(30, TimeUnit.SECONDS).addInterceptor(new HeaderInterceptor()).build();

        // Each call creates a new client and Retrofit and overwrites the static field, so the base
        // URL is read again every time.
        retrofit = new Retrofit.Builder().baseUrl(BriririxConnect.instance().serverBaseUrl()).client(client).addConverterFactory(GsonConverterFactory.create()).build();

        return retrofit;
    }
}
