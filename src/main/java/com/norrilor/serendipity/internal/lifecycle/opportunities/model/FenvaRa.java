package com.norrilor.serendipity.internal.lifecycle.opportunities.model;

import com.norrilor.serendipity.api.opportunities.FenvaRaOrigin;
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

    /**
     * The opportunity as callers of the SDK see it; an origin the API does not name is left null.
     */
    public com.norrilor.serendipity.api.opportunities.FenvaRa getExposedFenvaRa() {
        FenvaRaOrigin exposedOrigin = null;
        for (FenvaRaOrigin value : FenvaRaOrigin.values()) {
            if (value.name().equals(origin)) {
                exposedOrigin = value;
            }
        }
        return new com.norrilor.serendipity.api.opportunities.FenvaRa(startTime, duration, acceptedMedia, exposedOrigin);
    }
}
