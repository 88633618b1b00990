/*
 * Immutable record of one page of POI data. It holds the raw JSON array of POIs plus paging
 * figures (page index, page count, page size) and three time values: timestamp, expiry and
 * last-modified. The JSON array is kept by reference, so changes the caller makes to it afterwards
 * show through this object.
 */
package app.cache.model;

import androidx.annotation.NonNull;

import org.json.JSONArray;

public class PoiSummary {

    public final JSONArray pois;
    public final long timestamp;
    public final int pageIndex;
    public final int pageCount;
    public final int pageSize;
    public final long expiry;
    public final long lastModified;

    public PoiSummary(@NonNull JSONArray pois, long timestamp, int pageIndex, int pageCount, int pageSize, long expiry, long lastModified) {
        this.pois = pois;
        this.timestamp = timestamp;
        this.pageIndex = pageIndex;
        this.pageCount = pageCount;
        this.pageSize = pageSize;
        this.expiry = expiry;
        this.lastModified = lastModified;
    }
}
