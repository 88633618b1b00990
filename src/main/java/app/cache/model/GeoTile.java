/*
 * Plain holder for one cached map tile. The tile id, zoom level and active flag are fixed when the
 * tile is built, while the use count, last-used time, timestamp and size can be changed in place
 * through setters. The id may be null, so callers reading getTileId must allow for that. Every
 * field is public, so a direct field write and the matching setter have the same effect.
 */
package app.cache.model;

import androidx.annotation.Nullable;

public class GeoTile {

    public final boolean active;
    public final String tileId;
    public final int zoom;
    public long lastUsed;
    public int count;
    public long timestamp;
    public int size;

    public GeoTile(@Nullable String id, boolean active, long lastUsed, int count, int zoom, long timestamp, int size) {
        this.tileId = id;
        this.active = active;
        this.lastUsed = lastUsed;
        this.count = count;
        this.zoom = zoom;
        this.timestamp = timestamp;
        this.size = size;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public void setLastUsed(long lastUsed) {
        this.lastUsed = lastUsed;
    }

    public boolean isActive() {
        return active;
    }

    public int getCount() {
        return count;
    }

    public void setSize(int size) {
        this.size = size;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    public int getZoom() {
        return zoom;
    }

    public String getTileId() {
        return tileId;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getSize() {
        return size;
    }
}
