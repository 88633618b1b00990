/*
 * Records a geofence transition together with the fence's id, name, latitude, longitude and
 * radius; events sort by timestamp and print as one time-stamped enter or exit line.
 */
package app.journey.model;

import androidx.annotation.NonNull;
import app.device.DateUtils;

public class GeofenceEvent extends Event implements Comparable {

    @NonNull
    public String transition;
    @NonNull
    public String geofenceId;
    @NonNull
    public String geofenceName;
    public double latitude;
    public double longitude;
    public double radius;


    /**
     * All values are stored as given, with no range checks on latitude, longitude or radius.
     */
    public GeofenceEvent(@NonNull String type, @NonNull String subtype, @NonNull String transition, @NonNull String geofenceId, @NonNull String geofenceName, double latitude, double longitude, double radius, long timestamp, long offset) {
        super(type, subtype, timestamp, offset);
        this.transition = transition;
        this.geofenceId = geofenceId;
        this.geofenceName = geofenceName;
        this.latitude = latitude;
        this.longitude = longitude;
        this.radius = radius;
    }

    @Override
    public int compareTo(@NonNull Object e) {
        // Throws ClassCastException for any argument that is not a GeofenceEvent; equal timestamps
        // compare as 0.
        final GeofenceEvent that = (GeofenceEvent) e;
        return Long.compare(this.timestamp, that.timestamp);
    }

    @NonNull
    public String getGeofenceName() {
        return geofenceName;
    }

    @Override
    @NonNull
    public String toString() {
        // Only the exact, case-sensitive string "entry" prints geo_enter; every other transition
        // value, including "Entry" or "exit", prints geo_exit.
        if (transition.equals("entry")) {
            return DateUtils.formatDateWithOffset(timestamp, offset) + ", geo_enter: " + geofenceId + " " + geofenceName;
        }
        return DateUtils.formatDateWithOffset(timestamp, offset) + ", geo_exit: " + geofenceId + " " + geofenceName;
    }
}
