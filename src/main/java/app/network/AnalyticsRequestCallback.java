/*
 * Turns the Retrofit outcome of an analytics upload into a ResultCallback call plus bookkeeping in
 * storage. A 2xx reply only calls onSuccess. Any other status sets the lockdown expiry, calls
 * onError and records a timed APIError named "analytics" with that status. A transport failure
 * calls onError and records the error with code 499.
 */
package app.network;

import androidx.annotation.NonNull;

import app.api.callback.ResultCallback;
import app.device.DateUtils;
import app.monitor.activity.ValueUtils;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

// Handles the service layer response to an analytics request
public class AnalyticsRequestCallback implements Callback<Object> {

    public final SyncDispatcher dispatcher;
    public final ResultCallback listener;
    /**
     * Taken from the built request before enqueueing, so onFailure can name the URL even though no
     * response exists.
     */
    public final String url;

    public AnalyticsRequestCallback(SyncDispatcher dispatcher, ResultCallback listener, String url) {
        this.dispatcher = dispatcher;
        this.listener = listener;
        this.url = url;
    }

    @Override
    public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
        final Gson gson = new Gson();
        // isSuccessful holds for codes 200 to 299, so a 204 with an empty body still counts as
        // success.
        if (response.isSuccessful()) {
            SyncDispatcher.getTag();
            String codeMessage = "Response code from sendAnalyticsToServiceLayer: " + response.code();
            String bodyMessage = "Response from sendAnalyticsToServiceLayer: " + gson.toJson(response.body());
            listener.onSuccess();
        } else {
            SyncDispatcher.getTag();
            String codeMessage = "Response code from the Service Layer: " + response.code();
            String bodyMessage = "Response body: " + response.toString();
            String errorMessage = "Response body: " + ValueUtils.getErrorBody(response);

            // Only this non-2xx branch sets the lockdown expiry; onFailure below leaves it
            // untouched.
            dispatcher.storage.setLockDownExpiry(21600L);
            listener.onError();
            // Stored as JSON under the current day of year; for example, a 503 reply becomes
            // APIError("analytics", 503, formatted current time, 1).
            dispatcher.storage.addTimedEvent(dispatcher.context, DateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("analytics", response.code(), DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
        }
    }

    @Override
    public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
        SyncDispatcher.getTag();
        String urlFailureMessage = "sendAnalyticsToServiceLayer: Failed to send url: " + url;
        String throwableMessage = "sendAnalyticsToServiceLayer: Failed throwable message: " + t.getMessage();
        // Report the failure and record it as an API error
        listener.onError();
        // There is no response here to take a status from, so 499 is recorded as the code.
        dispatcher.storage.addTimedEvent(dispatcher.context, DateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("analytics", 499, DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
    }
}
