/*
 * The public entry point of the SDK. Every instance method starts a new background thread and
 * checks the registration and user-consent flags in the shared PreferenceStore. It then either
 * does the work or reports an error to the caller's listener, on that same thread. The static
 * with() takes the Application, loads the database native libraries and registers monitor updates
 * whether or not consent was given; warmUp() processes stored locations. Most calls need the
 * framework-registered flag, which isInitialised() also reads. Engageability is built by passing
 * the day's schedule, the activity, the geofence and the media opportunities to the native layer
 * and parsing the JSON it returns.
 */
package app.context.current;

import app.api.callback.ValueCallback;
import app.context.json.EventJsonBuilder;
import app.device.DateUtils;
import app.device.JsonUtils;
import app.device.PlayServicesChecker;
import app.journal.JournalCreator;
import app.journey.model.RawEvent;
import app.journey.model.GeofenceEvent;
import app.journey.store.EventRepository;
import app.location.journey.LocationProcessor;
import app.location.journey.MonitorRegistrar;
import app.fenvara.manager.FenvaRaHolder;
import app.monitor.activity.ValueUtils;
import app.network.FrameworkFacade;
import app.schedule.generator.ScheduleGenerator;
import app.storage.purge.PreferenceStore;
import app.text.StringHelper;

import android.app.Application;
import android.content.Context;
import android.util.Pair;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.api.connectivity.ConnectivityScheduleRetrievedError;
import com.norrilor.serendipity.api.connectivity.OnConnectivityScheduleRetrievedListener;
import com.norrilor.serendipity.api.consumption.ConsumptionEvent;
import com.norrilor.serendipity.api.consumption.ConsumptionEventNotifyError;
import com.norrilor.serendipity.api.consumption.OnConsumptionEventNotifyListener;
import com.norrilor.serendipity.api.contentpreference.ContentPreferenceGetError;
import com.norrilor.serendipity.api.contentpreference.ContentPreferenceSetError;
import com.norrilor.serendipity.api.contentpreference.OnContentPreferenceGetListener;
import com.norrilor.serendipity.api.contentpreference.OnContentPreferenceSetListener;
import com.norrilor.serendipity.api.context.OnCurrentContextRetrievedListener;
import com.norrilor.serendipity.api.demographic.DemographicData;
import com.norrilor.serendipity.api.demographic.DemographicDataGetError;
import com.norrilor.serendipity.api.demographic.DemographicDataSetError;
import com.norrilor.serendipity.api.demographic.OnDemographicDataGetListener;
import com.norrilor.serendipity.api.demographic.OnDemographicDataSetListener;
import com.norrilor.serendipity.api.engageability.Engageability;
import com.norrilor.serendipity.api.engageability.EngageabilityGetError;
import com.norrilor.serendipity.api.engageability.EngageabilityMediaFormat;
import com.norrilor.serendipity.api.engageability.OnEngageabilityRetrievedListener;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.api.initialise.InitialiseError;
import com.norrilor.serendipity.api.initialise.OnInitialiseListener;
import com.norrilor.serendipity.api.opportunities.FenvaRaError;
import com.norrilor.serendipity.api.opportunities.OnMediaOpportunitiesRetrievedListener;
import com.norrilor.serendipity.api.userdata.DeleteUserDataError;
import com.norrilor.serendipity.api.userdata.ExportUserDataError;
import com.norrilor.serendipity.api.userdata.OnDeleteUserDataListener;
import com.norrilor.serendipity.api.userdata.OnExportUserDataListener;
import com.norrilor.serendipity.internal.natives.NativeHelper;
import com.norrilor.serendipity.internal.servicelayer.enums.FrameworkInitialisationError;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

import net.sqlcipher.database.SQLiteDatabase;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no per-call state beyond its two fields, so several requests from one instance can run at
 * once on separate threads.
 */
public class SerendipityClient {
    /**
     * Its manager registers the framework and deletes or exports user data; the same instance
     * serves every call made on this client.
     */
    public final FrameworkFacade dispatcher;
    /**
     * Read from every background thread this client starts; which listener callback fires depends
     * on the flags it holds.
     */
    public final PreferenceStore preferences;

    /**
     * The given context goes straight into the store, and no flags are read here, so building a
     * client never fails for lack of registration or consent.
     */
    public SerendipityClient(@NonNull Context context) {
        this.preferences = new PreferenceStore(context);
        this.dispatcher = new FrameworkFacade();
    }

    /**
     * Method to check if framework initialised
     *
     * @param context Android context
     * @return boolean boolean of whether the SDK is initialised or not
     */
    public static boolean isInitialised(@NonNull Context context) {
        // Although the parameter is annotated @NonNull, a null context fails at once with a
        // RuntimeException rather than a later NullPointerException.
        if (context == null) {
            throw new RuntimeException("Serendipity isInitialised() context null");
        }

        // Only the registration flag is read; consent does not affect the result. A fresh store on
        // the application context is used, so no client instance is needed.
        return new PreferenceStore(context.getApplicationContext()).isFrameworkRegistered();
    }

    /**
     * Lets the SDK do some preparatory work on a background thread.
     *
     * @param context Android context
     */
    public static void warmUp(@NonNull final Context context) {
        // Returns at once; the location processing runs on its own thread and reports nothing
        // back, so callers cannot tell when it has finished.
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The thread keeps only the application context, not the caller's own context.
                Context appContext = context.getApplicationContext();
                PreferenceStore preferences = new PreferenceStore(appContext);
                LocationProcessor locationProcessor = new LocationProcessor(appContext, preferences);
                locationProcessor.processLocations();
            }
        }).start();
    }

    /**
     * Must be called with the Application; registers the monitor updates on a background thread.
     *
     * @param context the Application
     */
    public static void with(@NonNull Context context) {
        if (context == null) {
            throw new RuntimeException("Serendipity with() context null");
        }

        // Any other Context, such as an Activity, is rejected with a RuntimeException; the builder
        // on the next line only produces a string that is then dropped.
        if (!(context instanceof Application)) {
            StringHelper.startBuilder("with: NOT instanceof Application: Throw exception for class: ")
                    .append(context.getClass().getSimpleName()).toString();
            throw new RuntimeException("Serendipity.with() must be called from class extending MultiDexApplication");
        }
        // The SQLCipher native libraries are loaded on the calling thread, so they are in place
        // before the background thread below starts.
        SQLiteDatabase.loadLibs(context);
        // use the application context
        final Context appContext = context;

        new Thread(new Runnable() {
            @Override
            public void run() {
                // regardless of Client registration, user consent, context-monitor updates should be registered
                PreferenceStore preferences = new PreferenceStore(appContext);
                // Uses registerUpdates, whereas the request methods call refreshUpdates only after
                // their flag checks have passed.
                MonitorRegistrar monitorRegistrar = new MonitorRegistrar();
                monitorRegistrar.registerUpdates(appContext, preferences);
            }
        }).start();
    }

    /**
     * Client method to retrieve a ConnectivitySchedule.
     *
     * @param context  Android context
     * @param listener callback for ConnectivitySchedule
     */
    public void getConnectivitySchedule(@NonNull final Context context, @NonNull final OnConnectivityScheduleRetrievedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Both flags must be set. When both are missing, the consent error wins because
                // consent is tested first. For example, registered=false and consent=false gives
                // USER_DID_NOT_CONSENT, while registered=false and consent=true gives
                // INITIALISE_NOT_CALLED.
                if (preferences.isFrameworkRegistered() && preferences.isUserConsentGranted()) {
                    ScheduleGenerator scheduleGenerator = new ScheduleGenerator();

                    // The current time is read once and passed in, so the schedule is built
                    // relative to this moment. The connectivity journals are fetched before the
                    // schedule is created, and parseConnectivitySchedule receives the listener so
                    // it can report the outcome itself.
                    long now = System.currentTimeMillis();
                    scheduleGenerator.parseConnectivitySchedule(listener, scheduleGenerator.createConnectivitySchedule(context,
                            preferences,
                            new JournalCreator().getConnectivityJournals(context, preferences),
                            now));
                } else {
                    if (!preferences.isUserConsentGranted()) {
                        listener.onError(ConnectivityScheduleRetrievedError.USER_DID_NOT_CONSENT, "User did not consent");
                    } else {
                        listener.onError(ConnectivityScheduleRetrievedError.INITIALISE_NOT_CALLED, "Initialise not called");
                    }
                }
            }
        }).start();
    }


    /**
     * Stores a consumption event reported by the Client.
     */
    public void notifyConsumptionEvent(@NonNull final Context context, @NonNull final ConsumptionEvent consumptionEvent, @NonNull final OnConsumptionEventNotifyListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The flags are tested in the other order from the other methods, but the error
                // chosen on failure follows the same consent-first rule below.
                if (preferences.isUserConsentGranted() && preferences.isFrameworkRegistered()) {
                    // Monitor updates are refreshed before the event is stored. onSuccess fires as
                    // soon as storeConsumptionEvent returns, and no result from the store is
                    // checked.
                    new MonitorRegistrar().refreshUpdates(context, preferences);

                    EventRepository.storeConsumptionEvent(context, consumptionEvent);

                    listener.onSuccess();
                } else {
                    if (!preferences.isUserConsentGranted()) {
                        listener.onError(ConsumptionEventNotifyError.USER_DID_NOT_CONSENT, "User did not consent");
                    } else {
                        listener.onError(ConsumptionEventNotifyError.INITIALISE_NOT_CALLED, "Initialise not called");
                    }
                }
            }
        }).start();

    }

    /**
     * Gathers the inputs for today, asks the native layer for a personal context and turns its
     * JSON into an Engageability. A bad native reply still ends in onSuccess, carrying placeholder
     * values.
     */
    public void getEngageability(@NonNull final Context context, @NonNull final OnEngageabilityRetrievedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (preferences.isFrameworkRegistered() && preferences.isUserConsentGranted()) {
                    // The single timestamp fixes both the day window and the activity-event
                    // lookup, so all inputs refer to the same moment.
                    long now = System.currentTimeMillis();


                    MonitorRegistrar monitorRegistrar = new MonitorRegistrar();
                    // Monitor updates are refreshed only after both flags have passed and before
                    // any data is read.
                    monitorRegistrar.refreshUpdates(context, preferences);


                    // Start and end of the day that contains now. The same pair bounds both the
                    // schedule and the media opportunities, so the native call sees one window.
                    Pair<Long, Long> startAndEndTime = DateUtils.getStartAndEndOfDay(now);

                    ScheduleGenerator scheduleGenerator = new ScheduleGenerator();
                    final String schedule = scheduleGenerator.getScheduleForRange(context,
                            preferences,
                            startAndEndTime.first,
                            startAndEndTime.second);

                    // May be null; the subtype is then replaced by the string "unknown" when it is
                    // logged and passed to the native call.
                    RawEvent activityEvent = EventRepository.getActivityEvent(context, now);

                    // the geofence event, if any, is sent as a list of one
                    GeofenceEvent geofenceEvent = EventRepository.getGeofenceEvent(context);

                    // When there is no geofence event, an empty list is still serialised, so the
                    // native call always receives a JSON string for this input.
                    List<GeofenceEvent> locationConsumptionInput = new ArrayList<>(1);

                    if (geofenceEvent != null) {
                        locationConsumptionInput.add(geofenceEvent);
                    }

                    EventJsonBuilder eventJsonBuilder = new EventJsonBuilder();
                    String locationConsumptionJson = eventJsonBuilder.toJsonString(preferences, locationConsumptionInput);


                    FenvaRaHolder fenvaRaHolder = new FenvaRaHolder();
                    // A new holder is created per call, and its manager builds the opportunities
                    // JSON for the same day range as the schedule.
                    final String jsonMediaOpportunitiesString = fenvaRaHolder.manager.getMediaOpportunitiesJson(context,
                            preferences,
                            startAndEndTime.first,
                            startAndEndTime.second);

                    // log messages are built but not written anywhere
                    String scheduleLog = "getClientEngageability: schedule: " + schedule;
                    new StringBuilder().append("getClientEngageability: activityEvent: ")
                            .append(activityEvent != null ? activityEvent.subtype : "unknown").toString();
                    String locationLog = "getClientEngageability: locationConsumptionInput: " + locationConsumptionJson;
                    String mediaOpportunitiesLog = "getClientEngageability: jsonMediaOpportunitiesString: " + jsonMediaOpportunitiesString;
                    // The native layer receives five strings in this order: activity subtype,
                    // geofence JSON, schedule, media opportunities JSON and the stored
                    // configuration JSON. It returns the personal context as a JSON string.
                    final String personalContext = NativeHelper.getInstance().getPersonalContext(activityEvent != null ? activityEvent.subtype : "unknown",
                            locationConsumptionJson,
                            schedule,
                            jsonMediaOpportunitiesString,
                            preferences.getConfigJson());


                    // A reply rejected by validateNativeResponse yields a placeholder with level
                    // -1, time to next opportunity -1, best time -1 and AUDIO as the only format.
                    // The listener therefore gets onSuccess, not an error.
                    if (!NativeHelper.validateNativeResponse(personalContext)) {
                        List<EngageabilityMediaFormat> engageabilityMediaFormat = new ArrayList<>();
                        engageabilityMediaFormat.add(EngageabilityMediaFormat.AUDIO);

                        listener.onSuccess(new Engageability(
                                -1,
                                engageabilityMediaFormat,
                                -1,
                                -1));
                        return;
                    }

                    // Filled while the reply is parsed; the catch branch below adds to this same
                    // list.
                    List<EngageabilityMediaFormat> engageabilityMediaFormat = new ArrayList<>();
                    Engageability engageability;
                    try {
                        JSONObject mediaContextJsonObject = new JSONObject(personalContext);

                        // Only entries equal to the name AUDIO are kept, and any other string is
                        // skipped, so the list can end up empty. For example, ["AUDIO","VIDEO"]
                        // gives [AUDIO], and ["VIDEO"] gives [].
                        JSONArray mediaMediaFormats = mediaContextJsonObject.getJSONArray("engageability_media_format");
                        for (int i = 0; i < mediaMediaFormats.length(); i++) {
                            if (EngageabilityMediaFormat.AUDIO.name().equals(mediaMediaFormats.getString(i))) {
                                engageabilityMediaFormat.add(EngageabilityMediaFormat.AUDIO);
                            }
                        }

                        // A missing or non-integer key throws JSONException, and the placeholder
                        // built below is used instead.
                        int engageabilityLevel = mediaContextJsonObject.getInt("engageability_level");
                        int timeToNextFenvaRa = mediaContextJsonObject.getInt("time_to_next_media_opp");
                        int bestEngageability = mediaContextJsonObject.getInt("best_time_engageability");
                        engageability = new Engageability(
                                engageabilityLevel,
                                engageabilityMediaFormat,
                                timeToNextFenvaRa,
                                bestEngageability);

                    } catch (JSONException e) {
                        // Uses the same placeholder values as the rejected-reply branch, with
                        // AUDIO appended to whatever the list already holds.
                        engageabilityMediaFormat.add(EngageabilityMediaFormat.AUDIO);
                        engageability = new Engageability(
                                -1,
                                engageabilityMediaFormat,
                                -1,
                                -1);
                    }
                    listener.onSuccess(engageability);
                } else {
                    if (!preferences.isUserConsentGranted()) {
                        listener.onError(EngageabilityGetError.USER_DID_NOT_CONSENT, "User did not consent");
                    } else {
                        listener.onError(EngageabilityGetError.INITIALISE_NOT_CALLED, "Initialise not called");
                    }
                }
            }
        }).start();
    }

    /**
     * Initialises the framework with the Client's configuration.
     *
     * @param context             Client context.
     * @param clientConfiguration Client configuration
     * @param initialiseListener  Listener interface for initialisation errors.
     */
    public void initialise(@NonNull final Context context, @NonNull final ClientConfiguration clientConfiguration, @NonNull final OnInitialiseListener initialiseListener) {
        // Validates the configuration and checks the stored API-limit expiry, consent and Play
        // Services before asking the framework manager to register. The outcome reaches the
        // listener through a ValueCallback.
        new Thread(new Runnable() {
            @Override
            public void run() {

                // Validation order decides which message is reported: a null configuration first,
                // then a blank client id, then a blank secret.
                if (clientConfiguration == null) {
                    initialiseListener.onError(InitialiseError.MALFORMED_REQUEST, "ClientConfiguration null");
                } else if (!ValueUtils.isNotBlank(clientConfiguration.getClientId())) {
                    initialiseListener.onError(InitialiseError.MALFORMED_REQUEST, "ClientConfiguration invalid client id");
                } else if (!ValueUtils.isNotBlank(clientConfiguration.getClientSecret())) {
                    initialiseListener.onError(InitialiseError.MALFORMED_REQUEST, "ClientConfiguration invalid secret");
                } else if (initialiseListener != null) {
                    // When no expiry has been stored, the default 0 makes now < expiry false, so
                    // the limit is not in force. For example, an expiry stored as now+60000 gives
                    // API_LIMIT_REACHED for the next minute without the framework being contacted.
                    long expiryMilliTime = preferences.sharedPreferences.getLong("TEAPOT_EXPIRY", 0L);
                    String expiryLog = "getTeapotExpiry: expiryMilliTime: " + expiryMilliTime;
                    long now = System.currentTimeMillis();
                    String teapotExpiryLog = "areWeATeapot: expiryMilliTime: " + expiryMilliTime;
                    String teapotNowLog = "areWeATeapot: now: " + now;
                    new StringBuilder().append("areWeATeapot: ").append(now < expiryMilliTime).toString();
                    // the API limit is in force until the stored expiry time
                    boolean areWeATeapot = now < expiryMilliTime;
                    boolean isUserConsentGranted = preferences.isUserConsentGranted();
                    boolean areGooglePlayServicesNewEnough = PlayServicesChecker.isPlayServicesAvailable(context);

                    // All three conditions must hold before the framework is contacted. Otherwise
                    // the first one that fails, in the order limit, consent, Play Services,
                    // selects the error.
                    if (!areWeATeapot && isUserConsentGranted && areGooglePlayServicesNewEnough) {
                        // The result comes back through the callback, and this thread does not
                        // wait for it after handing over the request.
                        dispatcher.manager.initialise(context, preferences, clientConfiguration, new ValueCallback<FrameworkInitialisationError>() {
                            @Override
                            public void onValue(FrameworkInitialisationError frameworkInitialisationError) {
                                // null is success
                                if (frameworkInitialisationError == null) {
                                    initialiseListener.onSuccess();
                                    return;
                                }
                                // ordinal 4 is the missing connection, ordinal 6 the API limit
                                switch (frameworkInitialisationError.ordinal()) {
                                    case 4:
                                        initialiseListener.onError(InitialiseError.NO_INTERNET, "No connection");
                                        break;
                                    case 6:
                                        initialiseListener.onError(InitialiseError.API_LIMIT_REACHED, "API limit reached");
                                        break;
                                    // Every error value other than the two ordinals handled above
                                    // is reported as REGISTER_FAILED.
                                    default:
                                        initialiseListener.onError(InitialiseError.REGISTER_FAILED, "Registration failed");
                                        break;
                                }
                            }
                        });
                    } else {
                        if (areWeATeapot) {
                            initialiseListener.onError(InitialiseError.API_LIMIT_REACHED, "API limited reached");
                        } else if (!isUserConsentGranted) {
                            initialiseListener.onError(InitialiseError.USER_DID_NOT_CONSENT, "User did not consent");
                        } else {
                            initialiseListener.onError(InitialiseError.GOOGLE_PLAY_SERVICES_UPDATE, "Google Play Service update required");
                        }
                    }

                } else {
                    // With a null listener the task ends silently, since there is nowhere to
                    // report to.
                    return;
                }
            }
        }).start();
    }

    /**
     * Obtain a list (may be empty) of Media Opportunities.
     *
     * @param context  Application context
     * @param listener on listener for success or errors
     */
    public void getMediaOpportunities(@NonNull final Context context, @NonNull final OnMediaOpportunitiesRetrievedListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (preferences.isFrameworkRegistered() && preferences.isUserConsentGranted()) {
                    FenvaRaHolder fenvaRaHolder = new FenvaRaHolder();
                    // Monitor updates are refreshed before the opportunities are read. The
                    // manager's result goes to onSuccess as it is returned, with no further check
                    // here.
                    new MonitorRegistrar().refreshUpdates(context, preferences);
                    listener.onSuccess(fenvaRaHolder.manager.getMediaOpportunities(context, preferences));
                } else {
                    if (!preferences.isUserConsentGranted()) {
                        listener.onError(FenvaRaError.USER_DID_NOT_CONSENT, "User did not consent");
                    } else {
                        listener.onError(FenvaRaError.INITIALISE_NOT_CALLED, "Initialise not called");
                    }
                }
            }
        }).start();
    }

    /**
     * Delete all user data.
     *
     * @param context  Client application context.
     * @param listener Listener interface.
     */
    public void deleteUserData(@NonNull final Context context, @NonNull final OnDeleteUserDataListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                // A null listener ends the task without doing the deletion.
                if (listener == null) {
                    return;
                } else if (preferences.isFrameworkRegistered()) {
                    // Needs only the registration flag, not consent, so deletion runs even when
                    // consent is not granted. The manager reports success or failure to the
                    // listener itself.
                    dispatcher.manager.deleteUserData(context, preferences, listener);
                } else {
                    listener.onError(DeleteUserDataError.INITIALISE_NOT_CALLED, "Initialise not called");
                }
            }
        }).start();
    }

    /**
     * Exports the user data.
     *
     * @param context  Client application context.
     * @param listener Listener interface.
     */
    public void exportUserData(@NonNull final Context context, @NonNull final OnExportUserDataListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                } else if (preferences.isFrameworkRegistered()) {
                    // Like deletion, export needs only registration, and the manager reports
                    // through the listener directly.
                    dispatcher.manager.exportUserData(context, preferences, listener);
                } else {
                    listener.onError(ExportUserDataError.INITIALISE_NOT_CALLED, "Initialise not called");
                }
            }
        }).start();
    }

    /**
     * Client to retrieve content preferences for user.
     *
     * @param listener listener for content preferences.
     */
    public void getContentPreferences(@NonNull final OnContentPreferenceGetListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                } else if (preferences.isFrameworkRegistered() && preferences.isUserConsentGranted()) {
                    // Returns whatever the store holds; nothing here checks whether preferences
                    // were ever set.
                    listener.onSuccess(preferences.getContentPreferences());
                } else {
                    if (!preferences.isUserConsentGranted()) {
                        listener.onError(ContentPreferenceGetError.USER_DID_NOT_CONSENT, "User did not consent");
                    } else {
                        listener.onError(ContentPreferenceGetError.INITIALISE_NOT_CALLED, "Initialise not called");
                    }
                }
            }
        }).start();
    }

    /***
     * Retrieve the current context of the user.
     *
     * @param listener interface to provide success or errors.
     */
    public void getCurrentContext(@NonNull final OnCurrentContextRetrievedListener listener) {
        // The task receives this client and the listener. No flags are checked here before the
        // thread starts.
        new Thread(new CurrentContextTask(this, listener)).start();
    }

    /**
     * Set the demographic data against the device.
     *
     * @param demographicData demographic data to be set
     * @param listener        Listener to handle success or errors
     */
    public void setDemographicData(@NonNull final DemographicData demographicData, @NonNull final OnDemographicDataSetListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                } else if (demographicData == null) {
                    listener.onError(DemographicDataSetError.MALFORMED_REQUEST, "DemographicData null");
                } else if (demographicData.getGender() == null) {
                    listener.onError(DemographicDataSetError.MALFORMED_REQUEST, "DemographicData Gender null");
                } else if (demographicData.getLSI() == null) {
                    listener.onError(DemographicDataSetError.MALFORMED_REQUEST, "DemographicData LSI null");
                } else if (demographicData.getSEI() == null) {
                    listener.onError(DemographicDataSetError.MALFORMED_REQUEST, "DemographicData SEI null");
                } else if (preferences.isFrameworkRegistered() && preferences.isUserConsentGranted()) {
                    // Stored as Gson JSON under DEMO_PROFILE, replacing any earlier profile.
                    // apply() writes asynchronously, so onSuccess can fire before the value
                    // reaches disk.
                    preferences.sharedPreferences.edit().putString("DEMO_PROFILE", new Gson().toJson(demographicData)).apply();
                    listener.onSuccess();
                } else {
                    if (!preferences.isUserConsentGranted()) {
                        listener.onError(DemographicDataSetError.USER_DID_NOT_CONSENT, "User did not consent");
                    } else {
                        listener.onError(DemographicDataSetError.INITIALISE_NOT_CALLED, "Initialise not called");
                    }
                }
            }
        }).start();
    }

    /**
     * Get the previously set demographic data for user.
     *
     * @param listener interface to provide success or errors.
     */
    public void getDemographicData(@NonNull final OnDemographicDataGetListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                } else if (preferences.isFrameworkRegistered() && preferences.isUserConsentGranted()) {
                    listener.onSuccess(preferences.getDemographicData(false));
                } else {
                    if (!preferences.isUserConsentGranted()) {
                        listener.onError(DemographicDataGetError.USER_DID_NOT_CONSENT, "User did not consent");
                    } else {
                        listener.onError(DemographicDataGetError.INITIALISE_NOT_CALLED, "Initialise not called");
                    }
                }
            }
        }).start();
    }

    /**
     * Store user content preferences. Will replace content already stored.
     *
     * @param contentPreferences content preferences
     * @param listener           Listener interface to detect if the ContentPreferences have been set.
     */
    public void setContentPreferences(@NonNull final JSONArray contentPreferences, @NonNull final OnContentPreferenceSetListener listener) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                if (listener == null) {
                    return;
                } else if (JsonUtils.isNonEmptyArray(contentPreferences)) {
                    if (preferences.isFrameworkRegistered() && preferences.isUserConsentGranted()) {
                        // The array's JSON text replaces the previous value under
                        // CONTENT_PREFERENCES, written asynchronously by apply() as with the
                        // demographic profile.
                        preferences.sharedPreferences.edit().putString("CONTENT_PREFERENCES", contentPreferences.toString()).apply();
                        listener.onSuccess();
                    } else {
                        if (!preferences.isUserConsentGranted()) {
                            listener.onError(ContentPreferenceSetError.USER_DID_NOT_CONSENT, "User did not consent");
                        } else {
                            listener.onError(ContentPreferenceSetError.INITIALISE_NOT_CALLED, "Initialise not called");
                        }
                    }
                } else {
                    listener.onError(ContentPreferenceSetError.MALFORMED_REQUEST, "ContentPreferences malformed");
                }
            }
        }).start();
    }
}
