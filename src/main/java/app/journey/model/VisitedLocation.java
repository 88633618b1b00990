/*
 * Records a stay at a latitude and longitude between start and end epoch times, with a stored
 * duration and a display offset. Locations are identified by visitedLocationId and sort by start
 * time.
 */
package app.journey.model;

import androidx.annotation.NonNull;
import app.device.DateUtils;

public class VisitedLocation implements Comparable {
    /**
     * Duration is passed in separately and is never derived from or checked against endTimeEpoch
     * minus startTimeEpoch, so the two can disagree, for example after one of the public fields is
     * changed.
     */
    public long duration;
    public double latitude;
    public double longitude;
    public long startTimeEpoch;
    public long endTimeEpoch;
    public long offset;
    @NonNull
    public String visitedLocationId;


    @Override
    public int compareTo(@NonNull Object e) {
        // Ordered by startTimeEpoch alone; equal starts compare as 0, and a non-VisitedLocation
        // argument throws ClassCastException.
        final VisitedLocation that = (VisitedLocation) e;
        return Long.compare(this.startTimeEpoch, that.startTimeEpoch);
    }

    public VisitedLocation(final @NonNull String visitedLocationId, double latitude, double longitude, long startTimeEpoch, long endTimeEpoch, long duration, long offset) {
        this.visitedLocationId = visitedLocationId;
        this.latitude = latitude;
        this.longitude = longitude;
        this.startTimeEpoch = startTimeEpoch;
        this.endTimeEpoch = endTimeEpoch;
        this.duration = duration;
        this.offset = offset;
    }

    /**
     * These getters mirror public fields, so callers can also read and change the values directly
     * without them.
     */
    public long getEndTimeEpoch() {
        return endTimeEpoch;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public long getOffset() {
        return offset;
    }

    public long getStartTimeEpoch() {
        return startTimeEpoch;
    }

    @Override
    @NonNull
    public String toString() {
        // Start and end times each appear twice: formatted with the offset, and as raw epoch
        // values.
        return "ContainerVisitedLocation{" +
                "startTimeSL=" + DateUtils.formatDateWithOffset(startTimeEpoch, offset) +
                ", endTimeSL=" + DateUtils.formatDateWithOffset(endTimeEpoch, offset) +
                ", duration=" + duration +
                ", latitude=" + latitude +
                ", longitude=" + longitude +
                ", startTimeEpoch=" + startTimeEpoch +
                ", endTimeEpoch=" + endTimeEpoch +
                ", offset=" + offset +
                ", visitedLocationId='" + visitedLocationId + '\'' +
                '}';
    }
}
