/*
 * Coordinates one upload pass of stored data to the service layer. sync() checks connectivity,
 * lockdown and token validity under a static lock, reloading framework data after a token refresh.
 * sendPendingData then runs seven tasks in parallel, each reading one kind of stored data and
 * enqueuing a request. All tasks except AnalyticsTask go through sendToServiceLayer, whose
 * Retrofit callback calls onSuccess or onError and records failures as timed APIError events. The
 * requests finish asynchronously, so their callbacks can run after sync() has returned and
 * released the lock.
 */
package app.network;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;

import app.api.callback.ResultCallback;
import app.api.retrofit.WebApiClient;
import app.device.ConnectivityUtils;
import app.device.DateUtils;
import app.monitor.activity.ValueUtils;
import app.storage.purge.PreferenceStore;
import app.sync.task.AnalyticsTask;
import app.sync.task.BimbleTask;
import app.sync.task.ConsumptionTask;
import app.sync.task.FenvaRaTask;
import app.sync.task.ScheduleTask;
import app.sync.task.SlateTask;
import app.text.StringHelper;

import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestServiceLayer;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.bimble.RetrofitBimble;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Sends stored data to the service layer.
 * A global lock keeps sync runs from overlapping.
 */
public class SyncDispatcher {
    /**
     * Static, so it serialises sync() across every SyncDispatcher instance, not just within one.
     */
    public static final Object LOCK = new Object();
    public final Context context;
    public final PreferenceStore storage;
    /**
     * Not final: sync() replaces it after a successful token refresh, and the tasks read its token
     * and ids when they build requests.
     */
    public FrameworkData frameworkData;//Contains ClientId and FrameworkId

    public SyncDispatcher(@NonNull Context context, @NonNull PreferenceStore storage) {
        this.context = context;
        this.storage = storage;
        this.frameworkData = storage.getFrameworkData();
    }

    public static String getTag() {
        return "e";
    }

    /**
     * Render the packet into JSON & send it to the service layer.
     * @param obj Instance of an object to serialize
     * @param listener For callbacks when the request finishes
     */
    public final void sendToServiceLayer(@NonNull RequestServiceLayer obj, @NonNull final ResultCallback listener, @NonNull final String endPoint, @NonNull final String payload) {
        WebApiClient mApiClient = WebApiClient.getInstance(storage);
        String authToken = frameworkData.getAuthenticationToken();
        Call<Object> call = mApiClient.service.post2ServiceLayer(authToken, obj, endPoint, payload);
        final Gson gson = new Gson();
        // request() builds the HTTP request without sending it, so the full URL is known before
        // enqueue.
        final String url = call.request().url().toString();
        String urlMessage = "Full url: " + url + " Object to send: " + payload;
        String requestMessage = "Request to the Service Layer: " + gson.toJson(obj);
        // enqueue returns at once and the callback runs later, so a task's true result only means
        // the request was queued.
        call.enqueue(new Callback<Object>() {
            @Override
            public void onResponse(@NonNull Call<Object> call, @NonNull Response<Object> response) {
                if (response.isSuccessful()) {
                    SyncDispatcher.getTag();
                    String codeMessage = "Response code from the Service Layer: " + response.code() + " - " + payload;
                    String bodyMessage = "Response from the Service Layer: " + gson.toJson(response.body());
                    listener.onSuccess();
                } else {
                    SyncDispatcher.getTag();
                    String codeMessage = "Response code from the Service Layer: " + response.code() + " - " + payload;
                    String bodyMessage = "Response body: " + response.toString();
                    String errorMessage = "Response body: " + ValueUtils.getErrorBody(response);

                    // A non-2xx status sets the lockdown expiry; a transport failure in onFailure
                    // does not.
                    storage.setLockDownExpiry(21600L);
                    listener.onError();
                    // payload also serves as the error's name; for example, BimbleTask's "bimble"
                    // with a 500 reply stores APIError("bimble", 500, formatted current time, 1)
                    // under today's day of year.
                    storage.addTimedEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError(payload, response.code(), DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
                }
            }

            @Override
            public void onFailure(@NonNull Call<Object> call, @NonNull Throwable t) {
                SyncDispatcher.getTag();
                String urlFailureMessage = "Failed to send url: " + url;
                String throwableMessage = "Failed throwable message: " + t.getMessage();
                // Report the failure and record it as an API error
                listener.onError();

                // With no response there is no status, so 499 is recorded.
                storage.addTimedEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError(payload, 499, DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
            }
        });
    }


    @WorkerThread
    public void sync() {
        // Holding LOCK through the checks and sendPendingData makes a second caller wait until
        // this pass has enqueued its requests.
        synchronized (LOCK) {
            if (!ConnectivityUtils.isNetworkConnected(context)) {
                return;
            }

            if (storage.isInLockDown()) {
                return;
            }

            if (!storage.isTokenValid()) {
                // The boolean is treated as whether the token refresh worked; on false the whole
                // pass is skipped.
                boolean refreshTokenSuccess = FrameworkFacade.hasLocationAccess(
                        context,
                        storage
                );
                String refreshMessage = "prepare: refreshTokenSuccess: " + refreshTokenSuccess;
                if (refreshTokenSuccess) {
                    // Reload so the tasks send the refreshed token and ids rather than the stale
                    // copy.
                    frameworkData = storage.getFrameworkData();
                } else {
                    return;
                }
            }

            sendPendingData();
        }
    }

    public final void sendPendingData() {
        // Seven tasks, one per kind of data; ScheduleTask is added with types 1 and 2 only, so
        // types 0 and 3 are never sent from here.
        List<Callable<Boolean>> tasks = StringHelper.newTimedList();
        tasks.add(new SlateTask(this));
        //  Media
        tasks.add(new FenvaRaTask(this));
        //  Consumption
        tasks.add(new ConsumptionTask(this));
        //  Analytics
        tasks.add(new AnalyticsTask(this));
        //  Activity schedules
        tasks.add(new ScheduleTask(this, 1));
        //  Connectivity schedules
        tasks.add(new ScheduleTask(this, 2));
        //  Bimbles
        tasks.add(new BimbleTask(this));
        List<Boolean> results = new ArrayList<>();
        ExecutorService executorService = Executors.newFixedThreadPool(tasks.size());
        try {
            // invokeAll blocks until every task returns or 30000 ms pass, and tasks still running
            // then are cancelled. The timeout covers reading storage and enqueuing, not the server
            // replies.
            List<Future<Boolean>> futures = executorService.invokeAll(tasks, 30000L, TimeUnit.MILLISECONDS);
            for (Future<Boolean> future : futures) {
                // get() on a cancelled task, or one that threw, throws an exception that ends this
                // loop, so later results are not collected.
                results.add(future.get());
            }
        } catch (ExecutionException | CancellationException | InterruptedException e) {
        } finally {//We should still shut it down
            // Lets the pool's threads end once their tasks finish instead of staying alive after
            // the pass.
            executorService.shutdown();
        }

        String resultsMessage = "sendToSL: callable results size: " + results.size() + " ~ Problems: " + results.contains(false);
    }

    /**
     * Inline bimble counterpart of the callback classes: the returned listener hands toSend back
     * to saveBimbles, flagged true on success and false on error.
     */
    public final ResultCallback createSendListener(final List<RetrofitBimble> toSend) {
        return new ResultCallback() {
            @Override
            public void onSuccess() {
                SyncDispatcher.getTag();
                storage.saveBimbles(context, toSend, true);
            }

            @Override
            public void onError() {
                SyncDispatcher.getTag();
                storage.saveBimbles(context, toSend, false);
            }
        };
    }

}
