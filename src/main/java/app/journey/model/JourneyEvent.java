/*
 * Event with a direction, a poiId and a geohash; it can be built field by field or from a
 * RawEvent, and sorts by timestamp.
 */
package app.journey.model;

import androidx.annotation.NonNull;
import app.device.DateUtils;

public class JourneyEvent extends Event implements Comparable{
    @NonNull
    public String direction;
    @NonNull
    public String poiId;
    @NonNull
    public String geohash;

    public JourneyEvent(@NonNull String type, @NonNull String subtype, @NonNull String direction, @NonNull String poi_id, @NonNull String geohash, long timestamp, long offset) {
        super(type, subtype, timestamp, offset);
        this.direction = direction;
        this.poiId = poi_id;
        this.geohash = geohash;
    }

    /**
     * Copies type, subtype, timestamp, offset and direction from the raw event. The strings are
     * immutable and the longs are copied, so later changes to the RawEvent's fields do not reach
     * this event. poiId and geohash start as empty strings, so these NonNull fields are never
     * null.
     */
    public JourneyEvent(@NonNull RawEvent raw){
        super(raw.type, raw.subtype, raw.timestamp, raw.offset);
        this.direction = raw.direction;
        this.poiId = "";
        this.geohash = "";
    }

    @Override
    public int compareTo(@NonNull Object e) {
        // Throws ClassCastException for any argument that is not a JourneyEvent; equal timestamps
        // give 0.
        final JourneyEvent that = (JourneyEvent) e;
        return Long.compare(this.timestamp, that.timestamp);
    }

    @Override
    @NonNull
    public String toString() {
        return "JourneyEvent{" +
                "timestampSL=" + DateUtils.formatDateWithOffset(timestamp, offset) +
                ", type=" + type +
                ", subtype=" + subtype +
                ", direction=" + direction +
                ", poi_id=" + poiId +
                ", geohash=" + geohash +
                ", timestamp=" + timestamp +
                ", offset=" + offset +
                '}';
    }
}
