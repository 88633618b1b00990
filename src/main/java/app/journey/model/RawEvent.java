/*
 * Minimal event that adds only a direction to the Event base; it sorts by timestamp, prints as one
 * comma-separated line, and JourneyEvent has a constructor that builds from it.
 */
package app.journey.model;

import androidx.annotation.NonNull;
import app.device.DateUtils;

public class RawEvent extends Event implements Comparable {
    @NonNull
    public String direction;

    @Override
    public int compareTo(@NonNull Object e) {
        final RawEvent that = (RawEvent) e;
        return Long.compare(this.timestamp, that.timestamp);
    }

    @Override
    @NonNull
    public String toString() {
        // Same line shape as DetailedEvent's output, but without the trailing detail.
        return DateUtils.formatDateWithOffset(timestamp, offset) + "," + subtype + "," + type.toLowerCase() + " " + subtype.toLowerCase() + "/" + direction.toLowerCase();
    }

    public RawEvent(@NonNull String type, @NonNull String subtype, @NonNull String direction, long timestamp, long offset) {
        super(type, subtype, timestamp, offset);
        this.direction = direction;
    }
}
