package app.consumption.storage;

import android.content.Context;
import android.location.Location;
import android.util.Pair;

import app.device.DateUtils;
import app.journal.container.ContainerJournal;
import app.journey.model.DetailedEvent;
import app.journey.model.Event;
import app.journey.model.GeofenceEvent;
import app.journey.model.GeotileEvent;
import app.journey.model.Journey;
import app.journey.model.RawEvent;
import app.journey.store.EventRepository;
import app.storage.purge.PreferenceStore;

import com.google.gson.Gson;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ActivityJournal;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ConnectivityJournal;
import com.norrilor.serendipity.internal.modules.location.model.ContainerLocation;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Events stored as their producers store them and read back as the jobs that use them read them.
 */
@RunWith(RobolectricTestRunner.class)
public class EventStoreTest {

    private Context context;
    private PreferenceStore store;
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new PreferenceStore(context);
    }

    @Test
    public void eachEventKindIsReadBackByItsOwnQuery() {
        store.storeEvents(context, Arrays.<Event>asList(
                new RawEvent("activity", "walking", "entry", now - 3000, 3600000),
                new RawEvent("activity", "stationary", "entry", now - 1000, 3600000),
                new GeofenceEvent("geospatial", "public", "entry", "fence-7", "station", 51.5, -0.12, 150, now - 2000, 0),
                new GeotileEvent("geospatial", "geotile", "entry", 512, 340, 10, 1.5, 90, 20, now - 2500, 0),
                new DetailedEvent("connectivity", "wifi", "entry", "home-network", now - 1500, 0)));

        List<RawEvent> activities = store.getSummaries(context, now - 5000, now);
        assertEquals(2, activities.size());
        assertEquals("walking", activities.get(0).subtype);
        assertEquals(3600000, activities.get(0).offset);
        // the engageability call takes the latest activity before now and the latest geofence event
        assertEquals("stationary", EventRepository.getActivityEvent(context, now).subtype);
        assertNull(EventRepository.getActivityEvent(context, now - 3000));
        GeofenceEvent fence = EventRepository.getGeofenceEvent(context);
        assertEquals("fence-7", fence.geofenceId);
        assertEquals(51.5, fence.latitude, 0);
        assertEquals(-0.12, fence.longitude, 0);
        assertEquals(150, fence.radius, 0);
        assertEquals(1, AnalyticsLogger.getGeofenceEventsBetween(context, now - 5000, now).size());

        List<DetailedEvent> connectivity = store.getEventsInRange(context, now - 5000, now);
        assertEquals(1, connectivity.size());
        assertEquals("home-network", connectivity.get(0).detail);
        assertEquals(5, store.getEventCount(context));
    }

    @Test
    public void yesterdaysJournalTakesExactlyYesterdaysEvents() {
        Pair<Long, Long> today = DateUtils.getStartAndEndOfDay(now);
        long midnight = today.first;
        long yesterdayStart = DateUtils.getStartAndEndOfDay(midnight - 1).first;
        store.storeEvents(context, Arrays.<Event>asList(
                new RawEvent("activity", "before", "entry", yesterdayStart - 1, 0),
                new RawEvent("activity", "first", "entry", yesterdayStart, 0),
                new RawEvent("activity", "last", "entry", midnight - 1, 0),
                new RawEvent("activity", "today", "entry", midnight, 0)));

        Pair<Long, Long> yesterday = DateUtils.getStartAndEndOfYesterday(now);
        List<RawEvent> events = store.getSummaries(context, yesterday.first, yesterday.second);
        assertEquals(2, events.size());
        assertEquals("first", events.get(0).subtype);
        assertEquals("last", events.get(1).subtype);
    }

    @Test
    public void journalsAreFiledUnderTheirWeekday() {
        ActivityJournal activity = new Gson().fromJson("{\"id\":\"a\",\"day\":\"2024-03-04\",\"weekDay\":\"monday\",\"segments\":[]}", ActivityJournal.class);
        ConnectivityJournal connectivity = new Gson().fromJson("{\"id\":\"c\",\"day\":\"2024-03-06\",\"weekDay\":\"wednesday\"}", ConnectivityJournal.class);
        AnalyticsLogger.storeActivityJournal(context, new ContainerJournal(activity, now, 0));
        AnalyticsLogger.storeConnectivityJournal(context, new ContainerJournal(connectivity, now, 0));

        assertEquals("monday", AnalyticsLogger.getActivityJournalsForDay(context, Calendar.MONDAY).get(0).getWeekDay());
        assertTrue(AnalyticsLogger.getActivityJournalsForDay(context, Calendar.TUESDAY).isEmpty());
        assertEquals(1, AnalyticsLogger.getConnectivityJournalsForDay(context, Calendar.WEDNESDAY).size());
        assertEquals(1, AnalyticsLogger.getAllActivityJournals(context).size());
    }

    @Test
    public void locationsAreHandedToProcessingInFixOrderOnce() {
        List<Location> batch = new ArrayList<>();
        for (long fix : new long[]{now - 1000, now - 3000, now - 2000}) {
            Location location = new Location("fused");
            location.setTime(fix);
            location.setLatitude(51.5);
            location.setLongitude(-0.1);
            batch.add(location);
        }
        assertEquals(3, store.insertRecord(context, batch, now, 3600000));

        List<ContainerLocation> locations = store.getLocations(context, true);
        assertEquals(3, locations.size());
        for (int i = 1; i < locations.size(); i++) {
            assertTrue("sorted by fix time", locations.get(i - 1).time < locations.get(i).time);
        }
        assertTrue(store.getLocations(context, true).isEmpty());
    }

    @Test
    public void journeysAreFiledUnderTheWeekdayTheyStart() {
        store.storeJourneys(context, Collections.singletonList("{\"journeys\":[{\"start_time\":\"2024-03-04T08:00:00+0000\","
                + "\"end_time\":\"2024-03-04T08:30:00+0000\",\"segments\":[]}]}"));
        long start = DateUtils.parseEpoch("2024-03-04T08:00:00+0000");
        int weekday = DateUtils.getDayOfWeek(start);

        List<Journey> journeys = AnalyticsLogger.getJourneys(context, weekday, start - 1);
        assertEquals(1, journeys.size());
        assertEquals(start, journeys.get(0).startTimestamp);
        assertEquals(1, AnalyticsLogger.countWeekdayJourneys(context, start, weekday, start));
        assertTrue(AnalyticsLogger.getJourneys(context, weekday % 7 + 1, 0).isEmpty());
    }
}
