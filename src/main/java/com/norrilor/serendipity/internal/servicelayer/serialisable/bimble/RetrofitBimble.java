package com.norrilor.serendipity.internal.servicelayer.serialisable.bimble;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.List;

/**
 * A journey as it is uploaded.
 */
public class RetrofitBimble implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("journey_id")
    public String journeyId;
    @SerializedName("start_time")
    public String startTime;
    @SerializedName("end_time")
    public String endTime;
    @SerializedName("segments")
    public List<SegmentForBimble> segments;

    public RetrofitBimble(@NonNull String startTime, @NonNull String endTime, @NonNull List<SegmentForBimble> segments) {
        this.startTime = startTime;
        this.endTime = endTime;
        this.segments = segments;
    }

    public String getJourneyId() {
        return journeyId;
    }

    public void setJourneyId(String journeyId) {
        this.journeyId = journeyId;
    }
}
