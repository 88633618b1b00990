/*
 * Extends Event with a direction and a detail string; instances sort by timestamp and print as a
 * single comma-separated line that ends with the detail.
 */
package app.journey.model;

import androidx.annotation.NonNull;
import app.device.DateUtils;

public class DetailedEvent extends Event implements Comparable {

    @NonNull
    public String direction;

    @NonNull
    public String detail;

    @Override
    public int compareTo(@NonNull Object e) {
        // Raw Comparable: comparing against anything other than a DetailedEvent throws
        // ClassCastException, and equal timestamps compare as 0.
        final DetailedEvent that = (DetailedEvent) e;
        return Long.compare(this.timestamp, that.timestamp);
    }

    @Override
    @NonNull
    public String toString() {
        return DateUtils.formatDateWithOffset(timestamp, offset) + "," + subtype + "," + type.toLowerCase() + " " + subtype.toLowerCase() + "/" + direction.toLowerCase() +", " + detail;
    }

    public DetailedEvent(@NonNull String type, @NonNull String subtype, @NonNull String direction, @NonNull String detail, long timestamp, long offset) {
        super(type, subtype, timestamp, offset);
        this.direction = direction;
        this.detail = detail;
    }
}
