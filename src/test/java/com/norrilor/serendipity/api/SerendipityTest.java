package com.norrilor.serendipity.api;

import android.util.Pair;

import app.consumption.storage.AnalyticsLogger;
import app.device.DateUtils;
import app.journal.JournalCreator;
import app.journey.model.DetailedEvent;
import app.journey.model.Event;
import app.journey.model.RawEvent;

import com.google.gson.Gson;
import com.norrilor.serendipity.SdkTestCase;
import com.norrilor.serendipity.api.connectivity.ConnectivitySchedule;
import com.norrilor.serendipity.api.connectivity.ConnectivityScheduleDay;
import com.norrilor.serendipity.api.connectivity.ConnectivityScheduleRetrievedError;
import com.norrilor.serendipity.api.connectivity.OnConnectivityScheduleRetrievedListener;
import com.norrilor.serendipity.api.consumption.ConsumptionEvent;
import com.norrilor.serendipity.api.consumption.ConsumptionEventNotifyError;
import com.norrilor.serendipity.api.consumption.ConsumptionEventType;
import com.norrilor.serendipity.api.consumption.ConsumptionItemType;
import com.norrilor.serendipity.api.consumption.OnConsumptionEventNotifyListener;
import com.norrilor.serendipity.api.contentpreference.ContentPreferenceGetError;
import com.norrilor.serendipity.api.contentpreference.ContentPreferenceSetError;
import com.norrilor.serendipity.api.contentpreference.OnContentPreferenceGetListener;
import com.norrilor.serendipity.api.contentpreference.OnContentPreferenceSetListener;
import com.norrilor.serendipity.api.context.CurrentContext;
import com.norrilor.serendipity.api.context.CurrentContextGetError;
import com.norrilor.serendipity.api.context.OnCurrentContextRetrievedListener;
import com.norrilor.serendipity.api.demographic.DemographicData;
import com.norrilor.serendipity.api.demographic.DemographicDataGetError;
import com.norrilor.serendipity.api.demographic.DemographicDataSetError;
import com.norrilor.serendipity.api.demographic.Gender;
import com.norrilor.serendipity.api.demographic.LSI;
import com.norrilor.serendipity.api.demographic.OnDemographicDataGetListener;
import com.norrilor.serendipity.api.demographic.OnDemographicDataSetListener;
import com.norrilor.serendipity.api.demographic.SEI;
import com.norrilor.serendipity.api.engageability.Engageability;
import com.norrilor.serendipity.api.engageability.EngageabilityGetError;
import com.norrilor.serendipity.api.engageability.EngageabilityMediaFormat;
import com.norrilor.serendipity.api.engageability.OnEngageabilityRetrievedListener;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.api.initialise.InitialiseError;
import com.norrilor.serendipity.api.initialise.OnInitialiseListener;
import com.norrilor.serendipity.api.opportunities.FenvaRa;
import com.norrilor.serendipity.api.opportunities.FenvaRaError;
import com.norrilor.serendipity.api.opportunities.FenvaRaOrigin;
import com.norrilor.serendipity.api.opportunities.OnMediaOpportunitiesRetrievedListener;
import com.norrilor.serendipity.api.userdata.DeleteUserDataError;
import com.norrilor.serendipity.api.userdata.ExportUserDataError;
import com.norrilor.serendipity.api.userdata.OnDeleteUserDataListener;
import com.norrilor.serendipity.api.userdata.OnExportUserDataListener;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.receiver.ActivityTransitionReceiver;
import com.norrilor.serendipity.internal.servicelayer.serialisable.analytics.APIError;
import com.google.android.gms.location.ActivityTransition;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.DetectedActivity;

import android.Manifest;
import android.os.SystemClock;

import app.location.journey.MonitorRegistrar;

import org.json.JSONArray;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The public API, each call through the Serendipity facade as an app makes it, and the
 * gates every call passes: consent, registration, the API limit.
 */
public class SerendipityTest extends SdkTestCase {

    private final long now = System.currentTimeMillis();

    // ----- listeners that hand their result to a future

    private static OnInitialiseListener initialised(CompletableFuture<Object> result) {
        return new OnInitialiseListener() {
            public void onSuccess() { result.complete("success"); }
            public void onError(InitialiseError error, String message) { result.complete(error.name()); }
        };
    }

    private static OnConsumptionEventNotifyListener notified(CompletableFuture<Object> result) {
        return new OnConsumptionEventNotifyListener() {
            public void onSuccess() { result.complete("success"); }
            public void onError(ConsumptionEventNotifyError error, String message) { result.complete(error.name()); }
        };
    }

    private static OnEngageabilityRetrievedListener engageability(CompletableFuture<Object> result) {
        return new OnEngageabilityRetrievedListener() {
            public void onSuccess(Engageability engageability) { result.complete(engageability); }
            public void onError(EngageabilityGetError error, String message) { result.complete(error); }
        };
    }

    private static OnMediaOpportunitiesRetrievedListener opportunities(CompletableFuture<Object> result) {
        return new OnMediaOpportunitiesRetrievedListener() {
            public void onSuccess(List<FenvaRa> mediaOpportunities) { result.complete(mediaOpportunities); }
            public void onError(FenvaRaError error, String message) { result.complete(error); }
        };
    }

    private static OnConnectivityScheduleRetrievedListener schedule(CompletableFuture<Object> result) {
        return new OnConnectivityScheduleRetrievedListener() {
            public void onSuccess(ConnectivitySchedule schedule) { result.complete(schedule); }
            public void onError(ConnectivityScheduleRetrievedError error, String message) { result.complete(error); }
        };
    }

    private static OnCurrentContextRetrievedListener currentContext(CompletableFuture<Object> result) {
        return new OnCurrentContextRetrievedListener() {
            public void onSuccess(CurrentContext currentContext) { result.complete(currentContext); }
            public void onError(CurrentContextGetError error, String message) { result.complete(error); }
        };
    }

    private static OnDemographicDataSetListener demographicSet(CompletableFuture<Object> result) {
        return new OnDemographicDataSetListener() {
            public void onSuccess() { result.complete("success"); }
            public void onError(DemographicDataSetError error, String message) { result.complete(error); }
        };
    }

    private static OnDemographicDataGetListener demographicGet(CompletableFuture<Object> result) {
        return new OnDemographicDataGetListener() {
            public void onSuccess(DemographicData data) { result.complete(data); }
            public void onError(DemographicDataGetError error, String message) { result.complete(error); }
        };
    }

    private static OnContentPreferenceSetListener preferenceSet(CompletableFuture<Object> result) {
        return new OnContentPreferenceSetListener() {
            public void onSuccess() { result.complete("success"); }
            public void onError(ContentPreferenceSetError error, String message) { result.complete(error); }
        };
    }

    private static OnContentPreferenceGetListener preferenceGet(CompletableFuture<Object> result) {
        return new OnContentPreferenceGetListener() {
            public void onSuccess(JSONArray preferences) { result.complete(preferences.toString()); }
            public void onError(ContentPreferenceGetError error, String message) { result.complete(error); }
        };
    }

    private static OnExportUserDataListener exported(CompletableFuture<Object> result) {
        return new OnExportUserDataListener() {
            public void onSuccess(String exportId) { result.complete(exportId); }
            public void onError(ExportUserDataError error, String message) { result.complete(error); }
        };
    }

    private static OnDeleteUserDataListener deleted(CompletableFuture<Object> result) {
        return new OnDeleteUserDataListener() {
            public void onSuccess() { result.complete("success"); }
            public void onError(DeleteUserDataError error, String message) { result.complete(error); }
        };
    }

    private ConsumptionEvent listening(long start, long end) {
        return new ConsumptionEvent(new Date(start), new Date(end), ConsumptionItemType.MEDIA, 1, (int) ((end - start) / 1000), 1,
                new JSONArray().put("station-1"), ConsumptionEventType.AUDIO);
    }

    // ----- The public API

    @Test
    public void attachThenInitialiseRegistersAuthenticatesAndFetchesTheConfig() throws Exception {
        // Attached by the app: the location monitor is requested whether or not it is initialised.
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        Serendipity.with(context);
        waitUntil("location updates requested", MonitorRegistrar.locationMonitoringEnabled::get);
        assertFalse(Serendipity.isInitialised(context));
        initialise();

        assertEquals(Arrays.asList("POST fwm/register 200", "POST fwm/get_auth_token 200", "POST fwm/config 200"), routes(server.requests()));
        assertTrue(Serendipity.isInitialised(context));
        assertEquals(server.frameworkIds().iterator().next(), store.getFrameworkData().getFrameworkId());
        assertTrue(store.isTokenValid());
        assertEquals(14, store.getWeeklyScheduleDays());
        assertNotNull(store.preferences.getString("HASHED_LOCATION_HOME", null));

        // Registered: a second initialise succeeds at once, with no request.
        final Serendipity again = new Serendipity(context);
        assertEquals("success", await(result -> again.initialise(new ClientConfiguration("client-1", "secret-1"), initialised(result))));
        assertEquals(3, server.requests().size());
    }

    @Test
    public void notifyConsumptionEventStoresItForContextualisation() throws Exception {
        final Serendipity serendipity = initialise();
        assertEquals("success", await(result -> serendipity.notifyConsumptionEvent(listening(now - 600000, now), notified(result))));

        final Pair<java.util.Map<String, com.norrilor.serendipity.internal.consumption.model.ContainerConsumptionEvent>, List<Long>> stored =
                AnalyticsLogger.getConsumptionEventsWithRange(context);
        assertEquals(1, stored.first.size());
        assertEquals(Arrays.asList(now - 600000, now), stored.second);
        assertEquals(ConsumptionItemType.MEDIA, stored.first.values().iterator().next().getConsumptionItemType());
    }

    @Test
    public void engageabilityComesFromTheLatestActivity() throws Exception {
        final Serendipity serendipity = initialise();
        context.sendBroadcast(activityIntent(new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE,
                ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos() - 60_000_000_000L)).setClass(context, ActivityTransitionReceiver.class));
        org.robolectric.shadows.ShadowLooper.idleMainLooper();

        final Engageability engageability = (Engageability) await(result -> serendipity.getEngageability(engageability(result)));
        assertEquals(80, engageability.getLevel());
        assertEquals(Collections.singletonList(EngageabilityMediaFormat.AUDIO), engageability.getMediaFormats());
        assertTrue(engageability.getBestTimeEngageability() >= 80);
    }

    @Test
    public void mediaOpportunitiesFallBackToTheDefaultsWhenNoneAreStored() throws Exception {
        final Serendipity serendipity = initialise();
        @SuppressWarnings("unchecked")
        final List<FenvaRa> found = (List<FenvaRa>) await(result -> serendipity.getMediaOpportunities(opportunities(result)));
        assertEquals(6, found.size());
        for (FenvaRa opportunity : found) {
            assertEquals(FenvaRaOrigin.DEFAULT, opportunity.getOrigin());
            assertEquals(1800, opportunity.getDuration());
            assertEquals(Collections.singletonList("AUDIO"), opportunity.getAcceptedMedia());
        }
    }

    @Test
    public void connectivityScheduleFromYesterdaysJournal() throws Exception {
        final Serendipity serendipity = initialise();
        final long yesterdayNoon = DateUtils.getStartAndEndOfYesterday(now).first + 12 * 3600000L;
        final long offset = DateUtils.getTimeZoneOffset();
        store.storeEvents(context, Arrays.<Event>asList(
                new DetailedEvent("connectivity", "wifi", "entry", "\"home\"", yesterdayNoon, offset),
                new DetailedEvent("connectivity", "wifi", "exit", "", yesterdayNoon + 3600000L, offset)));
        assertTrue(new JournalCreator().createConnectivityJournal(context, store, DateUtils.getStartAndEndOfYesterday(now)));

        final ConnectivitySchedule schedule = (ConnectivitySchedule) await(result -> serendipity.getConnectivitySchedule(schedule(result)));
        assertEquals(ConnectivityScheduleDay.valueOf(DateUtils.getDayName(DateUtils.isoDateTimeFormat.format(new Date(now))).toUpperCase()), schedule.getDay());
        assertEquals(1, schedule.getNumJournals());
        assertEquals(48, schedule.getWifiSegments().length);
        int wifi = 0;
        int net = 0;
        for (int i = 0; i < 48; i++) {
            wifi += schedule.getWifiSegments()[i] == 100 ? 1 : 0;
            net += schedule.getNetSegments()[i];
        }
        assertEquals("an hour on wifi: two half-hour segments", 2, wifi);
        assertEquals(0, net);
    }

    @Test
    public void currentContextGivesTheHashedLabelsOfHomeAndTheLastActivity() throws Exception {
        final Serendipity serendipity = initialise();
        store.preferences.edit().putString("LOCATION_HOME", new Gson().toJson(new LatLng(51.5152, -0.1419))).apply();
        new ActivityTransitionReceiver().onReceive(context, activityIntent(new ActivityTransitionEvent(DetectedActivity.IN_VEHICLE,
                ActivityTransition.ACTIVITY_TRANSITION_ENTER, SystemClock.elapsedRealtimeNanos())));
        new app.location.journey.MonitorRegistrar().onLocationUpdate(context, store, new LatLng(51.5153, -0.1420));

        final CurrentContext current = (CurrentContext) await(result -> serendipity.getCurrentContext(currentContext(result)));
        assertEquals(store.preferences.getString("HASHED_LOCATION_HOME", null), current.getLocationLabel());
        assertEquals(store.preferences.getString("HASHED_ACTIVITY_AUTOMOTIVE", null), current.getActivity());
    }

    @Test
    public void demographicDataIsStoredAndReadBack() throws Exception {
        final Serendipity serendipity = initialise();
        assertEquals("success", await(result -> serendipity.setDemographicData(new DemographicData(25, 34, Gender.FEMALE, SEI.values()[0], LSI.values()[0]), demographicSet(result))));
        final DemographicData read = (DemographicData) await(result -> serendipity.getDemographicData(demographicGet(result)));
        assertEquals(25, read.getAgeRangeMin());
        assertEquals(34, read.getAgeRangeMax());
        assertEquals(Gender.FEMALE, read.getGender());
    }

    @Test
    public void contentPreferencesAreStoredAndReadBackAndAnEmptySetIsRefused() throws Exception {
        final Serendipity serendipity = initialise();
        assertEquals("success", await(result -> serendipity.setContentPreferences(new JSONArray().put("AUDIO"), preferenceSet(result))));
        assertEquals("[\"AUDIO\"]", await(result -> serendipity.getContentPreferences(preferenceGet(result))));
        assertEquals(ContentPreferenceSetError.MALFORMED_REQUEST, await(result -> serendipity.setContentPreferences(new JSONArray(), preferenceSet(result))));
        assertEquals("[\"AUDIO\"]", await(result -> serendipity.getContentPreferences(preferenceGet(result))));
    }

    @Test
    public void exportThenDeleteTheUsersData() throws Exception {
        final Serendipity serendipity = initialise();
        final String frameworkId = store.getFrameworkData().getFrameworkId();
        final Object exportId = await(result -> serendipity.exportUserData(exported(result)));
        assertTrue(String.valueOf(exportId), String.valueOf(exportId).startsWith("export-"));

        assertEquals("success", await(result -> serendipity.deleteUserData(deleted(result))));
        assertEquals(Arrays.asList("GET fwm/framework_data 200", "DELETE fwm/framework_data 200"), routes(server.requests()).subList(3, 5));
        assertFalse(server.frameworkIds().contains(frameworkId));
        waitUntil("the settings cleared", () -> !Serendipity.isInitialised(context));
        assertEquals(DeleteUserDataError.INITIALISE_NOT_CALLED, await(result -> serendipity.deleteUserData(deleted(result))));
    }

    // ----- the gates

    @Test
    public void withoutConsentEveryCallIsRefusedAndInitialiseSendsNothing() throws Exception {
        final Serendipity serendipity = new Serendipity(context);
        serendipity.consentsGranted(false);
        assertEquals("USER_DID_NOT_CONSENT", await(result -> serendipity.initialise(new ClientConfiguration("client-1", "secret-1"), initialised(result))));
        assertTrue(server.requests().isEmpty());
        assertEquals("USER_DID_NOT_CONSENT", await(result -> serendipity.notifyConsumptionEvent(listening(now - 1000, now), notified(result))));
        assertEquals(EngageabilityGetError.USER_DID_NOT_CONSENT, await(result -> serendipity.getEngageability(engageability(result))));
        assertEquals(CurrentContextGetError.USER_DID_NOT_CONSENT, await(result -> serendipity.getCurrentContext(currentContext(result))));

        // Consent withdrawn after initialise: the data calls are refused, export still works.
        initialise();
        serendipity.consentsGranted(false);
        assertEquals(FenvaRaError.USER_DID_NOT_CONSENT, await(result -> serendipity.getMediaOpportunities(opportunities(result))));
        assertEquals(DemographicDataGetError.USER_DID_NOT_CONSENT, await(result -> serendipity.getDemographicData(demographicGet(result))));
        assertTrue(String.valueOf((Object) await(result -> serendipity.exportUserData(exported(result)))).startsWith("export-"));
    }

    @Test
    public void beforeInitialiseTheCallsSayInitialiseWasNotCalled() throws Exception {
        final Serendipity serendipity = new Serendipity(context);
        serendipity.consentsGranted(true);
        assertEquals("INITIALISE_NOT_CALLED", await(result -> serendipity.notifyConsumptionEvent(listening(now - 1000, now), notified(result))));
        assertEquals(ConnectivityScheduleRetrievedError.INITIALISE_NOT_CALLED, await(result -> serendipity.getConnectivitySchedule(schedule(result))));
        assertEquals(ContentPreferenceGetError.INITIALISE_NOT_CALLED, await(result -> serendipity.getContentPreferences(preferenceGet(result))));
        assertEquals(ExportUserDataError.INITIALISE_NOT_CALLED, await(result -> serendipity.exportUserData(exported(result))));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void initialiseIsRefusedForMalformedConfigurationsAndDuringTheApiLimit() throws Exception {
        final Serendipity serendipity = new Serendipity(context);
        serendipity.consentsGranted(true);
        assertEquals("MALFORMED_REQUEST", await(result -> serendipity.initialise(new ClientConfiguration("client-1", " "), initialised(result))));

        store.setTeapotExpiry(60);
        assertEquals("API_LIMIT_REACHED", await(result -> serendipity.initialise(new ClientConfiguration("client-1", "secret-1"), initialised(result))));
        assertTrue(server.requests().isEmpty());
    }

    @Test
    public void aRegistrationThatCannotReachTheServerFailsAndIsRecordedAsAnApiError() throws Exception {
        server.stop();
        final Serendipity serendipity = new Serendipity(context);
        serendipity.consentsGranted(true);
        assertEquals("REGISTER_FAILED", await(result -> serendipity.initialise(new ClientConfiguration("client-1", "secret-1"), initialised(result))));
        waitUntil("the API error", () -> !store.getAllApiErrors(context).isEmpty());
        final APIError error = store.getAllApiErrors(context).get(0);
        assertEquals(new Gson().toJson(new APIError("registration", 499, error.timestamp, 1)), new Gson().toJson(error));
        assertFalse(Serendipity.isInitialised(context));
    }

    @Test
    public void aNullListenerIsIgnoredInsteadOfFailingOnTheWorkerThread() throws Exception {
        final Serendipity serendipity = initialise();
        final CompletableFuture<Throwable> failure = new CompletableFuture<>();
        final Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> failure.complete(e));
        try {
            serendipity.getDemographicData(null);
            serendipity.exportUserData(null);
            serendipity.initialise(new ClientConfiguration("client-1", "secret-1"), null);
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertFalse(String.valueOf(failure.getNow(null)), failure.isDone());
    }
}
