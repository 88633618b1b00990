/*
 * Holds one candidate PoI with its decoded position, id, geohash and distance in metres from the
 * current location. compareTo orders points by ascending distance, which GeofenceManager relies on
 * when it sorts candidates.
 */
package app.location.geofence.model;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;

public class GeoPoint implements Comparable {

  public LatLng latLong;

  public String poi_id;

  public String geohash;

  public double distance;
  @Override
  public int compareTo(@NonNull final Object o) {
        // Comparing against anything other than a GeoPoint throws ClassCastException.
        final GeoPoint point = (GeoPoint) o;
    return Double.compare(this.distance, point.distance);
  }

  public GeoPoint(@NonNull final LatLng latLong, @NonNull final String poi_id, @NonNull final String geohash, final double distance, @NonNull final String[] hitTransportModes) {
    this.latLong = latLong;
    this.poi_id = poi_id;
    this.geohash = geohash;
    this.distance = distance;
  }

  @NonNull
  @Override
  public String toString() {
    return "GeoPoint{" +
      "latLong=" + latLong +
      ", poi_id='" + poi_id + '\'' +
      ", geohash='" + geohash + '\'' +
      ", distance=" + distance +
      '}';
  }
}
