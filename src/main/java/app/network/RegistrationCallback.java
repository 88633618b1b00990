/*
 * Asynchronous Retrofit handler for the registration call. Transport failures are dealt with here.
 * Any HTTP reply is passed to the owning FrameworkManager: successful ones to its success handler,
 * others to its error handler. Only the success handler receives the framework data. The context,
 * store, framework data and listener are captured when the callback is built, so they must be
 * ready before the call is enqueued.
 */
package app.network;

import app.device.DateUtils;
import app.api.callback.ValueCallback;
import app.storage.purge.PreferenceStore;

import android.content.Context;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.servicelayer.enums.FrameworkInitialisationError;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRegistration;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.gson.Gson;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class RegistrationCallback implements Callback<ResponseRegistration> {

    public final FrameworkManager owner;

    public final long startTime;
    public final Context context;
    public final PreferenceStore store;
    public final FrameworkData frameworkData;
    public final ValueCallback listener;

    public RegistrationCallback(FrameworkManager owner, long startTime, Context context, PreferenceStore store, FrameworkData frameworkData, ValueCallback listener) {
        this.owner = owner;
        this.startTime = startTime;
        this.context = context;
        this.store = store;
        this.frameworkData = frameworkData;
        this.listener = listener;
    }

    /**
     * Runs when no HTTP reply arrived. The listener is told REGISTER_FAIL first, and then a
     * registration APIError with code 499 is recorded through the store under today's day of year.
     */
    @Override
    public void onFailure(@NonNull Call<ResponseRegistration> call, @NonNull Throwable throwable) {
        final String tag = FrameworkManager.getTag();
        final String message = "initialiseFramework: onFailure: " + throwable.getMessage();
        listener.onValue(FrameworkInitialisationError.REGISTER_FAIL);

        store.addTimedEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), new Gson().toJson(new APIError("registration", 499, DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
    }


    /**
     * Any HTTP status outside the success range, including 4xx and 5xx, goes to the owner's error
     * handler, which also gets the listener so it can report the outcome.
     */
    @Override
    public void onResponse(@NonNull Call<ResponseRegistration> call, @NonNull Response<ResponseRegistration> response) {
        final String tag = FrameworkManager.getTag();
        if (response.isSuccessful()) {
            owner.onRegistrationSuccess(context, store, response, frameworkData, listener);
        } else {
            owner.onRegistrationError(context, store, response, listener);
        }
    }
}
