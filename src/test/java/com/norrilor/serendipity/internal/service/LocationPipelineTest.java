package com.norrilor.serendipity.internal.service;

import android.Manifest;
import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.SystemClock;

import app.consumption.storage.AnalyticsLogger;
import app.consumption.storage.JourneyEventDatabase;
import app.device.DateUtils;
import app.journey.model.DetailedEvent;
import app.journey.model.Event;
import app.journey.model.GeofenceEvent;
import app.journey.model.JourneyEvent;
import app.journey.model.RawEvent;
import app.location.geofence.GeofenceManager;

import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;
import com.google.android.gms.location.Geofence;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.norrilor.serendipity.SdkTestCase;
import com.norrilor.serendipity.api.Serendipity;
import com.norrilor.serendipity.internal.receiver.ActivityTransitionReceiver;
import com.norrilor.serendipity.internal.receiver.GeofenceReceiver;
import com.norrilor.serendipity.internal.receiver.LocationReceiver;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The location side, each started the way the system starts it: the intents the Play
 * services PendingIntents carry, the job service's work, Serendipity.process.
 */
public class LocationPipelineTest extends SdkTestCase {

    private final long now = System.currentTimeMillis();

    @Test
    public void locationsAreBatchedAndTheJobProcessesThemWithABatterySample() throws Exception {
        initialise();
        final Location[] locations = new Location[18];
        for (int i = 0; i < locations.length; i++) {
            locations[i] = location(51.5 + i * 0.01, -0.1, now - (18 - i) * 60000L);
        }
        new LocationReceiver().onReceive(context, locationIntent(locations));
        assertEquals(18, AnalyticsLogger.getLocations(context, false).size());

        // More than the batch threshold (at most 17) is pending: the processing job is enqueued.
        final List<Integer> jobs = new ArrayList<>();
        for (JobInfo job : ((JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE)).getAllPendingJobs()) {
            jobs.add(job.getId());
        }
        assertTrue(String.valueOf(jobs), jobs.contains(LocationJobIntentService.JOB_ID));

        Robolectric.buildService(LocationJobIntentService.class).create().get().onHandleWork(new Intent().putExtra("serialised_container_locations", true));
        assertTrue(AnalyticsLogger.getLocations(context, false).isEmpty());
        assertEquals(1, AnalyticsLogger.getDeviceEvents(context, now - 1, System.currentTimeMillis() + 1).size());
    }

    @Test
    public void processTurnsTwoVisitsAndTheDriveBetweenIntoAJourneyAndSlatesAndUploadsThem() throws Exception {
        initialise();
        sampleEveryJourney();
        final String frameworkId = store.getFrameworkData().getFrameworkId();
        final long t0 = now - 6 * 3600000L;
        final long minute = 60000L;
        // An hour and a half at A, a drive north through two tiles to B, an hour and a half at B, off
        // again; the car was entered just before leaving A.
        store.insertRecord(context, Arrays.asList(
                location(51.5000, -0.1000, t0), location(51.5001, -0.1001, t0 + 30 * minute),
                location(51.5002, -0.1000, t0 + 60 * minute), location(51.5001, -0.1000, t0 + 85 * minute),
                location(51.5270, -0.1000, t0 + 90 * minute), location(51.5540, -0.1000, t0 + 100 * minute),
                location(51.5810, -0.1000, t0 + 110 * minute), location(51.5811, -0.1001, t0 + 150 * minute),
                location(51.5810, -0.1002, t0 + 190 * minute), location(51.6080, -0.1000, t0 + 200 * minute)),
                now, DateUtils.getTimeZoneOffset());
        store.storeEvents(context, Collections.<Event>singletonList(new RawEvent("activity", "in_vehicle", "entry", t0 + 85 * minute, DateUtils.getTimeZoneOffset())));

        Serendipity.process(context);

        waitUntil("the slate and journey uploads", () -> !server.uploads(frameworkId, "core/slate").isEmpty()
                && !server.uploads(frameworkId, "core/bimble").isEmpty());
        final JsonArray slates = server.uploads(frameworkId, "core/slate").get(0).getAsJsonArray("slates");
        assertEquals("the tiles entered on the drive, B's included", 3, slates.size());
        for (int i = 0; i < slates.size(); i++) {
            final JsonObject slate = slates.get(i).getAsJsonObject();
            assertEquals(14, slate.getAsJsonObject("geo_tile").get("zoom_level").getAsInt());
            assertTrue(slate.has("timestamp") && slate.has("in_out") && slate.has("demographic_profile"));
        }
        final JsonArray journeys = server.uploads(frameworkId, "core/bimble").get(0).getAsJsonArray("bimbles");
        assertEquals(1, journeys.size());
        final JsonArray segments = journeys.get(0).getAsJsonObject().getAsJsonArray("segments");
        assertEquals(1, segments.size());
        assertEquals("in_vehicle", segments.get(0).getAsJsonObject().get("activity").getAsString());
        assertEquals(1, AnalyticsLogger.getJourneys(context, 0L).size());
        assertTrue(AnalyticsLogger.getLocations(context, false).isEmpty());
    }

    @Test
    public void aLocationRefreshesThePoisOfItsTileAndGeofencesTheNearestAndTheirTransitionsAreRecorded() throws Exception {
        initialise();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_BACKGROUND_LOCATION);
        context.sendBroadcast(locationIntent(location(51.5150, -0.1420, now)).setClass(context, LocationReceiver.class));
        shadowOf(android.os.Looper.getMainLooper()).idle();

        waitUntil("the geofences", () -> GeofenceManager.geofences.size() == 7);
        assertTrue(routes(server.requests()).contains("GET fwm/get_geo_points 200"));
        final Map<String, String> pois = store.getProperties(context);
        assertEquals("the stand-in's POIs in the location's zoom-10 tile", 7, pois.size());
        final List<String> fenced = new ArrayList<>();
        for (Geofence geofence : GeofenceManager.geofences) {
            fenced.add(geofence.getRequestId());
        }
        assertEquals(pois.keySet(), new java.util.HashSet<>(fenced));
        assertTrue(store.preferences.getLong("GEOFENCE_UPDATE_DISTANCE", 0) > 1500);

        // Entering the geofence around Oxford Circus.
        new GeofenceReceiver().onReceive(context, geofenceIntent(Geofence.GEOFENCE_TRANSITION_ENTER, location(51.5151, -0.1419, now + 60000L), "poi-ldn-001"));
        final List<GeofenceEvent> events = AnalyticsLogger.getGeofenceEventsBetween(context, now, now + 60000L);
        assertEquals(1, events.size());
        final GeofenceEvent entered = events.get(0);
        assertEquals(Arrays.asList("public", "entry", "poi-ldn-001", pois.get("poi-ldn-001")),
                Arrays.asList(entered.subtype, entered.transition, entered.geofenceId, entered.geofenceName));
        assertEquals(51.5152, entered.latitude, 0.0001);
        final JourneyEventDatabase journeyEvents = new JourneyEventDatabase(context);
        journeyEvents.open();
        final List<JourneyEvent> journey = journeyEvents.getEventsBefore(now + 60000L);
        journeyEvents.close();
        assertEquals(1, journey.size());
        assertEquals("poi-ldn-001", journey.get(0).poiId);
    }

    @Test
    public void activityTransitionsAndConnectivityChangesBecomeEventsForTheJournals() throws Exception {
        final long elapsed = SystemClock.elapsedRealtimeNanos();
        new ActivityTransitionReceiver().onReceive(context, activityIntent(
                new ActivityTransitionEvent(DetectedActivity.STILL, ActivityTransition.ACTIVITY_TRANSITION_EXIT, elapsed),
                new ActivityTransitionEvent(DetectedActivity.WALKING, ActivityTransition.ACTIVITY_TRANSITION_ENTER, elapsed)));
        final List<RawEvent> activities = AnalyticsLogger.getActivityEventsBetween(context, now - 60000L, System.currentTimeMillis());
        final List<String> transitions = new ArrayList<>();
        for (RawEvent activity : activities) {
            transitions.add(activity.subtype + " " + activity.direction);
        }
        Collections.sort(transitions);
        assertEquals(Arrays.asList("stationary exit", "walking entry"), transitions);
        assertEquals(DetectedActivity.WALKING, store.getLastActivityRecognition());

        // On wifi with GPS on, then on mobile data with GPS off: each location sample records the
        // links that came and went.
        final ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        final WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
        final LocationManager locations = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final WifiInfo wifiInfo = org.robolectric.shadows.ShadowWifiInfo.newInstance();
        shadowOf(wifiInfo).setSSID("home-net");
        shadowOf(wifi).setConnectionInfo(wifiInfo);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        LocationReceiver.recordConnectivity(context, store);
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, NetworkInfo.State.CONNECTED));
        shadowOf(locations).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
        new LocationReceiver().onReceive(context, locationIntent(location(51.5, -0.1, now)));

        final List<String> samples = new ArrayList<>();
        for (DetailedEvent event : AnalyticsLogger.getEventsInRange(context, now - 60000L, System.currentTimeMillis())) {
            samples.add(event.subtype + " " + event.direction + " " + event.detail);
        }
        Collections.sort(samples);
        assertEquals(Arrays.asList("gps entry ", "gps exit ", "mobile entry ", "wifi entry \"home-net\"", "wifi exit "), samples);
    }
}
