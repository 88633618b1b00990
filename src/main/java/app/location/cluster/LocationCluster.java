/*
 * Group of visited locations around a fixed center with a constant radius of 300.0 and an optional
 * geohash; toString reports a visit frequency derived from those locations.
 */
package app.location.cluster;

import app.device.DateUtils;
import app.journey.model.VisitedLocation;

import androidx.annotation.NonNull;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class LocationCluster {
    public final LatLng center;
    public final double radius;
    public final List<VisitedLocation> locations;
    public String geohash;

    public LocationCluster(@NonNull final LatLng center) {
        this.center = center;
        this.locations = new ArrayList<>();
        // The radius matches the 300.0 threshold LocationClusterer uses for home and work, and the
        // center never moves as locations are added.
        this.radius = 300.0;
    }

    @NonNull
    @Override
    public String toString() {
        final StringBuilder out = new StringBuilder("ClusterLocationsLegacy{")
                .append("center=").append(center)
                .append(", radius=").append(radius)
                .append(", locations=").append(locations.size())
                .append(", frequencyLevel= ");

        double frequencyLevel;
        // Below five visits the frequency is 0.0. Otherwise it is the number of distinct ISO dates
        // divided by the days between the last and first visit after sorting, with 1 used when
        // that span is zero. For example, 6 visits on 3 dates spanning 6 days give 0.5. Sorting
        // reorders the locations list in place.
        if (locations.size() < 5) {
            frequencyLevel = 0.0;
        } else {
            Collections.sort(locations);
            final Set<String> uniqueDays = new HashSet<>();
            for (final VisitedLocation loc : locations)
                uniqueDays.add(DateUtils.isoDateFormat.format(new Date(loc.startTimeEpoch)));
            final long daysBetween = DateUtils.getDaysBetween(locations.get(locations.size() - 1).startTimeEpoch, locations.get(0).startTimeEpoch);
            frequencyLevel = (uniqueDays.size() / (double) (daysBetween == 0 ? 1 : daysBetween));
        }
        out.append(frequencyLevel).append('}').append('\n');
        return out.toString();
    }
}
