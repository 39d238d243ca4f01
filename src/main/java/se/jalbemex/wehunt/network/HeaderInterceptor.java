package se.jalbemex.wehunt.network;

import androidx.annotation.NonNull;

import com.briririx.connect.BriririxConnect;

import java.io.IOException;

import okhttp3.Interceptor;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Adds the headers that every request to the backend's JSON API carries (as NetworkRequestHandler
 * sets them): JSON accept format and the app key and secret. Authorization is set per call.
 */
public class HeaderInterceptor implements Interceptor {

    @NonNull
    @Override
    public Response intercept(@NonNull Chain chain) throws IOException {
        Request request = chain.request().newBuilder()
                .header("Accept", "application/json; charset=UTF-8")
                .header("appkey", BriririxConnect.instance().getAppKey())
                .header("appsecret", BriririxConnect.instance().getAppSecret())
                .build();
        return chain.proceed(request);
    }
}
