/*
 * Immutable value holder for a slate: its id, duration, distance, sequence number, geofence count
 * and a serialised string, stamped with a time and a display offset. It has no ordering and no
 * behaviour beyond toString.
 */
package app.journey.model;

import androidx.annotation.NonNull;
import app.device.DateUtils;

public class Slate {
    public final String slateId;
    public final long duration;
    public final int distance;
    public final int sequence;
    public final int geofenceCount;
    public final String serialised;
    public final long timestamp;
    public final long offset;

    /**
     * Nothing is validated here, and the androidx NonNull annotations are hints for tooling, not
     * runtime checks.
     */
    public Slate(final @NonNull String slateId, long duration, int distance, int sequence, int geofenceCount, @NonNull String serialised, long timestamp, long offset) {
        this.slateId = slateId;
        this.duration = duration;
        this.distance = distance;
        this.sequence = sequence;
        this.geofenceCount = geofenceCount;
        this.serialised = serialised;
        this.timestamp = timestamp;
        this.offset = offset;
    }

    @Override
    @NonNull
    public String toString() {
        // The timestamp is formatted with the offset, while the offset itself is also printed as a
        // raw number.
        return "ContainerSlate{" +
                "slateId='" + slateId + '\'' +
                ", duration=" + duration + '\''  +
                ", distance=" + distance + '\''  +
                ", geofenceCount=" + geofenceCount+ '\'' +
                ", serialised='" + serialised + '\'' +
                ", timestamp=" + DateUtils.formatDateWithOffset(timestamp, offset) +
                ", offset=" + offset +
                '}';
    }
}
