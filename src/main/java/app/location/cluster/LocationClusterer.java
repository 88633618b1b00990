/*
 * Groups visited locations into fixed-radius clusters and labels points as home, work or unknown
 * by their distance to the home and work locations held in the preference store. clusterLocations
 * makes a single greedy pass in list order, seeding the first cluster at the first location.
 * classifyLocation and getGeohashLocationLabel apply the same 300.0 distance rule, checking home
 * before work, to a point or a decoded geohash. getInOutStatus turns those labels into IN or OUT.
 */
package app.location.cluster;

import app.journey.model.VisitedLocation;
import app.location.geofence.DistanceCalculator;
import app.monitor.activity.ValueUtils;
import app.storage.purge.PreferenceStore;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.natives.NativeHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class LocationClusterer {
    @NonNull
    public static Map<LatLng, LocationCluster> clusterLocations(@NonNull final List<VisitedLocation> locations) {
        // An empty list yields an empty map; clusters are keyed by their center coordinates.
        final Map<LatLng, LocationCluster> clusters = new HashMap<>();
        if (!ValueUtils.isNotEmpty(locations))
            return clusters;

        final DistanceCalculator distanceCalculator = new DistanceCalculator();
        final NativeHelper nativeHelper = NativeHelper.getInstance();

        // Add the first location into new LocationCluster
        final VisitedLocation firstLoc = locations.get(0);
        final LatLng firstLatLng = new LatLng(firstLoc.latitude, firstLoc.longitude);
        final LocationCluster startCluster = new LocationCluster(firstLatLng);
        startCluster.locations.add(firstLoc);
        // Each cluster's geohash is computed once from its center at precision 12 and is not
        // updated as locations join.
        startCluster.geohash = nativeHelper.geohashEncode(firstLoc.latitude, firstLoc.longitude, 12);
        clusters.put(firstLatLng, startCluster);

        final int length = locations.size();
        if (length == 1)
            return clusters;

        // Each location joins the first cluster whose center lies within the cluster radius, else starts a new one.
        for (int i = 1; i < length; i++) {
            final VisitedLocation loc = locations.get(i);
            final LatLng latLng = new LatLng(loc.latitude, loc.longitude);

            boolean addToCluster = true;

            // Candidates are read from a copy of the map, and its HashMap iteration order, not
            // creation order, decides which cluster a location joins when several are in range.
            final Map<LatLng, LocationCluster> outLier = new HashMap<>(clusters);
            for (final Map.Entry<LatLng, LocationCluster> e : outLier.entrySet()) {
                final LocationCluster cluster = e.getValue();
                // Distance is measured to the cluster's seed center, not a running mean, so chains
                // do not merge. With A, then B 200 from A, then C 250 from B but 450 from A, C
                // starts its own cluster.
                final double distance = distanceCalculator.haversineDistance(latLng, cluster.center, 0, 0);
                if (distance < cluster.radius) {
                    clusters.get(e.getKey()).locations.add(loc);
                    addToCluster = false;
                    break;
                }
            }
            // New clusters go into the live map, so later locations can join them.
            if (addToCluster) {
                final LocationCluster cluster = new LocationCluster(latLng);
                cluster.locations.add(loc);
                cluster.geohash = nativeHelper.geohashEncode(latLng.getLatitude(), latLng.getLongitude(), 12);
                clusters.put(latLng, cluster);
            }
        }
        return clusters;
    }

    @NonNull
    public static String classifyLocation(@NonNull final PreferenceStore locationData, @NonNull final LatLng location) {
        final LatLng homeLocation = locationData.getHomeLocation();
        final LatLng workLocation = locationData.getWorkLocation();
        final List<LatLng> locations = new ArrayList<>(2);

        locations.add(homeLocation);
        locations.add(workLocation);

        final DistanceCalculator distanceCalculator = new DistanceCalculator();
        // Home is tested before work, so a point within 300.0 of both is labelled home; an unset
        // (null) home or work location is skipped.
        for (int i = 0; i < locations.size(); i++) {
            final LatLng latLng = locations.get(i);
            if (latLng != null) {
                final double distance = distanceCalculator.haversineDistance(location, latLng, 0, 0);
                if (distance < 300.0) {
                    if (i == 0) {
                        return "home";
                    } else if (i == 1) {
                        return "work";
                    }
                }
            }
        }
        return "unknown";
    }

    @NonNull
    public static String getInOutStatus(@NonNull final PreferenceStore locationData, @Nullable final LatLng currentLocation, @Nullable final LatLng geofenceLocation) {
        // The current location decides first: home gives OUT and work gives IN. Only when it is
        // null or unknown does the geofence location decide, with the reverse mapping (home IN,
        // work OUT). If neither matches, the result is unknown.
        if (currentLocation != null) {
            switch (classifyLocation(locationData, currentLocation)) {
                case "home":
                    return "OUT";
                case "work":
                    return "IN";
            }
        }
        if (geofenceLocation != null) {
            switch (classifyLocation(locationData, geofenceLocation)) {
                case "home":
                    return "IN";
                case "work":
                    return "OUT";
            }
        }
        return "unknown";
    }

    @NonNull
    public static String getGeohashLocationLabel(@NonNull final PreferenceStore locationData, @NonNull final String geohash) {
        final LatLng homeLocation = locationData.getHomeLocation();
        final LatLng workLocation = locationData.getWorkLocation();
        final List<LatLng> locations = new ArrayList<>();

        locations.add(homeLocation);
        locations.add(workLocation);

        final NativeHelper nativeHelper = NativeHelper.getInstance();

        final DistanceCalculator distanceCalculator = new DistanceCalculator();
        for (int i = 0; i < locations.size(); i++) {
            final LatLng latLng = locations.get(i);
            if (latLng != null) {
                // The geohash is decoded again on each pass, and the decoded point is labelled
                // exactly as classifyLocation would label it.
                final double distance = distanceCalculator.haversineDistance(nativeHelper.geohashDecode(geohash), latLng, 0, 0);
                if (distance < 300.0) {
                    if (i == 0) {
                        return "home";
                    } else if (i == 1) {
                        return "work";
                    }
                }
            }
        }
        return "unknown";
    }
}
