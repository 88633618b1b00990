/*
 * Holds the process-wide PendingIntent for location updates and handles the last known location.
 * getLocationPendingIntent builds a broadcast intent for LocationReceiver once and caches it in a
 * static field. checkLastLocation seeds the enter and previous locations on the first fix. After
 * that it hands each fix to LocationSaver, which stores it and may queue processing. The static
 * onLastLocation is the entry point that LastLocationListener calls.
 */
package app.location.tracking;

import app.storage.purge.PreferenceStore;
import app.text.StringHelper;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.os.Build;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.receiver.LocationReceiver;
import com.google.android.gms.location.LocationRequest;

import java.util.ArrayList;
import java.util.List;

public class LocationRegistrar {

  /**
   * Built once by getLocationPendingIntent and then returned on every later call.
   */
  public static PendingIntent locationPendingIntent;     // Location pending Intent
  public static List<LocationRequest> locationRequests;  // Location requests

  public static String getTag() {
    return "g";
  }

  public static void onLastLocation(final LocationRegistrar registrar, final Context context,
    final PreferenceStore locationSource, final Location location) {
    // Forwards to the instance method so that a listener holding the registrar can call in.
    registrar.checkLastLocation(context, locationSource, location);
  }

  /**
   * Pending intent delivering location updates to {@link LocationReceiver}
   *
   * @param context   application context
   */
  public final PendingIntent getLocationPendingIntent(@NonNull final Context context) {
    // Once cached, the intent is reused whatever context is passed in.
    if(locationPendingIntent != null) {
      return locationPendingIntent;
    }

            final Intent intent = new Intent(context, LocationReceiver.class);
    intent.setAction("com.example.action.process.location");
    intent.setPackage(context.getPackageName());

        final int requestCode = 74;
        // From Android 12 (S) on, a PendingIntent must state its mutability, so FLAG_MUTABLE is
        // added only there.
        final int flags = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
          ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE
          : PendingIntent.FLAG_UPDATE_CURRENT;
        final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, requestCode, intent, flags);
    locationPendingIntent = pendingIntent;

    return locationPendingIntent;
  }

  /**
   * Check the last location when register
   *
   * @param context        application context
   * @param locationSource location source reference
   * @param location       last known location
   */
  public final void checkLastLocation(@NonNull final Context context, @NonNull final PreferenceStore locationSource,
    @Nullable final Location location) {

    if("obfuscationBuild".matches("simulationBuild")
      || "obfuscationBuild".matches("obfuscationSimulationBuild")) {
      return;
    }

    // A null location does nothing.
    if(location != null) {
      final String message = StringHelper.startBuilder("register: checkLastLocation: ").append(location.toString()).toString();

      // Add locations to the pending store for batching

              final LatLng latLng = new LatLng(location.getLatitude(), location.getLongitude());
              // The fix time, in milliseconds since the epoch.
              final long timeStamp = location.getTime();

      // On the first fix no enter location exists yet. This fix becomes both the enter and the
      // previous location and is not added to the pending store.
      if(locationSource.getEnterLocation() == null) {
        locationSource.setEnterLocation(latLng, timeStamp);
        locationSource.setPreviousLocation(latLng, timeStamp);
      } else {
        // Later fixes are wrapped in a one-element list for LocationSaver.
        final List<Location> locations = new ArrayList<>(1);
        locations.add(location);

                final LocationSaver locationSaver = new LocationSaver();
        locationSaver.saveLocations(context, locationSource, locations);
      }
    }
  }
}
