package app.storage.purge;

import android.content.Context;

import app.analytics.model.ContainerAnalytics;
import app.consumption.storage.AnalyticsLogger;
import app.consumption.storage.PoiDatabase;
import app.consumption.storage.VisitedLocationDatabase;
import app.device.DateUtils;
import app.fenvara.container.FenvaRaContainer;
import app.journal.container.ContainerJournal;
import app.journey.model.Event;
import app.journey.model.Journey;
import app.journey.model.RawEvent;
import app.journey.model.Slate;
import app.journey.model.VisitedLocation;
import app.journey.store.EventRepository;
import app.schedule.model.ContainerSchedule;

import com.google.gson.Gson;
import com.norrilor.serendipity.api.consumption.ConsumptionEvent;
import com.norrilor.serendipity.api.consumption.ConsumptionEventType;
import com.norrilor.serendipity.api.consumption.ConsumptionItemType;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ActivityJournal;
import com.norrilor.serendipity.internal.lifecycle.journal.model.ConnectivityJournal;
import com.norrilor.serendipity.internal.lifecycle.opportunities.model.FenvaRa;
import com.norrilor.serendipity.internal.modules.poi.model.ContainerPOI;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.storage.model.ContainerDeviceEvent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Calendar;
import java.util.Date;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class PurgeManagerTest {

    private static final long DAY = TimeUnit.DAYS.toMillis(1);
    private static final long MAX = Long.MAX_VALUE / 2;

    private Context context;
    private PreferenceStore store;
    private final long now = System.currentTimeMillis();

    @Before
    public void setUp() {
        context = RuntimeEnvironment.getApplication();
        store = new PreferenceStore(context);
    }

    private void storeRowsAt(long timestamp) {
        String id = "row-" + timestamp;
        AnalyticsLogger.storeActivityJournal(context, new ContainerJournal(new Gson().fromJson("{\"weekDay\":\"monday\"}", ActivityJournal.class), timestamp, 0));
        AnalyticsLogger.storeConnectivityJournal(context, new ContainerJournal(new Gson().fromJson("{\"weekDay\":\"monday\"}", ConnectivityJournal.class), timestamp, 0));
        AnalyticsLogger.saveSchedule(context, new ContainerSchedule(id, "{\"activity_schedule\":{}}", 1, timestamp, 0));
        AnalyticsLogger.storeJourneys(context, Collections.singletonList(new Journey(id, "[]", 2, timestamp, timestamp + 1, 0)));
        store.storeEvents(context, Collections.<Event>singletonList(new RawEvent("activity", "walking", "entry", timestamp, 0)));
        VisitedLocationDatabase visits = new VisitedLocationDatabase(context);
        visits.openDatabase();
        visits.insertVisitedLocation(new VisitedLocation(id, 51.5, -0.1, timestamp, timestamp + 1, 1, 0));
        visits.close();
        store.insertRecord(context, new ContainerAnalytics(id, "{}", timestamp, 0));
        AnalyticsLogger.insertSlates(context, Collections.singletonList(new Slate(id, 1, 1, 1, 1, "{}", timestamp, 0)));
        EventRepository.storeConsumptionEvent(context, new ConsumptionEvent(new Date(timestamp), new Date(timestamp + 1),
                ConsumptionItemType.MEDIA, 1, 1, 1, null, ConsumptionEventType.AUDIO));
        store.saveResults(context, Collections.singletonList(new FenvaRaContainer(new FenvaRa(), timestamp, 0)));
        new PoiDatabase(context).insertPois(Collections.singletonList(new ContainerPOI(id, "gcpvj0", timestamp)));
        store.storeDeviceEvent(context, new ContainerDeviceEvent(2, 4, 4, 80, 30.5, timestamp, 0));
    }

    private Map<String, Integer> rowsPerStore() {
        Map<String, Integer> rows = new LinkedHashMap<>();
        rows.put("activity journals", AnalyticsLogger.getAllActivityJournals(context).size());
        rows.put("connectivity journals", AnalyticsLogger.getAllConnectivityJournals(context).size());
        rows.put("schedules", store.getSchedules(context, 1).size());
        rows.put("journeys", AnalyticsLogger.getJourneys(context, 0).size());
        rows.put("events", store.getSummaries(context, 0, MAX).size());
        rows.put("visited locations", store.getJourneysSince(context, MAX).size());
        rows.put("analytics", store.getAnalyticsModels(context).size());
        rows.put("slates", store.getRecordsBetween(context, 0, MAX).size());
        rows.put("consumption events", store.getConsumptionStats(context, 0, MAX).size());
        rows.put("media opportunities", store.getOpportunities(context, 0, MAX).size());
        rows.put("pois", store.getCounts(context, true).first.size());
        rows.put("device events", store.getDeviceEvents(context, 0, MAX).size());
        return rows;
    }

    private static void assertEveryStoreHolds(int expected, Map<String, Integer> rows) {
        for (Map.Entry<String, Integer> entry : rows.entrySet()) {
            assertEquals(entry.getKey(), expected, (int) entry.getValue());
        }
    }

    private long monthsFrom(long timestamp, int months) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timestamp);
        calendar.add(Calendar.MONTH, months);
        return calendar.getTimeInMillis();
    }

    @Test
    public void duePurgeRemovesRowsOlderThanAYearFromEveryStoreAndKeepsTheRest() {
        store.preferences.edit().putLong("INSTALL_TIMESTAMP", now - 450 * DAY).commit();
        storeRowsAt(now - 400 * DAY);
        storeRowsAt(now - 10 * DAY);

        new PurgeManager().purge(context, store, now);

        assertEveryStoreHolds(1, rowsPerStore());
        assertEquals(monthsFrom(now, 2), store.sharedPreferences.getLong("PURGE_TIMESTAMP", 0));
    }

    @Test
    public void purgeWaitsFourteenMonthsFromInstall() {
        long installed = now - 10 * DAY;
        store.preferences.edit().putLong("INSTALL_TIMESTAMP", installed).commit();
        storeRowsAt(now - 400 * DAY);

        new PurgeManager().purge(context, store, now);

        assertEveryStoreHolds(1, rowsPerStore());
        assertEquals(monthsFrom(installed, 14), store.sharedPreferences.getLong("PURGE_TIMESTAMP", 0));
    }

    @Test
    public void a422DropsThatApisQueueAndTheStoredErrors() {
        store.preferences.edit().putLong("INSTALL_TIMESTAMP", now).commit();
        int today = DateUtils.getDayOfYear(now);
        storeRowsAt(now);
        store.addTimedEvent(context, today, new Gson().toJson(new APIError("analytics", 500, DateUtils.formatDate(now), 1)));

        new PurgeManager().purge(context, store, now);
        assertEquals(1, store.getAllApiErrors(context).size());
        assertEquals(1, store.getRecordsBetween(context, 0, MAX).size());

        store.addTimedEvent(context, today, new Gson().toJson(new APIError("slate", 422, DateUtils.formatDate(now), 1)));
        new PurgeManager().purge(context, store, now);

        assertTrue(store.getRecordsBetween(context, 0, MAX).isEmpty());
        assertEquals(1, store.getAnalyticsModels(context).size());
        assertTrue(store.getAllApiErrors(context).isEmpty());
    }
}
