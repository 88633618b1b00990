/*
 * Holds an event keyed by integer tileX and tileY coordinates and a zoom level, plus the speed,
 * heading and altitude stored with it; instances sort by timestamp and print every field.
 */
package app.journey.model;

import androidx.annotation.NonNull;
import app.device.DateUtils;

public class GeotileEvent extends Event implements Comparable {
    @NonNull
    public String direction;
    public int tileX;
    public int tileY;

    public int zoomLevel;
    public double speed;
    public double heading;
    public double altitude;

    /**
     * Values are stored as given, with no range checks on the tile indices, zoom level, speed,
     * heading or altitude.
     */
    public GeotileEvent(@NonNull String type, @NonNull String subtype, @NonNull String direction, int tileX, int tileY, int zoomLevel, double speed, double heading, double altitude, long timestamp, long offset) {
        super(type, subtype, timestamp, offset);
        this.direction = direction;
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
        this.speed = speed;
        this.heading = heading;
        this.altitude = altitude;
    }

    @Override
    public int compareTo(@NonNull Object e) {
        // Throws ClassCastException when given any other type; equal timestamps compare as 0.
        final GeotileEvent that = (GeotileEvent) e;
        return Long.compare(this.timestamp, that.timestamp);
    }

    @Override
    @NonNull
    public String toString() {
        // The timestamp appears twice: formatted with the offset under timestampSL, and as the raw
        // long at the end.
        return "GeotileEvent{" +
                "timestampSL=" + DateUtils.formatDateWithOffset(timestamp, offset) +
                ", direction=" + direction +
                ", tileX=" + tileX +
                ", tileY=" + tileY +
                ", zoomLevel=" + zoomLevel +
                ", speed=" + speed +
                ", heading=" + heading +
                ", altitude=" + altitude +
                ", timestamp=" + timestamp +
                '}';
    }
}
