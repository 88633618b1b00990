package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * One consumption event in the analytics payload: when it started and how long it lasted.
 */
public class ConsumptionStats implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("start_date")
    public String startDate;
    /**
     * Seconds.
     */
    @SerializedName("duration")
    public int duration;

    public ConsumptionStats(@NonNull String startDate, int duration) {
        this.startDate = startDate;
        this.duration = duration;
    }

    public int getDuration() {
        return duration;
    }
}
