/*
 * Declares the endpoints of one HTTP API as a Retrofit interface, from which Retrofit builds the
 * client at runtime. Each method only returns a Call, and nothing is sent until that Call is
 * executed or enqueued. Paths that begin with a slash resolve against the host root of the base
 * URL, so any path in the base URL is dropped for them, while getIP targets the base URL itself.
 * auth, register and getIP send no token; every other method passes one in the
 * Authentication-Token header, which Retrofit omits when the value is null.
 */
package com.norrilor.serendipity.internal.servicelayer.retrofit.webapi;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAnalytics;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestRegistration;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseDelete;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseExport;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponsePOI;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRegistration;

import retrofit2.Call;
import retrofit2.http.Body;
import retrofit2.http.DELETE;
import retrofit2.http.GET;
import retrofit2.http.Header;
import retrofit2.http.POST;
import retrofit2.http.Path;
import retrofit2.http.Query;

public interface WebAPIService {

    @POST("/mobile/api/v1.0/fwm/get_auth_token")
    Call<ResponseAuthentication> auth(@Body RequestAuthentication request);

    @POST("/mobile/api/v1.0/fwm/register")
    Call<ResponseRegistration> register(@Body RequestRegistration request);

    @POST("/mobile/api/v1.0/fwm/config")
    Call<ResponseConfig> getConfig(@Header("Authentication-Token") String authToken, @Body RequestConfig requestConfig);

    @POST("/mobile/api/v1.0/fwm/analytics")
    Call<Object> sendFrameworkAnalytics(@Header("Authentication-Token") String authToken, @Body RequestAnalytics requestAnalytics);

    /**
     * type and name fill both path segments and are URL-encoded, so a slash inside either becomes
     * %2F rather than a new segment, and Retrofit rejects a null value for either.
     */
    @POST("/mobile/api/v1.0/{type}/{name}")
    Call<Object> post2ServiceLayer(@Header("Authentication-Token") String authToken,
                                   @Body RequestServiceLayer requestAnalytics,
                                   @Path("type") String type, @Path("name") String name);


    @GET("/mobile/api/v1.0/fwm/framework_data")
    Call<ResponseExport> getFWExportDataId(@Header("Authentication-Token") String authToken,
                                           @Query("client_id") String clientId,
                                           @Query("framework_id") String clearFramework);

    @GET("/mobile/api/v1.0/fwm/get_geo_points")
    Call<ResponsePOI> getGeoPoints(@Header("Authentication-Token") String authToken,
                                   @Query("client_id") String clientId,
                                   @Query("framework_id") String clearFramework,
                                   @Query("tile_id") String tileId);


    /**
     * Uses the same path and query pair as getFWExportDataId, so the HTTP method alone tells fetch
     * from delete; a null clientId or clearFramework drops that query parameter from the URL.
     */
    @DELETE("/mobile/api/v1.0/fwm/framework_data")
    Call<ResponseDelete> deleteFramework(@Header("Authentication-Token") String authToken,
                              @Query("client_id") String clientId,
                              @Query("framework_id") String clearFramework);

    /**
     * The relative path "." resolves to the base URL itself, and the Retrofit instance needs a
     * converter that can produce a String body.
     */
    @GET(".")
    Call<String> getIP();
}
