/*
 * Stores a batch of locations in the pending store. Once the row count returned by insertRecord
 * passes a threshold, it queues LocationJobIntentService to process them. The threshold is one of
 * three values chosen when the class loads, so it stays fixed for the life of the process.
 */
package app.location.tracking;

import app.device.DateUtils;
import app.monitor.activity.ValueUtils;
import app.storage.purge.PreferenceStore;

import android.content.Context;
import android.content.Intent;
import android.location.Location;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.service.LocationJobIntentService;

import java.util.List;
import java.util.Random;

@SuppressWarnings("ResultOfMethodCallIgnored")
public class LocationSaver {

  public static final int[] thresholds = new int[]{
    11,
    13,
    17
  };
  // Picked at random once, when the class is loaded
  public static final int triggerThreshold = thresholds[new Random().nextInt(thresholds.length)];

  public void saveLocations(@NonNull final Context context, @NonNull final PreferenceStore locationSource, @NonNull final List<Location> locations) {
    // A null or empty list returns before anything is written.
    if(!ValueUtils.isNotEmpty(locations)) {
      return;
    }
    // Each insert is stamped with the current time and the device's time zone offset.
    final long pendingLocations = locationSource.insertRecord(context, locations, System.currentTimeMillis(), DateUtils.getTimeZoneOffset());
    final String message = "saveLocations: row count: " + pendingLocations;
    final String message1 = "saveLocations: LOCATION_TRIGGER_THRESHOLD: " + triggerThreshold;
    // The test is strictly greater: with a threshold of 13, 13 rows do not trigger, but 14 do.
    if(pendingLocations > triggerThreshold) {
      boolean b = true;
      final Intent intent = new Intent().putExtra("serialised_container_locations", b);
      LocationJobIntentService.enqueueWork(context, intent);
    }
  }
}
