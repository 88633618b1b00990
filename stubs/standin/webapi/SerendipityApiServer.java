/*
 * Stand-in for the Serendipity web API (the routes of WebAPIService under /mobile/api/v1.0/), which
 * can't be had here: a small HTTP server on this machine (JDK HttpServer + Gson). It registers
 * frameworks, issues and checks tokens, answers config and geo points from the data beside this file
 * (config.json, pois.json), keeps what it is sent per framework id, and answers export and delete from
 * what it keeps. Started in-process by tests (start(0), url(), stop()) or from the command line (main).
 */
package standin.webapi;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class SerendipityApiServer {

    /** Every route of WebAPIService lies under this path. */
    public static final String PREFIX = "/mobile/api/v1.0/";

    /** Seconds an issued token lives (sent as time_to_expiry). */
    public static final long TOKEN_SECONDS = 3600;

    /**
     * The tile id format, "zoom_x_y" (slippy-map tile x and y at that zoom), e.g. "10_511_340".
     * NativeHelper.getGeoTileID(x, y, zoom) builds the same.
     */
    public static final Pattern TILE_ID = Pattern.compile("(\\d{1,2})_(\\d{1,8})_(\\d{1,8})");

    /** The {type}/{name} routes the SDK posts to through post2ServiceLayer. */
    public static final Set<String> UPLOAD_ROUTES = new HashSet<>(Arrays.asList(
            "core/slate", "core/combined_media_request", "core/consumption", "core/activity_schedule",
            "core/connectivity_schedule", "core/bimble", "debug/schedule", "debug/device_schedule"));


    /** What the server keeps for one registered framework. */
    private static final class Framework {
        final String id;
        final String clientId;
        final String password;
        String token;
        long tokenExpiry;
        /** Bodies received, per route ("fwm/analytics", "core/slate", ...), in arrival order. */
        final Map<String, List<JsonObject>> uploads = new LinkedHashMap<>();

        Framework(String id, String clientId, String password) {
            this.id = id;
            this.clientId = clientId;
            this.password = password;
        }
    }

    /** A refused request: its HTTP status and reason. */
    private static final class Refusal extends Exception {
        final int status;

        Refusal(int status, String reason) {
            super(reason);
            this.status = status;
        }
    }

    private final Gson gson = new Gson();
    private final SecureRandom random = new SecureRandom();
    private final Map<String, Framework> frameworks = new LinkedHashMap<>();
    private final List<String> requests = new ArrayList<>();
    private final JsonObject config;
    private final JsonArray pois;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private SerendipityApiServer(int port) throws IOException {
        config = read("config.json").getAsJsonObject();
        pois = read("pois.json").getAsJsonArray();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    /** Starts a server on the loopback interface; port 0 takes a free port. */
    public static SerendipityApiServer start(int port) throws IOException {
        return new SerendipityApiServer(port);
    }

    /** The base URL to give the SDK (setting serendipity.webapi.url), e.g. http://127.0.0.1:8091 */
    public String url() {
        return "http://" + server.getAddress().getAddress().getHostAddress() + ":" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** Every request received, as "METHOD /path status", in order. */
    public synchronized List<String> requests() {
        return new ArrayList<>(requests);
    }

    /** The ids of the frameworks registered and not deleted. */
    public synchronized Set<String> frameworkIds() {
        return new LinkedHashSet<>(frameworks.keySet());
    }

    /** The bodies kept for a framework on a route, e.g. uploads(id, "core/slate") or "fwm/analytics". */
    public synchronized List<JsonObject> uploads(String frameworkId, String route) {
        final Framework framework = frameworks.get(frameworkId);
        final List<JsonObject> kept = framework == null ? null : framework.uploads.get(route);
        return kept == null ? new ArrayList<>() : new ArrayList<>(kept);
    }

    /** Command line: the port comes from the system property serendipity.webapi.port (default 8091). */
    public static void main(String[] args) throws Exception {
        final SerendipityApiServer server = start(Integer.getInteger("serendipity.webapi.port", 8091));
        System.out.println("Serendipity web API stand-in at " + server.url()
                + " (run the SDK with -Dserendipity.webapi.url=" + server.url() + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange exchange) throws IOException {
        final String method = exchange.getRequestMethod();
        final String path = exchange.getRequestURI().getRawPath();
        int status = 200;
        JsonElement answer;
        try {
            final String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
            synchronized (this) {
                answer = route(exchange, method, path, body);
            }
        } catch (Refusal refusal) {
            status = refusal.status;
            answer = new JsonObject();
            answer.getAsJsonObject().addProperty("error", refusal.getMessage());
        } catch (RuntimeException e) {
            status = 500;
            answer = new JsonObject();
            answer.getAsJsonObject().addProperty("error", String.valueOf(e));
        }
        synchronized (this) {
            requests.add(method + " " + path + " " + status);
        }
        final byte[] bytes = gson.toJson(answer).getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JsonElement route(HttpExchange exchange, String method, String path, String body) throws Refusal {
        // getIP: "." resolves to the base URL's own directory.
        if (path.equals("/") && method.equals("GET")) {
            return new JsonPrimitive(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        final String[] parts = path.startsWith(PREFIX) ? path.substring(PREFIX.length()).split("/", -1) : new String[0];
        if (parts.length != 2) {
            throw new Refusal(404, "no such route: " + path);
        }
        // Retrofit encodes a "/" inside {type} or {name}, so each segment is decoded on its own.
        final String route = decode(parts[0]) + "/" + decode(parts[1]);
        final Map<String, List<String>> query = query(exchange.getRequestURI().getRawQuery());
        final String token = exchange.getRequestHeaders().getFirst("Authentication-Token");
        switch (method + " " + route) {
            case "POST fwm/register":
                return register(json(body));
            case "POST fwm/get_auth_token":
                return authenticate(json(body));
            case "POST fwm/config": {
                final JsonObject request = json(body);
                authorise(token, text(request, "client_id"), text(request, "framework_id"));
                return config.deepCopy();
            }
            case "GET fwm/framework_data":
                return export(authorise(token, first(query, "client_id"), first(query, "framework_id")));
            case "DELETE fwm/framework_data":
                return delete(authorise(token, first(query, "client_id"), first(query, "framework_id")));
            case "GET fwm/get_geo_points":
                authorise(token, first(query, "client_id"), first(query, "framework_id"));
                return geoPoints(query.get("tile_id"));
            default:
                if (method.equals("POST") && (route.equals("fwm/analytics") || UPLOAD_ROUTES.contains(route))) {
                    final JsonObject request = json(body);
                    return keep(authorise(token, text(request, "client_id"), text(request, "framework_id")), route, request);
                }
                throw new Refusal(route.startsWith("fwm/") || UPLOAD_ROUTES.contains(route) ? 405 : 404,
                        "no " + method + " on " + route);
        }
    }

    /** Issues a framework id and a password for a client. */
    private JsonElement register(JsonObject request) throws Refusal {
        final String clientId = text(request, "client_id");
        if (blank(clientId) || blank(text(request, "secret"))) {
            throw new Refusal(400, "client_id and secret are required");
        }
        final String frameworkId = UUID.randomUUID().toString();
        final Framework framework = new Framework(frameworkId, clientId, randomHex(16));
        frameworks.put(frameworkId, framework);
        final JsonObject answer = new JsonObject();
        answer.addProperty("framework_id", frameworkId);
        answer.addProperty("password", framework.password);
        return answer;
    }

    /** Checks the credentials issued at registration and issues a new token (the old one stops working). */
    private JsonElement authenticate(JsonObject request) throws Refusal {
        final Framework framework = framework(text(request, "framework_id"));
        if (!framework.clientId.equals(text(request, "client_id")) || !framework.password.equals(text(request, "password"))) {
            throw new Refusal(401, "wrong credentials");
        }
        framework.token = randomHex(24);
        framework.tokenExpiry = System.currentTimeMillis() + TOKEN_SECONDS * 1000;
        final JsonObject answer = new JsonObject();
        answer.addProperty("authentication_token", framework.token);
        answer.addProperty("time_to_expiry", TOKEN_SECONDS);
        return answer;
    }

    /** The framework named in a request, whose current token must be the one sent. */
    private Framework authorise(String token, String clientId, String frameworkId) throws Refusal {
        final Framework framework = framework(frameworkId);
        if (clientId != null && !clientId.equals(framework.clientId)) {
            throw new Refusal(401, "client_id does not match the framework");
        }
        if (token == null || !token.equals(framework.token) || System.currentTimeMillis() >= framework.tokenExpiry) {
            throw new Refusal(401, "missing, wrong or expired token");
        }
        return framework;
    }

    private Framework framework(String frameworkId) throws Refusal {
        if (blank(frameworkId)) {
            throw new Refusal(400, "framework_id is required");
        }
        final Framework framework = frameworks.get(frameworkId);
        if (framework == null) {
            throw new Refusal(404, "unknown framework " + frameworkId);
        }
        return framework;
    }

    /** Keeps an upload; it must carry at least one list. Answers how many records it held. */
    private JsonElement keep(Framework framework, String route, JsonObject request) throws Refusal {
        int records = 0;
        boolean lists = false;
        for (Map.Entry<String, JsonElement> member : request.entrySet()) {
            if (member.getValue().isJsonArray()) {
                lists = true;
                records += member.getValue().getAsJsonArray().size();
            }
        }
        if (!lists) {
            throw new Refusal(400, "no records in the upload");
        }
        framework.uploads.computeIfAbsent(route, r -> new ArrayList<>()).add(request);
        final JsonObject answer = new JsonObject();
        answer.addProperty("received", records);
        return answer;
    }

    /** The export id is a digest of the framework id and everything kept for it. */
    private JsonElement export(Framework framework) {
        final MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        int uploads = 0;
        digest.update(framework.id.getBytes(StandardCharsets.UTF_8));
        for (Map.Entry<String, List<JsonObject>> route : framework.uploads.entrySet()) {
            for (JsonObject upload : route.getValue()) {
                digest.update((route.getKey() + gson.toJson(upload)).getBytes(StandardCharsets.UTF_8));
                uploads++;
            }
        }
        final StringBuilder id = new StringBuilder("export-");
        for (byte b : Arrays.copyOf(digest.digest(), 10)) {
            id.append(String.format("%02x", b));
        }
        final JsonObject answer = new JsonObject();
        answer.addProperty("export_id", id.toString());
        answer.addProperty("uploads", uploads);
        return answer;
    }

    /** Deletes the framework and everything kept for it. */
    private JsonElement delete(Framework framework) {
        int uploads = 0;
        for (List<JsonObject> kept : framework.uploads.values()) {
            uploads += kept.size();
        }
        frameworks.remove(framework.id);
        final JsonObject answer = new JsonObject();
        answer.addProperty("deleted_uploads", uploads);
        return answer;
    }

    /**
     * The POIs that lie in the tiles asked for. The SDK joins several ids into one value with
     * "&tile_id=", so each value is split on that too.
     */
    private JsonElement geoPoints(List<String> values) throws Refusal {
        final Set<String> tileIds = new LinkedHashSet<>();
        for (String value : values == null ? new ArrayList<String>() : values) {
            tileIds.addAll(Arrays.asList(value.split("&tile_id=")));
        }
        if (tileIds.isEmpty()) {
            throw new Refusal(400, "tile_id is required");
        }
        final JsonArray found = new JsonArray();
        final Set<String> seen = new HashSet<>();
        for (String tileId : tileIds) {
            final Matcher m = TILE_ID.matcher(tileId);
            final int zoom = m.matches() ? Integer.parseInt(m.group(1)) : -1;
            if (zoom < 0 || zoom > 24 || Long.parseLong(m.group(2)) >= 1L << zoom || Long.parseLong(m.group(3)) >= 1L << zoom) {
                throw new Refusal(400, "bad tile_id " + tileId + " (zoom_x_y)");
            }
            for (JsonElement element : pois) {
                final JsonObject poi = element.getAsJsonObject();
                final double lat = poi.get("lat").getAsDouble();
                final double lng = poi.get("lng").getAsDouble();
                final int n = 1 << zoom;
                final int x = Math.min(n - 1, (int) Math.floor((lng + 180) / 360 * n));
                final double latRad = Math.toRadians(lat);
                final int y = Math.min(n - 1, (int) Math.floor((1 - Math.log(Math.tan(latRad) + 1 / Math.cos(latRad)) / Math.PI) / 2 * n));
                if (x == Integer.parseInt(m.group(2)) && y == Integer.parseInt(m.group(3)) && seen.add(poi.get("poi_id").getAsString())) {
                    final JsonObject answer = new JsonObject();
                    answer.add("poi_id", poi.get("poi_id"));
                    answer.add("name", poi.get("name"));
                    answer.add("type", poi.get("type"));
                    answer.add("mode", poi.get("mode"));
                    answer.add("geohash", poi.get("geohash"));
                    found.add(answer);
                }
            }
        }
        final JsonObject answer = new JsonObject();
        answer.add("pois", found);
        return answer;
    }

    private JsonObject json(String body) throws Refusal {
        try {
            final JsonElement element = JsonParser.parseString(body);
            if (element.isJsonObject()) {
                return element.getAsJsonObject();
            }
        } catch (RuntimeException e) {
            // falls through to the refusal
        }
        throw new Refusal(400, "body is not a JSON object");
    }

    private static String text(JsonObject object, String key) {
        final JsonElement value = object.get(key);
        return value == null || value.isJsonNull() ? null : value.getAsString();
    }

    private static String first(Map<String, List<String>> query, String key) {
        final List<String> values = query.get(key);
        return values == null ? null : values.get(0);
    }

    private static Map<String, List<String>> query(String raw) {
        final Map<String, List<String>> query = new LinkedHashMap<>();
        if (raw != null) {
            for (String pair : raw.split("&")) {
                final int eq = pair.indexOf('=');
                final String key = decode(eq < 0 ? pair : pair.substring(0, eq));
                query.computeIfAbsent(key, k -> new ArrayList<>()).add(eq < 0 ? "" : decode(pair.substring(eq + 1)));
            }
        }
        return query;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private String randomHex(int bytes) {
        final byte[] b = new byte[bytes];
        random.nextBytes(b);
        final StringBuilder hex = new StringBuilder();
        for (byte x : b) {
            hex.append(String.format("%02x", x));
        }
        return hex.toString();
    }

    private static JsonElement read(String name) throws IOException {
        try (InputStream in = SerendipityApiServer.class.getResourceAsStream(name)) {
            if (in == null) {
                throw new IOException("missing stand-in data " + name);
            }
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
    }
}
