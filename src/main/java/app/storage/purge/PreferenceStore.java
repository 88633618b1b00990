/*
 * Keeps app settings in one private SharedPreferences file: the server config, expiry deadlines,
 * remembered coordinates, and registration and consent flags. Record reads and writes are
 * forwarded to a static logger, so callers use one object for both kinds of storage. Every setter
 * writes through Editor.apply, so a getter on the same instance sees the new value at once while
 * the disk write finishes later. Getters return fixed fallbacks, or null, when a key is absent.
 * The expiry checks compare the clock against deadlines written by the matching setters, so those
 * setters must run first for the checks to mean anything.
 */
package app.storage.purge;

import app.monitor.activity.ValueUtils;
import app.analytics.model.ContainerAnalytics;
import app.analytics.model.ContainerAnalyticsCount;
import app.fenvara.container.FenvaRaContainer;
import app.consumption.storage.AnalyticsLogger;
import app.journey.model.DetailedEvent;
import app.journey.model.Event;
import app.journey.model.Journey;
import app.journey.model.JourneyEvent;
import app.journey.model.RawEvent;
import app.journey.model.Slate;
import app.journey.model.VisitedLocation;
import app.device.DateUtils;

import android.content.Context;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrilor.serendipity.api.demographic.DemographicData;
import com.norrilor.serendipity.api.demographic.Gender;
import com.norrilor.serendipity.api.demographic.LSI;
import com.norrilor.serendipity.api.demographic.SEI;
import com.norrilor.serendipity.internal.consumption.model.ContainerConsumptionEvent;
import com.norrilor.serendipity.internal.lifecycle.opportunities.model.FenvaRa;
import com.norrilor.serendipity.internal.modules.location.model.ContainerLocation;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerPOI;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.AnalyticsModel;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.ConsumptionStats;
import com.norrilor.serendipity.internal.servicelayer.serialisable.bimble.RetrofitBimble;
import com.norrilor.serendipity.internal.servicelayer.serialisable.config.JourneyConfig;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;
import com.norrilor.serendipity.internal.servicelayer.serialisable.media.RetrofitFenvaRa;
import com.norrilor.serendipity.internal.servicelayer.serialisable.schedule.RetrofitSchedule;
import com.norrilor.serendipity.internal.servicelayer.serialisable.slate.RetrofitSlate;
import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Key-value settings live in the preferences file PREFERENCE_NAME, and every record-level
 * operation is passed straight to AnalyticsLogger. Expiry values are stored as absolute epoch
 * milliseconds, and coordinates as decimal strings.
 */
public class PreferenceStore {

    /**
     * File name passed to getSharedPreferences both in the constructor and in clearPreferences, so
     * both reach the same key space.
     */
    private static final String PREFERENCE_NAME = "norrilor_shared_preferences";

    /**
     * Fixed build label that setConfig tests with String.matches, which compares the whole string
     * as a regular expression.
     */
    private static final String BUILD_TYPE = "obfuscationBuild";

    /**
     * Keys for deadlines and coordinates; each coordinate is split into separate latitude and
     * longitude string keys.
     */
    private static final String KEY_LOCK_DOWN_EXPIRY = "LOCK_DOWN_EXPIRY";
    private static final String KEY_POI_LAST_UPDATE_LAT = "POI_LAST_UPDATE_LAT";
    private static final String KEY_POI_LAST_UPDATE_LNG = "POI_LAST_UPDATE_LNG";
    private static final String KEY_TOKEN_EXPIRY = "TOKEN_EXPIRY";
    private static final String KEY_TEAPOT_EXPIRY = "TEAPOT_EXPIRY";
    private static final String KEY_CONFIG = "CONFIG";
    private static final String KEY_LAST_ACTIVITY_RECOGNITION = "LAST_ACTIVITY_RECOGNITION";
    private static final String KEY_CONFIG_REVISION = "CONFIG_REVISION";
    private static final String KEY_CONFIG_VERSION = "CONFIG_VERSION";
    private static final String KEY_INSTALL_TIMESTAMP = "INSTALL_TIMESTAMP";
    private static final String KEY_IS_FRAMEWORK_REGISTERED = "IS_FRAMEWORK_REGISTERED";
    private static final String KEY_IS_USER_CONSENT_GRANTED = "IS_USER_CONSENT_GRANTED";
    private static final String KEY_FRAMEWORK_DATA = "FRAMEWORK_DATA";
    private static final String KEY_DEMO_PROFILE = "DEMO_PROFILE";
    private static final String KEY_CONTENT_PREFERENCES = "CONTENT_PREFERENCES";
    private static final String KEY_CONFIG_TIMESTAMP = "CONFIG_TIMESTAMP";
    private static final String KEY_WEEKLY_SCHEDULE_DAYS = "WEEKLY_SCHEDULE_DAYS";

    private static final String KEY_LOCATION_ENTER_LAT = "LOCATION_ENTER_LAT";
    private static final String KEY_LOCATION_ENTER_LNG = "LOCATION_ENTER_LNG";
    private static final String KEY_LOCATION_PREVIOUS_LAT = "LOCATION_PREVIOUS_LAT";
    private static final String KEY_LOCATION_PREVIOUS_LNG = "LOCATION_PREVIOUS_LNG";
    private static final String KEY_LOCATION_HOME = "LOCATION_HOME";
    private static final String KEY_LOCATION_WORK = "LOCATION_WORK";

    private static final String KEY_GEOFENCE_LAST_UPDATE_LAT = "GEOFENCE_LAST_UPDATE_LAT";
    private static final String KEY_GEOFENCE_LAST_UPDATE_LNG = "GEOFENCE_LAST_UPDATE_LNG";

    private static final String KEY_LOCATION_ENTER_TIMESTAMP = "LOCATION_ENTER_TIMESTAMP";
    private static final String KEY_LOCATION_PREVIOUS_TIMESTAMP = "LOCATION_PREVIOUS_TIMESTAMP";

    private static final String KEY_LIFE_CYCLE_TIMESTAMP = "LIFE_CYCLE_TIMESTAMP";
    private static final String KEY_NETWORK_TIMEOUT = "NETWORK_TIMEOUT";

    /**
     * Six hours counted in seconds (21,600); isInLockDown reads it as the fallback when no
     * lock-down expiry has been stored.
     */
    private static final long DEFAULT_DURATION = TimeUnit.HOURS.toSeconds(6);

    // One preferences file, reached under the three names its callers use.
    public final SharedPreferences preferences, sharedPreferences, userPreferences;

    /**
     * Built from the application context, so the store does not hold on to the caller's context;
     * all three public fields point to one instance.
     */
    public PreferenceStore(@NonNull Context context) { preferences = sharedPreferences = userPreferences = context.getApplicationContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE); }

    /**
     * Caches the server config and values taken from it. A null config stores an empty string,
     * which getResponseConfig later reads as null while the version, revision and timestamp keys
     * keep their old values.
     */
    public void setConfig(@Nullable ResponseConfig config) {
        if (config == null) {
            preferences.edit().putString(KEY_CONFIG, "").apply();
        } else {
            // The build overrides are applied to the config object before it is serialised, so the
            // stored JSON carries the adjusted sampling and journey limits.
            if (BUILD_TYPE.matches("simulationBuild") || BUILD_TYPE.matches("obfuscationSimulationBuild")) {
                config.getAnonSamplingConfig().setDecimationFactor(1);
                config.getJourneyConfig().setMax_number_journeys(100);
            } else if(BUILD_TYPE.matches("internalBuild")) {
                config.getAnonSamplingConfig().setDecimationFactor(1);
            }
            // Version, revision and schedule length go into their own int keys, so their getters
            // don't need to parse the whole config JSON.
            int version = config.getBasicConfig().getVersion();
            preferences.edit()
                    .putInt(KEY_CONFIG_VERSION, version)
                    .apply();
            int revision = config.getBasicConfig().getRevision();
            preferences.edit()
                    .putInt(KEY_CONFIG_REVISION, revision)
                    .apply();
            int bootstrapScheduleDuration = config.getNativeConfig().getBootstrapScheduleDuration();
            preferences.edit()
                    .putInt(KEY_WEEKLY_SCHEDULE_DAYS, bootstrapScheduleDuration)
                    .apply();
            JourneyConfig journeyConfig = config.getJourneyConfig();
            // Stamps the device's current timezone into the journey config, changing the caller's
            // object; the stored JSON keeps the timezone in force when setConfig ran.
            journeyConfig.setTimezone_string(DateUtils.timezoneFormat.format(new Date(System.currentTimeMillis())));

            // Each step is a separate apply, so the JSON and the timestamp below are written after
            // the scalar keys, in call order.
            preferences.edit()
                    .putString(KEY_CONFIG, new Gson().toJson(config))
                    .apply();

            preferences.edit()
                    .putLong(KEY_CONFIG_TIMESTAMP, System.currentTimeMillis())
                    .apply();
        }
    }

    /**
     * The answer is true only while the current time is still below the stored deadline; as soon
     * as now equals or passes it, lock-down is over.
     */
    public boolean isInLockDown() {
        long expiryMilliTime = preferences.getLong(KEY_LOCK_DOWN_EXPIRY, DEFAULT_DURATION);
        String expiryMessage = "getLockDownExpiry: expiryMilliTime: " + expiryMilliTime;

        long now = System.currentTimeMillis();
        String lockDownExpiryMessage = "areWeInLockDown: expiryMilliTime: " + expiryMilliTime;
        String nowMessage = "areWeInLockDown: now: " + now;
        String resultMessage = "areWeInLockDown: " + (now < expiryMilliTime);
        // The message strings built above are not used for the result; only this comparison
        // decides it.
        return now < expiryMilliTime;
    }

    /**
     * Gson returns null for the empty string that setConfig(null) stores, and also when nothing
     * has been stored, so callers must handle a null config.
     */
    public ResponseConfig getResponseConfig() {
        return new Gson().fromJson(preferences.getString(KEY_CONFIG, ""), new TypeToken<ResponseConfig>() {
        }.getType());
    }

    /**
     * Drops the four hyphens from a random UUID, leaving 32 hex characters.
     */
    public final String generateUuid() {
        return UUID.randomUUID().toString().replaceAll("-", "");
    }

    /**
     * Returns the raw JSON, or an empty string if no config has been saved or a null config was
     * saved.
     */
    public String getConfigJson() {
        return preferences.getString(KEY_CONFIG, "");
    }

    /**
     * Defaults to 1 before any config is saved; getConfigVersion below uses the same default.
     */
    public int getConfigRevision() {
        return preferences.getInt(KEY_CONFIG_REVISION, 1);
    }

    public int getConfigVersion() {
        return preferences.getInt(KEY_CONFIG_VERSION, 1);
    }

    /**
     * Never returns null: a missing, blank or unparseable value gives an empty JSONArray.
     */
    public JSONArray getContentPreferences() {
        String contentPreferencesRaw = preferences.getString(KEY_CONTENT_PREFERENCES, null);

        if (ValueUtils.isNotBlank(contentPreferencesRaw)) {
            try {
                return new JSONArray(contentPreferencesRaw);
            } catch (JSONException ignored) {
            }
        }

        // Reached both when no value is stored and when the JSONException above is swallowed.
        return new JSONArray();
    }

    /**
     * Defaults to 28 until setConfig stores the bootstrap schedule duration.
     */
    public int getWeeklyScheduleDays() {
        return preferences.getInt(KEY_WEEKLY_SCHEDULE_DAYS, 28);
    }

    /**
     * Passes the stored string straight to Gson; a missing key (null) or the empty string written
     * by setFrameworkData(null) both yield null.
     */
    public FrameworkData getFrameworkData() {
        return new Gson().fromJson(preferences.getString(KEY_FRAMEWORK_DATA, null), FrameworkData.class);
    }

    /**
     * Home and work locations are stored as one JSON object each, unlike enter and previous
     * locations, which use two decimal-string keys.
     */
    public LatLng getHomeLocation() {
        String homeLocationRaw = preferences.getString(KEY_LOCATION_HOME, null);

        if (ValueUtils.isNotBlank(homeLocationRaw)) {
            return new Gson().fromJson(homeLocationRaw, LatLng.class);
        }

        return null;
    }

    /**
     * Returns 0 when no install time has been recorded, and getLifeCycleTimestamp inherits that
     * fallback.
     */
    public long getInstallTimestamp() {
        return preferences.getLong(KEY_INSTALL_TIMESTAMP, 0);
    }

    /**
     * Defaults to 3 when no activity-recognition result has been stored.
     */
    public int getLastActivityRecognition() {
        return preferences.getInt(KEY_LAST_ACTIVITY_RECOGNITION, 3);
    }

    /**
     * Latitude and longitude go into one editor and one apply, so they are committed together.
     */
    public void setGeofenceLastUpdate(@NonNull LatLng latLng) {
        preferences.edit()
                .putString(KEY_GEOFENCE_LAST_UPDATE_LAT, String.valueOf(latLng.latitude))
                .putString(KEY_GEOFENCE_LAST_UPDATE_LNG, String.valueOf(latLng.longitude))
                .apply();
    }

    /**
     * Falls back to the install timestamp, so an unset lifecycle time reads as install time, or 0
     * if that is unset too.
     */
    public long getLifeCycleTimestamp() {
        return preferences.getLong(KEY_LIFE_CYCLE_TIMESTAMP, getInstallTimestamp());
    }

    /**
     * Both halves must be non-blank; if only one was stored, the result is null rather than a
     * half-filled point.
     */
    public LatLng getEnterLocation() {
        String latRaw = preferences.getString(KEY_LOCATION_ENTER_LAT, null);
        String lngRaw = preferences.getString(KEY_LOCATION_ENTER_LNG, null);

        // Double.parseDouble reads back what String.valueOf wrote, for example "51.5" becomes
        // 51.5.
        if (ValueUtils.isNotBlank(latRaw) && ValueUtils.isNotBlank(lngRaw)) {
            return new LatLng(Double.parseDouble(latRaw), Double.parseDouble(lngRaw));
        }

        return null;
    }

    /**
     * The timestamp is saved with the coordinates in the same apply, so the three keys change
     * together.
     */
    public void setPreviousLocation(@NonNull LatLng latLng, long timestamp) {
        preferences.edit()
                .putString(KEY_LOCATION_PREVIOUS_LAT, String.valueOf(latLng.latitude))
                .putString(KEY_LOCATION_PREVIOUS_LNG, String.valueOf(latLng.longitude))
                .putLong(KEY_LOCATION_PREVIOUS_TIMESTAMP, timestamp)
                .apply();
    }

    /**
     * Defaults to 15 when no network timeout has been stored.
     */
    public int getNetworkTimeout() {
        return preferences.getInt(KEY_NETWORK_TIMEOUT, 15);
    }

    /**
     * Follows the same rules as getHomeLocation: blank or missing gives null, otherwise Gson
     * parses a LatLng.
     */
    public LatLng getWorkLocation() {
        String workLocationRaw = preferences.getString(KEY_LOCATION_WORK, null);

        if (ValueUtils.isNotBlank(workLocationRaw)) {
            return new Gson().fromJson(workLocationRaw, LatLng.class);
        }

        return null;
    }

    /**
     * Defaults to false, so a new or cleared store counts as unregistered.
     */
    public boolean isFrameworkRegistered() {
        return preferences.getBoolean(KEY_IS_FRAMEWORK_REGISTERED, false);
    }

    /**
     * Stored as two decimal strings in one apply, in the same layout as the geofence update point.
     */
    public void setPoiLastUpdate(@NonNull LatLng latLng) {
        preferences.edit()
                .putString(KEY_POI_LAST_UPDATE_LAT, String.valueOf(latLng.latitude))
                .putString(KEY_POI_LAST_UPDATE_LNG, String.valueOf(latLng.longitude))
                .apply();
    }

    /**
     * Treats a token as valid only if it will still be valid 45 seconds from now, so a request
     * started now does not run into the expiry.
     */
    public boolean isTokenValid() {

        long expiryMilliTime = preferences.getLong(KEY_TOKEN_EXPIRY, 0);
        String expiryMessage = "getTokenExpiry: expiryMilliTime: " + expiryMilliTime;

        long now = System.currentTimeMillis();
        String tokenExpiryMessage = "isTokenValid: expiryMilliTime: " + expiryMilliTime;
        String nowMessage = "isTokenValid: now: " + now;

        // Example: with expiry at now plus 30,000 ms, now plus 45,000 is not below it, so the
        // result is false. A missing expiry reads as 0, so the result is false.
        return now + TimeUnit.SECONDS.toMillis(45) < expiryMilliTime;
    }

    /**
     * Defaults to false, so consent must be stored explicitly before this returns true.
     */
    public boolean isUserConsentGranted() {
        return preferences.getBoolean(KEY_IS_USER_CONSENT_GRANTED, false);
    }

    /**
     * A stored profile always wins. With none stored, alwaysLoad picks between a placeholder
     * profile and null.
     */
    public DemographicData getDemographicData(boolean alwaysLoad) {
        String demographicRaw = preferences.getString(KEY_DEMO_PROFILE, null);

        if (ValueUtils.isNotBlank(demographicRaw)) {
            return new Gson().fromJson(demographicRaw, DemographicData.class);
        } else if (alwaysLoad) {
            // Placeholder built from fixed values and UNKNOWN enums; it is not written back to
            // preferences.
            return new DemographicData(1, 99, Gender.UNKNOWN, SEI.UNKNOWN, LSI.UNKNOWN);
        }

        return null;
    }

    /**
     * Turns a relative duration into an absolute deadline. Example: 120 seconds at now = 1,000,000
     * ms stores 1,120,000.
     */
    public void setTeapotExpiry(long durationSeconds) {
        String durationMessage = "setTeapotExpiry: expiresInSeconds: " + durationSeconds;
        // Despite its name, this local holds epoch milliseconds, not seconds.
        long expiresInSeconds = System.currentTimeMillis() + durationSeconds * 1000;

        String expiryMessage = "setTeapotExpiry: expiryMilliTime: " + expiresInSeconds;
        preferences.edit()
                .putLong(KEY_TEAPOT_EXPIRY, expiresInSeconds)
                .apply();
    }

    /**
     * Records where and when the current location was entered; getEnterLocation reads back only
     * the coordinates, not the timestamp.
     */
    public void setEnterLocation(@NonNull LatLng latLng, long timestamp) {
        preferences.edit()
                .putString(KEY_LOCATION_ENTER_LAT, String.valueOf(latLng.latitude))
                .putString(KEY_LOCATION_ENTER_LNG, String.valueOf(latLng.longitude))
                .putLong(KEY_LOCATION_ENTER_TIMESTAMP, timestamp)
                .apply();
    }

    /**
     * Null is stored as an empty string rather than removing the key, so getFrameworkData then
     * returns null.
     */
    public void setFrameworkData(@Nullable FrameworkData frameworkData) {
        if (frameworkData == null) {
            preferences.edit().putString(KEY_FRAMEWORK_DATA, "").apply();
        } else {
            preferences.edit()
                    .putString(KEY_FRAMEWORK_DATA, new Gson().toJson(frameworkData))
                    .apply();
        }
    }

    /**
     * Makes an absolute deadline for isTokenValid; for example, 3,600 seconds at now = 5,000 ms
     * stores 3,605,000.
     */
    public void setTokenExpiry(long durationSeconds) {
        String durationMessage = "setTokenExpiry: expiresInSeconds: " + durationSeconds;
        // Multiplying by 1000 converts seconds to milliseconds before adding to the wall-clock
        // time.
        long expiresInSeconds = (durationSeconds * 1000) + System.currentTimeMillis();

        String expiryMessage = "setTokenExpiry: expiryMilliTime: " + expiresInSeconds;
        preferences.edit()
                .putLong(KEY_TOKEN_EXPIRY, expiresInSeconds)
                .apply();
    }

    /**
     * Writes the deadline that isInLockDown compares against; a duration of 0 stores the current
     * time, which ends lock-down on the next check.
     */
    public void setLockDownExpiry(long durationSeconds) {
        String durationMessage = "setLockDownExpiry: expiresInSeconds: " + durationSeconds;
        long expiresInSeconds = System.currentTimeMillis() + durationSeconds * 1000;

        String expiryMessage = "setLockDownExpiry: expiryMilliTime: " + expiresInSeconds;
        preferences.edit()
                .putLong(KEY_LOCK_DOWN_EXPIRY, expiresInSeconds)
                .apply();
    }

    /**
     * The two insertRecord overloads forward to different logger methods: one stores a single
     * analytics record, the other stores a batch of locations for a time window.
     */
    public long insertRecord(@NonNull Context context, ContainerAnalytics containerAnalytics) {
        return AnalyticsLogger.insertAnalyticsRecord(context, containerAnalytics);
    }

    public long insertRecord(@NonNull Context context, @NonNull List<Location> locations, long start, long end) {
        return AnalyticsLogger.insertLocations(context, locations, start, end);
    }

    public List<AnalyticsModel> getAnalyticsModels(@NonNull Context context) {
        return AnalyticsLogger.getAnalyticsModels(context);
    }

    public List<APIError> getApiErrors(@NonNull Context context, int limit) {
        return AnalyticsLogger.getApiErrors(context, limit);
    }

    /**
     * All the read methods from here on keep no state of their own; each call goes to the logger
     * with the supplied context.
     */
    public List<VisitedLocation> getJourneysSince(@NonNull Context context, long timestamp) {
        return AnalyticsLogger.getJourneysSince(context, timestamp);
    }

    public List<Slate> getRecordsBetween(@NonNull Context context, long start, long end) {
        return AnalyticsLogger.getRecordsBetween(context, start, end);
    }

    public List<ContainerLocation> getLocations(@NonNull Context context, boolean includeTimezoneOffset) {
        return AnalyticsLogger.getLocations(context, includeTimezoneOffset);
    }

    public Map<String, ContainerPOI> getPois(@NonNull Context context, @NonNull String[] appIds) {
        return AnalyticsLogger.getPois(context, appIds);
    }

    /**
     * Clears every key in the named file, including config, flags and deadlines, so every getter
     * then returns its fallback.
     */
    public void clearPreferences(@NonNull Context context) {
        context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE)
                .edit().clear().apply();
    }

    /**
     * The event methods pass source, category and data on unchanged; nothing here checks or
     * transforms them.
     */
    public void addEvent(@NonNull Context context, int source, int category, @NonNull String data) {
        AnalyticsLogger.addEvent(context, source, category, data);
    }

    public void addTimedEvent(@NonNull Context context, int category, @NonNull String data) {
        AnalyticsLogger.addTimedEvent(context, category, data);
    }

    public List<DetailedEvent> getEventsInRange(@NonNull Context context, long start, long end) {
        return AnalyticsLogger.getEventsInRange(context, start, end);
    }

    /**
     * The clear flag and the returned count come straight from the logger, as they do for the
     * other save methods that take a clear argument.
     */
    public int saveBimbles(@NonNull Context context, @NonNull List<RetrofitBimble> bimbles, boolean clear) {
        return AnalyticsLogger.saveBimbles(context, bimbles, clear);
    }

    public void saveItems(@NonNull Context context, @NonNull List<JourneyEvent> items) {
        AnalyticsLogger.saveItems(context, items);
    }

    public int saveMediaOpportunities(@NonNull Context context, @NonNull List<RetrofitFenvaRa> mediaOpportunities, boolean clear) {
        return AnalyticsLogger.saveMediaOpportunities(context, mediaOpportunities, clear);
    }

    public ContainerAnalyticsCount getRecord(@NonNull Context context, int startCount) {
        return AnalyticsLogger.getRecord(context, startCount);
    }

    /**
     * The reset flag is passed on, so whether counts are zeroed after reading depends on the
     * logger.
     */
    public Pair<Map<String, String>, Map<String, Long>> getCounts(@NonNull Context context, boolean reset) {
        return AnalyticsLogger.getCounts(context, reset);
    }

    public List<APIError> getAllApiErrors(@NonNull Context context) {
        return AnalyticsLogger.getAllApiErrors(context);
    }

    public List<RetrofitFenvaRa> getMediaOpportunities(@NonNull Context context) {
        return AnalyticsLogger.getMediaOpportunities(context);
    }

    public List<ConsumptionStats> getConsumptionStats(@NonNull Context context, long daysBack, long skipDays) {
        return AnalyticsLogger.getConsumptionStats(context, daysBack, skipDays);
    }

    public List<RawEvent> getSummaries(@NonNull Context context, long daysBack, long skipDays) {
        return AnalyticsLogger.getSummaries(context, daysBack, skipDays);
    }

    public String getSummaryString(@NonNull Context context, long daysBack, long skipDays) {
        return AnalyticsLogger.getSummaryString(context, daysBack, skipDays);
    }

    /**
     * Each input string must be a JSON object with a "journeys" array, and each entry needs
     * start_time, end_time and segments.
     */
    public void storeJourneys(@NonNull Context context, @NonNull List<String> journeys) {
        List<Journey> journeyList = new ArrayList<>();

        try {
            for (String journey: journeys) {
                JSONObject journeyObject = new JSONObject(journey);
                // A JSONException anywhere stops the outer loop too, so strings after a malformed
                // one are never parsed.
                JSONArray journeyArray = journeyObject.getJSONArray("journeys");

                for (int i = 0; i < journeyArray.length(); i++) {
                    JSONObject journeyJson = journeyArray.getJSONObject(i);

                    // Both times are converted to epoch values, and the day of the week is taken
                    // from the start time.
                    long startTime = DateUtils.parseEpoch(journeyJson.getString("start_time"));
                    long endTime = DateUtils.parseEpoch(journeyJson.getString("end_time"));
                    // Uses a hyphenated random UUID as the journey id, unlike the hyphen-free form
                    // from generateUuid.
                    String uuid = UUID.randomUUID().toString();
                    String segment = journeyJson.getJSONArray("segments").toString();
                    int day = DateUtils.getDayOfWeek(startTime);
                    // The offset is read at storage time, so every journey in one call gets the
                    // device's current offset whatever its own dates are.
                    long timezoneOffset = DateUtils.getTimeZoneOffset();

                    journeyList.add(new Journey(uuid, segment, day, startTime, endTime, timezoneOffset));
                }
            }
        } catch (JSONException ignored) {
        }

        // Journeys parsed before a malformed entry are still stored
        if (ValueUtils.isNotEmpty(journeyList)) {
            // Called only when at least one journey was parsed; an empty input or a failure on the
            // first entry writes nothing.
            AnalyticsLogger.storeJourneys(context, journeyList);
        }
    }

    public List<RetrofitSlate> getSlates(@NonNull Context context) {
        return AnalyticsLogger.getSlates(context);
    }

    /**
     * Calls the same logger method as storeEvents, so replaceEvents and storeEvents behave the
     * same.
     */
    public void replaceEvents(@NonNull Context context, List<Event> dailyEvents) {
        AnalyticsLogger.storeEvents(context, dailyEvents);
    }

    /**
     * Slates and schedules follow the same pattern: a list, a clear flag, and the logger's count
     * returned.
     */
    public int saveSlates(@NonNull Context context, @NonNull List<RetrofitSlate> slates, boolean clear) {
        return AnalyticsLogger.saveSlates(context, slates, clear);
    }

    public int saveSchedules(@NonNull Context context, @NonNull List<RetrofitSchedule> schedules, boolean clear) {
        return AnalyticsLogger.saveSchedules(context, schedules, clear);
    }

    public List<RetrofitSchedule> getSchedules(@NonNull Context context, int count) {
        return AnalyticsLogger.getSchedules(context, count);
    }

    // Consumption
    public int saveConsumptionEvents(@NonNull Context context, @NonNull List<ContainerConsumptionEvent> consumptionEvents, boolean clear) {
        // Consumption events are forwarded unchanged along with the clear flag; any de-duplication
        // or replacement happens in the logger.
        return AnalyticsLogger.saveConsumptionEvents(context, consumptionEvents, clear);
    }

    public List<ContainerConsumptionEvent> getConsumptionEvents(@NonNull Context context) {
        return AnalyticsLogger.getConsumptionEvents(context);
    }

    // Device events
    public void storeDeviceEvent(@NonNull Context context, @NonNull ContainerDeviceEvent event) {
        AnalyticsLogger.storeDeviceEvent(context, event);
    }

    /**
     * Both time arguments are passed on as given; how they bound the query is up to the logger.
     */
    public List<ContainerDeviceEvent> getDeviceEvents(@NonNull Context context, long timestamp, long startFrom) {
        return AnalyticsLogger.getDeviceEvents(context, timestamp, startFrom);
    }

    /**
     * Does the same as replaceEvents and can be used in its place.
     */
    public void storeEvents(@NonNull Context context, List<Event> dailyEvents) {
        AnalyticsLogger.storeEvents(context, dailyEvents);
    }

    public void updateEvent(@NonNull Context context, int category, @NonNull String data) {
        AnalyticsLogger.updateEvent(context, category, data);
    }

    public long getEventCount(@NonNull Context context) {
        return AnalyticsLogger.getEventCount(context);
    }

    public List<RetrofitBimble> getBimbles(@NonNull Context context) {
        return AnalyticsLogger.getBimbles(context);
    }

    /**
     * Takes the same daysBack and skipDays window as getConsumptionStats and getSummaries.
     */
    public List<FenvaRa> getOpportunities(@NonNull Context context, long daysBack, long skipDays) {
        return AnalyticsLogger.getOpportunities(context, daysBack, skipDays);
    }

    public Map<String, String> getProperties(@NonNull Context context) {
        return AnalyticsLogger.getProperties(context);
    }

    public long getUpdateTimestamp(@NonNull Context context) {
        return AnalyticsLogger.getUpdateTimestamp(context);
    }

    /**
     * Stores a batch of opportunity containers through the logger and returns no count, unlike the
     * save methods that take a clear flag.
     */
    public void saveResults(@NonNull Context context, @NonNull List<FenvaRaContainer> opportunities) {
        AnalyticsLogger.saveResults(context, opportunities);
    }

    /**
     * Returns the logger's count for the batch, with the clear flag forwarded as in the other bulk
     * saves.
     */
    public int insertAnalytics(@NonNull Context context, @NonNull List<AnalyticsModel> analyticsModels, boolean clear) {
        return AnalyticsLogger.insertAnalytics(context, analyticsModels, clear);
    }
}
