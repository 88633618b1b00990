package com.norrilor.serendipity.internal.servicelayer.serialisable.journey;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A journey as the native journey computation returns it: start and end time (local time with
 * offset) and its segments.
 */
public class RetrofitJourney implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("start_time")
    public String startTime;
    @SerializedName("end_time")
    public String endTime;
    @SerializedName("segments")
    public List<SegmentForJourney> segments;

    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public List<SegmentForJourney> getSegments() {
        return segments;
    }
}
