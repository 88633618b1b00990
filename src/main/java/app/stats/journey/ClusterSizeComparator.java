package app.stats.journey;

import app.location.cluster.LocationCluster;

import java.util.Comparator;
import java.util.Map;

/**
 * Orders cluster map entries by the number of locations they hold, largest first.
 */
public class ClusterSizeComparator implements Comparator<Object> {

    /**
     * Entries must be Map.Entry objects holding LocationCluster values, or the casts throw
     * ClassCastException.
     */
    public ClusterSizeComparator(StatsGenerator generator) {
    }

    @Override
    public int compare(Object a, Object b) {
        // The arguments are swapped so the larger cluster sorts first. Equal sizes return 0, so a
        // stable sort keeps their incoming order.
        return Integer.compare(((LocationCluster)((Map.Entry) b).getValue()).locations.size(),
                ((LocationCluster)((Map.Entry) a).getValue()).locations.size());
    }
}
