// Stand-in for the courier app's own server (not available here): a small HTTP server on loopback that
// answers the endpoints the app calls, with the envelope the app reads ({code (1 = ok), message, data}),
// doing the work on its own in-memory state (staff, sessions, device tokens). Tests and the start
// command run it and point the app's develop host (BaseURL.debugApiHost, server mode "1") at it.
package com.velmebex.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class CourierServer {
    public static final String COMMON = "/api/courier/v1/";

    /**
     * The endpoints of one part of the app, each part in its own file of this package. handle gets the
     * full request path, the body parsed when it is JSON (else empty) and raw, and answers null for a path that isn't its own.
     */
    public interface Endpoints {
        Object handle(CourierServer server, String method, String path, Map<String, String> query, JsonObject json,
                String body, Map<String, String> headers);
    }

    /** The parts' endpoint classes, by name; one that isn't written yet is passed over. */
    static final String[] PARTS = {"MainEndpoints", "PickupEndpoints", "DeliveryEndpoints", "ParcelToolEndpoints",
            "KeeperEndpoints", "BackyardEndpoints", "BackgroundEndpoints"};

    final List<Endpoints> parts = new ArrayList<>();

    /** A staff member the server knows. */
    public static final class Staff {
        public final long id;
        public final String name;
        final String password;
        final int positionCategory;
        final String storeId;
        /** The switches the server turns on for this staff member (FLAGS), by their reply names; the others are off. */
        final java.util.Set<String> flags;

        public Staff(long id, String name, String password, int positionCategory, String storeId, String... flags) {
            this.id = id;
            this.name = name;
            this.password = password;
            this.positionCategory = positionCategory;
            this.storeId = storeId;
            this.flags = new java.util.HashSet<>(java.util.Arrays.asList(flags));
        }

        public boolean has(String flag) {
            return flags.contains(flag);
        }
    }

    /**
     * The per-staff switches: the login reply carries the first five, the attendance info mileage_record_enabled,
     * and each delivery task of the staff member pre_call_switch.
     */
    static final String[] FLAGS = {"approve_switch", "pickup_warehouse_enable", "inventory_enabled", "ipc_display_enabled",
            "wage_display", "mileage_record_enabled", "pre_call_switch"};

    /** A call the server received, kept for tests to read. */
    public static final class Call {
        public final String method;
        public final String path;
        public final String body;
        public final Map<String, String> headers;

        Call(String method, String path, String body, Map<String, String> headers) {
            this.method = method;
            this.path = path;
            this.body = body;
            this.headers = headers;
        }
    }

    private final Gson gson = new Gson();
    private final Random random = new Random();
    private final HttpServer server;
    final Map<Long, Staff> staff = new ConcurrentHashMap<>();
    final Map<Long, String> imageCodes = new ConcurrentHashMap<>();
    final Map<String, Long> sessions = new ConcurrentHashMap<>();
    final Map<String, String> deviceTokens = new ConcurrentHashMap<>();
    public final List<Call> calls = new ArrayList<>();
    public int resourceVersion = 1;

    public CourierServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        addStaff(new Staff(10001, "Somchai Courier", "courier123", 1, "TH01010101", "pickup_warehouse_enable",
                "ipc_display_enabled", "wage_display", "mileage_record_enabled"));
        addStaff(new Staff(10002, "Anong Keeper", "keeper123", 2, "TH01010101", "approve_switch", "pickup_warehouse_enable",
                "inventory_enabled", "ipc_display_enabled"));
        addStaff(new Staff(10003, "Office Clerk", "clerk123", 5, "TH01010101"));
        addStaff(new Staff(10006, "Kanya Courier", "courier606", 1, "TH01010101", "approve_switch", "pre_call_switch"));
        for (String name : PARTS) {
            try {
                parts.add((Endpoints) Class.forName("com.velmebex.stub." + name).getDeclaredConstructor().newInstance());
            } catch (ClassNotFoundException e) {
                // that part's endpoints aren't written yet
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
    }

    public void addStaff(Staff s) {
        staff.put(s.id, s);
    }

    public CourierServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
    }

    /** The develop host the app is pointed at: http://127.0.0.1:port */
    public String host() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** This server by name, for the upload (OSS) addresses: the OSS SDK sends no Host header for a bare IP endpoint. */
    public String uploadHost() {
        return "http://localhost:" + server.getAddress().getPort();
    }

    public synchronized List<String> paths() {
        List<String> out = new ArrayList<>();
        for (Call c : calls) {
            out.add(c.method + " " + c.path);
        }
        return out;
    }

    private void handle(HttpExchange ex) throws IOException {
        InputStream in = ex.getRequestBody();
        if ("gzip".equalsIgnoreCase(ex.getRequestHeaders().getFirst("Content-Encoding"))) {
            in = new java.util.zip.GZIPInputStream(in);
        }
        // Uploads (PUT) are binary: kept byte for byte, which the endpoints read back as ISO-8859-1.
        String body = read(in, "PUT".equals(ex.getRequestMethod()) ? StandardCharsets.ISO_8859_1 : StandardCharsets.UTF_8);
        URI uri = ex.getRequestURI();
        String path = uri.getPath();
        Map<String, String> headers = new HashMap<>();
        ex.getRequestHeaders().forEach((k, v) -> headers.put(k.toLowerCase(), v.isEmpty() ? "" : v.get(0)));
        synchronized (this) {
            calls.add(new Call(ex.getRequestMethod(), path, body, headers));
        }
        Object reply;
        try {
            reply = route(ex.getRequestMethod(), path, query(uri.getRawQuery()), body, headers);
        } catch (RuntimeException e) {
            reply = envelope(0, "bad request: " + e.getMessage(), null);
        }
        byte[] bytes = gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", "application/json; charset=utf-8");
        // The app reads a refusal (code other than 1) from a non-2xx reply's body, as the real server sends it.
        int status = reply instanceof Map && ((Map<?, ?>) reply).get("code") instanceof Integer
                && !Integer.valueOf(1).equals(((Map<?, ?>) reply).get("code")) ? 400 : 200;
        ex.sendResponseHeaders(status, bytes.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(bytes);
        }
    }

    Object route(String method, String path, Map<String, String> query, String body, Map<String, String> headers) {
        JsonObject json = body.isEmpty() || !body.trim().startsWith("{") ? new JsonObject()
                : JsonParser.parseString(body).getAsJsonObject();
        for (Endpoints part : parts) {
            Object reply = part.handle(this, method, path, query, json, body, headers);
            if (reply != null) {
                return reply;
            }
        }
        if (!path.startsWith(COMMON)) {
            return envelope(0, "unknown path " + path, null);
        }
        String p = path.substring(COMMON.length());
        switch (method + " " + p) {
            case "GET configuration/resource":
                return resource(Integer.parseInt(query.getOrDefault("resversion", "0")));
            case "POST auth/get_image_code":
                return imageCode(json);
            case "POST auth/new_device_login":
                return login(json);
            case "POST auth/device_relogin":
                return relogin(json);
            case "POST account/device_token":
                return deviceToken(json, headers);
            default:
                return envelope(0, "unknown path " + p, null);
        }
    }

    Object resource(int resversion) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("resversion", resourceVersion);
        data.put("download_url", resversion >= resourceVersion ? "" : host() + "/static/resource_" + resourceVersion + ".json");
        return envelope(1, "success", data);
    }

    Object imageCode(JsonObject req) {
        Staff s = findStaff(req.has("login") ? req.get("login").getAsString() : "");
        if (s == null) {
            return envelope(0, "Staff not found", null);
        }
        String code = String.format("%04d", random.nextInt(10000));
        imageCodes.put(s.id, code);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("mime", "text/plain");
        data.put("base64", Base64.getEncoder().encodeToString(code.getBytes(StandardCharsets.US_ASCII)));
        return envelope(1, "success", data);
    }

    /** The code last shown to a staff member (what the captcha picture shows). */
    public String imageCodeOf(long staffId) {
        return imageCodes.get(staffId);
    }

    Object login(JsonObject req) {
        Staff s = findStaff(req.has("login") ? req.get("login").getAsString() : "");
        String password = req.has("password") ? req.get("password").getAsString() : "";
        if (s == null || !s.password.equals(password)) {
            return envelope(100104, "Staff id or password is wrong", null);
        }
        String expected = imageCodes.get(s.id);
        String given = req.has("image_code") ? req.get("image_code").getAsString() : "";
        if (expected != null && !given.isEmpty() && !expected.equals(given)) {
            return envelope(100105, "Verification code is wrong", null);
        }
        String session = UUID.randomUUID().toString();
        sessions.put(session, s.id);
        return envelope(1, "success", userData(s, session));
    }

    Object relogin(JsonObject req) {
        String session = req.has("sessionid") ? req.get("sessionid").getAsString() : "";
        Long id = sessions.get(session);
        if (id == null) {
            return envelope(100106, "Session expired, please log in again", null);
        }
        return envelope(1, "success", userData(staff.get(id), session));
    }

    Object deviceToken(JsonObject req, Map<String, String> headers) {
        Staff s = staffOf(headers);
        if (s == null) {
            return envelope(100106, "Session expired, please log in again", null);
        }
        deviceTokens.put(String.valueOf(s.id), req.has("token") ? req.get("token").getAsString() : "");
        return envelope(1, "success", null);
    }

    public String deviceTokenOf(long staffId) {
        return deviceTokens.get(String.valueOf(staffId));
    }

    public boolean hasSession(String session) {
        return sessions.containsKey(session);
    }

    /** The staff member whose session the request carries (header X-FLE-SESSION-ID), or null. */
    public Staff staffOf(Map<String, String> headers) {
        Long id = sessions.get(headers.getOrDefault("x-fle-session-id", ""));
        return id == null ? null : staff.get(id);
    }

    Staff findStaff(String login) {
        try {
            return staff.get(Long.parseLong(login.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    Map<String, Object> userData(Staff s, String session) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("staff_info_id", s.id);
        d.put("staff_info_name", s.name);
        d.put("tid", "T" + s.id);
        d.put("job_title", s.positionCategory == 1 ? 110 : 0); // UserData.isCourier: couriers' job titles are 110, 13, 452
        d.put("sessionid", session);
        List<Map<String, Object>> positions = new ArrayList<>();
        Map<String, Object> position = new LinkedHashMap<>();
        position.put("position_category", s.positionCategory);
        position.put("position_category_text", s.positionCategory == 1 ? "Courier" : s.positionCategory == 2 ? "Keeper" : "Office");
        positions.add(position);
        d.put("position_category_descs", positions);
        Map<String, Object> price = new LinkedHashMap<>();
        price.put("standard_price_rule", "standard");
        price.put("store_price_rule", "store");
        price.put("thailand_ems_price_rule", "ems");
        price.put("store_speed_price_rule", "speed");
        d.put("price_rule_case", price);
        d.put("store_id", s.storeId);
        d.put("store_name", "Bang Rak");
        d.put("store_lat", 13.7248);
        d.put("store_lng", 100.5293);
        d.put("current_time", System.currentTimeMillis() / 1000.0);
        d.put("country_code", "TH");
        d.put("country_name", "Thailand");
        d.put("province_code", "TH01");
        d.put("province_name", "Bangkok");
        d.put("city_code", "TH0101");
        d.put("district_code", "TH010101");
        d.put("district_name", "Bang Rak");
        d.put("detail_address", "1 Silom Road");
        d.put("postal_code", "10500");
        d.put("opened_qr_code_payment", true);
        for (int i = 0; i < 5; i++) {
            d.put(FLAGS[i], s.has(FLAGS[i]));
        }
        return d;
    }

    /** An upload (OSS) address as the app's uploaders read it: this server as the endpoint, the object key in the bucket. */
    public Map<String, Object> uploadAddress(String bucket, String key) {
        String url = uploadHost() + "/" + bucket + "/" + key;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("endpoint", uploadHost());
        d.put("access_key_id", "stand-in");
        d.put("bucket_name", bucket);
        d.put("method", "PUT");
        d.put("date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
        d.put("content_type", "image/jpeg");
        d.put("signature", "stand-in");
        d.put("object_key", key);
        d.put("object_url", url);
        d.put("object_url_th", url);
        d.put("object_url_x3", url);
        return envelope(1, "success", d);
    }

    public static Map<String, Object> envelope(int code, String message, Object data) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("code", code);
        m.put("message", message);
        m.put("data", data);
        return m;
    }

    static Map<String, String> query(String raw) {
        Map<String, String> out = new HashMap<>();
        if (raw == null) {
            return out;
        }
        for (String pair : raw.split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                out.put(java.net.URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8),
                        java.net.URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return out;
    }

    static String read(InputStream in, java.nio.charset.Charset charset) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toString(charset);
    }
}
