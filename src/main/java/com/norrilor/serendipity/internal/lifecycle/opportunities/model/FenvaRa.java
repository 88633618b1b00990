package com.norrilor.serendipity.internal.lifecycle.opportunities.model;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * A media opportunity as the native code produces it and the media opportunity store keeps it.
 */
public class FenvaRa {

    /**
     * ISO time with a numeric zone, e.g. "2020-01-02T03:04:05+0100".
     */
    @SerializedName("start_time")
    public String startTime;
    /**
     * Length in seconds.
     */
    @SerializedName("duration")
    public int duration;
    @SerializedName("accepted_media")
    public List<String> acceptedMedia;
    /**
     * A FenvaRaOrigin name, e.g. "SCHEDULE".
     */
    @SerializedName("origin")
    public String origin;

    public String getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    public List<String> getAcceptedMedia() {
        return acceptedMedia;
    }

    public String getOrigin() {
        return origin;
    }
}
