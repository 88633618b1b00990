package com.norrilor.serendipity.api.opportunities;

import java.util.List;

/**
 * A media opportunity as callers see it: when it starts, how long it lasts (seconds), the media
 * it accepts and where it comes from.
 */
public class FenvaRa {

    public final String startTime;
    public final int duration;
    public final List<String> acceptedMedia;
    public final FenvaRaOrigin origin;

    public FenvaRa(String startTime, int duration, List<String> acceptedMedia, FenvaRaOrigin origin) {
        this.startTime = startTime;
        this.duration = duration;
        this.acceptedMedia = acceptedMedia;
        this.origin = origin;
    }

    public String getStartTime() {
        return startTime;
    }

    public int getDuration() {
        return duration;
    }

    public List<String> getAcceptedMedia() {
        return acceptedMedia;
    }

    public FenvaRaOrigin getOrigin() {
        return origin;
    }
}
