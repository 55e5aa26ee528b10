// Stand-in for the courier server's parcel-tool endpoints (part of the courier server stand-in, see CourierServer):
// parcel search and detail, manual entry of a parcel number with photos, address change and reprint, parcel-code
// photos, claims of unlabelled (headless) parcels, tips-off reports, packing-material sales, IPC counting batches,
// training practice tasks, and the label orders of quick (T3) pickups (create_parcel_before, create_parcel, update,
// finish). It keeps its own state (parcels, their routes, uploads, claims, reports, sales, batches)
// so that what one call stores a later call reads, and it refuses bad input with code 0 and a message, as the app
// expects. Photo uploads: the *upload_photo(s) endpoints hand out this server as the OSS endpoint with the bucket
// "parceltools"; the app's OSS uploader then PUTs the file to /parceltools/<object_key>, and the bytes are kept.
package com.velmebex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ParcelToolEndpoints implements CourierServer.Endpoints {
    public static final String BUCKET = "parceltools";

    /** Parcels by pno. */
    public final Map<String, Map<String, Object>> parcels = new LinkedHashMap<>();
    /** Routes of each parcel, newest first. */
    public final Map<String, List<Map<String, Object>>> routes = new LinkedHashMap<>();
    /** Object keys handed out for uploads, and the bytes received for each. */
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    public final List<String> handedOutKeys = new ArrayList<>();
    /** Print reports by pno (count). */
    public final Map<String, Integer> prints = new LinkedHashMap<>();
    /** Headless-parcel claims, tips-off reports, material sales, training tasks. */
    public final List<JsonObject> claims = new ArrayList<>();
    public final List<Map<String, Object>> reports = new ArrayList<>();
    public final List<Map<String, Object>> sales = new ArrayList<>();
    public final List<Map<String, Object>> trainingTasks = new ArrayList<>();
    /** IPC counting: running batches (batch_no -> staff id) and the parcels taken into each. */
    public final Map<String, Long> batches = new LinkedHashMap<>();
    public final Map<String, List<Map<String, Object>>> batchParcels = new LinkedHashMap<>();

    public ParcelToolEndpoints() {
        addParcel("TH01011ABC1A", "Somchai Jaidee", "0812345678", "Ananda Wong", "0898765432", false);
        addParcel("TH01011ABC2B", "Malee Srisuk", "0823456789", "Niran Chai", "0834567890", true);
    }

    /** The parcel-tool part of a server (tests read its state through it). */
    public static ParcelToolEndpoints of(CourierServer server) {
        for (CourierServer.Endpoints part : server.parts) {
            if (part instanceof ParcelToolEndpoints) {
                return (ParcelToolEndpoints) part;
            }
        }
        throw new IllegalStateException("no parcel-tool endpoints");
    }

    /** Adds a parcel picked up at the store, with its pickup route. */
    public Map<String, Object> addParcel(String pno, String srcName, String srcPhone, String dstName, String dstPhone,
            boolean replacementNeeded) {
        Map<String, Object> p = newParcel(pno, srcName, srcPhone, dstName, dstPhone, replacementNeeded);
        parcels.put(pno, p);
        List<Map<String, Object>> r = new ArrayList<>();
        r.add(route("Picked up", "Bang Rak"));
        routes.put(pno, r);
        return p;
    }

    /** A parcel as ParcelData reads it (every field a label or the detail screen reads), not stored. */
    static Map<String, Object> newParcel(String pno, String srcName, String srcPhone, String dstName, String dstPhone,
            boolean replacementNeeded) {
        Map<String, Object> p = new LinkedHashMap<>();
        for (String f : ("channel_category_text difficulty_marker_category difficulty_marker_category_text "
                + "signer_content remark settlement_type_text printing_num_encrypt").split(" ")) {
            p.put(f, "");
        }
        // numbers, as the parcel detail (DetailParcelData) reads them: not marked as a difficult parcel, by nobody
        p.put("difficulty_state", 0);
        p.put("difficulty_staff_info_id", null);
        p.put("client_id", "CA0001");
        p.put("dst_store_name", "Chon Buri");
        p.put("settlement_type", 1);
        p.put("state_text", "Picked up");
        p.put("created_at", System.currentTimeMillis() / 1000.0);
        p.put("pno", pno);
        p.put("recent_pno", pno);
        p.put("pno_display", pno);
        p.put("recent_pno_display", pno);
        p.put("express_category", 1);
        p.put("express_category_text", "Standard");
        p.put("article_category", 1);
        p.put("article_category_text", "Documents");
        p.put("customer_type_category", 1);
        p.put("customer_type_category_text", "Walk-in");
        p.put("src_name", srcName);
        p.put("src_phone", srcPhone);
        p.put("src_country_code", "TH");
        p.put("src_country_name", "Thailand");
        p.put("src_province_code", "TH01");
        p.put("src_province_name", "Bangkok");
        p.put("src_city_code", "TH0101");
        p.put("src_city_name", "Bang Rak");
        p.put("src_district_code", "TH010101");
        p.put("src_district_name", "Si Phraya");
        p.put("src_detail_address", "1 Silom Road");
        p.put("src_postal_code", "10500");
        p.put("dst_name", dstName);
        p.put("dst_phone", dstPhone);
        p.put("dst_country_code", "TH");
        p.put("dst_country_name", "Thailand");
        p.put("dst_province_code", "TH20");
        p.put("dst_province_name", "Chon Buri");
        p.put("dst_city_code", "TH2001");
        p.put("dst_city_name", "Mueang Chon Buri");
        p.put("dst_district_code", "TH200101");
        p.put("dst_district_name", "Bang Pla Soi");
        p.put("dst_detail_address", "9 Sukhumvit Road");
        p.put("dst_postal_code", "20000");
        p.put("material_category_text", "Box S");
        p.put("material_amount", 1500);
        p.put("parcel_amount", 4000);
        p.put("parcel_amount_before", 4000);
        p.put("store_total_amount", 5500);
        p.put("total_amount", 5500);
        p.put("weight", 1200);
        p.put("exhibition_weight", 1200);
        p.put("insure_declare_value_text", "0");
        p.put("insure_amount_text", "0.00");
        p.put("settlement_category", 1);
        p.put("settlement_category_text", "Cash");
        p.put("cod_enabled", false);
        p.put("cod_amount", 0);
        p.put("coupon_deduction_amount", 0);
        p.put("freight_insure_enabled", false);
        p.put("replacement_enabled", replacementNeeded);
        p.put("pkg_code", "PKG" + pno.substring(pno.length() - 4));
        p.put("state", 1);
        return p;
    }

    static Map<String, Object> route(String message, String store) {
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("routed_at", (double) (System.currentTimeMillis() / 1000));
        r.put("store_id", "TH01010101");
        r.put("store_name", store);
        r.put("staff_info_name", "Courier One");
        r.put("message", message);
        return r;
    }

    /** The server this part answers for: the other parts' parcels are looked up through it. */
    private CourierServer server;

    @Override
    public Object handle(CourierServer server, String method, String path, Map<String, String> query, JsonObject json,
            String body, Map<String, String> headers) {
        this.server = server;
        // The OSS SDK puts to <endpoint>/<object_key> for a named host (a custom domain), to <endpoint>/<bucket>/<key>
        // for an IP.
        if (method.equals("PUT") && (path.startsWith("/" + BUCKET + "/") || handedOutKeys.contains(path.substring(1)))) {
            String key = handedOutKeys.contains(path.substring(1)) ? path.substring(1) : path.substring(BUCKET.length() + 2);
            // Real OSS stores a PUT under any key the request names, but this stub takes only keys
            // that uploadAddress handed out and answers any other key with code 0. On success it
            // replies with the server's envelope, not OSS's empty body with an ETag header. The
            // bytes it keeps are the ones addClaim later checks photo keys against.
            if (!handedOutKeys.contains(key)) {
                return CourierServer.envelope(0, "no upload was prepared for " + key, null);
            }
            uploads.put(key, body.getBytes(StandardCharsets.ISO_8859_1));
            return CourierServer.envelope(1, "success", null);
        }
        if (!path.startsWith(CourierServer.COMMON)) {
            return null;
        }
        String p = path.substring(CourierServer.COMMON.length());
        String[] s = p.split("/");
        String call = method + " " + p;

        // The restriction rule the app's rate calculator reads before pricing a label order: no destination is restricted.
        if (call.equals("GET rate/restricted_rule")) {
            return CourierServer.envelope(1, "success", "{\"switchEnabled\":false,\"restrictedList\":[]}");
        }
        // 11 quick (T3) pickup: label orders of a quick pickup task
        if (p.startsWith("t3/")) {
            Object reply = t3(server, method, s, json, headers);
            if (reply != null) {
                return reply;
            }
        }
        // 28 search a parcel
        if (method.equals("GET") && s.length == 3 && s[0].equals("parcels") && s[2].equals("find_v0")) {
            return findParcel(s[1]);
        }
        // parcels/{pno} of a store's parcel is the keeper part's (its weights); the parcel detail with the sides shown
        if (method.equals("GET") && s.length == 2 && (s[0].equals("parcels_v0") || s[0].equals("parcels") && parcels.containsKey(s[1]))
                && find(s[1]) != null) {
            return CourierServer.envelope(1, "success", KeeperEndpoints.detail(find(s[1])));
        }
        // 35 manual entry of a parcel number: photo upload address
        if (call.equals("GET parcels/manual_import/photo_upload")) {
            return uploadAddress(server, "manual_import", query.get("fileName"));
        }
        // 29 change an address and reprint
        if (method.equals("GET") && s.length == 3 && s[0].equals("parcels") && s[2].equals("scavenging_address")) {
            Map<String, Object> parcel = byCode(s[1]);
            return parcel == null ? CourierServer.envelope(0, "Parcel not found: " + s[1], null)
                    : CourierServer.envelope(1, "success", parcel);
        }
        if (call.equals("POST parcels/print_single")) {
            return changeAddress(json);
        }
        if (method.equals("GET") && s.length == 2 && s[0].equals("parcel_print")) {
            Map<String, Object> parcel = find(s[1]);
            return parcel == null ? null // another part's parcel (printing: BackgroundEndpoints)
                    : CourierServer.envelope(1, "success", label(parcel));
        }
        if (method.equals("POST") && s.length == 3 && s[0].equals("parcels") && s[2].equals("print")) {
            if (!parcels.containsKey(s[1])) {
                return null;
            }
            parcels.get(s[1]).put("printing_count", prints.merge(s[1], 1, Integer::sum));
            routes.get(s[1]).add(0, route("Label printed", "Bang Rak"));
            return CourierServer.envelope(1, "success", null);
        }
        // 30 photograph a parcel code
        if (method.equals("GET") && s.length == 3 && p.startsWith("replacement/valid_upload/")) {
            Map<String, Object> parcel = byCode(s[2]);
            if (parcel == null) {
                return CourierServer.envelope(0, "Parcel not found: " + s[2], null);
            }
            Map<String, Object> info = new LinkedHashMap<>();
            info.put("id", parcel.get("pno"));
            info.put("pkg_code", parcel.get("pkg_code"));
            info.put("status", 1);
            info.put("dst_name", parcel.get("dst_name"));
            return CourierServer.envelope(1, "success", info);
        }
        // 31 claim an unlabelled parcel
        if (method.equals("GET") && s.length == 3 && s[0].equals("headless") && s[2].equals("find_area")) {
            // found where the courier who scans the label works: the area is the session staff member's store
            CourierServer.Staff finder = server.staffOf(headers);
            if (finder == null) {
                return CourierServer.envelope(100106, "Session expired, please log in again", null);
            }
            return s[1].matches("[A-Za-z0-9]{6,}") ? CourierServer.envelope(1, "success", finder.storeId)
                    : CourierServer.envelope(0, "Invalid headless number: " + s[1], null);
        }
        if (call.equals("GET headless/upload_photos")) {
            return uploadAddress(server, "headless", query.get("fileName"));
        }
        if (call.equals("POST headless/add")) {
            return addClaim(json);
        }
        if (call.equals("GET headless/get_headless")) {
            List<Map<String, Object>> list = new ArrayList<>();
            for (JsonObject c : claims) {
                Map<String, Object> h = new LinkedHashMap<>();
                h.put("hno", c.get("hno").getAsString());
                h.put("pno", "");
                h.put("current_pno", "");
                h.put("state", 1);
                h.put("state_text", "Waiting");
                h.put("parcel_discover_date", c.get("parcel_discover_date").getAsString());
                h.put("created_at", c.get("created_at").getAsDouble());
                list.add(h);
            }
            return CourierServer.envelope(1, "success", list);
        }
        // 32 tips-off
        if (call.equals("GET violate/parcels/images/upload")) {
            return uploadAddress(server, "violate", query.get("fileName"));
        }
        if (method.equals("POST") && p.startsWith("violate/parcels/")) {
            return report(s[2], json);
        }
        // 33 packing material
        if (call.equals("POST staff/material/sold")) {
            return sellMaterial(server, json, headers);
        }
        if (call.equals("GET staff/material/desc")) {
            int page = Integer.parseInt(query.getOrDefault("pageNum", "1"));
            int size = Integer.parseInt(query.getOrDefault("pageSize", "20"));
            List<Map<String, Object>> items = new ArrayList<>();
            for (int i = (page - 1) * size; i < Math.min(sales.size(), page * size); i++) {
                items.add(sales.get(sales.size() - 1 - i));
            }
            Map<String, Object> pagination = new LinkedHashMap<>();
            pagination.put("current_page", page);
            pagination.put("per_page", size);
            pagination.put("total_count", sales.size());
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("items", items);
            data.put("pagination", pagination);
            return CourierServer.envelope(1, "success", data);
        }
        // 36 IPC counting
        if (p.startsWith("bs/ipc/counter/")) {
            return counting(server, call.substring(method.length() + 1 + "bs/ipc/counter/".length()), query, json, headers);
        }
        // 56 training practice task: a practice parcel is created for the staff member (found by search afterwards)
        if (method.equals("POST") && s.length == 3 && s[0].equals("akey") && s[2].equals("create")) {
            int type;
            try {
                type = Integer.parseInt(s[1]);
            } catch (NumberFormatException e) {
                return CourierServer.envelope(0, "unknown channel category " + s[1], null);
            }
            if (!json.has("settlement_category") || !json.has("cod_amount")) {
                return CourierServer.envelope(0, "settlement_category and cod_amount are required", null);
            }
            CourierServer.Staff staff = server.staffOf(headers);
            String pno = String.format("TH0101TR%04d", trainingTasks.size() + 1);
            Map<String, Object> parcel = addParcel(pno, "Training Sender", "0800000001", "Training Receiver", "0800000002", false);
            long cod = json.get("cod_amount").getAsLong();
            parcel.put("cod_enabled", cod > 0);
            parcel.put("cod_amount", cod);
            parcel.put("settlement_category", json.get("settlement_category").getAsInt());
            parcel.put("channel_category", type);
            Map<String, Object> task = new LinkedHashMap<>();
            task.put("out_trade_no", null);
            task.put("order_id", "TR" + (trainingTasks.size() + 1));
            task.put("pno", pno);
            trainingTasks.add(task);
            List<Map<String, Object>> results = new ArrayList<>();
            results.add(task);
            Map<String, Object> data = new LinkedHashMap<>();
            data.put("staff_info_id", staff == null ? null : String.valueOf(staff.id));
            data.put("count", 1);
            data.put("results", results);
            return CourierServer.envelope(1, "success", data);
        }
        return null;
    }

    Object findParcel(String param) {
        Map<String, Object> parcel = find(param);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel not found: " + param, null);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("parcel_info", parcel);
        data.put("parcel_routes", routes.get((String) parcel.get("pno")));
        data.put("print", true);
        return CourierServer.envelope(1, "success", data);
    }

    /** A parcel by its pno, recent pno or package code (case-insensitive). */
    Map<String, Object> byCode(String code) {
        for (Map<String, Object> p : parcels.values()) {
            if (code.equalsIgnoreCase((String) p.get("pno")) || code.equalsIgnoreCase((String) p.get("recent_pno"))
                    || code.equalsIgnoreCase((String) p.get("pkg_code"))) {
                return p;
            }
        }
        return null;
    }

    /**
     * What the parcel search and the label find: this part's parcel, or one that another part holds (a parcel collected
     * on a pickup, a courier's delivery task, a store's parcel), read from that part's state each time. The parts
     * share it (the keeper's parcel detail and re-weigh, the tips-off reports).
     */
    Map<String, Object> find(String code) {
        Map<String, Object> p = byCode(code);
        return p != null || server == null ? p : otherPart(code.trim().toUpperCase());
    }

    /**
     * The parcel of another part as ParcelData, with its route so far (one collected on a pickup is that pickup's own
     * record); null when no part knows it.
     */
    private Map<String, Object> otherPart(String pno) {
        for (CourierServer.Endpoints part : server.parts) {
            Map<String, Object> collected = part instanceof PickupEndpoints ? ((PickupEndpoints) part).collected(pno) : null;
            if (collected != null) {
                routes.putIfAbsent(pno, new ArrayList<>(List.of(route("Picked up", "Bang Rak"))));
                return collected;
            }
            DeliveryEndpoints.Parcel d = part instanceof DeliveryEndpoints ? ((DeliveryEndpoints) part).parcels.get(pno) : null;
            KeeperEndpoints.Parcel k = part instanceof KeeperEndpoints ? ((KeeperEndpoints) part).parcel(pno) : null;
            if (d == null && k == null) {
                continue;
            }
            Map<String, Object> task = d == null ? null : DeliveryEndpoints.taskRow(server, d.owner, pno);
            CourierServer.Staff courier = d == null ? null : server.staff.get(d.owner);
            Map<String, Object> p = newParcel(pno, "Sender of " + pno, "021234567",
                    k != null ? k.dstName : task != null ? (String) task.get("dst_name") : "Customer " + pno,
                    k != null ? k.dstPhone : task != null ? (String) task.get("dst_phone") : "0891234567", false);
            List<Map<String, Object>> r = new ArrayList<>();
            if (k != null) {
                p.put("dst_detail_address", k.dstAddress);
                p.put("dst_postal_code", k.dstPostalCode);
                p.put("weight", k.keeperWeight != null ? k.keeperWeight : k.weight);
                p.put("state_text", k.state);
                r.add(route(k.state, "Bang Rak"));
            } else {
                p.put("cod_enabled", d.codAmount > 0);
                p.put("cod_amount", d.codAmount);
                p.put("state", d.state == 1 ? 5 : 3);
                p.put("state_text", d.state == 1 ? "Delivered" : "Out for delivery");
                r.add(route(d.state == 1 ? "Delivered" : "Out for delivery with " + (courier == null ? "the branch" : courier.name), "Bang Rak"));
            }
            routes.put(pno, r);
            return p;
        }
        return null;
    }

    /**
     * The parcel with what its label prints, from where it goes: the sorting code (destination province, city and
     * district numbers, "20A-01-01"), the sorting line and destination code, the destination hub (its province's
     * name), its bar code and how often it was printed.
     */
    Map<String, Object> label(Map<String, Object> parcel) {
        String province = String.valueOf(parcel.get("dst_province_code")).replaceAll("\\D", "");
        String city = String.valueOf(parcel.get("dst_city_code")).replaceAll("\\D", "");
        String district = String.valueOf(parcel.get("dst_district_code")).replaceAll("\\D", "");
        String cityNo = city.substring(Math.max(0, city.length() - 2));
        String districtNo = district.substring(Math.max(0, district.length() - 2));
        parcel.put("sorting_province_no", province);
        parcel.put("sorting_no", "A");
        parcel.put("sorting_code", province + "A-" + cityNo + "-" + districtNo);
        parcel.put("sorting_line_code", "L" + province + cityNo);
        parcel.put("dst_code", String.valueOf(parcel.get("dst_postal_code")));
        parcel.put("dst_store_name", parcel.get("dst_province_name"));
        parcel.put("bar_code", parcel.get("pno"));
        parcel.put("printing_count", prints.getOrDefault((String) parcel.get("pno"), 0));
        return parcel;
    }

    Object uploadAddress(CourierServer server, String folder, String fileName) {
        if (fileName == null || fileName.isEmpty()) {
            return CourierServer.envelope(0, "fileName is required", null);
        }
        String key = folder + "/" + UUID.randomUUID() + "_" + fileName;
        handedOutKeys.add(key);
        return server.uploadAddress(BUCKET, key);
    }

    Object changeAddress(JsonObject body) {
        String pno = body.has("pno") && !body.get("pno").isJsonNull() ? body.get("pno").getAsString() : null;
        String pkg = body.has("pkg_code") && !body.get("pkg_code").isJsonNull() ? body.get("pkg_code").getAsString() : null;
        Map<String, Object> parcel = pno != null ? parcels.get(pno) : pkg != null ? byCode(pkg) : null;
        // a label order collected on a quick pickup is that pickup's own record (the T3 waybill's print saves it first)
        parcel = parcel == null && pno != null && PickupEndpoints.of(server).collected(pno) != null ? find(pno) : parcel;
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel not found", null);
        }
        for (String f : new String[]{"dst_name", "dst_phone", "dst_detail_address", "dst_postal_code"}) {
            if (!body.has(f) || body.get(f).isJsonNull() || body.get(f).getAsString().trim().isEmpty()) {
                return CourierServer.envelope(0, f + " is required", null);
            }
        }
        for (String f : new String[]{"src_name", "src_phone", "src_detail_address", "src_postal_code", "dst_name",
                "dst_phone", "dst_detail_address", "dst_postal_code", "dst_province_code", "dst_city_code", "dst_district_code"}) {
            if (body.has(f) && !body.get(f).isJsonNull()) {
                parcel.put(f, body.get(f).getAsString());
            }
        }
        parcel.put("replacement_enabled", false);
        routes.get((String) parcel.get("pno")).add(0, route("Address changed", "Bang Rak"));
        return CourierServer.envelope(1, "success", parcel);
    }

    Object addClaim(JsonObject body) {
        if (!body.has("hno") || body.get("hno").getAsString().trim().isEmpty()) {
            return CourierServer.envelope(0, "hno is required", null);
        }
        JsonArray images = body.has("parcel_image_url") ? body.getAsJsonArray("parcel_image_url") : new JsonArray();
        if (images.size() == 0) {
            return CourierServer.envelope(0, "at least one photo is required", null);
        }
        for (JsonElement key : images) {
            if (!uploads.containsKey(key.getAsString())) {
                return CourierServer.envelope(0, "photo not uploaded: " + key.getAsString(), null);
            }
        }
        if (!body.has("weight") || body.get("weight").getAsInt() <= 0) {
            return CourierServer.envelope(0, "weight is required", null);
        }
        JsonObject stored = body.deepCopy();
        stored.addProperty("created_at", (double) (System.currentTimeMillis() / 1000));
        claims.add(stored);
        return CourierServer.envelope(1, "success", null);
    }

    Object report(String type, JsonObject body) {
        if (!type.equals("unqualified_package") && !type.equals("over_size") && !type.equals("more_ticket")) {
            return CourierServer.envelope(0, "unknown report type " + type, null);
        }
        String pno = body.has("pno") ? body.get("pno").getAsString() : "";
        if (find(pno) == null) {
            return CourierServer.envelope(0, "Parcel not found: " + pno, null);
        }
        if (type.equals("unqualified_package") && (!body.has("violate_reason") || body.getAsJsonArray("violate_reason").size() == 0)) {
            return CourierServer.envelope(0, "choose at least one reason", null);
        }
        Map<String, Object> r = new LinkedHashMap<>();
        r.put("type", type);
        r.put("pno", pno);
        r.put("body", body.toString());
        reports.add(r);
        return CourierServer.envelope(1, "success", null);
    }

    Object sellMaterial(CourierServer server, JsonObject body, Map<String, String> headers) {
        JsonArray forms = body.has("detail_add_forms") ? body.getAsJsonArray("detail_add_forms") : new JsonArray();
        if (forms.size() == 0) {
            return CourierServer.envelope(0, "choose at least one material", null);
        }
        int totalAmount = 0;
        int totalNumber = 0;
        List<Map<String, Object>> details = new ArrayList<>();
        for (JsonElement e : forms) {
            JsonObject f = e.getAsJsonObject();
            int number = f.get("number").getAsInt();
            int price = f.get("price").getAsInt();
            if (number <= 0) {
                return CourierServer.envelope(0, "the number must be positive", null);
            }
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("id", UUID.randomUUID().toString());
            d.put("material_category", f.get("material_category").getAsInt());
            String[] material = MainEndpoints.MATERIALS.get(f.get("material_category").getAsInt());
            if (material == null) {
                return CourierServer.envelope(0, "unknown material " + f.get("material_category").getAsInt(), null);
            }
            d.put("material_category_text", material[0]);
            d.put("price", price);
            d.put("number", number);
            d.put("total_amount", price * number);
            details.add(d);
            totalAmount += price * number;
            totalNumber += number;
        }
        Map<String, Object> sale = new LinkedHashMap<>();
        sale.put("id", String.valueOf(sales.size() + 1));
        sale.put("total_amount", totalAmount);
        sale.put("total_number", totalNumber);
        sale.put("created_at", (double) (System.currentTimeMillis() / 1000));
        sale.put("detail_dtos", details);
        sales.add(sale);
        return CourierServer.envelope(1, "success", sale);
    }

    Object counting(CourierServer server, String call, Map<String, String> query, JsonObject json,
            Map<String, String> headers) {
        CourierServer.Staff staff = server.staffOf(headers);
        long staffId = staff == null ? 0 : staff.id;
        String batch = query.get("batchNo");
        switch (call) {
            case "start": {
                String no = json.has("batch_no") ? json.get("batch_no").getAsString().trim() : "";
                if (no.isEmpty()) {
                    return CourierServer.envelope(0, "batch_no is required", null);
                }
                if (batches.containsKey(no)) {
                    return CourierServer.envelope(0, "batch " + no + " is already being counted", null);
                }
                batches.put(no, staffId);
                batchParcels.put(no, new ArrayList<>());
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("batch_no", no);
                return CourierServer.envelope(1, "success", d);
            }
            case "running_batch/find":
                return CourierServer.envelope(1, "success", new ArrayList<>(batches.keySet()));
            case "finish": {
                if (batch == null || batches.remove(batch) == null) {
                    return CourierServer.envelope(0, "no running batch " + batch, null);
                }
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("batch_no", batch);
                d.put("total_count", batchParcels.get(batch).size());
                return CourierServer.envelope(1, "success", d);
            }
            case "order/take":
            case "order/retake": {
                // The codes the app reacts to: 108001 the batch is no longer counted, 108002 the parcel is already
                // in this batch, 108003 it is counted in another batch (a retake moves it here).
                if (batch == null || !batches.containsKey(batch)) {
                    return CourierServer.envelope(108001, "Batch " + batch + " is finished or unknown", null);
                }
                String pno = query.getOrDefault("pno", "");
                Map<String, Object> parcel = byCode(pno);
                if (parcel == null) {
                    return CourierServer.envelope(0, "Parcel not found: " + pno, null);
                }
                List<Map<String, Object>> list = batchParcels.get(batch);
                for (Map<String, Object> it : list) {
                    if (it.get("pno").equals(parcel.get("pno"))) {
                        return CourierServer.envelope(108002, "Parcel " + pno + " is already counted in this batch", null);
                    }
                }
                for (Map.Entry<String, List<Map<String, Object>>> other : batchParcels.entrySet()) {
                    if (other.getValue().stream().anyMatch(it -> it.get("pno").equals(parcel.get("pno")))) {
                        if (call.equals("order/take")) {
                            return CourierServer.envelope(108003, "Parcel " + pno + " is counted in batch "
                                    + other.getKey() + ". Count it in this batch?", null);
                        }
                        other.getValue().removeIf(it -> it.get("pno").equals(parcel.get("pno")));
                    }
                }
                Map<String, Object> item = new LinkedHashMap<>();
                item.put("pno", parcel.get("pno"));
                item.put("staff_info_name", staff == null ? "" : staff.name);
                item.put("store_id", staff == null ? "" : staff.storeId);
                item.put("store_name", "Bang Rak");
                list.add(item);
                return CourierServer.envelope(1, "success", item);
            }
            case "order/return": {
                String pno = query.getOrDefault("pno", "");
                for (List<Map<String, Object>> list : batchParcels.values()) {
                    for (Map<String, Object> it : list) {
                        if (it.get("pno").equals(pno)) {
                            list.remove(it);
                            return CourierServer.envelope(1, "success", it);
                        }
                    }
                }
                return CourierServer.envelope(0, "Parcel " + pno + " is not counted", null);
            }
            case "order/page/find": {
                List<Map<String, Object>> list = batch == null ? null : batchParcels.get(batch);
                if (list == null) {
                    return CourierServer.envelope(0, "unknown batch " + batch, null);
                }
                int page = Integer.parseInt(query.getOrDefault("pageNum", "1"));
                int size = Integer.parseInt(query.getOrDefault("pageSize", "20"));
                List<Map<String, Object>> items = new ArrayList<>();
                for (int i = (page - 1) * size; i < Math.min(list.size(), page * size); i++) {
                    items.add(list.get(i));
                }
                Map<String, Object> pagination = new LinkedHashMap<>();
                pagination.put("current_page", page);
                pagination.put("per_page", size);
                pagination.put("total_count", list.size());
                Map<String, Object> d = new LinkedHashMap<>();
                d.put("items", items);
                d.put("pagination", pagination);
                return CourierServer.envelope(1, "success", d);
            }
            default:
                return null;
        }
    }

    /** The price rule the stand-in's quick-pickup customer uses (the app prices the order with it). */
    public static final String PRICE_RULE = "{\"clientGrade\":1,\"excludeUpcountry\":false,\"sameProvincePriceAllow\":false,"
            + "\"addedWeightRule\":{\"weightRenew\":1000,\"lwhRenew\":10,\"inProvincePrice\":1000,\"outProvincePrice\":1500,"
            + "\"sameProvincePrice\":1000,\"inProvincePriceRenewStart\":3000,\"outProvincePriceRenewStart\":6000,"
            + "\"sameProvincePriceRenewStart\":3000},"
            + "\"rules\":[{\"weight\":1000,\"lwh\":60,\"inProvincePrice\":3000,\"outProvincePrice\":4000,\"sameProvincePrice\":3000},"
            + "{\"weight\":3000,\"lwh\":90,\"inProvincePrice\":4000,\"outProvincePrice\":6000,\"sameProvincePrice\":4000}]}";

    /**
     * The freight a price rule (PRICE_RULE, or one the login hands out) gives (satang): the first step whose weight (g)
     * and sum of sides (cm) the parcel keeps within; past the last step, that step's price and the added price for each
     * started weightRenew grams or lwhRenew centimetres over it, whichever is more.
     */
    static int ruleAmount(String priceRule, int weight, int lwh, boolean inProvince) {
        com.google.gson.JsonObject rule = com.google.gson.JsonParser.parseString(priceRule).getAsJsonObject();
        String price = inProvince ? "inProvincePrice" : "outProvincePrice";
        JsonObject last = null;
        for (JsonElement e : rule.getAsJsonArray("rules")) {
            last = e.getAsJsonObject();
            if (weight <= last.get("weight").getAsInt() && lwh <= last.get("lwh").getAsInt()) {
                return last.get(price).getAsInt();
            }
        }
        JsonObject added = rule.getAsJsonObject("addedWeightRule");
        int overWeight = Math.max(0, weight - last.get("weight").getAsInt());
        int overSize = Math.max(0, lwh - last.get("lwh").getAsInt());
        int steps = Math.max((overWeight + added.get("weightRenew").getAsInt() - 1) / added.get("weightRenew").getAsInt(),
                (overSize + added.get("lwhRenew").getAsInt() - 1) / added.get("lwhRenew").getAsInt());
        return last.get(price).getAsInt() + steps * added.get(price).getAsInt();
    }

    /** Label orders created on quick pickups, by pno (what t3/create_parcel received, and the parcel it made). */
    public final Map<String, JsonObject> labelOrders = new LinkedHashMap<>();
    /** Quick pickups finished through t3/finish. */
    public final List<Integer> finishedQuickPickups = new ArrayList<>();

    /** The quick-pickup customer of a pickup task (its client, phone and price rule). */
    static Map<String, Object> quickProfile(PickupEndpoints.Pickup pk) {
        Map<String, Object> profile = new LinkedHashMap<>();
        profile.put("client_id", pk.fields.get("client_id"));
        profile.put("client_grade", 1);
        profile.put("discount_rate", 0);
        profile.put("name", pk.fields.get("client_name"));
        profile.put("major_mobile", pk.fields.get("src_phone"));
        profile.put("price_strategy", "standard");
        profile.put("price_rule", PRICE_RULE);
        profile.put("speed_price_rule", PRICE_RULE);
        profile.put("use_self_price", true);
        profile.put("weighing_category", 0);
        profile.put("settlement_category", 1);
        profile.put("customer_type_category", 1);
        profile.put("customer_type_category_text", "Normal");
        profile.put("cod_enabled", false);
        profile.put("trusted_enabled", true);
        profile.put("speed_enabled", false);
        profile.put("restricted", false);
        profile.put("approve_state", 1);
        profile.put("max_length", 100);
        profile.put("max_width", 100);
        profile.put("max_height", 100);
        profile.put("max_sum_of_lwh", 300);
        profile.put("max_weight", 50000);
        return profile;
    }

    /** Quick pickup (pickup category 3) endpoints; the pickups themselves are the pickup part's. */
    private Object t3(CourierServer server, String method, String[] s, JsonObject json, Map<String, String> headers) {
        PickupEndpoints pickups;
        try {
            pickups = PickupEndpoints.of(server);
        } catch (IllegalStateException e) {
            return null;
        }
        boolean detail = method.equals("GET") && s.length == 4 && s[1].equals("pickup") && s[3].equals("detail");
        boolean before = method.equals("POST") && s.length == 2 && s[1].equals("create_parcel_before");
        boolean create = method.equals("POST") && s.length == 2 && s[1].equals("create_parcel");
        boolean finish = method.equals("POST") && s.length == 3 && s[1].equals("finish");
        boolean update = method.equals("POST") && s.length == 2 && s[1].equals("update");
        if (!detail && !before && !create && !finish && !update) {
            return null;
        }
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100106, "Session expired, please log in again", null);
        }
        if (before) {
            // The server asks the courier only when it can't tell whether sender and receiver share a province.
            Map<String, Object> d = new LinkedHashMap<>();
            d.put("show_msg", false);
            d.put("same_province_v2", json != null && json.has("same_province") ? json.get("same_province").getAsInt() : 0);
            return CourierServer.envelope(1, "success", d);
        }
        if (update) {
            return updateLabelOrder(pickups, json);
        }
        int id;
        try {
            id = Integer.parseInt(detail ? s[2] : finish ? s[2] : String.valueOf(num(json, "ticket_pickup_id", -1)));
        } catch (NumberFormatException e) {
            return CourierServer.envelope(0, "Pickup not found", null);
        }
        PickupEndpoints.Pickup pk = pickups.pickups.get(id);
        if (pk == null || ((Number) pk.fields.get("pickup_category")).intValue() != 3) {
            return CourierServer.envelope(0, "Quick pickup not found: " + id, null);
        }
        if (detail) {
            return CourierServer.envelope(1, "success", quickDetail(pickups, pk));
        }
        if (finish) {
            if (pk.collected.isEmpty()) {
                return CourierServer.envelope(0, "No parcel was collected on this pickup", null);
            }
            pk.fields.put("state", PickupEndpoints.FINISHED);
            finishedQuickPickups.add(pk.id);
            return CourierServer.envelope(1, "success", null);
        }
        return createLabelOrder(pk, json);
    }

    /**
     * The pickup part's detail, with what a quick pickup differs in: no estimate left to collect, its walk-in customer
     * (or its own profile), the weighing category its first label order was created with.
     */
    private Map<String, Object> quickDetail(PickupEndpoints pickups, PickupEndpoints.Pickup pk) {
        Map<String, Object> d = pickups.detail(pk);
        d.put("not_collected_parcel_number", 0);
        d.putIfAbsent("profile_info", quickProfile(pk));
        d.put("parcel_weighing_category", pk.weighingCategory);
        d.put("ticket_detail_note", "");
        d.put("ticket_charging_note", "");
        return d;
    }

    /** t3/create_parcel: a label order becomes a parcel collected on the pickup; bad orders are refused. */
    private Object createLabelOrder(PickupEndpoints.Pickup pk, JsonObject b) {
        if (pk.state() == PickupEndpoints.FINISHED) {
            return CourierServer.envelope(0, "This pickup is already finished", null);
        }
        String code = str(b, "parcel_bar_code");
        if (code == null || code.trim().isEmpty()) {
            return CourierServer.envelope(0, "Parcel code is required", null);
        }
        if (labelOrders.containsKey(code) || parcels.containsKey(code)) {
            return CourierServer.envelope(0, "Parcel code " + code + " has already been used", null);
        }
        Object refused = refused(b);
        if (refused != null) {
            return refused;
        }
        Map<String, Object> parcel = addParcel(code, String.valueOf(pk.fields.get("client_name")), str(b, "mobile"), "", "", false);
        parcels.remove(code);
        routes.remove(code);
        // a code the customer booked is its order (the receiver as booked), collected on the device form and printed
        Map<String, Object> booked = null;
        for (Map<String, Object> o : pk.orders) {
            booked = code.equals(o.get("pno")) ? o : booked;
        }
        if (booked != null) {
            parcel.putAll(booked);
            pk.orders.remove(booked);
        }
        fill(parcel, b);
        parcel.put("display_enabled", booked != null);
        parcel.put("printed_enabled", booked != null);
        if (pk.weighingCategory == null) {
            pk.weighingCategory = num(b, "parcel_weighing_category", 2);
        }
        pk.collected.add(0, parcel);
        labelOrders.put(code, b);
        return CourierServer.envelope(1, "success", totals(pk, code, parcel));
    }

    /**
     * t3/update: a label order of a quick pickup not finished yet changed (weight and size, receiver, postal code,
     * item type) and priced again; the reply is create_parcel's.
     */
    private Object updateLabelOrder(PickupEndpoints pickups, JsonObject b) {
        String code = str(b, "parcel_bar_code");
        for (PickupEndpoints.Pickup pk : pickups.pickups.values()) {
            for (Map<String, Object> parcel : pk.collected) {
                if (code == null || !code.equals(parcel.get("pno")) || !labelOrders.containsKey(code)) {
                    continue;
                }
                if (pk.state() == PickupEndpoints.FINISHED) {
                    return CourierServer.envelope(0, "This pickup is already finished", null);
                }
                Object refused = refused(b);
                if (refused != null) {
                    return refused;
                }
                fill(parcel, b);
                labelOrders.put(code, b);
                return CourierServer.envelope(1, "success", totals(pk, code, parcel));
            }
        }
        return CourierServer.envelope(0, "Label order " + code + " not found", null);
    }

    /** Why a label order can't be taken (a refusal the app shows), or null. */
    private static Object refused(JsonObject b) {
        int weight = num(b, "weight", 0);
        if (weight <= 0) {
            return CourierServer.envelope(0, "Weight must be greater than 0", null);
        }
        String postal = str(b, "dst_postal_code");
        if (postal == null || !postal.matches("\\d{5}")) {
            return CourierServer.envelope(0, "Destination postal code is invalid", null);
        }
        if (num(b, "article_category", -1) < 0) {
            return CourierServer.envelope(0, "Item type is required", null);
        }
        int materialCategory = num(b, "material_category", 0);
        if (materialCategory > 0 && MainEndpoints.MATERIALS.get(materialCategory) == null) {
            return CourierServer.envelope(0, "unknown material " + materialCategory, null);
        }
        return null;
    }

    /** The parcel of a label order as the order says, priced by the customer's rule. */
    private void fill(Map<String, Object> parcel, JsonObject b) {
        int weight = num(b, "weight", 0);
        String postal = str(b, "dst_postal_code");
        boolean inProvince = num(b, "same_province", 0) == 1;
        int parcelAmount = ruleAmount(PRICE_RULE, weight, num(b, "length", 0) + num(b, "width", 0) + num(b, "height", 0), inProvince);
        int materialCategory = num(b, "material_category", 0);
        String[] material = MainEndpoints.MATERIALS.get(materialCategory);
        int materialAmount = material == null ? 0 : Integer.parseInt(material[2]);
        String dstName = str(b, "dst_name");
        parcel.put("dst_name", dstName == null ? "" : dstName);
        parcel.put("dst_postal_code", postal);
        parcel.put("article_category", num(b, "article_category", 0));
        parcel.put("article_category_text", articleText(num(b, "article_category", 0)));
        parcel.put("weight", weight);
        parcel.put("exhibition_weight", weight);
        parcel.put("store_weight", weight);
        parcel.put("length", num(b, "length", 0));
        parcel.put("width", num(b, "width", 0));
        parcel.put("height", num(b, "height", 0));
        parcel.put("store_length", num(b, "length", 0));
        parcel.put("store_width", num(b, "width", 0));
        parcel.put("store_height", num(b, "height", 0));
        parcel.put("same_province", inProvince);
        parcel.put("express_category", num(b, "express_category", 1));
        parcel.put("material_category", material == null ? null : materialCategory);
        parcel.put("material_amount", materialAmount);
        parcel.put("material_category_text", material == null ? "" : material[0]);
        parcel.put("parcel_amount", parcelAmount);
        parcel.put("parcel_amount_before", parcelAmount);
        parcel.put("store_parcel_amount", parcelAmount);
        parcel.put("total_amount", parcelAmount + materialAmount);
        parcel.put("store_total_amount", parcelAmount + materialAmount);
        parcel.put("insured", b.has("insured") && b.get("insured").getAsBoolean());
        parcel.put("insure_declare_value", num(b, "insure_declare_value", 0));
        parcel.put("freight_insure_enabled", b.has("freight_insure_enabled") && b.get("freight_insure_enabled").getAsBoolean());
        parcel.put("cod_amount", num(b, "cod_amount", 0));
    }

    /** The text of an item type, as the config file names it (article_category.<id>). */
    private String articleText(int id) {
        for (CourierServer.Endpoints part : server.parts) {
            if (part instanceof MainEndpoints) {
                Map<?, ?> i18n = (Map<?, ?>) ((MainEndpoints) part).configFile().get("i18n");
                return (String) ((Map<?, ?>) i18n.get("th")).get("article_category." + id);
            }
        }
        return "";
    }

    /** create_parcel's and update's reply: the parcel with the pickup's totals. */
    private static Map<String, Object> totals(PickupEndpoints.Pickup pk, String code, Map<String, Object> parcel) {
        int totalWeight = 0, total = 0;
        for (Map<String, Object> c : pk.collected) {
            totalWeight += ((Number) c.get("weight")).intValue();
            total += ((Number) c.get("total_amount")).intValue();
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", code);
        d.put("total_amount", total);
        d.put("total_weight", totalWeight);
        d.put("deducted_total_amount", total);
        d.put("deductions_amount", 0);
        d.put("ticket_pickup_id", pk.id);
        d.put("receivable_amount", total);
        d.put("coupon_use_amount", 0);
        d.put("vat_cod_poundage_amount", 0);
        d.put("reminded_enabled", false);
        d.put("parcel_info", parcel);
        d.put("printed_enabled", parcel.get("printed_enabled"));
        return d;
    }

    private static String str(JsonObject o, String key) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? null : o.get(key).getAsString();
    }

    private static int num(JsonObject o, String key, int missing) {
        return o == null || !o.has(key) || o.get(key).isJsonNull() ? missing : o.get(key).getAsInt();
    }
}
