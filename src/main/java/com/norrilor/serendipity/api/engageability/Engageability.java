package com.norrilor.serendipity.api.engageability;

import java.util.List;

/**
 * How engageable the user is now, with the media formats that fit, the time to the next media
 * opportunity and the best engageability of the day; -1 where it is not known.
 */
public class Engageability {

    public final int level;
    public final List<EngageabilityMediaFormat> mediaFormats;
    public final int timeToNextMediaOpp;
    public final int bestTimeEngageability;

    public Engageability(int level, List<EngageabilityMediaFormat> mediaFormats, int timeToNextMediaOpp, int bestTimeEngageability) {
        this.level = level;
        this.mediaFormats = mediaFormats;
        this.timeToNextMediaOpp = timeToNextMediaOpp;
        this.bestTimeEngageability = bestTimeEngageability;
    }

    public int getLevel() {
        return level;
    }

    public List<EngageabilityMediaFormat> getMediaFormats() {
        return mediaFormats;
    }

    public int getTimeToNextMediaOpp() {
        return timeToNextMediaOpp;
    }

    public int getBestTimeEngageability() {
        return bestTimeEngageability;
    }
}
