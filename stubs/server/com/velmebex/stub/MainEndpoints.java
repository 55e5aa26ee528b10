// The courier server stand-in's endpoints of the main screen and account part: the task list
// of the Task tab, the news badge, logout, the list of other apps and their packages, the password check before the wage
// page, the vehicle lookup of the personal-info page, the web QR login (qrscan/qrlogin/qrcancel), scan-dial's
// forwarding-number lookup and its report of calls to numbers of no task (on the pub host), and the courier's missed
// calls (ticket/courier_phone_record).
// State lives in this object (one server per test): tasks per staff member, QR tokens and their states, forwarding
// numbers and the reported calls, the calls customers made to each staff member.
package com.velmebex.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class MainEndpoints implements CourierServer.Endpoints {
    /** QR token states, as qrscan reports them: waiting for the scan, scanned, logged in, cancelled. */
    public static final int QR_WAITING = 0, QR_SCANNED = 1, QR_CONFIRMED = 2, QR_CANCELLED = 3;

    final Map<Long, List<Map<String, Object>>> deliveries = new ConcurrentHashMap<>();
    final Map<Long, List<Map<String, Object>>> pickups = new ConcurrentHashMap<>();
    /** Web-login QR tokens the web page has shown, with their state. */
    public final Map<String, Integer> qrTokens = new ConcurrentHashMap<>();
    /** Which staff member logged a web page in by each token. */
    public final Map<String, Long> qrLogins = new ConcurrentHashMap<>();
    final List<Map<String, Object>> apps = new ArrayList<>();

    public MainEndpoints() {
        addDelivery(10001, 1, "TH0001A1", "Malee Srisuk", "0812345678", 0);
        addDelivery(10001, 2, "TH0001A2", "Niran Boonmee", "0823456789", 1);
        Map<String, Object> app = new LinkedHashMap<>();
        app.put("id", 1);
        app.put("app_name", "Velmebex Backyard");
        app.put("app_package", "com.velmebex.backyard");
        app.put("app_package_size", "12.5M");
        app.put("app_download_url", "/static/backyard.apk");
        app.put("app_desc", "Staff self-service");
        app.put("app_icon", "");
        apps.add(app);
    }

    /** A delivery task of a staff member; state 0 = unfinished, 1 = delivered. */
    public Map<String, Object> addDelivery(long staffId, int id, String pno, String name, String phone, int state) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", id);
        d.put("pno", pno);
        d.put("pno_display", pno);
        d.put("recent_pno", pno);
        d.put("finished_at", state == 1 ? System.currentTimeMillis() / 1000.0 : 0.0);
        d.put("dst_country_code", "TH");
        d.put("dst_country_name", "Thailand");
        d.put("dst_province_code", "TH01");
        d.put("dst_province_name", "Bangkok");
        d.put("dst_city_code", "TH0101");
        d.put("dst_city_name", "Bang Rak");
        d.put("dst_district_code", "TH010101");
        d.put("dst_district_name", "Silom");
        d.put("dst_detail_address", "99 Silom Road");
        d.put("dst_postal_code", "10500");
        d.put("dst_name", name);
        d.put("dst_phone", phone);
        d.put("customer_type_category", 1);
        d.put("customer_type_category_text", "Normal");
        d.put("abnormal", false);
        d.put("state", state);
        d.put("marker_category", 0);
        d.put("marker_category_text", "");
        d.put("dst_lat", 13.7248);
        d.put("dst_lng", 100.5293);
        d.put("settlement_category", 1);
        d.put("settlement_category_text", "Cash");
        d.put("cod_enabled", false);
        d.put("cod_amount", 0);
        d.put("returned", false);
        d.put("returned_parcel_amount", 0);
        d.put("deductions_amount", 0);
        d.put("deducted_returned_amount", 0);
        d.put("delivery_category", 1);
        d.put("exchange_enabled", false);
        d.put("qr_code_payment_flag", false);
        d.put("credit_payment_flag", false);
        d.put("receipt_pickup_enabled", false);
        d.put("current_at", System.currentTimeMillis() / 1000.0);
        d.put("client_id", "C001");
        d.put("delivery_contact_flag", false);
        d.put("created_at", System.currentTimeMillis() / 1000.0);
        d.put("pre_call_switch", false);
        d.put("qr_code_payment_air_pay_flag", false);
        deliveries.computeIfAbsent(staffId, k -> new ArrayList<>()).add(d);
        return d;
    }

    /** A standard (category 1) pickup task; state 1 = unfinished, 2 = picked up. */
    public Map<String, Object> addPickup(long staffId, int id, String name, String phone, int state) {
        Map<String, Object> p = new LinkedHashMap<>();
        p.put("id", id);
        p.put("finished_at", state == 1 ? 0.0 : System.currentTimeMillis() / 1000.0);
        p.put("express_category", 1);
        p.put("express_category_text", "Standard");
        p.put("article_category", 1);
        p.put("article_category_text", "Documents");
        p.put("src_name", name);
        p.put("src_phone", phone);
        p.put("src_country_code", "TH");
        p.put("src_country_name", "Thailand");
        p.put("src_province_code", "TH01");
        p.put("src_province_name", "Bangkok");
        p.put("src_city_code", "TH0101");
        p.put("src_city_name", "Bang Rak");
        p.put("src_district_code", "TH010101");
        p.put("src_district_name", "Silom");
        p.put("src_postal_code", "10500");
        p.put("src_detail_address", "12 Surawong Road");
        p.put("src_lat", 13.7262);
        p.put("src_lng", 100.5310);
        p.put("settlement_category", 1);
        p.put("settlement_category_text", "Cash");
        p.put("distance_text", "1.2km");
        p.put("distance_meter", 1200);
        p.put("estimate_total_amount", 0);
        p.put("remark", "");
        p.put("abnormal", false);
        p.put("state", state);
        p.put("marker_category", 0);
        p.put("marker_category_text", "");
        p.put("desired_pickup_at", System.currentTimeMillis() / 1000.0 + 3600);
        p.put("customer_type_category", 1);
        p.put("customer_type_category_text", "Normal");
        p.put("channel_category", 1);
        p.put("channel_category_text", "App");
        p.put("estimate_parcel_number", 2);
        p.put("pickup_category", 1);
        p.put("start_enabled", true);
        p.put("current_at", System.currentTimeMillis() / 1000.0);
        pickups.computeIfAbsent(staffId, k -> new ArrayList<>()).add(p);
        return p;
    }

    /** A web page shows a new login QR code: the token its code carries. */
    public String newQrToken() {
        String token = "qr" + Long.toHexString(Double.doubleToLongBits(Math.random()));
        qrTokens.put(token, QR_WAITING);
        return token;
    }

    @Override
    public Object handle(CourierServer server, String method, String path, Map<String, String> query, JsonObject json,
            String body, Map<String, String> headers) {
        if (method.equals("GET") && path.matches("/static/resource_\\d+\\.json")) {
            return configFile();
        }
        if (method.equals("GET") && path.startsWith("/static/") && path.endsWith(".apk")) {
            return appPackage(path);
        }
        if (path.equals("/api/backyard/v1/account/valid_password") && method.equals("POST")) {
            return validPassword(server, json, headers);
        }
        if (path.equals(PUB + "courier/system_phone_contact") && method.equals("POST")) {
            return systemPhoneContact(server, json, headers);
        }
        java.util.regex.Matcher call = java.util.regex.Pattern.compile("/stub/staff/(\\d+)/call_from/([0-9]+)/(missed|answered)").matcher(path);
        if (call.matches() && method.equals("POST")) {
            return customerCall(server, Long.parseLong(call.group(1)), call.group(2), call.group(3).equals("answered"))
                    ? CourierServer.envelope(1, "success", null) : CourierServer.envelope(0, "Staff not found", null);
        }
        if (!path.startsWith(CourierServer.COMMON)) {
            return path.endsWith("web/index/vehicle") ? vehicle(server, headers) : null;
        }
        if (method.equals("GET") && p(path).startsWith("f_number/gain_rnumber/")) {
            return realNumber(server, p(path).substring("f_number/gain_rnumber/".length()), headers);
        }
        String p = path.substring(CourierServer.COMMON.length());
        switch (method + " " + p) {
            case "GET ticket/simplified_list":
                return taskList(server, headers);
            case "GET message/newmsgnum":
                return newMessageNumber(server, headers);
            case "GET web/index/vehicle":
                return vehicle(server, headers);
            case "POST account/sign_out":
                return signOut(server, headers);
            case "POST app/applist":
                return appList(server, headers);
            case "POST qrscan":
                return qrScan(server, json, headers);
            case "POST qrlogin":
                return qrLogin(server, json, headers);
            case "POST qrcancel":
                return qrCancel(server, json, headers);
            case "POST ticket/courier_phone_record":
                return missedCalls(server, headers);
            default:
                return null;
        }
    }

    private static String p(String path) {
        return path.substring(CourierServer.COMMON.length());
    }

    /** The pub host's path (BaseURL's "pub" url). */
    static final String PUB = "/api/pub/v1/";
    /** Forwarding numbers (7 or 8 digits, printed for a receiver who hides the phone) and the real phone of each. */
    public final Map<String, String> forwardNumbers = new ConcurrentHashMap<>();
    /** Calls the scan-dial screen reported that belong to no task: the staff member and the call as sent. */
    public final List<Map<String, Object>> systemCalls = new ArrayList<>();

    public void addForwardNumber(String fnumber, String phone) {
        forwardNumbers.put(fnumber, phone);
    }

    /** Scan-dial's lookup of a forwarding number: the real phone behind it (rnumber). */
    Object realNumber(CourierServer server, String fnumber, Map<String, String> headers) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100106, "Session expired, please log in again", null);
        }
        if (!fnumber.matches("[0-9]{7,8}")) {
            return CourierServer.envelope(0, "A forwarding number has 7 or 8 digits", null);
        }
        String phone = forwardNumbers.get(fnumber);
        if (phone == null) {
            return CourierServer.envelope(0, "Forwarding number " + fnumber + " is not in use", null);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("fnumber", fnumber);
        d.put("rnumber", phone);
        return CourierServer.envelope(1, "success", d);
    }

    /** A call made from scan-dial to a number of no task: kept for the staff member who reports it. */
    Object systemPhoneContact(CourierServer server, JsonObject json, Map<String, String> headers) {
        CourierServer.Staff s = server.staffOf(headers);
        if (s == null) {
            return CourierServer.envelope(100106, "Session expired, please log in again", null);
        }
        JsonObject form = json.has("form") && json.get("form").isJsonObject() ? json.getAsJsonObject("form") : null;
        if (form == null || !form.has("phone") || form.get("phone").getAsString().isEmpty()
                || !json.has("staff_info_id") || json.get("staff_info_id").getAsLong() != s.id) {
            return CourierServer.envelope(0, "The call and its staff member are required", null);
        }
        Map<String, Object> call = new LinkedHashMap<>();
        call.put("staff_info_id", s.id);
        call.put("phone", form.get("phone").getAsString());
        call.put("call_duration", form.has("call_duration") ? form.get("call_duration").getAsLong() : 0L);
        call.put("calling_channel", form.has("calling_channel") ? form.get("calling_channel").getAsInt() : 0);
        call.put("start_time", form.has("start_time") ? form.get("start_time").getAsLong() : 0L);
        synchronized (systemCalls) {
            systemCalls.add(call);
        }
        return CourierServer.envelope(1, "success", null);
    }

    /** Calls customers made to each staff member's phone: phone, time (s), answered. */
    public final Map<Long, List<Map<String, Object>>> customerCalls = new ConcurrentHashMap<>();

    /**
     * A customer calls the staff member (only the outside world does; a test plays it through
     * POST /stub/staff/{id}/call_from/{phone}/missed|answered).
     */
    public boolean customerCall(CourierServer server, long staffId, String phone, boolean answered) {
        if (!server.staff.containsKey(staffId)) {
            return false;
        }
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("phone", phone);
        c.put("time", System.currentTimeMillis() / 1000);
        c.put("answered", answered);
        customerCalls.computeIfAbsent(staffId, k -> new ArrayList<>()).add(c);
        return true;
    }

    /**
     * The courier's missed calls: customers' calls not answered and not called back since (the courier's own calls
     * the app reported, new_phone_contact and scan-dial's), a row per number with how often it called, in the list
     * of the task whose phone it is (a delivery's receiver: delivery_phones, a pickup's sender: receiver_phones, none:
     * no_phones); the answer rate is the share of customers' calls answered or called back.
     */
    Object missedCalls(CourierServer server, Map<String, String> headers) {
        CourierServer.Staff s = server.staffOf(headers);
        if (s == null) return expired();
        // The latest call the courier made to each number.
        Map<String, Long> own = new LinkedHashMap<>();
        for (CourierServer.Endpoints part : server.parts) {
            if (part instanceof DeliveryEndpoints) {
                for (JsonObject c : ((DeliveryEndpoints) part).phoneContacts) {
                    if (c.get("staff_info_id").getAsLong() == s.id && c.has("phone") && c.has("start_time")) {
                        own.merge(c.get("phone").getAsString(), c.get("start_time").getAsLong(), Math::max);
                    }
                }
            }
        }
        synchronized (systemCalls) {
            for (Map<String, Object> c : systemCalls) {
                if (c.get("staff_info_id").equals(s.id)) {
                    own.merge((String) c.get("phone"), (Long) c.get("start_time"), Math::max);
                }
            }
        }
        List<Map<String, Object>> pk = new ArrayList<>(pickups.getOrDefault(s.id, new ArrayList<>()));
        pk.addAll(PickupEndpoints.of(server).pickupTasksOf(s.id));
        Map<String, Map<String, Object>> rows = new LinkedHashMap<>();
        Map<String, List<Map<String, Object>>> lists = new LinkedHashMap<>();
        for (String name : new String[] {"delivery_phones", "no_phones", "receiver_phones"}) lists.put(name, new ArrayList<>());
        List<Map<String, Object>> calls = customerCalls.getOrDefault(s.id, new ArrayList<>());
        int reached = 0;
        for (Map<String, Object> c : calls) {
            String phone = (String) c.get("phone");
            long time = (Long) c.get("time");
            if ((Boolean) c.get("answered") || own.getOrDefault(phone, -1L) >= time) {
                reached++;
                continue;
            }
            Map<String, Object> row = rows.get(phone);
            if (row == null) {
                row = new LinkedHashMap<>();
                row.put("mobile", phone);
                row.put("mobile_count", 0);
                row.put("ticket_id", "");
                row.put("ticket_type", 0);
                row.put("type", 0);
                Map<String, Object> d = deliveries.getOrDefault(s.id, new ArrayList<>()).stream()
                        .filter(t -> phone.equals(t.get("dst_phone"))).findFirst().orElse(null);
                Map<String, Object> p = pk.stream().filter(t -> phone.equals(t.get("src_phone"))).findFirst().orElse(null);
                if (d != null) {
                    row.put("name", d.get("dst_name"));
                    row.put("address", d.get("dst_detail_address"));
                    row.put("ticket_id", d.get("recent_pno"));
                    row.put("ticket_type", 2);
                } else if (p != null) {
                    row.put("name", p.get("src_name"));
                    row.put("address", p.get("src_detail_address"));
                    row.put("ticket_id", String.valueOf(p.get("id")));
                    row.put("ticket_type", 1);
                    row.put("type", Boolean.TRUE.equals(p.get("lazada_enabled")) ? 1 : 0);
                }
                rows.put(phone, row);
                lists.get(d != null ? "delivery_phones" : p != null ? "receiver_phones" : "no_phones").add(row);
            }
            row.put("mobile_count", (Integer) row.get("mobile_count") + 1);
            row.put("created_at", (double) time);
        }
        Map<String, Object> data = new LinkedHashMap<>(lists);
        data.put("response_rate", calls.isEmpty() ? "" : reached * 100 / calls.size() + "%");
        return CourierServer.envelope(1, "success", data);
    }

    /**
     * The config file that configuration/resource's download_url names, in the form ConfigurationReader.refreshDb
     * reads: the address tree, the speed zones, the reason lists (marker_category rows by type and s_type, the
     * other categories as bare ids), the packing materials, and the texts of all of them under i18n ("<key>.<id>").
     * Every category that refreshDb reads is present, or it stores none of them.
     */
    Map<String, Object> configFile() {
        Map<String, Object> file = new LinkedHashMap<>();
        Map<String, String> texts = new LinkedHashMap<>();
        Map<String, Object> district = new LinkedHashMap<>();
        district.put("code", "TH010101");
        district.put("name", "Silom");
        district.put("city_code", "TH0101");
        district.put("province_code", "TH01");
        district.put("country_code", "TH");
        district.put("postal_codes", List.of(10500));
        district.put("opened", true);
        Map<String, Object> city = new LinkedHashMap<>();
        city.put("code", "TH0101");
        city.put("name", "Bang Rak");
        city.put("province_code", "TH01");
        city.put("country_code", "TH");
        city.put("districts", List.of(district));
        Map<String, Object> province = new LinkedHashMap<>();
        province.put("code", "TH01");
        province.put("name", "Bangkok");
        province.put("country_code", "TH");
        province.put("cities", List.of(city));
        Map<String, Object> country = new LinkedHashMap<>();
        country.put("code", "TH");
        country.put("name", "Thailand");
        country.put("phone_code", "66");
        country.put("provinces", List.of(province));
        file.put("countries", List.of(country));
        file.put("speed_service_sla", List.of(Map.of("zone", "BKK", "postal_code", "10500")));
        file.put("upcountry_postal_codes", "");
        // Marks: type 1 delivery (s_type 3 the customer's, 4 the difficult ones), 2 pickup cancel, 3 hold in the
        // warehouse, 4 difficult-parcel handover, 5 parcel cancel. The empty-number marks (delivery 78, pickup 85)
        // are the ones the app checks against the calls made (its phone-check dialogs).
        Object[][] marks = {{1, 1, 3, "Customer not at home"}, {9, 1, 3, "Parcel damaged"},
                {70, 1, 3, "Customer changed the delivery time"},
                {2, 1, 4, "Customer refused the parcel"}, {76, 1, 4, "Customer cannot pay the COD"},
                {78, 1, 4, "Customer's number is empty"},
                {21, 2, 6, "Customer cancelled the pickup"}, {84, 2, 6, "Parcel is prohibited"},
                {85, 2, 6, "Customer's number is empty"},
                {14, 3, 3, "Customer asked to hold the parcel"}, {17, 4, 4, "Customer refused the parcel"},
                {19, 4, 4, "Parcel torn"}, {32, 4, 4, "Parcel abandoned"}, {51, 5, 5, "Customer cancelled the order"}};
        List<Map<String, Object>> markList = new ArrayList<>();
        for (Object[] m : marks) {
            markList.add(Map.of("id", m[0], "type", m[1], "s_type", m[2]));
            texts.put("marker_category." + m[0], (String) m[3]);
        }
        // Hold in the warehouse (type 3): every reason the server accepts (KeeperEndpoints.HOLD_CATEGORIES).
        String[] hold = {"", "Customer not at home", "Customer refused the parcel", "Address incomplete",
                "Phone unreachable", "Outside the delivery area", "Customer on holiday", "Shop closed",
                "Waiting for documents", "Parcel damaged", "Bad weather"};
        new java.util.TreeSet<>(KeeperEndpoints.HOLD_CATEGORIES).stream().filter(id -> id != 14).forEach(id -> {
            markList.add(Map.of("id", id, "type", 3, "s_type", 3));
            texts.putIfAbsent("marker_category." + id, id < hold.length ? hold[id] : "Other");
        });
        file.put("marker_category", markList);
        file.put("sub_marker_category", List.of(Map.of("id", 1, "type", 1)));
        texts.put("sub_marker_category.1", "Customer asked to cancel");
        String[][] categories = {
                {"parcel_scan_manual_import_category", "1", "Barcode damaged", "2", "Scanner broken"},
                {"signer_category", "0", "Recipient", "1", "Family member", "2", "Security guard"},
                {"article_category", "1", "Documents", "2", "Clothes", "3", "Electronics"},
                {"difficulty_contraband_category", "1", "Flammable", "2", "Battery"},
                {"reimburse_category", "1", "Fuel", "2", "Parking", "3", "Toll"},
                {"pickup_transfer_reason_category", "1", "Vehicle broken down", "5", "Outside my area"},
                {"rejection_category", "1", "Wrong item", "2", "Not ordered"},
                {"violate_rules_type_category", "0", "Unqualified package", "1", "Over size", "2", "More tickets"},
                {"violate_reason_type_category", "1", "Broken packing", "2", "Leaking"},
                {"beneficiary_appellation_category", "1", "Mr.", "2", "Mrs.", "3", "Ms."}};
        for (String[] c : categories) {
            List<Integer> ids = new ArrayList<>();
            for (int i = 1; i < c.length; i += 2) {
                ids.add(Integer.parseInt(c[i]));
                texts.put(c[0] + "." + c[i], c[i + 1]);
            }
            file.put(c[0], ids);
        }
        List<Map<String, Object>> materials = new ArrayList<>();
        MATERIALS.forEach((id, m) -> {
            materials.add(Map.of("id", id, "volume", m[1], "price", Integer.parseInt(m[2])));
            texts.put("material_category." + id, m[0]);
        });
        file.put("material_category", materials);
        // The stand-in has one text per entry, shown whatever the phone's language.
        file.put("i18n", Map.of("zh_CN", texts, "th", texts));
        return file;
    }

    /** The packing materials of the config file: id -> name, volume, price (satang); sales and prices read them. */
    static final Map<Integer, String[]> MATERIALS = new java.util.TreeMap<>(Map.of(
            1, new String[] {"Box S", "20x14x8 cm", "1500"}, 2, new String[] {"Plastic bag", "A4", "500"}));

    private static Object expired() {
        return CourierServer.envelope(100106, "Session expired, please log in again", null);
    }

    Object taskList(CourierServer server, Map<String, String> headers) {
        CourierServer.Staff s = server.staffOf(headers);
        if (s == null) return expired();
        List<Map<String, Object>> d = deliveries.getOrDefault(s.id, new ArrayList<>());
        List<Map<String, Object>> pk = new ArrayList<>(pickups.getOrDefault(s.id, new ArrayList<>()));
        // The pickup tasks the pickup part's stand-in holds for this staff member (the rows open them).
        for (CourierServer.Endpoints part : server.parts) {
            if (part instanceof PickupEndpoints) pk.addAll(((PickupEndpoints) part).pickupTasksOf(s.id));
        }
        int unfinished = 0, finished = 0;
        for (Map<String, Object> t : d) {
            DeliveryEndpoints.codOfTask(server, t);
            t.put("pre_call_switch", s.has("pre_call_switch"));
            if (((Integer) t.get("state")) == 0) unfinished++; else finished++;
        }
        for (Map<String, Object> t : pk) {
            if (((Number) t.get("state")).intValue() == 1) unfinished++; else finished++;
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("delivery", d);
        data.put("pickup", pk);
        data.put("unfinished", unfinished);
        data.put("finished", finished);
        return CourierServer.envelope(1, "success", data);
    }

    Object newMessageNumber(CourierServer server, Map<String, String> headers) {
        CourierServer.Staff s = server.staffOf(headers);
        if (s == null) return expired();
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("new_num", BackyardEndpoints.of(server).unreadCount());
        return CourierServer.envelope(1, "success", data);
    }

    Object vehicle(CourierServer server, Map<String, String> headers) {
        CourierServer.Staff s = server.staffOf(headers);
        if (s == null) return expired();
        Map<String, Object> data = new LinkedHashMap<>();
        // Whether the staff member's vehicle is on file: a van courier with none is asked to enter it.
        data.put("exist", s.plateNumber != null ? "1" : "0");
        return CourierServer.envelope(1, "success", data);
    }

    Object signOut(CourierServer server, Map<String, String> headers) {
        String session = headers.getOrDefault("x-fle-session-id", "");
        if (server.sessions.remove(session) == null) return expired();
        return CourierServer.envelope(1, "success", null);
    }

    Object appList(CourierServer server, Map<String, String> headers) {
        if (server.staffOf(headers) == null) return expired();
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> app : apps) {
            Map<String, Object> copy = new LinkedHashMap<>(app);
            copy.put("app_download_url", server.host() + app.get("app_download_url"));
            list.add(copy);
        }
        return CourierServer.envelope(1, "success", list);
    }

    /** The package of one of the other apps, at the address the app list names. */
    Object appPackage(String path) {
        for (Map<String, Object> app : apps) {
            if (path.equals(app.get("app_download_url"))) {
                return UpdateEndpoints.apk((String) app.get("app_package"), (String) app.get("app_name"));
            }
        }
        return CourierServer.envelope(0, "unknown path " + path, null);
    }

    Object validPassword(CourierServer server, JsonObject json, Map<String, String> headers) {
        CourierServer.Staff s = server.staffOf(headers);
        if (s == null) return expired();
        String given = json.has("password") ? json.get("password").getAsString() : "";
        if (!s.password.equals(given)) {
            return CourierServer.envelope(0, "Password is wrong", null);
        }
        return CourierServer.envelope(1, "success", null);
    }

    private static String token(JsonObject json) {
        return json.has("qrtoken") ? json.get("qrtoken").getAsString() : "";
    }

    /** The app has scanned a web QR code: reports the token's state and marks it scanned. */
    Object qrScan(CourierServer server, JsonObject json, Map<String, String> headers) {
        if (server.staffOf(headers) == null) return expired();
        String token = token(json);
        Integer state = qrTokens.get(token);
        if (state == null) return CourierServer.envelope(0, "QR code is invalid", null);
        if (state == QR_CANCELLED || state == QR_CONFIRMED) {
            return CourierServer.envelope(0, "QR code has expired", null);
        }
        qrTokens.put(token, QR_SCANNED);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("state", QR_SCANNED);
        data.put("qr_equipment_type", 1);
        return CourierServer.envelope(1, "success", data);
    }

    /** The user confirms: the web page is logged in as this staff member. */
    Object qrLogin(CourierServer server, JsonObject json, Map<String, String> headers) {
        CourierServer.Staff s = server.staffOf(headers);
        if (s == null) return expired();
        String token = token(json);
        Integer state = qrTokens.get(token);
        if (state == null || state != QR_SCANNED) return CourierServer.envelope(0, "QR code has expired", null);
        qrTokens.put(token, QR_CONFIRMED);
        qrLogins.put(token, s.id);
        return CourierServer.envelope(1, "success", null);
    }

    Object qrCancel(CourierServer server, JsonObject json, Map<String, String> headers) {
        if (server.staffOf(headers) == null) return expired();
        String token = token(json);
        if (!qrTokens.containsKey(token)) return CourierServer.envelope(0, "QR code is invalid", null);
        qrTokens.put(token, QR_CANCELLED);
        return CourierServer.envelope(1, "success", null);
    }
}
