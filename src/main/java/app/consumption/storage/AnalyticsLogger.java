package app.consumption.storage;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import app.analytics.model.ContainerAnalytics;
import app.analytics.model.ContainerAnalyticsCount;
import app.fenvara.container.FenvaRaContainer;
import app.journal.container.ContainerJournal;
import app.journey.model.DetailedEvent;
import app.journey.model.Event;
import app.journey.model.GeofenceEvent;
import app.journey.model.Journey;
import app.journey.model.JourneyEvent;
import app.journey.model.RawEvent;
import app.journey.model.Slate;
import app.journey.model.VisitedLocation;
import app.schedule.model.ContainerSchedule;

import com.norrilor.serendipity.api.consumption.ConsumptionEvent;
import com.norrilor.serendipity.internal.consumption.model.ContainerConsumptionEvent;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ActivityJournal;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ConnectivityJournal;
import com.norrilor.serendipity.internal.lifecycle.opportunities.model.FenvaRa;
import com.norrilor.serendipity.internal.modules.location.model.ContainerLocation;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerPOI;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.AnalyticsModel;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.ConsumptionStats;
import com.norrilor.serendipity.internal.servicelayer.serialisable.bimble.RetrofitBimble;
import com.norrilor.serendipity.internal.servicelayer.serialisable.media.RetrofitFenvaRa;
import com.norrilor.serendipity.internal.servicelayer.serialisable.schedule.RetrofitSchedule;
import com.norrilor.serendipity.internal.servicelayer.serialisable.slate.RetrofitSlate;
import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;

import java.util.List;
import java.util.Map;

/**
 * The database facade: each method opens the store it names, hands the call on and lets the store
 * close again. Sync queues follow the stores' rule: a take marks rows queued, and a save with
 * success false puts them back, true marks them sent.
 */
public class AnalyticsLogger {

    /**
     * Locks for work that spans the event, journey event and visited location stores.
     */
    public static final Object OBJECT = new Object();
    public static final Object JOURNEY_EVENT = new Object();
    public static final Object VISITED_LOCATION = new Object();

    // Analytics

    public static long insertAnalyticsRecord(@NonNull Context context, @NonNull ContainerAnalytics containerAnalytics) {
        return new AnalyticsDb(context).insertModel(containerAnalytics);
    }

    public static List<AnalyticsModel> getAnalyticsModels(@NonNull Context context) {
        return new AnalyticsDb(context).takePendingModels();
    }

    public static int insertAnalytics(@NonNull Context context, @NonNull List<AnalyticsModel> models, boolean success) {
        return new AnalyticsDb(context).updateSentStatus(models, success);
    }

    public static void handleAnalyticsError(@NonNull Context context) {
        new AnalyticsDb(context).deleteAll();
    }

    // Counters and API errors, by day of year

    public static ContainerAnalyticsCount getRecord(@NonNull Context context, int dayOfYear) {
        return new AnalyticsCountsHelper(context).loadCounts(dayOfYear);
    }

    public static void updateEvent(@NonNull Context context, int dayOfYear, @NonNull String column) {
        new AnalyticsCountsHelper(context).incrementCount(dayOfYear, column);
    }

    public static void logEvent(@NonNull Context context, int dayOfYear, @NonNull String column) {
        updateEvent(context, dayOfYear, column);
    }

    public static void logCount(@NonNull Context context, int dayOfYear, @NonNull String column) {
        updateEvent(context, dayOfYear, column);
    }

    public static void addEvent(@NonNull Context context, int dayOfYear, int count, @NonNull String column) {
        new AnalyticsCountsHelper(context).addToCount(dayOfYear, count, column);
    }

    public static synchronized void addTimedEvent(@NonNull Context context, int dayOfYear, @NonNull String apiErrorJson) {
        new ApiErrorStore(context).insertError(dayOfYear, apiErrorJson);
    }

    public static synchronized List<APIError> getApiErrors(@NonNull Context context, int dayOfYear) {
        return new ApiErrorStore(context).getErrorsForDay(dayOfYear);
    }

    public static synchronized List<APIError> getAllApiErrors(@NonNull Context context) {
        return new ApiErrorStore(context).getAllErrors();
    }

    public static synchronized void handleApiErrors(@NonNull Context context) {
        new ApiErrorStore(context).deleteAll();
    }

    // Locations waiting to be processed

    public static synchronized long insertLocations(@NonNull Context context, @NonNull List<Location> locations, long alertTime, long offset) {
        return new LocationTempDatabase(context).insertLocations(locations, alertTime, offset);
    }

    /**
     * With clear, the rows read are taken out of the store. Synchronised with insertLocations, so
     * no row comes in between the read and the clear.
     */
    public static synchronized List<ContainerLocation> getLocations(@NonNull Context context, boolean clear) {
        LocationTempDatabase database = new LocationTempDatabase(context);
        List<ContainerLocation> locations = database.getLocations();
        if (clear) {
            database.clearLocations();
        }
        return locations;
    }

    // Visited locations and slates

    public static List<VisitedLocation> getJourneysSince(@NonNull Context context, long timestamp) {
        return new VisitedLocationDatabase(context).getLocationsBefore(timestamp);
    }

    public static List<Slate> getRecordsBetween(@NonNull Context context, long start, long end) {
        return new SlateDatabase(context).getSlatesBetween(start, end);
    }

    public static void insertSlates(@NonNull Context context, @NonNull List<Slate> slates) {
        new SlateDatabase(context).insertSlates(slates);
    }

    public static List<RetrofitSlate> getSlates(@NonNull Context context) {
        return new SlateDatabase(context).dequeueSlates();
    }

    public static int saveSlates(@NonNull Context context, @NonNull List<RetrofitSlate> slates, boolean success) {
        return new SlateDatabase(context).updateSentStatus(slates, success);
    }

    public static void handleSlateError(@NonNull Context context) {
        new SlateDatabase(context).clearAndClose();
    }

    // Points of interest

    public static Map<String, ContainerPOI> getPois(@NonNull Context context, @NonNull String[] poiIds) {
        return new PoiDatabase(context).getPoisByIds(poiIds);
    }

    /**
     * Geohashes and last-used times, keyed by POI id.
     */
    public static Pair<Map<String, String>, Map<String, Long>> getCounts(@NonNull Context context, boolean all) {
        return new PoiDatabase(context).getAllPois();
    }

    /**
     * Geohashes keyed by POI id.
     */
    public static Map<String, String> getProperties(@NonNull Context context) {
        return new PoiDatabase(context).getGeohashes();
    }

    /**
     * When a cached POI was last used, or 0 when none is cached.
     */
    public static long getUpdateTimestamp(@NonNull Context context) {
        long latest = 0;
        for (Long lastUsed : getCounts(context, true).second.values()) {
            latest = Math.max(latest, lastUsed);
        }
        return latest;
    }

    /**
     * Replaces the cached POIs with the given ones.
     */
    public static void saveContainerPois(@NonNull Context context, @NonNull List<ContainerPOI> pois) {
        PoiDatabase database = new PoiDatabase(context);
        database.deleteAll();
        database.insertPois(pois);
    }

    // Events

    public static void storeEvents(@NonNull Context context, @NonNull List<Event> events) {
        new EventDatabase(context).insertEvents(events);
    }

    public static void insertEvents(@NonNull Context context, @NonNull List<Event> events) {
        storeEvents(context, events);
    }

    public static List<DetailedEvent> getEventsInRange(@NonNull Context context, long start, long end) {
        return new EventDatabase(context).getConnectivityEvents(start, end);
    }

    public static List<RawEvent> getSummaries(@NonNull Context context, long start, long end) {
        return new EventDatabase(context).getActivityEvents(start, end);
    }

    public static List<RawEvent> getActivityEventsBetween(@NonNull Context context, long start, long end) {
        return getSummaries(context, start, end);
    }

    public static List<GeofenceEvent> getGeofenceEventsBetween(@NonNull Context context, long start, long end) {
        return new EventDatabase(context).getGeospatialEvents(start, end);
    }

    public static long getEventCount(@NonNull Context context) {
        return new EventDatabase(context).countUnsynced();
    }

    /**
     * The latest activity before now, or null.
     */
    @Nullable
    public static RawEvent getActivityEvent(@NonNull Context context, long now) {
        return new EventDatabase(context).getLatestActivityEvent(now);
    }

    /**
     * The latest geofence event, or null.
     */
    @Nullable
    public static GeofenceEvent getGeofenceEvent(@NonNull Context context) {
        return new EventDatabase(context).getLatestGeospatialEvent();
    }

    public static void saveItems(@NonNull Context context, @NonNull List<JourneyEvent> events) {
        new JourneyEventDatabase(context).insertEvents(events);
    }

    // Journeys

    public static void storeJourneys(@NonNull Context context, @NonNull List<Journey> journeys) {
        new JourneyDatabase(context).insertJourneys(journeys);
    }

    public static List<RetrofitBimble> getBimbles(@NonNull Context context) {
        return new JourneyDatabase(context).takeQueuedJourneys();
    }

    public static int saveBimbles(@NonNull Context context, @NonNull List<RetrofitBimble> bimbles, boolean success) {
        return new JourneyDatabase(context).updateSentStatus(bimbles, success);
    }

    public static List<Journey> getJourneys(@NonNull Context context, long startFrom) {
        return new JourneyDatabase(context).getJourneysStartingAfter(startFrom);
    }

    public static List<Journey> getJourneys(@NonNull Context context, int weekDay, long startFrom) {
        return new JourneyDatabase(context).getJourneysForWeekday(weekDay, startFrom);
    }

    public static long countJourneys(@NonNull Context context, long start, long end) {
        return new JourneyDatabase(context).countStartingBetween(start, end);
    }

    public static long countWeekdayJourneys(@NonNull Context context, long start, int weekDay, long end) {
        return new JourneyDatabase(context).countForWeekdayBetween(start, weekDay, end);
    }

    // Media opportunities

    public static void saveResults(@NonNull Context context, @NonNull List<FenvaRaContainer> opportunities) {
        new FenvaRaDatabase(context).insertAll(opportunities);
    }

    public static List<FenvaRa> getOpportunities(@NonNull Context context, long start, long end) {
        return new FenvaRaDatabase(context).getByTimestampRange(start, end);
    }

    public static List<FenvaRa> getMediaOpportunitiesBetween(@NonNull Context context, long start, long end) {
        return getOpportunities(context, start, end);
    }

    public static List<RetrofitFenvaRa> getMediaOpportunities(@NonNull Context context) {
        return new FenvaRaDatabase(context).takeUnsent();
    }

    public static int saveMediaOpportunities(@NonNull Context context, @NonNull List<RetrofitFenvaRa> opportunities, boolean success) {
        return new FenvaRaDatabase(context).updateSent(opportunities, success);
    }

    public static void handleMediaError(@NonNull Context context) {
        new FenvaRaDatabase(context).clearAll();
    }

    // Consumption events

    public static void storeConsumptionEvent(@NonNull Context context, @NonNull ConsumptionEvent event) {
        new ConsumptionEventDatabase(context).insertEvent(event);
    }

    public static Pair<Map<String, ContainerConsumptionEvent>, List<Long>> getConsumptionEventsWithRange(@NonNull Context context) {
        return new ConsumptionEventDatabase(context).loadUncontextualisedEvents();
    }

    public static void storeContextualisedEvents(@NonNull Context context, @NonNull Map<String, ContainerConsumptionEvent> events) {
        new ConsumptionEventDatabase(context).updateEvents(events);
    }

    public static List<ContainerConsumptionEvent> getConsumptionEvents(@NonNull Context context) {
        return new ConsumptionEventDatabase(context).takeUnsentEvents();
    }

    public static int saveConsumptionEvents(@NonNull Context context, @NonNull List<ContainerConsumptionEvent> events, boolean success) {
        return new ConsumptionEventDatabase(context).updateSentStatus(events, success);
    }

    public static List<ConsumptionStats> getConsumptionStats(@NonNull Context context, long start, long end) {
        return new ConsumptionEventDatabase(context).getStatsBetween(start, end);
    }

    public static void handleConsumptionError(@NonNull Context context) {
        new ConsumptionEventDatabase(context).clearAll();
    }

    // Schedules and journals

    public static void saveSchedule(@NonNull Context context, @NonNull ContainerSchedule schedule) {
        new ScheduleStore(context).insertSchedule(schedule);
    }

    public static List<RetrofitSchedule> getSchedules(@NonNull Context context, int scheduleType) {
        return new ScheduleStore(context).takeQueuedSchedules(scheduleType);
    }

    public static int saveSchedules(@NonNull Context context, @NonNull List<RetrofitSchedule> schedules, boolean success) {
        return new ScheduleStore(context).setSentState(schedules, success);
    }

    /**
     * The journey schedule (type 0) stamped within [start, end], or null.
     */
    @Nullable
    public static String getSummaryString(@NonNull Context context, long start, long end) {
        return new ScheduleStore(context).findSerialisedByTime(start, end);
    }

    public static void storeActivityJournal(@NonNull Context context, @NonNull ContainerJournal journal) {
        new ActivityJournalDb(context).insertJournal(journal);
    }

    public static List<ActivityJournal> getAllActivityJournals(@NonNull Context context) {
        return new ActivityJournalDb(context).getAllJournals();
    }

    public static List<ActivityJournal> getActivityJournalsForDay(@NonNull Context context, int weekDay) {
        return new ActivityJournalDb(context).getJournalsForWeekday(weekDay);
    }

    public static void storeConnectivityJournal(@NonNull Context context, @NonNull ContainerJournal journal) {
        new ConnectivityJournalHelper(context).insertEntry(journal);
    }

    public static List<ConnectivityJournal> getAllConnectivityJournals(@NonNull Context context) {
        return new ConnectivityJournalHelper(context).loadAll();
    }

    public static List<ConnectivityJournal> getConnectivityJournalsForDay(@NonNull Context context, int weekDay) {
        return new ConnectivityJournalHelper(context).loadForWeekday(weekDay);
    }

    // Device events

    public static void storeDeviceEvent(@NonNull Context context, @NonNull ContainerDeviceEvent event) {
        new DeviceEventStore(context).insertEvent(event);
    }

    public static List<ContainerDeviceEvent> getDeviceEvents(@NonNull Context context, long start, long end) {
        return new DeviceEventStore(context).getEventsBetween(start, end);
    }
}
