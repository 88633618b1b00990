/*
 * Registers circular geofences around nearby points of interest with the Play Services geofencing
 * client. updateGeofences reads geohash-encoded PoIs from the preference store, decodes them,
 * keeps those within Intervals.maxPoiDistance, sorts them by distance and keeps up to forty. It
 * then rebuilds the shared static geofence list through addToGeofenceList, removes the current
 * registration and adds a new request. The static updating flag stops runs from overlapping and is
 * reset on each normal exit path, including the asynchronous listeners, which all run on one
 * single-thread executor. The geofences list is shared static state that is changed under
 * geofenceLock, and one cached PendingIntent serves both add and remove.
 */
package app.location.geofence;

import app.consumption.storage.PoiDatabase;
import app.device.Intervals;
import app.device.PermissionChecker;
import app.location.geofence.model.GeoPoint;
import app.monitor.activity.ValueUtils;
import app.storage.purge.PreferenceStore;
import app.text.StringHelper;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.natives.NativeHelper;
import com.norrilor.serendipity.internal.receiver.GeofenceReceiver;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manage Geofences
 */
public class GeofenceManager {

  /**
   * Starts at -1. addToGeofenceList raises it by the number of PoIs passed in, and a successful
   * removeGeofences sets it back to 0.
   */
  public final static AtomicInteger geofenceAddCount = new AtomicInteger(-1);     // The number of geofences have been added

  /**
   * Rebuilt on each update. It is changed and read only while geofenceLock is held.
   */
  public static final List<Geofence> geofences = new ArrayList<>();
  /**
   * Built lazily by getGeofencePendingIntent and then reused, so adding and removing act on the
   * same intent.
   */
  public static PendingIntent geofencePendingIntent;                             // Geofence Pending Intent
  // Holds whether a update is in progress or not.
  public static final AtomicBoolean updating = new AtomicBoolean();              // An update is already in progress
  /**
   * Guards every change to geofences and the read in buildGeofencingRequest.
   */
  public static final Object geofenceLock = new Object();                        // Lock on geofence
  /**
   * Has one worker thread, so task callbacks run one at a time and off the calling thread.
   */
  private static final Executor geofenceExecutor = Executors.newSingleThreadExecutor(); // Shared listener executor
  public static String getTag() {
        return "b";
    }
  /**
   * Returns the shared flag itself, so callers can reset it directly.
   */
  public static AtomicBoolean isUpdating() {
        return updating;
    }
  @SuppressLint("MissingPermission")
  public void updateGeofences(@NonNull final Context context, @NonNull final PreferenceStore locationSource, @NonNull
  final LatLng currentLocation) {

    // Only the caller that flips the flag from false to true goes on. A concurrent call returns at
    // once and does no work.
    if(updating.compareAndSet(false, true)) {

              final PermissionChecker permissionChecker = new PermissionChecker();
      // The flag is reset before returning so that a later call is not locked out.
      if(!permissionChecker.hasGeofencePermission(context)) {
          updating.set(false);
        return;
      }

              final DistanceCalculator distanceCalculator = new DistanceCalculator();       // Distance Calculator

      // Find the nearest PoIs

      final Map<String, String> poiMap = locationSource.getProperties(context);
      final String poiMapSize = StringHelper.startBuilder("resolvePOIs poiMap size: ").append(poiMap.size()).toString();

      HashMap<String, LatLng> nearestPois;
      // A missing or empty map leaves nearestPois null, so the last branch records the location
      // and the default update distance.
      if(!ValueUtils.isNotEmpty(poiMap)) {
        nearestPois = null;
      } else {
        nearestPois = new HashMap<>();
        final NativeHelper nativeHelper = NativeHelper.getInstance();
        final List geoPoints = new ArrayList<>();
        for (final Map.Entry<String, String> poi : poiMap.entrySet()) {
          final String geohash = poi.getValue();
          // PoIs whose geohash decodes to null are skipped.
          final LatLng poiLocation = nativeHelper.geohashDecode(geohash);
          if(poiLocation == null) {
            continue;
          }
          // With both elevations at 0 the height term is zero, so this is the surface distance in
          // metres.
          final double distance = distanceCalculator.haversineDistance(poiLocation, currentLocation, 0, 0);
          if(distance < Intervals.maxPoiDistance) {
            geoPoints.add(new GeoPoint(poiLocation, poi.getKey(), geohash, distance, DistanceCalculator.TRANSPORT_MODES));
          }
        }
        if(!geoPoints.isEmpty()) {
          // Keep at most the 40 nearest PoIs
          Collections.sort(geoPoints);
          // With 55 candidates count is 40; with 12 candidates it is 12, and all of them are kept.
          final int count = Math.min(40, geoPoints.size());
          for (int i = 0; i < count; i++) {
            final GeoPoint geoPoint = (GeoPoint) geoPoints.get(i);
            // The keys come from poiMap, so each PoI id appears at most once.
            nearestPois.put(geoPoint.poi_id, geoPoint.latLong);
          }
          // Distance of the farthest kept PoI, at least the default distance
          final long updateDistance = Math.max(Intervals.geofenceUpdateDistance,
            Math.round(((GeoPoint) geoPoints.get(count - 1)).distance));
          // For example, with 12 kept PoIs, index 11 is the farthest. At 2345.6 m and a smaller
          // default, 2346 is stored. The apply() call writes asynchronously.
          locationSource.preferences.edit().putLong("GEOFENCE_UPDATE_DISTANCE", updateDistance).apply();
        }
        // An empty map here means no PoI lay within range.
        if(!ValueUtils.isNotEmpty(nearestPois)) {
          nearestPois = null;
        } else {
          final String resolvedSize = StringHelper.startBuilder("resolvedGeoPoints size: ").append(nearestPois.size()).toString();
          // Marks the kept PoI ids in the database.
          new PoiDatabase(context).touchPois(nearestPois.keySet().toArray(new String[0]));
        }
      }

      // When no PoIs are nearby, the location is recorded and the default distance stored. The
      // current registration and the geofences list are left unchanged.
      if(!ValueUtils.isNotEmpty(nearestPois)) {
        locationSource.setGeofenceLastUpdate(currentLocation);
                final long geofenceUpdateDistance = Intervals.geofenceUpdateDistance;
        locationSource.preferences.edit().putLong("GEOFENCE_UPDATE_DISTANCE", geofenceUpdateDistance).apply();
        updating.set(false);
      } else {
        final String message = StringHelper.startBuilder("updateGeofences: nearest size: ").append(nearestPois.size()).toString();

                final String previousGeofenceCount = "updateGeofences: previous geofence count: " + geofences.size();

                // This is the same list object as geofences, not a copy, so it reflects the clear
                // and the refill below.
                final List<Geofence> previousGeofences = geofences;
        if(ValueUtils.isNotEmpty(previousGeofences)) {
          synchronized (geofenceLock) {             // Clear earlier found geofences
            previousGeofences.clear();
          }
        }

        // Adds one geofence per kept PoI. This may also start a removal if the running count is
        // above 85.
        addToGeofenceList(context, locationSource, nearestPois, currentLocation);              // Add nearest PoIs

                final String numberGeofenceToBeAdded = "updateGeofences: geofences to be added: " + geofences.size();

        // Because previousGeofences aliases geofences, this tests whether the refilled list has
        // entries.
        if(ValueUtils.isNotEmpty(previousGeofences)) {
          // Remove any existing geofence before adding new ones
          removeGeofences(context);
                    // Returns null when the builder throws, for example when the list is empty.
                    final GeofencingRequest geofencingRequest = buildGeofencingRequest();
          if(geofencingRequest != null) {

            // The removeGeofences task is not awaited. The remove and the add are sent back to
            // back on the same PendingIntent.
            final Task<Void> geofenceRequest = LocationServices.getGeofencingClient(context)
                .addGeofences(geofencingRequest, getGeofencePendingIntent(context));

            // Only a successful add records this location as the last geofence update. Listeners
            // run on the shared executor.
            geofenceRequest.addOnSuccessListener(geofenceExecutor, new OnSuccessListener<Void>() {
              @Override
              public void onSuccess(final Void aVoid) {
                final String tag = getTag();
                // The location is recorded before the flag is cleared, so the next update sees the
                // new position.
                locationSource.setGeofenceLastUpdate(currentLocation);
                isUpdating().set(false);
              }
            });

            geofenceRequest.addOnFailureListener(geofenceExecutor, new OnFailureListener() {
              @Override
              public void onFailure(@NonNull final Exception e) {
                final String tag = getTag();
                final String message = "updateGeofences: onError: " + e.getMessage();
                // On failure the last update location stays unchanged and only the flag is
                // cleared.
                updating.set(false);
              }
            });
          } else {
            // Nothing could be built, so the flag is released without registering.
            updating.set(false);
          }
        } else {
          // The list is empty after refilling, so there is nothing to register.
          updating.set(false);
        }
      }
    }
  }

  /**
   * Remove geofences from GeofencingClient If any geofence is found
   *
   * @param context application context
   */
  public final void removeGeofences(@NonNull final Context context) {
    // If no permission, skip removal.
        final PermissionChecker permissionChecker = new PermissionChecker();
    // Without permission nothing is removed and geofenceAddCount is left as it is.
    if(!permissionChecker.hasGeofencePermission(context)) {
      return;
    }

    // Remove geofences

    final Task<Void> task = LocationServices.getGeofencingClient(context).removeGeofences(getGeofencePendingIntent(context));

    task.addOnSuccessListener(geofenceExecutor, new OnSuccessListener<Void>() {
      @Override
      public void onSuccess(final Void aVoid) {
        final String tag = getTag();

        // After a reset, the next getAndAdd in addToGeofenceList counts up from 0 again.
        geofenceAddCount.set(0);
      }
    });

    task.addOnFailureListener(geofenceExecutor, new OnFailureListener() {
      @Override
      public void onFailure(@NonNull final Exception e) {
        // On failure geofenceAddCount is left unchanged.
        final String tag = getTag();
      }
    });
  }

  public final PendingIntent getGeofencePendingIntent(@NonNull final Context context) {
    // Any later call returns the first intent, whatever context it is given.
    if(geofencePendingIntent != null) {
      return geofencePendingIntent;
    }

            final Intent intent = new Intent(context, GeofenceReceiver.class);
    intent.setPackage(context.getPackageName());
    // The action is set on an intent that already names GeofenceReceiver directly.
    intent.setAction("com.example.action.process.geofence");

        final int requestCode = 83;
        // The intent is mutable so the location service can add the transition details to it when
        // it fires.
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
    geofencePendingIntent = pendingIntent;

    return pendingIntent;
  }

  public final GeofencingRequest buildGeofencingRequest() {

        final GeofencingRequest.Builder builder = new GeofencingRequest.Builder();

    // The INITIAL_TRIGGER_DWELL flag indicates that geofencing service should trigger a
    // GEOFENCE_TRANSITION_DWELL notification when the geofence is added and if the device
    // is already inside that geofence.
    builder.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_DWELL);

    // Add the geofences to be monitored by geofencing service.
    synchronized (geofenceLock) {
      // The read happens under geofenceLock, which the code that changes the list also holds.
      builder.addGeofences(geofences);
    }
    GeofencingRequest request = null;

    try {
      // This fails when no geofences were added. The exception is caught and null is returned, and
      // callers treat null as nothing to register.
      request = builder.build();
    } catch (final Exception e){
      // Handle empty list
    }
    return request;
  }

  public final void addToGeofenceList(@NonNull final Context context,
    @NonNull final PreferenceStore locationSource, @NonNull final HashMap<String, LatLng> nearestPois,
    @NonNull final LatLng currentLocation) {

    final String message = StringHelper.startBuilder("addToGeofenceList: ").append(nearestPois.size()).toString();

        final int currentGeofenceCount = nearestPois.size();
        // getAndAdd returns the earlier total. Starting from -1, calls with 40 PoIs each see -1,
        // 39, 79 and then 119. Only the fourth call exceeds 85 and triggers removal.
        final int geofenceCount = geofenceAddCount.getAndAdd(currentGeofenceCount);

        // Too many geofences added, remove the registered ones
        if(geofenceCount > 85) {
      // The removal runs asynchronously, and the new geofences below are still appended.
      removeGeofences(context);
    }

    synchronized (geofenceLock) {
      for (final Map.Entry<String, LatLng> poi : nearestPois.entrySet()) {
        // Entries with a null position produce no geofence.
        if(poi.getValue() == null) {
          continue;
        }
        // Each geofence uses the PoI id as its request id and has a 150 m radius. An expiration of
        // -1 means it never expires, and it reports both enter and exit transitions.
        final Geofence geofence = new Geofence.Builder().setRequestId(poi.getKey())
          .setCircularRegion(poi.getValue().latitude, poi.getValue().longitude, 150.0F).setExpirationDuration(-1).setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT).build();
        geofences.add(geofence);
      }
    }
  }
}
