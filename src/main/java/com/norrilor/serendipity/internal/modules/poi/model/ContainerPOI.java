package com.norrilor.serendipity.internal.modules.poi.model;

import androidx.annotation.NonNull;

/**
 * A cached point of interest: its id, its geohash and when it was last used (epoch milliseconds).
 */
public class ContainerPOI {

    public final String poiId;
    public final String geohash;
    public final long lastUsed;

    public ContainerPOI(@NonNull String poiId, @NonNull String geohash, long lastUsed) {
        this.poiId = poiId;
        this.geohash = geohash;
        this.lastUsed = lastUsed;
    }

    public String getPoiId() {
        return poiId;
    }

    public String getGeohash() {
        return geohash;
    }

    public long getLastUsed() {
        return lastUsed;
    }
}
