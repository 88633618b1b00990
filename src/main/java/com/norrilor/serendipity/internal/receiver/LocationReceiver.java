package com.norrilor.serendipity.internal.receiver;

import app.device.ConnectivityUtils;
import app.device.DateUtils;
import app.journey.model.DetailedEvent;
import app.journey.model.Event;
import app.location.journey.MonitorRegistrar;
import app.location.tracking.LocationSaver;
import app.storage.purge.PreferenceStore;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import com.norrilor.serendipity.internal.modules.connectivity.model.ContainerConnection;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.google.android.gms.location.LocationResult;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;

/**
 * Receives the fused location updates: batches the locations, samples the connectivity (a
 * "connectivity" event per link that came or went) and hands the latest position to the monitors.
 */
public class LocationReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {
        if (!LocationResult.hasResult(intent)) {
            return;
        }
        final List<Location> locations = LocationResult.extractResult(intent).getLocations();
        final PreferenceStore store = new PreferenceStore(context);
        new LocationSaver().saveLocations(context, store, locations);
        recordConnectivity(context, store);
        if (!locations.isEmpty()) {
            final Location latest = locations.get(locations.size() - 1);
            final LatLng latLng = new LatLng(latest.getLatitude(), latest.getLongitude());
            // POI refresh and geofences may go to the network, so off the main thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    new MonitorRegistrar().onLocationUpdate(context.getApplicationContext(), store, latLng);
                }
            }).start();
        }
    }

    /**
     * Compares wifi, mobile data and GPS with the last sample (none available before the first)
     * and stores an entry or exit event for each that changed; wifi entries carry the SSID.
     */
    public static void recordConnectivity(Context context, PreferenceStore store) {
        final long now = System.currentTimeMillis();
        final long offset = DateUtils.getTimeZoneOffset();
        final Gson gson = new Gson();
        ContainerConnection previous = gson.fromJson(store.preferences.getString("PREVIOUS_CONNECTIVITY", null), ContainerConnection.class);
        if (previous == null) {
            previous = ConnectivityUtils.buildConnectionContainer(now);
        }
        final NetworkInfo network = ConnectivityUtils.getConnectivityManager(context).getActiveNetworkInfo();
        final boolean connected = network != null && network.isConnected();
        final int wifi = connected && network.getType() == ConnectivityManager.TYPE_WIFI ? 1 : 0;
        final int mobile = connected && network.getType() == ConnectivityManager.TYPE_MOBILE ? 1 : 0;
        final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        final int gps = locationManager != null && locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER) ? 1 : 0;
        final ContainerConnection current = new ContainerConnection(now, wifi == 1 ? 2 : mobile == 1 ? 0 : 1, wifi, mobile, gps, offset);
        if (current.equals(previous)) {
            return;
        }
        String ssid = "";
        if (wifi == 1) {
            final WifiInfo info = ((WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE)).getConnectionInfo();
            ssid = info != null && info.getSSID() != null ? info.getSSID() : "";
        }
        final List<Event> events = new ArrayList<>();
        if (wifi != previous.getAvailabilityWiFi()) {
            events.add(new DetailedEvent("connectivity", "wifi", wifi == 1 ? "entry" : "exit", ssid, now, offset));
        }
        if (mobile != previous.getAvailabilityMobile()) {
            events.add(new DetailedEvent("connectivity", "mobile", mobile == 1 ? "entry" : "exit", "", now, offset));
        }
        if (gps != previous.getAvailabilityGPS()) {
            events.add(new DetailedEvent("connectivity", "gps", gps == 1 ? "entry" : "exit", "", now, offset));
        }
        store.storeEvents(context, events);
        store.preferences.edit().putString("PREVIOUS_CONNECTIVITY", gson.toJson(current)).apply();
    }
}
