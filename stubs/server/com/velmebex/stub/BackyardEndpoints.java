// The staff ("backyard") part of the courier server stand-in: clock in and out (attendance info,
// remittance prompt, face photo upload through the OSS-style PUT, image check, punch), odometer
// mileage, and the staff messages (a must-read one with the word of its accept button). Paths are taken after the php
// prefix (/api/_/), the backyard prefix (/api/backyard/v1/) or the courier prefix (/api/courier/v1/). All state is kept per server.
package com.velmebex.stub;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/**
 * Serves the staff endpoints of a courier server from state kept in this object's fields: punch
 * and mileage days keyed "staffId/date", messages, receivables, claims and work orders. handle
 * first accepts a PUT only for an object key that uploadSlot handed out, stores the bytes in
 * objects and drops the key, so each key can be filled once. For other requests it strips the
 * first matching path prefix, refuses any route not on its list, checks the session (100112 when
 * there is none) and only then dispatches. image_verify, mileage and claim creation all need the
 * photo PUT first, and createAttendance needs an entry in verified, which imageVerify here never
 * adds.
 */
public class BackyardEndpoints implements CourierServer.Endpoints {
    static final String[] PREFIXES = {"/api/_/", "/api/backyard/v1/", CourierServer.COMMON};
    public static final String BUCKET = "backyard-oss";

    /** Where the staff's workplace is and how far from it (metres) a punch counts as inside. */
    public double storeLat = 13.7563, storeLng = 100.5018;
    public int rangeMetres = 200;

    /** Uploaded objects (object key -> bytes). */
    public final Map<String, byte[]> objects = new HashMap<>();
    /** Keys handed out by format_url_fle / upload_photos that no upload has filled yet. */
    final Map<String, Long> issuedKeys = new HashMap<>();

    public static final class Day {
        public long startedAt, endAt; // seconds, 0 when not punched
        public String startUrl, endUrl, startRemark = "", endRemark = "";
        public int startState, endState;
        public final List<Map<String, Object>> mileage = new ArrayList<>();
    }

    /** Punches by staff id and date. */
    public final Map<String, Day> days = new HashMap<>();
    /** Car changes a staff member may record with a start mileage in one month. */
    public int carChangesPerMonth = 2;
    /** Face images image_verify matched, by staff id (none while no face model runs here). */
    public final Map<Long, String> verified = new HashMap<>();

    public static final class Message {
        public final String id, title, content, category;
        public final long pushTime;
        public final int mustSubmit;
        /** The word of the message's accept button (foot_text): a must-read message's has the staff confirm it. */
        public String footText;
        public boolean read;

        public Message(String id, String title, String content, String category, int mustSubmit) {
            this.id = id;
            this.title = title;
            this.content = content;
            this.category = category;
            this.mustSubmit = mustSubmit;
            this.footText = mustSubmit == 1 ? "I have read and understood" : "";
            this.pushTime = System.currentTimeMillis() / 1000;
        }
    }

    public final List<Message> messages = new ArrayList<>();

    /** What a staff owes for one business day (COD funds); amounts in cents. */
    public static final class Receivable {
        public final long staffId;
        public final String date;
        public int pickup, delivery, cod, material, received;
        public boolean closed;
        /** Parcels behind each category (1 pickup, 2 arrival pay, 3 COD): pno -> amount. */
        public final Map<Integer, Map<String, Integer>> parcels = new HashMap<>();

        Receivable(long staffId, String date) {
            this.staffId = staffId;
            this.date = date;
        }

        public int total() {
            return pickup + delivery + cod + material;
        }
    }

    public final List<Receivable> receivables = new ArrayList<>();

    /** Adds a parcel's amount to the staff's day under category 1 (pickup), 2 (arrival pay) or 3 (COD). */
    public Receivable owe(long staffId, String date, int category, String pno, int amount) {
        Receivable r = null;
        for (Receivable x : receivables) {
            if (x.staffId == staffId && x.date.equals(date)) r = x;
        }
        if (r == null) {
            r = new Receivable(staffId, date);
            receivables.add(r);
        }
        if (category == 1) r.pickup += amount;
        else if (category == 2) r.delivery += amount;
        else if (category == 3) r.cod += amount;
        else throw new IllegalArgumentException("category " + category);
        r.parcels.computeIfAbsent(category, k -> new LinkedHashMap<>()).merge(pno, amount, Integer::sum);
        return r;
    }

    /** Reimbursement categories: id -> text (the app reads the same ids from its config, reimburse_category). */
    public final Map<Integer, String> reimburseCategories = new LinkedHashMap<>();

    public static final class Claim {
        public final String id;
        public final long staffId;
        public final int category;
        public final long amount;
        public final String remark;
        public final int invoiceCount;
        public final List<String> imageKeys;
        public final long createdAt = System.currentTimeMillis() / 1000;
        public int state = 1;

        Claim(String id, long staffId, int category, long amount, String remark, int invoiceCount, List<String> imageKeys) {
            this.id = id;
            this.staffId = staffId;
            this.category = category;
            this.amount = amount;
            this.remark = remark;
            this.invoiceCount = invoiceCount;
            this.imageKeys = imageKeys;
        }
    }

    /** Reimbursement claims, oldest first. */
    public final List<Claim> claims = new ArrayList<>();

    /** A claim filed earlier, for tests that start from an existing claim. */
    public Claim fileClaim(long staffId, int category, long amount, String remark) {
        Claim c = new Claim(UUID.randomUUID().toString(), staffId, category, amount, remark, 1, new ArrayList<>());
        claims.add(c);
        return c;
    }

    /** Work-order types of the issue report: handler -> title. */
    public final Map<Integer, String> orderTypes = new LinkedHashMap<>();

    /** Issue reports (work orders) as the app sent them, with the staff id added. */
    public final List<Map<String, Object>> workOrders = new ArrayList<>();

    public BackyardEndpoints() {
        reimburseCategories.put(1, "Fuel");
        reimburseCategories.put(2, "Parking");
        reimburseCategories.put(3, "Toll");
        orderTypes.put(1, "App problem");
        orderTypes.put(2, "Parcel problem");
        orderTypes.put(3, "Other");
    }

    /** The staff part of a running server, for tests that set up or read its state. */
    public static BackyardEndpoints of(CourierServer server) {
        for (CourierServer.Endpoints part : server.parts) {
            if (part instanceof BackyardEndpoints) return (BackyardEndpoints) part;
        }
        throw new IllegalStateException("BackyardEndpoints is not registered");
    }

    public static String today() {
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    public Day dayOf(long staffId, String date) {
        return days.computeIfAbsent(staffId + "/" + date, k -> new Day());
    }

    @Override
    public Object handle(CourierServer server, String method, String path, Map<String, String> query, JsonObject json,
            String body, Map<String, String> headers) {
        if (method.equals("PUT") && (path.startsWith("/" + BUCKET + "/") || issuedKeys.containsKey(path.substring(1)))) {
            return putObject(issuedKeys.containsKey(path.substring(1)) ? path.substring(1) : path.substring(BUCKET.length() + 2), body);
        }
        String p = null;
        for (String prefix : PREFIXES) {
            if (path.startsWith(prefix)) {
                p = path.substring(prefix.length());
                break;
            }
        }
        if (p == null) return null;
        String key = method + " " + p;
        switch (key) {
            case "GET attendance/get_attendance_info":
            case "POST index/remittanceDialog":
            case "GET attendance/format_url_fle":
            case "POST attendance/image_verify":
            case "POST attendance/create_attendance":
            case "GET mileage/get_record":
            case "GET mileage/valid/click":
            case "GET mileage/upload_photos":
            case "POST mileage/create":
            case "GET backyard/get_new_msg":
            case "GET backyard/msg_list":
            case "GET backyard/msg_detail_new":
            case "GET backyard/un_read_and_audit":
            case "GET staff/simplified_receivable":
            case "GET staff/desc":
            case "GET reimburse":
            case "GET reimburse/prepare_upload_photo":
            case "POST reimburse":
            case "GET message/get_order_type":
            case "POST message/save_order":
            case "GET parcels/difficult_upload_photo":
                break;
            default:
                if (!(method.equals("GET") && p.matches("reimburse/[^/]+"))) return null;
        }
        CourierServer.Staff staff = server.staffOf(headers);
        if (staff == null) {
            return CourierServer.envelope(100112, "session expired", null);
        }
        switch (key) {
            case "GET attendance/get_attendance_info":
                return attendanceInfo(staff);
            case "POST index/remittanceDialog":
                return CourierServer.envelope(1, "success", remittance(json));
            case "GET attendance/format_url_fle":
            case "GET mileage/upload_photos":
                return uploadSlot(server, staff, query.get("fileName"));
            case "POST attendance/image_verify":
                return imageVerify(staff, json);
            case "POST attendance/create_attendance":
                return createAttendance(staff, json);
            case "GET mileage/get_record":
                return mileRecord(staff, query.getOrDefault("mileageDate", today()));
            case "GET mileage/valid/click":
                return CourierServer.envelope(1, "success", dayOf(staff.id, today()).startedAt != 0);
            case "POST mileage/create":
                return createMileage(staff, json);
            case "GET backyard/get_new_msg":
                return lastMessage();
            case "GET backyard/msg_list":
                return messageList(Integer.parseInt(query.getOrDefault("p", "1")));
            case "GET backyard/msg_detail_new":
                return messageDetail(query.get("msg_id"));
            case "GET staff/simplified_receivable":
                return receivableList(staff, query);
            case "GET staff/desc":
                return receivableParcels(staff, query);
            case "GET reimburse":
                return claimList(staff, query);
            case "GET reimburse/prepare_upload_photo":
                return uploadSlot(server, staff, query.get("fileName"));
            case "POST reimburse":
                return createClaim(staff, json);
            case "GET message/get_order_type":
                return orderTypeList();
            case "POST message/save_order":
                return saveOrder(staff, json);
            case "GET parcels/difficult_upload_photo":
                // The issue report's photos, voice and video (and the keeper's difficult-parcel photos).
                return uploadSlot(server, staff, query.get("fileName"));
            case "GET backyard/un_read_and_audit":
                return unread();
            default:
                if (p.startsWith("reimburse/")) return claimDetail(staff, p.substring("reimburse/".length()));
                return unread();
        }
    }

    Object putObject(String objectKey, String body) {
        if (!issuedKeys.containsKey(objectKey)) {
            return CourierServer.envelope(0, "no upload was prepared for " + objectKey, null);
        }
        issuedKeys.remove(objectKey);
        objects.put(objectKey, body.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
        return new LinkedHashMap<String, Object>();
    }

    Map<String, Object> attendanceInfo(CourierServer.Staff staff) {
        Day day = dayOf(staff.id, today());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("attendance_date", today());
        data.put("click_in", day.startedAt == 0 ? 1 : 0);
        data.put("click_after", day.startedAt != 0 && day.endAt == 0 ? 1 : 0);
        data.put("original_url", false);
        data.put("attendance_range", String.valueOf(rangeMetres));
        data.put("started_at", (double) day.startedAt);
        data.put("end_at", (double) day.endAt);
        data.put("store_lat", String.valueOf(storeLat));
        data.put("store_lng", String.valueOf(storeLng));
        data.put("is_on_business", false);
        data.put("mileage_record_enabled", staff.has("mileage_record_enabled"));
        data.put("more_staff_info_enabled", false);
        data.put("fleet_driver_enabled", false);
        return CourierServer.envelope(1, "success", data);
    }

    Map<String, Object> remittance(JsonObject json) {
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("dialog_msg", "");
        data.put("dialog_status", 0);
        data.put("dialog_must_status", 0);
        return data;
    }

    Map<String, Object> uploadSlot(CourierServer server, CourierServer.Staff staff, String fileName) {
        if (fileName == null || fileName.trim().isEmpty()) {
            return CourierServer.envelope(0, "fileName is required", null);
        }
        String objectKey = "staff/" + staff.id + "/" + UUID.randomUUID() + "/" + fileName;
        issuedKeys.put(objectKey, System.currentTimeMillis());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("access_key_id", "stand-in");
        data.put("bucket_name", BUCKET);
        data.put("content_type", "image/jpeg");
        data.put("date", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", java.util.Locale.US).format(new Date()));
        data.put("endpoint", server.uploadHost());
        data.put("method", "PUT");
        data.put("object_key", objectKey);
        data.put("object_url", server.host() + "/" + BUCKET + "/" + objectKey);
        data.put("object_url_th", server.host() + "/" + BUCKET + "/" + objectKey);
        data.put("object_url_x3", server.host() + "/" + BUCKET + "/" + objectKey);
        data.put("signature", "stand-in");
        return CourierServer.envelope(1, "success", data);
    }

    Map<String, Object> imageVerify(CourierServer.Staff staff, JsonObject json) {
        String clickUrl = str(json, "click_url");
        if (clickUrl.isEmpty() || !objects.containsKey(clickUrl)) {
            return CourierServer.envelope(0, "The face photo was not received, please try again", null);
        }
        if (objects.get(clickUrl).length == 0) {
            return CourierServer.envelope(0, "The face photo is empty, please try again", null);
        }
        // The server compares the photo with the staff member's enrolled face; no face model runs here, so no
        // photo is ever matched (and verified stays empty: no punch is recorded).
        return CourierServer.envelope(0, "The face in the photo could not be matched, please try again", null);
    }

    Map<String, Object> createAttendance(CourierServer.Staff staff, JsonObject json) {
        String date = str(json, "attendance_date");
        int category = json.has("attendance_category") ? json.get("attendance_category").getAsInt() : 0;
        int state = json.has("attendance_state") ? json.get("attendance_state").getAsInt() : 0;
        String clickUrl = str(json, "click_url");
        String remark = str(json, "remark");
        if (!date.equals(today())) {
            return CourierServer.envelope(0, "The attendance date is not today", null);
        }
        if (clickUrl.isEmpty() || !clickUrl.equals(verified.get(staff.id))) {
            return CourierServer.envelope(0, "The face check has not passed", null);
        }
        double lat = json.has("click_lat") ? json.get("click_lat").getAsDouble() : 0;
        double lng = json.has("click_lng") ? json.get("click_lng").getAsDouble() : 0;
        boolean inside = distanceMetres(lat, lng, storeLat, storeLng) <= rangeMetres;
        if (!inside && state == 1) {
            return CourierServer.envelope(0, "You are outside the attendance range", null);
        }
        if (state == 2 && remark.trim().isEmpty()) {
            return CourierServer.envelope(0, "A reason is required for an outside punch", null);
        }
        Day day = dayOf(staff.id, date);
        long now = System.currentTimeMillis() / 1000;
        if (category == 1) {
            if (day.startedAt != 0) return CourierServer.envelope(0, "Already clocked in today", null);
            day.startedAt = now;
            day.startUrl = clickUrl;
            day.startState = state;
            day.startRemark = remark;
        } else if (category == 2) {
            if (day.startedAt == 0) return CourierServer.envelope(0, "Clock in first", null);
            day.endAt = now;
            day.endUrl = clickUrl;
            day.endState = state;
            day.endRemark = remark;
        } else {
            return CourierServer.envelope(0, "Unknown attendance category " + category, null);
        }
        verified.remove(staff.id);
        return CourierServer.envelope(1, "success", new LinkedHashMap<String, Object>());
    }

    Map<String, Object> mileRecord(CourierServer.Staff staff, String date) {
        Day day = dayOf(staff.id, date);
        Map<String, Object> start = null, end = null;
        for (Map<String, Object> m : day.mileage) {
            if (Integer.valueOf(1).equals(m.get("type"))) start = m;
            else end = m;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("mileage_date", date);
        data.put("started_at", start == null ? "" : String.valueOf(start.get("at")));
        data.put("start_kilometres", start == null ? null : String.valueOf(start.get("km")));
        data.put("start_img", start == null ? "" : String.valueOf(start.get("img")));
        data.put("end_at", end == null ? "" : String.valueOf(end.get("at")));
        data.put("end_kilometres", end == null ? null : String.valueOf(end.get("km")));
        data.put("end_img", end == null ? "" : String.valueOf(end.get("img")));
        data.put("limited_mileage", "500000"); // 500 km a day, in thousandths of a km as the readings
        data.put("change_car_count", carChanges(staff.id, date));
        data.put("limited_change_car_cnt", carChangesPerMonth);
        return CourierServer.envelope(1, "success", data);
    }

    /** The staff's mileage records with a car change in the month of date (yyyy-MM-dd). */
    int carChanges(long staffId, String date) {
        int n = 0;
        for (Map.Entry<String, Day> e : days.entrySet()) {
            if (!e.getKey().startsWith(staffId + "/" + date.substring(0, Math.min(7, date.length())))) continue;
            for (Map<String, Object> m : e.getValue().mileage) {
                if (Integer.valueOf(1).equals(m.get("change_car"))) n++;
            }
        }
        return n;
    }

    Map<String, Object> createMileage(CourierServer.Staff staff, JsonObject json) {
        String date = str(json, "mileage_date");
        int type = json.has("mileage_record_type") ? json.get("mileage_record_type").getAsInt() : 0;
        long km = json.has("kilometres") ? json.get("kilometres").getAsLong() : -1;
        if (date.isEmpty() || (type != 1 && type != 2)) {
            return CourierServer.envelope(0, "mileage_date and mileage_record_type are required", null);
        }
        if (km < 0) {
            return CourierServer.envelope(0, "The mileage is required", null);
        }
        if (!json.has("mileage_images") || json.getAsJsonArray("mileage_images").size() == 0) {
            return CourierServer.envelope(0, "A photo of the odometer is required", null);
        }
        String img = null;
        for (JsonElement e : json.getAsJsonArray("mileage_images")) {
            String objectKey = e.isJsonObject() ? str(e.getAsJsonObject(), "object_key") : e.getAsString();
            if (!objects.containsKey(objectKey)) {
                return CourierServer.envelope(0, "The odometer photo was not uploaded", null);
            }
            img = objectKey;
        }
        Day day = dayOf(staff.id, date);
        for (Map<String, Object> m : day.mileage) {
            if (Integer.valueOf(type).equals(m.get("type"))) {
                return CourierServer.envelope(0, "This mileage was already recorded", null);
            }
            if (type == 2 && ((Number) m.get("km")).longValue() > km) {
                return CourierServer.envelope(0, "The end mileage is less than the start mileage", null);
            }
        }
        if (type == 2 && day.mileage.isEmpty()) {
            return CourierServer.envelope(0, "Record the start mileage first", null);
        }
        int changeCar = json.has("change_car") ? json.get("change_car").getAsInt() : 0;
        if (changeCar == 1 && carChanges(staff.id, date) >= carChangesPerMonth) {
            return CourierServer.envelope(0, "The car changes of this month are used up", null);
        }
        Map<String, Object> m = new HashMap<>();
        m.put("type", type);
        m.put("km", km);
        m.put("img", img);
        m.put("at", System.currentTimeMillis() / 1000);
        m.put("change_car", changeCar);
        day.mileage.add(m);
        return CourierServer.envelope(1, "success", new LinkedHashMap<String, Object>());
    }

    Map<String, Object> lastMessage() {
        Map<String, Object> data = new LinkedHashMap<>();
        Message unread = null;
        for (Message m : messages) {
            if (!m.read && m.mustSubmit == 1) {
                unread = m;
                break;
            }
        }
        data.put("msg_id", unread == null ? "" : unread.id);
        data.put("exist", unread == null ? "0" : "1");
        return CourierServer.envelope(1, "success", data);
    }

    Map<String, Object> messageList(int page) {
        int size = 20;
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = (page - 1) * size; i >= 0 && i < messages.size() && i < page * size; i++) {
            Message m = messages.get(i);
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("read_state", m.read ? "1" : "0");
            row.put("msg_id", m.id);
            row.put("title", m.title);
            row.put("push_time", String.valueOf(m.pushTime));
            row.put("top_state", 0);
            row.put("category", m.category);
            row.put("update_state", "0");
            rows.add(row);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("data", rows);
        data.put("last_page", page * size >= messages.size() ? 0 : 1);
        return CourierServer.envelope(1, "success", data);
    }

    Map<String, Object> messageDetail(String id) {
        for (int i = 0; i < messages.size(); i++) {
            Message m = messages.get(i);
            if (m.id.equals(id)) {
                m.read = true;
                String next = "";
                for (int j = i + 1; j < messages.size(); j++) {
                    if (!messages.get(j).read) {
                        next = messages.get(j).id;
                        break;
                    }
                }
                Map<String, Object> data = new LinkedHashMap<>();
                data.put("read_state", "1");
                data.put("msg_id", m.id);
                data.put("title", m.title);
                data.put("push_time", String.valueOf(m.pushTime));
                data.put("content", m.content);
                data.put("next_msg_id", next);
                data.put("must_submit", m.mustSubmit);
                data.put("top_text", "");
                data.put("foot_text", m.footText);
                data.put("category", m.category);
                data.put("update_state", "0");
                return CourierServer.envelope(1, "success", data);
            }
        }
        return CourierServer.envelope(0, "message not found", null);
    }

    /** Messages nobody has opened yet (the News tab's badge, message/newmsgnum, counts them). */
    public int unreadCount() {
        int n = 0;
        for (Message m : messages) {
            if (!m.read) n++;
        }
        return n;
    }

    Map<String, Object> unread() {
        int n = unreadCount();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("un_read_num", String.valueOf(n));
        data.put("un_audit_num", "0");
        data.put("backyard_unread_num", String.valueOf(n));
        data.put("un_myasset_num", "0");
        data.put("un_myabout_all", "0");
        return CourierServer.envelope(1, "success", data);
    }

    static String str(JsonObject json, String name) {
        return json.has(name) && !json.get(name).isJsonNull() ? json.get(name).getAsString() : "";
    }

    static double distanceMetres(double lat1, double lng1, double lat2, double lng2) {
        double r = 6371000;
        double dLat = Math.toRadians(lat2 - lat1), dLng = Math.toRadians(lng2 - lng1);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(lat1)) * Math.cos(Math.toRadians(lat2)) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * r * Math.asin(Math.sqrt(a));
    }

    static int intOf(Map<String, String> query, String name, int dflt) {
        try {
            return Integer.parseInt(query.getOrDefault(name, String.valueOf(dflt)));
        } catch (NumberFormatException e) {
            return dflt;
        }
    }

    static Map<String, Object> page(List<?> all, int page, int size) {
        List<Object> items = new ArrayList<>();
        for (int i = Math.max(0, (page - 1) * size); i < Math.min(all.size(), page * size); i++) {
            items.add(all.get(i));
        }
        Map<String, Object> pagination = new LinkedHashMap<>();
        pagination.put("current_page", page);
        pagination.put("per_page", size);
        pagination.put("total_count", all.size());
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("items", items);
        data.put("pagination", pagination);
        return data;
    }

    /** The staff's days, newest first, either still open (closed=0) or settled (closed=1). */
    Map<String, Object> receivableList(CourierServer.Staff staff, Map<String, String> query) {
        boolean closed = intOf(query, "closed", 0) == 1;
        List<Map<String, Object>> rows = new ArrayList<>();
        List<Receivable> mine = new ArrayList<>();
        for (Receivable r : receivables) {
            if (r.staffId == staff.id && r.closed == closed) mine.add(r);
        }
        mine.sort((a, b) -> b.date.compareTo(a.date));
        for (Receivable r : mine) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("business_date_text", r.date);
            row.put("receivable_amount", r.total());
            row.put("received_amount", r.received);
            row.put("closed", r.closed);
            row.put("closed_text", r.closed ? "Settled" : "Not settled");
            row.put("pickup_total_amount", r.pickup);
            row.put("delivery_total_amount", r.delivery);
            row.put("cod_total_amount", r.cod);
            row.put("material_total_amount", r.material);
            rows.add(row);
        }
        return CourierServer.envelope(1, "success", page(rows, intOf(query, "pageNum", 1), intOf(query, "pageSize", 10)));
    }

    /** The parcels behind one category (itemCode) of one day (businessDate). */
    Map<String, Object> receivableParcels(CourierServer.Staff staff, Map<String, String> query) {
        String date = query.getOrDefault("businessDate", "");
        int category = intOf(query, "itemCode", 0);
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Receivable r : receivables) {
            if (r.staffId != staff.id || !r.date.equals(date)) continue;
            for (Map.Entry<String, Integer> e : r.parcels.getOrDefault(category, new HashMap<>()).entrySet()) {
                Map<String, Object> row = new LinkedHashMap<>();
                row.put("pno", e.getKey());
                row.put("total_amount", e.getValue());
                row.put("store_total_amount", e.getValue());
                row.put("cod_amount", category == 3 ? e.getValue() : 0);
                rows.add(row);
            }
        }
        return CourierServer.envelope(1, "success", page(rows, intOf(query, "pageNum", 1), intOf(query, "pageSize", 10)));
    }

    Map<String, Object> claimRow(Claim c) {
        Map<String, Object> row = new LinkedHashMap<>();
        row.put("id", c.id);
        row.put("reimburse_amount", c.amount);
        row.put("created_at", (double) c.createdAt);
        row.put("state", c.state);
        row.put("state_text", c.state == 1 ? "Pending" : c.state == 2 ? "Approved" : "Rejected");
        row.put("reimburse_category_text", reimburseCategories.getOrDefault(c.category, ""));
        return row;
    }

    /** The staff's claims, newest first. */
    Map<String, Object> claimList(CourierServer.Staff staff, Map<String, String> query) {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (int i = claims.size() - 1; i >= 0; i--) {
            if (claims.get(i).staffId == staff.id) rows.add(claimRow(claims.get(i)));
        }
        return CourierServer.envelope(1, "success", page(rows, intOf(query, "pageNum", 1), intOf(query, "pageSize", 10)));
    }

    Map<String, Object> claimDetail(CourierServer.Staff staff, String id) {
        for (Claim c : claims) {
            if (c.id.equals(id) && c.staffId == staff.id) {
                Map<String, Object> data = claimRow(c);
                data.put("invoice_count", c.invoiceCount);
                data.put("remark", c.remark);
                List<Map<String, Object>> histories = new ArrayList<>();
                Map<String, Object> h = new LinkedHashMap<>();
                h.put("created_at", (double) c.createdAt);
                h.put("message", "Submitted");
                h.put("remark", c.remark);
                h.put("operator_name", staff.name);
                histories.add(h);
                data.put("histories", histories);
                List<Map<String, Object>> images = new ArrayList<>();
                for (String key : c.imageKeys) {
                    Map<String, Object> img = new LinkedHashMap<>();
                    img.put("id", key);
                    img.put("object_url", key);
                    img.put("object_url_th", key);
                    img.put("object_url_x3", key);
                    img.put("created_at", (double) c.createdAt);
                    images.add(img);
                }
                data.put("images", images);
                return CourierServer.envelope(1, "success", data);
            }
        }
        return CourierServer.envelope(0, "Reimbursement not found", null);
    }

    Map<String, Object> createClaim(CourierServer.Staff staff, JsonObject json) {
        int category = json.has("reimburse_category") ? json.get("reimburse_category").getAsInt() : -1;
        long amount = json.has("reimburse_amount") ? json.get("reimburse_amount").getAsLong() : 0;
        int invoices = json.has("invoice_count") ? json.get("invoice_count").getAsInt() : 0;
        if (!reimburseCategories.containsKey(category)) {
            return CourierServer.envelope(0, "Unknown reimbursement category", null);
        }
        if (amount <= 0) {
            return CourierServer.envelope(0, "The amount must be more than 0", null);
        }
        if (invoices <= 0) {
            return CourierServer.envelope(0, "The number of invoices is required", null);
        }
        List<String> keys = new ArrayList<>();
        if (json.has("image_keys")) {
            for (JsonElement e : json.getAsJsonArray("image_keys")) keys.add(e.getAsString());
        }
        if (keys.isEmpty()) {
            return CourierServer.envelope(0, "A photo of the invoice is required", null);
        }
        for (String key : keys) {
            if (!objects.containsKey(key)) return CourierServer.envelope(0, "The invoice photo was not uploaded", null);
        }
        Claim c = new Claim(UUID.randomUUID().toString(), staff.id, category, amount, str(json, "remark"), invoices, keys);
        claims.add(c);
        return CourierServer.envelope(1, "success", null);
    }

    Map<String, Object> orderTypeList() {
        List<Map<String, Object>> rows = new ArrayList<>();
        for (Map.Entry<Integer, String> e : orderTypes.entrySet()) {
            Map<String, Object> row = new LinkedHashMap<>();
            row.put("handler", e.getKey());
            row.put("title", e.getValue());
            rows.add(row);
        }
        return CourierServer.envelope(1, "success", rows);
    }

    Map<String, Object> saveOrder(CourierServer.Staff staff, JsonObject json) {
        int type = json.has("handler_type") ? json.get("handler_type").getAsInt() : 0;
        if (!orderTypes.containsKey(type)) {
            return CourierServer.envelope(0, "Choose the type of the problem", null);
        }
        if (str(json, "content").trim().isEmpty()) {
            return CourierServer.envelope(0, "Describe the problem", null);
        }
        Map<String, Object> order = new LinkedHashMap<>();
        order.put("staff_id", staff.id);
        order.put("handler_type", type);
        order.put("order_type", json.has("order_type") ? json.get("order_type").getAsInt() : 0);
        order.put("title", str(json, "title"));
        order.put("content", str(json, "content"));
        List<String> img = new ArrayList<>();
        if (json.has("img")) {
            for (JsonElement e : json.getAsJsonArray("img")) img.add(e.getAsString());
        }
        order.put("img", img);
        order.put("video", str(json, "video"));
        order.put("audio", str(json, "audio"));
        workOrders.add(order);
        return CourierServer.envelope(1, "success", new LinkedHashMap<String, Object>());
    }
}
