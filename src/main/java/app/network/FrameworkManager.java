/*
 * Drives the framework's setup against a remote service through Retrofit calls and exposes
 * user-data delete and export requests. Setup is a chain of asynchronous steps: initialise chooses
 * registration, authentication or a config fetch from what the PreferenceStore holds. Registration
 * is followed by authentication, which is followed by the config fetch. A successful config marks
 * the framework as registered, so later initialise calls finish at once. State passes between
 * steps only through the shared FrameworkData object and the PreferenceStore. Each failure reports
 * an enum error through the caller's callback and records a JSON APIError in the store for that
 * day of the year.
 */
package app.network;

import app.api.callback.ValueCallback;
import app.api.retrofit.WebApiClient;
import app.consumption.storage.AnalyticsLogger;
import app.device.DateUtils;
import app.device.DeviceStatsFactory;
import app.device.PermissionChecker;
import app.location.geofence.GeofenceManager;
import app.location.journey.MonitorRegistrar;
import app.location.tracking.LocationRegistrar;
import app.location.tracking.UnregisterFailureListener;
import app.location.tracking.UnregisterSuccessListener;
import app.monitor.activity.ActivityTransitionManager;
import app.monitor.activity.ActivityUnregisterFailureListener;
import app.monitor.activity.ActivityUnregisterSuccessListener;
import app.monitor.activity.ValueUtils;
import app.storage.purge.PreferenceStore;
import app.text.StringHelper;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.api.userdata.DeleteUserDataError;
import com.norrilor.serendipity.api.userdata.ExportUserDataError;
import com.norrilor.serendipity.api.userdata.OnDeleteUserDataListener;
import com.norrilor.serendipity.api.userdata.OnExportUserDataListener;
import com.norrilor.serendipity.internal.servicelayer.enums.FrameworkInitialisationError;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.request.RequestRegistration;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseAuthentication;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseDelete;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseExport;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseRegistration;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.google.android.gms.location.ActivityRecognition;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;
import com.google.gson.Gson;

import java.util.Random;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Holds no fields of its own, so one instance can serve any number of calls. Every method takes
 * the context and store it needs, and chained steps hand them on explicitly.
 */
public class FrameworkManager {

    //<editor-fold desc="Framework Initialisation">

    /**
     * Initialise the framework using {@link ClientConfiguration} instance.
     * Reports success if the framework is already registered, registers new installs,
     * fetches the config when a stored token is still valid and authenticates otherwise.
     * @param configuration - {@link ClientConfiguration}
     * @param callback - Callback triggered on frameworkInitialisationSuccess and frameworkInitialisationError
     */
    public void initialise(@NonNull final Context application, @NonNull final PreferenceStore store, @NonNull final ClientConfiguration configuration, @NonNull final ValueCallback<FrameworkInitialisationError> callback) {
        // Check if framework data already exists
        final FrameworkData frameworkData = store.getFrameworkData();
        // Check if app was marked as registered previously
        if (store.isFrameworkRegistered()) {
            // A null value is the success signal for this callback. The registered flag is written
            // by onConfigSuccess, so once a config has been stored, this branch skips all network
            // work.
            callback.onValue(null);
            return;
        // Register only for new installs
        } else if (frameworkData == null) {

            // Create base framework data
            FrameworkData baseFrameworkData = new FrameworkData(configuration);

            // Reference signature from configuration
            String certificateSignature = baseFrameworkData.getClientConfiguration().getSignature();

            // Create registration object
            final RequestRegistration registration = new RequestRegistration(baseFrameworkData.getClientId(), baseFrameworkData.getSecret(), DeviceStatsFactory.getAppName(application),
               "4.0.0.4.7", certificateSignature != null ? certificateSignature : "", "Android", Build.VERSION.RELEASE, Build.MANUFACTURER, Build.MODEL);

            StringHelper.startBuilder("requestRegistration: ").append(registration.toString()).toString();

            // The request is only enqueued here; initialise returns before any response arrives.
            // RegistrationCallback receives this manager, the base data and the caller's callback,
            // so it can carry on the chain.
            Call<ResponseRegistration> call = WebApiClient.getInstance(store).getService().register(registration);
            final long requestTime = System.nanoTime();
            // requestTime is taken with System.nanoTime just before enqueueing, so it gives a
            // monotonic start point for timing this request, not a wall-clock value.
            call.enqueue(new RegistrationCallback(this, requestTime, application, store, baseFrameworkData, callback));

        } else if (ValueUtils.isNotBlank(frameworkData.getAuthenticationToken()) && store.isTokenValid()) {
            // Both checks must pass: a non-blank stored token and the store's own validity check.
            // The token is then sent as-is with the config request, with no new authentication.
            getFrameworkConfig(application, store, frameworkData, callback);
        } else {
            // Reached when stored data exists but the token is blank or no longer valid. The
            // stored client id, framework id and password get a fresh token, and the config fetch
            // follows only if that succeeds.
            authenticate(application, store, frameworkData, callback);
        }
    }

    /**
     * Authorise the framework using its client id, framework id and password.
     * Gets an authenticationToken and its expiry back from the framework.
     * @param frameworkData - {@link FrameworkData} object
     * @param callback - Callback triggered on frameworkInitialisationSuccess and frameworkInitialisationError
     */
    public final void authenticate(@NonNull final Context application, @NonNull final PreferenceStore store, @NonNull final FrameworkData frameworkData,
                              @NonNull final ValueCallback<FrameworkInitialisationError> callback) {

        // Create authentication object
        final RequestAuthentication request = new RequestAuthentication(
           frameworkData.getClientId(),
           frameworkData.getFrameworkId(),
           frameworkData.getPassword(),
           store.getConfigVersion(),
           store.getConfigRevision());

        StringHelper.startBuilder("requestAuthentication: ").append(request.toString()).toString();

        // Besides the credentials, the request carries the stored config version and revision,
        // both read from the store at the moment the request is built.
        Call<ResponseAuthentication> call = WebApiClient.getInstance(store).getService().auth(request);
        call.enqueue(new Callback<ResponseAuthentication>() {
            @Override
            public void onResponse(@NonNull final Call<ResponseAuthentication> call, @NonNull final Response<ResponseAuthentication> response) {

                getTag();
                // Only a 2xx response moves on to onAuthenticationSuccess, which stores the token
                // and then starts the config fetch. Every other status ends the chain here with
                // AUTHENTICATION_FAIL.
                if (response.isSuccessful()) {
                    onAuthenticationSuccess(application, store, response, frameworkData, callback);

                } else {
                    StringHelper.startBuilder("authoriseFramework: !isSuccessful: ").append(response.code()).append(" ~ ").append(response.toString()).append(" ~ ").append(ValueUtils.getErrorBody(response)).toString();
                    // The caller is told first, then two records are written for the current day
                    // of the year: a count under the count_auth key and a JSON APIError tagged
                    // authorisation with the HTTP status code.
                    callback.onValue(FrameworkInitialisationError.AUTHENTICATION_FAIL);
                    store.updateEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()), "count_auth");
                    store.addTimedEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()),
                            new Gson().toJson(new APIError("authorisation", response.code(), DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
                }
            }

            @Override
            public void onFailure(@NonNull final Call<ResponseAuthentication> call, @NonNull final Throwable t) {
                getTag();
                final String failureMessage = "authoriseFramework: onFailure: " + t.getMessage();
                // With no HTTP response to read a status from, 499 fills the code slot of the
                // recorded APIError. The count_auth counter is still bumped, as in the non-2xx
                // path.
                callback.onValue(FrameworkInitialisationError.AUTHENTICATION_FAIL);
                store.updateEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()), "count_auth");
                store.addTimedEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()),
                        new Gson().toJson(new APIError("authorisation", 499, DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
            }
        });
    }

    /**
     * Get Framework Configuration.
     * Gets framework configuration from the framework.
     * @param frameworkData - {@link FrameworkData} object
     * @param callback - Callback triggered on frameworkInitialisationSuccess and frameworkInitialisationError
     */
    public final void getFrameworkConfig(@NonNull final Context application, @NonNull final PreferenceStore store, @NonNull final FrameworkData frameworkData,
                                    @NonNull final ValueCallback<FrameworkInitialisationError> callback) {

        // Unlike the authentication request, this one carries only the config version and not the
        // revision.
        final RequestConfig request = new RequestConfig(frameworkData.getClientId(), frameworkData.getFrameworkId(), store.getConfigVersion());
        StringHelper.startBuilder("getFrameworkConfig: ").append(request.toString()).toString();

        // Log config call
        AnalyticsLogger.logEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()), "count_config");

        // By this line the count_config event has already been logged, so that counter counts
        // every attempt, whatever its outcome. The authentication token goes as a separate
        // argument to getConfig, apart from the request body.
        Call<ResponseConfig> call = WebApiClient.getInstance(store).getService().getConfig(frameworkData.getAuthenticationToken(), request);

        call.enqueue(new Callback<ResponseConfig>() {
            @Override
            public void onResponse(@NonNull final Call<ResponseConfig> call, @NonNull final Response<ResponseConfig> response) {
                getTag();
                if (response.isSuccessful()) {
                    // The success branch ends the setup chain: onConfigSuccess stores the config
                    // and reports success.
                    onConfigSuccess(application, store, response, callback);
                } else {
                    StringHelper.startBuilder("getFrameworkConfig: !isSuccessful: ").append(response.code()).append(" ~ ").append(response.toString()).append(" ~ ").append(ValueUtils.getErrorBody(response)).toString();
                    // Config failures record only the timed APIError tagged config; no per-day
                    // counter is bumped here, unlike the authentication failure path.
                    callback.onValue(FrameworkInitialisationError.GET_CONFIG_FAIL);
                    store.addTimedEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()),
                            new Gson().toJson(new APIError("config", response.code(), DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
                }
            }

            @Override
            public void onFailure(@NonNull final Call<ResponseConfig> call, @NonNull final Throwable t) {
                getTag();
                final String failureMessage = "getFrameworkConfig: onFailure: " + t.getMessage();
                // As with authentication, a transport failure records 499 in place of an HTTP
                // status, and the caller gets GET_CONFIG_FAIL.
                callback.onValue(FrameworkInitialisationError.GET_CONFIG_FAIL);
                store.addTimedEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()),
                        new Gson().toJson(new APIError("config", 499, DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
            }
        });
    }
    //</editor-fold>

    //<editor-fold desc="Framework Callbacks">

    /**
     * Call back from {@link FrameworkManager#authenticate(Context, PreferenceStore, FrameworkData, ValueCallback)} if response was successful
     * @param response - {@link ResponseAuthentication}
     * @param callback - Callback triggered on frameworkInitialisationSuccess and frameworkInitialisationError
     */
    public final void onAuthenticationSuccess(@NonNull final Context application, @NonNull final PreferenceStore store, @NonNull final Response<ResponseAuthentication> response,
                                         @NonNull final FrameworkData frameworkData, @NonNull final ValueCallback<FrameworkInitialisationError> callback) {
        StringHelper.startBuilder("authoriseResponseSuccess: ").append(response.code()).toString();

        final ResponseAuthentication responseAuthentication = response.body();

        StringHelper.startBuilder("responseAuthentication: ").append(new Gson().toJson(responseAuthentication)).toString();

        // Set token and expiry data
        frameworkData.setAuthenticationToken(responseAuthentication.getAuthenticationToken());
        // The token and expiry are set on the same FrameworkData object before setFrameworkData
        // stores it. The stored copy and the object passed on to getFrameworkConfig therefore both
        // hold the new token that the config request sends.
        frameworkData.setExpiresIn(responseAuthentication.getExpiresIn());
        // The expiry value is also handed to the store on its own, as the raw number from the
        // response, next to the copy kept inside FrameworkData.
        store.setTokenExpiry(responseAuthentication.getExpiresIn());

        // Store framework credentials
        store.setFrameworkData(frameworkData);

        // No success is reported yet; the caller's callback fires only after the config step
        // finishes, either way.
        getFrameworkConfig(application, store, frameworkData, callback);
    }

    /**
     * Call back from {@link FrameworkManager#getFrameworkConfig(Context, PreferenceStore, FrameworkData, ValueCallback)} if response was successful
     * @param response - {@link ResponseConfig}
     * @param callback - Callback triggered on frameworkInitialisationSuccess and frameworkInitialisationError
     */
    public final void onConfigSuccess(@NonNull final Context application, @NonNull final PreferenceStore store, @NonNull final Response<ResponseConfig> response,
                                 @NonNull final ValueCallback<FrameworkInitialisationError> callback) {
        StringHelper.startBuilder("configResponseSuccess: ").append(response.code()).toString();

        final ResponseConfig responseConfig = response.body();

        StringHelper.startBuilder("responseConfig: ").append(new Gson().toJson(responseConfig)).toString();

        // Store config
        store.setConfig(responseConfig);

        // Mark app as registered/configured
        store.preferences.edit().putBoolean("IS_FRAMEWORK_REGISTERED", true).apply();
        // The registered flag written above is what makes initialise's first branch return at once
        // on later calls. The install timestamp is the wall-clock time in milliseconds when this
        // config arrived. Each of the seven hash keys below gets its own generateUuid call, and
        // each key is written by a separate edit and apply.
        store.preferences.edit().putLong("INSTALL_TIMESTAMP", System.currentTimeMillis()).apply();

        // Initialise home location hash
        store.preferences.edit().putString("HASHED_LOCATION_HOME", store.generateUuid()).apply();

        // Initialise work location hash
        store.preferences.edit().putString("HASHED_LOCATION_WORK", store.generateUuid()).apply();

        // Initialise activity running hash
        store.preferences.edit().putString("HASHED_ACTIVITY_RUNNING", store.generateUuid()).apply();

        // Initialise activity cycling hash
        store.preferences.edit().putString("HASHED_ACTIVITY_CYCLING", store.generateUuid()).apply();

        // Initialise activity stationary hash
        store.preferences.edit().putString("HASHED_ACTIVITY_STATIONARY", store.generateUuid()).apply();

        // Initialise activity walking hash
        store.preferences.edit().putString("HASHED_ACTIVITY_ON_FOOT", store.generateUuid()).apply();

        // Initialise activity automotive hash
        store.preferences.edit().putString("HASHED_ACTIVITY_AUTOMOTIVE", store.generateUuid()).apply();

        // Success
        callback.onValue(null);

        // Register monitor updates on a background thread
        new Thread(new Runnable() {
            // Success is reported before this thread starts, so the caller never waits on monitor
            // registration, and nothing that happens on this thread reaches the callback.
            @Override
            public void run() {
                new MonitorRegistrar().registerUpdates(application, store);
            }
        }).start();
    }

    /**
     * Call back from {@link RegistrationCallback} if response was not successful
     * @param response - {@link ResponseRegistration}
     * @param callback - Callback triggered on frameworkInitialisationSuccess and frameworkInitialisationError
     */
    public final void onRegistrationError(@NonNull final Context application, @NonNull final PreferenceStore store, @NonNull final Response<ResponseRegistration> response,
                                     @NonNull final ValueCallback<FrameworkInitialisationError> callback) {
        StringHelper.startBuilder("registrationResponseError: ").append(response.code()).append(" ~ ").append(response.toString()).append(" ~ ").append(ValueUtils.getErrorBody(response)).toString();

        // The APIError tagged registration is recorded for every non-successful response, whether
        // or not it turns out to be the 418 case below.
        store.addTimedEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()),
        new Gson().toJson(new APIError("registration", response.code(), DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));

        final FrameworkInitialisationError error;

        // A 418 status gets a distinct TEAPOT error and a stored back-off value; every other
        // failure status maps to REGISTER_FAIL with no back-off.
        if (response.code() == 418) {
            // Random back-off expiry between 3 * 3600 and 6 * 3600
            final int expiry = new Random().nextInt(3 * 3600) + (3 * 3600);
            // nextInt(10800) yields 0 to 10799, so expiry falls between 10800 and 21599 inclusive.
            // For example, a draw of 500 gives 500 + 10800 = 11300, the value passed to
            // setTeapotExpiry.
            StringHelper.logValue("registrationResponseError: Teapot: expiry time: ", expiry);
            store.setTeapotExpiry(expiry);
            error = FrameworkInitialisationError.TEAPOT;
        } else {
            error = FrameworkInitialisationError.REGISTER_FAIL;
        }

        // Exactly one callback is made on this path, and always with a non-null error.
        callback.onValue(error);
    }

    /**
     * Call back from {@link RegistrationCallback} if response was successful
     * @param responseRegistration - {@link ResponseRegistration}
     * @param callback - Callback triggered on frameworkInitialisationSuccess and frameworkInitialisationError
     */
    public final void onRegistrationSuccess(@NonNull final Context application, @NonNull final PreferenceStore store, @NonNull final Response<ResponseRegistration> responseRegistration,
                                       @NonNull final FrameworkData baseFrameworkData, @NonNull final ValueCallback<FrameworkInitialisationError> callback) {
        StringHelper.startBuilder("registrationResponseSuccess: ").append(responseRegistration.code()).toString();

        final ResponseRegistration response = responseRegistration.body();

        StringHelper.startBuilder("responseRegistration: ").append(new Gson().toJson(response)).toString();

        // Set framework credentials
        baseFrameworkData.setFrameworkId(response.getFrameworkID());
        // The registration response supplies the framework id and password. Together with the
        // client id and secret already in the base data, they are what authenticate sends; no
        // token exists yet at this point.
        baseFrameworkData.setPassword(response.getFrameworkPassword());

        // Store framework credentials
        store.setFrameworkData(baseFrameworkData);

        // Reset teapot expiry if present
        store.setTeapotExpiry(0L);

        // User has just registered; auto authorise without checks
        authenticate(application, store, baseFrameworkData, callback);
    }

    //</editor-fold>

    //<editor-fold desc="Framework Requests">

    /**
     * Delete all user stored framework data on the server.
     * On success, local data is cleared and monitors are disabled.
     */
    public void deleteUserData(@NonNull final Context application, @NonNull final PreferenceStore store, @NonNull final OnDeleteUserDataListener listener) {
        // Check if framework data already exists
        final FrameworkData frameworkData = store.getFrameworkData();

        // Without stored data there are no credentials to send, so the listener is told at once,
        // on the caller's thread, and no request is made.
        if (frameworkData == null) {
            listener.onError(DeleteUserDataError.INITIALISE_NOT_CALLED, "Initialise not called");
            return;
        }

        // The request is identified by the stored authentication token, client id and framework
        // id; the token's validity is not checked before sending.
        Call<ResponseDelete> call = WebApiClient.getInstance(store).getService().deleteFramework(frameworkData.getAuthenticationToken(), frameworkData.getClientId(), frameworkData.getFrameworkId());

        call.enqueue(new Callback<ResponseDelete>() {
            @Override
            public void onResponse(@NonNull final Call<ResponseDelete> call, @NonNull final Response<ResponseDelete> response) {
                getTag();

                // Only a 2xx response clears local data. Any other status leaves preferences and
                // monitors untouched and reports NETWORK_ERROR.
                if (response.isSuccessful()) {
                    final ResponseDelete responseDelete = response.body();
                    StringHelper.startBuilder("responseDelete: ").append(new Gson().toJson(responseDelete)).toString();
                    // Clear preferences data
                    store.clearPreferences(application);
                    // Disable monitors
                    final LocationRegistrar locationRegistrar = new LocationRegistrar();
                    // Location updates are removed only when location permission is held and the
                    // static location pending intent field is non-null. The enabled flag is
                    // cleared right after the removal is requested, before its task completes.
                    if (new PermissionChecker().hasLocationPermission(application) && LocationRegistrar.locationPendingIntent != null) {
                        Task<Void> task = LocationServices.getFusedLocationProviderClient(application)
                                .removeLocationUpdates(locationRegistrar.getLocationPendingIntent(application));
                        MonitorRegistrar.setLocationMonitoringEnabled(false);
                        // The listeners run on the executor that the registration's listeners use,
                        // never on the caller's thread.
                        task.addOnSuccessListener(MonitorRegistrar.LISTENER_EXECUTOR, new UnregisterSuccessListener(locationRegistrar))
                                .addOnFailureListener(MonitorRegistrar.LISTENER_EXECUTOR, new UnregisterFailureListener(locationRegistrar));
                    }
                    final ActivityTransitionManager activityTransitionManager = new ActivityTransitionManager();
                    // Activity-transition removal depends only on the static pending intent field
                    // being non-null; no permission check is made here.
                    if (ActivityTransitionManager.pendingIntent != null) {
                        ActivityRecognition.getClient(application).removeActivityTransitionUpdates(activityTransitionManager.getPendingIntent(application))
                                .addOnSuccessListener(ActivityTransitionManager.LISTENER_EXECUTOR, new ActivityUnregisterSuccessListener(activityTransitionManager))
                                .addOnFailureListener(ActivityTransitionManager.LISTENER_EXECUTOR, new ActivityUnregisterFailureListener(activityTransitionManager));
                    }
                    final GeofenceManager geofenceManager = new GeofenceManager();
                    // Geofences are removed only when geofence permission is held and the static
                    // geofence pending intent is non-null.
                    if (new PermissionChecker().hasGeofencePermission(application) && GeofenceManager.geofencePendingIntent != null) {
                        geofenceManager.removeGeofences(application);
                    }

                    // The listener is told of success as soon as the removals have been requested.
                    // It does not wait for their tasks, whose results go only to the listeners on
                    // the executors.
                    listener.onSuccess();
                } else {
                    StringHelper.startBuilder("responseDelete response: ").append(response.code()).append(" ~ ").append(ValueUtils.getErrorBody(response)).toString();
                    // Any non-2xx status is reported as the same NETWORK_ERROR, and the actual
                    // code is kept only in the recorded APIError tagged delete.
                    listener.onError(DeleteUserDataError.NETWORK_ERROR, "Network error");
                    store.addTimedEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()),
                    new Gson().toJson(new APIError("delete", response.code(), DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
                }
            }

            @Override
            public void onFailure(@NonNull final Call<ResponseDelete> call, @NonNull final Throwable t) {
                getTag();
                final String failureMessage = "requestDelete: onFailure: " + t.getMessage();
                // On transport failure, 499 takes the place of an HTTP status in the recorded
                // APIError, the same convention as the setup calls.
                listener.onError(DeleteUserDataError.NETWORK_ERROR, "Network error");
                store.addTimedEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()),
                new Gson().toJson(new APIError("delete", 499, DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
            }
        });
    }

    /**
     * Request an export of the user's framework data
     */
    public void exportUserData(@NonNull final Context application, @NonNull final PreferenceStore store, @NonNull final OnExportUserDataListener listener) {
        final FrameworkData frameworkData = store.getFrameworkData();

        if (frameworkData == null) {
            listener.onError(ExportUserDataError.INITIALISE_NOT_CALLED, "Initialise not called");
            return;
        }

        // The same three stored identifiers as the delete request are sent. The response carries
        // an export id, not the exported data itself.
        Call<ResponseExport> call = WebApiClient.getInstance(store).getService().getFWExportDataId(frameworkData.getAuthenticationToken(), frameworkData.getClientId(), frameworkData.getFrameworkId());

        call.enqueue(new Callback<ResponseExport>() {
            @Override
            public void onResponse(@NonNull final Call<ResponseExport> call, @NonNull final Response<ResponseExport> response) {
                getTag();

                if (response.isSuccessful()) {
                    final ResponseExport responseExport = response.body();
                    StringHelper.startBuilder("requestExport: ").append(new Gson().toJson(responseExport)).toString();
                    // Only the export id from the response body reaches the listener.
                    listener.onSuccess(responseExport.getExportId());
                } else {
                    StringHelper.startBuilder("requestExport response: ").append(response.code()).append(" ~ ").append(ValueUtils.getErrorBody(response)).toString();
                    listener.onError(ExportUserDataError.NETWORK_ERROR, "Network error");
                    store.addTimedEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()),
                    new Gson().toJson(new APIError("export", response.code(), DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
                }
            }

            @Override
            public void onFailure(@NonNull final Call<ResponseExport> call, @NonNull final Throwable t) {
                getTag();
                final String failureMessage = "requestExport: onFailure: " + t.getMessage();
                // As with a non-2xx status, the listener gets NETWORK_ERROR, and 499 is recorded
                // in place of an HTTP code in the APIError tagged export.
                listener.onError(ExportUserDataError.NETWORK_ERROR, "Network error");
                store.addTimedEvent(application, DateUtils.getDayOfYear(System.currentTimeMillis()),
                new Gson().toJson(new APIError("export", 499, DateUtils.formatDate(System.currentTimeMillis()), 1), APIError.class));
            }
        });
    }
    //</editor-fold>

    public static String getTag() {
        return "c";
    }
}
