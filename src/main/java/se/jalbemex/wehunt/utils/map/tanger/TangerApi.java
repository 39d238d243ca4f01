/*
 * Retrofit call posting a MapListRequest body and returning MapListResponse.
 */
package se.jalbemex.wehunt.utils.map.tanger;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.POST;

public interface TangerApi {

    @POST("api/v3/maps/list")
    Call<MapListResponse> getMapList(@Body MapListRequest mapListRequest);
}
