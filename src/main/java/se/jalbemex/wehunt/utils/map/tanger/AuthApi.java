/*
 * Retrofit call that fetches a token by sending a caller-supplied Authorization header.
 */
package se.jalbemex.wehunt.utils.map.tanger;

import retrofit2.Call;
import retrofit2.http.GET;
import retrofit2.http.Header;

public interface AuthApi {

    /**
     * The leading slash makes Retrofit resolve this path from the host root, dropping any path in
     * the base URL.
     */
    @GET("/auth.php")
    Call<TokenResponse> getToken(@Header("Authorization") String authorization);
}
