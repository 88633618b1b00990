/*
 * Base holder for the event classes in this package: type, subtype, an epoch timestamp and the
 * offset passed to DateUtils when the timestamp is formatted.
 */
package app.journey.model;

import androidx.annotation.NonNull;

public class Event {
    @NonNull
    public String type;
    @NonNull
    public String subtype;
    public long timestamp;
    public long offset;

    public Event(@NonNull String type, @NonNull String subtype, long timestamp, long offset) {
        this.type = type;
        this.subtype = subtype;
        this.timestamp = timestamp;
        this.offset = offset;
    }

    /**
     * Subclasses order themselves by this field, so changing it after an event is in a sorted
     * collection leaves that collection out of order.
     */
    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }
}
