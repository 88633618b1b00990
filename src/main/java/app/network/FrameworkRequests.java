/*
 * Synchronous calls to the framework web API for config, auth-token refresh and POIs by tile id.
 * Each call runs the Retrofit request on the calling thread and returns whether the server
 * answered with success. On an IOException, each method records an APIError with code 499 under
 * today's day of year. On a non-success HTTP reply, each sets a lockdown expiry of six hours
 * (21600) in the preference store and records an APIError with the HTTP code. Config and POI calls
 * first bump a daily event counter; all calls read credentials from the stored framework data.
 */
package app.network;

import app.monitor.activity.ValueUtils;
import app.device.DateUtils;
import app.api.retrofit.WebApiClient;
import app.storage.purge.PreferenceStore;
import app.consumption.storage.AnalyticsLogger;

import android.content.Context;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponsePOI;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.Gson;

import java.io.IOException;
import java.util.List;

import retrofit2.Call;
import retrofit2.Response;

public class FrameworkRequests {

    /**
     * Returns true only after a successful reply's config has been stored. The store's current
     * config version is sent so the server knows what the client holds.
     */
    public static boolean fetchConfig(@NonNull Context context, @NonNull PreferenceStore store) {
        // The call is counted under today's day of year before any network work, so failed
        // attempts are counted too.
        store.updateEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), "count_config");

        boolean result = false;

        final FrameworkData frameworkData = store.getFrameworkData();
        final RequestConfig requestConfig = new RequestConfig(frameworkData.getClientId(), frameworkData.getFrameworkId(), store.getConfigVersion());

        final String message = "getFrameworkConfig: " + requestConfig.toString();

        final Call<ResponseConfig> caller = WebApiClient.getInstance(store).service.getConfig(frameworkData.getAuthenticationToken(), requestConfig);
        Response<ResponseConfig> response;
        try {
            // Blocking call, so this must not run on the main thread.
            response = caller.execute();
        } catch (IOException e) {
            AnalyticsLogger.addTimedEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("CONFIG", 499, DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
            return result;
        }

        if (response.isSuccessful()) {
            final ResponseConfig responseConfig = response.body();
            final String message1 = "responseConfig: " + new Gson().toJson(responseConfig);

            store.setConfig(responseConfig);
            result = true;
        } else {
            final String message1 = "getFrameworkConfig response: " + response.code() + " ~ " + ValueUtils.getErrorBody(response);

            // 6 * 3600 gives 21600, the same six-hour lockdown value used by the other two
            // requests.
            store.setLockDownExpiry(6 * 3600L);

            AnalyticsLogger.addTimedEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("CONFIG", response.code(), DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
        }

        return result;
    }

    /**
     * Sends the stored client id, framework id and password with the config version and revision,
     * and gets a new token in return. Unlike the other two calls, this one does not bump a daily
     * event counter.
     */
    public static boolean refreshToken(@NonNull Context context, @NonNull PreferenceStore store) {
        boolean result = false;

        final FrameworkData frameworkData = store.getFrameworkData();
        final RequestAuthentication requestAuthentication = new RequestAuthentication(frameworkData.getClientId(), frameworkData.getFrameworkId(), frameworkData.getPassword(), store.getConfigVersion(), store.getConfigRevision());

        final String message = "refreshToken: " + requestAuthentication.toString();

        final Call<ResponseAuthentication> caller = WebApiClient.getInstance(store).service.auth(requestAuthentication);
        Response<ResponseAuthentication> response;
        try {
            response = caller.execute();
        } catch (IOException e) {
            AnalyticsLogger.addTimedEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("authorisation", 499, DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
            return result;
        }

        if (response.isSuccessful()) {
            final ResponseAuthentication responseAuthentication = response.body();
            final String message1 = "responseAuthentication: " + new Gson().toJson(responseAuthentication);

            // The new token and its lifetime are written into the framework data loaded above,
            // then saved. Later requests read the token from the store, so skipping the save would
            // leave them with the old token.
            frameworkData.setAuthenticationToken(responseAuthentication.getAuthenticationToken());
            frameworkData.setExpiresIn(responseAuthentication.getExpiresIn());

            store.setTokenExpiry(responseAuthentication.getExpiresIn());
            store.setFrameworkData(frameworkData);

            result = true;
        } else {
            final String message1 = "refreshToken response: " + response.code() + " ~ " + ValueUtils.getErrorBody(response);

            final long sixHours = 60 * 60 * 6;
            store.setLockDownExpiry(sixHours);

            AnalyticsLogger.addTimedEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("authorisation", response.code(), DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
        }

        return result;
    }

    @WorkerThread
    public static Pair<Boolean, ResponsePOI> fetchPois(@NonNull Context context, @NonNull PreferenceStore store, @NonNull List<String> geoIds) {
        boolean result = false;
        ResponsePOI responsePOI = null;
        if (!ValueUtils.isNotEmpty(geoIds)) {
            return new Pair<>(result, responsePOI);
        }

        final String joinedTileIds;
        // Several ids are joined into one repeated query parameter, so ["a", "b"] becomes
        // "a&tile_id=b". This relies on the API path supplying the first tile_id= itself. A single
        // id is passed as it is.
        if (geoIds.size() > 1) {
            joinedTileIds = TextUtils.join("&tile_id=", geoIds);
        } else {
            joinedTileIds = geoIds.get(0);
        }

        final String message3 = "joinedTileIds: " + joinedTileIds;

        store.updateEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), "count_poi");

        final FrameworkData frameworkData = store.getFrameworkData();

        final Call<ResponsePOI> caller = WebApiClient.getInstance(store).service.getGeoPoints(frameworkData.getAuthenticationToken(), frameworkData.getClientId(), frameworkData.getFrameworkId(), joinedTileIds);

        Response<ResponsePOI> response;
        try {
            response = caller.execute();
        } catch (IOException e) {
            AnalyticsLogger.addTimedEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("poi", 499, DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
            return new Pair<>(result, responsePOI);
        }

        if (response.isSuccessful()) {
            responsePOI = response.body();
            result = true;
            final String message1 = "getPoIs: responsePOI: " + new Gson().toJson(responsePOI);
        } else {
            final String message1 = "getPoIs response: " + response.code() + " ~ " + ValueUtils.getErrorBody(response);

            final long sixHours = 60 * 60 * 6;
            store.setLockDownExpiry(sixHours);

            AnalyticsLogger.addTimedEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("poi", response.code(), DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
        }

        return new Pair<>(result, responsePOI);
    }
}
