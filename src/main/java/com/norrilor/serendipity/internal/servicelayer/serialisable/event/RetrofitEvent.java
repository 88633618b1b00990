package com.norrilor.serendipity.internal.servicelayer.serialisable.event;

import app.device.DateUtils;
import app.journey.model.DetailedEvent;
import app.journey.model.JourneyEvent;
import app.journey.model.RawEvent;

import androidx.annotation.NonNull;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * An event as the native computations read it and as it is uploaded:
 * {"type","subtype","timestamp","event":{"direction",...}}. The timestamp is the event's local time
 * with its offset, e.g. "2020-01-06T08:00:00+0000".
 */
public class RetrofitEvent implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("type")
    public String type;
    @SerializedName("subtype")
    public String subtype;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("event")
    public EventDetail event;

    public RetrofitEvent(@NonNull String type, @NonNull String subtype, @NonNull String timestamp, @NonNull EventDetail event) {
        this.type = type;
        this.subtype = subtype;
        this.timestamp = timestamp;
        this.event = event;
    }

    public RetrofitEvent(@NonNull RawEvent raw) {
        this(raw.type, raw.subtype, DateUtils.formatDateWithOffset(raw.timestamp, raw.offset), new EventDetail(raw.direction));
    }

    public RetrofitEvent(@NonNull DetailedEvent detailed) {
        this(detailed.type, detailed.subtype, DateUtils.formatDateWithOffset(detailed.timestamp, detailed.offset), new EventDetail(detailed.direction));
        event.detail = detailed.detail;
    }

    public RetrofitEvent(@NonNull JourneyEvent journeyEvent) {
        this(journeyEvent.type, journeyEvent.subtype, DateUtils.formatDateWithOffset(journeyEvent.timestamp, journeyEvent.offset), new EventDetail(journeyEvent.direction));
        event.poiId = journeyEvent.poiId;
        event.geohash = journeyEvent.geohash;
    }
}
