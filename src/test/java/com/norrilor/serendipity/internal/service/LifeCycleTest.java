package com.norrilor.serendipity.internal.service;

import android.content.Intent;

import app.consumption.storage.AnalyticsLogger;
import app.device.DateUtils;
import app.journey.model.DetailedEvent;
import app.journey.model.Event;
import app.journey.model.RawEvent;
import app.journey.store.EventRepository;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrilor.serendipity.SdkTestCase;
import com.norrilor.serendipity.api.consumption.ConsumptionEvent;
import com.norrilor.serendipity.api.consumption.ConsumptionEventType;
import com.norrilor.serendipity.api.consumption.ConsumptionItemType;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import app.fenvara.manager.FenvaRaHolder;
import app.network.FrameworkFacade;
import app.schedule.model.ContainerSchedule;

import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.norrilor.serendipity.internal.servicelayer.serialisable.framework.FrameworkData;

import org.json.JSONArray;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The daily lifecycle from its job service, and the upload sync with the rules it
 * rests on: lockdown after a refused upload, token refresh.
 */
public class LifeCycleTest extends SdkTestCase {

    private final long now = System.currentTimeMillis();
    private final long hour = 3600000L;

    @Test
    public void theDailyLifecycleBuildsJournalsSchedulesOpportunitiesAndContextAndUploadsThem() throws Exception {
        initialise();
        final String frameworkId = store.getFrameworkData().getFrameworkId();
        final long offset = DateUtils.getTimeZoneOffset();
        final long yesterday = DateUtils.getStartAndEndOfYesterday(now).first;
        store.preferences.edit().putLong("LIFE_CYCLE_TIMESTAMP", yesterday + 7 * hour).apply();
        store.storeEvents(context, Arrays.<Event>asList(
                new RawEvent("activity", "in_vehicle", "entry", yesterday + 8 * hour, offset),
                new RawEvent("activity", "in_vehicle", "exit", yesterday + 9 * hour, offset),
                new DetailedEvent("connectivity", "mobile", "entry", "", yesterday + 8 * hour, offset),
                new DetailedEvent("connectivity", "mobile", "exit", "", yesterday + 10 * hour, offset)));
        EventRepository.storeConsumptionEvent(context, new ConsumptionEvent(new Date(yesterday + 8 * hour + 900000L), new Date(yesterday + 8 * hour + 2700000L),
                ConsumptionItemType.MEDIA, 1, 1800, 1, new JSONArray(), ConsumptionEventType.AUDIO));

        runLifeCycle();

        waitUntil("the uploads", () -> server.requests().size() == 9);
        assertEquals("the config refreshed first", "POST fwm/config 200", routes(server.requests()).get(3));
        assertTrue(store.getLifeCycleTimestamp() >= now);
        assertEquals("filed under yesterday's weekday", 1, AnalyticsLogger.getActivityJournalsForDay(context, DateUtils.getDayOfWeek(yesterday + 8 * hour)).size());
        assertEquals(1, AnalyticsLogger.getAllConnectivityJournals(context).size());

        final JsonObject activitySchedule = upload(frameworkId, "core/activity_schedule", "activities");
        assertEquals("an hour in a vehicle: two half-hour segments", 2, count(activitySchedule.getAsJsonArray("activity_segments"), "\"in_vehicle\""));
        assertEquals(2, count(activitySchedule.getAsJsonArray("likelihood_segments"), "100"));
        final JsonObject connectivitySchedule = upload(frameworkId, "core/connectivity_schedule", "connectivity_schedules");
        assertEquals(4, count(connectivitySchedule.getAsJsonArray("net_segments"), "100"));
        assertEquals(0, count(connectivitySchedule.getAsJsonArray("wifi_segments"), "100"));
        assertEquals("no journeys yet: the default opportunities", 6, server.uploads(frameworkId, "core/combined_media_request").get(0).getAsJsonArray("media_opportunities").size());
        assertEquals("DEFAULT", upload(frameworkId, "core/combined_media_request", "media_opportunities").get("origin").getAsString());
        final JsonObject consumption = upload(frameworkId, "core/consumption", "consumption_items");
        assertEquals("in_vehicle", consumption.getAsJsonArray("activities").get(0).getAsJsonObject().get("activity").getAsString());
        assertEquals(80, consumption.getAsJsonArray("engageabilities").get(0).getAsJsonObject().get("engageability_level").getAsInt());
        final JsonObject report = upload(frameworkId, "fwm/analytics", "analytics");
        assertEquals(1800, report.getAsJsonArray("consumption_stats").get(0).getAsJsonObject().get("duration").getAsInt());

        // Once a day: a second run the same day does nothing.
        runLifeCycle();
        Thread.sleep(300);
        assertEquals(9, server.requests().size());
    }

    /** Today's default media opportunities, queued for upload. */
    private void queueOpportunities() {
        new FenvaRaHolder().manager.createMediaOpportunities(context, store, now, null, null, null);
    }

    @Test
    public void syncUploadsWhatIsQueuedOnceAndMarksItSent() throws Exception {
        initialise();
        final String frameworkId = store.getFrameworkData().getFrameworkId();
        queueOpportunities();
        AnalyticsLogger.saveSchedule(context, new ContainerSchedule("schedule-1",
                "{\"activity_schedule\":{\"day\":\"monday\",\"time_interval\":1800,\"num_journals\":1,\"activity_segments\":[\"walking\"],\"likelihood_segments\":[100]}}", 1, now, 0));

        new FrameworkFacade().startServices(context, store);
        waitUntil("the uploads", () -> server.requests().size() == 5);
        assertEquals("schedule-1", upload(frameworkId, "core/activity_schedule", "activities").get("schedule_id").getAsString());
        assertEquals("[\"walking\"]", upload(frameworkId, "core/activity_schedule", "activities").get("activity_segments").toString());
        assertEquals(6, server.uploads(frameworkId, "core/combined_media_request").get(0).getAsJsonArray("media_opportunities").size());

        new FrameworkFacade().startServices(context, store);
        Thread.sleep(300);
        assertEquals("sent records are not sent again", 5, server.requests().size());
    }

    @Test
    public void anExpiredTokenIsRefreshedBeforeTheUpload() throws Exception {
        initialise();
        final String oldToken = store.getFrameworkData().getAuthenticationToken();
        store.setTokenExpiry(-1);
        queueOpportunities();

        new FrameworkFacade().startServices(context, store);
        waitUntil("the upload", () -> server.requests().size() == 5);
        assertEquals(Arrays.asList("POST fwm/get_auth_token 200", "POST core/combined_media_request 200"), routes(server.requests()).subList(3, 5));
        assertTrue(store.isTokenValid());
        assertFalse(oldToken.equals(store.getFrameworkData().getAuthenticationToken()));
    }

    @Test
    public void aRefusedRequestLocksTheSyncDownRecordsTheErrorAndKeepsTheRecordsForLater() throws Exception {
        initialise();
        final FrameworkData valid = store.getFrameworkData();
        final FrameworkData wrong = store.getFrameworkData();
        wrong.setAuthenticationToken("not-the-token");
        store.setFrameworkData(wrong);

        // The blocking config refresh: refused, locked down, recorded.
        assertFalse(FrameworkFacade.isInitialised(context, store));
        assertTrue(store.isInLockDown());
        assertEquals(Arrays.asList("CONFIG 401"), apiErrors());

        // An upload refused the same way.
        store.setLockDownExpiry(0);
        queueOpportunities();
        new FrameworkFacade().startServices(context, store);
        waitUntil("the refused upload's error", () -> apiErrors().size() == 2);
        assertEquals("combined_media_request 401", apiErrors().get(1));
        assertTrue(store.isInLockDown());
        new FrameworkFacade().startServices(context, store);
        Thread.sleep(300);
        assertEquals("nothing is sent in lockdown", 5, server.requests().size());

        // Offline: nothing is sent either.
        store.setLockDownExpiry(0);
        store.setFrameworkData(valid);
        final ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE));
        connectivity.setActiveNetworkInfo(null);
        new FrameworkFacade().startServices(context, store);
        assertEquals(5, server.requests().size());

        // Back online after the lockdown: the refused record goes again.
        connectivity.setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        new FrameworkFacade().startServices(context, store);
        waitUntil("the upload", () -> server.uploads(valid.getFrameworkId(), "core/combined_media_request").size() == 1);
    }

    private List<String> apiErrors() {
        final List<String> errors = new ArrayList<>();
        for (APIError error : store.getAllApiErrors(context)) {
            errors.add(error.api + " " + error.error);
        }
        return errors;
    }

    private void runLifeCycle() {
        Robolectric.buildService(LifeCycleJobIntentService.class).create().get().onHandleWork(new Intent().putExtra("lifecycle_manager_timestamp", now));
    }

    /** The first record of the first upload on a route. */
    private JsonObject upload(String frameworkId, String route, String list) {
        return server.uploads(frameworkId, route).get(0).getAsJsonArray(list).get(0).getAsJsonObject();
    }

    private static int count(JsonArray values, String value) {
        int count = 0;
        for (int i = 0; i < values.size(); i++) {
            count += values.get(i).toString().equals(value) ? 1 : 0;
        }
        return count;
    }
}
