/*
 * Listen API stand-in (see ListenApiServer): the data it holds, read from data.json on the class path,
 * and what is computed from it: each station's track rotation (now playing, track lists), the airings of
 * its daily shows (on air, listen again), episode dates, blocks, and the JSON shapes the app's parsers read.
 */
package standin.listenapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class ListenApiData {

	static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
	/** Every station's rotation starts here, so now playing and track lists agree with each other. */
	static final LocalDateTime ROTATION_EPOCH = LocalDateTime.of(2020, 1, 1, 0, 0);
	/** A listen-again schedule id is showId * SCHEDULE_DAYS + the airing's epoch day. */
	static final int SCHEDULE_DAYS = 100000;

	int pageSize;
	String deepLinkScheme;
	long tokenLifetimeSecs;
	int listenAgainDays;
	int listenAgainKeepDays;
	Map<String, App> apps;
	Map<String, Brand> brands;
	List<Account> accounts;
	List<Station> stations;
	List<Podcast> podcasts;
	List<BoxSet> boxsets;
	Map<String, String[]> bonus;
	/** Per insertion type: title, text, seconds. */
	Map<String, String[]> instream;
	List<Block> blocks;

	static class App {
		String appType, loginType, brand, language, hqOptions, shouldNag, autoPlay, audioPreviewExpiryText, incentive, gdpr;
		int audioPreviewLength, newPodcasts;
		String[] rateMe, ads, obleno;
	}

	static class Brand {
		String name, color, podcastContentPriority;
	}

	static class Account {
		String email, password, fullname, gender, age;
	}

	static class Station {
		int id, brandOrder, delay;
		String code, type, app, brand, region, name, description, strapline, color, twitter, loginMessage;
		boolean featured, loginRequired;
		List<String> related = new ArrayList<>();
		List<Split> splits = new ArrayList<>();
		/** Title, artist, seconds. */
		List<String[]> tracks = new ArrayList<>();
		List<Show> shows = new ArrayList<>();

		boolean isRadio() {
			return "radio".equals(type);
		}
	}

	static class Split {
		int id;
		String code, name;
		double lat, lon, radiusKm;
	}

	static class Show {
		int id, minutes;
		String title, description, start;
		boolean featured;
	}

	static class Podcast {
		int id, featured;
		String station, title, description, episodeType, tags;
		List<Episode> episodes = new ArrayList<>();
	}

	static class BoxSet {
		int id;
		/** podcastTags: set when the box set is also listed as a podcast channel, with these tags. */
		String station, title, subtitle, description, podcastTags;
		boolean adultsOnly, featured;
		List<Episode> episodes = new ArrayList<>();
	}

	static class Episode {
		int id, season, number, minutes, daysAgo, expiresInDays;
		String title, description;
	}

	static class Block {
		String scope, type, title, subtitle, url;
		int hoursAgo, highlightHours, expiresInDays;
		List<String[]> buttons = new ArrayList<>();
	}

	/** One play of a track in a station's rotation. */
	static final class Play {
		long eventId;
		int index;
		LocalDateTime start;
		String[] track;

		int secs() {
			return Integer.parseInt(track[2]);
		}
	}

	/** One airing of a daily show. */
	static final class Airing {
		Station station;
		Show show;
		LocalDateTime start, end;
		int scheduleId;
	}

	/** An audible (listen again, box-set or podcast episode) with its publication time, for sorting. */
	static final class Audible {
		LocalDateTime published;
		JsonObject json;
	}

	static ListenApiData load() {
		try (Reader reader = new InputStreamReader(ListenApiData.class.getResourceAsStream("data.json"), StandardCharsets.UTF_8)) {
			return new Gson().fromJson(reader, ListenApiData.class);
		} catch (Exception e) {
			throw new IllegalStateException("standin/listenapi/data.json can't be read", e);
		}
	}

	// Stations

	Station station(String code) {
		for (Station station : stations) {
			if (station.code.equals(code)) return station;
		}
		return null;
	}

	/** The station a station or split code belongs to. */
	Station rootOf(String code) {
		for (Station station : stations) {
			if (station.code.equals(code) || split(station, code) != null) return station;
		}
		return null;
	}

	static Split split(Station station, String code) {
		for (Split split : station.splits) {
			if (split.code.equals(code)) return split;
		}
		return null;
	}

	Brand brand(Station station) {
		Brand brand = brands.get(station.brand);
		return brand != null ? brand : new Brand();
	}

	// Track rotation

	Play playAt(Station station, LocalDateTime time) {
		if (station.tracks.isEmpty()) return null;
		int cycle = 0;
		for (String[] track : station.tracks) cycle += Integer.parseInt(track[2]);
		long elapsed = Duration.between(ROTATION_EPOCH, time).getSeconds();
		long round = Math.floorDiv(elapsed, cycle);
		long into = Math.floorMod(elapsed, cycle);
		Play play = new Play();
		play.index = 0;
		play.track = station.tracks.get(0);
		while (into >= play.secs()) {
			into -= play.secs();
			play.index++;
			play.track = station.tracks.get(play.index);
		}
		play.start = time.minusSeconds(into);
		play.eventId = round * station.tracks.size() + play.index + 1;
		return play;
	}

	/** When the play with this event id starts (the event ids of playAt). */
	LocalDateTime startOf(Station station, long eventId) {
		int n = station.tracks.size(), cycle = 0, into = 0;
		for (int i = 0; i < n; i++) {
			cycle += Integer.parseInt(station.tracks.get(i)[2]);
			if (i < Math.floorMod(eventId - 1, n)) into += Integer.parseInt(station.tracks.get(i)[2]);
		}
		return n == 0 ? ROTATION_EPOCH : ROTATION_EPOCH.plusSeconds(Math.floorDiv(eventId - 1, n) * cycle + into);
	}

	Play next(Station station, Play play) {
		Play next = new Play();
		next.index = (play.index + 1) % station.tracks.size();
		next.track = station.tracks.get(next.index);
		next.start = play.start.plusSeconds(play.secs());
		next.eventId = play.eventId + 1;
		return next;
	}

	/** The plays that start in [from, to). */
	List<Play> playsBetween(Station station, LocalDateTime from, LocalDateTime to) {
		List<Play> plays = new ArrayList<>();
		Play play = playAt(station, from);
		if (play == null) return plays;
		if (play.start.isBefore(from)) play = next(station, play);
		while (play.start.isBefore(to)) {
			plays.add(play);
			play = next(station, play);
		}
		return plays;
	}

	// Show airings

	static Airing airing(Station station, Show show, LocalDate date) {
		Airing airing = new Airing();
		airing.station = station;
		airing.show = show;
		airing.start = date.atTime(LocalTime.parse(show.start));
		airing.end = airing.start.plusMinutes(show.minutes);
		airing.scheduleId = show.id * SCHEDULE_DAYS + (int) date.toEpochDay();
		return airing;
	}

	/** The show on air at this time, if any. */
	Airing onAir(Station station, LocalDateTime now) {
		for (Show show : station.shows) {
			for (int days = 0; days <= 1; days++) {
				Airing airing = airing(station, show, now.toLocalDate().minusDays(days));
				if (!now.isBefore(airing.start) && now.isBefore(airing.end)) return airing;
			}
		}
		return null;
	}

	/** The latest finished airings of a show, newest first. */
	List<Airing> pastAirings(Station station, Show show, LocalDateTime now) {
		List<Airing> airings = new ArrayList<>();
		for (LocalDate date = now.toLocalDate(); airings.size() < listenAgainDays; date = date.minusDays(1)) {
			Airing airing = airing(station, show, date);
			if (!airing.end.isAfter(now)) airings.add(airing);
		}
		return airings;
	}

	/** A finished airing by schedule id, while it is kept for listening again. */
	Airing airing(int scheduleId, LocalDateTime now) {
		LocalDate date = LocalDate.ofEpochDay(scheduleId % SCHEDULE_DAYS);
		for (Station station : stations) {
			for (Show show : station.shows) {
				if (show.id != scheduleId / SCHEDULE_DAYS) continue;
				Airing airing = airing(station, show, date);
				boolean kept = airing.start.plusDays(listenAgainKeepDays).isAfter(now);
				return !airing.end.isAfter(now) && kept ? airing : null;
			}
		}
		return null;
	}

	// Episodes

	static LocalDateTime published(Episode episode, LocalDateTime now) {
		return now.toLocalDate().minusDays(episode.daysAgo).atTime(7, 0);
	}

	Podcast podcast(int id) {
		for (Podcast podcast : podcasts) {
			if (podcast.id == id) return podcast;
		}
		return null;
	}

	BoxSet boxSet(int id) {
		for (BoxSet boxSet : boxsets) {
			if (boxSet.id == id) return boxSet;
		}
		return null;
	}

	/** The length in seconds of a media item ("listenagain", "podcast" or "boxset" and its id), or -1. */
	int mediaSeconds(String type, int id, LocalDateTime now) {
		if (type.equals("listenagain")) {
			Airing airing = airing(id, now);
			return airing == null ? -1 : airing.show.minutes * 60;
		}
		List<Episode> episodes = new ArrayList<>();
		if (type.equals("podcast")) for (Podcast podcast : podcasts) episodes.addAll(podcast.episodes);
		if (type.equals("boxset")) for (BoxSet boxSet : boxsets) episodes.addAll(boxSet.episodes);
		for (Episode episode : episodes) {
			if (episode.id == id) return episode.minutes * 60;
		}
		return -1;
	}

	// JSON shapes read by the app's Gson models

	static String image(String base, String kind, Object key, String color) {
		return base + "img/" + kind + "/" + key + ".png?c=" + (color == null ? "888888" : color.replace("#", ""));
	}

	/** One StationListItem; a split gives its own item, with the station's music and shows. */
	JsonObject stationJson(Station station, Split split, boolean withBrand, boolean withRelated, boolean withSplits, String base, LocalDateTime now) {
		String code = split != null ? split.code : station.code;
		JsonObject json = new JsonObject();
		json.addProperty("stationId", split != null ? split.id : station.id);
		json.addProperty("stationCode", code);
		json.addProperty("stationType", station.type);
		json.addProperty("stationName", split != null ? split.name : station.name);
		json.addProperty("stationStrapline", station.strapline);
		json.addProperty("stationHeaderLogo", image(base, "header", code, station.color));
		json.addProperty("stationListenBarLogo", image(base, "listenbar", code, station.color));
		json.addProperty("stationBrandColour", station.color);
		json.addProperty("stationStudioEmail", code + "@studio.example.com");
		json.addProperty("stationPlaylistUrl", base + "page/playlist-" + code);
		json.addProperty("stationTwitter", station.twitter);
		json.addProperty("stationSmartLink", base + "page/station-" + code);
		json.addProperty("stationStreamDelay", station.delay);
		json.addProperty("brandOrder", station.brandOrder);
		json.addProperty("stationBrandCode", station.brand);
		if (withBrand) {
			JsonObject brand = new JsonObject();
			brand.addProperty("brandCode", station.brand);
			brand.addProperty("brandName", brand(station).name);
			json.add("brand", brand);
		}
		Play play = playAt(station, now);
		if (play != null) {
			JsonObject nowPlaying = new JsonObject();
			nowPlaying.addProperty("nowPlayingTrack", play.track[0]);
			nowPlaying.addProperty("nowPlayingArtist", play.track[1]);
			nowPlaying.addProperty("nowPlayingImage", image(base, "track", play.eventId, station.color));
			nowPlaying.addProperty("nowPlayingSmallImage", image(base, "track-small", play.eventId, station.color));
			json.add("stationNowPlaying", nowPlaying);
		}
		Airing airing = onAir(station, now);
		if (airing != null) {
			JsonObject onAir = new JsonObject();
			onAir.addProperty("episodeStart", TIME.format(airing.start));
			onAir.addProperty("episodeDuration", airing.show.minutes * 60);
			onAir.addProperty("episodeTitle", airing.show.title);
			onAir.addProperty("episodeImageUrl", image(base, "show", airing.show.id, station.color));
			onAir.addProperty("episodeDescription", airing.show.description);
			json.add("stationOnAir", onAir);
		}
		if (withRelated) {
			JsonArray related = new JsonArray();
			for (String relatedCode : station.related) {
				Station relatedStation = station(relatedCode);
				if (relatedStation != null) related.add(stationJson(relatedStation, null, withBrand, false, false, base, now));
			}
			json.add("stationRelated", related);
		}
		if (withSplits && split == null && !station.splits.isEmpty()) {
			JsonArray splits = new JsonArray();
			for (Split each : station.splits) splits.add(stationJson(station, each, withBrand, false, false, base, now));
			json.add("stationSplits", splits);
		}
		return json;
	}

	/** The now-playing item of a station, or null when it plays no music. */
	JsonObject nowPlayingJson(Station station, String base, LocalDateTime now) {
		Play play = playAt(station, now);
		if (play == null) return null;
		JsonObject json = new JsonObject();
		json.addProperty("EventId", play.eventId);
		json.addProperty("TrackTitle", play.track[0]);
		json.addProperty("ArtistName", play.track[1]);
		json.addProperty("ImageUrlSmall", image(base, "track-small", play.eventId, station.color));
		json.addProperty("ImageUrl", image(base, "track", play.eventId, station.color));
		json.addProperty("eventStart", TIME.format(play.start));
		json.addProperty("eventFinish", TIME.format(play.start.plusSeconds(play.secs())));
		return json;
	}

	JsonObject tracklistItemJson(Station station, Play play, String base) {
		JsonObject json = new JsonObject();
		json.addProperty("nowPlayingTrackId", play.eventId);
		json.addProperty("nowPlayingTrack", play.track[0]);
		json.addProperty("nowPlayingArtist", play.track[1]);
		json.addProperty("nowPlayingTime", TIME.format(play.start));
		json.addProperty("nowPlayingDuration", play.secs());
		json.addProperty("nowPlayingSmallImage", image(base, "track-small", play.eventId, station.color));
		return json;
	}

	/** The ShowItems of these stations: their daily shows, podcasts and box sets. */
	List<JsonObject> showsJson(List<Station> selected, boolean latestFirst, String base, LocalDateTime now) {
		List<Audible> shows = new ArrayList<>();
		for (Station station : selected) {
			for (Show show : station.shows) {
				JsonObject nested = new JsonObject();
				nested.addProperty("showId", show.id);
				nested.addProperty("showTitle", show.title);
				nested.addProperty("showDescription", show.description);
				nested.addProperty("showImageUrl", image(base, "show", show.id, station.color));
				nested.addProperty("showSquareImageUrl", image(base, "show-square", show.id, station.color));
				nested.addProperty("showWideImageUrl", image(base, "show-wide", show.id, station.color));
				List<Airing> airings = pastAirings(station, show, now);
				shows.add(show("listenagain", "listenagain_show", show.id, show.title, show.featured, nested, airings.get(0).start, base));
			}
		}
		for (Podcast podcast : podcasts) {
			Station station = station(podcast.station);
			if (!selected.contains(station)) continue;
			JsonObject nested = podcastChannelJson(podcast.id, podcast.featured, station, podcast.title, podcast.description, podcast.episodeType, podcast.tags, base);
			shows.add(show("podcast", "podcast", podcast.id, podcast.title, podcast.featured == 1, nested, latest(podcast.episodes, now), base));
		}
		for (BoxSet boxSet : boxsets) {
			Station station = station(boxSet.station);
			if (!selected.contains(station)) continue;
			JsonObject nested = new JsonObject();
			nested.addProperty("boxSetId", boxSet.id);
			nested.addProperty("stationId", station.id);
			nested.addProperty("boxSetTitle", boxSet.title);
			nested.addProperty("boxSetSubtitle", boxSet.subtitle);
			nested.addProperty("boxSetDescription", boxSet.description);
			nested.addProperty("boxSetImageUrl", image(base, "boxset", boxSet.id, station.color));
			nested.addProperty("boxSetWideImageUrl", image(base, "boxset-wide", boxSet.id, station.color));
			nested.addProperty("boxSetAdultsOnly", boxSet.adultsOnly);
			Audible show = show("boxset", "boxset", boxSet.id, boxSet.title, boxSet.featured, nested, latest(boxSet.episodes, now), base);
			if (boxSet.podcastTags != null) {
				show.json.add("podcast", podcastChannelJson(boxSet.id, boxSet.featured ? 1 : 0, station, boxSet.title, boxSet.description, "episodic", boxSet.podcastTags, base));
			}
			shows.add(show);
		}
		if (latestFirst) shows.sort((a, b) -> b.published.compareTo(a.published));
		List<JsonObject> json = new ArrayList<>();
		for (Audible show : shows) json.add(show.json);
		return json;
	}

	private static JsonObject podcastChannelJson(int id, int featured, Station station, String title, String description, String episodeType, String tags, String base) {
		JsonObject json = new JsonObject();
		json.addProperty("podcastChannelId", id);
		json.addProperty("podcastChannelFeatured", featured);
		json.addProperty("stationId", station.id);
		json.addProperty("podcastChannelTitle", title);
		json.addProperty("podcastChannelDescription", description);
		json.addProperty("podcastChannelImageUrl", image(base, "podcast", id, station.color));
		json.addProperty("podcastChannelWideImageUrl", image(base, "podcast-wide", id, station.color));
		json.addProperty("podcastChannelEpisodeType", episodeType);
		json.addProperty("podcastChannelTags", tags);
		return json;
	}

	private Audible show(String type, String key, int id, String title, boolean featured, JsonObject nested, LocalDateTime latest, String base) {
		JsonObject json = new JsonObject();
		json.addProperty("id", type + "-" + id);
		json.addProperty("url", base + "page/" + type + "-" + id);
		json.addProperty("type", type);
		json.addProperty("title", title);
		json.addProperty("is_featured", featured);
		json.add(key, nested);
		json.addProperty("shuttle_url", base + "page/share-" + type + "-" + id);
		json.addProperty("app_url", deepLinkScheme + "://" + type + "/" + id);
		Audible show = new Audible();
		show.published = latest;
		show.json = json;
		return show;
	}

	private static LocalDateTime latest(List<Episode> episodes, LocalDateTime now) {
		LocalDateTime latest = LocalDateTime.MIN;
		for (Episode episode : episodes) {
			if (published(episode, now).isAfter(latest)) latest = published(episode, now);
		}
		return latest;
	}

	Audible listenAgainAudible(Airing airing, String base) {
		JsonObject nested = new JsonObject();
		nested.addProperty("ShowId", airing.show.id);
		nested.addProperty("ScheduleId", airing.scheduleId);
		nested.addProperty("ScheduleTitle", title(airing));
		nested.addProperty("ScheduleDescription", airing.show.description);
		nested.addProperty("ScheduleStationCode", airing.station.code);
		nested.addProperty("ScheduleWideImageUrl", image(base, "show-wide", airing.show.id, airing.station.color));
		nested.addProperty("ScheduleLargeImageUrl", image(base, "show", airing.show.id, airing.station.color));
		nested.addProperty("mediaUrl", base + "media/listenagain/" + airing.scheduleId + ".wav");
		nested.addProperty("ScheduleExpiresAt", TIME.format(airing.start.plusDays(listenAgainKeepDays)));
		return audible(airing.scheduleId, title(airing), airing.show.title, airing.show.minutes, "listenagain", airing.start, nested, base);
	}

	private static String title(Airing airing) {
		return airing.show.title + ", " + airing.start.format(DateTimeFormatter.ofPattern("EEE d MMM", java.util.Locale.UK));
	}

	Audible podcastAudible(Podcast podcast, Episode episode, String base, LocalDateTime now) {
		Station station = station(podcast.station);
		JsonObject nested = new JsonObject();
		nested.addProperty("podcastId", episode.id);
		nested.addProperty("podcastChannelId", podcast.id);
		nested.addProperty("podcastSeasonNumber", episode.season);
		nested.addProperty("podcastEpisodeNumber", episode.number);
		nested.addProperty("podcastImageUrl", image(base, "episode", episode.id, station.color));
		nested.addProperty("podcastWideImageUrl", image(base, "episode-wide", episode.id, station.color));
		nested.addProperty("podcastDescription", episode.description);
		nested.addProperty("podcastExtMediaUrl", base + "media/podcast/" + episode.id + ".wav");
		nested.addProperty("podcastStationCode", station.code);
		return audible(episode.id, episode.title, podcast.title, episode.minutes, "podcast_episode", published(episode, now), nested, base);
	}

	Audible boxSetAudible(BoxSet boxSet, Episode episode, String base, LocalDateTime now) {
		Station station = station(boxSet.station);
		JsonObject nested = new JsonObject();
		nested.addProperty("BoxSetEpisodeId", episode.id);
		nested.addProperty("BoxSetId", boxSet.id);
		nested.addProperty("BoxSetEpisodeTitle", episode.title);
		nested.addProperty("BoxSetEpisodeDescription", episode.description);
		nested.addProperty("BoxSetEpisodeImageThumbnailUrl", image(base, "episode", episode.id, station.color));
		nested.addProperty("BoxSetEpisodeWideImageUrl", image(base, "episode-wide", episode.id, station.color));
		nested.addProperty("BoxSetEpisodeMediaUrl", base + "media/boxset/" + episode.id + ".wav");
		nested.addProperty("BoxSetEpisodeStationCode", station.code);
		nested.addProperty("BoxSetEpisodeExpiryDate", TIME.format(now.toLocalDate().plusDays(episode.expiresInDays).atTime(23, 59, 59)));
		// Box-set episodes are published together; their numbers keep them in order, first episode newest.
		LocalDateTime published = published(episode, now).plusMinutes(boxSet.episodes.size() - episode.number);
		return audible(episode.id, episode.title, boxSet.title, episode.minutes, "boxset_episode", published, nested, base);
	}

	private Audible audible(int id, String title, String show, int minutes, String type, LocalDateTime published, JsonObject nested, String base) {
		JsonObject json = new JsonObject();
		json.addProperty("id", String.valueOf(id));
		json.addProperty("title", title);
		json.addProperty("show", show);
		json.addProperty("duration", minutes * 60);
		json.addProperty("type", type);
		json.addProperty("shuttle_url", base + "page/share-" + type + "-" + id);
		json.addProperty("published_at", TIME.format(published));
		json.add(type, nested);
		Audible audible = new Audible();
		audible.published = published;
		audible.json = json;
		return audible;
	}

	/** The BlockItems of a scope ("brand:<code>" or "region:<code>") that have not expired. */
	JsonArray blocksJson(String scope, String appId, String base, LocalDateTime now) {
		JsonArray json = new JsonArray();
		for (Block block : blocks) {
			if (!block.scope.equalsIgnoreCase(scope)) continue;
			LocalDateTime published = now.minusHours(block.hoursAgo);
			LocalDateTime expires = published.toLocalDate().plusDays(block.expiresInDays).atTime(23, 59, 59);
			if (expires.isBefore(now)) continue;
			LocalDateTime highlighted = block.highlightHours > 0 ? published.plusHours(block.highlightHours) : null;
			String color = brands.containsKey(scope.substring(scope.indexOf(':') + 1)) ? brands.get(scope.substring(scope.indexOf(':') + 1)).color : null;
			String slug = block.title.toLowerCase().replaceAll("[^a-z0-9]+", "-");
			JsonObject item = new JsonObject();
			item.addProperty("type", block.type);
			item.addProperty("title", block.title);
			item.addProperty("slug", slug);
			item.addProperty("subtitle", block.subtitle);
			item.addProperty("published_at", TIME.format(published));
			item.addProperty("expires_at", TIME.format(expires));
			item.addProperty("highlighted_until", highlighted == null ? null : TIME.format(highlighted));
			item.addProperty("application_id", appId);
			item.addProperty("status", highlighted != null && highlighted.isAfter(now) ? "highlighted" : "active");
			// Audio promos open their first button's deep link.
			String url = block.url != null || block.buttons.isEmpty() ? block.url : block.buttons.get(0)[1];
			item.addProperty("url", expand(url, base));
			JsonArray images = new JsonArray();
			images.add(imageJson("feed", image(base, "block", slug, color)));
			images.add(imageJson("highlighted", image(base, "block-highlighted", slug, color)));
			item.add("images", data(images));
			JsonArray buttons = new JsonArray();
			for (String[] button : block.buttons) {
				JsonObject each = new JsonObject();
				each.addProperty("url", expand(button[1], base));
				each.addProperty("text", button[0]);
				buttons.add(each);
			}
			item.add("buttons", data(buttons));
			json.add(item);
		}
		return json;
	}

	String expand(String url, String base) {
		return url == null ? null : url.replace("{scheme}", deepLinkScheme).replace("{base}", base);
	}

	private static JsonObject imageJson(String type, String url) {
		JsonObject json = new JsonObject();
		json.addProperty("type", type);
		json.addProperty("url", url);
		return json;
	}

	static JsonObject data(JsonArray array) {
		JsonObject json = new JsonObject();
		json.add("data", array);
		return json;
	}

	/** The attributes of an init feed station element, or of one of its split elements. */
	Map<String, String> initAttributes(Station station, Split split, String base) {
		String code = split != null ? split.code : station.code;
		Map<String, String> attributes = new LinkedHashMap<>();
		attributes.put("id", code);
		attributes.put("app", station.app);
		attributes.put("name", split != null ? split.name : station.name);
		attributes.put("description", station.description);
		attributes.put("color", station.color);
		attributes.put("highQualityStreamUrl", base + "stream/" + code + "/hq?client=BMUK_Android");
		attributes.put("lowQualityStreamUrl", base + "stream/" + code + "/lq?client=BMUK_Android");
		attributes.put("listenbar", image(base, "listenbar", code, station.color));
		attributes.put("lockscreenUrl", image(base, "lockscreen", code, station.color));
		attributes.put("hero", image(base, "hero", code, station.color));
		attributes.put("splashLogoUrl", image(base, "splash", code, station.color));
		attributes.put("headerWhiteLogo", image(base, "header", code, "ffffff"));
		attributes.put("termsUrl", base + "page/terms-" + station.brand);
		attributes.put("privacyUrl", base + "page/privacy-" + station.brand);
		attributes.put("stationNielsenVcid", "vc-" + code);
		attributes.put("studioEmail", code + "@studio.example.com");
		attributes.put("feedbackEmail", "feedback@" + station.brand + ".example.com");
		attributes.put("loginRequired", station.loginRequired ? "yes" : "no");
		if (station.loginMessage != null) attributes.put("loginMessage", station.loginMessage);
		attributes.put("stationFeatured", station.featured ? "1" : "0");
		return attributes;
	}
}
