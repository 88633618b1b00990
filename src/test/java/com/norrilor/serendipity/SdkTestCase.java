package com.norrilor.serendipity;

import android.app.Application;
import android.content.Intent;
import android.location.Location;

import app.api.retrofit.WebApiClient;
import app.cache.refresh.PoiRefresher;
import app.lifecycle.process.LifeCycleProcessor;
import app.location.geofence.GeofenceManager;
import app.location.journey.MonitorRegistrar;
import app.storage.purge.PreferenceStore;

import com.google.android.gms.common.internal.safeparcel.SafeParcelable;
import com.google.android.gms.common.internal.safeparcel.SafeParcelableSerializer;
import com.google.android.gms.location.ActivityTransitionEvent;
import com.google.android.gms.location.ActivityTransitionResult;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationResult;
import com.norrilor.serendipity.api.Serendipity;
import com.norrilor.serendipity.api.initialise.ClientConfiguration;
import com.norrilor.serendipity.api.initialise.InitialiseError;
import com.norrilor.serendipity.api.initialise.OnInitialiseListener;
import com.norrilor.serendipity.internal.servicelayer.retrofit.response.ResponseConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import standin.webapi.SerendipityApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * The SDK under Robolectric against the Serendipity web API stand-in: a fresh server and web API
 * client per test, the SDK's static state reset, helpers that wait for the SDK's worker threads and
 * build the intents the Play services PendingIntents carry.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class, shadows = PlayServicesShadow.class)
public abstract class SdkTestCase {

    protected SerendipityApiServer server;
    protected Application context;
    protected PreferenceStore store;

    @Before
    public void startServer() throws Exception {
        server = SerendipityApiServer.start(0);
        System.setProperty("serendipity.webapi.url", server.url());
        WebApiClient.instance = null;
        GeofenceManager.updating.set(false);
        GeofenceManager.geofences.clear();
        PoiRefresher.refreshing.set(false);
        LifeCycleProcessor.processing.set(false);
        MonitorRegistrar.setLocationRegistered(false);
        MonitorRegistrar.setLocationMonitoringEnabled(false);
        context = RuntimeEnvironment.getApplication();
        store = new PreferenceStore(context);
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("serendipity.webapi.url");
        WebApiClient.instance = null;
    }

    /** What a listener hands back, within 20 s. */
    protected static <T> T await(Consumer<CompletableFuture<T>> call) throws Exception {
        final CompletableFuture<T> result = new CompletableFuture<>();
        call.accept(result);
        return result.get(20, TimeUnit.SECONDS);
    }

    protected static void waitUntil(String what, BooleanSupplier condition) throws InterruptedException {
        for (long end = System.currentTimeMillis() + 20000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            if (condition.getAsBoolean()) {
                return;
            }
        }
        fail("timed out waiting for " + what);
    }

    /** Consent, then initialise against the stand-in; returns the facade once onSuccess came. */
    protected Serendipity initialise() throws Exception {
        final Serendipity serendipity = new Serendipity(context);
        serendipity.consentsGranted(true);
        assertEquals("initialise", "success", await(result -> serendipity.initialise(new ClientConfiguration("client-1", "secret-1"), new OnInitialiseListener() {
            @Override
            public void onSuccess() {
                result.complete("success");
            }

            @Override
            public void onError(InitialiseError error, String message) {
                result.complete(error + ": " + message);
            }
        })));
        return serendipity;
    }

    /** Keeps every journey's slates (the stand-in's config samples one journey in four). */
    protected void sampleEveryJourney() {
        final ResponseConfig config = store.getResponseConfig();
        config.getAnonSamplingConfig().setDecimationFactor(1);
        store.setConfig(config);
    }

    public static Location location(double lat, double lng, long time) {
        final Location location = new Location("fused");
        location.setLatitude(lat);
        location.setLongitude(lng);
        location.setTime(time);
        location.setAccuracy(20f);
        return location;
    }

    /** The intent the fused location PendingIntent delivers to LocationReceiver. */
    public static Intent locationIntent(Location... locations) {
        return new Intent("com.example.action.process.location")
                .putExtra("com.google.android.gms.location.EXTRA_LOCATION_RESULT", LocationResult.create(Arrays.asList(locations)));
    }

    /** The intent the activity transition PendingIntent delivers. */
    protected static Intent activityIntent(ActivityTransitionEvent... events) {
        final Intent intent = new Intent("com.example.action.process.activity");
        SafeParcelableSerializer.serializeToIntentExtra(new ActivityTransitionResult(Arrays.asList(events)), intent,
                "com.google.android.location.internal.EXTRA_ACTIVITY_TRANSITION_RESULT");
        return intent;
    }

    /** The intent the geofencing PendingIntent delivers for a transition of the given POI geofences. */
    protected static Intent geofenceIntent(int transition, Location triggering, String... poiIds) {
        final ArrayList<byte[]> geofences = new ArrayList<>();
        for (String poiId : poiIds) {
            geofences.add(SafeParcelableSerializer.serializeToBytes((SafeParcelable) new Geofence.Builder().setRequestId(poiId)
                    .setCircularRegion(51.5, -0.1, 150f).setExpirationDuration(-1).setTransitionTypes(transition).build()));
        }
        return new Intent("com.example.action.process.geofence")
                .putExtra("com.google.android.location.intent.extra.transition", transition)
                .putExtra("com.google.android.location.intent.extra.geofence_list", geofences)
                .putExtra("com.google.android.location.intent.extra.triggering_location", triggering);
    }

    protected static List<String> routes(List<String> requests) {
        final List<String> routes = new ArrayList<>();
        for (String request : requests) {
            routes.add(request.replace("/mobile/api/v1.0/", ""));
        }
        return routes;
    }
}
