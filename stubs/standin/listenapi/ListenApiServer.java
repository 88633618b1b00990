/*
 * Stand-in for the Listen API, the app's server, which can't be had here: a small HTTP server on this
 * machine (the JDK's HttpServer, with Gson) that answers every route the app calls. Each answer is computed
 * from the request and from the data in data.json (see ListenApiData), in the XML or JSON shapes the
 * app's feeds parse. Sign-in is a plain stand-in: it knows the accounts in its data and those registered
 * through it, in memory, and the tokens it hands out itself. It also serves the app's bundled config and
 * language files (copied from src/main/res/raw), generated images, placeholder audio (live streams with ICY
 * metadata) and plain web pages.
 * Start: main() on the port named by the system property listenapi.port (default 8089), or
 * start(port), url() and stop() from a test.
 */
package standin.listenapi;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import standin.listenapi.ListenApiData.Airing;
import standin.listenapi.ListenApiData.App;
import standin.listenapi.ListenApiData.Audible;
import standin.listenapi.ListenApiData.BoxSet;
import standin.listenapi.ListenApiData.Episode;
import standin.listenapi.ListenApiData.Play;
import standin.listenapi.ListenApiData.Podcast;
import standin.listenapi.ListenApiData.Show;
import standin.listenapi.ListenApiData.Split;
import standin.listenapi.ListenApiData.Station;

public class ListenApiServer {

	public static final int DEFAULT_PORT = 8089;
	/** The address the app's bundled data names; served copies of that data name this server instead. */
	static final String BUNDLED_BASE = "http://localhost:" + DEFAULT_PORT + "/";

	private final ListenApiData data = ListenApiData.load();
	private final Accounts accounts = new Accounts();
	private final Map<String, Integer> listens = new ConcurrentHashMap<>();
	private final HttpServer server;
	private final ExecutorService executor;

	public static void main(String[] args) throws IOException {
		ListenApiServer server = start(Integer.getInteger("listenapi.port", DEFAULT_PORT));
		System.out.println("Listen API stand-in running at " + server.url());
	}

	/** Starts a server on this port of the loopback address (0 picks a free one). */
	public static ListenApiServer start(int port) throws IOException {
		return new ListenApiServer(port);
	}

	private ListenApiServer(int port) throws IOException {
		for (ListenApiData.Account account : data.accounts) {
			accounts.register(account.email, account.password, account.fullname, account.gender, account.age);
		}
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		executor = Executors.newCachedThreadPool(runnable -> {
			Thread thread = new Thread(runnable, "listenapi");
			thread.setDaemon(true);
			return thread;
		});
		server.setExecutor(executor);
		server.createContext("/", this::handle);
		server.start();
	}

	/** The base URL, ending in "/", that the app's listenApiSslUrl names. */
	public String url() {
		return "http://localhost:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			Request r = new Request(exchange);
			switch (r.path.isEmpty() ? "" : r.path.get(0)) {
				case "init": init(r); break;
				case "verify": verify(r); break;
				case "login": login(r); break;
				case "register": register(r); break;
				case "reset": reset(r); break;
				case "logout": logout(r); break;
				case "makeToken": makeToken(r); break;
				case "settings": settings(r); break;
				case "stationlist": stationList(r); break;
				case "nowplaying": nowPlaying(r); break;
				case "eventdata": eventData(r); break;
				case "listen": listen(r); break;
				case "shows": shows(r); break;
				case "audibles": audibles(r); break;
				case "playlist": tracklist(r); break;
				case "nearbyStations": nearbyStations(r); break;
				case "instream": instream(r); break;
				case "blocks": blocks(r); break;
				case "startup": bundled(r); break;
				case "audiopreview": audioPreview(r); break;
				case "stream": stream(r); break;
				case "media": media(r); break;
				case "img": image(r); break;
				case "page": page(r); break;
				case "weblogin": webLogin(r); break;
				default: r.text(404, "No such route: " + exchange.getRequestURI());
			}
		} catch (Exception e) {
			byte[] body = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(500, body.length);
			exchange.getResponseBody().write(body);
		} finally {
			exchange.close();
		}
	}

	// Account routes (XML, as InitFeed and VerifyFeed parse it)

	/** init/{device}/{appId}/{lat,lon}/{userId}/{advertisingId}[/{fingerprint},{linkId}]/{carrier}; the carrier is empty on a device without a SIM. */
	private void init(Request r) throws IOException {
		if (r.path.size() < 6) {
			r.text(400, "init/{device}/{appId}/{location}/{userId}/{advertisingId}/[{carrier}]");
			return;
		}
		App app = app(r.seg(2));
		if (app == null) {
			r.xml(error("Unknown app " + r.seg(2)));
			return;
		}
		Accounts.User user = signedIn(r, r.seg(4));
		double[] location = location(r.seg(3));
		ListenApiData.Brand brand = data.brands.get(app.brand);
		String appType = System.getProperty("listenapi.appType", app.appType);
		String loginType = System.getProperty("listenapi.loginType", app.loginType);
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<init>\n");
		xml.append(el("userID", user == null ? "-1" : String.valueOf(user.id)));
		StringBuilder settings = new StringBuilder();
		settings.append(el("appType", appType)).append(el("appLoginType", loginType));
		settings.append(el("hqOptions", app.hqOptions)).append(el("shouldNag", app.shouldNag)).append(el("autoPlay", app.autoPlay));
		settings.append(el("skipLogin", "no"));
		settings.append(el("streamParams", "&listener=" + (user == null ? "-1" : user.id)));
		String expires = r.now.plusDays(1).atZone(ZoneId.systemDefault()).format(DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ssxx"));
		settings.append(el("expireTime", expires));
		settings.append(el("newsletter", "0")).append(el("spam", "0"));
		settings.append(el("appIncentiveText", app.incentive));
		String[] rateMe = {"appRateMeTitle", "appRateMeMessage", "appRateMeYes", "appRateMeNo", "appRateMeLater"};
		for (int i = 0; i < rateMe.length; i++) settings.append(el(rateMe[i], app.rateMe[i]));
		settings.append(el("appLanguage", app.language));
		settings.append(el("audioPreviewLength", String.valueOf(app.audioPreviewLength)));
		settings.append(el("audioPreviewExpiryText", app.audioPreviewExpiryText));
		settings.append(el("adswizzinstallid", app.obleno[0])).append(el("playerid", app.obleno[1])).append(el("gdpr", app.gdpr));
		String link = appLink(r);
		if (link != null) settings.append(el("deeplink", link));
		xml.append(block("settings", settings));
		StringBuilder adCall = new StringBuilder();
		adCall.append(el("DFPAndroidId", app.ads[0])).append(el("AndroidBannerAdId", app.ads[1])).append(el("AndroidTransitionalAdId", app.ads[2]));
		xml.append(block("adcall", adCall));
		xml.append("\t<podcasts new=\"").append(app.newPodcasts).append("\"/>\n");
		StringBuilder brandXml = new StringBuilder();
		brandXml.append(el("code", app.brand)).append(el("name", brand.name)).append(el("color", brand.color));
		brandXml.append(el("whiteLogoImageUrl", ListenApiData.image(r.base, "brand-logo", app.brand, "ffffff")));
		brandXml.append(el("splashLogoImageUrl", ListenApiData.image(r.base, "brand-splash", app.brand, brand.color)));
		brandXml.append(el("privacyUrl", r.base + "page/privacy-" + app.brand)).append(el("termsUrl", r.base + "page/terms-" + app.brand));
		brandXml.append(el("podcastContentPriority", brand.podcastContentPriority));
		xml.append(block("brand", brandXml));
		StringBuilder stations = new StringBuilder();
		for (Station station : data.stations) {
			if (!station.isRadio()) continue;
			stations.append(element("station", data.initAttributes(station, null, r.base)));
			List<Split> splits = new ArrayList<>(station.splits);
			// The app takes the first split as the default location, so the nearest comes first.
			if (location != null) splits.sort(Comparator.comparingDouble(split -> km(location[0], location[1], split.lat, split.lon)));
			for (Split split : splits) stations.append(element("split", data.initAttributes(station, split, r.base)));
		}
		xml.append(block("stations", stations));
		xml.append("</init>\n");
		r.xml(xml.toString());
	}

	/** The app link for the universal link that an init URL carries after its fingerprint: a show's share link opens the show. */
	private String appLink(Request r) {
		Matcher linked = Pattern.compile("/[0-9a-f]{32},(/.+)/[^/]*$").matcher(r.exchange.getRequestURI().getRawPath());
		if (!linked.find()) return null;
		for (JsonObject show : data.showsJson(data.stations, false, r.base, r.now)) {
			if (show.get("shuttle_url").getAsString().equals(r.base + linked.group(1).substring(1))) return show.get("app_url").getAsString();
		}
		return null;
	}

	/** verify/{device}/{appId}/{email}: whether an account uses the email. */
	private void verify(Request r) throws IOException {
		boolean known = r.path.size() > 3 && accounts.find(r.seg(3)) != null;
		r.xml("<verify>\n" + el("account", String.valueOf(known)) + "</verify>\n");
	}

	/** login/ with the form fields email and password. */
	private void login(Request r) throws IOException {
		Map<String, String> form = r.form();
		Accounts.User user = accounts.find(form.get("email"));
		if (user == null || !user.password.equals(form.get("password"))) {
			r.xml(error("The email or password is wrong."));
			return;
		}
		giveToken(r, user);
		r.xml("<login>\n" + el("userID", String.valueOf(user.id)) + "</login>\n");
	}

	/** register/ with the form fields fullname, email, gender, age, password and appid. */
	private void register(Request r) throws IOException {
		Map<String, String> form = r.form();
		String email = form.get("email");
		String password = form.get("password");
		if (email == null || !email.contains("@") || password == null || password.isEmpty()) {
			r.xml(error("An email address and a password are needed."));
			return;
		}
		Accounts.User user = accounts.register(email, password, form.get("fullname"), form.get("gender"), form.get("age"));
		if (user == null) {
			r.xml(error("An account already uses " + email + "."));
			return;
		}
		giveToken(r, user);
		r.xml("<register>\n" + el("userID", String.valueOf(user.id)) + "</register>\n");
	}

	/** reset/{device}/{appId}/{email}: a reset for a known email (no mail is sent from here). */
	private void reset(Request r) throws IOException {
		String email = r.path.size() > 3 ? r.seg(3) : "";
		if (accounts.find(email) == null) {
			r.xml(error("No account uses " + email + "."));
			return;
		}
		r.xml("<reset message=\"" + esc("A password reset was sent to " + email + ".") + "\"/>\n");
	}

	/** logout/{device}/{appId}/{userId}: ends every session of the account. */
	private void logout(Request r) throws IOException {
		Accounts.User user = r.path.size() > 3 ? accounts.get(r.seg(3)) : null;
		String token = r.header("Authorization");
		Accounts.User holder = token == null ? null : accounts.holder(token);
		String problem = user == null ? "You are not signed in." : holder != null && holder != user ? "You are signed in as someone else." : null;
		if (problem == null) accounts.revoke(user);
		r.xml("<logout>\n" + el("loggedOut", String.valueOf(problem == null)) + el("error", String.valueOf(problem != null))
				+ (problem == null ? "" : el("popupMessage", problem)) + "</logout>\n");
	}

	/** makeToken/{userId}/{device}: a new token for a known account, in the response headers. */
	private void makeToken(Request r) throws IOException {
		Accounts.User user = r.path.size() > 1 ? accounts.get(r.seg(1)) : null;
		if (user != null) giveToken(r, user);
		else r.headers().set("X-Warning", "Authorization/Failed");
		r.xml("<makeToken>\n" + el("account", String.valueOf(user != null)) + "</makeToken>\n");
	}

	/** settings/save/{device}/{appId}/{userId}/{advertisingId}/{analytics}/{dataSharing} */
	private void settings(Request r) throws IOException {
		Accounts.User user = r.path.size() == 8 && "save".equals(r.seg(1)) ? accounts.get(r.seg(4)) : null;
		if (user != null) {
			user.advertisingId = "1".equals(r.seg(5));
			user.analytics = "1".equals(r.seg(6));
			user.dataSharing = "1".equals(r.seg(7));
		}
		r.xml("<settings>\n" + el("saved", String.valueOf(user != null)) + "</settings>\n");
	}

	private App app(String appId) {
		return appId == null ? null : data.apps.get(appId.endsWith("_and") ? appId.substring(0, appId.length() - 4) : appId);
	}

	/** The account of this user id when the Authorization header holds its token; X-Warning when the token is no good. */
	private Accounts.User signedIn(Request r, String userId) {
		String token = r.header("Authorization");
		Accounts.User holder = token == null ? null : accounts.holder(token);
		if (token != null && holder == null) r.headers().set("X-Warning", "Authorization/Failed");
		return holder != null && String.valueOf(holder.id).equals(userId) ? holder : null;
	}

	private void giveToken(Request r, Accounts.User user) {
		long expiry = System.currentTimeMillis() / 1000 + data.tokenLifetimeSecs;
		r.headers().set("X-Authorization", accounts.issue(user, expiry));
		r.headers().set("X-Authorization-Expiry", String.valueOf(expiry));
	}

	// Catalogue routes (JSON, as the app's Gson models read it)

	/** stationlist[/{region}]?AppCode=&StationType[]=&StationCode=&include=brand,stationRelated */
	private void stationList(Request r) throws IOException {
		String region = r.path.size() > 1 ? r.seg(1) : null;
		List<String> include = r.param("include") == null ? new ArrayList<>() : Arrays.asList(r.param("include").split(","));
		List<String> types = r.params("StationType[]");
		String appCode = r.param("AppCode");
		String code = r.param("StationCode");
		JsonArray list = new JsonArray();
		for (Station station : data.stations) {
			if (region != null && !region.equalsIgnoreCase(station.region)) continue;
			if (appCode != null && !appCode.equals(station.app)) continue;
			if (!types.isEmpty() && !types.contains(station.type)) continue;
			Split split = code == null ? null : ListenApiData.split(station, code);
			if (code != null && !code.equals(station.code) && split == null) continue;
			list.add(data.stationJson(station, split, include.contains("brand"), include.contains("stationRelated"), true, r.base, r.now));
		}
		r.json(list);
	}

	/** nowplaying/{stationCode}[/{eventId}]: the track playing now, or the play of that event (the stream's StreamUrl). */
	private void nowPlaying(Request r) throws IOException {
		Station station = r.path.size() > 1 ? data.rootOf(r.seg(1)) : null;
		LocalDateTime at = station != null && r.path.size() > 2 ? data.startOf(station, Long.parseLong(r.seg(2))) : r.now;
		JsonObject item = station == null ? null : data.nowPlayingJson(station, r.base, at);
		if (item == null) r.text(404, "No music plays on " + r.seg(1));
		else r.json(item);
	}

	/** eventdata[/{type}]/bonus{adId}: the bonus song an ad id names. */
	private void eventData(Request r) throws IOException {
		String last = r.seg(r.path.size() - 1);
		String[] song = last.startsWith("bonus") ? data.bonus.get(last.substring(5)) : null;
		if (song == null) {
			r.text(404, "No event data for " + last);
			return;
		}
		JsonObject item = new JsonObject();
		item.addProperty("EventId", last.hashCode() & 0x7fffffff);
		item.addProperty("TrackTitle", song[0]);
		item.addProperty("ArtistName", song[1]);
		item.addProperty("ImageUrlSmall", ListenApiData.image(r.base, "track-small", last, null));
		item.addProperty("ImageUrl", ListenApiData.image(r.base, "track", last, null));
		item.addProperty("eventStart", ListenApiData.TIME.format(r.now));
		r.json(item);
	}

	/** listen/{device}/{appId}/{stationCode|aod}/{hq|sq}/{wifi|cellular}/{userId|0}/{advertisingId|0}: the listen log. */
	private void listen(Request r) throws IOException {
		if (r.path.size() < 8) {
			r.text(400, "listen/{device}/{appId}/{station}/{quality}/{network}/{userId}/{advertisingId}");
			return;
		}
		int count = listens.merge(r.seg(3), 1, Integer::sum);
		JsonObject logged = new JsonObject();
		logged.addProperty("station", r.seg(3));
		logged.addProperty("quality", r.seg(4));
		logged.addProperty("network", r.seg(5));
		logged.addProperty("listens", count);
		r.json(logged);
	}

	/** shows?AppCode= | ?RegionCode=&latest=true | ?BrandCode= */
	private void shows(Request r) throws IOException {
		List<Station> selected = new ArrayList<>();
		for (Station station : data.stations) {
			if (r.param("AppCode") != null && !r.param("AppCode").equals(station.app)) continue;
			if (r.param("RegionCode") != null && !r.param("RegionCode").equalsIgnoreCase(station.region)) continue;
			if (r.param("BrandCode") != null && !r.param("BrandCode").equals(station.brand)) continue;
			selected.add(station);
		}
		JsonArray shows = new JsonArray();
		for (JsonObject show : data.showsJson(selected, "true".equals(r.param("latest")), r.base, r.now)) shows.add(show);
		r.json(shows);
	}

	/**
	 * audibles?RegionCode=&type=listenagain|boxset_episode|podcast_episode&{type}.{ShowId|BoxSetId|PodcastChannelId}=&ForceAppCode=&_p=
	 * Newest first, in pages, with Pagination-* headers. Without a show, only the stations of ForceAppCode count.
	 */
	private void audibles(Request r) throws IOException {
		String type = String.valueOf(r.param("type"));
		String region = r.param("RegionCode");
		String parent = r.param("listenagain.ShowId") != null ? r.param("listenagain.ShowId")
				: r.param("boxset_episode.BoxSetId") != null ? r.param("boxset_episode.BoxSetId") : r.param("podcast_episode.PodcastChannelId");
		String app = parent == null ? r.param("ForceAppCode") : null;
		List<Audible> found = new ArrayList<>();
		for (Station station : data.stations) {
			if (region != null && !region.equalsIgnoreCase(station.region)) continue;
			if (app != null && !app.equals(station.app)) continue;
			if (type.equals("listenagain")) {
				for (Show show : station.shows) {
					if (parent != null && !parent.equals(String.valueOf(show.id))) continue;
					for (Airing airing : data.pastAirings(station, show, r.now)) found.add(data.listenAgainAudible(airing, r.base));
				}
			}
			for (Podcast podcast : data.podcasts) {
				if (!type.equals("podcast_episode") || !podcast.station.equals(station.code)) continue;
				if (parent != null && !parent.equals(String.valueOf(podcast.id))) continue;
				for (Episode episode : podcast.episodes) found.add(data.podcastAudible(podcast, episode, r.base, r.now));
			}
			for (BoxSet boxSet : data.boxsets) {
				if (!type.equals("boxset_episode") || !boxSet.station.equals(station.code)) continue;
				if (parent != null && !parent.equals(String.valueOf(boxSet.id))) continue;
				for (Episode episode : boxSet.episodes) found.add(data.boxSetAudible(boxSet, episode, r.base, r.now));
			}
		}
		found.sort((a, b) -> b.published.compareTo(a.published));
		int page = Math.max(1, r.param("_p") == null ? 1 : Integer.parseInt(r.param("_p")));
		int from = Math.min(found.size(), (page - 1) * data.pageSize);
		int to = Math.min(found.size(), from + data.pageSize);
		JsonArray items = new JsonArray();
		for (Audible audible : found.subList(from, to)) items.add(audible.json);
		r.headers().set("Pagination-Count", String.valueOf(to - from));
		r.headers().set("Pagination-PerPage", String.valueOf(data.pageSize));
		r.headers().set("Pagination-Total", String.valueOf(found.size()));
		if (to < found.size()) r.headers().set("Pagination-Next", String.valueOf(page + 1));
		r.json(items);
	}

	/** playlist?ScheduleId=: the tracks played during a listen-again airing. */
	private void tracklist(Request r) throws IOException {
		JsonArray tracks = new JsonArray();
		String id = r.param("ScheduleId");
		Airing airing = id != null && id.matches("\\d{1,9}") ? data.airing(Integer.parseInt(id), r.now) : null;
		if (airing != null) {
			for (Play play : data.playsBetween(airing.station, airing.start, airing.end)) {
				tracks.add(data.tracklistItemJson(airing.station, play, r.base));
			}
		}
		r.json(tracks);
	}

	/** nearbyStations/{stationCode}?coordinates[lat]=&coordinates[lon]=: the codes of the station's splits that cover the place, nearest first. */
	private void nearbyStations(Request r) throws IOException {
		Station station = r.path.size() > 1 ? data.rootOf(r.seg(1)) : null;
		if (station == null || r.param("coordinates[lat]") == null || r.param("coordinates[lon]") == null) {
			r.text(404, "nearbyStations/{stationCode}?coordinates[lat]=&coordinates[lon]=");
			return;
		}
		double lat = Double.parseDouble(r.param("coordinates[lat]"));
		double lon = Double.parseDouble(r.param("coordinates[lon]"));
		List<Split> near = new ArrayList<>();
		for (Split split : station.splits) {
			if (km(lat, lon, split.lat, split.lon) <= split.radiusKm) near.add(split);
		}
		near.sort(Comparator.comparingDouble(split -> km(lat, lon, split.lat, split.lon)));
		JsonArray codes = new JsonArray();
		for (Split split : near) codes.add(split.code);
		r.json(codes);
	}

	/** instream/{device}/{appId}/{stationCode}[/{userId}]/{durationMs}/{insertionType}/oblenoContext={context}/{category}: an HTML page for the ad break. */
	private void instream(Request r) throws IOException {
		int n = r.path.size();
		Station station = n >= 8 ? data.rootOf(r.seg(3)) : null;
		String[] content = station == null ? null : data.instream.get(r.seg(n - 3));
		if (content == null || !r.path.get(n - 2).startsWith("oblenoContext=")) {
			r.text(404, "No in-stream content");
			return;
		}
		String context = URLDecoder.decode(r.path.get(n - 2).substring("oblenoContext=".length()), "UTF-8");
		long seconds = Math.round(Double.parseDouble(r.seg(n - 4)) / 1000);
		String body = "<h1>" + esc(station.name) + "</h1><h2>" + esc(content[0]) + "</h2><p>" + esc(content[1]) + "</p><p>"
				+ esc(r.seg(n - 3) + ", " + seconds + " s, " + r.seg(n - 1)) + "</p><p data-context=\"" + esc(context) + "\"></p>";
		r.html(200, station.name, station.color, body);
	}

	/** blocks/region/{regionCode} or blocks/brand/{brandCode}/{appId} */
	private void blocks(Request r) throws IOException {
		if (r.path.size() < 3 || !(r.seg(1).equals("region") || r.seg(1).equals("brand"))) {
			r.text(404, "blocks/region/{regionCode} or blocks/brand/{brandCode}/{appId}");
			return;
		}
		String appId = r.path.size() > 3 ? r.seg(3) : null;
		r.json(ListenApiData.data(data.blocksJson(r.seg(1) + ":" + r.seg(2), appId, r.base, r.now)));
	}

	// The app's bundled data, audio, images and pages

	/** startup/stationapps/{file}: the app's bundled global config, app config and languages, naming this server. */
	private void bundled(Request r) throws IOException {
		String file = r.seg(r.path.size() - 1);
		byte[] bytes = resource("raw/bauer_" + file);
		if (bytes == null) bytes = resource("raw/" + file);
		if (bytes == null) {
			r.text(404, "No bundled file " + file);
			return;
		}
		String text = new String(bytes, StandardCharsets.UTF_8).replace(BUNDLED_BASE, r.base);
		r.send(200, file.endsWith(".json") ? "application/json; charset=utf-8" : "application/xml; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** audiopreview/{appId}: the spoken "sign in to keep listening" prompt, as cast devices play it. */
	private void audioPreview(Request r) throws IOException {
		byte[] audio = r.path.size() > 1 && app(r.seg(1)) != null ? resource("raw/login.ogg") : null;
		if (audio == null) r.text(404, "No audio preview");
		else r.send(200, "audio/ogg", audio);
	}

	/**
	 * stream/{stationCode}/{hq|lq}: a short tone for the station, in place of its live stream, which it names as a
	 * radio server does. Asked with Icy-MetaData: 1, the tone goes on without end, in real time, with ICY metadata
	 * after every icy-metaint bytes (an empty block while it stays the same): the preroll first, then the track
	 * playing with its now-playing event as StreamUrl, and a midroll as each round of the station's tracks begins.
	 */
	private void stream(Request r) throws IOException {
		Station station = r.path.size() > 2 ? data.rootOf(r.seg(1)) : null;
		if (station == null || !station.isRadio()) {
			r.text(404, "No stream");
			return;
		}
		r.headers().set("icy-name", station.name);
		int rate = r.seg(2).equals("hq") ? 16000 : 8000;
		if (!"1".equals(r.header("Icy-MetaData"))) {
			r.send(200, "audio/wav", wav(20, rate, 220 + 40 * station.id));
			return;
		}
		byte[] second = wav(1, rate, 220 + 40 * station.id);
		ByteBuffer.wrap(second).order(ByteOrder.LITTLE_ENDIAN).putInt(4, -1).putInt(40, -1);
		int metaInt = rate / 2;
		r.headers().set("Content-Type", "audio/wav");
		r.headers().set("icy-metaint", String.valueOf(metaInt));
		r.exchange.sendResponseHeaders(200, 0);
		OutputStream out = r.exchange.getResponseBody();
		byte[] audio = new byte[metaInt];
		String last = null;
		try {
			for (long sent = 0; ; sent += metaInt) {
				for (int i = 0; i < metaInt; i++) audio[i] = second[sent + i < 44 ? (int) sent + i : 44 + (int) ((sent + i - 44) % rate)];
				out.write(audio);
				String metadata = icyMetadata(station, r, LocalDateTime.now().withNano(0));
				byte[] block = metadata.equals(last) ? new byte[0] : metadata.getBytes(StandardCharsets.UTF_8);
				out.write((block.length + 15) / 16);
				out.write(Arrays.copyOf(block, (block.length + 15) / 16 * 16));
				out.flush();
				last = metadata;
				Thread.sleep(metaInt * 1000L / rate);
			}
		} catch (IOException | InterruptedException e) {
			// the listener left, or the server stops
		}
	}

	/**
	 * The stream's ICY metadata at this time: an ad break that the data holds, or the track playing. A round that
	 * begins within a midroll's length of the listener joining brings no midroll, as the listener has just had the preroll.
	 */
	private String icyMetadata(Station station, Request r, LocalDateTime now) {
		Play play = data.playAt(station, now);
		int midroll = Integer.parseInt(data.instream.get("midroll")[2]);
		String type = now.isBefore(r.now.plusSeconds(Integer.parseInt(data.instream.get("preroll")[2]))) ? "preroll"
				: play != null && play.index == 0 && !play.start.isBefore(r.now.plusSeconds(midroll)) && now.isBefore(play.start.plusSeconds(midroll)) ? "midroll" : null;
		if (type != null) {
			String[] content = data.instream.get(type);
			return "StreamTitle='" + content[0] + "';StreamUrl='';durationMilliseconds='" + Integer.parseInt(content[2]) * 1000
					+ "';insertionType='" + type + "';oblenoContext='" + station.code + "-" + type + "';";
		}
		if (play == null) return "StreamTitle='" + station.name + "';StreamUrl='';";
		return "StreamTitle='" + play.track[1] + " - " + play.track[0] + "';StreamUrl='" + r.base + "nowplaying/" + r.seg(1) + "/" + play.eventId + "';";
	}

	/** media/{listenagain|podcast|boxset}/{id}.wav: a short tone for the episode, in place of its recording, whose length it announces. */
	private void media(Request r) throws IOException {
		String id = r.path.size() > 2 ? r.seg(2).replace(".wav", "") : "";
		int seconds = id.matches("\\d{1,9}") ? data.mediaSeconds(r.seg(1), Integer.parseInt(id), r.now) : -1;
		if (seconds < 0) r.text(404, "No media");
		else {
			r.headers().set("X-Content-Duration", String.valueOf(seconds));
			r.send(200, "audio/wav", wav(Math.min(seconds, 20), 8000, 300 + Integer.parseInt(id) % 500));
		}
	}

	/** img/{kind}/{key}.png?c={RRGGBB}: a plain square of that colour. */
	private void image(Request r) throws IOException {
		int rgb = 0x888888;
		try {
			rgb = Integer.parseInt(r.param("c"), 16);
		} catch (Exception e) {
		}
		r.send(200, "image/png", png(rgb));
	}

	/** page/{name}: a plain web page; page/playlist-{stationCode} lists the station's latest tracks. */
	private void page(Request r) throws IOException {
		String name = r.path.size() > 1 ? r.seg(1) : "home";
		Station station = name.startsWith("playlist-") ? data.rootOf(name.substring(9)) : null;
		if (station != null && !station.tracks.isEmpty()) {
			StringBuilder list = new StringBuilder("<h1>" + esc(station.name) + ": recently played</h1><ol>");
			List<Play> plays = data.playsBetween(station, r.now.minusHours(1), r.now);
			for (int i = plays.size() - 1; i >= 0; i--) {
				Play play = plays.get(i);
				list.append("<li>").append(esc(play.start.toLocalTime() + " " + play.track[0] + " - " + play.track[1])).append("</li>");
			}
			r.html(200, station.name, station.color, list.append("</ol>").toString());
			return;
		}
		String title = name.replace('-', ' ');
		r.html(200, title, "#ffffff", "<h1>" + esc(title) + "</h1><p>A page of the Listen API stand-in.</p>");
	}

	/** weblogin: the hidden login page; it tells whether the Authorization header signs someone in. */
	private void webLogin(Request r) throws IOException {
		String token = r.header("Authorization");
		Accounts.User user = token == null ? null : accounts.holder(token);
		r.html(200, "Sign in", "#ffffff", "<p>" + esc(user == null ? "Not signed in." : "Signed in as " + user.fullname + ".") + "</p>");
	}

	private byte[] resource(String name) throws IOException {
		try (InputStream in = ListenApiServer.class.getResourceAsStream(name)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	// Helpers

	/** The distance in km between two places (haversine). */
	static double km(double lat1, double lon1, double lat2, double lon2) {
		double dLat = Math.toRadians(lat2 - lat1);
		double dLon = Math.toRadians(lon2 - lon1);
		double a = Math.pow(Math.sin(dLat / 2), 2) + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.pow(Math.sin(dLon / 2), 2);
		return 6371 * 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	}

	/** "lat,lon" as sent by the app; null for "0,0" or anything else unknown. */
	private static double[] location(String text) {
		try {
			String[] parts = text.split(",");
			double[] location = {Double.parseDouble(parts[0]), Double.parseDouble(parts[1])};
			return location[0] == 0 && location[1] == 0 ? null : location;
		} catch (Exception e) {
			return null;
		}
	}

	static String esc(String text) {
		return text == null ? "" : text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private static String el(String name, String value) {
		return "\t<" + name + ">" + esc(value) + "</" + name + ">\n";
	}

	/** An element holding these lines, one level in. */
	private static String block(String name, CharSequence lines) {
		return "\t<" + name + ">\n" + lines.toString().replaceAll("(?m)^", "\t") + "\t</" + name + ">\n";
	}

	private static String element(String name, Map<String, String> attributes) {
		StringBuilder xml = new StringBuilder("\t<").append(name);
		for (Map.Entry<String, String> attribute : attributes.entrySet()) {
			xml.append(' ').append(attribute.getKey()).append("=\"").append(esc(attribute.getValue())).append('"');
		}
		return xml.append("/>\n").toString();
	}

	private static String error(String message) {
		return "<error message=\"" + esc(message) + "\"/>\n";
	}

	/** Mono 8-bit PCM WAV of a sine tone. */
	static byte[] wav(int seconds, int rate, double frequency) {
		int samples = seconds * rate;
		ByteBuffer wav = ByteBuffer.allocate(44 + samples).order(ByteOrder.LITTLE_ENDIAN);
		wav.put(ascii("RIFF")).putInt(36 + samples).put(ascii("WAVEfmt ")).putInt(16).putShort((short) 1).putShort((short) 1);
		wav.putInt(rate).putInt(rate).putShort((short) 1).putShort((short) 8).put(ascii("data")).putInt(samples);
		for (int i = 0; i < samples; i++) wav.put((byte) (128 + 60 * Math.sin(2 * Math.PI * frequency * i / rate)));
		return wav.array();
	}

	/** A 64 x 64 PNG of one colour. */
	static byte[] png(int rgb) throws IOException {
		int size = 64;
		ByteArrayOutputStream pixels = new ByteArrayOutputStream();
		for (int y = 0; y < size; y++) {
			pixels.write(0);
			for (int x = 0; x < size; x++) {
				pixels.write(rgb >> 16 & 0xff);
				pixels.write(rgb >> 8 & 0xff);
				pixels.write(rgb & 0xff);
			}
		}
		ByteArrayOutputStream deflated = new ByteArrayOutputStream();
		try (DeflaterOutputStream out = new DeflaterOutputStream(deflated)) {
			out.write(pixels.toByteArray());
		}
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1a, '\n'});
		chunk(png, "IHDR", ByteBuffer.allocate(13).putInt(size).putInt(size).put(new byte[] {8, 2, 0, 0, 0}).array());
		chunk(png, "IDAT", deflated.toByteArray());
		chunk(png, "IEND", new byte[0]);
		return png.toByteArray();
	}

	private static void chunk(ByteArrayOutputStream png, String type, byte[] body) throws IOException {
		CRC32 crc = new CRC32();
		crc.update(ascii(type));
		crc.update(body);
		png.write(ByteBuffer.allocate(4).putInt(body.length).array());
		png.write(ascii(type));
		png.write(body);
		png.write(ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
	}

	private static byte[] ascii(String text) {
		return text.getBytes(StandardCharsets.US_ASCII);
	}

	/** One request: its raw path segments, query and form parameters, and the base URL it came in on. */
	private static final class Request {
		final HttpExchange exchange;
		final List<String> path = new ArrayList<>();
		final Map<String, List<String>> query;
		final String base;
		final LocalDateTime now = LocalDateTime.now().withNano(0);

		Request(HttpExchange exchange) {
			this.exchange = exchange;
			for (String segment : exchange.getRequestURI().getRawPath().split("/")) {
				if (!segment.isEmpty()) path.add(segment);
			}
			query = parameters(exchange.getRequestURI().getRawQuery());
			String host = exchange.getRequestHeaders().getFirst("Host");
			base = "http://" + (host != null ? host : "localhost:" + exchange.getLocalAddress().getPort()) + "/";
		}

		/** A path segment, percent-decoded ("+" stays "+"). */
		String seg(int i) {
			try {
				return URLDecoder.decode(path.get(i).replace("+", "%2B"), "UTF-8");
			} catch (Exception e) {
				return path.get(i);
			}
		}

		String param(String name) {
			List<String> values = query.get(name);
			return values == null ? null : values.get(0);
		}

		List<String> params(String name) {
			return query.getOrDefault(name, new ArrayList<>());
		}

		String header(String name) {
			return exchange.getRequestHeaders().getFirst(name);
		}

		Headers headers() {
			return exchange.getResponseHeaders();
		}

		Map<String, String> form() throws IOException {
			Map<String, String> form = new HashMap<>();
			for (Map.Entry<String, List<String>> field : parameters(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)).entrySet()) {
				form.put(field.getKey(), field.getValue().get(0));
			}
			return form;
		}

		static Map<String, List<String>> parameters(String encoded) {
			Map<String, List<String>> parameters = new LinkedHashMap<>();
			if (encoded == null || encoded.isEmpty()) return parameters;
			for (String pair : encoded.split("&")) {
				int equals = pair.indexOf('=');
				try {
					String name = URLDecoder.decode(equals < 0 ? pair : pair.substring(0, equals), "UTF-8");
					String value = equals < 0 ? "" : URLDecoder.decode(pair.substring(equals + 1), "UTF-8");
					parameters.computeIfAbsent(name, key -> new ArrayList<>()).add(value);
				} catch (Exception e) {
					// a malformed pair is left out
				}
			}
			return parameters;
		}

		void send(int status, String type, byte[] body) throws IOException {
			headers().set("Content-Type", type);
			exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
			if (body.length > 0) exchange.getResponseBody().write(body);
		}

		void text(int status, String text) throws IOException {
			send(status, "text/plain; charset=utf-8", text.getBytes(StandardCharsets.UTF_8));
		}

		void xml(String xml) throws IOException {
			send(200, "application/xml; charset=utf-8", (xml.startsWith("<?xml") ? xml : "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + xml).getBytes(StandardCharsets.UTF_8));
		}

		void json(JsonElement json) throws IOException {
			send(200, "application/json; charset=utf-8", json.toString().getBytes(StandardCharsets.UTF_8));
		}

		void html(int status, String title, String background, String body) throws IOException {
			String page = "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>" + esc(title)
					+ "</title></head><body style=\"background:" + esc(background) + ";font-family:sans-serif\">" + body + "</body></html>\n";
			send(status, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
		}
	}

	/** The sign-in stand-in: accounts by email and id, and the tokens handed out to them. */
	static final class Accounts {

		static final class User {
			int id;
			String email, password, fullname, gender, age;
			boolean advertisingId, analytics, dataSharing;
		}

		private final Map<String, User> byEmail = new HashMap<>();
		private final Map<Integer, User> byId = new HashMap<>();
		/** Token to user id and expiry (epoch seconds). */
		private final Map<String, long[]> tokens = new HashMap<>();
		private final SecureRandom random = new SecureRandom();
		private int nextId = 1001;

		/** A new account, or null when the email is taken. */
		synchronized User register(String email, String password, String fullname, String gender, String age) {
			if (find(email) != null) return null;
			User user = new User();
			user.id = nextId++;
			user.email = email.trim();
			user.password = password;
			user.fullname = fullname;
			user.gender = gender;
			user.age = age;
			byEmail.put(user.email.toLowerCase(), user);
			byId.put(user.id, user);
			return user;
		}

		synchronized User find(String email) {
			return email == null ? null : byEmail.get(email.trim().toLowerCase());
		}

		synchronized User get(String id) {
			return id != null && id.matches("\\d{1,9}") ? byId.get(Integer.parseInt(id)) : null;
		}

		synchronized String issue(User user, long expiry) {
			byte[] bytes = new byte[16];
			random.nextBytes(bytes);
			StringBuilder token = new StringBuilder();
			for (byte b : bytes) token.append(String.format("%02x", b));
			tokens.put(token.toString(), new long[] {user.id, expiry});
			return token.toString();
		}

		/** The user an unexpired token belongs to, or null. */
		synchronized User holder(String token) {
			long[] held = tokens.get(token);
			return held != null && held[1] > System.currentTimeMillis() / 1000 ? byId.get((int) held[0]) : null;
		}

		synchronized void revoke(User user) {
			tokens.values().removeIf(held -> held[0] == user.id);
		}
	}
}
