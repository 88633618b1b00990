/*
 * Describes one journey between a start and an end timestamp, with its id, a segments string, a
 * weekDay number and the offset used for display; journeys sort by start time. The start and end
 * visited-location ids are the only mutable fields, and they stay null until something assigns
 * them after construction.
 */
package app.journey.model;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import app.device.DateUtils;

public class Journey implements Comparable {
    @Nullable
    public String startVisitedLocationId;
    @Nullable
    public String endVisitedLocationId;
    @NonNull
    public final String journeyId;
    @NonNull
    public final String segments;
    public final int weekDay;
    public final long startTimestamp;
    public final long endTimestamp;
    public final long offset;


    public Journey(@NonNull String journeyId, @NonNull String segments, int weekDay, long startTimestamp, long endTimestamp, long offset) {
        this.journeyId = journeyId;
        this.segments = segments;
        this.weekDay = weekDay;
        this.startTimestamp = startTimestamp;
        this.endTimestamp = endTimestamp;
        this.offset = offset;
    }


    @Override
    public int compareTo(@NonNull Object e) {
        // Ordered by startTimestamp only, so journeys that start at the same instant compare as 0
        // even when their ids differ; a non-Journey argument throws ClassCastException.
        final Journey that = (Journey) e;
        return Long.compare(this.startTimestamp, that.startTimestamp);
    }

    @Override
    @NonNull
    public String toString() {
        // Both timestamps are formatted with the same offset, and the offset is also printed as a
        // raw number.
        return "Journey{" +
                "journeyId='" + journeyId + '\'' +
                ", startTimestamp=" + DateUtils.formatDateWithOffset(startTimestamp, offset) +
                ", endTimestamp=" + DateUtils.formatDateWithOffset(endTimestamp, offset) +
                ", segments='" + segments + '\'' +
                ", weekDay=" + weekDay +
                ", offset=" + offset +
                ", endVisitedLocationId=" + endVisitedLocationId +
                ", startVisitedLocationId='" + startVisitedLocationId + '\'' +
                '}';
    }
}
