/*
 * Converts a batch of saved device locations into geotile entry events and visited-location
 * records, then into journeys and audience slates, using native helper calls. processLocations
 * compares each fix with the enter location and previous location held in the PreferenceStore. It
 * emits a geotile event when a fix lies beyond the outer geofence radius, and a visited location
 * when the stay there lasted over an hour. It then hands both lists to publishResults. That method
 * runs buildSlatesAndJourneys under three AnalyticsLogger locks, and that method calls
 * buildJourney and fetchAudienceSamples for each visited location. Slates and journeys are then
 * stored, and a lifecycle job is enqueued at most once per new day.
 */
package app.location.journey;

import app.lifecycle.process.LifeCycleProcessor;
import app.location.cluster.LocationClusterer;
import app.location.geofence.DistanceCalculator;
import app.cache.model.GeoTile;
import app.cache.model.PoiQueryResult;
import app.cache.model.PoiSummary;
import app.monitor.activity.ValueUtils;
import app.network.FrameworkFacade;
import app.storage.purge.PreferenceStore;
import app.consumption.storage.AnalyticsLogger;
import app.consumption.storage.EventDatabase;
import app.consumption.storage.JourneyEventDatabase;
import app.consumption.storage.VisitedLocationDatabase;
import app.journey.model.Event;
import app.journey.model.GeofenceEvent;
import app.journey.model.GeotileEvent;
import app.journey.model.JourneyEvent;
import app.journey.model.RawEvent;
import app.journey.model.Slate;
import app.journey.model.VisitedLocation;
import app.device.DateUtils;
import app.device.ElapsedTime;
import app.device.JsonUtils;
import app.text.StringHelper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.VisibleForTesting;

import com.norrilor.serendipity.api.demographic.DemographicData;
import com.norrilor.serendipity.internal.modules.location.model.ContainerLocation;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.natives.NativeHelper;
import com.norrilor.serendipity.internal.service.LifeCycleJobIntentService;
import com.norrilor.serendipity.internal.servicelayer.serialisable.event.EventDetail;
import com.norrilor.serendipity.internal.servicelayer.serialisable.event.RetrofitEvent;
import com.norrilor.serendipity.internal.servicelayer.serialisable.journey.RetrofitJourney;
import com.norrilor.serendipity.internal.servicelayer.serialisable.journey.SegmentForJourney;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import net.sqlcipher.SQLException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds thresholds read from preferences at construction. All state that lasts from one run to the
 * next (previous fix, enter location, previous geotile key) lives in the shared PreferenceStore,
 * not in this object.
 */
public class LocationProcessor {

    /**
     * Used only as the tag for elapsed-time logging.
     */
    private final static String TAG = "a.b.a.a.e.b";

    public final Context context;
    public final PreferenceStore settings;
    public final DistanceCalculator geoMath;
    /**
     * Set at the start of processLocations and read at the end of buildSlatesAndJourneys, so the
     * logged time covers the whole run. If buildSlatesAndJourneys is called on its own, it
     * measures from the last processLocations run, or from zero.
     */
    public long lastRunNanos;

    /**
     * The six threshold fields are loaded once in the constructor. Preference changes made later
     * are not seen until a new instance is built.
     */
    @VisibleForTesting
    public int errorThreshold;
    @VisibleForTesting
    public int speedThreshold;
    @VisibleForTesting
    public int accuracyMinThreshold;
    @VisibleForTesting
    public int accuracyMaxThreshold;
    @VisibleForTesting
    public double speedGrowthThreshold;
    @VisibleForTesting
    public double curvingLevelThreshold;

    public LocationProcessor(@NonNull Context context, @NonNull PreferenceStore settings) {
        this.context = context;
        this.settings = settings;
        this.geoMath = new DistanceCalculator();

        this.errorThreshold = settings.preferences.getInt("threshold_error", 5);

        this.speedThreshold = settings.preferences.getInt("threshold_speed", 70);
        this.accuracyMinThreshold = settings.preferences.getInt("threshold_accuracy_min", 50);
        this.accuracyMaxThreshold = settings.preferences.getInt("threshold_accuracy_max", 5000);

        // These two thresholds are stored as strings and parsed, so a non-numeric stored value
        // makes the constructor throw NumberFormatException. When the key is absent, the default
        // double round-trips through String.valueOf.
        this.speedGrowthThreshold = Double.parseDouble(settings.preferences.getString("threshold_speed_growth", String.valueOf(0.2744246066)));
        this.curvingLevelThreshold = Double.parseDouble(settings.preferences.getString("threshold_curving_level", String.valueOf(0.48829)));
    }

    /**
     * Builds the native journey input from the stored journey events before startTime plus the new
     * entry event, and returns a GeoTile around the native output. The GeoTile's second and fifth
     * arguments carry the activity flag and the public geospatial count gathered in the loop. When
     * there are no stored events or the native response fails validation, the result has a null
     * output and a false flag. In that case the caller takes its non-journey branch.
     */
    public GeoTile buildJourney(@NonNull JourneyEventDatabase journeyEventDatabase, @NonNull JourneyEvent rawEvent, long startTime, long endTime) {

        final String journeyEventDetails = "createJourneyFromEvents: " + DateUtils.formatDateWithOffset(startTime, endTime);

        // Returns early without calling native code when nothing was stored before the visit's
        // start. The lone entry event is then never sent.
        List<JourneyEvent> eventsWithinJourney = journeyEventDatabase.getEventsBefore(startTime);
        if (!ValueUtils.isNotEmpty(eventsWithinJourney)) {
            return new GeoTile(null, false, 0L, 0, 0, 0L, 0);
        }

        // The entry event goes after the stored events, so the list sent to native code ends with
        // the entry into the visited location. The list returned by the database is changed in
        // place.
        eventsWithinJourney.add(rawEvent);

        Gson gson = new Gson();

        JSONArray eventsArray = new JSONArray();
        List<JourneyEvent> journeyEventList = new ArrayList<>(eventsWithinJourney.size());

        // Once true, this flag stays true. It is set by any event whose type is "activity" and
        // whose subtype is not "stationary", or by any event with subtype "public". String.matches
        // needs a full regex match, and these patterns contain no metacharacters, so each acts as
        // an exact equality test.
        boolean containsJourneyEventWithActivityAndNotStationary = false;
        int publicGeohashCount = 0;

        for (JourneyEvent journeyEvent : eventsWithinJourney) {
            StringHelper.startBuilder("journeyEvent: ").append(journeyEvent.toString()).toString();

            if ((!containsJourneyEventWithActivityAndNotStationary &&
                    journeyEvent.type.matches("activity") &&
                    !journeyEvent.subtype.matches("stationary")) ||
                    journeyEvent.subtype.matches("public")) {

                containsJourneyEventWithActivityAndNotStationary = true;
            }

            // Each event is serialised through RetrofitEvent and Gson, then re-parsed into a
            // JSONObject. An event whose JSON fails to parse is left out of the array, but it has
            // already set the flag and still adds to the public count below.
            RetrofitEvent retrofitEvent = new RetrofitEvent(journeyEvent);

            try {
                JSONObject json = new JSONObject(gson.toJson(retrofitEvent));
                eventsArray.put(json);
            } catch (JSONException e) {
                // ignore
            }

            // Counts geospatial events with subtype "public". For example, three such events give
            // 3.
            if (journeyEvent.subtype.matches("public") && journeyEvent.type.matches("geospatial")) {
                publicGeohashCount++;
            }
        }

        JSONObject eventJsonObject = new JSONObject();
        try {
            eventJsonObject.put("events", eventsArray);
            final String eventsDetails = "events array: " + eventJsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
        }

        // The native call receives {"events":[...]} together with the current config JSON.
        String output = NativeHelper.getInstance().getJourneyFromEvents(eventJsonObject.toString(), settings.getConfigJson());

        // A rejected native response discards the activity flag and the public count as well, and
        // returns the same empty GeoTile as the early exit.
        if (NativeHelper.validateNativeResponse(output)) {
            return new GeoTile(output, containsJourneyEventWithActivityAndNotStationary, 0L, 0, publicGeohashCount, 0L, 0);
        } else {
            return new GeoTile(null, false, 0L, 0, 0, 0L, 0);
        }
    }

    /**
     * Runs the database work of buildSlatesAndJourneys while holding three AnalyticsLogger locks
     * in a fixed order: OBJECT, then JOURNEY_EVENT, then VISITED_LOCATION. Any other code that
     * takes more than one of these must take them in the same order, or two threads can deadlock.
     * Storing the slates, storing the journeys and starting services happen after the locks are
     * released.
     */
    public final void publishResults(@NonNull List<VisitedLocation> visitedLocationList,
                                     @NonNull List<Event> eventList) {

        final PoiQueryResult poiQueryResult;

        synchronized (AnalyticsLogger.OBJECT) {
            synchronized (AnalyticsLogger.JOURNEY_EVENT) {
                synchronized (AnalyticsLogger.VISITED_LOCATION) {
                    poiQueryResult = buildSlatesAndJourneys(visitedLocationList, eventList);
                }
            }
        }

        // Only slates decide whether services start. Journeys stored on their own do not set this
        // flag.
        boolean sendToSl = false;

        if (ValueUtils.isNotEmpty(poiQueryResult.entries)) {
            StringHelper.startBuilder("slatesList: ").append(poiQueryResult.entries.size()).toString();

            sendToSl = true;

            List<Slate> slateList = new ArrayList<>();
            // Each POI object in each summary becomes its own Slate with a fresh random UUID and
            // the summary's shared fields. Two summaries with 3 and 2 POIs give 5 slates. A POI
            // entry that getJSONObject cannot read is skipped and the others are kept.
            for (PoiSummary poiSummary : poiQueryResult.entries) {
                for (int i = 0; i < poiSummary.pois.length(); i++) {
                    try {
                        slateList.add(new Slate(
                                UUID.randomUUID().toString(),
                                poiSummary.timestamp,
                                poiSummary.pageIndex,
                                poiSummary.pageCount,
                                poiSummary.pageSize,
                                poiSummary.pois.getJSONObject(i).toString(),
                                poiSummary.expiry,
                                poiSummary.lastModified)
                        );
                    } catch (JSONException e) {
                        // can skip this JSONException
                    }
                }
            }

            // Called whenever entries was non-empty, even if every POI was skipped and slateList
            // is empty.
            AnalyticsLogger.insertSlates(context, slateList);
        }

        if (ValueUtils.isNotEmpty(poiQueryResult.tileIds)) {
            StringHelper.startBuilder("journeyList: ").append(poiQueryResult.tileIds.size()).toString();

            // The raw native journey JSON strings gathered in buildSlatesAndJourneys are stored
            // here, one per journey that produced output.
            settings.storeJourneys(context, poiQueryResult.tileIds);
        }

        StringHelper.logValue("sendToSL: ", sendToSl);

        if (sendToSl) {
            new FrameworkFacade().startServices(context, settings);
        }
    }

    /**
     * Assembles three JSON inputs plus an in/out status and calls the native audience sampler. The
     * inputs are the geotile events stored between the two times, the demographic profile, and the
     * first journey object. It returns null when no geotile events exist in the window, when the
     * journey or tile JSON cannot be built, or when the native response fails validation. Callers
     * therefore only need a blank check.
     */
    public final String fetchAudienceSamples(@NonNull EventDatabase eventDatabase,
                                             @NonNull String journey,
                                             long journeyStartTime,
                                             long journeyEndTime,
                                             @Nullable LatLng startLatLng,
                                             @Nullable LatLng endLatLng) {

        String output = null;
        String debugMessage;

        // The caller passes the journey's parsed start time and the visit's start time as this
        // window.
        List<GeotileEvent> geoTileList = eventDatabase.getGeotileEvents(journeyStartTime, journeyEndTime);
        if (!ValueUtils.isNotEmpty(geoTileList)) {
            return output;
        }

        final JSONObject inputToAudienceSamples = new JSONObject();
        final DemographicData demographicData = settings.getDemographicData(true);

        JSONObject demographicsObject = new JSONObject();
        JSONArray ageRangeArray = new JSONArray();

        // The profile is put into inputToAudienceSamples only after every field is set. If any
        // getter returns null, the NullPointerException is caught and inputToAudienceSamples stays
        // an empty object, so sampling still runs without demographics.
        try {
            ageRangeArray.put(demographicData.getAgeRangeMin());
            ageRangeArray.put(demographicData.getAgeRangeMax());

            demographicsObject.put("age_range", ageRangeArray);
            demographicsObject.put("gender", demographicData.getGender().name());
            demographicsObject.put("sei", demographicData.getSEI().name());
            demographicsObject.put("lsi", demographicData.getLSI().name());

            inputToAudienceSamples.put("demographic_profile", demographicsObject);

            debugMessage = "inputToAudienceSamples: " + inputToAudienceSamples.toString();

        } catch (JSONException e) {
            e.printStackTrace();
            e.getMessage();
        } catch (NullPointerException e) {
            StringHelper.startBuilder("Exception thrown: getInputToAudienceSamples: ").append(e.getMessage()).append(" Input of demo profile will be empty").toString();
        }

        final Gson gson = new Gson();

        try {
            final JSONObject inputTiles = new JSONObject();
            final JSONArray tilesArray = new JSONArray();

            for (GeotileEvent geotileEvent : geoTileList) {

                final String stringDate = DateUtils.formatDateWithOffset(geotileEvent.timestamp, geotileEvent.offset);
                // Each stored geotile becomes an "entry" event detail with zeroed coordinates plus
                // its tile x, tile y and zoom. Its date is formatted from the event's own
                // timestamp and offset.
                final EventDetail eventDetail = new EventDetail("entry", 0.0, 0.0, 0.0, geotileEvent.tileX, geotileEvent.tileY, geotileEvent.zoomLevel);

                String json = gson.toJson(new RetrofitEvent("geospatial", "geotile", stringDate, eventDetail));
                tilesArray.put(new JSONObject(json));
            }

            inputTiles.put("tiles", tilesArray);

            debugMessage = "inputTiles: " + inputTiles.toString();

            // The journey string must be JSON holding a "journeys" array; otherwise a
            // JSONException leaves output null. An empty array leaves inputJourney as {}, and the
            // native call still runs.
            JSONObject journeyRootObject = new JSONObject(journey);
            JSONObject inputJourney = new JSONObject();

            if (journeyRootObject.getJSONArray("journeys").length() > 0) {
                inputJourney.put("journey", journeyRootObject.getJSONArray("journeys").getJSONObject(0));
            }

            debugMessage = "inputJourney: " + inputJourney.toString();
            debugMessage = "inputToAudienceSamples: " + inputToAudienceSamples.toString();

            debugMessage = "getConfigJSON: " + settings.getConfigJson();

            // The in/out status is computed by LocationClusterer from the journey's decoded start
            // and end points, either of which may be null.
            output = NativeHelper.getInstance().getAudienceSamples(inputJourney.toString(), inputTiles.toString(), inputToAudienceSamples.toString(), LocationClusterer.getInOutStatus(settings, startLatLng, endLatLng), settings.getConfigJson());

        } catch (JSONException e) {
            // no samples for malformed input
        }

        // Any response that the native validator rejects is turned into null.
        if (!NativeHelper.validateNativeResponse(output)) {
            output = null;
        }

        return output;
    }

    /**
     * Processes every pending location in one pass. For each fix it updates the stored previous
     * and enter locations, and it collects geotile events and visited locations. Geotile events
     * are emitted only on tile change, and visited locations only after stays over an hour. Both
     * lists then go to publishResults, and finally lifecycle work may be enqueued. Nothing happens
     * when there are no pending locations.
     */
    @SuppressLint("CheckResult")
    public void processLocations() {

        List<ContainerLocation> containerLocations = settings.getLocations(context, true);

        if (ValueUtils.isNotEmpty(containerLocations)) {

            String debugMessage;

            StringHelper.startBuilder("processResults: locations: ").append(containerLocations.size()).toString();

            lastRunNanos = System.nanoTime();

            // Adds this batch's location count to the daily "count_location" statistic, keyed by
            // day of year.
            settings.addEvent(context, DateUtils.getDayOfYear(System.currentTimeMillis()), containerLocations.size(), "count_location");

            String previousGeoLoc = "";

            long eventTimestamp;

            LatLng previousLocation;

            List<VisitedLocation> visitedLocationList = new ArrayList<>();

            List<Event> eventList = new ArrayList<>();

            // A fix further than this outer radius from the enter location counts as leaving it.
            // Geotiles are computed at the configured base zoom.
            final int thresholdDistanceMeters = settings.getResponseConfig().getGeoFenceConfig().getFreq_loc_outer_radius();
            final int zoomLevel = settings.getResponseConfig().getAnonSamplingConfig().getBaseZoomLevel();

            long timezoneOffset = DateUtils.getTimeZoneOffset();

            // The last emitted geotile key is loaded from preferences and written back after the
            // loop. Duplicate suppression therefore carries over from one run to the next.
            previousGeoLoc = settings.preferences.getString("PREVIOUS_GEOTILE", "");

            System.gc();

            for (final ContainerLocation containerLocation : containerLocations) {

                debugMessage = "detectedLocation: " + containerLocation.toString();

                eventTimestamp = containerLocation.getTime();

                StringHelper.startBuilder("detectedLocationTime: ")
                        .append(DateUtils.formatDateWithOffset(eventTimestamp, timezoneOffset))
                        .toString();

                // The enter location is read from settings on every iteration. An update made by
                // an earlier fix in this batch is therefore seen by the later ones.
                LatLng newFrequentLocation = settings.getEnterLocation();
                LatLng currentLatLng = new LatLng(containerLocation.getLatitude(), containerLocation.getLongitude());

                final String previousLatString = settings.preferences.getString("LOCATION_PREVIOUS_LAT", null);
                final String previousLngString = settings.preferences.getString("LOCATION_PREVIOUS_LNG", null);

                previousLocation = null;

                if (ValueUtils.isNotBlank(previousLatString) && ValueUtils.isNotBlank(previousLngString)) {
                    previousLocation = new LatLng(Double.parseDouble(previousLatString), Double.parseDouble(previousLngString));
                }

                boolean saveCurrent = false;

                // if either are null, set as the same location (current)
                if (newFrequentLocation == null || previousLocation == null) {
                    settings.setPreviousLocation(currentLatLng, eventTimestamp);
                    settings.setEnterLocation(currentLatLng, eventTimestamp);

                    settings.setPoiLastUpdate(currentLatLng);

                    saveCurrent = true;
                }

                if (!saveCurrent) {
                    // time in the visit location
                    final long eventTimestampEnterLocation = settings.preferences.getLong("LOCATION_ENTER_TIMESTAMP", 0);

                    // Fixes with a zero or negative time are skipped before the previous location
                    // is overwritten, so they do not affect later speed or distance figures.
                    if (eventTimestamp <= 0) {
                        StringHelper.logValue("detectedLocationEpoch <- zero: ", eventTimestamp);
                        continue;
                    }

                    // Fixes older than the current stay's entry time are skipped the same way,
                    // which drops fixes that arrive out of order.
                    if (eventTimestamp < eventTimestampEnterLocation) {
                        StringHelper.startBuilder("Date of current location ")
                                .append(DateUtils.formatDateWithOffset(eventTimestamp, timezoneOffset))
                                .append(" is before our saved event ")
                                .append(DateUtils.formatDateWithOffset(eventTimestampEnterLocation, timezoneOffset))
                                .toString();

                        continue;
                    }

                    boolean isNewLocation = false;

                    // The test is strictly greater than. With a 200 m radius, a fix exactly 200 m
                    // away still counts as the same location.
                    if (geoMath.distanceBetween(newFrequentLocation, currentLatLng) > thresholdDistanceMeters) {
                        isNewLocation = true;
                    }

                    StringHelper.logValue("processResults: isNewLocation: ", isNewLocation);

                    final double distanceFromPrevious = geoMath.distanceBetween(previousLocation, currentLatLng);
                    debugMessage = "processResults: distanceFromPrevious: " + distanceFromPrevious;

                    final long previousLocationTimestamp = settings.preferences.getLong("LOCATION_PREVIOUS_TIMESTAMP", 0);
                    debugMessage = "processResults: previousLocationTimestamp: " + previousLocationTimestamp;

                    // Elapsed time is in milliseconds since the last accepted fix, and
                    // speedFromDistance receives the distance together with that millisecond
                    // value.
                    final long elapsedEpochSincePreviousLocation = eventTimestamp - previousLocationTimestamp;

                    StringHelper.startBuilder("processResults: elapsedEpochSincePreviousLocation in seconds: ")
                            .append(TimeUnit.SECONDS.convert(elapsedEpochSincePreviousLocation, TimeUnit.MILLISECONDS))
                            .toString();

                    final double determinedSpeed = geoMath.speedFromDistance(distanceFromPrevious, elapsedEpochSincePreviousLocation);
                    debugMessage = "determinedSpeed: " + "determinedSpeed: " + determinedSpeed;

                    final double horizontalAccuracyMeters = containerLocation.getHorizontalAccuracyMeters();

                    debugMessage = "isAccurate: "
                            + "previousLocationSpeed: "
                            + determinedSpeed;

                    debugMessage = "isAccurate: "
                            + "previousLocationDistance: "
                            + distanceFromPrevious;

                    debugMessage = "isAccurate: "
                            + "horizontalAccuracyMeters: "
                            + horizontalAccuracyMeters;

                    debugMessage = "isAccurate: "
                            + "getGhostJourneyProtection: "
                            + settings.preferences.getBoolean("GHOST_JOURNEY_PROTECTION", false);

                    settings.preferences.getBoolean("GHOST_JOURNEY_PROTECTION", false);

                    // The previous location moves to every accepted fix, whether or not it left
                    // the enter location.
                    settings.setPreviousLocation(currentLatLng, eventTimestamp);

                    if (isNewLocation) {

                        // The tile key concatenates tile_x, tile_y and zoom without separators.
                        // For example, 12, 34 and 15 give "123415".
                        final String geoTileResponse = NativeHelper.getInstance().getGeoTile(currentLatLng.latitude, currentLatLng.longitude, zoomLevel);

                        if (NativeHelper.validateNativeResponse(geoTileResponse)) {

                            try {
                                JSONObject geoTileJSONObject = new JSONObject(geoTileResponse);
                                final int tile_x = geoTileJSONObject.getInt("tile_x");
                                final int tile_y = geoTileJSONObject.getInt("tile_y");
                                String newGeoLoc = String.valueOf(tile_x) + tile_y + zoomLevel;

                                // Only a change of tile produces a GeotileEvent. Consecutive
                                // new-location fixes in the same tile add nothing.
                                if (previousGeoLoc.equals(newGeoLoc)) {
                                    debugMessage = "Duplicate geoTile for: " + newGeoLoc;
                                } else {
                                    previousGeoLoc = newGeoLoc;
                                    eventList.add(new GeotileEvent("geospatial", "geotile", "entry", tile_x, tile_y, zoomLevel, 0.0, 0.0, 0.0, eventTimestamp, timezoneOffset));
                                }

                            } catch (JSONException e) {
                                // we won't add the event, but continue
                            }
                        } else {
                            StringHelper.startBuilder("Invalid geoTile for ")
                                    .append(currentLatLng.latitude)
                                    .append(" ~ ")
                                    .append(currentLatLng.longitude)
                                    .append(" ~ ")
                                    .append(zoomLevel)
                                    .toString();
                        }

                        // The stay length is measured from the stored entry time. For example, a
                        // stay entered at 10:00 and left at 11:30 gives 5,400,000 ms, which is
                        // over 3,600,000. That produces a visited location at the old enter
                        // coordinates, spanning entry to this fix.
                        final long timeSpentInLocation = eventTimestamp - eventTimestampEnterLocation;
                        StringHelper.startBuilder("timeSpentInLocation: in seconds: ")
                                .append(TimeUnit.SECONDS.convert(timeSpentInLocation, TimeUnit.MILLISECONDS))
                                .toString();

                        // greater than one hour, so visited location
                        if (timeSpentInLocation > 1000 * 60 * 60) {
                            final VisitedLocation visitedLocation = new VisitedLocation(
                                    UUID.randomUUID().toString(),
                                    newFrequentLocation.latitude,
                                    newFrequentLocation.longitude,
                                    eventTimestampEnterLocation,
                                    eventTimestamp,
                                    timeSpentInLocation,
                                    timezoneOffset);

                            StringHelper.startBuilder("Potential Visited Location: ")
                                    .append(visitedLocation.toString())
                                    .toString();

                            visitedLocationList.add(visitedLocation);
                        }

                        debugMessage = "Updating location: " + currentLatLng;

                        // update current location to the one from the poll
                        settings.setEnterLocation(currentLatLng, eventTimestamp);

                    } else {
                        debugMessage = "We are in the same location as before: " + currentLatLng;
                    }
                }

            }

            // apply writes asynchronously, so the key is saved even if publishing below takes
            // long.
            settings.preferences
                    .edit()
                    .putString("PREVIOUS_GEOTILE", previousGeoLoc)
                    .apply();

            // Runs after the loop so that all events and visits of the batch are handled in one
            // locked pass.
            publishResults(visitedLocationList, eventList);

            // Uses the time of the list's last element, even if that fix was skipped in the loop.
            eventTimestamp = containerLocations.get(containerLocations.size() - 1).getTime();

            debugMessage = "eventTimestamp: " + eventTimestamp;
            debugMessage = "getLifeCycleTimestamp: " + settings.getLifeCycleTimestamp();
            debugMessage = "eventTimestamp Date: " + DateUtils.formatDate(eventTimestamp);
            debugMessage = "getLifeCycleTimestamp Date: " + DateUtils.formatDate(settings.getLifeCycleTimestamp());

            // A zero or negative time never starts lifecycle work, whatever the stored lifecycle
            // day.
            final boolean isNewDayIfLifeCycleTimestamp = (eventTimestamp > 0 && DateUtils.isDifferentDay(eventTimestamp, settings.getLifeCycleTimestamp()));
            StringHelper.logValue("isNewLifeCycleDay: ", isNewDayIfLifeCycleTimestamp);

            // Lifecycle work starts only on a new day and when no lifecycle processing is already
            // flagged. The flag is set here, before enqueueing, so a run that starts meanwhile does
            // not enqueue a second lifecycle job.
            final boolean startLifeCycle = isNewDayIfLifeCycleTimestamp && LifeCycleProcessor.processing.compareAndSet(false, true);
            debugMessage = "startLifeCycle: " + startLifeCycle;

            // The pair only carries the start decision and the timestamp to the enqueue step.
            final Pair<Boolean, Long> processResultInputData = new Pair<>(startLifeCycle, eventTimestamp);

            StringHelper.startBuilder("processResults: enqueuing lifecycle tasks: ").append(processResultInputData.first).toString();

            if (processResultInputData.first) {
                final long lifecycleTimestamp = processResultInputData.second;
                // The fix's timestamp reaches the lifecycle service as the
                // "lifecycle_manager_timestamp" extra.
                LifeCycleJobIntentService.enqueueWork(context, new Intent().putExtra("lifecycle_manager_timestamp", lifecycleTimestamp));
            }
        }
    }

    /**
     * First stores the incoming events through settings and clears the list, then reuses that list
     * for the events created here. These are then inserted through AnalyticsLogger at the end. For
     * each visited location it builds an entry journey event and asks buildJourney for a journey.
     * With a journey it measures distances, fetches slates and inserts the visit; otherwise it
     * extends the latest stored visit's end. Every visit then gets exit events, and older journey
     * events are pruned.
     */
    public final PoiQueryResult buildSlatesAndJourneys(@NonNull List<VisitedLocation> visitedLocationList,
                                                       @NonNull List<Event> eventList) {

        String debugMessage;

        if (!eventList.isEmpty()) {
            settings.storeEvents(context, eventList);
            eventList.clear();
        }

        final EventDatabase eventDatabase = new EventDatabase(context);
        final JourneyEventDatabase journeyEventDatabase = new JourneyEventDatabase(context);
        final VisitedLocationDatabase visitedLocationDatabase = new VisitedLocationDatabase(context);

        final List<PoiSummary> poiResultsList = new ArrayList<>();
        final List<String> journeyStringList = new ArrayList<>();

        final Gson gson = new Gson();

        try {
            // All three databases are opened before the loop, and the finally block closes them in
            // reverse order.
            eventDatabase.openWritableDatabase();
            journeyEventDatabase.open();
            visitedLocationDatabase.openDatabase();

            final List<JourneyEvent> journeyEventList = new ArrayList<>();
            final DistanceCalculator distanceCalculator = new DistanceCalculator();

            final Iterator<VisitedLocation> visitedLocationIterator = visitedLocationList.iterator();

            VisitedLocation visitedLocation;
            // Declared outside the loop, so when a journey lacks usable geohashes these points
            // keep the values from an earlier segment or an earlier visit.
            LatLng startLatLng = null;
            LatLng endLatLng = null;

            while (visitedLocationIterator.hasNext()) {
                visitedLocation = visitedLocationIterator.next();

                long nanoStart = System.nanoTime();

                // The latest activity is re-stamped one millisecond after the visit ends. This
                // places it after the exit event, which carries the end time itself, in both the
                // journey store and the event list.
                final RawEvent previousActivityEvent = eventDatabase.findLatestActivityEvent(visitedLocation.getEndTimeEpoch());
                if (previousActivityEvent != null) {
                    debugMessage = "previousActivityEvent: " + previousActivityEvent.toString();
                    previousActivityEvent.setTimestamp(visitedLocation.getEndTimeEpoch() + 1L);

                    journeyEventList.add(new JourneyEvent(previousActivityEvent));
                    eventList.add(previousActivityEvent);
                }

                // Geohash at precision 12; a rejected native result becomes an empty string.
                String geohash = NativeHelper.getInstance().geohashEncode(visitedLocation.getLatitude(), visitedLocation.getLongitude(), 12);
                if (!NativeHelper.validateNativeResponse(geohash)) {
                    geohash = "";
                }

                JourneyEvent startPrivateUnknownJourneyEvent = new JourneyEvent("geospatial", "private", "entry", "freq/unknown", geohash, visitedLocation.getStartTimeEpoch(), visitedLocation.getOffset());
                // buildJourney receives the visit's start as its cutoff, so only journey events
                // stored before the visit began feed the journey.
                GeoTile geoTile = buildJourney(journeyEventDatabase, startPrivateUnknownJourneyEvent, visitedLocation.getStartTimeEpoch(), visitedLocation.getOffset());
                debugMessage = "processResults: considerJourney: " + geoTile.isActive();

                // When there is no journey, the visit is not inserted. Instead the latest stored
                // visit's end and offset are updated, and the exit uses the geofence name from an
                // earlier private exit event when one exists.
                if (geoTile.isActive()) {
                    eventList.add(new GeofenceEvent("geospatial", "private", "entry", "freq/unknown", geohash, 0.0, 0.0, 0.0, visitedLocation.getStartTimeEpoch(), visitedLocation.getOffset()));

                    debugMessage = "Visited Location created: " + visitedLocation.toString();

                    final String journeyOutput = geoTile.getTileId();
                    debugMessage = "Journey output: " + journeyOutput;

                    if (JsonUtils.isNonEmptyJson(journeyOutput)) {

                        final JSONObject rootObject = new JSONObject(journeyOutput);

                        if (rootObject.has("journeys") && rootObject.getJSONArray("journeys").length() > 0) {

                            // Only the first journey in the native output is used.
                            final RetrofitJourney journey = gson.fromJson(rootObject.getJSONArray("journeys").getJSONObject(0).toString(), RetrofitJourney.class);

                            final long journeyStartTime = DateUtils.parseEpoch(journey.getStartTime());
                            final long journeyEndTime = DateUtils.parseEpoch(journey.getEndTime());
                            // For example, a journey from 08:00 to 08:25 gives 1500 seconds,
                            // stored through setLastUsed, while setTimestamp keeps the start time.
                            final long differenceInSeconds = TimeUnit.MILLISECONDS.toSeconds(journeyEndTime - journeyStartTime);

                            debugMessage = "Journey differenceInSeconds: " + differenceInSeconds;

                            geoTile.setLastUsed(differenceInSeconds);
                            geoTile.setTimestamp(journeyStartTime);

                            // get start and end geohash and decode, and sum up the segment distances
                            String journeyStartGeohash = null;
                            String journeyEndGeohash = null;

                            int walkingDistance = 0;
                            int journeyDistance = 0;

                            int segmentDistance;

                            // The journey start geohash comes from the segment with id 1, and the
                            // end geohash from the segment whose id equals the segment count. If
                            // neither id appears, that geohash stays null and the final decode is
                            // skipped.
                            for (int i = 0; i < journey.getSegments().size(); i++) {
                                // for getting start and end
                                SegmentForJourney segment = journey.getSegments().get(i);

                                // find first geohash to decode
                                if (segment.getSegmentId() == 1) {
                                    journeyStartGeohash = segment.getStart().getGeohash();
                                }

                                // find last geohash to decode
                                if (segment.getSegmentId() == journey.getSegments().size()) {
                                    journeyEndGeohash = segment.getEnd().getGeohash();
                                }

                                // for getting the segment distance
                                String segmentStartGeohash = segment.getStart().getGeohash();
                                String segmentEndGeohash = segment.getEnd().getGeohash();

                                if (ValueUtils.isNotBlank(segmentStartGeohash) && ValueUtils.isNotBlank(segmentEndGeohash)) {
                                    startLatLng = NativeHelper.getInstance().geohashDecode(segmentStartGeohash);
                                    endLatLng = NativeHelper.getInstance().geohashDecode(segmentEndGeohash);

                                    // Each segment with both geohashes adds its rounded distance.
                                    // Segments of 120.4 m walking and 980.6 m by another activity
                                    // give walking 120 and journey 1101.
                                    segmentDistance = (int) Math.round(distanceCalculator.distanceBetween(startLatLng, endLatLng));
                                    debugMessage = "Journey segmentDistance: " + segmentDistance;

                                    // walking distance
                                    if (segment.getActivity().equals("walking")) {
                                        walkingDistance = walkingDistance + segmentDistance;
                                    }

                                    // journey distance
                                    journeyDistance = journeyDistance + segmentDistance;
                                }
                            }

                            debugMessage = "Journey walkingDistance: " + walkingDistance;
                            debugMessage = "Journey journeyDistance: " + journeyDistance;

                            // Walking distance goes into count and total journey distance into
                            // size; both are read back when a PoiSummary is built.
                            geoTile.setCount(walkingDistance);
                            geoTile.setSize(journeyDistance);

                            // decode first and last geohash of the journey
                            if (ValueUtils.isNotBlank(journeyStartGeohash) && ValueUtils.isNotBlank(journeyEndGeohash)) {
                                startLatLng = NativeHelper.getInstance().geohashDecode(journeyStartGeohash);
                                endLatLng = NativeHelper.getInstance().geohashDecode(journeyEndGeohash);
                            }

                            // The journey string is kept even if sampling later returns no slates.
                            journeyStringList.add(journeyOutput);

                            final String slates = fetchAudienceSamples(eventDatabase, journeyOutput, geoTile.getTimestamp(), visitedLocation.getStartTimeEpoch(), startLatLng, endLatLng);
                            debugMessage = "slates: " + slates;

                            if (ValueUtils.isNotBlank(slates)) {
                                final JSONObject slatesRootObject = new JSONObject(slates);
                                final JSONArray slatesArray = slatesRootObject.getJSONArray("slates");

                                // A non-empty slate array becomes one PoiSummary. Otherwise, a
                                // decimation_factor of 1 adds to the daily "count_decimation"
                                // statistic. A missing decimation_factor throws a JSONException,
                                // which ends the whole loop.
                                if (JsonUtils.isNonEmptyArray(slatesArray)) {
                                    poiResultsList.add(new PoiSummary(
                                            slatesArray,
                                            geoTile.getLastUsed(),
                                            geoTile.getSize(),
                                            geoTile.getCount(),
                                            geoTile.getZoom(),
                                            visitedLocation.getStartTimeEpoch(),
                                            visitedLocation.getOffset()));
                                } else {
                                    boolean decimated = slatesRootObject.getInt("decimation_factor") == 1;

                                    debugMessage = "Slates decimated: " + decimated;

                                    if (decimated) {
                                        settings.updateEvent(
                                                context,
                                                DateUtils.getDayOfYear(System.currentTimeMillis()),
                                                "count_decimation");
                                    }
                                }
                            }
                        }
                    }

                    // Inserted for every visit whose journey was built, even if the output held no
                    // journeys.
                    visitedLocationDatabase.insertVisitedLocation(visitedLocation);

                } else {
                    GeofenceEvent previousGeoFenceEvent = eventDatabase.findGeospatialEvent(visitedLocation.getEndTimeEpoch() + 1L, "private", "exit");
                    if (previousGeoFenceEvent != null) {
                        debugMessage = "previousGeoFenceEvent: " + previousGeoFenceEvent.toString();
                        geohash = previousGeoFenceEvent.getGeofenceName();
                    }

                    debugMessage = "updateLastVLEndTime: " + visitedLocation.getEndTimeEpoch() + " ~ " + visitedLocation.getOffset();
                    visitedLocationDatabase.updateLatestEnd(visitedLocation.getEndTimeEpoch(), visitedLocation.getOffset());
                }

                // Every visit gets an exit event at its end time, in both the event list and the
                // journey store, whichever branch ran.
                eventList.add(new GeofenceEvent("geospatial", "private", "exit", "freq/unknown", geohash, 0.0, 0.0, 0.0, visitedLocation.getEndTimeEpoch(), visitedLocation.getOffset()));
                journeyEventList.add(new JourneyEvent("geospatial", "private", "exit", "freq/unknown", geohash, visitedLocation.getEndTimeEpoch(), visitedLocation.getOffset()));

                if (!journeyEventList.isEmpty()) {
                    journeyEventDatabase.insertEventsWithValues(journeyEventList);
                    journeyEventList.clear();
                }

                // Runs after this visit's exit and activity events are inserted, with the visit's
                // end time as the cutoff.
                journeyEventDatabase.deleteEventsBefore(visitedLocation.getEndTimeEpoch());

                ElapsedTime.elapsedNanosSince(TAG, "processResults: journey loop", nanoStart);
            }

        } catch (SQLException | IllegalStateException | JSONException e) {
            // stop processing, the databases are closed below
        } finally {
            // A failure while closing is swallowed so the events collected so far are still
            // inserted below.
            try {
                visitedLocationDatabase.close();
                journeyEventDatabase.close();
                eventDatabase.close();
            } catch (SQLException | IllegalStateException exception) {
                // ignore
            }
        }

        // Also runs after an SQL, state or JSON error stopped the loop, so events from the visits
        // already handled are kept.
        if (!eventList.isEmpty()) {
            AnalyticsLogger.insertEvents(context, eventList);
        }

        ElapsedTime.elapsedNanosSince(TAG, "processResults", lastRunNanos);

        // Slate summaries and journey strings are returned for publishResults to store after the
        // locks are released.
        return new PoiQueryResult(poiResultsList, journeyStringList);
    }
}
