// Part of the courier-server stand-in (see CourierServer): the pickup endpoints (task detail, confirm a parcel,
// complete, cancel, mark, change time, transfer, weight correction, Lazada/Shopee cancel reasons and unfinished
// parcels, saved addresses and the address recommendation, insurance promotion, speed SLA; the tax receipt, label codes
// (t3/verify, t3/find), speed_d / JD / flash_home parcels with their receipts and finish (an order collected on these or
// on a key-account pickup priced by the price rules the login hands out, as the app's forms price it), the customer's approve record,
// the Shopee customer, the first parcel of a pickup without a task, the courier's reward for a pickup). Works on its
// own in-memory pickups and parcels:
// what one call stores a later call reads; a bad input is refused with code 0 and a message, as the app expects.
package com.velmebex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PickupEndpoints implements CourierServer.Endpoints {
    /** Pickup states as the app reads them (TicketPickupStateCategory): 1 to be completed (the Task tab lists it), 2 finished, 3 cancelled. */
    public static final int TODO = 1, FINISHED = 2, CANCELLED = 3;

    /** A pickup task: its fields as PickupData, its owner, and the parcels collected so far. */
    public static final class Pickup {
        public final int id;
        public long staffId;
        public String storeId;
        public final Map<String, Object> fields = new LinkedHashMap<>();
        public final List<Map<String, Object>> collected = new ArrayList<>();
        public final List<String> unfinishedPnos = new ArrayList<>();
        public final Map<String, Integer> cancelledPnos = new LinkedHashMap<>();
        /** Orders booked by the customer and not collected yet (speed_d / JD / key-account pickups). */
        public final List<Map<String, Object>> orders = new ArrayList<>();
        /** Orders the customer booked on a standard pickup (UnPickupParcel), not collected or cancelled yet. */
        public final List<Map<String, Object>> userOrders = new ArrayList<>();
        /** The customer's profile (UserProfile) the detail carries, for key-account pickups. */
        public Map<String, Object> profile;
        /** The courier's commission for this pickup as the server's reward programme set it; null when no programme covers it. */
        public Integer reward;
        /** A quick pickup's weighing category (parcel_weighing_category), as its first label order was created with; null before. */
        public Integer weighingCategory;

        Pickup(int id, long staffId) {
            this.id = id;
            this.staffId = staffId;
        }

        public int state() {
            return ((Number) fields.get("state")).intValue();
        }
    }

    public final Map<Integer, Pickup> pickups = new LinkedHashMap<>();
    public final Map<String, Map<String, Object>> parcels = new LinkedHashMap<>();
    /** Addresses the server knows by phone number (senders and receivers of confirmed parcels). */
    public final Map<String, List<Map<String, Object>>> addresses = new LinkedHashMap<>();
    /** Customer profiles (UserProfile) by client id; t3/customers/{mobile} finds them by their major_mobile. */
    public final Map<String, Map<String, Object>> customers = new LinkedHashMap<>();
    /** Client ids whose identity is on the white list (no ID-card check before a pickup without a task). */
    public final List<String> whiteList = new ArrayList<>();
    private int nextPno = 1;
    /** Warehouses of the VIP customers a courier may open a pickup task at (SevenElevenStoreAddress), by channel. */
    public final List<Map<String, Object>> sevenElevenStores = new ArrayList<>();
    public final List<Map<String, Object>> jdStores = new ArrayList<>();
    /** Identity checks sent through staff/approve: what was sent, with the customer profile made from it. */
    public final List<Map<String, Object>> approvals = new ArrayList<>();
    private int nextTaskId = 700;

    public PickupEndpoints() {
        Pickup p = addPickup(501, 10001, 1, "Malee Shop", "0812345678");
        p.fields.put("estimate_parcel_number", 2);
        // the two parcels the customer booked for it
        p.userOrders.add(userOrder(p, "UO5010001", address("Anong", "0813330001", "TH05", "Chiang Mai", "TH0501", "Mueang",
                "TH050101", "Si Phum", "9 Ratchadamnoen Road", "50200"), 1000));
        p.userOrders.add(userOrder(p, "UO5010002", address("Boonmee", "0813330002", "TH01", "Bangkok", "TH0101", "Bang Rak",
                "TH010101", "Bang Rak", "88 Silom Road", "10500"), 500));
        Pickup lazada = addPickup(502, 10001, 3, "Lazada Seller", "0898765432");
        lazada.fields.put("lazada_enabled", true);
        lazada.fields.put("special_customer_type", 1);
        lazada.unfinishedPnos.add("TH0000LZ0001");
        lazada.unfinishedPnos.add("TH0000LZ0002");
        Pickup seven = addPickup(503, 10001, 4, "7-Eleven Silom", "0823456789");
        seven.orders.add(order("TH0000SD0001", "7-Eleven Silom", "0823456789", "Somchai", "0834567890", 1200));
        seven.orders.add(order("TH0000SD0002", "7-Eleven Silom", "0823456789", "Suda", "0845678901", 800));
        seven.fields.put("estimate_parcel_number", 2);
        Pickup jd = addPickup(504, 10001, 5, "JD Warehouse", "0856789012");
        jd.orders.add(order("TH0000JD0001", "JD Warehouse", "0856789012", "Niran", "0867890123", 1500));
        Pickup ka = addPickup(505, 10001, 2, "Big Buyer Co", "0878901234");
        ka.profile = customer("CL505", "Big Buyer Co", "0878901234", 2, true);
        ka.orders.add(order("TH0000KA0001", "Big Buyer Co", "0878901234", "Wanida", "0889012345", 2000));
        ka.orders.add(order("TH0000KA0002", "Big Buyer Co", "0878901234", "Prasert", "0890123456", 3500));
        ka.fields.put("estimate_parcel_number", 2);
        // a quick pickup's customer who ships weighed, with label codes it booked (one with a weight, one without)
        Pickup weighed = addPickup(506, 10001, 3, "Scale Mart", "0865554444");
        weighed.profile = ParcelToolEndpoints.quickProfile(weighed);
        weighed.profile.putAll(Map.of("weighed_shipping_enabled", true, "trusted_enabled", false, "settlement_category_text", "Cash"));
        weighed.orders.add(order("TH0000WS0001", "Scale Mart", "0865554444", "Anong Dee", "0813330011", 2000));
        weighed.orders.add(order("TH0000WS0002", "Scale Mart", "0865554444", "Kamol Sri", "0813330012", 0));
        weighed.orders.forEach(o -> o.put("article_category", 1));
        weighed.orders.get(1).put("weight", null);
        customers.put("CL501", customer("CL501", "Malee Shop", "0812345678", 1, false));
        // the customer's own address (the fill form's sender), the one saved under its number below
        customers.get("CL501").putAll(Map.of("province_name", "Bangkok", "city_name", "Bang Rak", "district_name", "Bang Rak",
                "detail_address", "12 Surawong Road"));
        whiteList.add("CL501");
        sevenElevenStores.add(warehouse("SD01", "7-Eleven Silom Complex", "0823456789", "191 Silom Road", "10500"));
        sevenElevenStores.add(warehouse("SD02", "7-Eleven Sathorn Square", "0823450000", "98 North Sathorn Road", "10500"));
        jdStores.add(warehouse("JD01", "JD Central Bang Na", "0856789012", "8 Bang Na-Trat Road", "10260"));
        addAddress("0812345678", address("Malee Shop", "0812345678", "TH01", "Bangkok", "TH0101", "Bang Rak", "TH010101",
                "Bang Rak", "12 Surawong Road", "10500"));
    }

    /** A VIP customer's warehouse as SevenElevenStoreAddress. */
    static Map<String, Object> warehouse(String id, String name, String phone, String detail, String postal) {
        Map<String, Object> w = new LinkedHashMap<>();
        w.put("id", id);
        w.put("warehouse_no", "W" + id);
        w.put("ka_id", "KA" + id.substring(0, 2));
        w.put("ka_info_id", "KI" + id);
        w.put("name", name);
        w.put("country_name", "Thailand");
        w.put("country_code", "TH");
        w.put("province_name", "Bangkok");
        w.put("province_code", "TH01");
        w.put("city_name", "Bang Rak");
        w.put("city_code", "TH0101");
        w.put("district_name", "Silom");
        w.put("district_code", "TH010101");
        w.put("postal_code", postal);
        w.put("detail_address", detail);
        w.put("phone", phone);
        w.put("src_name", name);
        return w;
    }

    /**
     * A standard (category 1) pickup of a walk-in customer with nothing booked: the courier fills each parcel in.
     * The customer's profile carries its own price rule and its address (the form's default sender).
     */
    public Pickup addWalkInPickup(int id, long staffId, String client, String phone) {
        Pickup pk = addPickup(id, staffId, 1, client, phone);
        pk.fields.put("estimate_parcel_number", 0);
        pk.profile = ParcelToolEndpoints.quickProfile(pk);
        pk.profile.put("settlement_category_text", "Cash");
        pk.profile.put("province_code", "TH01");
        pk.profile.put("province_name", "Bangkok");
        pk.profile.put("city_code", "TH0101");
        pk.profile.put("city_name", "Bang Rak");
        pk.profile.put("district_code", "TH010101");
        pk.profile.put("district_name", "Bang Rak");
        pk.profile.put("postal_code", "10500");
        pk.profile.put("detail_address", pk.fields.get("src_detail_address"));
        return pk;
    }

    /** The pickup part of a server (tests and the other parts read its state through it). */
    public static PickupEndpoints of(CourierServer server) {
        for (CourierServer.Endpoints part : server.parts) {
            if (part instanceof PickupEndpoints) {
                return (PickupEndpoints) part;
            }
        }
        throw new IllegalStateException("no pickup endpoints");
    }

    /** Adds a pickup task of a category (1 standard, 2 key account, 3 quick, 4 speed_d, 5 JD, 6 flash_home). */
    public Pickup addPickup(int id, long staffId, int pickupCategory, String client, String phone) {
        Pickup p = new Pickup(id, staffId);
        p.storeId = "TH01010101";
        Map<String, Object> f = p.fields;
        long now = System.currentTimeMillis() / 1000;
        f.put("id", id);
        f.put("finished_at", 0.0);
        f.put("express_category", 1);
        f.put("express_category_text", "Standard");
        f.put("article_category", 0);
        f.put("article_category_text", "Documents");
        f.put("src_name", client);
        f.put("src_phone", phone);
        f.put("src_country_code", "TH");
        f.put("src_country_name", "Thailand");
        f.put("src_province_code", "TH01");
        f.put("src_province_name", "Bangkok");
        f.put("src_city_code", "TH0101");
        f.put("src_city_name", "Bang Rak");
        f.put("src_district_code", "TH010101");
        f.put("src_district_name", "Bang Rak");
        f.put("src_postal_code", "10500");
        f.put("src_detail_address", "12 Surawong Road");
        f.put("src_lat", 13.7280);
        f.put("src_lng", 100.5300);
        f.put("settlement_category", 1);
        f.put("settlement_category_text", "Cash");
        f.put("distance_text", "1.2 km");
        f.put("distance_meter", 1200);
        f.put("estimate_total_amount", 0);
        f.put("remark", "");
        f.put("abnormal", false);
        f.put("state", TODO);
        f.put("marker_category", 0);
        f.put("marker_category_text", "");
        f.put("desired_pickup_at", (double) (now + 3600));
        f.put("customer_type_category", 1);
        f.put("customer_type_category_text", "Normal");
        f.put("channel_category", 1);
        f.put("channel_category_text", "App");
        f.put("estimate_parcel_number", 1);
        f.put("pickup_category", pickupCategory);
        f.put("contact_name", client);
        f.put("client_name", client);
        f.put("client_id", "CL" + id);
        f.put("start_enabled", true);
        f.put("pickup_approve_record_id", null);
        f.put("parcel_number", 0);
        f.put("current_at", (double) now * 1000);
        pickups.put(id, p);
        return p;
    }

    public void addAddress(String phone, Map<String, Object> a) {
        addresses.computeIfAbsent(phone, k -> new ArrayList<>()).add(a);
    }

    static Map<String, Object> address(String name, String phone, String province, String provinceName, String city,
            String cityName, String district, String districtName, String detail, String postal) {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("name", name);
        a.put("phone", phone);
        a.put("country_code", "TH");
        a.put("province_code", province);
        a.put("province_name", provinceName);
        a.put("city_code", city);
        a.put("city_name", cityName);
        a.put("district_code", district);
        a.put("district_name", districtName);
        a.put("detail_address", detail);
        a.put("postal_code", postal);
        return a;
    }

    /** An order the customer of a standard pickup booked for a receiver ({@link #address}), as UnPickupParcel. */
    static Map<String, Object> userOrder(Pickup pk, String id, Map<String, Object> receiver, int weight) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("user_order_id", id);
        for (String key : new String[] {"express_category", "express_category_text", "article_category", "article_category_text",
                "customer_type_category", "customer_type_category_text", "channel_category", "channel_category_text",
                "src_name", "src_phone", "src_country_code", "src_country_name", "src_province_code", "src_province_name",
                "src_city_code", "src_city_name", "src_district_code", "src_district_name", "src_detail_address",
                "src_postal_code", "remark"}) {
            o.put(key, pk.fields.get(key));
        }
        receiver.forEach((key, value) -> o.put("dst_" + key, value));
        o.put("dst_home_phone", null);
        o.put("dst_country_name", "Thailand");
        o.put("state", 1);
        o.put("state_text", "Not collected");
        o.put("weight", weight);
        o.put("length", null);
        o.put("height", null);
        o.put("width", null);
        o.put("insured", false);
        o.put("insure_declare_value", 0);
        o.put("insure_amount", 0);
        o.put("cod_enabled", false);
        o.put("cod_amount", 0);
        o.put("total_amount", ruleFreight(pk, o, weight, 0));
        o.put("handover_thailandpost_enabled", false);
        o.put("bar_code", "");
        o.put("sub_channel_category", null);
        o.put("freight_insure_enabled", false);
        return o;
    }

    /** The pickup tasks of a staff member, as the task list (ticket/simplified_list) shows them. */
    public List<Map<String, Object>> pickupTasksOf(long staffId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (Pickup p : pickups.values()) {
            if (p.staffId == staffId) {
                p.fields.put("parcel_number", p.collected.size());
                out.add(p.fields);
            }
        }
        return out;
    }

    private static final Pattern PICKUP = Pattern.compile("ticket/pickups/(\\d+)(?:/(confirm|cancel|mark|revision_time|new_transfer))?");
    private static final Pattern COMPLETE = Pattern.compile("ticket/(\\d+)");
    private static final Pattern WEIGHT = Pattern.compile("parcels/([^/]+)/courier_update_weight");
    private static final Pattern ADDRESS = Pattern.compile("address/([0-9+]+)");
    private static final Pattern ORDER_DETAIL = Pattern.compile("(speed_d|jd)/pickup/(\\d+)/detail");
    private static final Pattern KA_ORDER = Pattern.compile("ticket/ka_order_info/([^/]+)");
    private static final Pattern KA_PICKUP = Pattern.compile("ticket/(TH[0-9A-Z]+)/(\\d+)");
    private static final Pattern CLIENT_PICKUPS = Pattern.compile("ticket/pickup_list/([^/]+)");
    private static final Pattern CUSTOMERS = Pattern.compile("t3/customers/([0-9+]+)");
    private static final Pattern APPROVE_RECORD = Pattern.compile("ticket/pickups/approve_record/([^/]+)");
    private static final Pattern UNFINISHED = Pattern.compile("(lazada|shopee)/(\\d+)/unfinished_order");
    private static final Pattern REWARD = Pattern.compile("message/pickupReward/(\\d+)");
    private static final Pattern ORDER_CANCEL = Pattern.compile("ticket/cancel/([^/]+)");

    @Override
    public synchronized Object handle(CourierServer server, String method, String path, Map<String, String> query,
            JsonObject json, String body, Map<String, String> headers) {
        Object weighingOrCancel = weighingAndParcelCancel(server, method, path, query, json, body, headers);
        if (weighingOrCancel != null) {
            return weighingOrCancel;
        }
        Object signed = staffSignature(server, method, path, query, json, headers);
        if (signed != null) {
            return signed;
        }
        Object other = otherTypes(server, method, path, query, json, headers);
        if (other != null) {
            return other;
        }
        if (!path.startsWith(CourierServer.COMMON)) {
            return null;
        }
        String p = path.substring(CourierServer.COMMON.length());
        String call = method + " " + p;
        Matcher m;
        if (call.equals("GET box/cancel_pickup_reason") || call.equals("GET lazada/cancel_pickup_reason")
                || call.equals("GET shopee/cancel_pickup_reason")) {
            return CourierServer.envelope(1, "success", reasons(p.startsWith("shopee")));
        }
        if (call.equals("GET t3/get_unfinished_pickup") || call.equals("GET speed_d/warehouse_list")
                || call.equals("GET jd/warehouse_list") || call.equals("POST speed_d/create_pickup")
                || call.equals("POST jd/create_pickup") || call.equals("GET staff/approve/upload_photos")
                || call.equals("POST staff/approve")) {
            CourierServer.Staff staff = server.staffOf(headers);
            if (staff == null) {
                return CourierServer.envelope(100106, "Session expired, please log in again", null);
            }
            return vip(server, staff, p, query, json);
        }
        if (call.equals("GET ticket/new_transfer_dst_staffs") || call.equals("GET ticket/transfer_dst_stores")
                || call.equals("POST speed_sla/sla_info_store_id") || p.startsWith("ticket/service/promotion/")
                || call.equals("POST address/recommend/addressRecommend") || call.equals("POST ticket/pickups/parcel")
                || call.equals("POST lazada/cancel_parcel") || call.equals("POST shopee/cancel_parcel")
                || (method.equals("GET") && (m = ADDRESS.matcher(p)).matches())
                || (m = PICKUP.matcher(p)).matches() || (method.equals("POST") && (m = COMPLETE.matcher(p)).matches())
                || (method.equals("PATCH") && (m = WEIGHT.matcher(p)).matches())
                || (method.equals("GET") && (m = UNFINISHED.matcher(p)).matches())
                || (method.equals("POST") && (m = REWARD.matcher(p)).matches())
                || (method.equals("POST") && (m = ORDER_CANCEL.matcher(p)).matches())
                || (method.equals("GET") && (m = ORDER_DETAIL.matcher(p)).matches())
                || (method.equals("GET") && (m = KA_ORDER.matcher(p)).matches())
                || (method.equals("POST") && (m = KA_PICKUP.matcher(p)).matches())
                || (method.equals("GET") && (m = CUSTOMERS.matcher(p)).matches())
                || (method.equals("GET") && (m = CLIENT_PICKUPS.matcher(p)).matches())
                || (method.equals("GET") && (m = APPROVE_RECORD.matcher(p)).matches()
                        && !p.endsWith("/upload_photos"))) {
            CourierServer.Staff staff = server.staffOf(headers);
            if (staff == null) {
                return CourierServer.envelope(100106, "Session expired, please log in again", null);
            }
            return mine(server, staff, method, p, query, json);
        }
        return null;
    }

    /** Scan pickup, VIP pickup tasks and the customer's identity check. */
    private Object vip(CourierServer server, CourierServer.Staff staff, String p, Map<String, String> query, JsonObject json) {
        if (p.equals("t3/get_unfinished_pickup")) {
            // the courier's quick pickup that was started (a parcel collected) and not finished yet
            for (Pickup pk : pickups.values()) {
                if (pk.staffId == staff.id && ((Number) pk.fields.get("pickup_category")).intValue() == 3
                        && pk.state() == TODO && !pk.collected.isEmpty()) {
                    Map<String, Object> d = detail(pk);
                    Map<String, Object> profile = pk.profile != null ? new LinkedHashMap<>(pk.profile) : ParcelToolEndpoints.quickProfile(pk);
                    profile.put("settlement_category_text", pk.fields.get("settlement_category_text"));
                    profile.put("special_customer_type", pk.fields.get("special_customer_type"));
                    d.put("profile_info", profile);
                    d.put("parcel_weighing_category", pk.weighingCategory);
                    return CourierServer.envelope(1, "success", d);
                }
            }
            return CourierServer.envelope(1, "success", null);
        }
        if (p.endsWith("/warehouse_list")) {
            String key = query.getOrDefault("keyWord", "").toLowerCase();
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> w : p.startsWith("jd") ? jdStores : sevenElevenStores) {
                if (((String) w.get("name")).toLowerCase().contains(key)) {
                    out.add(w);
                }
            }
            return CourierServer.envelope(1, "success", out);
        }
        if (p.endsWith("/create_pickup")) {
            boolean jd = p.startsWith("jd");
            String id = str(json, "ka_warehouse_id");
            Map<String, Object> store = null;
            for (Map<String, Object> w : jd ? jdStores : sevenElevenStores) {
                if (w.get("id").equals(id)) {
                    store = w;
                }
            }
            if (store == null) {
                return CourierServer.envelope(0, "Choose a warehouse", null);
            }
            Pickup pk = addPickup(nextTaskId++, staff.id, jd ? 5 : 4, (String) store.get("name"), (String) store.get("phone"));
            pk.storeId = staff.storeId;
            pk.fields.put("client_id", store.get("ka_id"));
            pk.fields.put("src_detail_address", store.get("detail_address"));
            pk.fields.put("src_postal_code", store.get("postal_code"));
            pk.fields.put("src_district_name", store.get("district_name"));
            pk.fields.put("customer_type_category", 2);
            pk.fields.put("estimate_parcel_number", 0);
            pk.fields.put("desired_pickup_at", (double) (System.currentTimeMillis() / 1000));
            return CourierServer.envelope(1, "success", pk.fields);
        }
        if (p.equals("staff/approve/upload_photos")) {
            return ParcelToolEndpoints.of(server).uploadAddress(server, "approve", query.get("fileName"));
        }
        // staff/approve: the customer's identity documents, uploaded before, and the mobile to record them under
        String mobile = str(json, "mobile");
        if (mobile.isEmpty()) {
            return CourierServer.envelope(0, "Mobile number is required", null);
        }
        JsonArray images = json.has("image_list") ? json.getAsJsonArray("image_list") : new JsonArray();
        Map<String, byte[]> uploads = ParcelToolEndpoints.of(server).uploads;
        if (images.size() == 0 && str(json, "credentials_num").isEmpty()) {
            return CourierServer.envelope(0, "A photo or number of the document is required", null);
        }
        for (JsonElement e : images) {
            if (!uploads.containsKey(e.getAsString())) {
                return CourierServer.envelope(0, "Photo " + e.getAsString() + " was not uploaded", null);
            }
        }
        String clientId = str(json, "customer_id");
        Map<String, Object> c = customers.get(clientId);
        if (c == null) {
            clientId = "CN" + mobile;
            c = customer(clientId, "", mobile, num(json, "customer_type_category") > 0 ? num(json, "customer_type_category") : 1, false);
            customers.put(clientId, c);
        }
        c.put("approve_state", 1);
        c.put("has_pickup_identity_authentication", true);
        c.put("authentication_type", num(json, "nationality_category"));
        Map<String, Object> record = new LinkedHashMap<>();
        record.put("mobile", mobile);
        record.put("customer_id", clientId);
        record.put("nationality_category", num(json, "nationality_category"));
        record.put("credentials_num", str(json, "credentials_num"));
        List<String> keys = new ArrayList<>();
        for (JsonElement e : images) {
            keys.add(e.getAsString());
        }
        record.put("image_list", keys);
        approvals.add(record);
        return CourierServer.envelope(1, "success", c);
    }

    private Object mine(CourierServer server, CourierServer.Staff staff, String method, String p, Map<String, String> query,
            JsonObject json) {
        Matcher m;
        if (p.equals("ticket/new_transfer_dst_staffs")) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (CourierServer.Staff s : server.staff.values()) {
                if (s.id != staff.id && s.positionCategory == 1) {
                    Map<String, Object> c = new LinkedHashMap<>();
                    c.put("id", s.id);
                    c.put("name", s.name);
                    c.put("mobile", "08" + s.id);
                    c.put("sorting_group_id", "G1");
                    c.put("position_dtos", new ArrayList<>());
                    c.put("sorting_codes", new ArrayList<>());
                    out.add(c);
                }
            }
            return CourierServer.envelope(1, "success", out);
        }
        if (p.equals("ticket/transfer_dst_stores")) {
            List<Map<String, Object>> out = new ArrayList<>();
            out.add(store("TH01010102", "Sathorn"));
            out.add(store("TH01010103", "Silom"));
            return CourierServer.envelope(1, "success", out);
        }
        if (p.equals("speed_sla/sla_info_store_id")) {
            return sla(json);
        }
        if (p.equals("address/recommend/addressRecommend")) {
            return recommend(json);
        }
        if (p.equals("ticket/pickups/parcel")) {
            return walkInParcel(staff, json);
        }
        if ((m = ORDER_CANCEL.matcher(p)).matches()) {
            return cancelOrder(staff, m.group(1));
        }
        if (p.startsWith("ticket/service/promotion/")) {
            Map<String, Object> promote = new LinkedHashMap<>();
            promote.put("content", new ArrayList<>());
            promote.put("content_list", new ArrayList<>());
            return CourierServer.envelope(1, "success", promote);
        }
        if ((m = ADDRESS.matcher(p)).matches()) {
            return CourierServer.envelope(1, "success", addresses.getOrDefault(m.group(1), new ArrayList<>()));
        }
        if ((m = ORDER_DETAIL.matcher(p)).matches()) {
            Pickup pk = pickups.get(Integer.parseInt(m.group(2)));
            int category = m.group(1).equals("speed_d") ? 4 : 5;
            if (pk == null || ((Number) pk.fields.get("pickup_category")).intValue() != category) {
                return CourierServer.envelope(0, "Pickup not found", null);
            }
            return CourierServer.envelope(1, "success", orderDetail(pk));
        }
        if ((m = CUSTOMERS.matcher(p)).matches()) {
            List<Map<String, Object>> out = new ArrayList<>();
            for (Map<String, Object> c : customers.values()) {
                if (m.group(1).equals(c.get("major_mobile"))) {
                    out.add(c);
                }
            }
            return CourierServer.envelope(1, "success", out);
        }
        if ((m = CLIENT_PICKUPS.matcher(p)).matches()) {
            // the customer's open pickup tasks of a category (all categories when none is asked)
            String category = query.get("pickupCategory");
            List<Map<String, Object>> out = new ArrayList<>();
            for (Pickup pk : pickups.values()) {
                if (m.group(1).equals(pk.fields.get("client_id")) && pk.state() != FINISHED && pk.state() != CANCELLED
                        && (category == null || category.equals(String.valueOf(pk.fields.get("pickup_category"))))) {
                    out.add(pk.fields);
                }
            }
            return CourierServer.envelope(1, "success", out);
        }
        if ((m = APPROVE_RECORD.matcher(p)).matches()) {
            Map<String, Object> c = customers.get(m.group(1));
            if (c == null) {
                return CourierServer.envelope(0, "Customer not found", null);
            }
            if (approveRecords.containsKey(m.group(1))) {
                return CourierServer.envelope(1, "success", approveRecords.get(m.group(1)));
            }
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("id", "AR" + m.group(1));
            r.put("name", c.get("name"));
            r.put("credentials_num", "");
            r.put("images_list", new ArrayList<>());
            r.put("rewrite_enable", false);
            r.put("in_white_list", whiteList.contains(m.group(1)));
            r.put("country_code", "TH");
            return CourierServer.envelope(1, "success", r);
        }
        if ((m = KA_ORDER.matcher(p)).matches()) {
            for (Pickup pk : pickups.values()) {
                Map<String, Object> o = kaOrder(pk, m.group(1));
                if (o != null) {
                    return CourierServer.envelope(1, "success", o);
                }
            }
            return CourierServer.envelope(0, "No key-account order " + m.group(1), null);
        }
        if ((m = REWARD.matcher(p)).matches()) {
            Pickup pk = ticketPickup(Integer.parseInt(m.group(1)));
            if (pk == null || pk.staffId != staff.id) {
                return CourierServer.envelope(0, "Pickup not found", null);
            }
            return CourierServer.envelope(1, "success", CourierServer.awardInfo(pk.reward));
        }
        if ((m = UNFINISHED.matcher(p)).matches()) {
            Pickup pk = ticketPickup(Integer.parseInt(m.group(2)));
            if (pk == null) {
                return CourierServer.envelope(0, "Pickup not found", null);
            }
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("pno_list", new ArrayList<>(pk.unfinishedPnos));
            d.put("total_order_count", pk.unfinishedPnos.size() + pk.collected.size());
            d.put("need_pickup_count", pk.unfinishedPnos.size());
            return CourierServer.envelope(1, "success", d);
        }
        if (p.equals("lazada/cancel_parcel") || p.equals("shopee/cancel_parcel")) {
            Pickup pk = ticketPickup(json.has("id") ? json.get("id").getAsInt() : -1);
            if (pk == null) {
                return CourierServer.envelope(0, "Pickup not found", null);
            }
            JsonArray list = json.has("list") ? json.getAsJsonArray("list") : new JsonArray();
            for (JsonElement e : list) {
                JsonObject c = e.getAsJsonObject();
                if (!c.has("category") || c.get("category").isJsonNull() || c.get("category").getAsInt() < 0) {
                    return CourierServer.envelope(0, "Choose a reason for " + c.get("pno").getAsString(), null);
                }
            }
            for (JsonElement e : list) {
                JsonObject c = e.getAsJsonObject();
                String pno = c.get("pno").getAsString();
                if (pk.unfinishedPnos.remove(pno)) {
                    pk.cancelledPnos.put(pno, c.get("category").getAsInt());
                }
            }
            return CourierServer.envelope(1, "success", null);
        }
        if ((m = WEIGHT.matcher(p)).matches()) {
            return changeWeight(m.group(1), json);
        }
        if ((m = PICKUP.matcher(p)).matches()) {
            Pickup pk = pickups.get(Integer.parseInt(m.group(1)));
            if (pk == null) {
                return CourierServer.envelope(0, "Pickup not found", null);
            }
            String action = m.group(2);
            if (action == null) {
                return method.equals("GET") ? CourierServer.envelope(1, "success", detail(pk)) : null;
            }
            if (pk.staffId != staff.id) {
                return CourierServer.envelope(0, "This pickup is not yours", null);
            }
            switch (action) {
                case "confirm":
                    return confirm(pk, json);
                case "cancel":
                    return cancel(pk, json);
                case "mark":
                    return mark(pk, json);
                case "revision_time":
                    return changeTime(pk, json);
                default:
                    return transfer(server, pk, json);
            }
        }
        if ((m = KA_PICKUP.matcher(p)).matches()) {
            return kaPickup(pickups.get(Integer.parseInt(m.group(2))), m.group(1), json);
        }
        if ((m = COMPLETE.matcher(p)).matches()) {
            Pickup pk = ticketPickup(Integer.parseInt(m.group(1)));
            if (pk == null) {
                return null;
            }
            return finish(pk);
        }
        return null;
    }

    // ---- weighing collected parcels again (PickupWeightScanFragment -> PickupChangeWeightFragment) ----

    private static final Pattern ISHAVE_WEIGH = Pattern.compile("parcels/([^/]+)/pickup_ishave_weigh");
    private static final Pattern TICKETPICK_WEIGHT = Pattern.compile("parcels/([^/]+)/courier_ticketpick_update_weight");
    /** Numbers of collected parcels whose weight the courier has corrected (weighed) since the pickup. */
    public final List<String> weighed = new ArrayList<>();

    /** The parcel of that number collected on any pickup (the parts' parcel lookup reads it here), or null. */
    public Map<String, Object> collected(String pno) {
        for (Pickup pk : pickups.values()) {
            for (Map<String, Object> c : pk.collected) {
                if (pno.equals(c.get("pno"))) {
                    return c;
                }
            }
        }
        return null;
    }

    /** A parcel the pickup has already collected (as confirm stores it), weighing {@code weight} grams. */
    public Map<String, Object> collect(int pickupId, String pno, int weight) {
        Pickup pk = pickups.get(pickupId);
        Map<String, Object> parcel = order(pno, (String) pk.fields.get("src_name"), (String) pk.fields.get("src_phone"),
                "Somchai", "0834567890", weight);
        parcel.put("recent_pno", pno);
        parcel.put("pno_display", pno);
        parcel.put("recent_pno_display", pno);
        parcel.put("client_id", pk.fields.get("client_id"));
        parcel.put("settlement_category", 1);
        parcel.put("exhibition_weight", weight);
        parcel.put("total_amount", ruleFreight(pk, parcel, weight, 0));
        parcel.put("store_total_amount", parcel.get("total_amount"));
        parcels.put(pno, parcel);
        pk.collected.add(parcel);
        return parcel;
    }

    // ---- cancelling a collected parcel (CancelParcelFragment: the customer signs, the signature goes to OSS) ----

    private static final Pattern CANCEL_INFO = Pattern.compile("ticket/([^/]+)/cancel_parcel_info");
    private static final Pattern CANCEL_PARCEL = Pattern.compile("ticket/([^/]+)/cancel_parcel");
    /** OSS bucket of the cancel signatures: the app PUTs each to /pickup-cancel/<object_key>. */
    public static final String CANCEL_BUCKET = "pickup-cancel";
    /** Object keys handed out by ticket/cancel_parcel/upload, and the bytes PUT under each. */
    public final List<String> handedOutKeys = new ArrayList<>();
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    /** The cancel of each cancelled parcel as the app sent it (cancel_marker_category, remark, image_key). */
    public final Map<String, JsonObject> parcelCancels = new LinkedHashMap<>();

    /** The pickup of this courier that collected the parcel, or null. */
    private Pickup collectedBy(CourierServer.Staff staff, Map<String, Object> parcel) {
        for (Pickup pk : pickups.values()) {
            if (parcel != null && pk.collected.contains(parcel) && pk.staffId == staff.id) {
                return pk;
            }
        }
        return null;
    }

    /** The weighing and parcel-cancel endpoints (and the signature uploads); null for other paths. */
    private Object weighingAndParcelCancel(CourierServer server, String method, String path, Map<String, String> query,
            JsonObject json, String body, Map<String, String> headers) {
        if ("PUT".equals(method) && (path.startsWith("/" + CANCEL_BUCKET + "/") || handedOutKeys.contains(path.substring(1)))) {
            String key = handedOutKeys.contains(path.substring(1)) ? path.substring(1) : path.substring(CANCEL_BUCKET.length() + 2);
            if (!handedOutKeys.contains(key)) {
                return CourierServer.envelope(0, "no upload was prepared for " + key, null);
            }
            uploads.put(key, body.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            return CourierServer.envelope(1, "success", null);
        }
        if (!path.startsWith(CourierServer.COMMON)) {
            return null;
        }
        String p = path.substring(CourierServer.COMMON.length());
        Matcher m;
        boolean info = method.equals("GET") && CANCEL_INFO.matcher(p).matches();
        boolean cancel = method.equals("POST") && CANCEL_PARCEL.matcher(p).matches();
        boolean upload = method.equals("GET") && p.equals("ticket/cancel_parcel/upload");
        if (!info && !cancel && !upload) {
            return weighing(server, method, p, json, headers);
        }
        CourierServer.Staff staff = server.staffOf(headers);
        if (staff == null) {
            return CourierServer.envelope(100106, "Session expired, please log in again", null);
        }
        if (upload) {
            String key = "cancel/" + java.util.UUID.randomUUID() + "-" + query.getOrDefault("fileName", "sign.jpg");
            handedOutKeys.add(key);
            return server.uploadAddress(CANCEL_BUCKET, key);
        }
        m = (info ? CANCEL_INFO : CANCEL_PARCEL).matcher(p);
        m.matches();
        String pno = m.group(1);
        Map<String, Object> parcel = parcels.get(pno);
        Pickup owner = collectedBy(staff, parcel);
        if (owner == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " was not collected by you", null);
        }
        int amount = ((Number) parcel.get("total_amount")).intValue();
        if (info) {
            // what the customer paid for the parcel and gets back when it is cancelled
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("total_amount", amount);
            d.put("parcel_amount_before", amount);
            d.put("material_amount", 0);
            d.put("cod_poundage_amount", 0);
            d.put("coupon_deduction_amount", 0);
            d.put("receivable_type_category", 1);
            d.put("freight_insure_amount", 0);
            d.put("insure_amount", 0);
            return CourierServer.envelope(1, "success", d);
        }
        String image = str(json, "image_key");
        if (!uploads.containsKey(image)) {
            return CourierServer.envelope(0, "The customer's signature was not uploaded", null);
        }
        if (num(json, "cancel_marker_category") <= 0) {
            return CourierServer.envelope(0, "Choose a cancel reason", null);
        }
        owner.collected.remove(parcel);
        owner.cancelledPnos.put(pno, num(json, "cancel_marker_category"));
        parcelCancels.put(pno, json);
        Map<String, Object> detail = detail(owner);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("total_amount", detail.get("total_amount"));
        d.put("parcel_number", owner.collected.size());
        d.put("deducted_total_amount", detail.get("total_amount"));
        d.put("deductions_amount", 0);
        d.put("total_weight", detail.get("total_weight"));
        d.put("coupon_use_amount", 0);
        d.put("receivable_amount", detail.get("total_amount"));
        d.put("vat_cod_poundage_amount", 0);
        return CourierServer.envelope(1, "success", d);
    }

    /** The courier's weighing endpoints; null for other paths. */
    private Object weighing(CourierServer server, String method, String p, JsonObject json, Map<String, String> headers) {
        Matcher m;
        boolean scan = method.equals("POST") && (m = ISHAVE_WEIGH.matcher(p)).matches();
        if (!scan && !(method.equals("PATCH") && (m = TICKETPICK_WEIGHT.matcher(p)).matches())) {
            return null;
        }
        m = (scan ? ISHAVE_WEIGH : TICKETPICK_WEIGHT).matcher(p);
        m.matches();
        CourierServer.Staff staff = server.staffOf(headers);
        if (staff == null) {
            return CourierServer.envelope(100106, "Session expired, please log in again", null);
        }
        String pno = m.group(1);
        Map<String, Object> parcel = parcels.get(pno);
        if (collectedBy(staff, parcel) == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " was not collected by you", null);
        }
        if (!scan) {
            Object reply = changeWeight(pno, json);
            if (num(json, "weight") > 0 && !weighed.contains(pno)) {
                weighed.add(pno);
            }
            return reply;
        }
        // the parcel as the weighing list shows it (ReceiveReturnData)
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pno", pno);
        d.put("recent_pno", pno);
        d.put("pno_display", pno);
        d.put("weight", parcel.get("weight"));
        d.put("order_weight", parcel.get("weight"));
        d.put("exhibition_weight", parcel.get("exhibition_weight"));
        d.put("store_weight", parcel.get("exhibition_weight"));
        d.put("store_length", parcel.getOrDefault("store_length", 0));
        d.put("store_width", parcel.getOrDefault("store_width", 0));
        d.put("store_height", parcel.getOrDefault("store_height", 0));
        d.put("staff_info_id", staff.id);
        d.put("staff_info_name", staff.name);
        d.put("weighing_category", 2);
        d.put("client_id", parcel.get("client_id"));
        d.put("missing_weighting_enabled", !weighed.contains(pno));
        return CourierServer.envelope(1, "success", d);
    }

    /** The pickup whose ticket_pickup_id (= its id here) is given. */
    private Pickup ticketPickup(int ticketPickupId) {
        return pickups.get(ticketPickupId);
    }

    private static Map<String, Object> store(String id, String name) {
        Map<String, Object> s = new LinkedHashMap<>();
        s.put("id", id);
        s.put("name", name);
        s.put("mobile", "020000000");
        return s;
    }

    private static List<Map<String, Object>> reasons(boolean shopee) {
        String[] texts = {"Customer not at home", "Parcel not ready", "Customer cancelled the order"};
        List<Map<String, Object>> out = new ArrayList<>();
        for (int i = 0; i < texts.length; i++) {
            Map<String, Object> r = new LinkedHashMap<>();
            r.put("code", i + 1);
            r.put(shopee ? "message" : "meassage", texts[i]);
            out.add(r);
        }
        return out;
    }

    Map<String, Object> detail(Pickup pk) {
        Map<String, Object> d = new LinkedHashMap<>();
        int weight = 0, amount = 0;
        for (Map<String, Object> parcel : pk.collected) {
            weight += ((Number) parcel.get("weight")).intValue();
            amount += ((Number) parcel.get("total_amount")).intValue();
        }
        int estimate = ((Number) pk.fields.get("estimate_parcel_number")).intValue();
        d.put("id", pk.id);
        d.put("collected_parcel_number", pk.collected.size());
        d.put("not_collected_parcel_number", Math.max(estimate - pk.collected.size(), 0));
        d.put("parcel_number", pk.collected.size());
        d.put("total_weight", weight);
        d.put("total_amount", amount);
        d.put("coupon_use_amount", 0);
        d.put("deductions_amount", 0);
        d.put("deducted_total_amount", amount);
        d.put("receivable_amount", amount);
        d.put("not_collected_parcels", new ArrayList<>(pk.userOrders));
        d.put("collected_parcels", pk.collected);
        d.put("state", pk.state());
        d.put("cancel_parcel_number", pk.cancelledPnos.size());
        d.put("cancel_parcels", new ArrayList<>());
        d.put("ticket_pickup_id", pk.id);
        d.put("lazada_query_unfinished_order_enabled", Boolean.TRUE.equals(pk.fields.get("lazada_enabled")));
        d.put("finished", pk.state() == FINISHED);
        if (pk.profile != null) {
            d.put("profile_info", pk.profile);
            d.put("parcel_weighing_category", pk.profile.get("weighing_category"));
            d.put("weighed_shipping_enabled", pk.profile.get("weighed_shipping_enabled"));
        }
        return d;
    }

    /** A customer profile as the app reads UserProfile (customer type 1 walk-in, 2 key account). */
    static Map<String, Object> customer(String clientId, String name, String phone, int type, boolean trusted) {
        Map<String, Object> c = new LinkedHashMap<>();
        c.put("client_id", clientId);
        c.put("client_grade", 1);
        c.put("client_grade_text", "Normal");
        c.put("discount_rate", 0);
        c.put("cod_enabled", false);
        c.put("cod_poundage_rate", 0);
        c.put("cod_poundage_minimum", 0);
        c.put("province_code", "TH01");
        c.put("city_code", "TH0101");
        c.put("district_code", "TH010101");
        c.put("postal_code", "10500");
        c.put("name", name);
        c.put("major_mobile", phone);
        c.put("price_strategy", "");
        c.put("weighing_category", 2);
        c.put("use_self_price", false);
        c.put("customer_type_category", type);
        c.put("customer_type_category_text", type == 2 ? "Key account" : "Walk-in");
        c.put("trusted_enabled", trusted);
        c.put("settlement_category", 1);
        c.put("settlement_category_text", "Cash");
        c.put("approve_state", 3);
        c.put("speed_client_grade", 1);
        c.put("speed_price_rule", "");
        c.put("speed_discount_rate", 0);
        c.put("has_pickup_identity_authentication", false);
        c.put("authentication_type", 0);
        c.put("weighed_shipping_enabled", false);
        return c;
    }

    /** The key-account order (or quick pickup's booked label code) of a pickup with this number, as ValidateResData (null when it has none). */
    private Map<String, Object> kaOrder(Pickup pk, String pno) {
        for (Map<String, Object> o : pk.orders) {
            if (pno.equals(o.get("pno"))) {
                Map<String, Object> v = new LinkedHashMap<>(o);
                v.put("displayed", false);
                v.put("order_id", pno);
                v.put("client_id", pk.fields.get("client_id"));
                v.put("pickup_category", pk.fields.get("pickup_category"));
                v.put("express_category", 1);
                v.put("length", 0);
                v.put("width", 0);
                v.put("height", 0);
                return v;
            }
        }
        return null;
    }

    /**
     * The freight of a parcel of the pickup (null: of none) by the login's price rule the app's forms choose for it: the
     * customer's own (the standard one if it has none) when it uses its own price, else the store's; in the province
     * when the parcel's sender and receiver share one. Collecting and weighing again price with it alike.
     */
    static int ruleFreight(Pickup pk, Map<String, Object> parcel, int weight, int lwh) {
        Map<String, Object> profile = pk == null || pk.profile == null ? Map.of() : pk.profile;
        boolean selfPrice = Boolean.TRUE.equals(profile.get("use_self_price"));
        String rule = selfPrice && profile.get("price_rule") instanceof String && !((String) profile.get("price_rule")).isEmpty()
                ? (String) profile.get("price_rule") : CourierServer.priceRules().get(selfPrice ? "standard_price_rule" : "store_price_rule");
        return ParcelToolEndpoints.ruleAmount(rule, weight, lwh,
                java.util.Objects.equals(parcel.get("src_province_code"), parcel.get("dst_province_code")));
    }

    /**
     * Collects a key-account order of the pickup (ticket/{pno}/{ticketPickupId}); a typed weight replaces the booked one.
     * It is priced as the app's forms price it, by the login's rules: the store's, unless the customer uses its own price.
     */
    private Object kaPickup(Pickup pk, String pno, JsonObject b) {
        if (pk == null) {
            return CourierServer.envelope(0, "Pickup not found", null);
        }
        if (pk.state() == FINISHED || pk.state() == CANCELLED) {
            return CourierServer.envelope(0, "This pickup is already closed", null);
        }
        for (Map<String, Object> c : pk.collected) {
            if (pno.equals(c.get("pno"))) {
                return CourierServer.envelope(0, pno + " is already collected", null);
            }
        }
        Map<String, Object> order = null;
        for (Map<String, Object> o : pk.orders) {
            if (pno.equals(o.get("pno"))) {
                order = o;
            }
        }
        if (order == null) {
            return CourierServer.envelope(0, pno + " is not an order of this customer", null);
        }
        int weight = num(b, "weight") > 0 ? num(b, "weight") : ((Number) order.get("weight")).intValue();
        Map<String, Object> parcel = new LinkedHashMap<>(order);
        parcel.put("recent_pno", pno);
        parcel.put("pno_display", pno);
        parcel.put("recent_pno_display", pno);
        parcel.put("dst_code", order.get("dst_postal_code"));
        parcel.put("client_id", pk.fields.get("client_id"));
        // its customer's settlement, and the weight the courier collected it at (a cash parcel's re-weigh may not go below)
        parcel.put("settlement_category", pk.fields.get("settlement_category"));
        parcel.put("courier_weight", weight);
        parcel.put("weight", weight);
        parcel.put("exhibition_weight", weight);
        // the sides typed, as the store's and as the parcel's own (which its receipt reads)
        for (String side : new String[] {"length", "width", "height"}) {
            parcel.put("store_" + side, num(b, side));
            parcel.put(side, num(b, side));
        }
        int amount = ruleFreight(pk, parcel, weight, num(b, "length") + num(b, "width") + num(b, "height"));
        parcel.put("parcel_amount", amount);
        parcel.put("total_amount", amount);
        parcel.put("store_total_amount", amount);
        parcel.put("printed", false);
        pk.orders.remove(order);
        parcels.put(pno, parcel);
        pk.collected.add(parcel);
        pk.fields.put("state", 1);
        return collectedReply(pk, parcel);
    }

    /** The reply to a collected parcel: the pickup's new totals and the parcel. */
    private Map<String, Object> collectedReply(Pickup pk, Map<String, Object> parcel) {
        Map<String, Object> detail = detail(pk);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("parcel_number", pk.collected.size());
        d.put("total_weight", detail.get("total_weight"));
        d.put("total_amount", detail.get("total_amount"));
        d.put("deductions_amount", 0);
        d.put("deducted_total_amount", detail.get("total_amount"));
        d.put("parcel_info", parcel);
        d.put("coupon_use_amount", 0);
        d.put("receivable_amount", detail.get("total_amount"));
        d.put("upcountry", false);
        d.put("upcountry_amount", 0);
        d.put("vat_cod_poundage_amount", 0);
        d.put("ticket_pickup_id", pk.id);
        d.put("pkg_code", parcel.get("pno"));
        d.put("parcel_total_amount", parcel.get("total_amount"));
        d.put("created_at", (double) (System.currentTimeMillis() / 1000));
        d.put("cod_poundage_amount", 0);
        d.put("same_province", false);
        return CourierServer.envelope(1, "success", d);
    }

    public static Map<String, Object> order(String pno, String src, String srcPhone, String dst, String dstPhone, int weight) {
        Map<String, Object> o = new LinkedHashMap<>();
        o.put("pno", pno);
        o.put("out_trade_no", "OT" + pno.substring(pno.length() - 4));
        o.put("src_name", src);
        o.put("src_phone", srcPhone);
        o.put("src_country_code", "TH");
        o.put("src_country_name", "Thailand");
        o.put("src_province_code", "TH01");
        o.put("src_province_name", "Bangkok");
        o.put("src_city_code", "TH0101");
        o.put("src_city_name", "Bang Rak");
        o.put("src_district_code", "TH010101");
        o.put("src_district_name", "Silom");
        o.put("src_detail_address", "1 Silom Road");
        o.put("src_postal_code", "10500");
        o.put("dst_name", dst);
        o.put("dst_phone", dstPhone);
        o.put("dst_home_phone", "");
        o.put("dst_country_code", "TH");
        o.put("dst_country_name", "Thailand");
        o.put("dst_province_code", "TH05");
        o.put("dst_province_name", "Chiang Mai");
        o.put("dst_city_code", "TH0501");
        o.put("dst_city_name", "Mueang");
        o.put("dst_district_code", "TH050101");
        o.put("dst_district_name", "Si Phum");
        o.put("dst_detail_address", "5 Moon Muang Road");
        o.put("dst_postal_code", "50200");
        o.put("weight", weight);
        o.put("exhibition_weight", weight);
        o.put("article_category", 0);
        o.put("article_category_text", "Documents");
        o.put("insured", false);
        o.put("insure_declare_value", 0);
        o.put("insure_amount", 0);
        o.put("cod_enabled", false);
        o.put("cod_amount", 0);
        o.put("freight_insure_enabled", false);
        o.put("freight_insure_amount", 0);
        return o;
    }

    /** The detail of a speed_d (7-Eleven) or JD pickup: its customer, orders still to collect and parcels collected. */
    private Map<String, Object> orderDetail(Pickup pk) {
        Map<String, Object> d = detail(pk);
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("client_id", pk.fields.get("client_id"));
        profile.put("name", pk.fields.get("client_name"));
        profile.put("major_mobile", pk.fields.get("src_phone"));
        profile.put("weighing_category", 0);
        profile.put("settlement_category", 1);
        profile.put("customer_type_category", 2);
        d.put("profile_info", profile);
        d.put("not_collected_parcels", new ArrayList<>(pk.orders));
        d.put("not_collected_parcel_number", pk.orders.size());
        d.put("ticket_detail_note", "");
        d.put("ticket_charging_note", "");
        d.put("vat_cod_poundage_amount", 0);
        return d;
    }

    /**
     * Speed SLA of a parcel picked up at the store for a receiver's postal code: the stores are in Bangkok (postal
     * area 10), so a receiver there gets it the next day, anyone else a day later; orders after 17:00 count from
     * the next day.
     */
    private Object sla(JsonObject b) {
        String postal = str(b, "dst_postal_code");
        if (str(b, "pickup_store_id").isEmpty() || !postal.matches("[0-9]{5}")) {
            return CourierServer.envelope(0, "A store and the receiver's postal code are required", null);
        }
        java.time.LocalDateTime now = java.time.LocalDateTime.now();
        int days = (postal.startsWith("10") ? 1 : 2) + (now.getHour() >= 17 ? 1 : 0);
        java.time.LocalDateTime at = now.toLocalDate().plusDays(days).atTime(18, 0);
        Map<String, Object> sla = new LinkedHashMap<>();
        sla.put("speed_sla", days);
        sla.put("speed_sla_text", days + " day(s)");
        sla.put("theoretical_sla", days);
        sla.put("theoretical_sla_text", days + " day(s)");
        sla.put("theoretical_finished_at", (double) at.atZone(java.time.ZoneId.systemDefault()).toEpochSecond());
        sla.put("theoretical_finished_at_text", at.toLocalDate() + " 18:00");
        sla.put("speed_cut_time", 17 * 3600);
        sla.put("speed_cut_time_text", "17:00");
        return CourierServer.envelope(1, "success", sla);
    }

    /**
     * Address recommendation for a typed address: the addresses this server keeps (the customers' saved ones)
     * whose detail reads the same (case and spacing aside) are offered with their own area; one that matches the
     * typed area too confirms it. Each answer gets its own request id.
     */
    private Object recommend(JsonObject b) {
        String detail = str(b, "detail_address").trim().replaceAll("\\s+", " ");
        if (detail.isEmpty() || str(b, "province_code").isEmpty() || str(b, "city_code").isEmpty()) {
            return CourierServer.envelope(0, "The area and the detail of the address are required", null);
        }
        List<Map<String, Object>> found = new ArrayList<>();
        for (List<Map<String, Object>> saved : addresses.values()) {
            for (Map<String, Object> a : saved) {
                String d = String.valueOf(a.get("detail_address")).trim().replaceAll("\\s+", " ");
                if (d.equalsIgnoreCase(detail) && found.stream().noneMatch(f -> f.get("district_code").equals(a.get("district_code")))) {
                    Map<String, Object> r = new LinkedHashMap<>(a);
                    r.put("addr_core_id", "AC" + Math.abs((d.toLowerCase() + a.get("district_code")).hashCode()));
                    found.add(r);
                }
            }
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("address_simple_info_list", found);
        data.put("input_unique", detail);
        data.put("use_tag", !found.isEmpty());
        data.put("request_id", "RA" + (++recommendRequests));
        return CourierServer.envelope(1, "success", data);
    }

    private int recommendRequests;

    private static String str(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsString() : "";
    }

    private static int num(JsonObject o, String key) {
        return o.has(key) && !o.get(key).isJsonNull() ? o.get(key).getAsInt() : 0;
    }

    private Object confirm(Pickup pk, JsonObject b) {
        if (pk.state() == FINISHED || pk.state() == CANCELLED) {
            return CourierServer.envelope(0, "This pickup is already closed", null);
        }
        if (str(b, "dst_name").isEmpty() || str(b, "dst_phone").isEmpty()) {
            return CourierServer.envelope(0, "Receiver name and phone are required", null);
        }
        if (str(b, "dst_postal_code").isEmpty() || str(b, "dst_detail_address").isEmpty()) {
            return CourierServer.envelope(0, "Receiver address is incomplete", null);
        }
        if (num(b, "weight") <= 0) {
            return CourierServer.envelope(0, "Weight must be greater than 0", null);
        }
        // a parcel filled in from a booked order collects that order
        String orderId = str(b, "user_order_id");
        Map<String, Object> booked = bookedOrder(pk, orderId);
        if (!orderId.isEmpty() && booked == null) {
            return CourierServer.envelope(0, "Order " + orderId + " is not an order of this pickup", null);
        }
        if (booked != null) {
            pk.userOrders.remove(booked);
        }
        String pno = String.format("TH%010dA", nextPno++);
        Map<String, Object> parcel = new LinkedHashMap<>();
        for (String key : b.keySet()) {
            JsonElement v = b.get(key);
            parcel.put(key, v.isJsonPrimitive() ? (v.getAsJsonPrimitive().isNumber()
                    ? (v.getAsString().matches("-?\\d+") ? (Object) v.getAsLong() : (Object) v.getAsDouble())
                    : v.getAsJsonPrimitive().isBoolean() ? (Object) v.getAsBoolean() : v.getAsString()) : null);
        }
        parcel.put("pno", pno);
        parcel.put("recent_pno", pno);
        parcel.put("pno_display", pno);
        parcel.put("recent_pno_display", pno);
        parcel.put("dst_code", str(b, "dst_postal_code"));
        parcel.put("weight", num(b, "weight"));
        parcel.put("total_amount", num(b, "total_amount"));
        parcel.put("store_total_amount", num(b, "total_amount"));
        // the freight alone: the total the app priced less the insurance and material it added
        parcel.put("parcel_amount_before", num(b, "total_amount") - num(b, "insure_amount") - num(b, "material_amount"));
        // what the pickup's parcel list and receipt show: the weight and size typed, and that freight
        parcel.put("exhibition_weight", num(b, "weight"));
        parcel.put("store_length", num(b, "length"));
        parcel.put("store_width", num(b, "width"));
        parcel.put("store_height", num(b, "height"));
        parcel.put("store_parcel_amount", parcel.get("parcel_amount_before"));
        parcels.put(pno, parcel);
        pk.collected.add(parcel);
        pk.fields.put("state", 1);
        addAddress(str(b, "dst_phone"), address(str(b, "dst_name"), str(b, "dst_phone"), str(b, "dst_province_code"), "",
                str(b, "dst_city_code"), "", str(b, "dst_district_code"), "", str(b, "dst_detail_address"),
                str(b, "dst_postal_code")));
        return collectedReply(pk, parcel);
    }

    /**
     * The first parcel of a pickup without a task (NoTaskFillFragment): a standard pickup of the customer is opened for
     * the courier and the parcel collected on it. A customer off the white list needs its approve record (102412).
     */
    @SuppressWarnings("unchecked")
    private Object walkInParcel(CourierServer.Staff staff, JsonObject b) {
        String clientId = str(b, "client_id");
        Map<String, Object> c = customers.get(clientId);
        if (c == null) {
            return CourierServer.envelope(0, "Customer not found", null);
        }
        String record = str(b, "pickup_approve_record_id");
        Object kept = approveRecords.containsKey(clientId) ? approveRecords.get(clientId).get("id") : "AR" + clientId;
        if (!whiteList.contains(clientId) && !record.equals(kept)) {
            return CourierServer.envelope(102412, "The customer's identity has not been checked", null);
        }
        Pickup pk = addPickup(nextTaskId++, staff.id, 1, (String) c.get("name"), str(b, "src_phone"));
        pk.storeId = staff.storeId;
        pk.fields.put("client_id", clientId);
        pk.fields.put("estimate_parcel_number", 0);
        pk.fields.put("pickup_approve_record_id", record.isEmpty() ? null : record);
        pk.profile = c;
        Map<String, Object> reply = (Map<String, Object>) confirm(pk, b);
        if (!Integer.valueOf(1).equals(reply.get("code"))) {
            pickups.remove(pk.id);
        }
        return reply;
    }

    /** The order of this id the customer booked on the pickup and that is still to collect, or null. */
    private static Map<String, Object> bookedOrder(Pickup pk, String id) {
        for (Map<String, Object> o : pk.userOrders) {
            if (o.get("user_order_id").equals(id)) {
                return o;
            }
        }
        return null;
    }

    /** ticket/cancel/{orderId}: the customer's booked order is cancelled; the pickup expects one parcel less. */
    private Object cancelOrder(CourierServer.Staff staff, String orderId) {
        for (Pickup pk : pickups.values()) {
            Map<String, Object> o = bookedOrder(pk, orderId);
            if (o != null && pk.staffId == staff.id) {
                if (pk.state() != TODO) {
                    return CourierServer.envelope(0, "This pickup is already closed", null);
                }
                pk.userOrders.remove(o);
                int estimate = ((Number) pk.fields.get("estimate_parcel_number")).intValue();
                pk.fields.put("estimate_parcel_number", Math.max(estimate - 1, 0));
                return CourierServer.envelope(1, "success", null);
            }
        }
        return CourierServer.envelope(0, "Order " + orderId + " not found", null);
    }

    private Object cancel(Pickup pk, JsonObject b) {
        if (num(b, "marker_category") <= 0) {
            return CourierServer.envelope(0, "Choose a cancel reason", null);
        }
        if (pk.state() == FINISHED || pk.state() == CANCELLED) {
            return CourierServer.envelope(0, "This pickup is already closed", null);
        }
        pk.fields.put("state", CANCELLED);
        pk.fields.put("marker_category", num(b, "marker_category"));
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("lazada_shopee_cancel_ticket_msg", null);
        return CourierServer.envelope(1, "success", d);
    }

    private Object mark(Pickup pk, JsonObject b) {
        if (num(b, "marker_category") <= 0) {
            return CourierServer.envelope(0, "Choose a mark", null);
        }
        pk.fields.put("marker_category", num(b, "marker_category"));
        pk.fields.put("abnormal", true);
        if (b.has("desired_pickup_at") && !b.get("desired_pickup_at").isJsonNull()) {
            pk.fields.put("desired_pickup_at", b.get("desired_pickup_at").getAsDouble());
        }
        return CourierServer.envelope(1, "success", null);
    }

    private Object changeTime(Pickup pk, JsonObject b) {
        long at = b.has("desired_pickup_at") ? b.get("desired_pickup_at").getAsLong() : 0;
        if (at <= System.currentTimeMillis() / 1000) {
            return CourierServer.envelope(0, "The new pickup time must be in the future", null);
        }
        pk.fields.put("desired_pickup_at", (double) at);
        return CourierServer.envelope(1, "success", null);
    }

    private Object transfer(CourierServer server, Pickup pk, JsonObject b) {
        int category = num(b, "transfer_category");
        if (category == 1) {
            long to = num(b, "dst_staff_id");
            CourierServer.Staff dst = server.staff.get(to);
            if (dst == null || dst.positionCategory != 1) {
                return CourierServer.envelope(0, "Choose a colleague", null);
            }
            pk.staffId = to;
        } else {
            String store = str(b, "store_id");
            if (store.isEmpty()) {
                return CourierServer.envelope(0, "Choose a store", null);
            }
            pk.storeId = store;
            pk.staffId = 0;
        }
        return CourierServer.envelope(1, "success", null);
    }

    private Object changeWeight(String pno, JsonObject b) {
        Map<String, Object> parcel = parcels.get(pno);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " not found", null);
        }
        int weight = num(b, "weight");
        if (weight <= 0) {
            return CourierServer.envelope(0, "Weight must be greater than 0", null);
        }
        int before = ((Number) parcel.get("total_amount")).intValue();
        Pickup owner = null;
        for (Pickup pk : pickups.values()) {
            if (pk.collected.contains(parcel)) {
                owner = pk;
            }
        }
        // the freight of the new weight and size by the rule its collection was priced with
        int amount = ruleFreight(owner, parcel, weight, num(b, "length") + num(b, "width") + num(b, "height"));
        parcel.put("weight", weight);
        parcel.put("length", num(b, "length"));
        parcel.put("width", num(b, "width"));
        parcel.put("height", num(b, "height"));
        parcel.put("total_amount", amount);
        // what the pickup list shows of a parcel: the weight and size as weighed, and its freight
        parcel.put("exhibition_weight", weight);
        parcel.put("store_length", num(b, "length"));
        parcel.put("store_width", num(b, "width"));
        parcel.put("store_height", num(b, "height"));
        parcel.put("store_total_amount", amount);
        Map<String, Object> d = new LinkedHashMap<>();
        Map<String, Object> detail = owner == null ? new LinkedHashMap<>() : detail(owner);
        d.put("store_parcel_amount", amount);
        d.put("store_total_amount", amount);
        d.put("pickup_parcel_number", owner == null ? 1 : owner.collected.size());
        d.put("parcel_amount_before", before);
        d.put("pickup_total_weight", detail.getOrDefault("total_weight", weight));
        d.put("pickup_total_amount", detail.getOrDefault("total_amount", amount));
        d.put("deducted_total_amount", detail.getOrDefault("total_amount", amount));
        d.put("deductions_amount", 0);
        d.put("exhibition_weight", weight);
        d.put("coupon_use_amount", 0);
        d.put("receivable_amount", detail.getOrDefault("total_amount", amount));
        d.put("parcel_coupon_amount", 0);
        List<Map<String, Object>> list = new ArrayList<>();
        if (owner == null) {
            list.add(parcel);
        } else {
            list.addAll(owner.collected);
        }
        d.put("parcel_info_list", list);
        d.put("replacement_enabled", false);
        d.put("replacement_enabled_display", "");
        return CourierServer.envelope(1, "success", d);
    }

    // ---- the store staff signs before a speed_d (7-Eleven) pickup (CustomerStaffSignFragment) ----

    private static final Pattern STAFF_SIGNATURE = Pattern.compile("speed_d/(\\d+)/staff_signature");
    /** The staff signature of each signed speed_d pickup as the app sent it (speed_staff_id, image_key, signature_image_key). */
    public final Map<Integer, JsonObject> staffSignatures = new LinkedHashMap<>();

    /** The signature's upload addresses (handwriting, photo) and its submit; null for other paths. */
    private Object staffSignature(CourierServer server, String method, String path, Map<String, String> query,
            JsonObject json, Map<String, String> headers) {
        String p = path.startsWith(CourierServer.COMMON) ? path.substring(CourierServer.COMMON.length()) : "";
        Matcher m = STAFF_SIGNATURE.matcher(p);
        boolean upload = method.equals("GET")
                && (p.equals("speed_d/staff_signature/upload_photos") || p.equals("speed_d/signature_photo/upload"));
        if (!upload && !(method.equals("POST") && m.matches())) {
            return null;
        }
        CourierServer.Staff staff = server.staffOf(headers);
        if (staff == null) {
            return CourierServer.envelope(100106, "Session expired, please log in again", null);
        }
        if (upload) {
            return ParcelToolEndpoints.of(server).uploadAddress(server, "speed_d_signature", query.get("fileName"));
        }
        Pickup pk = pickups.get(Integer.parseInt(m.group(1)));
        if (pk == null || ((Number) pk.fields.get("pickup_category")).intValue() != 4) {
            return CourierServer.envelope(0, "Pickup not found", null);
        }
        if (pk.staffId != staff.id) {
            return CourierServer.envelope(0, "This pickup is not yours", null);
        }
        if (str(json, "speed_staff_id").trim().isEmpty()) {
            return CourierServer.envelope(0, "Enter the store staff's ID", null);
        }
        Map<String, byte[]> uploads = ParcelToolEndpoints.of(server).uploads;
        String sign = str(json, "image_key"), photo = str(json, "signature_image_key");
        if ((sign.isEmpty() && photo.isEmpty()) || (!sign.isEmpty() && !uploads.containsKey(sign))
                || (!photo.isEmpty() && !uploads.containsKey(photo))) {
            return CourierServer.envelope(0, "The store staff's signature was not uploaded", null);
        }
        staffSignatures.put(pk.id, json);
        pk.fields.put("signature_enabled", true);
        return CourierServer.envelope(1, "success", null);
    }

    // ---- pickups: receipts, label codes, speed_d / JD / flash_home parcels, the customer's approve record, Shopee ----

    private static final Pattern PRINT_RECEIPT = Pattern.compile("ticket/print_receipt/(\\d+)");
    private static final Pattern T3_VERIFY = Pattern.compile("t3/verify/([^/]+)");
    private static final Pattern T3_FIND = Pattern.compile("t3/find/([^/]+)");
    private static final Pattern VIP_PARCEL = Pattern.compile("(speed_d|jd)/([^/]+)/(order_info|printReceipt|finish)");
    private static final Pattern FLASH_HOME = Pattern.compile("flash_home/pickup/(\\d+)/(info|finish|printReceipt|parcel/([^/]+)/delete)");
    /** The approve record of each customer sent through ticket/pickups/approve_record/add (AuthenticationData), by client id. */
    public final Map<String, Map<String, Object>> approveRecords = new LinkedHashMap<>();
    /** The Shopee drop-off customer a courier collects Shopee parcels for (shopee/customer_info). */
    public final Map<String, Object> shopeeCustomer = customer("CLSP01", "Shopee Drop-off", "020001111", 2, true);

    {
        shopeeCustomer.put("special_customer_type", 2);
    }

    /** The endpoints of pickup types 2-6, label codes, approve records and Shopee; null for other paths. */
    private Object otherTypes(CourierServer server, String method, String path, Map<String, String> query,
            JsonObject json, Map<String, String> headers) {
        if (!path.startsWith(CourierServer.COMMON)) {
            return null;
        }
        String p = path.substring(CourierServer.COMMON.length());
        String call = method + " " + p;
        Matcher receipt = PRINT_RECEIPT.matcher(p), verify = T3_VERIFY.matcher(p), find = T3_FIND.matcher(p);
        Matcher vip = VIP_PARCEL.matcher(p), home = FLASH_HOME.matcher(p);
        boolean get = method.equals("GET"), post = method.equals("POST");
        if (get && p.matches("parcels/[^/]+")) {
            // a parcel a customer booked on a pickup (or collected on one); other parcels are the parcel tools' part
            String pno = p.substring("parcels/".length());
            for (Pickup pk : pickups.values()) {
                for (Map<String, Object> o : pk.orders) {
                    if (pno.equals(o.get("pno"))) {
                        return server.staffOf(headers) == null
                                ? CourierServer.envelope(100106, "Session expired, please log in again", null)
                                : CourierServer.envelope(1, "success", o);
                    }
                }
            }
            return null;
        }
        boolean known = (get && (receipt.matches() || verify.matches() || find.matches()))
                || call.equals("POST speed_d/create_parcel") || call.equals("POST jd/create_parcel")
                || call.equals("GET speed_d/create_parcel/upload_photos") || call.equals("POST flash_home/pickup/create_parcel")
                || call.equals("GET ticket/pickups/approve_record/upload_photos")
                || call.equals("POST ticket/pickups/approve_record/add") || call.equals("GET shopee/customer_info")
                || (vip.matches() && (get || post)) || home.matches();
        if (!known) {
            return null;
        }
        CourierServer.Staff staff = server.staffOf(headers);
        if (staff == null) {
            return CourierServer.envelope(100106, "Session expired, please log in again", null);
        }
        if (call.equals("GET speed_d/create_parcel/upload_photos") || call.equals("GET ticket/pickups/approve_record/upload_photos")) {
            return ParcelToolEndpoints.of(server).uploadAddress(server, p.startsWith("speed_d") ? "speed_d" : "approve_record",
                    query.get("fileName"));
        }
        if (call.equals("GET shopee/customer_info")) {
            return CourierServer.envelope(1, "success", shopeeCustomer);
        }
        if (call.equals("POST ticket/pickups/approve_record/add")) {
            return addApproveRecord(server, json);
        }
        if (receipt.matches()) {
            Pickup pk = pickups.get(Integer.parseInt(receipt.group(1)));
            if (pk == null || pk.staffId != staff.id) {
                return CourierServer.envelope(0, "Pickup not found", null);
            }
            if (pk.collected.isEmpty()) {
                return CourierServer.envelope(0, "No parcel has been collected", null);
            }
            return CourierServer.envelope(1, "success", taxReceipt(pk));
        }
        if (verify.matches()) {
            return verifyLabel(verify.group(1), query);
        }
        if (find.matches()) {
            Map<String, Object> c = collected(find.group(1));
            if (c == null) {
                return CourierServer.envelope(0, "Parcel " + find.group(1) + " not found", null);
            }
            // the label order with the photos attached to it (t3/kit_upload_image)
            Map<String, Object> d = new LinkedHashMap<>();
            for (CourierServer.Endpoints part : server.parts) {
                if (part instanceof BackgroundEndpoints) {
                    d.put("image_list", ((BackgroundEndpoints) part).photosOf(server, find.group(1)));
                }
            }
            d.put("parcel_basic_info_dto", c);
            return CourierServer.envelope(1, "success", d);
        }
        if (call.equals("POST speed_d/create_parcel") || call.equals("POST jd/create_parcel")) {
            int category = p.startsWith("jd") ? 5 : 4;
            Pickup pk = pickups.get(num(json, "ticket_pickup_id"));
            if (pk == null || pk.staffId != staff.id || category(pk) != category) {
                return CourierServer.envelope(0, "Pickup not found", null);
            }
            if (num(json, "weight") <= 0) {
                return CourierServer.envelope(0, "Weight must be greater than 0", null);
            }
            Map<String, byte[]> uploads = ParcelToolEndpoints.of(server).uploads;
            List<String> keys = new ArrayList<>();
            for (JsonElement e : json.has("image_keys") ? json.getAsJsonArray("image_keys") : new JsonArray()) {
                if (!uploads.containsKey(e.getAsString())) {
                    return CourierServer.envelope(0, "Photo " + e.getAsString() + " was not uploaded", null);
                }
                keys.add(e.getAsString());
            }
            Object reply = kaPickup(pk, str(json, "pno"), json);
            Map<String, Object> parcel = parcels.get(str(json, "pno"));
            if (parcel != null && pk.collected.contains(parcel)) {
                parcel.put("article_category", num(json, "article_category"));
                parcel.put("image_keys", keys);
            }
            return reply;
        }
        if (call.equals("POST flash_home/pickup/create_parcel")) {
            Pickup pk = pickups.get(num(json, "ticket_pickup_id"));
            if (pk == null || pk.staffId != staff.id || category(pk) != 6) {
                return CourierServer.envelope(0, "Pickup not found", null);
            }
            return kaPickup(pk, str(json, "pno"), json);
        }
        if (vip.matches()) {
            int category = vip.group(1).equals("jd") ? 5 : 4;
            if (vip.group(3).equals("order_info")) {
                for (Pickup pk : pickups.values()) {
                    for (Map<String, Object> o : pk.orders) {
                        if (category(pk) == category && pk.staffId == staff.id && vip.group(2).equals(o.get("pno"))) {
                            return CourierServer.envelope(1, "success", o);
                        }
                    }
                }
                return CourierServer.envelope(0, "No order " + vip.group(2) + " to collect", null);
            }
            Pickup pk = vip.group(2).matches("\\d+") ? pickups.get(Integer.parseInt(vip.group(2))) : null;
            if (pk == null || pk.staffId != staff.id || category(pk) != category) {
                return CourierServer.envelope(0, "Pickup not found", null);
            }
            return vip.group(3).equals("finish") ? finish(pk) : CourierServer.envelope(1, "success", vipReceipt(pk, staff, category));
        }
        Pickup pk = pickups.get(Integer.parseInt(home.group(1)));
        if (pk == null || pk.staffId != staff.id || category(pk) != 6) {
            return CourierServer.envelope(0, "Pickup not found", null);
        }
        switch (home.group(2)) {
            case "info":
                return CourierServer.envelope(1, "success", flashHomeDetail(pk));
            case "finish":
                return finish(pk);
            case "printReceipt": {
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("franchisee_id", pk.fields.get("client_id"));
                d.put("franchisee_name", pk.fields.get("client_name"));
                d.put("franchisee_store_id", pk.storeId);
                d.put("franchisee_store_name", pk.fields.get("src_name"));
                d.put("parcel_number", String.valueOf(pk.collected.size()));
                d.put("total_weight", detail(pk).get("total_weight"));
                d.put("staff_info_id", String.valueOf(staff.id));
                d.put("staff_info_name", staff.name);
                d.put("store_id", staff.storeId);
                d.put("store_name", staff.storeId);
                d.put("staff_info_mobile", "08" + staff.id);
                d.put("parcel_info_list", pk.collected);
                return pk.collected.isEmpty() ? CourierServer.envelope(0, "No parcel has been collected", null)
                        : CourierServer.envelope(1, "success", d);
            }
            default: {
                if (!method.equals("DELETE")) {
                    return null;
                }
                Map<String, Object> parcel = parcels.get(home.group(3));
                if (parcel == null || !pk.collected.contains(parcel)) {
                    return CourierServer.envelope(0, home.group(3) + " is not collected on this pickup", null);
                }
                if (pk.state() != TODO) {
                    return CourierServer.envelope(0, "This pickup is already closed", null);
                }
                // the parcel goes back to the orders still to collect
                pk.collected.remove(parcel);
                parcels.remove(home.group(3));
                pk.orders.add(order(home.group(3), (String) parcel.get("src_name"), (String) parcel.get("src_phone"),
                        (String) parcel.get("dst_name"), (String) parcel.get("dst_phone"), ((Number) parcel.get("weight")).intValue()));
                return CourierServer.envelope(1, "success", null);
            }
        }
    }

    private static int category(Pickup pk) {
        return ((Number) pk.fields.get("pickup_category")).intValue();
    }

    /** Finishes a pickup that collected parcels (the standard, speed_d, JD and flash_home finish). */
    private Object finish(Pickup pk) {
        if (pk.state() != TODO) {
            return CourierServer.envelope(0, "This pickup is already closed", null);
        }
        if (pk.collected.isEmpty()) {
            return CourierServer.envelope(0, "No parcel has been collected", null);
        }
        pk.fields.put("state", FINISHED);
        pk.fields.put("finished_at", (double) (System.currentTimeMillis() / 1000));
        return CourierServer.envelope(1, "success", null);
    }

    /** A flash_home pickup as Type6PickDetail: its totals and the parcels collected. */
    private Map<String, Object> flashHomeDetail(Pickup pk) {
        Map<String, Object> detail = detail(pk);
        Map<String, Object> d = new LinkedHashMap<>();
        for (String key : new String[] {"id", "parcel_number", "total_weight", "total_amount", "deductions_amount",
                "deducted_total_amount", "coupon_use_amount", "receivable_amount", "state"}) {
            d.put(key, detail.get(key));
        }
        d.put("parcel_info_list", new ArrayList<>(pk.collected));
        d.put("pickup_source_category", 1);
        d.put("vat_cod_pundage_amount", 0);
        return d;
    }

    /** The receipt of a speed_d (speeds) or JD (jds) pickup: the customer, the courier and each parcel collected. */
    private Map<String, Object> vipReceipt(Pickup pk, CourierServer.Staff staff, int category) {
        Map<String, Object> detail = detail(pk);
        Map<String, Object> customer = new LinkedHashMap<>();
        customer.put("id", pk.fields.get("client_id"));
        customer.put("name", pk.fields.get("client_name"));
        customer.put("settlement_category", pk.fields.get("settlement_category"));
        customer.put("settlement_category_text", pk.fields.get("settlement_category_text"));
        List<Map<String, Object>> list = new ArrayList<>();
        for (Map<String, Object> c : pk.collected) {
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("pno", c.get("pno"));
            item.put("dst_name", c.get("dst_name"));
            item.put("weight", c.get("weight"));
            item.put("length", c.get("store_length"));
            item.put("width", c.get("store_width"));
            item.put("height", c.get("store_height"));
            item.put("price_policy", 1);
            item.put("total_amount", c.get("total_amount"));
            item.put("cod_amount", c.get("cod_amount"));
            item.put("cod_poundage_amount", 0);
            item.put("out_trade_no", c.get("out_trade_no"));
            list.add(item);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("customer_info", customer);
        d.put("staff_info_id", staff.id);
        d.put("staff_info_name", staff.name);
        d.put("total_num", pk.collected.size());
        d.put("total_weight", detail.get("total_weight"));
        d.put("total_amount", detail.get("total_amount"));
        d.put("deducted_total_amount", detail.get("deducted_total_amount"));
        d.put("deductions_amount", 0);
        d.put("vat_cod_poundage_amount", 0);
        d.put(category == 5 ? "jds" : "speeds", list);
        return d;
    }

    /** The tax receipt of a pickup (PrintTaxData): its amounts summed over the parcels, VAT (7 %) included in each. */
    private Map<String, Object> taxReceipt(Pickup pk) {
        int insure = 0, freightInsure = 0, material = 0, cod = 0, total = 0;
        for (Map<String, Object> c : pk.collected) {
            insure += c.get("insure_amount") instanceof Number ? ((Number) c.get("insure_amount")).intValue() : 0;
            freightInsure += c.get("freight_insure_amount") instanceof Number ? ((Number) c.get("freight_insure_amount")).intValue() : 0;
            material += c.get("material_amount") instanceof Number ? ((Number) c.get("material_amount")).intValue() : 0;
            cod += c.get("cod_poundage_amount") instanceof Number ? ((Number) c.get("cod_poundage_amount")).intValue() : 0;
            total += ((Number) c.get("total_amount")).intValue();
        }
        int receipt = total - insure - freightInsure - material - cod;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("cod_poundage_amount", cod);
        d.put("freight_insure_amount", freightInsure);
        d.put("insure_amount", insure);
        d.put("material_amount", material);
        d.put("receipt_amount", receipt);
        d.put("receipt_no", String.format("RC%08d", pk.id));
        d.put("ticket_pickup_id", pk.id);
        d.put("vat_pre_total_amount", total);
        d.put("vat_after_total_amount", total);
        d.put("vat_cod_poundage_amount", vat(cod));
        d.put("vat_total_amount", vat(total));
        d.put("vat_receipt_amount", vat(receipt));
        d.put("vat_material_amount", vat(material));
        d.put("vat_freight_insure_amount", vat(freightInsure));
        d.put("vat_insure_amount", vat(insure));
        d.put("vat_insure_pre_total_amount", insure + freightInsure);
        d.put("vat_insure_after_total_amount", insure + freightInsure);
        d.put("vat_insure_total_amount", vat(insure + freightInsure));
        d.put("vat_mater_and_cod_pre_total_amount", material + cod);
        d.put("vat_mater_and_cod_after_total_amount", material + cod);
        d.put("vat_mater_and_cod_total_amount", vat(material + cod));
        d.put("receivable_amount", total);
        d.put("total_amount", total);
        d.put("qr_url", "https://receipt.invalid/" + pk.id);
        d.put("customer_no", pk.fields.get("client_id"));
        d.put("customer_name", pk.fields.get("client_name"));
        d.put("customer_addr", pk.fields.get("src_detail_address") + " " + pk.fields.get("src_postal_code"));
        d.put("tax_id", "");
        d.put("tel", pk.fields.get("src_phone"));
        d.put("email", "");
        d.put("drop_off_ka_flag", category(pk) == 2);
        return d;
    }

    /** The VAT (7 %) held in an amount that includes it. */
    private static int vat(int amount) {
        return Math.round(amount * 7f / 107f);
    }

    /**
     * t3/verify/{code}: a label code of a quick pickup. An unfinished order of the pickup (Lazada / Shopee) comes back
     * with its receiver; a new code comes back with the customer as sender; a code already used is refused.
     */
    private Object verifyLabel(String code, Map<String, String> query) {
        if (!code.matches("[A-Z]{2}[0-9A-Z]{8,16}")) {
            return CourierServer.envelope(0, "Invalid parcel code " + code, null);
        }
        if (parcels.containsKey(code)) {
            return CourierServer.envelope(0, "Parcel code " + code + " has already been used", null);
        }
        Pickup pk = null;
        for (Pickup each : pickups.values()) {
            if (each.unfinishedPnos.contains(code) || String.valueOf(each.id).equals(query.get("ticketPickupId"))) {
                pk = each;
            }
            for (Map<String, Object> c : each.collected) {
                if (code.equals(c.get("pno"))) {
                    return CourierServer.envelope(0, "Parcel code " + code + " has already been used", null);
                }
            }
        }
        // a code the customer of a quick pickup booked: collected on the device form (displayed)
        for (Pickup each : pickups.values()) {
            Map<String, Object> booked = category(each) == 3 ? kaOrder(each, code) : null;
            if (booked != null) {
                booked.put("displayed", true);
                return CourierServer.envelope(1, "success", booked);
            }
        }
        Map<String, Object> v = new LinkedHashMap<>();
        Map<String, Object> f = pk == null ? new LinkedHashMap<>() : pk.fields;
        v.put("displayed", false);
        for (String key : new String[] {"name", "phone", "country_code", "province_code", "city_code", "district_code",
                "detail_address", "postal_code", "country_name", "province_name", "city_name", "district_name"}) {
            v.put("src_" + key, f.getOrDefault("src_" + key, ""));
            v.put("dst_" + key, "");
        }
        v.put("cod_amount", 0);
        v.put("weight", null);
        v.put("article_category", null);
        v.put("express_category", 1);
        v.put("pickup_category", 3);
        v.put("client_id", pk == null ? query.get("clientId") : pk.fields.get("client_id"));
        v.put("cod_enabled", false);
        v.put("order_id", code);
        return CourierServer.envelope(1, "success", v);
    }

    /** ticket/pickups/approve_record/add: the customer's identity photo, uploaded before, recorded for the pickup. */
    private Object addApproveRecord(CourierServer server, JsonObject json) {
        String clientId = str(json, "customer_id");
        Map<String, Object> c = customers.get(clientId);
        if (c == null) {
            return CourierServer.envelope(0, "Customer not found", null);
        }
        JsonArray images = json.has("images") ? json.getAsJsonArray("images") : new JsonArray();
        if (images.size() == 0) {
            return CourierServer.envelope(0, "A photo of the document is required", null);
        }
        List<Map<String, Object>> list = new ArrayList<>();
        List<String> keys = new ArrayList<>();
        for (JsonElement e : images) {
            if (!ParcelToolEndpoints.of(server).uploads.containsKey(e.getAsString())) {
                return CourierServer.envelope(0, "Photo " + e.getAsString() + " was not uploaded", null);
            }
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("object_key", e.getAsString());
            list.add(image);
            keys.add(e.getAsString());
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("id", "AR" + clientId + "-" + (approveRecords.size() + 1));
        r.put("name", c.get("name"));
        r.put("credentials_num", "");
        r.put("images_list", list);
        r.put("country_code", num(json, "credentials_category") == 1 ? "TH" : "");
        r.put("rewrite_enable", false);
        r.put("in_white_list", whiteList.contains(clientId));
        r.put("pickup_approve_type_category", num(json, "pickup_approve_type_category"));
        approveRecords.put(clientId, r);
        // the record as kept (its photos as objects, read later as AuthenticationData); the reply (ApproveAddBody)
        // names the photos by their keys
        Map<String, Object> reply = new LinkedHashMap<>(r);
        reply.put("images_list", keys);
        return CourierServer.envelope(1, "success", reply);
    }
}
