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
            "KeeperEndpoints", "BackyardEndpoints", "BackgroundEndpoints", "UpdateEndpoints"};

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
        /** The plate of the vehicle on file for a van courier (web/index/vehicle), null while none is. */
        public String plateNumber;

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
     * The per-staff switches: the login reply carries the first six, the attendance info mileage_record_enabled,
     * and each delivery task of the staff member pre_call_switch.
     */
    static final String[] FLAGS = {"approve_switch", "pickup_warehouse_enable", "inventory_enabled", "ipc_display_enabled",
            "wage_display", "van_courier", "mileage_record_enabled", "pre_call_switch"};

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
                "ipc_display_enabled", "wage_display", "van_courier", "mileage_record_enabled"));
        addStaff(new Staff(10002, "Anong Keeper", "keeper123", 2, "TH01010101", "approve_switch", "pickup_warehouse_enable",
                "inventory_enabled", "ipc_display_enabled"));
        addStaff(new Staff(10003, "Office Clerk", "clerk123", 5, "TH01010101"));
        addStaff(new Staff(10006, "Kanya Courier", "courier606", 1, "TH01010101", "approve_switch", "pre_call_switch"));
        Map<String, Object> box = new LinkedHashMap<>();
        box.put("template_id", 7);
        box.put("length", 35);
        box.put("width", 25);
        box.put("height", 20);
        sizeTemplates.put("CL505", new ArrayList<>(List.of(box)));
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
        // A file (an app's package) goes out as it is; every other reply as JSON.
        byte[] bytes = reply instanceof byte[] ? (byte[]) reply : gson.toJson(reply).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().add("Content-Type", reply instanceof byte[] ? "application/vnd.android.package-archive"
                : "application/json; charset=utf-8");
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
            case "POST config":
                return courierConfig(headers);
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

    /**
     * Customers' own box sizes by client id ({template_id, length, width, height} in cm): the weighing dialog
     * gives a parcel of such a client the template's sides. Template ids share the size table's ids (2-19).
     */
    public final Map<String, List<Map<String, Object>>> sizeTemplates = new ConcurrentHashMap<>();

    /** POST config: the courier settings the app keeps on each return to the foreground, from this server's state. */
    Object courierConfig(Map<String, String> headers) {
        if (staffOf(headers) == null) {
            return envelope(100106, "Session expired, please log in again", null);
        }
        List<Map<String, Object>> templates = new ArrayList<>();
        sizeTemplates.forEach((client, list) -> {
            Map<String, Object> t = new LinkedHashMap<>();
            t.put("client_id", client);
            t.put("template_list", list);
            templates.add(t);
        });
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("notice_switch", true);
        data.put("special_size_template_list", templates);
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
        data.put("mime", "image/png");
        data.put("base64", Base64.getEncoder().encodeToString(codePicture(code)));
        return envelope(1, "success", data);
    }

    /** Segments a-g (bits 0-6: top, upper right, lower right, bottom, lower left, upper left, middle) of 0-9. */
    private static final int[] SEGMENTS = {0x3F, 0x06, 0x5B, 0x4F, 0x66, 0x6D, 0x7D, 0x07, 0x7F, 0x6F};
    /** Each segment's cells {x0, y0, x1, y1} on a digit of 6 x 11 cells. */
    private static final int[][] SEGMENT_CELLS = {{1, 0, 5, 1}, {5, 1, 6, 5}, {5, 6, 6, 10}, {1, 10, 5, 11},
            {0, 6, 1, 10}, {0, 1, 1, 5}, {1, 5, 5, 6}};

    /** The picture of a code: its digits as seven-segment figures, dark on light, a grey-scale PNG (no font needed). */
    static byte[] codePicture(String code) {
        int cell = 4;
        int width = (code.length() * 8 + 2) * cell;
        int height = 15 * cell;
        byte[][] rows = new byte[height][width];
        for (byte[] row : rows) {
            java.util.Arrays.fill(row, (byte) 0xF0);
        }
        for (int i = 0; i < code.length(); i++) {
            int bits = SEGMENTS[code.charAt(i) - '0'];
            for (int seg = 0; seg < 7; seg++) {
                if ((bits >> seg & 1) == 0) {
                    continue;
                }
                int[] c = SEGMENT_CELLS[seg];
                for (int y = (c[1] + 2) * cell; y < (c[3] + 2) * cell; y++) {
                    for (int x = (c[0] + 2 + i * 8) * cell; x < (c[2] + 2 + i * 8) * cell; x++) {
                        rows[y][x] = 0x20;
                    }
                }
            }
        }
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            try (java.util.zip.DeflaterOutputStream z = new java.util.zip.DeflaterOutputStream(pixels)) {
                for (byte[] row : rows) {
                    z.write(0); // filter: none
                    z.write(row);
                }
            }
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            java.nio.ByteBuffer header = java.nio.ByteBuffer.allocate(13).putInt(width).putInt(height);
            header.put((byte) 8).put((byte) 0).put((byte) 0).put((byte) 0).put((byte) 0); // 8-bit grey, not interlaced
            pngChunk(png, "IHDR", header.array());
            pngChunk(png, "IDAT", pixels.toByteArray());
            pngChunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void pngChunk(ByteArrayOutputStream png, String type, byte[] data) throws IOException {
        java.util.zip.CRC32 crc = new java.util.zip.CRC32();
        crc.update(type.getBytes(StandardCharsets.US_ASCII));
        crc.update(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt(data.length).array());
        png.write(type.getBytes(StandardCharsets.US_ASCII));
        png.write(data);
        png.write(java.nio.ByteBuffer.allocate(4).putInt((int) crc.getValue()).array());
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
        // a code never issued (no "Get code" first) is as wrong as a code that differs
        if (expected == null || !given.isEmpty() && !expected.equals(given)) {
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

    /**
     * A price rule in the form the app reads (pricing.RateHelper.readPriceRule), in satang, grams and cm: the first
     * step (1 kg, sides up to 60 cm in all) costs [in] within the province and [out] beyond it; the steps of 3 kg / 90 cm
     * and 5 kg / 120 cm two renewals more each; past the last, each started kilogram or 10 cm one renewal [inKg, outKg].
     */
    private static String priceRule(int in, int out, int inKg, int outKg) {
        int[][] sizes = {{1000, 60}, {3000, 90}, {5000, 120}};
        List<Map<String, Object>> steps = new ArrayList<>();
        for (int i = 0; i < sizes.length; i++) {
            Map<String, Object> step = new LinkedHashMap<>();
            step.put("weight", sizes[i][0]);
            step.put("lwh", sizes[i][1]);
            step.put("inProvincePrice", in + 2 * i * inKg);
            step.put("outProvincePrice", out + 2 * i * outKg);
            step.put("sameProvincePrice", in + 2 * i * inKg);
            steps.add(step);
        }
        Map<String, Object> added = new LinkedHashMap<>();
        added.put("weightRenew", 1000);
        added.put("lwhRenew", 10);
        added.put("inProvincePrice", inKg);
        added.put("outProvincePrice", outKg);
        added.put("sameProvincePrice", inKg);
        added.put("inProvincePriceRenewStart", in + 4 * inKg);
        added.put("outProvincePriceRenewStart", out + 4 * outKg);
        added.put("sameProvincePriceRenewStart", in + 4 * inKg);
        Map<String, Object> rule = new LinkedHashMap<>();
        rule.put("clientGrade", 1);
        rule.put("excludeUpcountry", false);
        rule.put("sameProvincePriceAllow", false);
        rule.put("addedWeightRule", added);
        rule.put("rules", steps);
        return new Gson().toJson(rule);
    }

    /** The price rules the login hands out (price_rule_case), by name; the server prices what it collects with them too. */
    static Map<String, String> priceRules() {
        Map<String, String> price = new LinkedHashMap<>();
        price.put("standard_price_rule", priceRule(3000, 4000, 1000, 1500));
        // at the store's counter: 5 baht more than the standard for the first step
        price.put("store_price_rule", priceRule(3500, 4500, 1000, 1500));
        price.put("thailand_ems_price_rule", priceRule(4500, 5500, 1500, 2000));
        // speed, next-day delivery: dearer at every step
        price.put("store_speed_price_rule", priceRule(5000, 6500, 2000, 2500));
        return price;
    }

    Map<String, Object> userData(Staff s, String session) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("staff_info_id", s.id);
        d.put("staff_info_name", s.name);
        d.put("tid", "T" + s.id);
        // UserData.isCourier: couriers' job titles are 110, 13 (a van courier's), 452
        d.put("job_title", s.has("van_courier") ? 13 : s.positionCategory == 1 ? 110 : 0);
        d.put("sessionid", session);
        List<Map<String, Object>> positions = new ArrayList<>();
        Map<String, Object> position = new LinkedHashMap<>();
        position.put("position_category", s.positionCategory);
        position.put("position_category_text", s.positionCategory == 1 ? "Courier" : s.positionCategory == 2 ? "Keeper" : "Office");
        positions.add(position);
        d.put("position_category_descs", positions);
        d.put("price_rule_case", priceRules());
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
        for (int i = 0; i < 6; i++) {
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

    /** AwardInfoData (a pickup's or a delivered parcel's reward): shown, with its amount, only when the server holds a reward (null: none). */
    static Map<String, Object> awardInfo(Integer reward) {
        boolean rewarded = reward != null;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("bool_display", rewarded);
        d.put("bool_reward", rewarded ? "1" : "0");
        d.put("bool_show", rewarded ? "1" : "0");
        d.put("reward_amount", rewarded ? reward : 0);
        d.put("reward_msg", null);
        return d;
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
