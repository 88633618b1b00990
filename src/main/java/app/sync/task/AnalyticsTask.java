/*
 * Uploads stored analytics models in one request when any exist. Unlike the other tasks, it calls
 * the dedicated sendFrameworkAnalytics endpoint rather than sendToServiceLayer.
 * AnalyticsRequestCallback handles the reply, files errors under "analytics" and forwards the
 * outcome to AnalyticsCallback, which returns the models to storage.
 */
package app.sync.task;

import androidx.annotation.NonNull;

import app.api.callback.ResultCallback;
import app.api.retrofit.WebApiClient;
import app.device.DeviceStatsFactory;
import app.monitor.activity.ValueUtils;
import app.network.AnalyticsCallback;
import app.network.AnalyticsRequestCallback;
import app.network.SyncDispatcher;
import app.text.StringHelper;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAnalytics;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.AnalyticsModel;
import com.google.gson.Gson;

import java.util.List;
import java.util.concurrent.Callable;

import retrofit2.Call;

/**
 * Send analytics related to the API
 */
public class AnalyticsTask implements Callable {
    public final SyncDispatcher dispatcher;

    public AnalyticsTask(@NonNull SyncDispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    @Override
    public Object call() {
        List<AnalyticsModel> analyticsModels = dispatcher.storage.getAnalyticsModels(dispatcher.context);

        boolean success = false;
        // With no stored models nothing is sent and the task reports false.
        if (ValueUtils.isNotEmpty(analyticsModels)) {
            StringHelper.startBuilder("sendSLAnalytics: ").append(analyticsModels.size()).toString();

            // The argument order differs from RequestServiceLayer: the models sit between the
            // framework ids and the config version.
            RequestAnalytics analytics = new RequestAnalytics(
                    dispatcher.frameworkData.getClientId(),
                    dispatcher.frameworkData.getFrameworkId(),
                    analyticsModels,
                    dispatcher.storage.getConfigVersion(),
                    dispatcher.storage.getConfigRevision(),
                    DeviceStatsFactory.getAppName(dispatcher.context),
                    DeviceStatsFactory.getAppVersion(dispatcher.context)
            );
            // Built around the same list that goes into the request, so storage gets back exactly
            // the models sent.
            final ResultCallback callback = new AnalyticsCallback(dispatcher, analyticsModels);


            WebApiClient mApiClient = WebApiClient.getInstance(dispatcher.storage);
            Call<Object> call = mApiClient.service.sendFrameworkAnalytics(
                    dispatcher.frameworkData.getAuthenticationToken(),
                    analytics
            );

            String url = call.request().url().toString();
            String urlMessage = "Full url: " + url;
            String requestMessage = "Request to the Service Layer: " + new Gson().toJson(analytics);
            call.enqueue(new AnalyticsRequestCallback(dispatcher, callback, url));
            // True only means the call was queued; delivery is reported later through the
            // callbacks.
            success = true;
        }
        return success;
    }
}
