/*
 * Stand-in for the TukTuk backend's data and REST routes (https://rides.example, api-contract §1–§8 and the
 * account routes of the brief) and, by Host, the OSRM router: one in-memory state, reset between tests.
 * Server settings and the app config it serves come from stubs/data/stub-settings.json.
 */
package com.pribevex.tuktuk.stub;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class StubState {
    /** A refusal: the HTTP status and the {"error": code} the app compares. */
    static final class Fail extends RuntimeException {
        final int status;
        Fail(int status, String code) { super(code, null, false, false); this.status = status; }
    }

    /** One request as the routes see it; files holds the multipart file parts. */
    static final class Request {
        final String method, host, path, token;
        final Map<String, String> query;
        final JSONObject body;
        final Map<String, byte[]> files;
        String[] args;
        Request(String method, String host, String path, Map<String, String> query, String token, JSONObject body, Map<String, byte[]> files) {
            this.method = method; this.host = host; this.path = path; this.query = query; this.token = token; this.body = body; this.files = files;
        }
    }

    static final class Reply {
        final int status;
        final String type;
        final byte[] bytes;
        Reply(int status, String type, byte[] bytes) { this.status = status; this.type = type; this.bytes = bytes; }
    }

    /** Sends a Socket.IO event once to every client in any of the rooms. */
    interface Emitter { void emit(String event, Map<String, Object> payload, String... rooms); }

    /** Ids stay unique across resets, so a socket left over from an earlier test never matches a new room. */
    private static final AtomicLong SEQ = new AtomicLong(1000);
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final String PHONE = "^\\+[1-9][0-9]{7,14}$";
    private static final List<String> STEPS = Arrays.asList("driver_selected", "driver_arriving", "driver_arrived", "in_progress", "completed");
    private static final List<String> ACTIVE = Arrays.asList("searching", "driver_selected", "driver_arriving", "driver_arrived", "in_progress");
    private static final Map<String, String> STEP_STAMP = Map.of("driver_arriving", "arriving_at", "driver_arrived", "arrived_at", "in_progress", "started_at", "completed", "completed_at");
    private static final Map<String, String> STEP_TEXT = Map.of("driver_arriving", "السائق في الطريق إليك", "driver_arrived", "السائق وصل لنقطة الانطلاق",
            "in_progress", "بدأت الرحلة", "completed", "وصلت بالسلامة");
    private static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

    public final JSONObject settings;
    private final StubGeo geo;
    private final Emitter emitter;
    private final Map<String, JSONObject> users = new LinkedHashMap<>(), trips = new LinkedHashMap<>(), offers = new LinkedHashMap<>();
    private final Map<String, JSONObject> otps = new HashMap<>();
    private final Map<String, String> tokens = new HashMap<>(), shares = new HashMap<>();
    private final Map<String, JSONArray> messages = new HashMap<>();
    private final Map<String, Map<String, byte[]>> documents = new HashMap<>();
    private final JSONArray sosAlerts = new JSONArray();

    StubState(Emitter emitter) {
        this.emitter = emitter;
        this.settings = load("stub-settings.json");
        this.geo = new StubGeo(load("stub-places.json"));
    }

    private static JSONObject load(String name) {
        try (InputStream in = StubState.class.getClassLoader().getResourceAsStream(name)) {
            return new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException("stubs/data/" + name, e);
        }
    }

    void configure(boolean demo, boolean smsOtp, boolean manualApproval) throws JSONException {
        settings.put("demo", demo);
        settings.getJSONObject("features").put("smsOtp", smsOtp);
        settings.getJSONObject("app_config").getJSONObject("driver").put("manual_approval_required", manualApproval);
    }

    synchronized boolean demo() { return settings.optBoolean("demo"); }
    synchronized String userOfToken(String token) { return tokens.get(token); }
    synchronized boolean mayJoinUser(String user, String id) { return demo() || id.equals(user); }
    synchronized boolean mayJoinTrip(String user, String tripId) {
        JSONObject t = trips.get(tripId);
        return demo() || t != null && user != null && (user.equals(t.optString("rider_user_id")) || user.equals(t.optString("driver_user_id")));
    }
    synchronized boolean mayJoinDrivers(String user) {
        return demo() || user != null && users.containsKey(user) && "approved".equals(users.get(user).optString("verification_state"));
    }

    /** Runs a route as the given user (by a token of theirs), for tests; errors come back as {error, status}. */
    public synchronized JSONObject call(String method, String path, Map<String, String> query, JSONObject body, String asUser) throws JSONException {
        String token = "";
        if (asUser != null) {
            for (Map.Entry<String, String> e : tokens.entrySet()) if (e.getValue().equals(asUser)) token = e.getKey();
            if (token.isEmpty()) token = token(asUser);
        }
        Reply reply = handle(new Request(method, "rides.example", path, query, token, body == null ? new JSONObject() : body, Map.of()));
        JSONObject out = reply.type.startsWith("application/json") ? new JSONObject(new String(reply.bytes, StandardCharsets.UTF_8))
                : obj("content_type", reply.type, "size", reply.bytes.length);
        if (reply.status >= 300) out.put("status", reply.status);
        return out;
    }

    synchronized Reply handle(Request r) {
        try {
            Object out = route(r);
            return out instanceof Reply ? (Reply) out : json(200, (JSONObject) out);
        } catch (Fail f) {
            return json(f.status, "{\"error\":\"" + f.getMessage() + "\"}");
        } catch (JSONException e) {
            return json(400, "{\"error\":\"invalid_request\"}");
        }
    }

    private static Reply json(int status, Object body) {
        return new Reply(status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    private static boolean is(Request r, String route) {
        String[] spec = route.split(" "), want = spec[1].split("/"), got = r.path.split("/");
        if (!spec[0].equals(r.method) || want.length != got.length) return false;
        List<String> args = new ArrayList<>();
        for (int i = 0; i < want.length; i++) {
            if ("*".equals(want[i])) args.add(got[i]);
            else if (!want[i].equals(got[i])) return false;
        }
        r.args = args.toArray(new String[0]);
        return true;
    }

    private Object route(Request r) throws JSONException {
        JSONObject b = r.body;
        if (r.host.startsWith("router.project-osrm.org")) {
            String prefix = "/route/v1/driving/";
            // Only OSRM's driving route service is answered here, and any other path gets 404 with
            // code NotFound. The public OSRM server also offers other services, such as nearest,
            // table, match and trip, under their own paths.
            if (!r.path.startsWith(prefix)) return json(404, obj("code", "NotFound"));
            JSONObject route = StubGeo.route(r.path.substring(prefix.length()), settings.getJSONObject("router").getDouble("speed_kmh"));
            return "Ok".equals(route.optString("code")) ? route : json(400, route);
        }
        if (is(r, "GET /api/v1/config")) return obj("demo", demo(), "features", obj("smsOtp", settings.getJSONObject("features").optBoolean("smsOtp")));
        if (is(r, "GET /api/v1/app-config")) return settings.getJSONObject("app_config");
        if (is(r, "POST /api/v1/demo/bootstrap")) return demoBootstrap();
        if (is(r, "POST /api/auth/register-password")) return register(b);
        if (is(r, "POST /api/auth/login-password")) return login(b);
        if (is(r, "POST /api/auth/request-otp")) return requestOtp(b);
        if (is(r, "POST /api/auth/verify-otp")) return verifyOtp(b);
        if (is(r, "POST /api/auth/set-password")) return setPassword(r);
        if (is(r, "GET /api/v1/geocode")) return geo.geocode(q(r, "q"), qd(r, "lat"), qd(r, "lng"));
        if (is(r, "GET /api/v1/reverse")) return geo.reverse(qd(r, "lat"), qd(r, "lng"));
        if (is(r, "GET /api/v1/map-labels")) return geo.labels(qd(r, "lat"), qd(r, "lng"), qd(r, "zoom"));
        if (is(r, "GET /api/v1/map-roads")) return geo.roads(qd(r, "lat"), qd(r, "lng"), qd(r, "zoom"));
        if (is(r, "GET /api/v1/nearby-drivers")) return nearbyDrivers(r);
        if (is(r, "POST /api/v1/rider-presence")) return riderPresence(r);
        if (is(r, "GET /api/v1/fare-estimate")) return fareEstimate(r);
        if (is(r, "POST /api/v1/promos/check")) return checkPromo(b);
        if (is(r, "GET /api/v1/payments/options")) return paymentOptions(r);
        if (is(r, "GET /api/v1/account/saved-places")) return obj("places", actor(r, q(r, "user_id")).getJSONArray("places"));
        if (is(r, "POST /api/v1/account/saved-places")) return savePlace(r);
        if (is(r, "POST /api/v1/push/devices")) return pushDevice(r);
        if (is(r, "GET /api/v1/account")) return account(r);
        if (is(r, "POST /api/v1/account/wallet/topup")) return topup(r);
        if (is(r, "POST /api/v1/account/emergency-contacts")) return addContact(r);
        if (is(r, "POST /api/v1/account/delete")) return deleteAccount(r);
        if (is(r, "GET /api/v1/users/*/active-trip")) return obj("trip", viewOrNull(activeTrip(actor(r, r.args[0]), "rider_user_id")));
        if (is(r, "POST /api/v1/trips")) return createTrip(r);
        if (is(r, "GET /api/v1/trips/*")) return getTrip(r);
        if (is(r, "PATCH /api/v1/trips/*/fare")) return updateFare(r);
        if (is(r, "POST /api/v1/trips/*/offers")) return makeOffer(r);
        if (is(r, "POST /api/v1/offers/*/accept")) return answerOffer(r, true);
        if (is(r, "POST /api/v1/offers/*/reject")) return answerOffer(r, false);
        if (is(r, "POST /api/v1/trips/*/driver-accept")) return driverAccept(r);
        if (is(r, "POST /api/v1/trips/*/status")) return advance(r);
        if (is(r, "POST /api/v1/trips/*/cancel")) return cancel(r);
        if (is(r, "POST /api/v1/trips/*/rating")) return rate(r);
        if (is(r, "POST /api/v1/trips/*/messages")) return postMessage(r);
        if (is(r, "GET /api/v1/trips/*/messages")) return obj("messages", messagesOf(member(r, q(r, "user_id"))));
        if (is(r, "POST /api/v1/trips/*/share")) return share(r);
        if (is(r, "GET /s/*")) return sharedPage(r);
        if (is(r, "POST /api/v1/trips/*/sos")) return sos(r);
        if (is(r, "PATCH /api/v1/drivers/*/online")) return setOnline(r);
        if (is(r, "POST /api/v1/drivers/*/location")) return driverLocation(r);
        if (is(r, "GET /api/v1/drivers/*/active-trip")) return obj("trip", viewOrNull(activeTrip(actor(r, r.args[0]), "driver_user_id")));
        if (is(r, "GET /api/v1/drivers/*/profile-photo")) return profilePhoto(r);
        if (is(r, "GET /api/v1/open-trips")) return openTrips(r);
        if (is(r, "GET /api/v1/driver/onboarding")) return onboarding(r);
        if (is(r, "POST /api/v1/driver/documents")) return uploadDocument(r);
        if (is(r, "POST /api/v1/driver/submit")) return submitDriver(r);
        throw new Fail(404, "not_found");
    }

    // ---- helpers

    /** A JSON object of the keys and values; a null value leaves its key out. */
    static JSONObject obj(Object... kv) throws JSONException {
        JSONObject o = new JSONObject();
        for (Map.Entry<String, Object> e : event(kv).entrySet()) o.put(e.getKey(), e.getValue());
        return o;
    }

    private static Map<String, Object> event(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static String now() { return ISO.format(java.time.Instant.now()); }
    private static String id(String prefix) { return prefix + SEQ.incrementAndGet(); }
    private static String q(Request r, String key) { return r.query.getOrDefault(key, "").trim(); }
    private static String s(JSONObject b, String key) { return b.optString(key, "").trim(); }

    private static double qd(Request r, String key) {
        try { return Double.parseDouble(q(r, key)); } catch (NumberFormatException e) { return Double.NaN; }
    }

    private static double positive(double value) { return Double.isNaN(value) || value < 0 ? 0 : value; }

    private static JSONArray newestFirst(JSONArray list) throws JSONException {
        JSONArray copy = new JSONArray(list.toString()), out = new JSONArray();
        for (int i = copy.length() - 1; i >= 0; i--) out.put(copy.get(i));
        return out;
    }

    private double speed() throws JSONException { return settings.getJSONObject("router").getDouble("speed_kmh") / 3.6; }

    private static double rating(JSONObject u) {
        int count = u.optInt("rating_count");
        return count == 0 ? 5.0 : Math.round(u.optDouble("rating_sum") / count * 10) / 10.0;
    }

    // ---- users, sessions and identity

    private JSONObject newUser(String name, String phone, String password, String kind) throws JSONException {
        JSONObject u = obj("id", id("u"), "full_name", name, "phone_e164", phone, "password", password, "account_kind", kind,
                "balance_egp", 0.0, "earnings_egp", 0.0, "rating_sum", 0.0, "rating_count", 0, "completed_trips", 0,
                "verification_state", "not_submitted", "online", false, "documents", new JSONObject(), "created_at", now());
        for (String list : new String[] {"ledger", "notifications", "contacts", "places", "devices"}) u.put(list, new JSONArray());
        users.put(u.getString("id"), u);
        if ("rider".equals(kind)) ledger(u, settings.getJSONObject("wallet").optDouble("rider_starting_credit_egp", 0), "credit", "رصيد ترحيبي");
        return u;
    }

    private static JSONObject publicUser(JSONObject u) throws JSONException {
        return obj("id", u.get("id"), "full_name", u.get("full_name"), "phone_e164", u.get("phone_e164"), "account_kind", u.get("account_kind"));
    }

    private String token(String userId) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, userId);
        return token;
    }

    private JSONObject session(JSONObject u) throws JSONException {
        return obj("token", token(u.getString("id")), "user", publicUser(u));
    }

    private JSONObject byPhone(String phone) {
        for (JSONObject u : users.values()) if (phone.equals(u.optString("phone_e164"))) return u;
        return null;
    }

    private JSONObject user(String id) {
        JSONObject u = users.get(id);
        if (u == null) throw new Fail(404, "user_not_found");
        return u;
    }

    /**
     * The caller: in demo mode the id the app sends names the user; otherwise the bearer token does, and
     * an id sent along must be the token's user.
     */
    private JSONObject actor(Request r, String given) {
        if (demo() && !given.isEmpty()) return user(given);
        JSONObject byToken = users.get(tokens.getOrDefault(r.token, ""));
        if (byToken == null) throw new Fail(401, "unauthorized");
        if (!given.isEmpty() && !given.equals(byToken.optString("id"))) throw new Fail(403, "forbidden");
        return byToken;
    }

    private void ledger(JSONObject u, double amount, String kind, String note) throws JSONException {
        if (amount == 0) return;
        u.put("balance_egp", u.getDouble("balance_egp") + amount);
        u.getJSONArray("ledger").put(obj("amount_egp", amount, "kind", kind, "note", note, "created_at", now()));
    }

    private void notify(JSONObject u, String title, String body, String type, JSONObject trip) throws JSONException {
        if (u == null) return;
        u.getJSONArray("notifications").put(obj("title", title, "body", body, "read", false, "type", type,
                "trip_id", trip == null ? "" : trip.getString("id"), "created_at", now()));
    }

    private static void checkPhone(String phone, String code) {
        if (!phone.matches(PHONE)) throw new Fail(400, code);
    }

    private JSONObject demoBootstrap() throws JSONException {
        if (!demo()) throw new Fail(403, "demo_disabled");
        JSONObject rider = newUser("راكب تجريبي", String.format(Locale.US, "+2010%08d", SEQ.incrementAndGet()), null, "rider");
        JSONObject driver = newUser("سائق تجريبي", String.format(Locale.US, "+2011%08d", SEQ.incrementAndGet()), null, "driver");
        driver.put("verification_state", "approved");
        return obj("riderId", rider.get("id"), "driverId", driver.get("id"));
    }

    private JSONObject register(JSONObject b) throws JSONException {
        String name = s(b, "full_name"), phone = s(b, "phone_e164"), password = b.optString("password", "");
        checkPhone(phone, "invalid_phone");
        if (name.isEmpty()) throw new Fail(400, "invalid_name");
        if (password.length() < 8) throw new Fail(400, "weak_password");
        if (byPhone(phone) != null) throw new Fail(409, "account_exists");
        return session(newUser(name, phone, password, "driver".equals(s(b, "account_kind")) ? "driver" : "rider"));
    }

    private JSONObject login(JSONObject b) throws JSONException {
        JSONObject u = byPhone(s(b, "phone_e164"));
        if (u == null || !b.optString("password", "").equals(u.optString("password", null))) throw new Fail(401, "invalid_credentials");
        return session(u);
    }

    private void requireSms() throws JSONException {
        if (!settings.getJSONObject("features").optBoolean("smsOtp")) throw new Fail(503, "sms_provider_not_configured");
    }

    /** No SMS service exists here, so the code goes back in demo_code. */
    private JSONObject requestOtp(JSONObject b) throws JSONException {
        requireSms();
        String phone = s(b, "phone_e164");
        checkPhone(phone, "invalid_phone");
        String code = String.format(Locale.US, "%06d", RANDOM.nextInt(1_000_000));
        long ttl = settings.optLong("otp_ttl_s", 300);
        otps.put(phone, obj("code", code, "expires", System.currentTimeMillis() + ttl * 1000));
        return obj("sent", true, "demo_code", code, "expires_in_s", ttl);
    }

    private JSONObject verifyOtp(JSONObject b) throws JSONException {
        requireSms();
        String phone = s(b, "phone_e164");
        JSONObject otp = otps.get(phone);
        if (otp == null || otp.getLong("expires") < System.currentTimeMillis() || !otp.getString("code").equals(s(b, "code"))) {
            throw new Fail(400, "invalid_code");
        }
        otps.remove(phone);
        JSONObject u = byPhone(phone);
        if (u == null) {
            String name = s(b, "full_name");
            u = newUser(name.isEmpty() ? "مستخدم توك توك" : name, phone, null, "driver".equals(s(b, "account_kind")) ? "driver" : "rider");
        }
        return session(u);
    }

    private JSONObject setPassword(Request r) throws JSONException {
        JSONObject u = actor(r, s(r.body, "user_id"));
        String password = r.body.optString("password", "");
        if (password.length() < 8) throw new Fail(400, "weak_password");
        u.put("password", password);
        return new JSONObject();
    }

    // ---- account

    private JSONObject account(Request r) throws JSONException {
        JSONObject u = actor(r, q(r, "user_id"));
        String role = q(r, "role");
        if (!"rider".equals(role) && !"driver".equals(role)) throw new Fail(400, "invalid_role");
        String id = u.getString("id");
        JSONArray list = new JSONArray();
        List<JSONObject> all = new ArrayList<>(trips.values());
        for (int i = all.size() - 1; i >= 0; i--) if (id.equals(all.get(i).optString(role + "_user_id"))) list.put(view(all.get(i)));
        JSONArray notifications = u.getJSONArray("notifications");
        JSONArray shown = newestFirst(notifications);
        int unread = 0;
        for (int i = 0; i < notifications.length(); i++) {
            if (!notifications.getJSONObject(i).optBoolean("read")) unread++;
            notifications.getJSONObject(i).put("read", true);
        }
        return obj("user", publicUser(u), "wallet", obj("balance_egp", u.getDouble("balance_egp")),
                "earnings", obj("total_egp", u.getDouble("earnings_egp")), "trips_count", list.length(), "trips", list,
                "ledger", newestFirst(u.getJSONArray("ledger")), "notifications", shown, "unread_count", unread);
    }

    /** The payment stand-in takes no money in. */
    private JSONObject topup(Request r) {
        actor(r, s(r.body, "user_id"));
        if (!(r.body.optDouble("amount_egp", 0) > 0)) throw new Fail(400, "invalid_amount");
        throw new Fail(402, "payment_gateway_not_configured");
    }

    private JSONObject addContact(Request r) throws JSONException {
        JSONObject u = actor(r, s(r.body, "user_id"));
        String name = s(r.body, "name"), phone = s(r.body, "phone_e164");
        if (name.isEmpty()) throw new Fail(400, "invalid_contact");
        checkPhone(phone, "invalid_contact");
        u.getJSONArray("contacts").put(obj("name", name, "phone_e164", phone));
        return obj("contacts", u.getJSONArray("contacts"));
    }

    private JSONObject deleteAccount(Request r) {
        String id = actor(r, s(r.body, "user_id")).optString("id");
        users.remove(id);
        documents.remove(id);
        tokens.values().removeIf(id::equals);
        trips.values().removeIf(t -> id.equals(t.optString("rider_user_id")));
        offers.values().removeIf(o -> id.equals(o.optString("driver_user_id")) || !trips.containsKey(o.optString("trip_id")));
        return new JSONObject();
    }

    private JSONObject savePlace(Request r) throws JSONException {
        JSONObject u = actor(r, s(r.body, "user_id"));
        String kind = s(r.body, "place_kind");
        double lat = r.body.optDouble("lat"), lng = r.body.optDouble("lng");
        if (!Arrays.asList("home", "work", "custom").contains(kind) || Double.isNaN(lat) || Double.isNaN(lng)) throw new Fail(400, "invalid_place");
        JSONArray places = u.getJSONArray("places");
        for (int i = places.length() - 1; i >= 0 && !"custom".equals(kind); i--) {
            if (kind.equals(places.getJSONObject(i).optString("place_kind"))) places.remove(i);
        }
        JSONObject place = obj("id", id("p"), "place_kind", kind, "label", s(r.body, "label"), "address", s(r.body, "address"), "lat", lat, "lng", lng);
        places.put(place);
        return obj("place", place);
    }

    private JSONObject pushDevice(Request r) throws JSONException {
        JSONObject u = actor(r, s(r.body, "user_id"));
        String token = s(r.body, "token");
        if (token.length() < 20) throw new Fail(400, "invalid_token");
        JSONArray devices = u.getJSONArray("devices");
        for (int i = devices.length() - 1; i >= 0; i--) if (token.equals(devices.getJSONObject(i).optString("token"))) devices.remove(i);
        devices.put(obj("token", token, "platform", s(r.body, "platform"), "app_version", s(r.body, "app_version"),
                "device_label", s(r.body, "device_label"), "created_at", now()));
        return obj("ok", true);
    }

    /** The push devices registered for the user, for tests: no route reads them. */
    public synchronized JSONArray devices(String userId) throws JSONException {
        return new JSONArray(user(userId).getJSONArray("devices").toString());
    }

    private JSONObject paymentOptions(Request r) throws JSONException {
        JSONObject u = actor(r, q(r, "user_id"));
        return obj("methods", obj("cash", obj("enabled", true), "wallet", obj("enabled", true, "balance_egp", u.getDouble("balance_egp")),
                "card", obj("enabled", false, "reason", "payment_gateway_not_configured")));
    }

    // ---- pricing

    private JSONObject fares(String kind) throws JSONException {
        JSONObject fares = settings.getJSONObject("fares").optJSONObject(kind);
        if (fares == null) throw new Fail(400, "invalid_service_details");
        return fares;
    }

    private JSONObject fareEstimate(Request r) throws JSONException {
        String kind = q(r, "service").isEmpty() ? "city" : q(r, "service");
        JSONObject fares = fares(kind);
        double distance = qd(r, "distance_m");
        if (Double.isNaN(distance)) distance = StubGeo.meters(qd(r, "pickup_lat"), qd(r, "pickup_lng"), qd(r, "dropoff_lat"), qd(r, "dropoff_lng"));
        if (Double.isNaN(distance) || distance < 0) throw new Fail(400, "invalid_distance");
        double minimum = fares.getDouble("minimum_egp");
        double suggested = Math.max(minimum, Math.round(fares.getDouble("base_egp") + fares.getDouble("per_km_egp") * distance / 1000));
        return obj("service", kind, "distance_m", Math.round(distance), "suggested_fare_egp", suggested, "minimum_fare_egp", minimum, "currency", "EGP");
    }

    private double discount(String code, double fare) throws JSONException {
        JSONObject promo = settings.getJSONObject("promos").optJSONObject(code.toUpperCase(Locale.ROOT));
        if (promo == null) throw new Fail(404, "invalid_promo");
        return Math.round(Math.min(promo.optDouble("max_discount_egp", fare), fare * promo.optDouble("percent", 0) / 100) * 100) / 100.0;
    }

    private JSONObject checkPromo(JSONObject b) throws JSONException {
        String code = s(b, "code").toUpperCase(Locale.ROOT);
        double fare = b.optDouble("fare_egp", 0);
        if (!(fare > 0)) throw new Fail(400, "invalid_fare");
        double off = discount(code, fare);
        return obj("code", code, "discount_egp", off, "final_fare_egp", fare - off);
    }

    /** What the rider pays at a fare: less the promo's discount, if the trip has one. */
    private double payableAt(JSONObject t, double fare) throws JSONException {
        String code = t.optString("promo_code");
        return code.isEmpty() ? fare : fare - discount(code, fare);
    }

    private void price(JSONObject t) throws JSONException {
        if (t.optString("promo_code").isEmpty()) return;
        double fare = t.isNull("agreed_fare_egp") ? t.getDouble("rider_offer_egp") : t.getDouble("agreed_fare_egp");
        t.put("rider_payable_egp", payableAt(t, fare)).put("discount_egp", fare - payableAt(t, fare));
    }

    // ---- trips

    private JSONObject trip(String id) {
        JSONObject t = trips.get(id);
        if (t == null) throw new Fail(404, "trip_not_found");
        return t;
    }

    private JSONObject activeTrip(JSONObject u, String field) {
        for (JSONObject t : trips.values()) {
            if (u.optString("id").equals(t.optString(field)) && ACTIVE.contains(t.optString("state"))) return t;
        }
        return null;
    }

    /** The trip as the app reads it, with the rider's and the driver's current details. */
    private JSONObject view(JSONObject t) throws JSONException {
        JSONObject v = new JSONObject(t.toString());
        JSONObject rider = users.get(t.optString("rider_user_id")), driver = users.get(t.optString("driver_user_id"));
        if (rider != null) v.put("rider_name", rider.get("full_name")).put("rider_phone", rider.get("phone_e164"))
                .put("rider_rating", rating(rider)).put("rider_rating_count", rider.optInt("rating_count"));
        if (driver != null) {
            v.put("driver_name", driver.get("full_name")).put("driver_phone", driver.get("phone_e164"))
                    .put("driver_rating", rating(driver)).put("driver_completed_trips", driver.optInt("completed_trips"));
            if (driver.has("lat") && ACTIVE.contains(t.optString("state"))) v.put("driver_lat", driver.get("lat")).put("driver_lng", driver.get("lng"));
        }
        return v;
    }

    private Object viewOrNull(JSONObject t) throws JSONException { return t == null ? JSONObject.NULL : view(t); }

    private JSONObject point(JSONObject b, String key) {
        JSONObject p = b.optJSONObject(key);
        if (p == null || Double.isNaN(p.optDouble("lat")) || Double.isNaN(p.optDouble("lng"))) throw new Fail(400, "invalid_location");
        return p;
    }

    private static void checkDetails(String kind, JSONObject d) {
        boolean ok = d.optInt("luggage_count", 0) >= 0 && d.optDouble("weight_kg", 1) > 0;
        if ("courier".equals(kind)) ok &= !s(d, "recipient_name").isEmpty() && d.optString("recipient_phone").replaceAll("[\\s()-]", "").matches(PHONE);
        if ("freight".equals(kind)) ok &= !s(d, "cargo_type").isEmpty();
        if (!ok) throw new Fail(400, "invalid_service_details");
    }

    private static void checkSchedule(String when) {
        if (when.isEmpty()) return;
        long ahead;
        try {
            ahead = OffsetDateTime.parse(when).toInstant().toEpochMilli() - System.currentTimeMillis();
        } catch (RuntimeException e) {
            throw new Fail(400, "invalid_schedule");
        }
        if (ahead < 5 * 60_000L || ahead > 30 * 86_400_000L) throw new Fail(400, "invalid_schedule");
    }

    private JSONObject createTrip(Request r) throws JSONException {
        JSONObject b = r.body, rider = actor(r, s(b, "rider_user_id"));
        if (activeTrip(rider, "rider_user_id") != null) throw new Fail(409, "active_trip_exists");
        JSONObject pickup = point(b, "pickup"), dropoff = point(b, "dropoff");
        String kind = b.optString("service_kind", "city");
        JSONObject details = b.optJSONObject("service_details") == null ? new JSONObject() : b.optJSONObject("service_details");
        double minimum = fares(kind).getDouble("minimum_egp");
        checkDetails(kind, details);
        String pay = b.optString("payment_method", "cash");
        if ("card".equals(pay)) throw new Fail(402, "payment_gateway_not_configured");
        if (!"cash".equals(pay) && !"wallet".equals(pay)) throw new Fail(400, "invalid_payment_method");
        checkSchedule(s(b, "scheduled_for"));
        double fare = b.optDouble("rider_offer_egp", 0);
        if (!(fare >= minimum)) throw new Fail(400, "fare_below_minimum");
        String promo = s(b, "promo_code").toUpperCase(Locale.ROOT);
        if (!promo.isEmpty()) discount(promo, fare);
        JSONArray stops = b.optJSONArray("stops") == null ? new JSONArray() : b.optJSONArray("stops");
        double straight = 0, lat = pickup.getDouble("lat"), lng = pickup.getDouble("lng");
        for (int i = 0; i <= stops.length(); i++) {
            JSONObject next = i < stops.length() ? stops.getJSONObject(i) : dropoff;
            straight += StubGeo.meters(lat, lng, next.optDouble("lat", lat), next.optDouble("lng", lng));
            lat = next.optDouble("lat", lat);
            lng = next.optDouble("lng", lng);
        }
        double distance = b.optDouble("route_distance_m", 0) > 0 ? b.getDouble("route_distance_m") : Math.round(straight);
        JSONObject t = obj("id", id("t"), "state", "searching", "rider_user_id", rider.get("id"), "driver_user_id", "",
                "service_kind", kind, "ride_class", b.optString("ride_class", "economy"), "payment_method", pay, "service_details", details,
                "rider_offer_egp", fare, "agreed_fare_egp", JSONObject.NULL, "rider_payable_egp", JSONObject.NULL, "promo_code", promo,
                "route_distance_m", distance, "route_duration_s", b.optDouble("route_duration_s", 0) > 0 ? b.getDouble("route_duration_s") : Math.round(distance / speed()),
                "pickup_lat", pickup.getDouble("lat"), "pickup_lng", pickup.getDouble("lng"), "pickup_address", pickup.optString("address", ""),
                "dropoff_lat", dropoff.getDouble("lat"), "dropoff_lng", dropoff.getDouble("lng"), "dropoff_address", dropoff.optString("address", ""),
                "stops", stops, "passenger_count", Math.max(1, b.optInt("passenger_count", 1)), "rider_note", b.optString("rider_note", ""),
                "scheduled_for", s(b, "scheduled_for").isEmpty() ? JSONObject.NULL : s(b, "scheduled_for"),
                "arrived_at", JSONObject.NULL, "created_at", now());
        price(t);
        trips.put(t.getString("id"), t);
        emitter.emit("trip:new", event("tripId", t.getString("id")), "drivers");
        return obj("id", t.get("id"), "trip", view(t));
    }

    private JSONObject offerView(JSONObject o) throws JSONException {
        JSONObject v = new JSONObject(o.toString()), d = users.get(o.optString("driver_user_id")), t = trips.get(o.optString("trip_id"));
        if (d == null) return v;
        v.put("full_name", d.get("full_name")).put("driver_name", d.get("full_name")).put("rating", rating(d)).put("completed_trips", d.optInt("completed_trips"));
        if (d.has("lat")) {
            double m = StubGeo.meters(d.getDouble("lat"), d.getDouble("lng"), t.getDouble("pickup_lat"), t.getDouble("pickup_lng"));
            v.put("distance_to_pickup_m", Math.round(m)).put("eta_to_pickup_s", Math.round(m / speed()));
        }
        return v;
    }

    private JSONObject getTrip(Request r) throws JSONException {
        if (!demo()) actor(r, "");
        JSONObject t = trip(r.args[0]);
        JSONArray list = new JSONArray();
        for (JSONObject o : offers.values()) if (t.getString("id").equals(o.optString("trip_id"))) list.put(offerView(o));
        return obj("trip", view(t), "offers", list);
    }

    private JSONObject updateFare(Request r) throws JSONException {
        JSONObject t = trip(r.args[0]), u = actor(r, s(r.body, "rider_user_id"));
        if (!u.getString("id").equals(t.optString("rider_user_id"))) throw new Fail(403, "forbidden");
        if (!"searching".equals(t.optString("state"))) throw new Fail(409, "trip_not_searching");
        double fare = r.body.optDouble("fare_egp", 0);
        if (!(fare >= fares(t.getString("service_kind")).getDouble("minimum_egp"))) throw new Fail(400, "fare_below_minimum");
        t.put("rider_offer_egp", fare);
        price(t);
        emitter.emit("trip:fare-updated", event("tripId", t.getString("id"), "fare_egp", fare), "drivers", "trip:" + t.getString("id"));
        JSONObject out = obj("trip", view(t));
        if (!t.optString("promo_code").isEmpty()) out.put("final_fare_egp", t.getDouble("rider_payable_egp"));
        return out;
    }

    private void requireAvailable(JSONObject driver, String code) {
        if (!driver.optBoolean("online") || !"approved".equals(driver.optString("verification_state"))) throw new Fail(409, code);
    }

    private JSONObject makeOffer(Request r) throws JSONException {
        JSONObject t = trip(r.args[0]), d = actor(r, s(r.body, "driver_user_id"));
        requireAvailable(d, "driver_unavailable");
        if (activeTrip(d, "driver_user_id") != null) throw new Fail(409, "driver_busy");
        if (!"searching".equals(t.optString("state")) || d.get("id").equals(t.opt("rider_user_id"))) throw new Fail(409, "trip_not_available");
        double fare = r.body.optDouble("fare_egp", 0);
        if (!(fare > 0)) throw new Fail(400, "invalid_fare");
        JSONObject offer = null;
        for (JSONObject o : offers.values()) {
            if (o.get("trip_id").equals(t.get("id")) && o.get("driver_user_id").equals(d.get("id")) && "pending".equals(o.optString("state"))) offer = o;
        }
        if (offer == null) {
            offer = obj("id", id("o"), "trip_id", t.get("id"), "driver_user_id", d.get("id"));
            offers.put(offer.getString("id"), offer);
        }
        offer.put("state", "pending").put("fare_egp", fare).put("message", s(r.body, "message")).put("created_at", now());
        emitter.emit("offer:new", event("tripId", t.getString("id"), "offerId", offer.getString("id")), "trip:" + t.getString("id"), "user:" + t.getString("rider_user_id"));
        notify(users.get(t.getString("rider_user_id")), "عرض جديد", d.getString("full_name") + " عرض " + Math.round(fare) + " جنيه", "new_offer", t);
        return obj("offer", offerView(offer));
    }

    /** The driver takes the trip at the fare; a wallet trip needs the rider's balance to cover it. */
    private void assign(JSONObject t, JSONObject driver, double fare) throws JSONException {
        JSONObject rider = users.get(t.getString("rider_user_id"));
        if ("wallet".equals(t.optString("payment_method")) && rider.getDouble("balance_egp") + 1e-9 < payableAt(t, fare)) {
            throw new Fail(402, "insufficient_wallet_balance");
        }
        String tripId = t.getString("id"), driverId = driver.getString("id");
        t.put("state", "driver_selected").put("driver_user_id", driverId).put("agreed_fare_egp", fare).put("accepted_at", now());
        price(t);
        for (JSONObject o : offers.values()) {
            if (!"pending".equals(o.optString("state")) || !tripId.equals(o.optString("trip_id")) && !driverId.equals(o.optString("driver_user_id"))) continue;
            o.put("state", tripId.equals(o.optString("trip_id")) && driverId.equals(o.optString("driver_user_id")) ? "accepted" : "expired");
        }
        emitter.emit("trip:accepted", event("tripId", tripId, "driverId", driverId), "trip:" + tripId, "user:" + driverId, "user:" + rider.getString("id"));
        notify(driver, "رحلة جديدة ليك", "الراكب " + rider.getString("full_name") + " في انتظارك", "offer_accepted", t);
        notify(rider, "السائق قبل رحلتك", driver.getString("full_name") + " جاي لك", "trip_accepted", t);
    }

    private JSONObject answerOffer(Request r, boolean accept) throws JSONException {
        JSONObject o = offers.get(r.args[0]);
        if (o == null) throw new Fail(404, "offer_not_found");
        JSONObject t = trip(o.getString("trip_id")), u = actor(r, s(r.body, "rider_user_id"));
        if (!u.getString("id").equals(t.optString("rider_user_id"))) throw new Fail(403, "forbidden");
        JSONObject driver = users.get(o.getString("driver_user_id"));
        if (!"pending".equals(o.optString("state")) || !"searching".equals(t.optString("state")) || driver == null) throw new Fail(409, "offer_not_available");
        if (accept) {
            if (activeTrip(driver, "driver_user_id") != null) throw new Fail(409, "driver_busy");
            assign(t, driver, o.getDouble("fare_egp"));
            return obj("trip", view(t));
        }
        o.put("state", "rejected");
        emitter.emit("offer:rejected", event("tripId", t.getString("id"), "offerId", o.getString("id")), "trip:" + t.getString("id"), "user:" + driver.getString("id"));
        notify(driver, "العرض اترفض", "الراكب اختار عرضًا آخر أو رفض عرضك", "offer_rejected", t);
        return new JSONObject();
    }

    private JSONObject driverAccept(Request r) throws JSONException {
        JSONObject t = trip(r.args[0]), d = actor(r, s(r.body, "driver_user_id"));
        requireAvailable(d, "driver_unavailable");
        if (activeTrip(d, "driver_user_id") != null) throw new Fail(409, "driver_busy");
        if (!"searching".equals(t.optString("state")) || d.get("id").equals(t.opt("rider_user_id"))) throw new Fail(409, "trip_not_available");
        assign(t, d, t.getDouble("rider_offer_egp"));
        return obj("trip", view(t));
    }

    private JSONObject advance(Request r) throws JSONException {
        JSONObject t = trip(r.args[0]), d = actor(r, s(r.body, "driver_user_id"));
        if (!d.getString("id").equals(t.optString("driver_user_id"))) throw new Fail(403, "not_trip_driver");
        int at = STEPS.indexOf(t.optString("state"));
        String next = s(r.body, "state");
        if (at < 0 || at + 1 >= STEPS.size() || !STEPS.get(at + 1).equals(next)) throw new Fail(409, "invalid_state_transition");
        t.put("state", next).put(STEP_STAMP.get(next), now());
        JSONObject rider = users.get(t.getString("rider_user_id"));
        if ("completed".equals(next)) {
            double fare = t.getDouble("agreed_fare_egp");
            if ("wallet".equals(t.optString("payment_method"))) {
                ledger(rider, -payableAt(t, fare), "trip_payment", "رحلة " + t.getString("id"));
                ledger(d, fare, "trip_earning", "رحلة " + t.getString("id"));
            }
            d.put("earnings_egp", d.getDouble("earnings_egp") + fare).put("completed_trips", d.getInt("completed_trips") + 1);
        }
        emitter.emit("trip:state", event("tripId", t.getString("id"), "state", next), "trip:" + t.getString("id"), "user:" + t.getString("rider_user_id"), "user:" + d.getString("id"));
        notify(rider, STEP_TEXT.get(next), t.optString("dropoff_address"), "trip_state", t);
        return obj("trip", view(t));
    }

    /** The caller's role on the trip of the path. */
    private String roleOn(JSONObject t, JSONObject u) {
        if (u.optString("id").equals(t.optString("rider_user_id"))) return "rider";
        if (u.optString("id").equals(t.optString("driver_user_id"))) return "driver";
        throw new Fail(403, "not_trip_member");
    }

    private JSONObject member(Request r, String given) {
        JSONObject t = trip(r.args[0]);
        roleOn(t, actor(r, given));
        return t;
    }

    private JSONObject other(JSONObject t, String role) {
        return users.get(t.optString("rider".equals(role) ? "driver_user_id" : "rider_user_id"));
    }

    private JSONObject cancel(Request r) throws JSONException {
        JSONObject t = trip(r.args[0]), u = actor(r, s(r.body, "user_id"));
        String role = roleOn(t, u), state = t.optString("state");
        if (!ACTIVE.contains(state)) throw new Fail(409, "trip_not_active");
        if ("driver".equals(role) && "in_progress".equals(state)) throw new Fail(409, "trip_in_progress");
        t.put("state", "cancelled").put("cancelled_by", role).put("cancel_reason", s(r.body, "reason")).put("cancelled_at", now());
        for (JSONObject o : offers.values()) if (t.get("id").equals(o.opt("trip_id")) && "pending".equals(o.optString("state"))) o.put("state", "expired");
        emitter.emit("trip:cancelled", event("tripId", t.getString("id"), "by", role), "trip:" + t.getString("id"),
                "user:" + t.getString("rider_user_id"), "user:" + t.getString("driver_user_id"), "drivers");
        notify(other(t, role), "rider".equals(role) ? "الراكب ألغى الرحلة" : "السائق ألغى الرحلة", s(r.body, "reason"), "trip_cancelled", t);
        return obj("trip", view(t));
    }

    private JSONObject rate(Request r) throws JSONException {
        JSONObject t = trip(r.args[0]), u = actor(r, s(r.body, "user_id"));
        String role = roleOn(t, u);
        if (!"completed".equals(t.optString("state"))) throw new Fail(409, "trip_not_completed");
        int score = r.body.optInt("score", 0);
        if (score < 1 || score > 5) throw new Fail(400, "invalid_score");
        if (t.has("rating_by_" + role)) throw new Fail(409, "already_rated");
        t.put("rating_by_" + role, score).put("comment_by_" + role, s(r.body, "comment"));
        JSONObject rated = other(t, role);
        if (rated != null) rated.put("rating_sum", rated.getDouble("rating_sum") + score).put("rating_count", rated.getInt("rating_count") + 1);
        return new JSONObject();
    }

    private JSONArray messagesOf(JSONObject t) {
        return messages.computeIfAbsent(t.optString("id"), k -> new JSONArray());
    }

    private JSONObject postMessage(Request r) throws JSONException {
        JSONObject t = trip(r.args[0]), u = actor(r, s(r.body, "user_id"));
        roleOn(t, u);
        String text = s(r.body, "message");
        if (text.isEmpty()) throw new Fail(400, "empty_message");
        JSONObject m = obj("id", id("m"), "user_id", u.get("id"), "full_name", u.get("full_name"), "message", text, "created_at", now());
        messagesOf(t).put(m);
        emitter.emit("message:new", event("tripId", t.getString("id")), "trip:" + t.getString("id"),
                "user:" + t.getString("rider_user_id"), "user:" + t.getString("driver_user_id"));
        return obj("message", m);
    }

    private JSONObject share(Request r) throws JSONException {
        JSONObject t = member(r, s(r.body, "user_id"));
        String token = UUID.randomUUID().toString().replace("-", "").substring(0, 16);
        shares.put(token, t.getString("id"));
        return obj("url", "/s/" + token);
    }

    /** The page a shared link opens. */
    private Reply sharedPage(Request r) throws JSONException {
        JSONObject t = view(trip(shares.getOrDefault(r.args[0], "")));
        String html = "<!doctype html><html dir=\"rtl\"><meta charset=\"utf-8\"><title>توك توك</title><body><h1>"
                + t.optString("pickup_address") + " ← " + t.optString("dropoff_address") + "</h1><p>" + t.optString("state")
                + "</p><p>" + t.optString("driver_name") + " " + t.optString("driver_lat") + "," + t.optString("driver_lng") + "</p></body></html>";
        return new Reply(200, "text/html; charset=utf-8", html.getBytes(StandardCharsets.UTF_8));
    }

    private JSONObject sos(Request r) throws JSONException {
        JSONObject t = trip(r.args[0]), u = actor(r, s(r.body, "user_id"));
        String role = roleOn(t, u);
        JSONObject alert = obj("id", id("s"), "trip_id", t.get("id"), "user_id", u.get("id"), "role", role, "lat", r.body.opt("lat"),
                "lng", r.body.opt("lng"), "details", r.body.optJSONObject("details"), "created_at", now());
        sosAlerts.put(alert);
        notify(other(t, role), "بلاغ طوارئ", u.getString("full_name") + " طلب المساعدة", "sos", t);
        return obj("id", alert.get("id"));
    }

    // ---- drivers

    private JSONObject setOnline(Request r) throws JSONException {
        JSONObject d = actor(r, r.args[0]);
        boolean online = r.body.optBoolean("online", false);
        if (online && !"approved".equals(d.optString("verification_state"))) throw new Fail(403, "driver_not_approved");
        d.put("online", online);
        return obj("is_online", online);
    }

    private JSONObject driverLocation(Request r) throws JSONException {
        JSONObject d = actor(r, r.args[0]);
        double lat = r.body.optDouble("lat"), lng = r.body.optDouble("lng");
        if (Double.isNaN(lat) || Double.isNaN(lng)) throw new Fail(400, "invalid_location");
        d.put("lat", lat).put("lng", lng).put("heading", r.body.optDouble("heading", 0)).put("speed", r.body.optDouble("speed", 0)).put("located_at", now());
        JSONObject t = activeTrip(d, "driver_user_id");
        if (t != null) emitter.emit("driver:location", event("tripId", t.getString("id"), "lat", lat, "lng", lng), "trip:" + t.getString("id"));
        return obj("ok", true);
    }

    private Reply profilePhoto(Request r) {
        byte[] photo = documents.getOrDefault(r.args[0], Map.of()).get("profile_photo");
        if (photo == null) throw new Fail(404, "no_photo");
        return new Reply(200, "image/jpeg", photo);
    }

    /** Online approved drivers with a fix and no trip, within the radius, nearest first: [user, metres]. */
    private List<Object[]> driversNear(double lat, double lng, double radius) {
        List<Object[]> out = new ArrayList<>();
        for (JSONObject u : users.values()) {
            if (!u.optBoolean("online") || !"approved".equals(u.optString("verification_state")) || !u.has("lat") || activeTrip(u, "driver_user_id") != null) continue;
            double m = StubGeo.meters(lat, lng, u.optDouble("lat"), u.optDouble("lng"));
            if (m <= radius) out.add(new Object[] {u, m});
        }
        out.sort(Comparator.comparingDouble(a -> (Double) a[1]));
        return out;
    }

    private JSONObject nearbyDrivers(Request r) throws JSONException {
        JSONArray list = new JSONArray();
        double radius = Double.isNaN(qd(r, "radius")) ? 8000 : qd(r, "radius");
        for (Object[] near : driversNear(qd(r, "lat"), qd(r, "lng"), radius)) {
            JSONObject u = (JSONObject) near[0];
            list.put(obj("id", u.get("id"), "full_name", u.get("full_name"), "lat", u.get("lat"), "lng", u.get("lng"), "distance_m", Math.round((Double) near[1])));
        }
        return obj("drivers", list);
    }

    private JSONObject riderPresence(Request r) throws JSONException {
        JSONObject u = actor(r, s(r.body, "rider_user_id"));
        double lat = r.body.optDouble("lat"), lng = r.body.optDouble("lng");
        if (Double.isNaN(lat) || Double.isNaN(lng)) throw new Fail(400, "invalid_location");
        u.put("presence", obj("lat", lat, "lng", lng, "at", now()));
        return obj("nearby_online_drivers", driversNear(lat, lng, settings.getJSONObject("dispatch").getDouble("presence_radius_m")).size());
    }

    private JSONObject openTrips(Request r) throws JSONException {
        JSONObject d = actor(r, q(r, "driver_id"));
        requireAvailable(d, "driver_not_available");
        double lat = qd(r, "lat"), lng = qd(r, "lng"), radius = positive(qd(r, "radius"));
        if (Double.isNaN(lat) || Double.isNaN(lng)) throw new Fail(400, "invalid_location");
        double fixLat = d.optDouble("lat", lat), fixLng = d.optDouble("lng", lng);
        double minPerKm = positive(qd(r, "min_per_km")), maxArrival = positive(qd(r, "max_arrival_m")), maxTrip = positive(qd(r, "max_trip_m"));
        double minRating = positive(qd(r, "min_rating"));
        String payment = q(r, "payment").isEmpty() ? "any" : q(r, "payment");
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject t : trips.values()) {
            if (!"searching".equals(t.optString("state")) || d.get("id").equals(t.opt("rider_user_id"))) continue;
            double pickupLat = t.getDouble("pickup_lat"), pickupLng = t.getDouble("pickup_lng");
            if (radius > 0 && StubGeo.meters(lat, lng, pickupLat, pickupLng) > radius) continue;
            JSONObject v = view(t).put("driver_to_pickup_m", Math.round(StubGeo.meters(fixLat, fixLng, pickupLat, pickupLng)));
            double route = v.optDouble("route_distance_m", 0), fare = v.optDouble("rider_offer_egp", 0);
            if (minPerKm > 0 && (route <= 0 || fare / (route / 1000) < minPerKm)) continue;
            if (maxArrival > 0 && v.getDouble("driver_to_pickup_m") > maxArrival) continue;
            if (maxTrip > 0 && (route <= 0 || route > maxTrip)) continue;
            if (minRating > 0 && v.optDouble("rider_rating", 5) < minRating) continue;
            if (!"any".equals(payment) && !payment.equals(v.optString("payment_method"))) continue;
            found.add(v);
        }
        found.sort(Comparator.comparingDouble(v -> v.optDouble("driver_to_pickup_m")));
        return obj("trips", new JSONArray(found));
    }

    private JSONObject onboarding(Request r) throws JSONException {
        JSONObject u = actor(r, q(r, "user_id"));
        JSONArray docs = new JSONArray();
        JSONObject have = u.getJSONObject("documents");
        for (java.util.Iterator<String> it = have.keys(); it.hasNext(); ) {
            String type = it.next();
            docs.put(obj("document_type", type, "uploaded_at", have.get(type)));
        }
        return obj("user", publicUser(u), "profile", obj("verification_state", u.get("verification_state"), "is_online", u.optBoolean("online")), "documents", docs);
    }

    private JSONObject uploadDocument(Request r) throws JSONException {
        JSONObject u = actor(r, s(r.body, "user_id"));
        String type = s(r.body, "document_type");
        if (!"profile_photo".equals(type) && !"national_id_front".equals(type)) throw new Fail(400, "invalid_document_type");
        byte[] file = r.files.get("file");
        if (file == null || file.length == 0) throw new Fail(400, "missing_file");
        documents.computeIfAbsent(u.getString("id"), k -> new HashMap<>()).put(type, file);
        u.getJSONObject("documents").put(type, now());
        return obj("document", obj("document_type", type, "uploaded_at", u.getJSONObject("documents").get(type)));
    }

    private JSONObject submitDriver(Request r) throws JSONException {
        JSONObject u = actor(r, s(r.body, "user_id"));
        JSONObject have = u.getJSONObject("documents");
        if (!have.has("profile_photo") || !have.has("national_id_front")) throw new Fail(400, "documents_missing");
        boolean manual = settings.getJSONObject("app_config").getJSONObject("driver").optBoolean("manual_approval_required");
        String state = manual ? "pending" : "approved";
        u.put("verification_state", state);
        notify(u, manual ? "بياناتك تحت المراجعة" : "تم تفعيل حسابك كسائق", "", "driver_verification", null);
        return obj("state", state);
    }
}
