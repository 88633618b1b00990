/*
 * Returns a label for where the device is now. It parses the LATEST_LOCATION JSON from the
 * preference store with Gson, asks LocationClusterer to classify that point, and maps home or work
 * to its stored hashed label, with unknown otherwise.
 */
package app.location.tracking;

import app.location.cluster.LocationClusterer;
import app.monitor.activity.ValueUtils;
import app.storage.purge.PreferenceStore;

import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.google.gson.Gson;

public class LocationLabelResolver {

  public static String resolveLocationLabel(@NonNull final PreferenceStore locationSource) {
    final SharedPreferences preferences = locationSource.preferences;

    final String currentLocationJson = preferences.getString("LATEST_LOCATION", null);
    final LatLng currentLocation;
    // A missing or blank value leaves the location null, which leads to the unknown label.
    if(ValueUtils.isNotBlank(currentLocationJson)) {
              final Gson gson = new Gson();
      currentLocation = gson.fromJson(currentLocationJson, LatLng.class);
    } else {
      currentLocation = null;
    }

    // Return the current location label
    final String locationLabel;
    if(currentLocation == null) {
      // Reads the preference stored under the key "unknown", falling back to the string "unknown".
      locationLabel = preferences.getString("unknown", "unknown");
    } else {
              final String locationClassification = LocationClusterer.classifyLocation(locationSource, currentLocation);
      // A null classification would throw from this switch.
      switch (locationClassification) {
        case "home":
          locationLabel = preferences.getString("HASHED_LOCATION_HOME", "unknown");
          break;
        case "work":
          locationLabel = preferences.getString("HASHED_LOCATION_WORK", "unknown");
          break;
        case "unknown":
        // Any class other than home or work falls back to the unknown label.
        default:
          locationLabel = preferences.getString("unknown", "unknown");
      }
    }
    return locationLabel;
  }
}
