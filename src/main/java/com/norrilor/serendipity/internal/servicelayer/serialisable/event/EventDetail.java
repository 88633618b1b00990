package com.norrilor.serendipity.internal.servicelayer.serialisable.event;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * The "event" part of a serialised event: its direction plus whichever details its kind carries.
 * Unset details stay null, so Gson leaves them out of the JSON.
 */
public class EventDetail implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("direction")
    public String direction;
    @SerializedName("poi_id")
    public String poiId;
    @SerializedName("geohash")
    public String geohash;
    @SerializedName("detail")
    public String detail;
    @SerializedName("speed")
    public Double speed;
    @SerializedName("heading")
    public Double heading;
    @SerializedName("altitude")
    public Double altitude;
    @SerializedName("tile_x")
    public Integer tileX;
    @SerializedName("tile_y")
    public Integer tileY;
    @SerializedName("zoom_level")
    public Integer zoomLevel;

    public EventDetail(String direction) {
        this.direction = direction;
    }

    /**
     * A geotile event's detail.
     */
    public EventDetail(String direction, double speed, double heading, double altitude, int tileX, int tileY, int zoomLevel) {
        this.direction = direction;
        this.speed = speed;
        this.heading = heading;
        this.altitude = altitude;
        this.tileX = tileX;
        this.tileY = tileY;
        this.zoomLevel = zoomLevel;
    }
}
