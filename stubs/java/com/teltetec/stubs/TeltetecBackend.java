/*
 * TeltetecBackend: a plain stand-in for the Teltetec backend, used by tests and the launcher; it is not the
 * real server. One HTTPS server on 127.0.0.1:443 (-Dteltetec.stub.address may name another loopback address)
 * answers for api.example, live-api.example, teltetec-api.example and calls-api.example; the names reach it
 * through stubs/hosts, given to the JVM as -Djdk.net.hosts.file. Its key is the PKCS12 keystore named by
 * -Dteltetec.stub.keystore (password "changeit", alias "stub"). State lives in memory, seeded from one JSON
 * file (-Dteltetec.stub.seed, default stubs/seed.json); every answer is computed from that state and every
 * write changes it. Stored records are returned as stored, so answers may carry more fields than the app
 * reads. Routes and JSON follow the shared API contract (API.md); errors answer {"error": code} with a 4xx.
 */
package com.teltetec.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.BindException;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HexFormat;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class TeltetecBackend {
    private static final Object LOCK = new Object();
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss").withZone(ZoneOffset.UTC);
    private static final Pattern RELATIVE = Pattern.compile("now([+-]\\d+)([dhms])");
    private static final List<String> PLANS = List.of("free", "plus", "premium", "ultimate");
    private static final long DAY = 86_400_000L;
    private static final long FRESH_MS = 15_000L; // a support /live call counts as presence for this long
    private static final int PAGE = 25;

    private static HttpsServer server;
    private static JSONObject state; // the whole backend state, guarded by LOCK

    private TeltetecBackend() { }

    /** Starts the server once per JVM; returns quietly when another process already serves the port. */
    public static synchronized void start() {
        if (server != null) return;
        try {
            SSLContext tls = sslContext();
            HttpsServer created;
            try {
                created = HttpsServer.create(new InetSocketAddress(InetAddress.getByName(System.getProperty("teltetec.stub.address", "127.0.0.1")), 443), 64);
            } catch (BindException inUse) {
                return;
            }
            reseed();
            created.setHttpsConfigurator(new HttpsConfigurator(tls));
            created.createContext("/", TeltetecBackend::handle);
            created.setExecutor(Executors.newCachedThreadPool(task -> { Thread t = new Thread(task, "teltetec-stub"); t.setDaemon(true); return t; }));
            // The dispatcher thread inherits daemon status from the thread that starts the server, so a
            // daemon starter lets a test JVM exit; main() keeps a standalone run alive itself.
            Thread starter = new Thread(created::start, "teltetec-stub-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            server = created;
        } catch (Exception e) {
            throw new IllegalStateException("Teltetec stand-in could not start: " + e, e);
        }
    }

    /** Reseeds from the seed file; a server run by another process or class loader is asked through POST /_stub/reset. */
    public static synchronized void reset() {
        try {
            if (server != null) { reseed(); return; }
            HttpURLConnection c = (HttpURLConnection) new URL("https://api.example/_stub/reset").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.getOutputStream().close();
            if (c.getResponseCode() != 200) throw new IllegalStateException("status " + c.getResponseCode());
        } catch (Exception e) {
            throw new IllegalStateException("Teltetec stand-in could not reset: " + e, e);
        }
    }

    public static void main(String[] args) throws Exception {
        start();
        if (server == null) {
            System.err.println("127.0.0.1:443 is already in use; the stand-in did not start.");
            System.exit(1);
        }
        System.out.println("Teltetec stand-in backend on https://127.0.0.1:443, seed " + System.getProperty("teltetec.stub.seed", "stubs/seed.json"));
        new CountDownLatch(1).await();
    }

    // ---- plumbing

    private static SSLContext sslContext() throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("teltetec.stub.keystore", "target/stub-server.p12"))) {
            keys.load(in, password);
        }
        KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        factory.init(keys, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(factory.getKeyManagers(), null, null);
        return context;
    }

    private static void reseed() throws Exception {
        Path path = Path.of(System.getProperty("teltetec.stub.seed", "stubs/seed.json"));
        JSONObject seed = new JSONObject(Files.readString(path, StandardCharsets.UTF_8));
        resolveTimes(seed, now());
        synchronized (LOCK) { state = seed; }
    }

    /** Turns seed strings like "now-2d" into epoch ms (keys ending in _ms) or "yyyy-MM-dd HH:mm:ss" UTC. */
    private static Object resolveTimes(Object value, long now) throws Exception {
        if (value instanceof JSONObject) {
            JSONObject object = (JSONObject) value;
            for (Iterator<String> keys = object.keys(); keys.hasNext();) {
                String key = keys.next();
                Object item = object.get(key), resolved = resolveTimes(item, now);
                object.put(key, resolved != item && key.endsWith("_ms") ? parseTime((String) resolved) : resolved);
            }
        } else if (value instanceof JSONArray) {
            JSONArray array = (JSONArray) value;
            for (int i = 0; i < array.length(); i++) array.put(i, resolveTimes(array.get(i), now));
        } else if (value instanceof String) {
            Matcher m = RELATIVE.matcher((String) value);
            if (m.matches()) return time(now + Long.parseLong(m.group(1)) * Map.of("d", DAY, "h", 3_600_000L, "m", 60_000L, "s", 1000L).get(m.group(2)));
        }
        return value;
    }

    private static void handle(HttpExchange exchange) {
        int status = 200;
        String type = "application/json; charset=utf-8";
        byte[] out;
        try {
            Req request = new Req(exchange);
            synchronized (LOCK) {
                Object result = route(request);
                if (result instanceof byte[]) type = "audio/wav";
                out = result instanceof byte[] ? (byte[]) result : result.toString().getBytes(StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            // ApiError carries its status and code; malformed request fields answer 400; anything else is a stand-in bug.
            if (!(e instanceof ApiError) && !(e instanceof JSONException)) e.printStackTrace();
            status = e instanceof ApiError ? ((ApiError) e).status : e instanceof JSONException ? 400 : 500;
            String code = e instanceof ApiError ? ((ApiError) e).code : e instanceof JSONException ? "invalid_request" : "server_error";
            out = ("{\"error\":\"" + code + "\"}").getBytes(StandardCharsets.UTF_8);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", type);
            exchange.getResponseHeaders().set("Cache-Control", "no-store");
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream body = exchange.getResponseBody()) { body.write(out); }
        } catch (Exception ignored) {
            // The client went away; nothing to answer.
        } finally {
            exchange.close();
        }
    }

    @SuppressWarnings("serial")
    private static final class ApiError extends RuntimeException {
        final int status;
        final String code;
        ApiError(int status, String code) { super(code); this.status = status; this.code = code; }
    }

    private static ApiError fail(int status, String code) { return new ApiError(status, code); }

    /** One request: method (a POST may carry X-HTTP-Method-Override), path segments, query, JSON body, bearer token. */
    private static final class Req {
        final String method;
        final String[] segments;
        final Map<String, String> query = new HashMap<>();
        final JSONObject body;
        final String token;
        String arg; // the "*" segment of the last matched route

        Req(HttpExchange exchange) throws Exception {
            String verb = exchange.getRequestMethod().toUpperCase(Locale.US);
            String override = exchange.getRequestHeaders().getFirst("X-HTTP-Method-Override");
            method = "POST".equals(verb) && override != null ? override.toUpperCase(Locale.US) : verb;
            segments = exchange.getRequestURI().getPath().replaceAll("/+$", "").split("/");
            String raw = exchange.getRequestURI().getRawQuery();
            if (raw != null) for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                if (kv.length == 2) query.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
            }
            String text;
            try (InputStream in = exchange.getRequestBody()) { text = new String(in.readAllBytes(), StandardCharsets.UTF_8).trim(); }
            try {
                body = text.isEmpty() ? new JSONObject() : new JSONObject(text);
            } catch (JSONException e) {
                throw fail(400, "invalid_json");
            }
            String auth = exchange.getRequestHeaders().getFirst("Authorization");
            token = auth != null && auth.startsWith("Bearer ") ? auth.substring(7).trim() : "";
        }

        /** Matches method and path; a "*" segment is kept in arg. */
        boolean at(String verb, String pattern) {
            String[] want = pattern.split("/");
            if (!verb.equals(method) || want.length != segments.length) return false;
            for (int i = 0; i < want.length; i++) {
                if ("*".equals(want[i])) arg = segments[i];
                else if (!want[i].equals(segments[i])) return false;
            }
            return true;
        }

        int offset() {
            try { return Math.max(0, Integer.parseInt(query.getOrDefault("offset", "0"))); }
            catch (NumberFormatException e) { throw fail(400, "invalid_offset"); }
        }

        JSONObject user() throws Exception {
            JSONObject user = token.isEmpty() ? null : userById(str(map("sessions"), token));
            if (user == null) throw fail(401, "unauthorized");
            if ("disabled".equals(str(user, "status"))) throw fail(403, "account_disabled");
            return user;
        }
    }

    // ---- routes

    private static Object route(Req r) throws Exception {
        JSONObject b = r.body;
        if (r.at("POST", "/_stub/reset")) { reseed(); return obj("reset", true); }
        // Owner-only areas answer 403 for any other signed-in account.
        if (r.segments.length > 2 && "api".equals(r.segments[1]) && List.of("owner", "admin").contains(r.segments[2])
                && !r.user().optBoolean("owner")) throw fail(403, "forbidden");

        if (r.at("POST", "/api/auth/login")) return login(b);
        if (r.at("POST", "/api/auth/signup")) return signup(b);
        if (r.at("GET", "/api/me")) return me(r.user());

        if (r.at("GET", "/api/voicemails")) return obj("voicemails", new JSONArray(voicemailsOf(r.user(), "inbox")));
        if (r.at("GET", "/api/voicemails/trash")) return obj("voicemails", new JSONArray(voicemailsOf(r.user(), "trash")));
        if (r.at("GET", "/api/voicemails/*/audio")) return voicemailAudio(own("voicemails", r.user(), r.arg));
        if (r.at("POST", "/api/voicemails/*/trash")) return moveVoicemail(own("voicemails", r.user(), r.arg), "inbox", "trash");
        if (r.at("POST", "/api/voicemails/*/restore")) return moveVoicemail(own("voicemails", r.user(), r.arg), "trash", "inbox");
        if (r.at("POST", "/api/voicemails/*/read")) return own("voicemails", r.user(), r.arg).put("read", true);
        if (r.at("GET", "/api/storage")) return storage(r.user());
        if (r.at("GET", "/api/storage/voicemails")) return cloudFiles(r.user());
        if (r.at("GET", "/api/storage/backup")) return backupStatus(r.user());
        if (r.at("POST", "/api/storage/backup/recording")) return backup(r.user(), own("voicemails", r.user(), str(b, "voicemail_id")));
        if (r.at("GET", "/api/recovery")) return recovery(r.user(), r.offset());
        if (r.at("POST", "/api/recovery/*/request")) return recoveryRequest(r.user(), own("voicemails", r.user(), r.arg));
        if (r.at("POST", "/api/recovery/*/restore")) return recoveryRestore(own("voicemails", r.user(), r.arg));
        if (r.at("GET", "/api/admin/recovery/requests")) return adminRecovery(r.offset());
        if (r.at("POST", "/api/admin/recovery/requests/*/restore")) return adminRecoveryDecide(found("recovery_requests", r.arg), b, true);
        if (r.at("POST", "/api/admin/recovery/requests/*/deny")) return adminRecoveryDecide(found("recovery_requests", r.arg), b, false);
        if (r.at("GET", "/api/spam/preferences")) return r.user().getJSONObject("spam");
        if (r.at("PUT", "/api/spam/preferences")) return saveSpam(r.user().getJSONObject("spam"), b);

        if (r.at("GET", "/api/plans/features")) return planFeatures(r.user());
        for (String kind : List.of("subscription", "storage", "ai")) {
            String path = "/api/billing/play" + ("subscription".equals(kind) ? "" : "/" + kind);
            if (r.at("GET", path)) return playStatus(r.user(), kind);
            if (r.at("POST", path)) return playSync(r.user(), b, kind);
        }
        if (r.at("POST", "/api/billing/checkout")) return websiteBilling(r.user(), str(b, "plan"), true);
        if (r.at("POST", "/api/billing/manage")) return websiteBilling(r.user(), str(b, "plan"), false);

        if (r.at("GET", "/api/referrals/me")) return obj("code", str(r.user(), "referral_code"));
        if (r.at("GET", "/api/referrals/rewards")) return referralRewards(r.user());
        if (r.at("GET", "/api/cash/status")) return cashStatus(r.user());
        if (r.at("POST", "/api/cash/enroll")) return cashEnroll(r.user(), b);
        if (r.at("POST", "/api/cash/claim")) return cashClaim(r.user());
        if (r.at("GET", "/api/owner/cash-rewards")) return ownerCash();
        if (r.at("POST", "/api/owner/cash-rewards/*/send")) return ownerCashSend(found("cash_awards", r.arg), b);
        if (r.at("POST", "/api/owner/cash-rewards/*/refresh")) return obj("award", awardJson(found("cash_awards", r.arg)));

        if (r.at("POST", "/api/support/live")) return supportLive(r.user(), b);
        if (r.at("POST", "/api/support/messages")) return supportSend(r.user(), id(r.user()), "customer", b);
        if (r.at("POST", "/api/support/read")) return supportRead(id(r.user()), "admin", b);
        if (r.at("POST", "/api/admin/support/live")) return adminSupportLive(b);
        if (r.at("POST", "/api/admin/support/reply")) return supportSend(r.user(), id(existing(str(b, "user_id"))), "admin", b);
        if (r.at("POST", "/api/admin/support/read")) return supportRead(id(existing(str(b, "user_id"))), "customer", b);

        if (r.at("GET", "/api/ai/account")) return aiAccount(r.user());
        if (r.at("GET", "/api/ai/settings")) return aiSettings(r.user());
        if (r.at("PUT", "/api/ai/settings")) { saveAiSettings(r.user(), b); return aiSettings(r.user()); }
        if (r.at("GET", "/api/ai/calls")) return obj("calls", new JSONArray(newestFirst(where("ai_calls", "user_id", id(r.user())), "created_at")));
        if (r.at("GET", "/api/ai/live")) return liveCalls(r.user());
        if (r.at("GET", "/api/ai/live/*")) return liveView(liveCall(r.user(), r.arg));
        if (r.at("POST", "/api/ai/live/*/control")) return liveControl(r.user(), liveCall(r.user(), r.arg), b);
        if (r.at("POST", "/api/ai/live/*/listen")) return obj("lease", listen(liveCall(r.user(), r.arg)));
        if (r.at("POST", "/api/ai/live/*/stop-listening")) return stopListening(liveCall(r.user(), r.arg), str(b, "lease"));
        if (r.at("GET", "/api/ai/native-route")) return nativeRoute(r.user());
        if (r.at("GET", "/v1/ai/settings")) return aiSettings(r.user());
        if (r.at("PUT", "/v1/ai/settings")) return v1SaveSettings(r.user(), b);
        if (r.at("GET", "/v1/calls")) return v1Calls(r.user());
        if (r.at("GET", "/v1/calls/*")) return obj("call", liveView(liveCall(r.user(), r.arg)));
        if (r.at("POST", "/v1/calls/*/actions")) return v1Action(r.user(), liveCall(r.user(), r.arg), b);

        if (r.at("POST", "/api/calling/live-test")) return liveTest(r.user(), b);
        if (r.at("POST", "/api/push/token")) return pushToken(r.user(), str(b, "token"));
        if (r.at("GET", "/api/calling/recordings")) return obj("recordings", new JSONArray(newestFirst(where("recordings", "user_id", id(r.user())), "created_at")));
        if (r.at("PATCH", "/api/calling/recordings/*")) return renameRecording(own("recordings", r.user(), r.arg), str(b, "title").trim());
        if (r.at("DELETE", "/api/calling/recordings/*")) { remove("recordings", own("recordings", r.user(), r.arg)); return obj("deleted", true); }
        if (r.at("GET", "/api/calling/recordings/*/audio")) return recordingAudio(own("recordings", r.user(), r.arg));
        if (r.at("GET", "/api/forwarding")) return forwarding(r.user());
        if (r.at("POST", "/api/forwarding/verify")) return verifyForwarding(r.user(), str(b, "carrier").trim());

        if (r.at("GET", "/api/owner/dashboard")) return obj("stats", dashboardStats());
        if (r.at("GET", "/api/owner/users")) return ownerUsers();
        if (r.at("POST", "/api/owner/user")) return ownerEditUser(existing(str(b, "user_id")), b);
        if (r.at("GET", "/api/owner/user/complimentary")) return complimentary(existing(r.query.get("user_id")));
        if (r.at("POST", "/api/owner/user/complimentary")) return saveComplimentary(existing(str(b, "user_id")), b);
        if (r.at("GET", "/api/owner/billing")) return ownerBilling();
        if (r.at("GET", "/api/owner/administrators")) return administrators();
        if (r.at("GET", "/api/owner/config")) return obj("settings", map("config"));
        if (r.at("PUT", "/api/owner/config")) return saveConfig(b.optJSONObject("settings"));
        if (r.at("GET", "/api/owner/logs")) return obj("entries", new JSONArray(newestFirst(all("logs"), "created_at")));
        throw fail(404, "not_found");
    }

    // ---- helpers

    /** Builds an object from key/value pairs; a Java null becomes JSON null. */
    private static JSONObject obj(Object... pairs) throws Exception {
        JSONObject out = new JSONObject();
        for (int i = 0; i < pairs.length; i += 2) out.put((String) pairs[i], pairs[i + 1] == null ? JSONObject.NULL : pairs[i + 1]);
        return out;
    }

    /** A copy of the named fields only. */
    private static JSONObject pick(JSONObject source, String... keys) throws Exception { return new JSONObject(source, keys); }

    /** The string at key, or "" for a missing key or JSON null. */
    private static String str(JSONObject o, String key) { return o == null || o.isNull(key) ? "" : o.optString(key); }

    private static Object orNull(String value) { return value.isEmpty() ? JSONObject.NULL : value; }

    private static String id(JSONObject user) { return str(user, "user_id"); }

    private static JSONArray list(String name) throws Exception {
        if (!state.has(name)) state.put(name, new JSONArray());
        return state.getJSONArray(name);
    }

    private static JSONObject map(String name) throws Exception {
        if (!state.has(name)) state.put(name, new JSONObject());
        return state.getJSONObject(name);
    }

    private static boolean flag(String setting) throws Exception { return map("config").optBoolean(setting); }

    /** Items of a state list whose key equals value; a null value gives every item. */
    private static List<JSONObject> where(String name, String key, String value) throws Exception {
        List<JSONObject> out = new ArrayList<>();
        JSONArray array = list(name);
        for (int i = 0; i < array.length(); i++) {
            JSONObject item = array.getJSONObject(i);
            if (value == null || value.equals(str(item, key))) out.add(item);
        }
        return out;
    }

    private static List<JSONObject> all(String name) throws Exception { return where(name, "", null); }

    private static JSONObject find(String name, String key, String value) throws Exception {
        if (value == null) return null;
        List<JSONObject> found = where(name, key, value);
        return found.isEmpty() ? null : found.get(0);
    }

    /** The item with this "id", or 404. */
    private static JSONObject found(String name, String id) throws Exception {
        JSONObject item = find(name, "id", id);
        if (item == null) throw fail(404, "not_found");
        return item;
    }

    /** The item with this "id" belonging to the user, or 404. */
    private static JSONObject own(String name, JSONObject user, String id) throws Exception {
        JSONObject item = find(name, "id", id);
        if (item == null || !str(item, "user_id").equals(id(user))) throw fail(404, "not_found");
        return item;
    }

    private static void remove(String name, JSONObject item) throws Exception {
        JSONArray array = list(name);
        for (int i = 0; i < array.length(); i++) if (array.get(i) == item) { array.remove(i); return; }
    }

    /** Sorts newest first on a "yyyy-MM-dd HH:mm:ss" field; within one second, later-added items come first. */
    private static List<JSONObject> newestFirst(List<JSONObject> items, String key) {
        Collections.reverse(items);
        items.sort((a, c) -> str(c, key).compareTo(str(a, key)));
        return items;
    }

    private static JSONObject page(String key, List<JSONObject> rows, int offset) throws Exception {
        return obj(key, new JSONArray(rows.subList(Math.min(offset, rows.size()), Math.min(rows.size(), offset + PAGE))), "has_more", rows.size() > offset + PAGE);
    }

    private static long now() { return System.currentTimeMillis(); }

    private static String time(long ms) { return TIME.format(Instant.ofEpochMilli(ms)); }

    private static long parseTime(String value) { return LocalDateTime.parse(value.replace(' ', 'T')).toInstant(ZoneOffset.UTC).toEpochMilli(); }

    private static long monthStart() { return ZonedDateTime.now(ZoneOffset.UTC).withDayOfMonth(1).toLocalDate().atStartOfDay(ZoneOffset.UTC).toInstant().toEpochMilli(); }

    private static String nextId(String prefix) throws Exception {
        state.put("seq", state.optInt("seq", 1000) + 1);
        return prefix + state.getInt("seq");
    }

    private static String randomHex(int bytes) {
        byte[] value = new byte[bytes];
        RANDOM.nextBytes(value);
        return HexFormat.of().formatHex(value);
    }

    private static void log(String message) throws Exception { list("logs").put(obj("created_at", time(now()), "message", message)); }

    private static JSONObject userById(String id) throws Exception { return find("users", "user_id", id); }

    private static String name(String userId) throws Exception { return str(userById(userId), "display_name"); }

    private static JSONObject existing(String userId) throws Exception {
        JSONObject user = userById(userId);
        if (user == null) throw fail(404, "user_not_found");
        return user;
    }

    private static int rank(String plan) { return Math.max(0, PLANS.indexOf(plan)); }

    private static JSONObject planById(String id) throws Exception { return find("plans", "id", id); }

    private static void confirm(JSONObject body, String expected) {
        if (!expected.equals(str(body, "confirmation"))) throw fail(400, "confirmation_required");
    }

    // ---- account

    private static JSONObject userByEmail(String email) throws Exception {
        for (JSONObject user : all("users")) if (str(user, "email").equalsIgnoreCase(email.trim())) return user;
        return null;
    }

    private static JSONObject session(JSONObject user) throws Exception {
        String token = "tok-" + randomHex(16);
        map("sessions").put(token, id(user));
        return obj("token", token, "user_id", id(user));
    }

    private static JSONObject login(JSONObject b) throws Exception {
        JSONObject user = userByEmail(str(b, "email"));
        if (user == null || !str(user, "password").equals(str(b, "password"))) throw fail(401, "invalid_credentials");
        if ("disabled".equals(str(user, "status"))) throw fail(403, "account_disabled");
        return session(user);
    }

    /** Same rule as TeltetecInvite.normalize: "VOX-" plus 18 hex digits, or the 18 digits alone. */
    private static String normalizeInvite(String value) {
        String code = value.trim().toUpperCase(Locale.US);
        return code.matches("VOX-[0-9A-F]{18}") ? code : code.matches("[0-9A-F]{18}") ? "VOX-" + code : "";
    }

    private static JSONObject signup(JSONObject b) throws Exception {
        String email = str(b, "email").trim().toLowerCase(Locale.US), name = str(b, "display_name").trim(), invite = str(b, "invite_code");
        if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw fail(400, "invalid_email");
        if (str(b, "password").length() < 8) throw fail(400, "weak_password");
        if (name.isEmpty() || name.length() > 80) throw fail(400, "invalid_display_name");
        if (userByEmail(email) != null) throw fail(409, "email_in_use");
        JSONObject referrer = find("users", "referral_code", normalizeInvite(invite));
        if (!invite.isBlank() && (normalizeInvite(invite).isEmpty() || referrer == null)) throw fail(400, "invalid_invite_code");
        // A new account is a copy of the seed's new_user_template plus what the sign-up gives it.
        String id = nextId("usr-");
        JSONObject user = new JSONObject(map("new_user_template").toString()).put("user_id", id).put("display_name", name).put("email", email)
                .put("password", str(b, "password")).put("created_at", time(now())).put("recipient_id", "rcp-" + id.substring(4))
                .put("referral_code", "VOX-" + randomHex(9).toUpperCase(Locale.US)).put("play_account_id", "play-acct-" + id)
                .put("referred_by", referrer == null ? JSONObject.NULL : id(referrer));
        user.getJSONObject("forwarding").put("forwarding_number", "+1555778" + id.substring(id.length() - 4));
        list("users").put(user);
        log("Account created: " + name + (referrer == null ? "" : " (referred by " + str(referrer, "display_name") + ")"));
        return session(user);
    }

    private static JSONObject me(JSONObject u) throws Exception {
        return pick(u, "user_id", "display_name", "email", "phone_e164", "owner", "recipient_id").put("plan", effectivePlan(u));
    }

    // ---- plans and purchases

    /** A paid plan counts only while paid time remains. */
    private static String paidPlan(JSONObject u) { return u.optLong("paid_until_ms") > now() ? str(u, "paid_plan") : ""; }

    private static JSONObject activeGrant(JSONObject u) {
        JSONObject grant = u.optJSONObject("comp_grant");
        if (grant == null || !"active".equals(str(grant, "status"))) return null;
        return grant.isNull("expires_at_ms") || grant.optLong("expires_at_ms") > now() ? grant : null;
    }

    /** Owners are Ultimate; anyone else gets the better of the paid plan, an active complimentary grant and an active Premium trial. */
    private static String effectivePlan(JSONObject u) {
        if (u.optBoolean("owner")) return "ultimate";
        String best = paidPlan(u).isEmpty() ? "free" : paidPlan(u);
        JSONObject trial = u.optJSONObject("premium_trial");
        if (trial != null && "active".equals(str(trial, "status")) && trial.optLong("ends_at_ms") > now() && rank("premium") > rank(best)) best = "premium";
        JSONObject grant = activeGrant(u);
        return grant != null && rank(str(grant, "plan")) > rank(best) ? str(grant, "plan") : best;
    }

    private static boolean includes(JSONObject plan, String feature) throws Exception {
        JSONArray ids = plan.getJSONArray("features");
        for (int i = 0; i < ids.length(); i++) if (feature.equals(ids.getString(i))) return true;
        return false;
    }

    /** Usage this UTC month: voicemail seconds, each recording rounded up to a minute (transcription: exact, transcribed only), against the plan's minutes. */
    private static JSONObject usage(JSONObject u, boolean transcribed) throws Exception {
        long total = 0;
        for (JSONObject v : where("voicemails", "user_id", id(u))) {
            if (v.optBoolean("has_audio") && parseTime(str(v, "received_at")) >= monthStart() && (!transcribed || !str(v, "transcript").isEmpty())) {
                total += transcribed ? v.optLong("duration_seconds") : (v.optLong("duration_seconds") + 59) / 60 * 60;
            }
        }
        long limit = planById(effectivePlan(u)).getLong(transcribed ? "transcription_minutes" : "recording_minutes") * 60;
        return obj("available", true, "reserved_seconds", total, "limit_seconds", u.optBoolean("owner") ? null : limit);
    }

    private static JSONObject planFeatures(JSONObject u) throws Exception {
        boolean owner = u.optBoolean("owner");
        JSONObject plan = planById(effectivePlan(u)), config = map("config");
        String paid = paidPlan(u), provider = paid.isEmpty() ? "" : str(u, "provider");
        JSONArray features = new JSONArray();
        for (JSONObject f : all("features")) {
            features.put(pick(f, "id", "label", "status").put("enabled", "available".equals(str(f, "status")) && (owner || includes(plan, str(f, "id")))));
        }
        JSONObject out = obj("owner", owner, "current_plan", effectivePlan(u), "play_plan", "play".equals(provider) ? paid : "",
                "stripe_plan", "stripe".equals(provider) ? paid : "", "paypal_plan", "paypal".equals(provider) ? paid : "",
                "billing_provider", provider.isEmpty() ? str(config, "billing_provider") : provider, "premium_trial", u.get("premium_trial"),
                "voicemail_usage", usage(u, false), "transcription_usage", usage(u, true), "features", features,
                "website_checkout", obj("enabled", flag("website_checkout_enabled"), "mode", str(config, "website_checkout_mode"),
                        "provider", str(config, "website_checkout_provider")),
                "addons", obj("ai_answering", obj("unlimited", aiUnlimited(u))));
        if (activeGrant(u) != null) out.put("complimentary", pick(activeGrant(u), "plan", "expires_at_ms"));
        return out;
    }

    private static JSONObject playStatus(JSONObject u, String kind) throws Exception {
        boolean enabled = map("config").optBoolean("play_billing_enabled", true), subscription = "subscription".equals(kind);
        String current = "storage".equals(kind) ? str(u, "storage_product_id") : "";
        if (subscription && "play".equals(str(u, "provider")) && !paidPlan(u).isEmpty()) current = "teltetec_" + paidPlan(u);
        String blocked = u.optBoolean("owner") ? "owner_access_included" : "";
        if (subscription && !paidPlan(u).isEmpty() && !"play".equals(str(u, "provider"))) blocked = "existing_" + str(u, "provider") + "_subscription";
        return obj("enabled", enabled, "account_id", str(u, "play_account_id"), "checkout_enabled", enabled && blocked.isEmpty(),
                "current_product_id", current, "checkout_blocked_reason", blocked);
    }

    private static JSONObject entitlement(JSONObject u, String kind) throws Exception {
        if ("storage".equals(kind)) return pick(u, "storage_product_id", "storage_quota_bytes");
        if ("ai".equals(kind)) return obj("available_seconds", aiAvailable(u));
        return obj("plan", paidPlan(u), "provider", str(u, "provider"), "paid_until_ms", u.optLong("paid_until_ms"));
    }

    /**
     * Google Play cannot be asked here: a known purchase token answers from state, an unknown token with a
     * product_id is recorded as a new purchase and applied, and an unknown token alone stays pending.
     */
    private static JSONObject playSync(JSONObject u, JSONObject b, String kind) throws Exception {
        String token = str(b, "purchase_token"), product = str(b, "product_id");
        if (token.isEmpty()) throw fail(400, "purchase_token_required");
        JSONObject known = find("play_purchases", "token", token);
        if (known != null) {
            if (!str(known, "user_id").equals(id(u))) throw fail(409, "purchase_linked_to_other_account");
            if (!str(known, "kind").equals(kind)) throw fail(400, "wrong_product_type");
            return obj("result", "already_synced", "enabled", true, "entitlement", entitlement(u, kind), "credited_seconds", 0);
        }
        if (product.isEmpty()) return obj("result", "pending", "enabled", true);
        long credited = 0;
        JSONObject storagePlan = find("storage_plans", "product_id", product);
        Matcher minutes = Pattern.compile(".*_(10|25|60)").matcher(product);
        if ("subscription".equals(kind) && product.startsWith("teltetec_") && rank(product.substring(9)) > 0) {
            if (paidPlan(u).isEmpty()) u.put("paid_since_ms", now());
            u.put("paid_plan", product.substring(9)).put("provider", "play").put("paid_until_ms", now() + 30 * DAY);
        } else if ("storage".equals(kind) && storagePlan != null) {
            u.put("storage_product_id", product).put("storage_quota_bytes", storagePlan.getLong("quota_bytes"));
        } else if ("ai".equals(kind) && minutes.matches()) {
            credited = Long.parseLong(minutes.group(1)) * 60;
            u.getJSONObject("ai").put("purchased_seconds", u.getJSONObject("ai").optLong("purchased_seconds") + credited);
        } else throw fail(400, "unknown_product");
        list("play_purchases").put(obj("token", token, "user_id", id(u), "product_id", product, "kind", kind));
        log("Google Play purchase " + product + " confirmed for " + str(u, "display_name"));
        return obj("result", "active", "enabled", true, "entitlement", entitlement(u, kind), "credited_seconds", credited);
    }

    /** Website checkout (off unless the owner config turns it on) answers a checkout.example address. */
    private static JSONObject websiteBilling(JSONObject u, String plan, boolean checkout) throws Exception {
        if (!flag("website_checkout_enabled")) throw fail(409, "website_checkout_disabled");
        if (checkout && rank(plan) == 0) throw fail(400, "invalid_plan");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest((id(u) + ":" + plan + ":" + nextId("co-")).getBytes(StandardCharsets.UTF_8));
        return obj("url", "https://checkout.example/checkout/" + HexFormat.of().formatHex(digest));
    }

    // ---- voicemail, storage and backups

    /** A user's voicemails (status inbox, trash or archived; null for all), newest first. */
    private static List<JSONObject> voicemailsOf(JSONObject u, String status) throws Exception {
        List<JSONObject> out = where("voicemails", "user_id", id(u));
        if (status != null) out.removeIf(v -> !status.equals(str(v, "status")));
        return newestFirst(out, "received_at");
    }

    private static JSONObject moveVoicemail(JSONObject v, String from, String to) throws Exception {
        if (!from.equals(str(v, "status"))) throw fail(409, "invalid_state");
        return v.put("status", to);
    }

    private static byte[] voicemailAudio(JSONObject v) {
        if (!v.optBoolean("has_audio")) throw fail(404, "no_audio");
        if (!v.optBoolean("source_available") && !v.optBoolean("backup_verified")) throw fail(410, "recording_source_unavailable");
        return wav(str(v, "id"), v.optInt("duration_seconds"));
    }

    /** An 8 kHz 16-bit mono tone as long as the message (half a second at least) whose pitch depends on the id. */
    private static byte[] wav(String id, int seconds) {
        int rate = 8000, samples = Math.max(rate / 2, rate * seconds);
        double pitch = 330 + Math.floorMod(id.hashCode(), 5) * 55;
        ByteBuffer out = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        out.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVEfmt ".getBytes(StandardCharsets.US_ASCII))
                .putInt(16).putShort((short) 1).putShort((short) 1).putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16)
                .put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++) {
            double fade = Math.min(1.0, Math.min(i, samples - i) / 400.0);
            out.putShort((short) (Math.sin(2 * Math.PI * pitch * i / rate) * 8000 * fade));
        }
        return out.array();
    }

    /** Bytes counted against the storage quota: the same bytes GET /api/storage reports. */
    private static long stored(JSONObject u) throws Exception {
        JSONObject s = storage(u);
        return s.getLong("bytes") + s.getLong("transcription_bytes") + s.getLong("account_data_bytes");
    }

    /** Voicemail audio in the cloud is the verified backups. */
    private static JSONObject storage(JSONObject u) throws Exception {
        long audio = 0, text = 0;
        for (JSONObject v : voicemailsOf(u, null)) {
            if (v.optBoolean("backup_verified")) audio += v.optLong("size_bytes");
            text += str(v, "transcript").getBytes(StandardCharsets.UTF_8).length;
        }
        return obj("bytes", audio, "transcription_bytes", text, "account_data_bytes", u.optLong("account_data_bytes"),
                "quota_bytes", u.optLong("storage_quota_bytes"), "complete", true);
    }

    /** Cloud voicemail files are the verified backups. */
    private static JSONObject cloudFiles(JSONObject u) throws Exception {
        JSONArray files = new JSONArray();
        for (JSONObject v : voicemailsOf(u, null)) {
            if (v.optBoolean("backup_verified")) files.put(pick(v, "caller_e164", "caller_name", "received_at", "size_bytes").put("voicemail_id", str(v, "id")));
        }
        return obj("files", files);
    }

    private static JSONObject backupStatus(JSONObject u) throws Exception {
        int verified = 0, textOnly = 0;
        List<JSONObject> needs = new ArrayList<>();
        for (JSONObject v : voicemailsOf(u, null)) {
            if (!v.optBoolean("has_audio")) textOnly++;
            else if (v.optBoolean("backup_verified")) verified++;
            else needs.add(v);
        }
        long quota = u.optLong("storage_quota_bytes");
        boolean entitled = quota > 0;
        return obj("scan_complete", true, "upload_available", entitled, "reason", entitled ? "" : "storage_plan_required",
                "verified_recordings", verified, "needs_backup", needs.size(), "text_only_messages", textOnly, "stored_bytes", stored(u),
                "entitled", entitled, "quota_bytes", entitled ? quota : null, "available_for_backup_bytes", entitled ? Math.max(0, quota - stored(u)) : null,
                "recordings", new JSONArray(needs.subList(0, Math.min(50, needs.size()))), "has_more", needs.size() > 50);
    }

    /** Backs up one voicemail's audio: marks it verified and counts its bytes against the quota. */
    private static JSONObject backup(JSONObject u, JSONObject v) throws Exception {
        if (!v.optBoolean("has_audio")) throw fail(409, "text_only_message");
        if (!v.optBoolean("backup_verified")) {
            if (!v.optBoolean("source_available")) throw fail(409, "recording_source_unavailable");
            if (u.optLong("storage_quota_bytes") <= 0) throw fail(409, "storage_plan_required");
            if (stored(u) + v.optLong("size_bytes") > u.optLong("storage_quota_bytes")) throw fail(409, "storage_quota_exceeded");
            v.put("backup_verified", true);
        }
        return obj("success", true, "voicemail_id", str(v, "id"), "stored_bytes", stored(u));
    }

    private static JSONObject saveSpam(JSONObject spam, JSONObject b) throws Exception {
        if (b.has("sensitivity") && !List.of("low", "balanced", "high").contains(str(b, "sensitivity"))) throw fail(400, "invalid_sensitivity");
        if (b.has("enabled")) spam.put("enabled", b.getBoolean("enabled"));
        if (b.has("sensitivity")) spam.put("sensitivity", str(b, "sensitivity"));
        return spam;
    }

    // ---- recovery: archived voicemails sit in the vault until archive_expires_at_ms

    private static String recoveryState(JSONObject v) throws Exception {
        JSONObject member = userById(str(v, "user_id"));
        if (member == null || planById(effectivePlan(member)).optInt("recovery_days") <= 0) return "plan_upgrade_required";
        if (v.optLong("archive_expires_at_ms") < now()) return "archive_not_found_or_expired";
        if (!v.optBoolean("has_audio")) return "text_only";
        return v.optBoolean("backup_verified") ? "audio_ready" : "backup_audio_missing";
    }

    private static boolean restorable(JSONObject v) throws Exception {
        return "archived".equals(str(v, "status")) && List.of("audio_ready", "text_only").contains(recoveryState(v));
    }

    private static JSONObject recoveryRow(JSONObject v) throws Exception {
        return pick(v, "caller_e164").put("voicemail_id", str(v, "id")).put("expires_at", time(v.optLong("archive_expires_at_ms")))
                .put("recovery_state", recoveryState(v)).put("can_restore", restorable(v));
    }

    private static JSONObject recovery(JSONObject u, int offset) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject v : voicemailsOf(u, "archived")) rows.add(recoveryRow(v));
        return page("archives", rows, offset).put("recoverable_for_days", planById(effectivePlan(u)).optInt("recovery_days"))
                .put("requests", new JSONArray(where("recovery_requests", "user_id", id(u))));
    }

    private static JSONObject recoveryRequest(JSONObject u, JSONObject v) throws Exception {
        if (!restorable(v)) throw fail(409, "recovery_unavailable");
        JSONObject request = find("recovery_requests", "voicemail_id", str(v, "id"));
        if (request == null) {
            request = obj("id", nextId("rr-"), "user_id", id(u), "voicemail_id", str(v, "id"), "created_at", time(now()));
            list("recovery_requests").put(request);
            log("Recovery request " + str(request, "id") + " opened by " + str(u, "display_name"));
        }
        return obj("requested", true, "request_id", str(request, "id"));
    }

    /** Puts an archived voicemail back in its owner's inbox and closes any request for it. */
    private static JSONObject recoveryRestore(JSONObject v) throws Exception {
        if (!restorable(v)) throw fail(409, "recovery_unavailable");
        v.put("status", "inbox");
        for (JSONObject q : where("recovery_requests", "voicemail_id", str(v, "id"))) remove("recovery_requests", q);
        return obj("restored", true, "voicemail_id", str(v, "id"));
    }

    private static JSONObject adminRecovery(int offset) throws Exception {
        List<JSONObject> rows = new ArrayList<>();
        for (JSONObject q : newestFirst(all("recovery_requests"), "created_at")) {
            JSONObject v = find("voicemails", "id", str(q, "voicemail_id"));
            if (v != null) rows.add(recoveryRow(v).put("id", str(q, "id")).put("user_id", str(q, "user_id"))
                    .put("display_name", name(str(q, "user_id"))).put("created_at", str(q, "created_at")));
        }
        return page("requests", rows, offset).put("total_pending", rows.size());
    }

    private static JSONObject adminRecoveryDecide(JSONObject request, JSONObject b, boolean restore) throws Exception {
        confirm(b, restore ? "RESTORE_TO_ORIGINAL_ACCOUNT" : "DENY_RECOVERY_REQUEST");
        if (restore) recoveryRestore(found("voicemails", str(request, "voicemail_id")));
        else remove("recovery_requests", request);
        log("Recovery request " + str(request, "id") + (restore ? " restored to the original account" : " denied"));
        return restore ? obj("restored", true) : obj("denied", true);
    }

    // ---- referrals and cash offer

    /** A referred friend is "qualified" after 30 paid days, "maturing" before that, else "inactive" or "signed_up". */
    private static String referralStatus(JSONObject friend) {
        if (!"active".equals(str(friend, "status"))) return "inactive";
        if (paidPlan(friend).isEmpty()) return "signed_up";
        return now() - friend.optLong("paid_since_ms") >= 30 * DAY ? "qualified" : "maturing";
    }

    private static int referrals(JSONObject u, String status) throws Exception {
        int count = 0;
        // CashReferralUi's rules: only friends on paid PayPal subscriptions count.
        for (JSONObject f : where("users", "referred_by", id(u))) if (status.equals(referralStatus(f)) && "paypal".equals(str(f, "provider"))) count++;
        return count;
    }

    private static JSONObject referralRewards(JSONObject u) throws Exception {
        JSONArray rewards = new JSONArray();
        for (JSONObject f : newestFirst(where("users", "referred_by", id(u)), "created_at")) {
            String plan = paidPlan(f);
            rewards.put(obj("description", "Referral: " + str(f, "display_name") + (plan.isEmpty() ? " (not paid yet)" : " on " + plan),
                    "status", referralStatus(f), "created_at", str(f, "created_at")));
        }
        return obj("rewards", rewards);
    }

    private static JSONObject awardJson(JSONObject a) throws Exception {
        return new JSONObject(a.toString()).put("display_name", name(str(a, "user_id")));
    }

    private static JSONObject cashStatus(JSONObject u) throws Exception {
        JSONObject campaign = map("cash_campaign"), cash = u.getJSONObject("cash"), award = find("cash_awards", "user_id", id(u));
        boolean enrolled = cash.optBoolean("enrolled"), eligible = !u.optBoolean("owner") && !paidPlan(u).isEmpty();
        boolean open = campaign.optBoolean("enabled") && campaign.optLong("enroll_until_ms") > now();
        int qualified = referrals(u, "qualified"), maturing = referrals(u, "maturing");
        boolean claim = enrolled && eligible && award == null && qualified >= 10;
        String message = award != null ? "Your $10 reward request is " + str(award, "status").replace('_', ' ') + "."
                : claim ? "All 10 referrals qualify. Request your $10 reward review."
                : enrolled ? qualified + " of 10 referrals qualify; " + maturing + (maturing == 1 ? " is" : " are") + " still in their first 30 paid days."
                : !eligible ? "A paid Plus, Premium or Ultimate subscription is required to join."
                : open ? "Join the offer to start counting your paid referrals." : "Enrollment for this offer is closed.";
        JSONObject out = obj("enrolled", enrolled, "qualified_count", qualified, "maturing_count", maturing, "message", message,
                "enrollment_ends_at_ms", campaign.optLong("enroll_until_ms"),
                "deadline_ms", enrolled ? cash.optLong("enrolled_at_ms") + campaign.optLong("deadline_days") * DAY : 0,
                "eligible_paid_member", eligible, "enrollment_open", open, "terms_version", campaign.optInt("terms_version"), "claim_available", claim);
        if (award != null) out.put("award", pick(award, "id", "status"));
        return out;
    }

    private static JSONObject cashEnroll(JSONObject u, JSONObject b) throws Exception {
        JSONObject status = cashStatus(u), cash = u.getJSONObject("cash");
        if (!b.optBoolean("accept_terms")) throw fail(400, "terms_not_accepted");
        if (b.optInt("terms_version") != status.getInt("terms_version")) throw fail(409, "terms_version_mismatch");
        if (!status.getBoolean("eligible_paid_member")) throw fail(403, "not_eligible");
        if (!cash.optBoolean("enrolled")) {
            if (!status.getBoolean("enrollment_open")) throw fail(409, "enrollment_closed");
            cash.put("enrolled", true).put("terms_version", b.getInt("terms_version")).put("enrolled_at_ms", now());
            log("Cash offer enrollment: " + str(u, "display_name"));
        }
        return cashStatus(u);
    }

    private static JSONObject cashClaim(JSONObject u) throws Exception {
        if (!cashStatus(u).getBoolean("claim_available")) throw fail(409, "claim_unavailable");
        list("cash_awards").put(obj("id", nextId("aw-"), "user_id", id(u), "status", "pending_review", "payout_submitted", false,
                "payout_reference", null, "created_at", time(now())));
        log("Cash reward review requested by " + str(u, "display_name"));
        return cashStatus(u);
    }

    private static JSONObject ownerCash() throws Exception {
        JSONArray awards = new JSONArray();
        int waiting = 0;
        for (JSONObject a : newestFirst(all("cash_awards"), "created_at")) {
            awards.put(awardJson(a));
            if (!a.optBoolean("payout_submitted")) waiting++;
        }
        return obj("message", waiting + " reward request(s) awaiting payout. PayPal payouts are " + (flag("payout_sending_enabled") ? "enabled." : "disabled."),
                "campaign", pick(map("cash_campaign"), "enroll_until_ms"), "awards", awards, "payout_sending_enabled", flag("payout_sending_enabled"));
    }

    private static JSONObject ownerCashSend(JSONObject a, JSONObject b) throws Exception {
        confirm(b, "SEND_10_USD");
        if (!flag("payout_sending_enabled")) throw fail(409, "payout_sending_disabled");
        if (a.optBoolean("payout_submitted") || "paid".equals(str(a, "status"))) throw fail(409, "payout_already_submitted");
        a.put("payout_submitted", true).put("status", "payout_pending").put("payout_reference", "PO-" + randomHex(6).toUpperCase(Locale.US));
        log("$10 payout submitted for " + name(str(a, "user_id")));
        return obj("award", awardJson(a));
    }

    // ---- owner workspace

    private static JSONObject complimentary(JSONObject t) throws Exception {
        JSONObject out = obj("user_id", id(t), "effective_plan", effectivePlan(t), "paid_plan", orNull(paidPlan(t)),
                "version", t.optInt("comp_version"), "history", t.getJSONArray("comp_history"));
        JSONObject grant = t.optJSONObject("comp_grant");
        if (grant != null) {
            boolean active = activeGrant(t) != null;
            out.put("grant", pick(grant, "plan", "expires_at_ms", "note").put("active", active)
                    .put("status", active || !"active".equals(str(grant, "status")) ? str(grant, "status") : "expired"));
        }
        return out;
    }

    /** Grants or revokes free plan access; expected_version must equal the current version (else 409). */
    private static JSONObject saveComplimentary(JSONObject t, JSONObject b) throws Exception {
        boolean grant = "grant".equals(str(b, "action"));
        if (!grant && !"revoke".equals(str(b, "action"))) throw fail(400, "invalid_action");
        confirm(b, grant ? "GRANT_FREE_ACCESS" : "REVOKE_FREE_ACCESS");
        if (!b.has("expected_version") || b.optInt("expected_version") != t.optInt("comp_version")) throw fail(409, "version_conflict");
        if (grant) {
            String plan = str(b, "plan"), note = str(b, "note").trim();
            Object duration = b.opt("duration");
            boolean permanent = "permanent".equals(duration);
            if (rank(plan) == 0) throw fail(400, "invalid_plan");
            if (note.length() < 3 || note.length() > 500) throw fail(400, "invalid_note");
            if (!permanent && !(duration instanceof Number && List.of(30, 365).contains(((Number) duration).intValue()))) throw fail(400, "invalid_duration");
            t.put("comp_grant", obj("plan", plan, "status", "active", "expires_at_ms", permanent ? null : now() + ((Number) duration).intValue() * DAY,
                    "note", note, "granted_at", time(now())));
        } else {
            if (activeGrant(t) == null) throw fail(409, "no_active_grant");
            t.getJSONObject("comp_grant").put("status", "revoked");
        }
        t.put("comp_version", t.optInt("comp_version") + 1);
        t.getJSONArray("comp_history").put(obj("action", grant ? "complimentary_grant" : "complimentary_revoke", "created_at", time(now()),
                "plan", grant ? str(b, "plan") : null));
        log("Complimentary access " + (grant ? "granted to " : "revoked for ") + str(t, "display_name"));
        return complimentary(t);
    }

    private static JSONObject userRow(JSONObject u) throws Exception {
        String plan = effectivePlan(u);
        return pick(u, "user_id", "display_name", "email", "phone_e164", "status", "created_at", "owner", "verified")
                .put("plan_name", plan.substring(0, 1).toUpperCase(Locale.US) + plan.substring(1));
    }

    private static JSONObject ownerUsers() throws Exception {
        JSONArray users = new JSONArray();
        for (JSONObject u : newestFirst(all("users"), "created_at")) users.put(userRow(u));
        return obj("users", users);
    }

    private static JSONObject ownerEditUser(JSONObject u, JSONObject b) throws Exception {
        String name = str(b, "display_name").trim(), status = str(b, "status");
        if (b.has("display_name") && (name.isEmpty() || name.length() > 80)) throw fail(400, "invalid_display_name");
        if (b.has("status") && !List.of("active", "suspended", "disabled").contains(status)) throw fail(400, "invalid_status");
        if (b.has("display_name")) u.put("display_name", name);
        if (b.has("status")) u.put("status", status);
        log("User " + id(u) + " updated by owner");
        return obj("user", userRow(u));
    }

    private static long monthRevenueMinor() throws Exception {
        long total = 0;
        ZoneId reporting = ZoneId.of("America/Chicago"); // the owner billing screen's reporting time zone
        long start = ZonedDateTime.now(reporting).withDayOfMonth(1).toLocalDate().atStartOfDay(reporting).toInstant().toEpochMilli();
        for (JSONObject p : where("payments", "status", "completed")) if (p.optLong("paid_at_ms") >= start) total += p.optLong("amount_minor");
        return total;
    }

    private static long platformBytes() throws Exception {
        long total = 0;
        for (JSONObject u : all("users")) {
            JSONObject s = storage(u);
            total += s.getLong("bytes") + s.getLong("transcription_bytes") + s.getLong("account_data_bytes");
        }
        return total;
    }

    private static JSONObject dashboardStats() throws Exception {
        int verified = 0;
        for (JSONObject u : all("users")) if (u.optBoolean("verified")) verified++;
        return obj("accounts", list("users").length(), "verified_accounts", verified, "voicemails", list("voicemails").length(),
                "active_voicemails", where("voicemails", "status", "inbox").size(), "storage_used_bytes", platformBytes(),
                "revenue_connected", flag("revenue_connected"), "monthly_revenue", flag("revenue_connected") ? monthRevenueMinor() / 100.0 : null,
                "subscription_billing_connected", flag("subscription_billing_connected"));
    }

    /** Every number here is counted from the users, plans, payments and storage plans in state. */
    private static JSONObject ownerBilling() throws Exception {
        JSONObject paid = obj("plus", 0, "premium", 0, "ultimate", 0), comped = obj("plus", 0, "premium", 0, "ultimate", 0), totals = new JSONObject();
        JSONArray rows = new JSONArray(), counts = new JSONArray(), catalog = new JSONArray(), payments = new JSONArray();
        int customers = 0, storageAccounts = 0;
        long assigned = 0;
        for (JSONObject u : newestFirst(all("users"), "created_at")) {
            if (u.optBoolean("owner")) continue;
            customers++;
            String plan = paidPlan(u), status = plan.isEmpty() ? "expired" : u.optBoolean("cancel_at_period_end") ? "canceling" : "active";
            if (!plan.isEmpty()) paid.put(plan, paid.getInt(plan) + 1);
            if (activeGrant(u) != null) comped.put(str(activeGrant(u), "plan"), comped.getInt(str(activeGrant(u), "plan")) + 1);
            if (u.optLong("storage_quota_bytes") > 0) { storageAccounts++; assigned += u.optLong("storage_quota_bytes"); }
            if (str(u, "paid_plan").isEmpty()) continue;
            totals.put(str(u, "provider") + "/" + status, totals.optInt(str(u, "provider") + "/" + status) + 1);
            if (rows.length() < 25) rows.put(pick(u, "user_id", "display_name", "email", "provider", "paid_until_ms", "cancel_at_period_end")
                    .put("plan", str(u, "paid_plan")).put("status", status));
        }
        for (Iterator<String> keys = totals.keys(); keys.hasNext();) {
            String[] key = keys.next().split("/");
            counts.put(obj("provider", key[0], "status", key[1], "total", totals.getInt(key[0] + "/" + key[1])));
        }
        for (JSONObject plan : all("plans")) {
            JSONArray features = new JSONArray();
            for (JSONObject f : all("features")) features.put(pick(f, "id", "label", "status").put("included", includes(plan, str(f, "id"))));
            catalog.put(pick(plan, "id", "recording_minutes", "transcription_minutes", "voicemail_limit", "recovery_days")
                    .put("list_price", pick(plan, "usd_cents")).put("features", features));
        }
        List<JSONObject> paymentRows = all("payments");
        paymentRows.sort((a, c) -> Long.compare(c.optLong("paid_at_ms"), a.optLong("paid_at_ms")));
        for (JSONObject p : paymentRows) payments.put(new JSONObject(p.toString()).put("display_name", name(str(p, "user_id"))));
        boolean revenue = flag("revenue_connected"), billing = flag("subscription_billing_connected");
        return obj("metrics", obj("available", true, "billing_provider", str(map("config"), "billing_provider"), "subscription_billing_connected", billing,
                        "billing_status", billing ? "live_verified" : "needs_verification", "metrics_checked_at_ms", now(), "metrics_cached", false,
                        "revenue_connected", revenue, "monthly_revenue_minor", revenue ? monthRevenueMinor() : null, "revenue_currency", "usd",
                        "revenue_basis", "Completed PayPal payments recorded this month (America/Chicago)", "storage_complete", true,
                        "storage_used_bytes", platformBytes(), "storage_basis", "Includes private voicemail audio, transcripts and account data."),
                "accounts", obj("available", true, "customer_accounts", customers, "paid_by_plan", paid, "complimentary_by_plan", comped),
                "catalog", catalog, "subscriptions", obj("available", true, "counts", counts, "rows", rows),
                "payments", obj("available", true, "rows", payments),
                "storage_assignments", obj("available", true, "accounts", storageAccounts, "assigned_quota_bytes", assigned),
                "addons", obj("storage_plans", list("storage_plans"), "note", "Storage plans are sold through Google Play and add backup quota."),
                "checked_at_ms", now(), "basis", "Customers with paid time remaining and active complimentary grants; owner accounts excluded.",
                "payment_history_basis", "All recorded PayPal payments, newest first.");
    }

    private static JSONObject administrators() throws Exception {
        JSONArray out = new JSONArray();
        for (JSONObject u : all("users")) {
            if (!str(u, "admin_role").isEmpty()) out.put(pick(u, "user_id", "display_name", "email").put("role", str(u, "admin_role")));
        }
        return obj("administrators", out);
    }

    /** Stores each given setting; a value must be a string, number or boolean. */
    private static JSONObject saveConfig(JSONObject settings) throws Exception {
        if (settings == null) throw fail(400, "settings_required");
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = settings.keys(); it.hasNext();) keys.add(it.next());
        for (String key : keys) if (!(settings.get(key) instanceof String || settings.get(key) instanceof Boolean || settings.get(key) instanceof Number)) throw fail(400, "invalid_setting");
        for (String key : keys) map("config").put(key, settings.get(key));
        log("Configuration updated: " + String.join(", ", keys));
        return obj("settings", map("config"));
    }

    // ---- support chat: presence comes from each side's last /live call

    /** Records a /live call under "admin" or "customer:<user_id>". */
    private static void touch(String key, JSONObject b, String viewing) throws Exception {
        map("presence").put(key, obj("client_id", str(b, "client_id"), "active", b.optBoolean("active"),
                "typing", b.optBoolean("active") && b.optBoolean("typing"), "user_id", viewing, "at_ms", now()));
    }

    private static JSONObject presence(String key) throws Exception {
        JSONObject p = map("presence").optJSONObject(key);
        return p != null && p.optBoolean("active") && now() - p.optLong("at_ms") < FRESH_MS ? p : null;
    }

    private static JSONArray thread(String userId) throws Exception { return new JSONArray(where("support_messages", "user_id", userId)); }

    private static JSONObject supportLive(JSONObject u, JSONObject b) throws Exception {
        touch("customer:" + id(u), b, id(u));
        JSONObject admin = presence("admin");
        boolean viewing = admin != null && id(u).equals(str(admin, "user_id"));
        return obj("peer", obj("name", str(map("config"), "support_display_name"), "online", admin != null, "viewing", viewing,
                "typing", viewing && admin.optBoolean("typing")), "messages", thread(id(u)));
    }

    /** With a user_id: that customer's thread; without: the list of conversations. */
    private static JSONObject adminSupportLive(JSONObject b) throws Exception {
        String userId = str(b, "user_id");
        if (!userId.isEmpty()) existing(userId);
        touch("admin", b, userId);
        if (userId.isEmpty()) {
            List<JSONObject> rows = new ArrayList<>();
            for (JSONObject u : all("users")) {
                List<JSONObject> messages = where("support_messages", "user_id", id(u));
                boolean online = presence("customer:" + id(u)) != null;
                if (u.optBoolean("owner") || messages.isEmpty() && !online) continue;
                int unread = 0;
                for (JSONObject m : messages) if ("customer".equals(str(m, "sender_role")) && str(m, "recipient_read_at").isEmpty()) unread++;
                JSONObject last = messages.isEmpty() ? null : messages.get(messages.size() - 1);
                rows.add(obj("user_id", id(u), "name", str(u, "display_name"), "phone", str(u, "phone_e164"), "email", str(u, "email"),
                        "online", online, "last_message", str(last, "message"), "last_at", str(last, "created_at"), "unread", unread));
            }
            newestFirst(rows, "last_at");
            return obj("conversations", new JSONArray(rows));
        }
        JSONObject customer = userById(userId), on = presence("customer:" + userId);
        return obj("peer", obj("name", str(customer, "display_name"), "online", on != null, "viewing", on != null, "typing", on != null && on.optBoolean("typing")),
                "customer", obj("user_id", userId, "name", str(customer, "display_name"), "phone", str(customer, "phone_e164"), "email", str(customer, "email")),
                "messages", thread(userId));
    }

    /** Stores one message per thread, side and client_message_id; a repeat answers the stored message. */
    private static JSONObject supportSend(JSONObject sender, String userId, String role, JSONObject b) throws Exception {
        String text = str(b, "message").trim(), nonce = str(b, "client_message_id");
        if (text.isEmpty() || text.length() > 4000) throw fail(400, "invalid_message");
        if (nonce.isEmpty()) throw fail(400, "client_message_id_required");
        for (JSONObject m : where("support_messages", "user_id", userId)) {
            if (nonce.equals(str(m, "client_message_id")) && role.equals(str(m, "sender_role"))) return obj("message", m);
        }
        JSONObject m = obj("id", nextId("msg-"), "user_id", userId, "sender_role", role, "message", text, "created_at", time(now()),
                "recipient_read_at", null, "client_message_id", nonce, "sender_id", id(sender));
        list("support_messages").put(m);
        return obj("message", m);
    }

    /** Marks the listed messages written by the other side (senderRole) as read now. */
    private static JSONObject supportRead(String userId, String senderRole, JSONObject b) throws Exception {
        JSONArray ids = b.optJSONArray("message_ids");
        if (ids == null) throw fail(400, "message_ids_required");
        int updated = 0;
        for (JSONObject m : where("support_messages", "user_id", userId)) {
            boolean listed = false;
            for (int i = 0; i < ids.length(); i++) listed |= str(m, "id").equals(ids.optString(i));
            if (listed && senderRole.equals(str(m, "sender_role")) && str(m, "recipient_read_at").isEmpty()) {
                m.put("recipient_read_at", time(now()));
                updated++;
            }
        }
        return obj("updated", updated);
    }

    // ---- AI answering

    private static boolean aiUnlimited(JSONObject u) throws Exception { return u.optBoolean("owner") || u.getJSONObject("ai").optBoolean("unlimited"); }

    private static long aiAvailable(JSONObject u) throws Exception {
        JSONObject ai = u.getJSONObject("ai");
        return Math.max(0, ai.optLong("included_seconds") + ai.optLong("purchased_seconds") - ai.optLong("used_seconds") - ai.optLong("debt_seconds"));
    }

    private static boolean aiEntitled(JSONObject u) throws Exception {
        JSONObject ai = u.getJSONObject("ai");
        return aiUnlimited(u) || "ultimate".equals(effectivePlan(u)) || ai.optLong("included_seconds") + ai.optLong("purchased_seconds") > 0;
    }

    private static JSONObject aiAccount(JSONObject u) throws Exception {
        JSONObject ai = u.getJSONObject("ai");
        boolean ready = flag("ai_live_ready"), verified = u.getJSONObject("forwarding").optBoolean("verified"), owner = u.optBoolean("owner");
        return obj("entitled", aiEntitled(u), "live_ready", ready, "settings", pick(ai.getJSONObject("settings"), "enabled"),
                "balance", pick(ai, "included_seconds", "purchased_seconds", "used_seconds", "debt_seconds")
                        .put("unlimited", aiUnlimited(u)).put("available_seconds", aiAvailable(u)),
                "connection_available", !owner && aiEntitled(u) && ready && verified, "owner_connection_available", owner && ready && verified);
    }

    /** Used by GET /api/ai/settings and /v1/ai/settings; version counts saves for the /v1 client. */
    private static JSONObject aiSettings(JSONObject u) throws Exception {
        return pick(aiAccount(u), "entitled", "live_ready", "connection_available", "owner_connection_available")
                .put("settings", u.getJSONObject("ai").getJSONObject("settings")).put("version", u.getJSONObject("ai").optInt("version"));
    }

    /** Validates every given field, then stores them; absent fields keep their values. */
    private static void saveAiSettings(JSONObject u, JSONObject s) throws Exception {
        if (!aiEntitled(u)) throw fail(403, "ai_not_entitled");
        JSONObject ai = u.getJSONObject("ai"), settings = ai.getJSONObject("settings");
        if (s.has("voice") && !List.of("polly.Joanna", "polly.Matthew").contains(str(s, "voice"))) throw fail(400, "invalid_voice");
        if (s.has("instructions") && str(s, "instructions").trim().length() > 1500) throw fail(400, "instructions_too_long");
        if (s.has("max_call_seconds") && (s.getInt("max_call_seconds") < 60 || s.getInt("max_call_seconds") > 600)) throw fail(400, "invalid_max_call_seconds");
        if (s.has("answering_mode") && !List.of("ai", "greeting").contains(str(s, "answering_mode"))) throw fail(400, "invalid_answering_mode");
        if (s.optBoolean("enabled") && !aiUnlimited(u) && aiAvailable(u) < 60) throw fail(409, "insufficient_ai_balance");
        for (String key : List.of("enabled", "low_balance_alerts")) if (s.has(key)) settings.put(key, s.getBoolean(key));
        for (String key : List.of("voice", "answering_mode")) if (s.has(key)) settings.put(key, str(s, key));
        if (s.has("instructions")) settings.put("instructions", str(s, "instructions").trim());
        if (s.has("max_call_seconds")) settings.put("max_call_seconds", s.getInt("max_call_seconds"));
        ai.put("version", ai.optInt("version") + 1);
    }

    /** Accepts {settings:{…}, version} or the fields at top level; a stale version answers 409. */
    private static JSONObject v1SaveSettings(JSONObject u, JSONObject b) throws Exception {
        if (b.has("version") && b.optInt("version") != u.getJSONObject("ai").optInt("version")) throw fail(409, "version_conflict");
        saveAiSettings(u, b.optJSONObject("settings") != null ? b.getJSONObject("settings") : b);
        return aiSettings(u);
    }

    private static JSONObject liveCall(JSONObject u, String callId) throws Exception {
        JSONObject call = find("ai_live_calls", "call_id", callId);
        if (call == null || !str(call, "user_id").equals(id(u))) throw fail(404, "not_found");
        return call;
    }

    private static JSONObject liveView(JSONObject c) throws Exception {
        String phase = str(c, "phase");
        return pick(c, "call_id", "caller", "caller_e164", "phase", "version").put("id", str(c, "call_id"))
                .put("started_at", time(c.optLong("started_at_ms"))).put("can_listen", "ai".equals(phase)).put("can_takeover", "ai".equals(phase))
                .put("can_return_ai", "human".equals(phase)).put("listening", c.getJSONArray("listeners").length() > 0);
    }

    private static JSONObject liveCalls(JSONObject u) throws Exception {
        JSONArray calls = new JSONArray();
        for (JSONObject c : where("ai_live_calls", "user_id", id(u))) if (!"ended".equals(str(c, "phase"))) calls.put(pick(c, "call_id", "caller", "phase"));
        return obj("calls", calls);
    }

    /** takeover → human; ai (or return_to_ai) → ai; end or voicemail → ended, charged and added to the AI call history. */
    private static void changePhase(JSONObject u, JSONObject c, String action) throws Exception {
        String phase = str(c, "phase");
        if ("takeover".equals(action)) {
            if (!List.of("ai", "ai_starting").contains(phase)) throw fail(409, "invalid_phase");
            c.put("phase", "human");
        } else if ("ai".equals(action) || "return_to_ai".equals(action)) {
            if (!List.of("human", "human_starting").contains(phase)) throw fail(409, "invalid_phase");
            c.put("phase", "ai");
        } else if ("end".equals(action) || "voicemail".equals(action)) {
            if ("ended".equals(phase)) throw fail(409, "call_ended");
            long seconds = Math.max(1, (now() - c.optLong("started_at_ms")) / 1000);
            JSONObject ai = u.getJSONObject("ai");
            if (!aiUnlimited(u)) ai.put("used_seconds", ai.optLong("used_seconds") + (seconds + 59) / 60 * 60); // whole minutes, rounded up
            c.put("phase", "ended").put("listeners", new JSONArray());
            list("ai_calls").put(obj("id", nextId("aic-"), "user_id", id(u), "state", "complete", "caller_name", str(c, "caller"),
                    "summary", ("voicemail".equals(action) ? "Caller was sent to voicemail after " : "Call ended after ") + seconds + " seconds.",
                    "created_at", time(now()), "callback_number", orNull(str(c, "caller_e164"))));
        } else throw fail(400, "invalid_action");
        c.put("version", c.optInt("version") + 1);
    }

    /** A lease, when given, must be the account's current live-connection lease. */
    private static JSONObject liveControl(JSONObject u, JSONObject c, JSONObject b) throws Exception {
        JSONObject receiver = map("live_tests").optJSONObject(id(u));
        if (b.has("lease") && (receiver == null || !str(receiver, "lease").equals(str(b, "lease")))) throw fail(409, "receiver_expired");
        if (!List.of("takeover", "ai", "end").contains(str(b, "action"))) throw fail(400, "invalid_action");
        changePhase(u, c, str(b, "action"));
        return liveView(c);
    }

    private static String listen(JSONObject c) throws Exception {
        if ("ended".equals(str(c, "phase"))) throw fail(409, "call_ended");
        String lease = "lst-" + randomHex(8);
        c.getJSONArray("listeners").put(lease);
        c.put("version", c.optInt("version") + 1);
        return lease;
    }

    private static JSONObject stopListening(JSONObject c, String lease) throws Exception {
        JSONArray listeners = c.getJSONArray("listeners");
        for (int i = 0; i < listeners.length(); i++) {
            if (listeners.getString(i).equals(lease)) {
                listeners.remove(i);
                c.put("version", c.optInt("version") + 1);
                return obj("stopped", true);
            }
        }
        throw fail(409, "lease_mismatch");
    }

    /** The number a ringing call may be deflected to: needs AI enabled and a verified forwarding line. */
    private static JSONObject nativeRoute(JSONObject u) throws Exception {
        JSONObject forwarding = u.getJSONObject("forwarding");
        if (!aiEntitled(u) || !u.getJSONObject("ai").getJSONObject("settings").optBoolean("enabled") || !forwarding.optBoolean("verified")
                || str(u, "phone_e164").isEmpty()) throw fail(409, "ai_route_unavailable");
        return obj("target_number", str(forwarding, "forwarding_number"), "subscriber_e164", str(u, "phone_e164"));
    }

    private static JSONObject v1Calls(JSONObject u) throws Exception {
        JSONArray calls = new JSONArray();
        for (JSONObject c : where("ai_live_calls", "user_id", id(u))) calls.put(liveView(c));
        return obj("calls", calls);
    }

    /** TeltetecAiCallsApi.requestHandoff: the version must be the call's current version (else 409). */
    private static JSONObject v1Action(JSONObject u, JSONObject c, JSONObject b) throws Exception {
        if (!b.has("version") || b.optInt("version") != c.optInt("version")) throw fail(409, "version_conflict");
        JSONObject out = new JSONObject();
        if ("listen".equals(str(b, "action"))) out.put("lease", listen(c));
        else if ("stop_listening".equals(str(b, "action"))) c.put("listeners", new JSONArray()).put("version", c.optInt("version") + 1);
        else changePhase(u, c, str(b, "action"));
        return out.put("call", liveView(c));
    }

    // ---- calling

    /**
     * The in-app live connection: start hands out a lease; every other action must present it (else 409). A control in
     * a mode other than "receiver" places a call to peer, kept on the session until stop ends it; a recording made on
     * that call is added to the account's recordings when it stops (stop_record, or stop while recording).
     */
    private static JSONObject liveTest(JSONObject u, JSONObject b) throws Exception {
        String action = str(b, "action");
        JSONObject sessions = map("live_tests"), current = sessions.optJSONObject(id(u));
        if ("start".equals(action)) {
            current = obj("lease", "lease-" + randomHex(12), "ready", false, "mode", "receiver", "recording", false,
                    "peer", orNull(str(b, "peer")), "started_at_ms", now());
            sessions.put(id(u), current);
            return current;
        }
        if (!List.of("heartbeat", "stop", "control", "record", "stop_record").contains(action)) throw fail(400, "invalid_action");
        if (current == null || !str(current, "lease").equals(str(b, "lease"))) throw fail(409, "receiver_expired");
        if ("control".equals(action) && str(b, "mode").isEmpty()) throw fail(400, "mode_required");
        boolean call = "control".equals(action) && !"receiver".equals(str(b, "mode"));
        if (call && str(b, "peer").isEmpty()) throw fail(400, "peer_required");
        if (b.has("peer")) current.put("peer", str(b, "peer"));
        if ("heartbeat".equals(action)) current.put("ready", b.optBoolean("ready")).put("heartbeat_at_ms", now());
        if ("control".equals(action)) current.put("mode", str(b, "mode")).put("call_started_at_ms", call ? (Object) now() : null);
        if (("stop_record".equals(action) || "stop".equals(action)) && current.optBoolean("recording") && current.has("call_started_at_ms")) {
            list("recordings").put(obj("id", nextId("rec-"), "user_id", id(u), "title", "Call with " + str(current, "peer"), "created_at", time(now()),
                    "duration_seconds", Math.max(1, (now() - current.optLong("recording_started_at_ms")) / 1000), "state", "ready"));
        }
        if ("record".equals(action) && !current.optBoolean("recording")) current.put("recording_started_at_ms", now());
        if (action.endsWith("record")) current.put("recording", "record".equals(action));
        if (!"stop".equals(action)) return current;
        sessions.remove(id(u));
        return obj("stopped", true);
    }

    private static JSONObject pushToken(JSONObject u, String token) throws Exception {
        if (token.isEmpty()) throw fail(400, "token_required");
        JSONArray tokens = u.getJSONArray("push_tokens");
        boolean known = false;
        for (int i = 0; i < tokens.length(); i++) known |= token.equals(tokens.getString(i));
        if (!known) tokens.put(token);
        return pick(u, "recipient_id");
    }

    private static JSONObject renameRecording(JSONObject rec, String title) throws Exception {
        if (title.isEmpty() || title.length() > 100) throw fail(400, "invalid_title");
        return obj("recording", rec.put("title", title));
    }

    private static byte[] recordingAudio(JSONObject rec) {
        if (!"ready".equals(str(rec, "state"))) throw fail(409, "recording_not_ready");
        return wav(str(rec, "id"), rec.optInt("duration_seconds"));
    }

    private static JSONObject forwarding(JSONObject u) throws Exception {
        return new JSONObject(u.getJSONObject("forwarding").toString()).put("phone_e164", u.get("phone_e164"));
    }

    private static JSONObject verifyForwarding(JSONObject u, String carrier) throws Exception {
        if (carrier.isEmpty()) throw fail(400, "carrier_required");
        if (str(u, "phone_e164").isEmpty()) throw fail(409, "phone_number_required");
        u.getJSONObject("forwarding").put("carrier", carrier).put("verified", true).put("verified_at", time(now()));
        return forwarding(u);
    }
}
