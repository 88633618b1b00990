package com.norrilor.serendipity.internal.natives;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import app.device.DateUtils;
import app.journey.model.JourneyEvent;

import com.google.gson.Gson;
import com.norrilor.serendipity.internal.modules.location.model.LatLng;
import com.norrilor.serendipity.internal.servicelayer.serialisable.event.EventDetail;
import com.norrilor.serendipity.internal.servicelayer.serialisable.event.RetrofitEvent;
import com.norrilor.serendipity.internal.servicelayer.serialisable.journey.RetrofitJourney;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.webapi.SerendipityApiServer;

@RunWith(RobolectricTestRunner.class)
public class NativeHelperTest {

    private static final String CONFIG = "{\"journey_config\":{\"max_number_journeys\":20,\"timezone_string\":\"+0100\"},"
            + "\"anon_sampling_config\":{\"decimation_factor\":1,\"base_zoom_level\":14}}";
    private static final String DAY = "2020-01-06T";
    private static final Gson GSON = new Gson();

    private final NativeHelper nativeHelper = NativeHelper.getInstance();

    @Test
    public void geoTilesTileIdsAndGeohashesMatchKnownValues() throws Exception {
        // Westminster at zoom 10 lies in tile 511/340, whose id the web API stand-in accepts.
        final JSONObject tile = new JSONObject(nativeHelper.getGeoTile(51.5007, -0.1246, 10));
        assertEquals(511, tile.getInt("tile_x"));
        assertEquals(340, tile.getInt("tile_y"));
        assertEquals(10, tile.getInt("zoom_level"));
        final String tileId = nativeHelper.getGeoTileID(511, 340, 10);
        assertEquals("10_511_340", tileId);
        assertTrue(SerendipityApiServer.TILE_ID.matcher(tileId).matches());

        // The usual geohash example: 57.64911 N, 10.40744 E is u4pruydqqvj.
        assertEquals("u4pruydqqvj", nativeHelper.geohashEncode(57.64911, 10.40744, 11));
        final LatLng decoded = nativeHelper.geohashDecode("u4pruydqqvj");
        assertEquals(57.64911, decoded.latitude, 1e-5);
        assertEquals(10.40744, decoded.longitude, 1e-5);
        assertEquals("u4pruydqqvj", nativeHelper.geohashEncode(decoded.latitude, decoded.longitude, 11));
        assertNull(nativeHelper.geohashDecode("u4pa"));
        assertNull(nativeHelper.geohashDecode(""));
    }

    @Test
    public void errorAnswersAreRejected() {
        assertTrue(NativeHelper.validateNativeResponse(nativeHelper.geohashEncode(51.5, -0.12, 12)));
        assertFalse(NativeHelper.validateNativeResponse(nativeHelper.getGeoTileID(1024, 0, 10)));
        assertFalse(NativeHelper.validateNativeResponse(nativeHelper.getGeoTile(51.5, -0.12, 31)));
        assertFalse(NativeHelper.validateNativeResponse(nativeHelper.getJourneyFromEvents("not json", CONFIG)));
        assertFalse(NativeHelper.validateNativeResponse(nativeHelper.getActivityJournalFromEvents("{\"events\":[]}", CONFIG)));
        assertFalse(NativeHelper.validateNativeResponse(nativeHelper.getSchedule("{\"days\":[]}", CONFIG)));
        assertFalse(NativeHelper.validateNativeResponse(nativeHelper.getMediaOpportunities2("{\"schedules\":[]}", null, "{}", 1800, CONFIG, "{}")));
        assertFalse(NativeHelper.validateNativeResponse(null));
    }

    @Test
    public void journeysRunBetweenStaysWithOneSegmentPerLeg() throws Exception {
        // Home (exit 08:00), walk to a station (08:10-08:13), ride to work (08:40); stay; walk home.
        final long offset = TimeZone.getDefault().getOffset(epoch("08:00:00"));
        final JSONArray events = new JSONArray()
                .put(journeyEvent("geospatial", "private", "exit", "", "gcpvhbhuqwkf", "08:00:00", offset))
                .put(journeyEvent("activity", "walking", "entry", "", "", "08:00:01", offset))
                .put(journeyEvent("geospatial", "public", "entry", "poi-1", "gcpvj0e5fkz3", "08:10:00", offset))
                .put(journeyEvent("activity", "in_vehicle", "entry", "", "", "08:12:00", offset))
                .put(journeyEvent("geospatial", "public", "exit", "poi-1", "gcpvj0e5fkz3", "08:13:00", offset))
                .put(journeyEvent("geospatial", "private", "entry", "", "gcpuvpk44kpr", "08:40:00", offset))
                .put(journeyEvent("geospatial", "private", "exit", "", "gcpuvpk44kpr", "17:00:00", offset))
                .put(journeyEvent("activity", "walking", "entry", "", "", "17:00:01", offset))
                .put(journeyEvent("geospatial", "private", "entry", "", "gcpvhbhuqwkf", "17:30:00", offset));
        final String input = new JSONObject().put("events", events).toString();

        final JSONArray journeys = new JSONObject(nativeHelper.getJourneyFromEvents(input, CONFIG)).getJSONArray("journeys");
        assertEquals(2, journeys.length());
        final RetrofitJourney morning = GSON.fromJson(journeys.getJSONObject(0).toString(), RetrofitJourney.class);
        assertEquals(epoch("08:00:00"), DateUtils.parseEpoch(morning.getStartTime()));
        assertEquals(epoch("08:40:00"), DateUtils.parseEpoch(morning.getEndTime()));
        assertEquals(2, morning.getSegments().size());
        assertEquals(1, morning.getSegments().get(0).getSegmentId());
        assertEquals("walking", morning.getSegments().get(0).getActivity());
        assertEquals("gcpvhbhuqwkf", morning.getSegments().get(0).getStart().getGeohash());
        assertEquals("gcpvj0e5fkz3", morning.getSegments().get(0).getEnd().getGeohash());
        assertEquals("in_vehicle", morning.getSegments().get(1).getActivity());
        assertEquals("gcpuvpk44kpr", morning.getSegments().get(1).getEnd().getGeohash());
        final RetrofitJourney evening = GSON.fromJson(journeys.getJSONObject(1).toString(), RetrofitJourney.class);
        assertEquals(1, evening.getSegments().size());
        assertEquals("walking", evening.getSegments().get(0).getActivity());

        final String oneJourney = CONFIG.replace("\"max_number_journeys\":20", "\"max_number_journeys\":1");
        assertEquals(1, new JSONObject(nativeHelper.getJourneyFromEvents(input, oneJourney)).getJSONArray("journeys").length());
    }

    @Test
    public void slatesAreTheJourneysDistinctTilesUnlessTheJourneyIsSampledOut() throws Exception {
        final JSONArray tiles = new JSONArray()
                .put(tileEvent(8186, 5448, "08:05:00"))
                .put(tileEvent(8187, 5448, "08:15:00"))
                .put(tileEvent(8186, 5448, "08:25:00"));
        final String tilesJson = new JSONObject().put("tiles", tiles).toString();
        final String journey = "{\"journey\":{\"start_time\":\"" + DAY + "08:00:00+0100\",\"end_time\":\"" + DAY + "08:40:00+0100\"}}";
        final String profile = "{\"demographic_profile\":{\"gender\":\"UNKNOWN\"}}";

        final JSONObject kept = new JSONObject(nativeHelper.getAudienceSamples(journey, tilesJson, profile, "IN", CONFIG));
        assertEquals(0, kept.getInt("decimation_factor"));
        final JSONArray slates = kept.getJSONArray("slates");
        assertEquals(2, slates.length());
        assertEquals(8187, slates.getJSONObject(1).getJSONObject("geo_tile").getInt("tile_x"));
        assertEquals(14, slates.getJSONObject(1).getJSONObject("geo_tile").getInt("zoom_level"));
        assertEquals("IN", slates.getJSONObject(0).getString("in_out"));
        assertEquals("UNKNOWN", slates.getJSONObject(0).getJSONObject("demographic_profile").getString("gender"));

        final String sampling = CONFIG.replace("\"decimation_factor\":1", "\"decimation_factor\":1000000");
        final JSONObject sampledOut = new JSONObject(nativeHelper.getAudienceSamples(journey, tilesJson, profile, "IN", sampling));
        assertEquals(1, sampledOut.getInt("decimation_factor"));
        assertEquals(0, sampledOut.getJSONArray("slates").length());
    }

    @Test
    public void journalsAndSchedulesGiveOpportunitiesAtTheScheduledTimes() throws Exception {
        // One day: in a vehicle 08:00-09:00, still otherwise; mobile data 07:00-12:00 only.
        final String activityEvents = new JSONObject().put("events", new JSONArray()
                .put(event("activity", "still", "entry", "06:00:00"))
                .put(event("activity", "in_vehicle", "entry", "08:00:00"))
                .put(event("activity", "still", "entry", "09:00:00"))).toString();
        final String connectivityEvents = new JSONObject().put("events", new JSONArray()
                .put(event("connectivity", "mobile", "entry", "07:00:00"))
                .put(event("connectivity", "mobile", "exit", "12:00:00"))).toString();
        final JSONObject activityJournal = new JSONObject(nativeHelper.getActivityJournalFromEvents(activityEvents, CONFIG)).getJSONObject("activity_journal");
        assertEquals(DAY + "00:00:00+0100", activityJournal.getString("day"));
        assertEquals("in_vehicle", activityJournal.getJSONArray("segments").getString(16));
        assertEquals("still", activityJournal.getJSONArray("segments").getString(18));
        assertEquals("unknown", activityJournal.getJSONArray("segments").getString(11));
        final JSONObject connectivityJournal = new JSONObject(nativeHelper.getConnectivityJournalFromEvents(connectivityEvents, CONFIG)).getJSONObject("connectivity_journal");
        assertEquals(1, connectivityJournal.getJSONArray("segments").getJSONObject(14).getInt("net"));
        assertEquals(0, connectivityJournal.getJSONArray("segments").getJSONObject(24).getInt("net"));

        // ScheduleGenerator.journalsToJson hands each journal on without day, weekDay and id.
        final String activitySchedule = nativeHelper.getActivitySchedule(days("activity_journals", activityJournal), CONFIG);
        final String connectivitySchedule = nativeHelper.getConnectivitySchedule(days("connectivity_journals", connectivityJournal), CONFIG);
        final JSONObject connectivity = new JSONObject(connectivitySchedule).getJSONObject("connectivity_schedule");
        assertEquals(today("EEEE").toLowerCase(Locale.US), connectivity.getString("day"));
        assertEquals(100, connectivity.getJSONArray("net_segments").getInt(14));
        assertEquals(0, connectivity.getJSONArray("wifi_segments").getInt(14));

        // Journeys walked 18:00-18:30 on one day of two: likely travel then, but unreachable.
        final String journeys = "{\"days\":[{\"day\":\"" + DAY + "18:00:00+0100\",\"journeys\":[{\"start_time\":\"" + DAY + "18:00:00+0100\","
                + "\"end_time\":\"" + DAY + "18:29:00+0100\",\"segments\":[{\"segment_id\":1,\"activity\":\"walking\"}]}]},"
                + "{\"day\":\"2020-01-07T07:00:00+0100\",\"journeys\":[{\"start_time\":\"2020-01-07T07:00:00+0100\",\"end_time\":\"2020-01-07T07:20:00+0100\",\"segments\":[]}]}]}";
        final JSONObject schedule = new JSONObject(nativeHelper.getSchedule(journeys, CONFIG));
        final JSONObject daySchedule = schedule.getJSONArray("schedules").getJSONObject(0);
        assertEquals(50, daySchedule.getJSONArray("journey_segments").getInt(36));
        assertEquals("walking", daySchedule.getJSONArray("activity_segments").getString(36));
        final JSONObject calendar = daySchedule.getJSONArray("calendar_segments").getJSONObject(1);
        assertEquals(today("yyyy-MM-dd") + "T18:00:00+0100", calendar.getString("start_time"));
        assertEquals(today("yyyy-MM-dd") + "T18:30:00+0100", calendar.getString("end_time"));

        daySchedule.put("calendar_segments", new JSONArray());
        final JSONArray opportunities = new JSONObject(nativeHelper.getMediaOpportunities2(schedule.toString(), connectivitySchedule,
                activitySchedule, 1800, CONFIG, "{\"content_preference\":[]}")).getJSONArray("media_opportunities");
        assertEquals(3, opportunities.length());
        assertEquals(today("yyyy-MM-dd") + "T07:00:00+0100", opportunities.getJSONObject(0).getString("start_time"));
        assertEquals("[\"AUDIO\",\"VIDEO\"]", opportunities.getJSONObject(0).getJSONArray("accepted_media").toString());
        assertEquals(today("yyyy-MM-dd") + "T08:00:00+0100", opportunities.getJSONObject(1).getString("start_time"));
        assertEquals(today("yyyy-MM-dd") + "T08:30:00+0100", opportunities.getJSONObject(2).getString("start_time"));
        assertEquals(1800, opportunities.getJSONObject(2).getInt("duration"));
        assertEquals("SCHEDULE", opportunities.getJSONObject(2).getString("origin"));
        assertEquals("[\"AUDIO\"]", opportunities.getJSONObject(2).getJSONArray("accepted_media").toString());

        // A preference for video keeps only the window that takes video.
        final JSONArray video = new JSONObject(nativeHelper.getMediaOpportunities2(schedule.toString(), connectivitySchedule,
                activitySchedule, 1800, CONFIG, "{\"content_preference\":[\"video\"]}")).getJSONArray("media_opportunities");
        assertEquals(1, video.length());
        assertEquals("[\"VIDEO\"]", video.getJSONObject(0).getJSONArray("accepted_media").toString());
    }

    @Test
    public void personalContextFollowsTheActivityLocationAndOpportunities() throws Exception {
        final long now = System.currentTimeMillis();
        final String current = opportunities(local(now - 60000L));
        final String later = opportunities(local(now + 3600000L));

        final JSONObject driving = new JSONObject(nativeHelper.getPersonalContext("in_vehicle", "{}", null, current, "{}"));
        assertEquals(90, driving.getInt("engageability_level"));
        assertEquals(0, driving.getInt("time_to_next_media_opp"));
        assertEquals("[\"AUDIO\"]", driving.getJSONArray("engageability_media_format").toString());

        final String atWork = new JSONObject().put("location_events", new JSONArray()
                .put(new JSONObject().put("timestamp", local(now - 7200000L)).put("location", "work"))).toString();
        final JSONObject still = new JSONObject(nativeHelper.getPersonalContext("still", atWork, null, later, "{}"));
        assertEquals(30, still.getInt("engageability_level"));
        assertEquals(3600, still.getInt("time_to_next_media_opp"), 2);
        assertEquals("[\"AUDIO\",\"VIDEO\"]", still.getJSONArray("engageability_media_format").toString());
        assertTrue(still.getInt("best_time_engageability") >= 50);

        final JSONObject nothingLeft = new JSONObject(nativeHelper.getPersonalContext("unknown", "{}", null, "{}", "{}"));
        assertEquals(-1, nothingLeft.getInt("time_to_next_media_opp"));
    }

    @Test
    public void consumptionContextIsWhatOverlapsEachConsumption() throws Exception {
        // Built as LifeCycleProcessor and EventJsonBuilder build them, in the device's zone.
        final long base = DateUtils.parseEpoch(DAY + "00:00:00+0000");
        final JSONObject consumptions = new JSONObject().put("consumption_events", new JSONArray()
                .put(consumption("c1", base + hours(10.0 + 10 / 60.0), base + hours(10.5)))
                .put(consumption("c2", base + hours(8), base + hours(8.5))));
        final JSONObject activities = new JSONObject().put("activity_events", new JSONArray()
                .put(activityEvent("walking", base + hours(10)))
                .put(activityEvent("in_vehicle", base + hours(10.0 + 20 / 60.0))));
        final JSONObject locations = new JSONObject().put("location_events", new JSONArray()
                .put(new JSONObject().put("timestamp", withOffset(base + hours(9))).put("location", "home"))
                .put(new JSONObject().put("timestamp", withOffset(base + hours(10.0 + 5 / 60.0))).put("location", "in_transit")));
        final String now = DateUtils.isoDateTimeFormat.format(new Date(base + hours(12)));

        final JSONArray context = new JSONObject(nativeHelper.getConsumptionEventContext(now, consumptions.toString(),
                activities.toString(), locations.toString(), CONFIG)).getJSONArray("context_events");
        assertEquals(2, context.length());
        final JSONObject c1 = context.getJSONObject(0);
        assertEquals("c1", c1.getString("id"));
        assertEquals(2, c1.getJSONArray("activities").length());
        assertEquals("walking", c1.getJSONArray("activities").getJSONObject(0).getString("activity"));
        assertEquals(600, c1.getJSONArray("activities").getJSONObject(0).getInt("duration"));
        assertEquals("in_vehicle", c1.getJSONArray("activities").getJSONObject(1).getString("activity"));
        assertEquals(1, c1.getJSONArray("locations").length());
        assertEquals("in_transit", c1.getJSONArray("locations").getJSONObject(0).getString("location"));
        assertEquals(1200, c1.getJSONArray("locations").getJSONObject(0).getInt("duration"));
        assertEquals(80, c1.getJSONArray("engageabilities").getJSONObject(0).getInt("engageability_level"));
        assertEquals(90, c1.getJSONArray("engageabilities").getJSONObject(1).getInt("engageability_level"));

        final JSONObject c2 = context.getJSONObject(1);
        assertEquals(0, c2.getJSONArray("activities").length());
        assertEquals(0, c2.getJSONArray("locations").length());
        assertEquals(1800, c2.getJSONArray("engageabilities").getJSONObject(0).getInt("duration"));
    }

    private static JSONObject journeyEvent(String type, String subtype, String direction, String poiId, String geohash, String time, long offset) throws Exception {
        return new JSONObject(GSON.toJson(new RetrofitEvent(new JourneyEvent(type, subtype, direction, poiId, geohash, epoch(time), offset))));
    }

    private static JSONObject event(String type, String subtype, String direction, String time) throws Exception {
        return new JSONObject(GSON.toJson(new RetrofitEvent(type, subtype, DAY + time + "+0100", new EventDetail(direction))));
    }

    private static JSONObject tileEvent(int x, int y, String time) throws Exception {
        return new JSONObject(GSON.toJson(new RetrofitEvent("geospatial", "geotile", DAY + time + "+0100", new EventDetail("entry", 0.0, 0.0, 0.0, x, y, 14))));
    }

    private static String days(String key, JSONObject journal) throws Exception {
        final String day = journal.getString("day");
        journal.remove("day");
        journal.remove("id");
        return new JSONObject().put("days", new JSONArray().put(new JSONObject().put("day", day).put(key, journal))).toString();
    }

    private static String opportunities(String start) throws Exception {
        return new JSONObject().put("media_opportunities", new JSONArray().put(new JSONObject()
                .put("start_time", start).put("duration", 1800).put("accepted_media", new JSONArray().put("AUDIO")).put("origin", "SCHEDULE"))).toString();
    }

    private static JSONObject consumption(String id, long start, long end) throws Exception {
        return new JSONObject().put("id", id)
                .put("timestamp_start", DateUtils.isoDateTimeZoneFormat.format(new Date(start)))
                .put("timestamp_end", DateUtils.isoDateTimeZoneFormat.format(new Date(end)));
    }

    private static JSONObject activityEvent(String activity, long time) throws Exception {
        return new JSONObject().put("timestamp", withOffset(time)).put("type", "activity").put("subtype", activity)
                .put("event", new JSONObject().put("direction", "entry"));
    }

    private static String withOffset(long time) {
        return DateUtils.formatDateWithOffset(time, TimeZone.getDefault().getOffset(time));
    }

    private static String local(long time) {
        return DateUtils.isoDateTimeZoneFormat.format(new Date(time));
    }

    private static long hours(double hours) {
        return (long) (hours * 3600000L);
    }

    /**
     * The instant of a time on DAY in the device's zone.
     */
    private static long epoch(String time) throws Exception {
        return DateUtils.isoDateTimeFormat.parse(DAY + time).getTime();
    }

    private static String today(String pattern) {
        final SimpleDateFormat format = new SimpleDateFormat(pattern, Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT+01:00"));
        return format.format(new Date());
    }
}
