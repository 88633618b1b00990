package app.consumption.storage;

import android.content.Context;

import app.analytics.model.ContainerAnalytics;
import app.fenvara.container.FenvaRaContainer;
import app.journey.model.Slate;
import app.journey.store.EventRepository;
import app.schedule.model.ContainerSchedule;
import app.storage.purge.PreferenceStore;

import com.google.gson.Gson;
import com.norrilor.serendipity.api.consumption.ConsumptionEvent;
import com.norrilor.serendipity.api.consumption.ConsumptionEventType;
import com.norrilor.serendipity.api.consumption.ConsumptionItemType;
import com.norrilor.serendipity.internal.consumption.model.ContainerConsumptionEvent;
import com.norrilor.serendipity.internal.lifecycle.opportunities.model.FenvaRa;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.AnalyticsModel;
import com.norrilor.serendipity.internal.servicelayer.serialisable.bimble.RetrofitBimble;
import com.norrilor.serendipity.internal.servicelayer.serialisable.schedule.RetrofitSchedule;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The upload queues as the sync tasks and their callbacks use them through PreferenceStore: a take
 * hands each stored row out once, a failed send puts it back, a successful one marks it sent.
 */
@RunWith(RobolectricTestRunner.class)
public class SyncQueueTest {

    private Context context;
    private PreferenceStore store;
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new PreferenceStore(context);
    }

    private static <T> List<T> assertQueueCycle(String queue, int rows, Supplier<List<T>> take,
                                                BiFunction<List<T>, Boolean, Integer> save) {
        List<T> taken = take.get();
        assertEquals(queue, rows, taken.size());
        assertTrue(queue + ": taken rows are not handed out twice", take.get().isEmpty());
        assertEquals(queue, rows, (int) save.apply(taken, false));
        List<T> again = take.get();
        assertEquals(queue + ": re-queued after a failed send", rows, again.size());
        assertEquals(queue, rows, (int) save.apply(again, true));
        assertTrue(queue + ": sent rows stay sent", take.get().isEmpty());
        return taken;
    }

    @Test
    public void slatesAnalyticsAndMediaOpportunitiesAreTakenOnceRequeuedOnFailureAndKeptSent() {
        AnalyticsLogger.insertSlates(context, Arrays.asList(
                new Slate("slate-1", 60, 900, 300, 2, "{\"geo_tile\":{\"tile_x\":1,\"tile_y\":2,\"zoom_level\":14}}", now, 0),
                new Slate("slate-2", 60, 900, 300, 2, "{\"geo_tile\":{\"tile_x\":1,\"tile_y\":3,\"zoom_level\":14}}", now, 0)));
        assertEquals("slate-1", assertQueueCycle("slates", 2, () -> store.getSlates(context),
                (items, ok) -> store.saveSlates(context, items, ok)).get(0).getSlateId());
        assertEquals(2, store.getRecordsBetween(context, now, now).size());

        store.insertRecord(context, new ContainerAnalytics("analytics-1", new Gson().toJson(new AnalyticsModel()), now, 0));
        List<AnalyticsModel> models = assertQueueCycle("analytics", 1, () -> store.getAnalyticsModels(context),
                (items, ok) -> store.insertAnalytics(context, items, ok));
        assertEquals("analytics-1", models.get(0).getAnalyticsId());

        FenvaRa opportunity = new Gson().fromJson("{\"start_time\":\"2024-03-04T08:00:00+0000\",\"duration\":1800,"
                + "\"accepted_media\":[\"AUDIO\"],\"origin\":\"SCHEDULE\"}", FenvaRa.class);
        FenvaRaContainer container = new FenvaRaContainer(opportunity, now, 0);
        store.saveResults(context, Collections.singletonList(container));
        assertEquals(container.mediaOppId, assertQueueCycle("media opportunities", 1, () -> store.getMediaOpportunities(context),
                (items, ok) -> store.saveMediaOpportunities(context, items, ok)).get(0).getMediaOppId());
        List<FenvaRa> stored = store.getOpportunities(context, now, now);
        assertEquals(1800, stored.get(0).getDuration());
        assertEquals("SCHEDULE", stored.get(0).getOrigin());
    }

    @Test
    public void schedulesAreQueuedPerTypeWithTheirOwnPart() {
        String connectivity = "{\"connectivity_schedule\":{\"day\":\"monday\",\"time_interval\":30,\"num_journals\":4,"
                + "\"wifi_segments\":[1,0],\"net_segments\":[0,1],\"gps_segments\":[0,0]}}";
        AnalyticsLogger.saveSchedule(context, new ContainerSchedule("connectivity-1", connectivity, 2, now, 0));
        // A schedule row without its part is passed over, and doesn't hold back the rows after it.
        AnalyticsLogger.saveSchedule(context, new ContainerSchedule("activity-0", "{}", 1, now, 0));
        AnalyticsLogger.saveSchedule(context, new ContainerSchedule("activity-1", "{\"activity_schedule\":{\"day\":\"monday\"}}", 1, now, 0));
        AnalyticsLogger.saveSchedule(context, new ContainerSchedule("journeys-1", "{\"schedules\":[{\"day\":\"monday\",\"calendar_segments\":[]}]}", 0, now, 0));

        List<RetrofitSchedule> taken = assertQueueCycle("connectivity schedules", 1, () -> store.getSchedules(context, 2),
                (items, ok) -> store.saveSchedules(context, items, ok));
        assertEquals("connectivity-1", taken.get(0).getScheduleId());
        assertEquals(30, taken.get(0).timeInterval);
        assertEquals(2, taken.get(0).scheduleType);
        assertQueueCycle("activity schedules", 1, () -> store.getSchedules(context, 1),
                (items, ok) -> store.saveSchedules(context, items, ok));
        // the engageability call reads today's journey schedule back by its time
        assertTrue(store.getSummaryString(context, now - 1000, now + 1000).contains("calendar_segments"));
    }

    @Test
    public void journeysAreStoredFromTheirJsonAndUploadedWithoutPoiIds() {
        store.storeJourneys(context, Collections.singletonList("{\"journeys\":[{\"start_time\":\"2024-03-04T08:00:00+0000\","
                + "\"end_time\":\"2024-03-04T08:30:00+0000\",\"segments\":[{\"segment_id\":1,\"activity\":\"walking\","
                + "\"start\":{\"geohash\":\"gcpvj0\",\"poi_id\":\"home\"},\"end\":{\"geohash\":\"gcpvj9\",\"poi_id\":\"work\"}}]}]}"));

        List<RetrofitBimble> bimbles = assertQueueCycle("journeys", 1, () -> store.getBimbles(context),
                (items, ok) -> store.saveBimbles(context, items, ok));
        assertEquals("", bimbles.get(0).segments.get(0).start.poiId);
        assertEquals("gcpvj9", bimbles.get(0).segments.get(0).getEnd().getGeohash());
        assertEquals(1, AnalyticsLogger.countJourneys(context, 0, now));
    }

    @Test
    public void consumptionEventsAreUploadedOnlyOnceContextualised() throws Exception {
        EventRepository.storeConsumptionEvent(context, new ConsumptionEvent(new Date(now - 60_000), new Date(now),
                ConsumptionItemType.MEDIA, 1.5, 60, 1, new JSONArray("[\"station-1\"]"), ConsumptionEventType.AUDIO));
        EventRepository.storeConsumptionEvent(context, new ConsumptionEvent(new Date(now - 600_000), new Date(now - 300_000),
                ConsumptionItemType.MEDIA, 1, 300, 1, null, ConsumptionEventType.AUDIO));
        assertTrue(store.getConsumptionEvents(context).isEmpty());

        // the daily lifecycle reads the new events and the range they span, then stores their context
        android.util.Pair<Map<String, ContainerConsumptionEvent>, List<Long>> pending = AnalyticsLogger.getConsumptionEventsWithRange(context);
        assertEquals(2, pending.first.size());
        assertEquals(Arrays.asList(now - 600_000, now), pending.second);
        for (ContainerConsumptionEvent event : pending.first.values()) {
            event.setInOpp(1);
            event.setActivities(Collections.<Object>singletonList("walking"));
            event.setLocations(Collections.emptyList());
            event.setEngageabilities(Collections.emptyList());
            event.setAcceptedMedia(Collections.singletonList("AUDIO"));
        }
        AnalyticsLogger.storeContextualisedEvents(context, pending.first);
        assertTrue(AnalyticsLogger.getConsumptionEventsWithRange(context).first.isEmpty());

        List<ContainerConsumptionEvent> sent = assertQueueCycle("consumption events", 2, () -> store.getConsumptionEvents(context),
                (items, ok) -> store.saveConsumptionEvents(context, items, ok));
        for (ContainerConsumptionEvent event : sent) {
            assertEquals(Collections.singletonList("walking"), event.getActivities());
            assertEquals(ConsumptionItemType.MEDIA, event.getConsumptionItemType());
        }
        assertEquals(2, store.getConsumptionStats(context, now - 600_000, now).size());
    }
}
