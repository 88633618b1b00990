package app.location.geofence;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;

import java.util.concurrent.TimeUnit;

/**
 * Compute distance between two {@link LatLng}
 */
@SuppressWarnings("WeakerAccess")
public class DistanceCalculator {

  public static final String[] TRANSPORT_MODES = new String[]{
    "tube"
  };

  public boolean isWithinDistance(@NonNull final LatLng latLng1, @NonNull final LatLng latLng2, final float distance) {
    final double d = haversineDistance(latLng1, latLng2, 0, 0);
    return d <= distance;
  }

  /**
   * Time is in milliseconds and is truncated to whole seconds, so anything under 1000 ms returns
   * 0. Example: 5000 m over 2500 ms becomes 2 s, giving 2500 per second.
   */
  public double speedFromDistance(final double distance, final long time) {
    final long timeElapse = TimeUnit.SECONDS.convert(time, TimeUnit.MILLISECONDS);
    if(timeElapse > 0) {
      return distance / timeElapse;
    } else {
      return 0;
    }
  }

  /**
   * Surface distance in metres, with both elevations taken as 0.
   */
  public double distanceBetween(@NonNull final LatLng latLng1, @NonNull final LatLng latLng2) {
    return haversineDistance(latLng1, latLng2, 0, 0);
  }
  /**
   * Haversine formula to measure the distance between two points
   *
   * @param latLng1       lat long of point 1
   * @param latLng2       lat long of point 2
   * @param elevation1InM elevation of point 1 in metres
   * @param elevation2InM elevation of point 2 in metres
   * @return distance in metres
   */
  public double haversineDistance(@NonNull final LatLng latLng1, @NonNull final LatLng latLng2, final double elevation1InM, final double elevation2InM) {
    // Mean earth radius in kilometres; the result is multiplied by 1000 below to get metres.
    final float R = 6371; // Earth Radius
    // Convert to radiuses
    final double latDistance = Math.toRadians(latLng2.latitude - latLng1.latitude);
    final double lonDistance = Math.toRadians(latLng2.longitude - latLng1.longitude);
    final double a = (Math.sin(latDistance / 2) * Math.sin(latDistance / 2))
      + (Math.cos(Math.toRadians(latLng1.latitude)) * Math.cos(Math.toRadians(latLng2.latitude)))
      * (Math.sin(lonDistance / 2) * Math.sin(lonDistance / 2));
    final double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));        // Distance calculation
    final double distance = R * c * 1000;                                   // Convert to meters
    final double height = elevation1InM - elevation2InM;                    // Elevation change

    // Treats surface distance and elevation change as the legs of a right triangle; with equal
    // elevations this is just the surface distance.
    return Math.sqrt(Math.pow(distance, 2) + Math.pow(height, 2));
  }
}
