/*
 * Turns logged activity and geofence events into JSON payloads for context processing. It also
 * scores how much of a media opportunity a consumption interval overlaps. Each builder returns a
 * JSONObject that wraps a single array. The location builder drops consecutive repeats of the same
 * location. toJsonString wraps the location builder and swallows its exceptions. The class keeps
 * no state, so one instance can serve every call.
 */
package app.context.json;

import app.device.DateUtils;
import app.location.cluster.LocationClusterer;
import app.storage.purge.PreferenceStore;
import app.journey.model.GeofenceEvent;
import app.journey.model.RawEvent;
import app.text.StringHelper;

import androidx.annotation.NonNull;
import androidx.annotation.VisibleForTesting;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EventJsonBuilder {

    /**
     * Each RawEvent becomes an object holding the timestamp (formatted with that event's own
     * offset), type, subtype and a nested "event" holding direction. The array sits under
     * "activity_events". An empty list gives an empty array.
     */
    public final JSONObject activityEventsJson(@NonNull final List<RawEvent> events) throws JSONException {

        final JSONObject data = new JSONObject();
        final JSONArray eventsArray = new JSONArray();

        for (final RawEvent event : events) {
            final JSONObject obj = new JSONObject();
            obj.put("timestamp", DateUtils.formatDateWithOffset(event.timestamp, event.offset));
            obj.put("type", event.type);
            obj.put("subtype", event.subtype);

            final JSONObject subData = new JSONObject();
            subData.put("direction", event.direction);

            obj.put("event", subData);

            eventsArray.put(obj);
        }

        data.put("activity_events", eventsArray);

        return data;
    }


    /**
     * Json format for each location
     * {
     *                         "timestamp": "",
     *                                 "location": "",
     *                         "event": {
     *         "direction": "",
     *                 "poi_id": "",
     *                 "geohash": "",
     *                 "latitude": "",
     *                 "longitude": "",
     *                 "radius": ""
     *     }
     * }
     */
    public final JSONObject locationEventsJson(@NonNull final PreferenceStore preferenceStore, @NonNull final List<GeofenceEvent> events) throws JSONException {

        final JSONObject data = new JSONObject();
        final JSONArray eventsArray = new JSONArray();

        // Holds the location of the last appended object and is used to skip consecutive
        // duplicates.
        String lastLocation = "";

        for (final GeofenceEvent event : events) {
            final String subtype = event.subtype;
            final String transition = event.transition;
            final JSONObject obj = new JSONObject();
            obj.put("timestamp", DateUtils.formatDateWithOffset(event.timestamp, event.offset));

            // An entry whose subtype is neither private nor public gets no "location" key. The
            // getString call below then throws JSONException, and that aborts the whole build.
            if (transition.equals("entry")) {
                // If we have an entry transition for a private location, we will include the hashed location built from the centre of that location.
                // For a subtype of 'public' we will include event data:
                if (subtype.equals("private")) {
                    obj.put("location", LocationClusterer.getGeohashLocationLabel(preferenceStore, event.geofenceName));
                } else if (subtype.equals("public")) {
                    obj.put("location", "station");
                    final JSONObject subData = new JSONObject();
                    subData.put("direction", transition);
                    subData.put("poi_id", event.geofenceId);
                    subData.put("geohash", event.geofenceName);
                    subData.put("latitude", event.latitude);
                    subData.put("longitude", event.longitude);
                    subData.put("radius", event.radius);
                    obj.put("event", subData);
                }
            } else {
                // For any other transition, set the location to be that of in_transit (for both public and private locations)
                obj.put("location", "in_transit");
            }

            // Only a change of location is kept. For example, private entry A, exit, exit yields A
            // then in_transit; the second in_transit is dropped.
            final String location = obj.getString("location");
            if (!lastLocation.equals(location)) {
                eventsArray.put(obj);
                lastLocation = location;
            }
        }

        data.put("location_events", eventsArray);

        return data;
    }

    /**
     * Returns 0 to 100. Example: event 10..40 and opportunity 20..60. The event end lies inside,
     * so the overlap is min(40,60) - max(10,20) = 20 over a duration of 40, which gives 50. The
     * bounds are inclusive.
     */
    @VisibleForTesting
    public int calculatePercentage(long eventStart, long eventEnd, long oppStart, long oppEnd) {
        if ((eventStart >= oppStart && eventStart <= oppEnd) ||
                (eventEnd >= oppStart && eventEnd <= oppEnd)) {
            // Consumption starts and/or ends within the media opportunity so return some value
            long largestStart = Math.max(eventStart, oppStart);
            StringHelper.logValue("largestStart ", largestStart);
            long smallestEnd = Math.min(eventEnd, oppEnd);
            String smallestEndText = "smallestEnd " + smallestEnd;
            long inOpportunityDuration = smallestEnd - largestStart;
            String inOpportunityDurationText = "inOpportunityDuration " + inOpportunityDuration;
            long opportunityDuration = oppEnd - oppStart;
            StringHelper.logValue("opportunityDuration ", opportunityDuration);
            // A zero-length opportunity touched by the event would otherwise divide by zero.
            if (opportunityDuration == 0L) {
                // No duration
                return 0;
            }

            double percentage = (inOpportunityDuration / (double) opportunityDuration) * 100;
            String percentageText = "percentage " + percentage;
            return (int) Math.round(percentage);

        } else {
            // Neither endpoint lies inside, so the event either fully covers the opportunity or
            // misses it. For example, event 0..100 against 20..60 gives 100.
            if (eventStart < oppStart && eventEnd > oppEnd) {
                // Consumption starts before and ends after the media opportunity so return 100%
                return 100;
            } else {
                // Consumption does not overlap the media opportunity
                return 0;
            }
        }
    }

    /**
     * Any exception during building yields "{}" instead of propagating.
     */
    public String toJsonString(@NonNull final PreferenceStore preferenceStore, @NonNull final List<GeofenceEvent> events) {
        try {
            return locationEventsJson(preferenceStore, events).toString();
        } catch (final Exception ignored) {
            return new JSONObject().toString();
        }
    }
}
