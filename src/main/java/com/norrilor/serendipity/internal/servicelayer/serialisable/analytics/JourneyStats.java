package com.norrilor.serendipity.internal.servicelayer.serialisable.analytics;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;
import java.util.Map;

/**
 * One journey in the analytics payload: its slate counts per zoom level ("z14": 2), duration,
 * distances and geofence count.
 */
public class JourneyStats implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("slates")
    public Map<String, Integer> slates;
    @SerializedName("dur")
    public int dur;
    @SerializedName("journey_distance")
    public int journeyDistance;
    @SerializedName("walking_distance")
    public int walkingDistance;
    @SerializedName("geofence_count")
    public int geofenceCount;

    public JourneyStats(@NonNull Map<String, Integer> slates, int dur, int journeyDistance, int walkingDistance, int geofenceCount) {
        this.slates = slates;
        this.dur = dur;
        this.journeyDistance = journeyDistance;
        this.walkingDistance = walkingDistance;
        this.geofenceCount = geofenceCount;
    }
}
