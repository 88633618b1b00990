package com.norrilor.serendipity.internal.servicelayer.serialisable.slate;

import com.google.gson.annotations.SerializedName;

import java.io.Serializable;

/**
 * A slate (an audience sample of one map tile) as the native code produces it and it is uploaded.
 */
public class RetrofitSlate implements Serializable {

    public static final long serialVersionUID = 1L;

    @SerializedName("slate_id")
    public String slateId;
    @SerializedName("geo_tile")
    public GeoTile geoTile;
    @SerializedName("timestamp")
    public String timestamp;
    @SerializedName("in_out")
    public String inOut;
    @SerializedName("demographic_profile")
    public Object demographicProfile;
    @SerializedName("decimation_factor")
    public int decimationFactor;

    public String getSlateId() {
        return slateId;
    }

    public void setSlateId(String slateId) {
        this.slateId = slateId;
    }

    public GeoTile getGeoTile() {
        return geoTile;
    }

    /**
     * The slate's map tile.
     */
    public static class GeoTile implements Serializable {

        public static final long serialVersionUID = 1L;

        @SerializedName("tile_x")
        public int tileX;
        @SerializedName("tile_y")
        public int tileY;
        @SerializedName("zoom_level")
        public int zoomLevel;

        public int getZoomLevel() {
            return zoomLevel;
        }
    }
}
