package app.location.journey;

import app.cache.refresh.PoiRefresher;
import app.device.PermissionChecker;
import app.location.geofence.DistanceCalculator;
import app.location.geofence.GeofenceManager;
import app.location.tracking.LastLocationListener;
import app.location.tracking.LocationRegistrar;
import app.location.tracking.RegisterFailureListener;
import app.location.tracking.RegisterSuccessListener;
import app.monitor.activity.ActivityTransitionManager;
import app.monitor.activity.ValueUtils;
import app.network.FrameworkFacade;
import app.storage.purge.PreferenceStore;

import android.annotation.SuppressLint;
import android.content.Context;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.natives.NativeHelper;
import com.google.android.gms.location.FusedLocationProviderClient;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Registers the context monitors: fused location updates (to LocationReceiver, with the last known
 * location checked at once), activity transitions, and on each location the POI cache and the
 * geofences around the nearest POIs.
 */
public class MonitorRegistrar {

  /**
   * Set when the platform confirms the location registration, cleared when it is removed or fails.
   */
  public static final AtomicBoolean locationRegistered = new AtomicBoolean();
  /**
   * Set when location updates are requested, cleared when the user's data is deleted.
   */
  public static final AtomicBoolean locationMonitoringEnabled = new AtomicBoolean();

  public static final ExecutorService LISTENER_EXECUTOR = Executors.newSingleThreadExecutor();

  public static void setLocationRegistered(boolean registered) {
    locationRegistered.set(registered);
  }

  public static void setLocationMonitoringEnabled(boolean enabled) {
    locationMonitoringEnabled.set(enabled);
  }

  @SuppressLint("MissingPermission")
  public void registerUpdates(@NonNull final Context context, @NonNull final PreferenceStore store) {
    final LocationRegistrar registrar = new LocationRegistrar();
    if(new PermissionChecker().hasLocationPermission(context)) {
      if(LocationRegistrar.locationRequests == null) {
        LocationRegistrar.locationRequests = new ArrayList<>();
        LocationRegistrar.locationRequests.add(LocationRequest.create()
          .setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY)
          .setInterval(TimeUnit.MINUTES.toMillis(5))
          .setFastestInterval(TimeUnit.MINUTES.toMillis(1)));
      }
      final FusedLocationProviderClient client = LocationServices.getFusedLocationProviderClient(context);
      for (final LocationRequest request : LocationRegistrar.locationRequests) {
        client.requestLocationUpdates(request, registrar.getLocationPendingIntent(context))
          .addOnSuccessListener(LISTENER_EXECUTOR, new RegisterSuccessListener(registrar))
          .addOnFailureListener(LISTENER_EXECUTOR, new RegisterFailureListener(registrar));
      }
      setLocationMonitoringEnabled(true);
      client.getLastLocation().addOnSuccessListener(LISTENER_EXECUTOR, new LastLocationListener(registrar, context, store));
    }
    new ActivityTransitionManager().registerUpdates(context);
  }

  /**
   * Registers again whatever is not registered (after a failure, a deletion or a restart).
   */
  public void refreshUpdates(@NonNull final Context context, @NonNull final PreferenceStore store) {
    if(!locationRegistered.get() || !locationMonitoringEnabled.get() || !ActivityTransitionManager.registered.get()) {
      registerUpdates(context, store);
    }
  }

  /**
   * Keeps the latest position; refreshes the POIs on entering another zoom-10 tile (the tile they
   * are fetched by), which comes back here once they are stored; otherwise moves the geofences
   * once the device has gone further than GEOFENCE_UPDATE_DISTANCE from where they were set.
   * Blocks on the network: call it off the main thread.
   */
  public void onLocationUpdate(@NonNull final Context context, @NonNull final PreferenceStore store, @NonNull final LatLng location) {
    store.preferences.edit().putString("LATEST_LOCATION", new Gson().toJson(location)).apply();

    final LatLng poiUpdate = stored(store, "POI_LAST_UPDATE");
    if((poiUpdate == null || !tileId(poiUpdate).equals(tileId(location))) && store.isFrameworkRegistered() && !store.isInLockDown()
      && (store.isTokenValid() || FrameworkFacade.hasLocationAccess(context, store))) {
      new PoiRefresher().refreshPois(context, store, location);
      return;
    }

    final LatLng geofenceUpdate = stored(store, "GEOFENCE_LAST_UPDATE");
    if(geofenceUpdate == null
      || new DistanceCalculator().distanceBetween(geofenceUpdate, location) > store.preferences.getLong("GEOFENCE_UPDATE_DISTANCE", 0)) {
      new GeofenceManager().updateGeofences(context, store, location);
    }
  }

  private static LatLng stored(PreferenceStore store, String key) {
    final String lat = store.preferences.getString(key + "_LAT", null);
    final String lng = store.preferences.getString(key + "_LNG", null);
    return ValueUtils.isNotBlank(lat) && ValueUtils.isNotBlank(lng) ? new LatLng(Double.parseDouble(lat), Double.parseDouble(lng)) : null;
  }

  private static String tileId(LatLng latLng) {
    return String.valueOf(NativeHelper.getInstance().getGeoTile(latLng.latitude, latLng.longitude, 10));
  }
}
