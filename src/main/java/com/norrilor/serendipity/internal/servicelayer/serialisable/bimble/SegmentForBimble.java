package com.norrilor.serendipity.internal.servicelayer.serialisable.bimble;

import com.google.gson.annotations.SerializedName;
import com.norrilor.serendipity.internal.servicelayer.serialisable.journey.SegmentForJourney;

/**
 * One segment of a journey, as stored in the journey's "segments" JSON and uploaded with it: the
 * journey's leg with its start and end times.
 */
public class SegmentForBimble extends SegmentForJourney {

    public static final long serialVersionUID = 1L;

    @SerializedName("start_time")
    public String startTime;
    @SerializedName("end_time")
    public String endTime;
}
