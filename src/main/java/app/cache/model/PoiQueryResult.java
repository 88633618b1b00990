/*
 * Pairs a list of POI summaries with the list of tile ids they came from; both lists are stored
 * exactly as passed in, not copied.
 */
package app.cache.model;

import androidx.annotation.NonNull;

import java.util.List;

public class PoiQueryResult {

    public final List<PoiSummary> entries;
    public final List<String> tileIds;

    public PoiQueryResult(@NonNull List<PoiSummary> entries, @NonNull List<String> tileIds) {
        this.entries = entries;
        this.tileIds = tileIds;
    }
}
