/*
 * STAND-IN, NOT PART OF THE APP: replaces the Jallerio cloud API (and the time-zone list download)
 * for local runs and tests. An HTTPS server (JDK com.sun.net.httpserver) that answers exactly the
 * requests JallerioClient makes (table: stubs/API.md). Its data comes only
 * from a JSON seed given at start, from what the app sends, and from samples posted to
 * POST /ingest/<sensorId> (standing in for the sensor device). Everything is kept in memory.
 *
 * Start (as root, port 443; example seed stubs/api-stub-seed.json):
 *   java -cp <classes+deps> com.jallerio.neuriohome.stub.JallerioApiStub <seed.json> [port]
 * Tests (same JVM): JallerioApiStub stub = JallerioApiStub.start(seedFileOrJson, 443);
 *   stub.ingest(sensorId, samplesJson); stub.snapshot(); stub.stop();
 * The app then runs with Configs.apiDomain = "localhost" and the JVM properties
 *   -Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/cert/api-stub-truststore.p12
 * (the server certificate, stubs/cert/api-stub-keystore.p12, names localhost and the time-zone list host).
 *
 * Seed (model JSON of neuriowrapper/model, plus the linking keys marked *):
 * { "tokenLifetimeSeconds": 3600,
 *   "users": [ {"id","email","name","status", "*password", "*locationIds": [..], "releaseFeatures": [..],
 *               "*roles": [UserRole..], "*commissionedSensors": [CommissionedSensor..]} ],
 *   "locations": [Location.. (with sensors/channels; optional "*installCode" links it to a new user)],
 *   "locationFeatures": [LocationFeature..], "cobrands": [Cobrand + "*sensorId"],
 *   "appliances": [Appliance..], "applianceSpecs": [ApplianceConfigItem..],
 *   "events": [ApplianceEvent + "*sensorId"], "referrals": [Referral..], "surveys": [Surveys..],
 *   "samples": {"<sensorId>": [InstantMeasurement..]} }
 */
package com.jallerio.neuriohome.stub;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.jallerio.neuriohome.neuriowrapper.JallerioClient;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeFormatterBuilder;
import java.time.temporal.ChronoField;
import java.time.temporal.ChronoUnit;
import java.time.temporal.TemporalAccessor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class JallerioApiStub {

    /** Keystore with the server certificate; -Djallerio.stub.keystore overrides the path. */
    public static final String KEYSTORE = System.getProperty("jallerio.stub.keystore",
            "stubs/cert/api-stub-keystore.p12");
    public static final String KEYSTORE_PASSWORD = "changeit";
    /** Path of the fixed time-zone list URL that TimeZoneActivity downloads. */
    public static final String TIMEZONE_LIST_PATH = "/jallerio/timezones_list";
    /** "Recent" samples are those of the last 5 minutes. */
    static final long RECENT_MS = 5 * 60 * 1000;
    static final long KEEPALIVE_MS = 5000;

    private static final Gson gson = new Gson();
    private static final DateTimeFormatter DATE_OUT =
            DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter DATE_IN = new DateTimeFormatterBuilder()
            .append(DateTimeFormatter.ISO_LOCAL_DATE_TIME)
            .optionalStart().appendOffset("+HH:MM", "Z").optionalEnd()
            .optionalStart().appendOffset("+HHMM", "Z").optionalEnd()
            .toFormatter();

    private HttpsServer server;
    private ExecutorService executor;
    private volatile boolean stopped = false;

    // Store (guarded by this)
    private long tokenLifetimeSeconds = 3600;
    private final Map<String, String> clients = new HashMap<String, String>();
    private final Map<String, Object[]> tokens = new HashMap<String, Object[]>(); // token -> {userId, expiry}
    private final List<JsonObject> users = new ArrayList<JsonObject>();
    private final Map<String, JsonObject> locations = new LinkedHashMap<String, JsonObject>();
    private final Map<String, JsonObject> appliances = new LinkedHashMap<String, JsonObject>();
    private final List<JsonObject> features = new ArrayList<JsonObject>();
    private final List<JsonObject> cobrands = new ArrayList<JsonObject>();
    private final List<JsonObject> events = new ArrayList<JsonObject>();
    private final List<JsonObject> referrals = new ArrayList<JsonObject>();
    private final List<JsonObject> surveys = new ArrayList<JsonObject>();
    private final List<JsonObject> feedback = new ArrayList<JsonObject>();
    private final List<String> passwordRestores = new ArrayList<String>();
    private JsonArray specs = new JsonArray();
    private final Map<String, List<JsonObject>> samples = new HashMap<String, List<JsonObject>>();
    private final Map<String, List<OutputStream>> streams = new HashMap<String, List<OutputStream>>();
    private long nextId = 1;

    /* ------------------------------------------------------------------------------------------
     * Java API
     * ------------------------------------------------------------------------------------------ */

    /**
     * @param seed path of a JSON seed file, or the seed JSON itself (text starting with "{")
     */
    public static JallerioApiStub start(String seed, int port) throws IOException {
        String json = seed.trim().startsWith("{") ? seed
                : new String(Files.readAllBytes(new File(seed).toPath()), StandardCharsets.UTF_8);
        JallerioApiStub stub = new JallerioApiStub();
        stub.load(JsonParser.parseString(json).getAsJsonObject());
        stub.listen(port);
        return stub;
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 1) {
            System.err.println("usage: JallerioApiStub <seed.json> [port, default 443]");
            System.exit(2);
        }
        int port = args.length > 1 ? Integer.parseInt(args[1]) : 443;
        start(args[0], port);
        System.out.println("API stand-in listening on https://localhost:" + port);
    }

    public void stop() {
        stopped = true;
        synchronized (streams) {
            for (List<OutputStream> list : streams.values())
                for (OutputStream os : list) closeQuietly(os);
            streams.clear();
        }
        server.stop(0);
        executor.shutdownNow();
    }

    /**
     * Stores samples of a sensor and sends them to its open streams, as POST /ingest/<sensorId> does.
     * @param samplesJson one InstantMeasurement object or an array of them (no timestamp = now)
     */
    public void ingest(String sensorId, String samplesJson) {
        JsonElement parsed = JsonParser.parseString(samplesJson);
        JsonArray list = parsed.isJsonArray() ? parsed.getAsJsonArray() : new JsonArray();
        if (parsed.isJsonObject()) list.add(parsed);
        for (JsonElement element : list) {
            JsonObject sample = element.getAsJsonObject().deepCopy();
            sample.addProperty("timestamp", fmt(sample.has("timestamp") ? time(sample.get("timestamp")) : now()));
            synchronized (this) {
                addSample(sensorId, sample);
            }
            JsonObject data = new JsonObject();
            data.add("resource", sample);
            JsonObject sse = new JsonObject();
            sse.add("data", data);
            send(sensorId, "data: " + sse + "\n\n");
        }
    }

    /** The whole store as JSON, for tests to inspect. */
    public synchronized String snapshot() {
        JsonObject o = new JsonObject();
        o.add("users", gson.toJsonTree(users));
        o.add("locations", gson.toJsonTree(new ArrayList<JsonObject>(locations.values())));
        o.add("appliances", gson.toJsonTree(new ArrayList<JsonObject>(appliances.values())));
        o.add("locationFeatures", gson.toJsonTree(features));
        o.add("events", gson.toJsonTree(events));
        o.add("referrals", gson.toJsonTree(referrals));
        o.add("feedback", gson.toJsonTree(feedback));
        o.add("passwordRestores", gson.toJsonTree(passwordRestores));
        o.add("samples", gson.toJsonTree(samples));
        return o.toString();
    }

    /* ------------------------------------------------------------------------------------------
     * Set-up
     * ------------------------------------------------------------------------------------------ */

    private void load(JsonObject seed) {
        clients.put(JallerioClient.CLIENT_ID, JallerioClient.CLIENT_SECRET);
        if (seed.has("tokenLifetimeSeconds")) tokenLifetimeSeconds = seed.get("tokenLifetimeSeconds").getAsLong();
        for (JsonObject o : list(seed, "users")) users.add(o);
        for (JsonObject o : list(seed, "locations")) locations.put(str(o, "id"), o);
        for (JsonObject o : list(seed, "appliances")) appliances.put(str(o, "id"), o);
        features.addAll(list(seed, "locationFeatures"));
        cobrands.addAll(list(seed, "cobrands"));
        events.addAll(list(seed, "events"));
        referrals.addAll(list(seed, "referrals"));
        surveys.addAll(list(seed, "surveys"));
        if (seed.has("applianceSpecs")) specs = seed.getAsJsonArray("applianceSpecs");
        if (seed.has("samples")) {
            for (Map.Entry<String, JsonElement> entry : seed.getAsJsonObject("samples").entrySet())
                for (JsonElement sample : entry.getValue().getAsJsonArray())
                    addSample(entry.getKey(), sample.getAsJsonObject());
        }
    }

    private void listen(int port) throws IOException {
        try {
            KeyStore keyStore = KeyStore.getInstance("PKCS12");
            try (InputStream in = new FileInputStream(KEYSTORE)) {
                keyStore.load(in, KEYSTORE_PASSWORD.toCharArray());
            }
            KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            kmf.init(keyStore, KEYSTORE_PASSWORD.toCharArray());
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(kmf.getKeyManagers(), null, null);
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("Cannot set up TLS from " + KEYSTORE, e);
        }
        executor = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "api-stub");
            t.setDaemon(true);
            return t;
        });
        server.setExecutor(executor);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    dispatch(exchange);
                } catch (Exception e) {
                    e.printStackTrace();
                    reply(exchange, 500, error(500, "SERVER_ERROR", String.valueOf(e)));
                } finally {
                    exchange.close();
                }
            }
        });
        server.start();
    }

    /* ------------------------------------------------------------------------------------------
     * Requests
     * ------------------------------------------------------------------------------------------ */

    private static final class Reply extends RuntimeException {
        final int status;
        final String body;

        Reply(int status, String body) {
            super(null, null, false, false);
            this.status = status;
            this.body = body;
        }
    }

    private void dispatch(HttpExchange ex) throws IOException {
        String method = ex.getRequestMethod();
        String path = ex.getRequestURI().getRawPath();
        Map<String, String> q = query(ex.getRequestURI().getRawQuery());
        String body = new String(readAll(ex.getRequestBody()), StandardCharsets.UTF_8);
        String[] m;
        try {
            // No session needed
            if (method.equals("GET") && path.equals(TIMEZONE_LIST_PATH)) {
                ex.getResponseHeaders().set("Content-Type", "text/plain; charset=utf-8");
                byte[] bytes = (String.join("\n", TimeZone.getAvailableIDs()) + "\n").getBytes(StandardCharsets.UTF_8);
                ex.sendResponseHeaders(200, bytes.length);
                ex.getResponseBody().write(bytes);
                return;
            }
            if (method.equals("POST") && path.equals(JallerioClient.TOKEN_PATH)) {
                token(ex, query(body));
                return;
            }
            if ((m = match("POST", "/ingest/([^/]+)", method, path)) != null) {
                ingest(m[0], body);
                reply(ex, 204, null);
                return;
            }
            if (method.equals("POST") && path.equals("/v1/users")) {
                reply(ex, 201, register(json(body)));
                return;
            }
            if (method.equals("POST") && path.equals("/v1/users/password/restore")) {
                reply(ex, 200, restore(json(body)));
                return;
            }

            // Session needed
            JsonObject user = session(ex);
            if ((m = match("GET", "/v1/sensors/([^/]+)/samples/live", method, path)) != null) {
                stream(ex, m[0]);
                return;
            }
            reply(ex, 200, route(user, method, path, q, body));
        } catch (Reply r) {
            reply(ex, r.status, r.body);
        }
    }

    private synchronized String route(JsonObject user, String method, String path, Map<String, String> q, String body) {
        String[] m;
        // Users
        if (match("GET", "/v1/users/current", method, path) != null) return userInfo(user).toString();
        if ((m = match("PUT", "/v1/users/([^/]+)", method, path)) != null) {
            String name = str(json(body), "name");
            if (name == null || name.trim().isEmpty()) throw bad("name", "REQUIRED", "name is required");
            self(user, m[0]).addProperty("name", name.trim());
            return userInfo(user).toString();
        }
        if ((m = match("PUT", "/v1/users/([^/]+)/password", method, path)) != null) {
            JsonObject b = json(body);
            if (!String.valueOf(str(b, "oldPassword")).equals(str(self(user, m[0]), "password")))
                throw bad("oldPassword", "WRONG_PASSWORD", "The current password is wrong");
            if (weak(str(b, "newPassword")))
                throw bad("newPassword", "WEAK_PASSWORD", "The password is too weak");
            user.addProperty("password", str(b, "newPassword"));
            return "{\"status\":\"OK\"}";
        }
        if ((m = match("GET", "/v1/users/([^/]+)/roles", method, path)) != null)
            return arr(self(user, m[0]), "roles").toString();
        if ((m = match("GET", "/v1/users/([^/]+)/sensors/recent", method, path)) != null)
            return arr(self(user, m[0]), "commissionedSensors").toString();
        if ((m = match("GET", "/v1/users/([^/]+)/referrals", method, path)) != null) {
            self(user, m[0]);
            JsonArray out = new JsonArray();
            for (JsonObject r : referrals) if (m[0].equals(str(r, "userId"))) out.add(r);
            return out.toString();
        }
        if ((m = match("POST", "/v1/users/([^/]+)/referrals", method, path)) != null)
            return refer(self(user, m[0]), json(body)).toString();

        // Cobrand, locations
        if ((m = match("GET", "/v1/sensors/([^/]+)/cobrand", method, path)) != null) {
            for (JsonObject c : cobrands) if (m[0].equals(str(c, "sensorId"))) return c.toString();
            throw notFound("cobrand");
        }
        if ((m = match("PATCH", "/v1/locations/([^/]+)", method, path)) != null) {
            JsonElement patch = JsonParser.parseString(body);
            if (!patch.isJsonObject()) throw bad(null, "INVALID", "The patch must be a JSON object");
            JsonObject location = location(m[0]);
            mergePatch(location, patch.getAsJsonObject());
            return location.toString();
        }
        if ((m = match("GET", "/v1/locations/([^/]+)/features", method, path)) != null) {
            location(m[0]);
            JsonArray out = new JsonArray();
            for (JsonObject f : features) if (m[0].equals(str(f, "locationId"))) out.add(f);
            return out.toString();
        }
        if ((m = match("PUT", "/v1/locations/([^/]+)/features/([^/]+)", method, path)) != null) {
            for (JsonObject f : features) {
                if (m[0].equals(str(f, "locationId")) && m[1].equals(str(f, "id"))) {
                    f.add("featureStatus", json(body).get("featureStatus"));
                    return f.toString();
                }
            }
            throw notFound("feature");
        }
        if ((m = match("GET", "/v1/locations/([^/]+)/surveys", method, path)) != null) {
            for (JsonObject s : surveys) if (m[0].equals(str(s, "locationId"))) return s.toString();
            throw notFound("surveys");
        }
        if ((m = match("GET", "/v1/locations/([^/]+)/usage-breakdown", method, path)) != null)
            return usageBreakdown(location(m[0]), time(q, "start"), time(q, "end")).toString();

        // Appliances
        if (match("GET", "/v1/appliances/statuses", method, path) != null)
            return statuses(locationOfSensor(q.get("sensorId"))).toString();
        if (match("GET", "/v1/appliances/specs", method, path) != null) return specs.toString();
        if (match("POST", "/v1/appliances/stats/feedback", method, path) != null) {
            feedback.add(json(body));
            return "{}";
        }
        if (match("POST", "/v1/appliances", method, path) != null) {
            JsonObject a = json(body);
            location(str(a, "locationId"));
            a.addProperty("id", "appliance-" + nextId++);
            a.addProperty("createdAt", fmt(now()));
            a.addProperty("updatedAt", fmt(now()));
            appliances.put(str(a, "id"), a);
            return a.toString();
        }
        if (match("GET", "/v1/appliances/events", method, path) != null) return events(q).toString();
        if ((m = match("PUT", "/v1/appliances/events/([^/]+)/confirmation", method, path)) != null) {
            JsonObject e = event(m[0]);
            e.addProperty("isConfirmed", json(body).get("isConfirmed").getAsBoolean());
            return e.toString();
        }
        if ((m = match("PUT", "/v1/appliances/events/([^/]+)", method, path)) != null)
            return retag(event(m[0]), json(body), "true".equals(q.get("all"))).toString();
        if ((m = match("GET", "/v1/appliances/([^/]+)/stats", method, path)) != null)
            return applianceStats(appliance(m[0]), time(q, "start"), time(q, "end")).toString();
        if ((m = match("PUT", "/v1/appliances/([^/]+)", method, path)) != null)
            return updateAppliance(appliance(m[0]), json(body), "true".equals(q.get("merge"))).toString();
        if ((m = match("DELETE", "/v1/appliances/([^/]+)", method, path)) != null) {
            appliances.remove(str(appliance(m[0]), "id"));
            return "{}";
        }

        // Samples
        if ((m = match("GET", "/v1/sensors/([^/]+)/samples/recent", method, path)) != null) {
            JsonArray out = new JsonArray();
            List<JsonObject> list = samplesOf(m[0]);
            for (int i = list.size() - 1; i >= 0 && time(list.get(i).get("timestamp")) >= now() - RECENT_MS; i--)
                out.add(list.get(i));
            return out.toString();
        }
        if ((m = match("GET", "/v1/sensors/([^/]+)/samples/stats", method, path)) != null)
            return consumption(m[0], time(q, "start"), time(q, "end"), q.get("granularity"), zone(m[0], q.get("timezone"))).toString();
        if ((m = match("GET", "/v1/sensors/([^/]+)/analytics", method, path)) != null) {
            if (!"baseload".equals(q.get("type"))) throw notFound("analytics type");
            return baseload(m[0]).toString();
        }
        throw new Reply(404, error(404, "NOT_FOUND", method + " " + path));
    }

    /* --- session ------------------------------------------------------------------------------ */

    private synchronized void token(HttpExchange ex, Map<String, String> form) throws IOException {
        String clientId = form.get("client_id");
        if (clientId == null || !clients.containsKey(clientId) || !clients.get(clientId).equals(form.get("client_secret"))) {
            reply(ex, 401, "{\"error\":\"invalid_client\"}");
            return;
        }
        if (!"password".equals(form.get("grant_type"))) {
            reply(ex, 400, "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        JsonObject user = userByEmail(form.get("username"));
        if (user == null || !String.valueOf(form.get("password")).equals(str(user, "password"))) {
            reply(ex, 400, "{\"error\":\"invalid_grant\",\"error_description\":\"Bad credentials\"}");
            return;
        }
        String token = UUID.randomUUID().toString();
        tokens.put(token, new Object[]{str(user, "id"), now() + tokenLifetimeSeconds * 1000});
        JsonObject out = new JsonObject();
        out.addProperty("access_token", token);
        out.addProperty("token_type", "Bearer");
        out.addProperty("expires_in", tokenLifetimeSeconds);
        reply(ex, 200, out.toString());
    }

    private synchronized JsonObject session(HttpExchange ex) {
        String auth = ex.getRequestHeaders().getFirst("Authorization");
        Object[] t = auth != null && auth.startsWith("Bearer ") ? tokens.get(auth.substring(7).trim()) : null;
        if (t == null || (Long) t[1] < now())
            throw new Reply(401, error(401, "UNAUTHORIZED", "Missing, unknown or expired access token"));
        for (JsonObject u : users) if (t[0].equals(str(u, "id"))) return u;
        throw new Reply(401, error(401, "UNAUTHORIZED", "Unknown user"));
    }

    /** The session's user, when the path names it. */
    private JsonObject self(JsonObject user, String userId) {
        if (!userId.equals(str(user, "id"))) throw new Reply(403, error(403, "FORBIDDEN", "Not this user"));
        return user;
    }

    /* --- users ------------------------------------------------------------------------------- */

    private JsonObject userInfo(JsonObject user) {
        JsonObject out = new JsonObject();
        for (String key : new String[]{"id", "email", "name", "status", "releaseFeatures"})
            if (user.has(key)) out.add(key, user.get(key));
        JsonArray locs = new JsonArray();
        for (JsonElement id : arr(user, "locationIds")) {
            JsonObject location = locations.get(id.getAsString());
            if (location != null) locs.add(location);
        }
        out.add("locations", locs);
        return out;
    }

    private synchronized String register(JsonObject newUser) {
        String email = str(newUser, "email");
        if (email == null || email.trim().isEmpty()) throw bad("email", "REQUIRED", "email is required");
        if (userByEmail(email) != null) throw new Reply(409, error(409, "USER_EXISTS", "A user with this email exists"));
        if (weak(str(newUser, "password"))) throw bad("password", "WEAK_PASSWORD", "The password is too weak");
        JsonObject user = new JsonObject();
        user.addProperty("id", "user-" + nextId++);
        user.addProperty("email", email.trim().toLowerCase());
        user.addProperty("name", str(newUser, "name"));
        user.addProperty("status", "active");
        user.addProperty("password", str(newUser, "password"));
        JsonArray locationIds = new JsonArray();
        String installCode = str(newUser, "installCode");
        for (JsonObject location : locations.values())
            if (installCode != null && !installCode.isEmpty() && installCode.equals(str(location, "installCode")))
                locationIds.add(str(location, "id"));
        user.add("locationIds", locationIds);
        users.add(user);
        return userInfo(user).toString();
    }

    private synchronized String restore(JsonObject body) {
        JsonObject user = userByEmail(str(body, "email"));
        if (user == null) throw notFound("user");
        passwordRestores.add(str(user, "email"));
        return "{}";
    }

    private JsonObject refer(JsonObject user, JsonObject referral) {
        JsonArray errors = new JsonArray();
        for (String field : new String[]{"firstName", "lastName", "email"}) {
            String value = str(referral, field);
            if (value == null || value.trim().isEmpty()) errors.add(fieldError(field, "REQUIRED", field + " is required"));
        }
        if (errors.size() > 0) throw new Reply(400, error(400, "INVALID", "Invalid referral", errors));
        String email = str(referral, "email").trim();
        if (userByEmail(email) != null)
            throw new Reply(409, error(409, "USER_EXISTS", "Already a user", fieldErrors("email", "USER_EXISTS", email + " is already a user")));
        for (JsonObject r : referrals)
            if (email.equalsIgnoreCase(str(r, "email")))
                throw new Reply(409, error(409, "ALREADY_REFERRED", "Already referred", fieldErrors("email", "ALREADY_REFERRED", email + " was already referred")));
        referral.addProperty("userId", str(user, "id"));
        referral.addProperty("createdAt", fmt(now()));
        if (!referral.has("userReferralSteps")) referral.add("userReferralSteps", new JsonArray());
        referrals.add(referral);
        return referral;
    }

    private JsonObject userByEmail(String email) {
        for (JsonObject u : users) if (email != null && email.trim().equalsIgnoreCase(str(u, "email"))) return u;
        return null;
    }

    /** The stand-in's password rule: at least 8 characters. */
    private static boolean weak(String password) {
        return password == null || password.length() < 8;
    }

    /* --- locations ---------------------------------------------------------------------------- */

    private JsonObject location(String id) {
        JsonObject location = id == null ? null : locations.get(id);
        if (location == null) throw notFound("location");
        return location;
    }

    private JsonObject locationOfSensor(String sensorId) {
        for (JsonObject location : locations.values())
            for (JsonElement s : arr(location, "sensors")) {
                JsonObject sensor = s.getAsJsonObject();
                if (sensorId != null && sensorId.equals(str(sensor, "id"))) return location;
                for (JsonElement c : arr(sensor, "channels"))
                    if (sensorId != null && sensorId.equals(str(c.getAsJsonObject(), "sensorId"))) return location;
            }
        throw notFound("sensor");
    }

    /** RFC 7386 JSON merge patch. */
    private static void mergePatch(JsonObject target, JsonObject patch) {
        // A patch object under a key that the target lacks, or holds as a non-object, is added as
        // sent, nulls inside it included; a standard merge patch would merge it into an empty
        // object and drop those nulls.
        for (Map.Entry<String, JsonElement> entry : patch.entrySet()) {
            JsonElement value = entry.getValue();
            if (value.isJsonNull()) target.remove(entry.getKey());
            else if (value.isJsonObject() && target.has(entry.getKey()) && target.get(entry.getKey()).isJsonObject())
                mergePatch(target.getAsJsonObject(entry.getKey()), value.getAsJsonObject());
            else target.add(entry.getKey(), value);
        }
    }

    private ZoneId zone(String sensorId, String asked) {
        String id = asked != null && !asked.isEmpty() ? asked : str(locationOfSensor(sensorId), "timezone");
        try {
            return ZoneId.of(id);
        } catch (Exception e) {
            return ZoneOffset.UTC;
        }
    }

    /* --- appliances and events ---------------------------------------------------------------- */

    private JsonObject appliance(String id) {
        JsonObject appliance = appliances.get(id);
        if (appliance == null) throw notFound("appliance");
        return appliance;
    }

    private JsonObject event(String id) {
        for (JsonObject e : events) if (id.equals(str(e, "id"))) return e;
        throw notFound("event");
    }

    private static String applianceId(JsonObject event) {
        JsonElement a = event.get("appliance");
        return a != null && a.isJsonObject() ? str(a.getAsJsonObject(), "id") : null;
    }

    private JsonArray statuses(JsonObject location) {
        JsonArray out = new JsonArray();
        for (JsonObject appliance : appliances.values()) {
            if (!str(location, "id").equals(str(appliance, "locationId"))) continue;
            boolean trained = false;
            long lastUsed = Long.MIN_VALUE;
            for (JsonObject e : events) {
                if (!str(appliance, "id").equals(applianceId(e))) continue;
                trained |= e.has("isConfirmed") && e.get("isConfirmed").getAsBoolean();
                lastUsed = Math.max(lastUsed, time(e.has("end") && !e.get("end").isJsonNull() ? e.get("end") : e.get("start")));
            }
            JsonObject status = new JsonObject();
            status.add("appliance", appliance);
            status.addProperty("isTrained", trained);
            if (lastUsed != Long.MIN_VALUE) status.addProperty("lastUsed", fmt(lastUsed));
            out.add(status);
        }
        return out;
    }

    private JsonObject updateAppliance(JsonObject appliance, JsonObject sent, boolean merge) {
        JsonObject target = appliance;
        if (merge) {
            for (JsonObject other : appliances.values()) {
                if (other != appliance && String.valueOf(str(other, "name")).equals(str(appliance, "name"))
                        && String.valueOf(str(other, "locationId")).equals(str(appliance, "locationId"))) {
                    target = other;
                    break;
                }
            }
        }
        for (String key : new String[]{"label", "tags", "attributes"})
            if (sent.has(key)) target.add(key, sent.get(key));
        target.addProperty("updatedAt", fmt(now()));
        if (target != appliance) appliances.remove(str(appliance, "id"));
        // Events carry a copy of their appliance: keep it current (merged events move over).
        for (JsonObject e : events) {
            String id = applianceId(e);
            if (str(appliance, "id").equals(id) || str(target, "id").equals(id)) e.add("appliance", target.deepCopy());
        }
        return target;
    }

    private JsonArray events(Map<String, String> q) {
        String sensorId = q.get("sensorId");
        List<JsonObject> found = new ArrayList<JsonObject>();
        for (JsonObject e : events) {
            if (sensorId == null || !sensorId.equals(str(e, "sensorId"))) continue;
            long start = time(e.get("start"));
            JsonElement end = e.get("end");
            if (q.containsKey("since")) {
                long since = time(q, "since");
                if (start >= since || end == null || end.isJsonNull() || time(end) >= since) found.add(e);
            } else if (start >= time(q, "start") && start < time(q, "end")) {
                found.add(e);
            }
        }
        found.sort((a, b) -> Long.compare(time(b.get("start")), time(a.get("start"))));
        if (q.containsKey("page")) {
            int perPage = Integer.parseInt(q.get("perPage"));
            int from = Math.max(0, (Integer.parseInt(q.get("page")) - 1) * perPage);
            found = found.subList(Math.min(from, found.size()), Math.min(from + perPage, found.size()));
        }
        JsonArray out = new JsonArray();
        for (JsonObject e : found) out.add(e);
        return out;
    }

    /** Tags the event with the sent appliance (the stored one when its id is known). */
    private JsonObject retag(JsonObject event, JsonObject sent, boolean all) {
        JsonObject appliance = sent.has("appliance") && sent.get("appliance").isJsonObject()
                ? sent.getAsJsonObject("appliance") : null;
        if (appliance != null && appliances.containsKey(str(appliance, "id")))
            appliance = appliances.get(str(appliance, "id"));
        List<String> groups = new ArrayList<String>();
        for (JsonElement g : arr(event, "groupIds"))
            if (g.isJsonPrimitive() && !g.getAsString().isEmpty()) groups.add(g.getAsString());
        for (JsonObject e : events) {
            boolean same = e == event;
            if (!same && all && String.valueOf(str(e, "sensorId")).equals(str(event, "sensorId")))
                for (JsonElement g : arr(e, "groupIds"))
                    same |= g.isJsonPrimitive() && groups.contains(g.getAsString());
            if (!same) continue;
            if (appliance != null) e.add("appliance", appliance.deepCopy());
            if (sent.has("isConfirmed")) e.add("isConfirmed", sent.get("isConfirmed"));
        }
        return event;
    }

    /** One stat per appliance that ran in [start, end), from the location's sensors' events. */
    private JsonArray usageBreakdown(JsonObject location, long start, long end) {
        Map<String, JsonObject> stats = new LinkedHashMap<String, JsonObject>();
        for (JsonObject e : events) {
            long s = time(e.get("start"));
            if (s < start || s >= end || !inLocation(location, str(e, "sensorId"))) continue;
            JsonObject a = e.getAsJsonObject("appliance");
            String key = a == null ? "unidentified" : str(a, "id") != null && !str(a, "id").isEmpty() ? str(a, "id") : str(a, "name");
            JsonObject stat = stats.get(key);
            if (stat == null) {
                stat = stat(key, start, end, a == null ? null : appliances.containsKey(str(a, "id")) ? appliances.get(str(a, "id")) : a);
                stats.put(key, stat);
            }
            addToStat(stat, e);
        }
        JsonArray out = new JsonArray();
        for (JsonObject stat : stats.values()) out.add(finish(stat));
        return out;
    }

    private boolean inLocation(JsonObject location, String sensorId) {
        try {
            return locationOfSensor(sensorId) == location;
        } catch (Reply r) {
            return false;
        }
    }

    /** One stat a day (in the appliance's location time zone) with use of the appliance in [start, end). */
    private JsonArray applianceStats(JsonObject appliance, long start, long end) {
        ZoneId zone;
        try {
            zone = ZoneId.of(str(location(str(appliance, "locationId")), "timezone"));
        } catch (Exception e) {
            zone = ZoneOffset.UTC;
        }
        long[] days = bounds(start, end, "days", zone);
        JsonObject[] stats = new JsonObject[days.length - 1];
        for (JsonObject e : events) {
            long s = time(e.get("start"));
            if (!str(appliance, "id").equals(applianceId(e)) || s < start || s >= end) continue;
            int i = Arrays.binarySearch(days, s);
            if (i < 0) i = -i - 2;
            if (stats[i] == null) stats[i] = stat(str(appliance, "id") + "_" + days[i], days[i], days[i + 1], appliance);
            addToStat(stats[i], e);
        }
        JsonArray out = new JsonArray();
        for (JsonObject stat : stats) {
            if (stat == null) continue;
            for (JsonObject f : feedback)
                if (str(appliance, "id").equals(str(f, "applianceId")) && f.has("start")
                        && time(f.get("start")) == time(stat.get("start")))
                    stat.add("detectionAccuracy", f.get("detectionAccuracy"));
            out.add(finish(stat));
        }
        return out;
    }

    private static JsonObject stat(String id, long start, long end, JsonObject appliance) {
        JsonObject stat = new JsonObject();
        stat.addProperty("id", id);
        stat.addProperty("start", fmt(start));
        stat.addProperty("end", fmt(end));
        if (appliance != null) stat.add("appliance", appliance);
        stat.addProperty("energy", 0.0);
        stat.addProperty("timeOn", 0L);
        return stat;
    }

    private static void addToStat(JsonObject stat, JsonObject event) {
        double energy = event.has("energy") ? event.get("energy").getAsDouble() : 0;
        JsonElement end = event.get("end");
        long seconds = end == null || end.isJsonNull() ? 0 : (time(end) - time(event.get("start"))) / 1000;
        stat.addProperty("energy", stat.get("energy").getAsDouble() + energy);
        stat.addProperty("timeOn", stat.get("timeOn").getAsLong() + seconds);
    }

    private static JsonObject finish(JsonObject stat) {
        long timeOn = stat.get("timeOn").getAsLong();
        stat.addProperty("averagePower", timeOn > 0 ? stat.get("energy").getAsDouble() / timeOn : 0);
        return stat;
    }

    /* --- samples ------------------------------------------------------------------------------- */

    private void addSample(String sensorId, JsonObject sample) {
        List<JsonObject> list = samples.get(sensorId);
        if (list == null) samples.put(sensorId, list = new ArrayList<JsonObject>());
        long t = time(sample.get("timestamp"));
        int i = list.size();
        while (i > 0 && time(list.get(i - 1).get("timestamp")) > t) i--;
        list.add(i, sample);
    }

    /** The sensor's samples, oldest first, without those before its location's sensorSampleVisibility. */
    private List<JsonObject> samplesOf(String sensorId) {
        List<JsonObject> list = samples.containsKey(sensorId) ? samples.get(sensorId) : new ArrayList<JsonObject>();
        JsonObject location = locationOfSensor(sensorId);
        JsonElement visibility = location.get("sensorSampleVisibility");
        if (visibility == null || visibility.isJsonNull()) return list;
        long from = time(visibility);
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonObject s : list) if (time(s.get("timestamp")) >= from) out.add(s);
        return out;
    }

    /** Bucket bounds from start to end: each day or hour in the zone, or one bucket ("total"). */
    private static long[] bounds(long start, long end, String granularity, ZoneId zone) {
        List<Long> b = new ArrayList<Long>();
        b.add(start);
        if ("days".equals(granularity) || "hours".equals(granularity)) {
            ChronoUnit unit = "days".equals(granularity) ? ChronoUnit.DAYS : ChronoUnit.HOURS;
            ZonedDateTime t = Instant.ofEpochMilli(start).atZone(zone).truncatedTo(unit).plus(1, unit);
            while (t.toInstant().toEpochMilli() < end) {
                b.add(t.toInstant().toEpochMilli());
                t = t.plus(1, unit);
            }
        }
        if (end > start) b.add(end);
        long[] out = new long[b.size()];
        for (int i = 0; i < out.length; i++) out[i] = b.get(i);
        return out;
    }

    /**
     * Energy (W.s) per bucket: each sample's power counts from its timestamp to the next sample's.
     * Imported = consumption above generation, exported = generation above consumption.
     */
    private JsonArray consumption(String sensorId, long start, long end, String granularity, ZoneId zone) {
        long[] b = bounds(start, end, granularity, zone);
        double[][] sums = new double[Math.max(0, b.length - 1)][4];
        List<JsonObject> list = samplesOf(sensorId);
        for (int i = 0; i + 1 < list.size(); i++) {
            JsonObject s = list.get(i);
            long from = time(s.get("timestamp")), to = time(list.get(i + 1).get("timestamp"));
            double cons = num(s, "consumptionPower"), gen = num(s, "generationPower");
            int k = Arrays.binarySearch(b, from);
            for (k = Math.max(0, k < 0 ? -k - 2 : k); k < sums.length && b[k] < to; k++) {
                double dt = Math.max(0, Math.min(to, b[k + 1]) - Math.max(from, b[k])) / 1000.0;
                sums[k][0] += cons * dt;
                sums[k][1] += gen * dt;
                sums[k][2] += Math.max(0, cons - gen) * dt;
                sums[k][3] += Math.max(0, gen - cons) * dt;
            }
        }
        JsonArray out = new JsonArray();
        for (int k = 0; k < sums.length; k++) {
            JsonObject c = new JsonObject();
            c.addProperty("consumptionEnergy", sums[k][0]);
            c.addProperty("generationEnergy", sums[k][1]);
            c.addProperty("importedEnergy", sums[k][2]);
            c.addProperty("exportedEnergy", sums[k][3]);
            c.addProperty("start", fmt(b[k]));
            c.addProperty("end", fmt(b[k + 1]));
            out.add(c);
        }
        return out;
    }

    /**
     * One "baseload" result a day (sensor location's time zone) with samples: minpower is the
     * day's lowest consumption power, baseload and baseload_24hr its 10th percentile.
     */
    private JsonArray baseload(String sensorId) {
        ZoneId zone = zone(sensorId, null);
        Map<Long, List<Double>> days = new LinkedHashMap<Long, List<Double>>();
        for (JsonObject s : samplesOf(sensorId)) {
            long day = Instant.ofEpochMilli(time(s.get("timestamp"))).atZone(zone).truncatedTo(ChronoUnit.DAYS)
                    .toInstant().toEpochMilli();
            if (!days.containsKey(day)) days.put(day, new ArrayList<Double>());
            days.get(day).add(num(s, "consumptionPower"));
        }
        JsonArray out = new JsonArray();
        for (Map.Entry<Long, List<Double>> day : days.entrySet()) {
            List<Double> powers = day.getValue();
            powers.sort(null);
            double p10 = powers.get((int) Math.floor(0.1 * (powers.size() - 1)));
            long dayEnd = Instant.ofEpochMilli(day.getKey()).atZone(zone).plusDays(1).toInstant().toEpochMilli();
            JsonObject value = new JsonObject();
            value.addProperty("baseload", p10);
            value.addProperty("baseload_24hr", p10);
            value.addProperty("minpower", powers.get(0));
            value.addProperty("start", fmt(day.getKey()));
            value.addProperty("end", fmt(dayEnd));
            JsonObject result = new JsonObject();
            result.addProperty("id", sensorId + "_baseload_" + day.getKey());
            result.addProperty("name", "baseload");
            result.addProperty("value", value.toString());
            result.addProperty("timestamp", fmt(dayEnd));
            out.add(result);
        }
        return out;
    }

    /* --- live stream --------------------------------------------------------------------------- */

    private void stream(HttpExchange ex, String sensorId) throws IOException {
        synchronized (this) {
            locationOfSensor(sensorId);
        }
        ex.getResponseHeaders().set("Content-Type", "text/event-stream");
        ex.getResponseHeaders().set("Cache-Control", "no-cache");
        ex.sendResponseHeaders(200, 0);
        OutputStream os = ex.getResponseBody();
        os.flush();
        synchronized (streams) {
            if (!streams.containsKey(sensorId)) streams.put(sensorId, new CopyOnWriteArrayList<OutputStream>());
            streams.get(sensorId).add(os);
        }
        // Hold the exchange open; the keepalive comment shows when the app has gone.
        try {
            while (!stopped && write(sensorId, os, ": keepalive\n\n")) Thread.sleep(KEEPALIVE_MS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private void send(String sensorId, String message) {
        List<OutputStream> list;
        synchronized (streams) {
            list = streams.get(sensorId);
        }
        if (list != null) for (OutputStream os : list) write(sensorId, os, message);
    }

    private boolean write(String sensorId, OutputStream os, String message) {
        try {
            synchronized (os) {
                os.write(message.getBytes(StandardCharsets.UTF_8));
                os.flush();
            }
            return true;
        } catch (IOException e) {
            synchronized (streams) {
                if (streams.containsKey(sensorId)) streams.get(sensorId).remove(os);
            }
            closeQuietly(os);
            return false;
        }
    }

    private static void closeQuietly(OutputStream os) {
        try {
            os.close();
        } catch (IOException e) {
            // gone already
        }
    }

    /* ------------------------------------------------------------------------------------------
     * Helpers
     * ------------------------------------------------------------------------------------------ */

    private static String[] match(String verb, String regex, String method, String path) {
        if (!verb.equals(method)) return null;
        Matcher m = Pattern.compile(regex).matcher(path);
        if (!m.matches()) return null;
        String[] groups = new String[m.groupCount()];
        for (int i = 0; i < groups.length; i++) groups[i] = decode(m.group(i + 1));
        return groups;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<String, String>();
        if (raw == null || raw.isEmpty()) return out;
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) out.put(decode(pair.substring(0, i)), decode(pair.substring(i + 1)));
        }
        return out;
    }

    private static String decode(String s) {
        return URLDecoder.decode(s, StandardCharsets.UTF_8);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        return in.readAllBytes();
    }

    private static JsonObject json(String body) {
        try {
            return JsonParser.parseString(body).getAsJsonObject();
        } catch (Exception e) {
            throw bad(null, "INVALID", "A JSON object is expected");
        }
    }

    private static List<JsonObject> list(JsonObject o, String key) {
        List<JsonObject> out = new ArrayList<JsonObject>();
        for (JsonElement e : arr(o, key)) out.add(e.getAsJsonObject());
        return out;
    }

    private static JsonArray arr(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e != null && e.isJsonArray() ? e.getAsJsonArray() : new JsonArray();
    }

    private static String str(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    private static double num(JsonObject o, String key) {
        JsonElement e = o.get(key);
        return e == null || e.isJsonNull() ? 0 : e.getAsDouble();
    }

    private static long now() {
        return System.currentTimeMillis();
    }

    private static String fmt(long millis) {
        return DATE_OUT.format(Instant.ofEpochMilli(millis));
    }

    /** Reads ISO 8601 (offset optional, UTC if none) or epoch milliseconds. */
    private static long time(JsonElement e) {
        if (e == null || e.isJsonNull()) throw bad(null, "INVALID", "A date is missing");
        return time(e.getAsString());
    }

    private static long time(Map<String, String> q, String key) {
        if (!q.containsKey(key)) throw bad(key, "REQUIRED", key + " is required");
        return time(q.get(key));
    }

    private static long time(String s) {
        try {
            if (s.matches("-?\\d+")) return Long.parseLong(s);
            TemporalAccessor t = DATE_IN.parse(s.trim());
            ZoneOffset offset = t.isSupported(ChronoField.OFFSET_SECONDS) ? ZoneOffset.from(t) : ZoneOffset.UTC;
            return LocalDateTime.from(t).toInstant(offset).toEpochMilli();
        } catch (RuntimeException e) {
            throw bad(null, "INVALID", "Unreadable date: " + s);
        }
    }

    private static Reply bad(String field, String code, String message) {
        return new Reply(400, error(400, code, message, field == null ? new JsonArray() : fieldErrors(field, code, message)));
    }

    private static Reply notFound(String what) {
        return new Reply(404, error(404, "NOT_FOUND", "No such " + what));
    }

    private static JsonArray fieldErrors(String field, String code, String message) {
        JsonArray errors = new JsonArray();
        errors.add(fieldError(field, code, message));
        return errors;
    }

    private static JsonObject fieldError(String field, String code, String message) {
        JsonObject error = new JsonObject();
        error.addProperty("field", field);
        error.addProperty("code", code);
        error.addProperty("message", message);
        return error;
    }

    /** An ApiError body. */
    private static String error(int status, String code, String message) {
        return error(status, code, message, new JsonArray());
    }

    private static String error(int status, String code, String message, JsonArray errors) {
        JsonObject error = new JsonObject();
        error.addProperty("status", status);
        error.addProperty("code", code);
        error.addProperty("message", message);
        error.add("errors", errors);
        return error.toString();
    }

    private static void reply(HttpExchange ex, int status, String body) throws IOException {
        if (body == null) {
            ex.sendResponseHeaders(status, -1);
            return;
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, bytes.length);
        ex.getResponseBody().write(bytes);
    }
}
