package com.norrilor.serendipity.internal.natives;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.norrilor.serendipity.internal.modules.location.model.LatLng;

import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The SDK's JSON-in, JSON-out computations: geotiles, geohashes, journeys, audience samples
 * (slates), daily journals, schedules, media opportunities, engageability and consumption context.
 * Every answer is computed from the arguments; schedules, opportunities and engageability also read
 * the clock for "today" and "now", in the zone of the config's journey_config.timezone_string (a
 * "+HHMM" offset or a zone id; the device's zone when absent). A call that cannot answer returns
 * {"error": "..."}, which validateNativeResponse rejects.
 * <p>
 * Times are read as "yyyy-MM-ddTHH:mm:ss" with an optional "+HHMM" offset and written with one.
 * Journals and schedules cut the day into 48 segments of 1800 s.
 */
public class NativeHelper {

    private static final NativeHelper INSTANCE = new NativeHelper();

    /**
     * Seconds per journal and schedule segment.
     */
    public static final int INTERVAL = 1800;
    private static final int SEGMENTS = 86400 / INTERVAL;
    private static final long DAY = 86400000L;
    private static final long SLOT = INTERVAL * 1000L;
    /**
     * Likelihood (percent) from which a schedule value counts as expected.
     */
    private static final int LIKELY = 50;

    private static final String BASE32 = "0123456789bcdefghjkmnpqrstuvwxyz";
    private static final String[] DAY_NAMES = {"sunday", "monday", "tuesday", "wednesday", "thursday", "friday", "saturday"};
    private static final Pattern TIME = Pattern.compile("(\\d{4})-(\\d{2})-(\\d{2})T(\\d{2}):(\\d{2}):(\\d{2})(?:\\.\\d+)?(Z|[+-]\\d{2}:?\\d{2})?");
    private static final Pattern OFFSET = Pattern.compile("[+-]\\d{2}:?\\d{2}");
    private static final TimeZone UTC = TimeZone.getTimeZone("UTC");

    /**
     * Activities in which the user moves on their own; they take audio only.
     */
    private static final Set<String> ACTIVE = new LinkedHashSet<>(Arrays.asList("in_vehicle", "on_bicycle", "on_foot", "walking", "running"));
    private static final Map<String, Integer> ACTIVITY_LEVEL = new HashMap<>();
    private static final Map<String, Integer> LOCATION_BONUS = new HashMap<>();

    static {
        ACTIVITY_LEVEL.put("in_vehicle", 80);
        ACTIVITY_LEVEL.put("walking", 70);
        ACTIVITY_LEVEL.put("on_foot", 70);
        ACTIVITY_LEVEL.put("running", 60);
        ACTIVITY_LEVEL.put("on_bicycle", 50);
        ACTIVITY_LEVEL.put("still", 50);
        ACTIVITY_LEVEL.put("stationary", 50);
        LOCATION_BONUS.put("in_transit", 10);
        LOCATION_BONUS.put("station", 10);
        LOCATION_BONUS.put("work", -20);
    }

    public static NativeHelper getInstance() {
        return INSTANCE;
    }

    /**
     * False for null, blank, malformed JSON objects and {"error": ...}; plain values such as a
     * geohash or a tile id are valid.
     */
    public static boolean validateNativeResponse(@Nullable String response) {
        if (response == null || response.trim().isEmpty()) {
            return false;
        }
        final String trimmed = response.trim();
        if (!trimmed.startsWith("{")) {
            return true;
        }
        try {
            return !new JSONObject(trimmed).has("error");
        } catch (JSONException e) {
            return false;
        }
    }

    // ---------------------------------------------------------------------------------------
    // Geotiles and geohashes

    /**
     * The slippy-map tile holding the point: {"tile_x","tile_y","zoom_level"}.
     */
    public String getGeoTile(double lat, double lng, int zoom) {
        if (zoom < 0 || zoom > 30 || Double.isNaN(lat) || Double.isNaN(lng) || Double.isInfinite(lng)) {
            return error("invalid point or zoom");
        }
        // Web Mercator covers latitudes up to about 85.05 degrees; LatLng wraps the longitude.
        final LatLng point = new LatLng(Math.max(-85.05112878, Math.min(85.05112878, lat)), lng);
        final int n = 1 << zoom;
        final double latRad = Math.toRadians(point.latitude);
        final int x = (int) Math.floor((point.longitude + 180.0) / 360.0 * n);
        final int y = (int) Math.floor((1.0 - Math.log(Math.tan(latRad) + 1.0 / Math.cos(latRad)) / Math.PI) / 2.0 * n);
        try {
            return new JSONObject()
                    .put("tile_x", Math.max(0, Math.min(n - 1, x)))
                    .put("tile_y", Math.max(0, Math.min(n - 1, y)))
                    .put("zoom_level", zoom)
                    .toString();
        } catch (JSONException e) {
            return error(e.getMessage());
        }
    }

    /**
     * The tile id "zoom_x_y", as the web API's get_geo_points takes it.
     */
    public String getGeoTileID(int x, int y, int zoom) {
        if (zoom < 0 || zoom > 30 || x < 0 || y < 0 || x >= (1L << zoom) || y >= (1L << zoom)) {
            return error("invalid tile");
        }
        return zoom + "_" + x + "_" + y;
    }

    /**
     * The standard base-32 geohash of the point, precision 1 to 22 characters.
     */
    public String geohashEncode(double lat, double lng, int precision) {
        if (precision < 1 || precision > 22 || Double.isNaN(lat) || lat < -90.0 || lat > 90.0 || Double.isNaN(lng) || Double.isInfinite(lng)) {
            return error("invalid point or precision");
        }
        final double longitude = new LatLng(lat, lng).longitude;
        final double[] latRange = {-90.0, 90.0};
        final double[] lngRange = {-180.0, 180.0};
        final StringBuilder hash = new StringBuilder(precision);
        boolean even = true;
        int bits = 0;
        int ch = 0;
        while (hash.length() < precision) {
            final double[] range = even ? lngRange : latRange;
            final double value = even ? longitude : lat;
            final double mid = (range[0] + range[1]) / 2.0;
            ch <<= 1;
            if (value >= mid) {
                ch |= 1;
                range[0] = mid;
            } else {
                range[1] = mid;
            }
            even = !even;
            if (++bits == 5) {
                hash.append(BASE32.charAt(ch));
                bits = 0;
                ch = 0;
            }
        }
        return hash.toString();
    }

    /**
     * The centre of the geohash's cell, or null for a blank or malformed geohash.
     */
    @Nullable
    public LatLng geohashDecode(@Nullable String geohash) {
        if (geohash == null || geohash.isEmpty()) {
            return null;
        }
        final double[] latRange = {-90.0, 90.0};
        final double[] lngRange = {-180.0, 180.0};
        boolean even = true;
        for (char c : geohash.toLowerCase(Locale.US).toCharArray()) {
            final int value = BASE32.indexOf(c);
            if (value < 0) {
                return null;
            }
            for (int bit = 4; bit >= 0; bit--) {
                final double[] range = even ? lngRange : latRange;
                final double mid = (range[0] + range[1]) / 2.0;
                if (((value >> bit) & 1) == 1) {
                    range[0] = mid;
                } else {
                    range[1] = mid;
                }
                even = !even;
            }
        }
        return new LatLng((latRange[0] + latRange[1]) / 2.0, (lngRange[0] + lngRange[1]) / 2.0);
    }

    // ---------------------------------------------------------------------------------------
    // Journeys and audience samples

    /**
     * {"events":[event...]} to {"journeys":[{start_time,end_time,segments:[{segment_id,activity,
     * start_time,end_time,start:{geohash,poi_id},end:{...}}]}]}. A journey runs from leaving a stay
     * (private exit) to the next stay (private entry); before the first exit it starts with the
     * first event, at an unknown place. Its segments are the legs between the places it passed
     * (public geofences on the way), each with the activity that took most of the leg. At most
     * journey_config.max_number_journeys journeys are returned.
     */
    public String getJourneyFromEvents(String eventsJson, String configJson) {
        final List<Ev> events;
        try {
            events = readEvents(new JSONObject(eventsJson).getJSONArray("events"));
        } catch (JSONException | NullPointerException e) {
            return error("no events");
        }
        final int max = section(configJson, "journey_config").optInt("max_number_journeys", 0);
        final List<Span> activities = spans(activityChanges(events), Long.MAX_VALUE);
        final JSONArray journeys = new JSONArray();
        try {
            List<Ev> places = null;
            for (Ev event : events) {
                if (!"geospatial".equals(event.type)) {
                    continue;
                }
                final boolean stay = "private".equals(event.subtype);
                if (stay && isEnd(event.direction)) {
                    places = new ArrayList<>();
                    places.add(event);
                } else if (stay) {
                    if (places == null && journeys.length() == 0 && events.get(0).time < event.time) {
                        places = new ArrayList<>();
                        places.add(events.get(0).at(""));
                    }
                    if (places != null) {
                        places.add(event);
                        journeys.put(journey(places, activities));
                        places = null;
                        if (max > 0 && journeys.length() >= max) {
                            break;
                        }
                    }
                } else if (places != null && !event.geohash.isEmpty()) {
                    places.add(event);
                }
            }
            return new JSONObject().put("journeys", journeys).toString();
        } catch (JSONException e) {
            return error(e.getMessage());
        }
    }

    private static JSONObject journey(List<Ev> places, List<Span> activities) throws JSONException {
        // A dwell at one place (entry and exit of the same geofence) is one point; the arrival
        // always ends the journey.
        final List<Ev> points = new ArrayList<>();
        for (int i = 0; i < places.size(); i++) {
            final Ev place = places.get(i);
            final boolean last = i == places.size() - 1;
            final boolean samePlace = !points.isEmpty() && points.get(points.size() - 1).geohash.equals(place.geohash);
            if (samePlace && last && points.size() > 1) {
                points.set(points.size() - 1, place);
            } else if (!samePlace || last) {
                points.add(place);
            }
        }
        final JSONArray segments = new JSONArray();
        for (int i = 0; i + 1 < points.size(); i++) {
            final Ev from = points.get(i);
            final Ev to = points.get(i + 1);
            segments.put(new JSONObject()
                    .put("segment_id", i + 1)
                    .put("activity", dominant(activities, from.time, to.time, "unknown"))
                    .put("start_time", formatTime(from.time, from.offset))
                    .put("end_time", formatTime(to.time, to.offset))
                    .put("start", new JSONObject().put("geohash", from.geohash).put("poi_id", from.poiId))
                    .put("end", new JSONObject().put("geohash", to.geohash).put("poi_id", to.poiId)));
        }
        final Ev first = places.get(0);
        final Ev arrival = places.get(places.size() - 1);
        return new JSONObject()
                .put("start_time", formatTime(first.time, first.offset))
                .put("end_time", formatTime(arrival.time, arrival.offset))
                .put("segments", segments);
    }

    /**
     * {"journey":{...}}, {"tiles":[geotile event...]}, {"demographic_profile":{...}}, "IN"/"OUT"/
     * "unknown" to {"slates":[{geo_tile:{tile_x,tile_y,zoom_level},timestamp,in_out,
     * demographic_profile,decimation_factor}],"decimation_factor":0|1}. One slate per distinct tile
     * (per zoom) in the order they were entered. Anonymous sampling keeps one journey in
     * anon_sampling_config.decimation_factor, chosen by a checksum of its times; a journey left out
     * has no slates and "decimation_factor": 1.
     */
    public String getAudienceSamples(String journeyJson, String tilesJson, String demographicJson, String inOutStatus, String configJson) {
        try {
            final List<Ev> tiles = readEvents(new JSONObject(tilesJson).getJSONArray("tiles"));
            final JSONObject journey = parse(journeyJson).optJSONObject("journey");
            JSONObject profile = parse(demographicJson).optJSONObject("demographic_profile");
            if (profile == null) {
                profile = new JSONObject();
            }
            final int factor = Math.max(1, section(configJson, "anon_sampling_config").optInt("decimation_factor", 1));
            final CRC32 checksum = new CRC32();
            checksum.update((journey == null ? tilesJson : journey.optString("start_time") + journey.optString("end_time")).getBytes(Charset.forName("UTF-8")));
            final boolean kept = checksum.getValue() % factor == 0;

            final JSONArray slates = new JSONArray();
            final Set<String> seen = new LinkedHashSet<>();
            for (Ev tile : kept ? tiles : Collections.<Ev>emptyList()) {
                final JSONObject detail = tile.detail;
                if (!detail.has("tile_x") || !detail.has("tile_y") || !detail.has("zoom_level")
                        || !seen.add(detail.getInt("zoom_level") + "_" + detail.getInt("tile_x") + "_" + detail.getInt("tile_y"))) {
                    continue;
                }
                slates.put(new JSONObject()
                        .put("geo_tile", new JSONObject()
                                .put("tile_x", detail.getInt("tile_x"))
                                .put("tile_y", detail.getInt("tile_y"))
                                .put("zoom_level", detail.getInt("zoom_level")))
                        .put("timestamp", formatTime(tile.time, tile.offset))
                        .put("in_out", inOutStatus == null ? "unknown" : inOutStatus)
                        .put("demographic_profile", profile)
                        .put("decimation_factor", factor));
            }
            return new JSONObject().put("slates", slates).put("decimation_factor", kept ? 0 : 1).toString();
        } catch (JSONException | NullPointerException e) {
            return error("no tiles");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Journals

    /**
     * {"events":[activity event...]} to {"activity_journal":{id,day,time_interval,segments:[48
     * activity names]}}: the day of the first event, each segment holding the activity that took
     * most of it ("unknown" where none was known). An activity lasts from its entry until the next
     * activity event; its exit ends it.
     */
    public String getActivityJournalFromEvents(String eventsJson, String configJson) {
        return journal(eventsJson, "activity_journal");
    }

    /**
     * {"events":[connectivity event...]} to {"connectivity_journal":{id,day,time_interval,segments:
     * [48 x {"wifi","net","gps"}]}}, 1 where the link was available during the segment. An event's
     * subtype names its link (wifi; mobile, cell or net; gps); it makes the link available until
     * an event for that link with direction exit, off or disconnected.
     */
    public String getConnectivityJournalFromEvents(String eventsJson, String configJson) {
        return journal(eventsJson, "connectivity_journal");
    }

    private String journal(String eventsJson, String key) {
        try {
            final List<Ev> events = readEvents(new JSONObject(eventsJson).getJSONArray("events"));
            if (events.isEmpty()) {
                return error("no events");
            }
            final Ev first = events.get(0);
            final long dayStart = dayStart(first.time, first.offset);
            final JSONArray segments = new JSONArray();
            if (key.equals("activity_journal")) {
                final List<Span> activities = spans(activityChanges(events), dayStart + DAY);
                for (int s = 0; s < SEGMENTS; s++) {
                    segments.put(dominant(activities, dayStart + s * SLOT, dayStart + (s + 1) * SLOT, "unknown"));
                }
            } else {
                final Map<String, List<Span>> links = new LinkedHashMap<>();
                for (String link : new String[]{"wifi", "net", "gps"}) {
                    final List<Change> changes = new ArrayList<>();
                    for (Ev event : events) {
                        if (link.equals(link(event.subtype))) {
                            changes.add(new Change(event.time, link, isEnd(event.direction)));
                        }
                    }
                    links.put(link, spans(changes, dayStart + DAY));
                }
                for (int s = 0; s < SEGMENTS; s++) {
                    final JSONObject segment = new JSONObject();
                    for (Map.Entry<String, List<Span>> link : links.entrySet()) {
                        segment.put(link.getKey(), "unknown".equals(dominant(link.getValue(), dayStart + s * SLOT, dayStart + (s + 1) * SLOT, "unknown")) ? 0 : 1);
                    }
                    segments.put(segment);
                }
            }
            final String day = formatTime(dayStart, first.offset);
            final JSONObject journal = new JSONObject()
                    .put("id", UUID.nameUUIDFromBytes((key + day).getBytes(Charset.forName("UTF-8"))).toString())
                    .put("day", day)
                    .put("time_interval", INTERVAL)
                    .put("segments", segments);
            return new JSONObject().put(key, journal).toString();
        } catch (JSONException | NullPointerException e) {
            return error("no events");
        }
    }

    // ---------------------------------------------------------------------------------------
    // Schedules

    /**
     * {"days":[{"day","activity_journals":{segments}}]} to {"activity_schedule":{day,time_interval,
     * num_journals,activity_segments:[48],likelihood_segments:[48]}}: today's weekday, and per
     * segment the activity most journals had and the share (percent) of journals that had it.
     */
    public String getActivitySchedule(String daysJson, String configJson) {
        try {
            final List<JSONArray> journals = journalSegments(daysJson, "activity_journals");
            if (journals.isEmpty()) {
                return error("no journals");
            }
            final JSONArray activities = new JSONArray();
            final JSONArray likelihoods = new JSONArray();
            for (int s = 0; s < SEGMENTS; s++) {
                final Map<String, Integer> counts = new LinkedHashMap<>();
                for (JSONArray journal : journals) {
                    final String activity = journal.optString(s * journal.length() / SEGMENTS, "unknown");
                    if (!"unknown".equals(activity)) {
                        counts.put(activity, counts.containsKey(activity) ? counts.get(activity) + 1 : 1);
                    }
                }
                String best = "unknown";
                int bestCount = 0;
                for (Map.Entry<String, Integer> count : counts.entrySet()) {
                    if (count.getValue() > bestCount) {
                        best = count.getKey();
                        bestCount = count.getValue();
                    }
                }
                activities.put(best);
                likelihoods.put(percent(bestCount, journals.size()));
            }
            return new JSONObject().put("activity_schedule", scheduleHeader(configJson, journals.size())
                    .put("activity_segments", activities)
                    .put("likelihood_segments", likelihoods)).toString();
        } catch (JSONException | NullPointerException e) {
            return error("no journals");
        }
    }

    /**
     * {"days":[{"day","connectivity_journals":{segments}}]} to {"connectivity_schedule":{day,
     * time_interval,num_journals,wifi_segments,net_segments,gps_segments}}: today's weekday, and per
     * segment the share (percent) of journals in which each link was available.
     */
    public String getConnectivitySchedule(String daysJson, String configJson) {
        try {
            final List<JSONArray> journals = journalSegments(daysJson, "connectivity_journals");
            if (journals.isEmpty()) {
                return error("no journals");
            }
            final JSONObject schedule = scheduleHeader(configJson, journals.size());
            for (String link : new String[]{"wifi", "net", "gps"}) {
                final JSONArray values = new JSONArray();
                for (int s = 0; s < SEGMENTS; s++) {
                    int available = 0;
                    for (JSONArray journal : journals) {
                        final JSONObject segment = journal.optJSONObject(s * journal.length() / SEGMENTS);
                        if (segment != null && segment.optInt(link, 0) > 0) {
                            available++;
                        }
                    }
                    values.put(percent(available, journals.size()));
                }
                schedule.put(link + "_segments", values);
            }
            return new JSONObject().put("connectivity_schedule", schedule).toString();
        } catch (JSONException | NullPointerException e) {
            return error("no journals");
        }
    }

    /**
     * {"days":[{"day","journeys":[{start_time,end_time,segments}]}]} to {"schedules":[{day,date,
     * time_interval,num_journals,journey_segments,activity_segments,calendar_segments}]}, projected
     * on today: per segment the share (percent) of the days with journeys on which a journey ran
     * then, and the activity that took most of that travel time ("stationary" where none ran).
     * Calendar segments are the runs of likely travel: {start_time,end_time,activity,likelihood}.
     */
    public String getSchedule(String daysJson, String configJson) {
        try {
            final JSONArray days = new JSONObject(daysJson).getJSONArray("days");
            final Map<Long, boolean[]> covered = new LinkedHashMap<>();
            final List<Map<String, Long>> travel = new ArrayList<>();
            for (int s = 0; s < SEGMENTS; s++) {
                travel.add(new LinkedHashMap<String, Long>());
            }
            for (int d = 0; d < days.length(); d++) {
                final JSONArray journeys = days.getJSONObject(d).optJSONArray("journeys");
                for (int j = 0; journeys != null && j < journeys.length(); j++) {
                    addJourney(journeys.getJSONObject(j), covered, travel);
                }
            }
            if (covered.isEmpty()) {
                return error("no journeys");
            }
            final long now = System.currentTimeMillis();
            final long offset = zoneOffset(configJson, now);
            final long today = dayStart(now, offset);
            final JSONArray likelihoods = new JSONArray();
            final JSONArray activities = new JSONArray();
            for (int s = 0; s < SEGMENTS; s++) {
                int count = 0;
                for (boolean[] day : covered.values()) {
                    count += day[s] ? 1 : 0;
                }
                likelihoods.put(percent(count, covered.size()));
                activities.put(largest(travel.get(s), "stationary"));
            }
            final JSONArray calendar = new JSONArray();
            for (int s = 0; s < SEGMENTS; s++) {
                if (likelihoods.getInt(s) < LIKELY) {
                    continue;
                }
                final Map<String, Long> runTravel = new LinkedHashMap<>();
                int end = s;
                int likelihood = 0;
                for (; end < SEGMENTS && likelihoods.getInt(end) >= LIKELY; end++) {
                    likelihood = Math.max(likelihood, likelihoods.getInt(end));
                    for (Map.Entry<String, Long> entry : travel.get(end).entrySet()) {
                        runTravel.put(entry.getKey(), entry.getValue() + (runTravel.containsKey(entry.getKey()) ? runTravel.get(entry.getKey()) : 0L));
                    }
                }
                calendar.put(new JSONObject()
                        .put("start_time", formatTime(today + s * SLOT, offset))
                        .put("end_time", formatTime(today + end * SLOT, offset))
                        .put("activity", largest(runTravel, "unknown"))
                        .put("likelihood", likelihood));
                s = end;
            }
            final JSONObject schedule = scheduleHeader(configJson, covered.size())
                    .put("date", formatTime(today, offset).substring(0, 10))
                    .put("journey_segments", likelihoods)
                    .put("activity_segments", activities)
                    .put("calendar_segments", calendar);
            return new JSONObject().put("schedules", new JSONArray().put(schedule)).toString();
        } catch (JSONException | NullPointerException e) {
            return error("no journeys");
        }
    }

    /**
     * Marks the segments of its start day that the journey overlaps, and adds each of its legs'
     * time to the activity totals of those segments.
     */
    private static void addJourney(JSONObject journey, Map<Long, boolean[]> covered, List<Map<String, Long>> travel) throws JSONException {
        final long[] start = parseTime(journey.optString("start_time"));
        final long[] end = parseTime(journey.optString("end_time"));
        if (start == null || end == null || end[0] < start[0]) {
            return;
        }
        final long midnight = dayStart(start[0], start[1]);
        boolean[] day = covered.get(midnight);
        if (day == null) {
            day = new boolean[SEGMENTS];
            covered.put(midnight, day);
        }
        final long to = Math.min(midnight + DAY, end[0]);
        final int first = (int) ((start[0] - midnight) / SLOT);
        final int last = to > start[0] ? (int) ((to - 1 - midnight) / SLOT) : first;
        for (int s = first; s <= last; s++) {
            day[s] = true;
        }
        final List<Span> legs = new ArrayList<>();
        final JSONArray segments = journey.optJSONArray("segments");
        for (int i = 0; segments != null && i < segments.length(); i++) {
            final JSONObject segment = segments.getJSONObject(i);
            final long[] legStart = parseTime(segment.optString("start_time"));
            final long[] legEnd = parseTime(segment.optString("end_time"));
            legs.add(legStart == null || legEnd == null
                    ? new Span(start[0], to, segment.optString("activity", "unknown"))
                    : new Span(legStart[0], legEnd[0], segment.optString("activity", "unknown")));
        }
        if (legs.isEmpty()) {
            legs.add(new Span(start[0], to, "unknown"));
        }
        for (int s = 0; s < SEGMENTS; s++) {
            for (Span leg : legs) {
                final long overlap = Math.min(midnight + (s + 1) * SLOT, leg.end) - Math.max(midnight + s * SLOT, leg.start);
                if (overlap > 0) {
                    final Map<String, Long> totals = travel.get(s);
                    totals.put(leg.label, overlap + (totals.containsKey(leg.label) ? totals.get(leg.label) : 0L));
                }
            }
        }
    }

    // ---------------------------------------------------------------------------------------
    // Media opportunities

    /**
     * Today's media opportunities from the journey schedule ({"schedules":[...]}), the connectivity
     * schedule (may be null) and the activity schedule: {"media_opportunities":[{start_time,
     * duration,accepted_media,origin:"SCHEDULE"}]}, one per window of the given length (seconds) in
     * which the user is likely travelling or moving on their own, and likely reachable (wifi or
     * mobile data) when a connectivity schedule is given. Moving takes audio; travelling still (a
     * passenger) takes audio and video. contextJson's "content_preference" strings, when present,
     * limit the accepted media; a window left with none is dropped.
     */
    public String getMediaOpportunities2(String schedule, @Nullable String connectivitySchedule, String activitySchedule, int window, String configJson, String contextJson) {
        try {
            final JSONObject journeys = new JSONObject(schedule).getJSONArray("schedules").getJSONObject(0);
            final JSONObject activities = new JSONObject(activitySchedule).getJSONObject("activity_schedule");
            final JSONObject connectivity = parse(connectivitySchedule).optJSONObject("connectivity_schedule");
            final Set<String> preferred = new LinkedHashSet<>();
            final JSONArray preferences = parse(contextJson).optJSONArray("content_preference");
            for (int i = 0; preferences != null && i < preferences.length(); i++) {
                if (preferences.opt(i) instanceof String) {
                    preferred.add(preferences.getString(i).toUpperCase(Locale.US));
                }
            }
            final long now = System.currentTimeMillis();
            final long offset = zoneOffset(configJson, now);
            final long[] date = parseTime(journeys.optString("date") + "T00:00:00" + formatOffset(offset));
            final long day = date != null ? date[0] : dayStart(now, offset);
            final int length = window > 0 ? window : INTERVAL;

            final JSONArray opportunities = new JSONArray();
            for (long t = 0; t < DAY; t += length * 1000L) {
                final boolean travelling = valueAt(journeys, "journey_segments", t) >= LIKELY;
                final String likely = valueAt(activities, "likelihood_segments", t) >= LIKELY ? labelAt(activities, "activity_segments", t) : "unknown";
                if (!travelling && !ACTIVE.contains(likely)) {
                    continue;
                }
                if (connectivity != null && valueAt(connectivity, "wifi_segments", t) < LIKELY && valueAt(connectivity, "net_segments", t) < LIKELY) {
                    continue;
                }
                final List<String> media = mediaFor(travelling ? labelAt(journeys, "activity_segments", t) : likely);
                if (!preferred.isEmpty()) {
                    media.retainAll(preferred);
                }
                if (media.isEmpty()) {
                    continue;
                }
                opportunities.put(opportunity(day + t, offset, (int) Math.min(length, (DAY - t) / 1000), media, "SCHEDULE"));
            }
            return new JSONObject().put("media_opportunities", opportunities).toString();
        } catch (JSONException | NullPointerException e) {
            return error("no schedules");
        }
    }

    /**
     * Today's default opportunities, for when there are no schedules: the usual commuting hours
     * (07:30-09:00 and 17:00-18:30) in 1800 s windows, audio only, origin "DEFAULT".
     */
    public String getDefaultMediaOpportunities(String configJson) {
        final long now = System.currentTimeMillis();
        final long offset = zoneOffset(configJson, now);
        final long today = dayStart(now, offset);
        final JSONArray opportunities = new JSONArray();
        try {
            for (int halfHour : new int[]{15, 16, 17, 34, 35, 36}) {
                opportunities.put(opportunity(today + halfHour * SLOT, offset, INTERVAL, mediaFor("in_vehicle"), "DEFAULT"));
            }
            return new JSONObject().put("media_opportunities", opportunities).toString();
        } catch (JSONException e) {
            return error(e.getMessage());
        }
    }

    private static JSONObject opportunity(long start, long offset, int duration, List<String> media, String origin) throws JSONException {
        return new JSONObject()
                .put("start_time", formatTime(start, offset))
                .put("duration", duration)
                .put("accepted_media", new JSONArray(media))
                .put("origin", origin);
    }

    private static List<String> mediaFor(String activity) {
        return ACTIVE.contains(activity) ? new ArrayList<>(Collections.singletonList("AUDIO")) : new ArrayList<>(Arrays.asList("AUDIO", "VIDEO"));
    }

    // ---------------------------------------------------------------------------------------
    // Engageability and consumption context

    /**
     * The engageability now: {"engageability_level":0..100,"engageability_media_format":[...],
     * "time_to_next_media_opp":seconds (0 inside one, -1 if none is left today),
     * "best_time_engageability":the highest level expected for the rest of today}. The level comes
     * from the activity (in a vehicle 80, walking 70, running 60, still 50, cycling 50, otherwise
     * 40), the latest location event (in transit or at a station +10, at work -20) and +10 inside
     * a media opportunity; the rest of today is judged by the schedule's likely travel.
     */
    public String getPersonalContext(@Nullable String activity, String locationEventsJson, @Nullable String schedule, String mediaOpportunitiesJson, String configJson) {
        final long now = System.currentTimeMillis();
        final String current = activity == null ? "unknown" : activity.toLowerCase(Locale.US);
        String location = "unknown";
        long latest = Long.MIN_VALUE;
        final JSONArray locations = parse(locationEventsJson).optJSONArray("location_events");
        for (int i = 0; locations != null && i < locations.length(); i++) {
            final JSONObject event = locations.optJSONObject(i);
            final long[] time = event == null ? null : parseTime(event.optString("timestamp"));
            if (time != null && time[0] <= now && time[0] >= latest) {
                latest = time[0];
                location = event.optString("location", "unknown");
            }
        }
        final List<Span> opportunities = new ArrayList<>();
        final JSONArray stored = parse(mediaOpportunitiesJson).optJSONArray("media_opportunities");
        for (int i = 0; stored != null && i < stored.length(); i++) {
            final JSONObject opportunity = stored.optJSONObject(i);
            final long[] start = opportunity == null ? null : parseTime(opportunity.optString("start_time"));
            if (start != null) {
                final JSONArray media = opportunity.optJSONArray("accepted_media");
                opportunities.add(new Span(start[0], start[0] + opportunity.optInt("duration", 0) * 1000L, media == null ? "" : media.toString()));
            }
        }
        Collections.sort(opportunities, new Comparator<Span>() {
            @Override
            public int compare(Span a, Span b) {
                return Long.compare(a.start, b.start);
            }
        });
        final Span active = spanAt(opportunities, now);
        long timeToNext = active != null ? 0 : -1;
        for (Span opportunity : opportunities) {
            if (timeToNext < 0 && opportunity.start > now) {
                timeToNext = (opportunity.start - now) / 1000;
            }
        }
        final int level = level(current, location, active != null);

        // The rest of today, segment by segment from the current one: the schedule's travel mode
        // where travel is likely, else stationary.
        JSONObject journeys = null;
        try {
            journeys = new JSONObject(schedule).getJSONArray("schedules").getJSONObject(0);
        } catch (JSONException | NullPointerException ignored) {
        }
        final long offset = zoneOffset(configJson, now);
        final long today = dayStart(now, offset);
        int best = level;
        for (long t = (now - today) / SLOT * SLOT; t < DAY; t += SLOT) {
            final String expected = journeys != null && valueAt(journeys, "journey_segments", t) >= LIKELY ? labelAt(journeys, "activity_segments", t) : "stationary";
            best = Math.max(best, level(expected, "unknown", spanAt(opportunities, today + t) != null));
        }
        try {
            JSONArray media = new JSONArray(mediaFor(current));
            if (active != null && active.label.startsWith("[")) {
                media = new JSONArray(active.label);
            }
            return new JSONObject()
                    .put("engageability_level", level)
                    .put("engageability_media_format", media)
                    .put("time_to_next_media_opp", timeToNext)
                    .put("best_time_engageability", best)
                    .toString();
        } catch (JSONException e) {
            return error(e.getMessage());
        }
    }

    /**
     * now (local time), {"consumption_events":[{id,timestamp_start,timestamp_end}]},
     * {"activity_events":[...]}, {"location_events":[{timestamp,location}]} to {"context_events":
     * [{id,activities:[{activity,start_time,end_time,duration}],locations:[{location,...}],
     * engageabilities:[{engageability_level,...}]}]}: for each consumption, the activities and
     * locations in force during it (each lasting until the next event, the last until now) and the
     * engageability level of each part of it.
     */
    public String getConsumptionEventContext(String now, String consumptionJson, String activityEventsJson, String locationEventsJson, String configJson) {
        try {
            final JSONArray consumptions = new JSONObject(consumptionJson).getJSONArray("consumption_events");
            final List<Ev> activityEvents = readEvents(parse(activityEventsJson).optJSONArray("activity_events"));
            final List<Change> locationChanges = new ArrayList<>();
            final JSONArray locationEvents = parse(locationEventsJson).optJSONArray("location_events");
            for (int i = 0; locationEvents != null && i < locationEvents.length(); i++) {
                final JSONObject event = locationEvents.optJSONObject(i);
                final long[] time = event == null ? null : parseTime(event.optString("timestamp"));
                if (time != null && event.has("location")) {
                    locationChanges.add(new Change(time[0], event.getString("location"), false));
                }
            }
            Collections.sort(locationChanges, new Comparator<Change>() {
                @Override
                public int compare(Change a, Change b) {
                    return Long.compare(a.time, b.time);
                }
            });
            final long[] nowTime = parseTime(now);
            long until = nowTime != null ? nowTime[0] : Long.MIN_VALUE;
            for (int i = 0; nowTime == null && i < consumptions.length(); i++) {
                final long[] end = parseTime(consumptions.getJSONObject(i).optString("timestamp_end"));
                until = end == null ? until : Math.max(until, end[0]);
            }
            final List<Span> activities = spans(activityChanges(activityEvents), until);
            final List<Span> locations = spans(locationChanges, until);

            final JSONArray contextEvents = new JSONArray();
            for (int i = 0; i < consumptions.length(); i++) {
                final JSONObject consumption = consumptions.getJSONObject(i);
                final long[] start = parseTime(consumption.optString("timestamp_start"));
                final long[] end = parseTime(consumption.optString("timestamp_end"));
                if (start == null || end == null || !consumption.has("id")) {
                    continue;
                }
                final long from = start[0];
                final long to = Math.max(from, end[0]);
                final Set<Long> cuts = new TreeSet<>(Arrays.asList(from, to));
                for (Span span : concat(activities, locations)) {
                    for (long cut : new long[]{span.start, span.end}) {
                        if (cut > from && cut < to) {
                            cuts.add(cut);
                        }
                    }
                }
                final List<Span> levels = new ArrayList<>();
                final Long[] bounds = cuts.toArray(new Long[0]);
                for (int b = 0; b + 1 < bounds.length; b++) {
                    final Span activity = spanAt(activities, bounds[b]);
                    final Span location = spanAt(locations, bounds[b]);
                    levels.add(new Span(bounds[b], bounds[b + 1], String.valueOf(level(activity == null ? "unknown" : activity.label, location == null ? "unknown" : location.label, false))));
                }
                contextEvents.put(new JSONObject()
                        .put("id", consumption.getString("id"))
                        .put("activities", clip(activities, from, to, "activity", start[1]))
                        .put("locations", clip(locations, from, to, "location", start[1]))
                        .put("engageabilities", clip(levels, from, to, "engageability_level", start[1])));
            }
            return new JSONObject().put("context_events", contextEvents).toString();
        } catch (JSONException | NullPointerException e) {
            return error("no consumption events");
        }
    }

    private static int level(String activity, String location, boolean inOpportunity) {
        final Integer base = ACTIVITY_LEVEL.get(activity);
        final Integer bonus = LOCATION_BONUS.get(location);
        final int level = (base == null ? 40 : base) + (bonus == null ? 0 : bonus) + (inOpportunity ? 10 : 0);
        return Math.max(0, Math.min(100, level));
    }

    /**
     * The spans overlapping [from, to] (the span at 'from' for an instant), cut to it, adjacent
     * equal labels merged: [{key: label, start_time, end_time, duration (s)}].
     */
    private static JSONArray clip(List<Span> spans, long from, long to, String key, long offset) throws JSONException {
        final List<Span> parts = new ArrayList<>();
        for (Span span : spans) {
            final long start = Math.max(from, span.start);
            final long end = Math.min(to, span.end);
            if (end > start || (from == to && span.start <= from && from < span.end)) {
                final Span previous = parts.isEmpty() ? null : parts.get(parts.size() - 1);
                if (previous != null && previous.label.equals(span.label) && previous.end == start) {
                    parts.set(parts.size() - 1, new Span(previous.start, end, span.label));
                } else {
                    parts.add(new Span(start, end, span.label));
                }
            }
        }
        final JSONArray clipped = new JSONArray();
        for (Span part : parts) {
            clipped.put(new JSONObject()
                    .put(key, key.equals("engageability_level") ? (Object) Integer.valueOf(part.label) : part.label)
                    .put("start_time", formatTime(part.start, offset))
                    .put("end_time", formatTime(part.end, offset))
                    .put("duration", (part.end - part.start) / 1000));
        }
        return clipped;
    }

    // ---------------------------------------------------------------------------------------
    // Timelines

    /**
     * One event as the computations read it; detail is its "event" object.
     */
    private static final class Ev {
        long time;
        long offset;
        String type;
        String subtype;
        String direction;
        String geohash;
        String poiId;
        JSONObject detail;

        /**
         * This event's time, at the given (unknown) place.
         */
        Ev at(String geohash) {
            final Ev copy = new Ev();
            copy.time = time;
            copy.offset = offset;
            copy.type = type;
            copy.subtype = subtype;
            copy.direction = direction;
            copy.geohash = geohash;
            copy.poiId = "";
            copy.detail = detail;
            return copy;
        }
    }

    /**
     * A state change at a time: label begins, or (end) label ends if it is the current one.
     */
    private static final class Change {
        final long time;
        final String label;
        final boolean end;

        Change(long time, String label, boolean end) {
            this.time = time;
            this.label = label;
            this.end = end;
        }
    }

    private static final class Span {
        final long start;
        final long end;
        final String label;

        Span(long start, long end, String label) {
            this.start = start;
            this.end = end;
            this.label = label;
        }
    }

    /**
     * Events with a readable timestamp, oldest first (the order of equal times kept).
     */
    private static List<Ev> readEvents(@Nullable JSONArray array) {
        final List<Ev> events = new ArrayList<>();
        for (int i = 0; array != null && i < array.length(); i++) {
            final JSONObject object = array.optJSONObject(i);
            final long[] time = object == null ? null : parseTime(object.optString("timestamp"));
            if (time == null) {
                continue;
            }
            final Ev event = new Ev();
            event.time = time[0];
            event.offset = time[1];
            event.type = object.optString("type").toLowerCase(Locale.US);
            event.subtype = object.optString("subtype").toLowerCase(Locale.US);
            event.detail = object.optJSONObject("event") != null ? object.optJSONObject("event") : new JSONObject();
            event.direction = event.detail.optString("direction");
            event.geohash = event.detail.optString("geohash");
            event.poiId = event.detail.optString("poi_id");
            events.add(event);
        }
        Collections.sort(events, new Comparator<Ev>() {
            @Override
            public int compare(Ev a, Ev b) {
                return Long.compare(a.time, b.time);
            }
        });
        return events;
    }

    private static List<Change> activityChanges(List<Ev> events) {
        final List<Change> changes = new ArrayList<>();
        for (Ev event : events) {
            if ("activity".equals(event.type) && !event.subtype.isEmpty()) {
                changes.add(new Change(event.time, event.subtype, isEnd(event.direction)));
            }
        }
        return changes;
    }

    /**
     * The spans of the labels the changes set, each lasting until the next change, the last until
     * 'until'.
     */
    private static List<Span> spans(List<Change> changes, long until) {
        final List<Span> spans = new ArrayList<>();
        String current = null;
        long since = 0;
        for (Change change : changes) {
            if (current != null && change.time > since) {
                spans.add(new Span(since, change.time, current));
            }
            current = change.end ? (change.label.equals(current) ? null : current) : change.label;
            since = change.time;
        }
        if (current != null && until > since) {
            spans.add(new Span(since, until, current));
        }
        return spans;
    }

    /**
     * The label that covers most of [from, to] (the one in force at 'from' for an instant).
     */
    private static String dominant(List<Span> spans, long from, long to, String fallback) {
        if (to <= from) {
            final Span span = spanAt(spans, from);
            return span == null ? fallback : span.label;
        }
        final Map<String, Long> totals = new LinkedHashMap<>();
        for (Span span : spans) {
            final long overlap = Math.min(to, span.end) - Math.max(from, span.start);
            if (overlap > 0) {
                totals.put(span.label, overlap + (totals.containsKey(span.label) ? totals.get(span.label) : 0L));
            }
        }
        return largest(totals, fallback);
    }

    private static String largest(Map<String, Long> totals, String fallback) {
        String best = fallback;
        long bestTotal = 0;
        for (Map.Entry<String, Long> total : totals.entrySet()) {
            if (total.getValue() > bestTotal) {
                best = total.getKey();
                bestTotal = total.getValue();
            }
        }
        return best;
    }

    @Nullable
    private static Span spanAt(List<Span> spans, long time) {
        for (Span span : spans) {
            if (span.start <= time && time < span.end) {
                return span;
            }
        }
        return null;
    }

    private static List<Span> concat(List<Span> a, List<Span> b) {
        final List<Span> all = new ArrayList<>(a);
        all.addAll(b);
        return all;
    }

    private static boolean isEnd(@Nullable String direction) {
        return "exit".equalsIgnoreCase(direction) || "off".equalsIgnoreCase(direction) || "disconnected".equalsIgnoreCase(direction);
    }

    @Nullable
    private static String link(String subtype) {
        if (subtype.contains("wifi")) {
            return "wifi";
        }
        if (subtype.contains("gps")) {
            return "gps";
        }
        if (subtype.contains("mobile") || subtype.contains("cell") || subtype.contains("net")) {
            return "net";
        }
        return null;
    }

    // ---------------------------------------------------------------------------------------
    // Schedule and config helpers

    private static List<JSONArray> journalSegments(String daysJson, String key) throws JSONException {
        final JSONArray days = new JSONObject(daysJson).getJSONArray("days");
        final List<JSONArray> journals = new ArrayList<>();
        for (int i = 0; i < days.length(); i++) {
            final JSONObject journal = days.getJSONObject(i).optJSONObject(key);
            final JSONArray segments = journal == null ? null : journal.optJSONArray("segments");
            if (segments != null && segments.length() > 0) {
                journals.add(segments);
            }
        }
        return journals;
    }

    private static JSONObject scheduleHeader(String configJson, int journals) throws JSONException {
        final long now = System.currentTimeMillis();
        final long offset = zoneOffset(configJson, now);
        return new JSONObject()
                .put("day", weekday(dayStart(now, offset), offset))
                .put("time_interval", INTERVAL)
                .put("num_journals", journals);
    }

    /**
     * The int that a per-segment schedule array holds at t ms after midnight (0 when absent).
     */
    private static int valueAt(JSONObject schedule, String key, long t) {
        final JSONArray values = schedule.optJSONArray(key);
        return values == null || values.length() == 0 ? 0 : values.optInt((int) (t * values.length() / DAY), 0);
    }

    private static String labelAt(JSONObject schedule, String key, long t) {
        final JSONArray values = schedule.optJSONArray(key);
        return values == null || values.length() == 0 ? "unknown" : values.optString((int) (t * values.length() / DAY), "unknown");
    }

    private static int percent(int count, int total) {
        return total == 0 ? 0 : Math.round(100f * count / total);
    }

    /**
     * The named section of the config, empty when the config or section is missing.
     */
    private static JSONObject section(String configJson, String name) {
        final JSONObject section = parse(configJson).optJSONObject(name);
        return section == null ? new JSONObject() : section;
    }

    private static JSONObject parse(@Nullable String json) {
        try {
            return new JSONObject(json);
        } catch (JSONException | NullPointerException e) {
            return new JSONObject();
        }
    }

    /**
     * The zone offset (ms) at 'now' from journey_config.timezone_string, else the device's.
     */
    private static long zoneOffset(String configJson, long now) {
        final String zone = section(configJson, "journey_config").optString("timezone_string", "");
        if (OFFSET.matcher(zone).matches()) {
            return parseOffset(zone);
        }
        return (zone.isEmpty() ? TimeZone.getDefault() : TimeZone.getTimeZone(zone)).getOffset(now);
    }

    // ---------------------------------------------------------------------------------------
    // Time

    /**
     * {epoch ms, offset ms} of "yyyy-MM-ddTHH:mm:ss[.fff][Z|+HHMM|+HH:MM]", or null. Without an
     * offset the time is read in the device's zone.
     */
    @Nullable
    private static long[] parseTime(@Nullable String text) {
        final Matcher m = text == null ? null : TIME.matcher(text.trim());
        if (m == null || !m.lookingAt()) {
            return null;
        }
        final Calendar calendar = Calendar.getInstance(UTC, Locale.US);
        calendar.clear();
        calendar.set(Integer.parseInt(m.group(1)), Integer.parseInt(m.group(2)) - 1, Integer.parseInt(m.group(3)),
                Integer.parseInt(m.group(4)), Integer.parseInt(m.group(5)), Integer.parseInt(m.group(6)));
        final long wall = calendar.getTimeInMillis();
        final TimeZone device = TimeZone.getDefault();
        final long offset = m.group(7) == null ? device.getOffset(wall - device.getRawOffset()) : parseOffset(m.group(7));
        return new long[]{wall - offset, offset};
    }

    private static long parseOffset(String zone) {
        if (zone.equals("Z")) {
            return 0;
        }
        final String digits = zone.substring(1).replace(":", "");
        final long millis = Integer.parseInt(digits.substring(0, 2)) * 3600000L + Integer.parseInt(digits.substring(2, 4)) * 60000L;
        return zone.charAt(0) == '-' ? -millis : millis;
    }

    /**
     * "yyyy-MM-ddTHH:mm:ss+HHMM", the local time at the given offset.
     */
    private static String formatTime(long epoch, long offset) {
        final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        format.setTimeZone(UTC);
        return format.format(new Date(epoch + offset)) + formatOffset(offset);
    }

    private static String formatOffset(long offset) {
        final long minutes = Math.abs(offset) / 60000;
        return (offset < 0 ? "-" : "+") + String.format(Locale.US, "%02d%02d", minutes / 60, minutes % 60);
    }

    /**
     * The epoch ms of local midnight, at the given offset, of the day holding 'epoch'.
     */
    private static long dayStart(long epoch, long offset) {
        final long wall = epoch + offset;
        return wall - ((wall % DAY) + DAY) % DAY - offset;
    }

    private static String weekday(long epoch, long offset) {
        final long days = (epoch + offset - ((((epoch + offset) % DAY) + DAY) % DAY)) / DAY;
        // 1 January 1970 was a Thursday.
        return DAY_NAMES[(int) (((days + 4) % 7 + 7) % 7)];
    }

    @NonNull
    private static String error(@Nullable String message) {
        try {
            return new JSONObject().put("error", message == null ? "failed" : message).toString();
        } catch (JSONException e) {
            return "{\"error\":\"failed\"}";
        }
    }
}
