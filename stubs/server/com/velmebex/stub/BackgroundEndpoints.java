// Courier server stand-in: the endpoints of printing, scanning, background work and the Search tab.
// State is this instance's own (one server per test): the parcels whose labels can be printed, how often each
// was printed (and whether the report came from the offline replay), the printers' serial numbers reported
// per staff member, and the support lines of each province (the store's manager is its keeper).
package com.velmebex.stub;

import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackgroundEndpoints implements CourierServer.Endpoints {
    private static final Pattern PARCEL_PRINT = Pattern.compile("parcel_print/([A-Za-z0-9_-]+)");
    private static final Pattern REPORT_PRINT = Pattern.compile("parcels/([A-Za-z0-9_-]+)/print");

    /** Parcels by pno: what GET parcel_print/{pno} returns for the label. */
    public final Map<String, Map<String, Object>> parcels = new ConcurrentHashMap<>();
    /** Print reports by pno, in order: "online" or "offline" (sent again by the offline replay). */
    public final Map<String, List<String>> printReports = new ConcurrentHashMap<>();
    /** OSS bucket of the parcel photos (UploadWorker): the app PUTs each photo to /background/<object_key>. */
    public static final String BUCKET = "background";
    /** Object keys handed out by t3/upload_photos, and the bytes PUT under each. */
    public final List<String> handedOutKeys = new java.util.concurrent.CopyOnWriteArrayList<>();
    public final Map<String, byte[]> uploads = new ConcurrentHashMap<>();
    /** Photos attached to each parcel by t3/kit_upload_image (object keys). */
    public final Map<String, List<String>> parcelPhotos = new ConcurrentHashMap<>();
    /** Printer serial numbers reported, by staff id. */
    public final Map<Long, List<String>> printerSerials = new ConcurrentHashMap<>();

    public BackgroundEndpoints() {
        addParcel("TH01011A2B3C4", "Somchai Jaidee", "0812345678", "Malee Sukjai", "0898765432");
    }

    /** A parcel the server knows, with every field the app's ParcelData reads for a label. */
    public Map<String, Object> addParcel(String pno, String srcName, String srcPhone, String dstName, String dstPhone) {
        Map<String, Object> p = new LinkedHashMap<>();
        for (String f : ("express_category_text article_category_text customer_type_category_text channel_category_text "
                + "material_category_text settlement_category_text difficulty_marker_category difficulty_marker_category_text "
                + "signer_content remark settlement_type_text state_text "
                + "insure_amount_text insure_declare_value_text printing_num_encrypt temp sorting_line_code").split(" ")) {
            p.put(f, "");
        }
        // numbers, as the parcel detail (DetailParcelData) reads them: not marked as a difficult parcel, by nobody
        p.put("difficulty_state", 0);
        p.put("difficulty_staff_info_id", null);
        p.put("pno", pno);
        p.put("recent_pno", pno);
        p.put("pno_display", pno);
        p.put("recent_pno_display", pno);
        p.put("bar_code", pno);
        p.put("express_category", 1);
        p.put("article_category", 0);
        p.put("src_name", srcName);
        p.put("src_phone", srcPhone);
        p.put("dst_name", dstName);
        p.put("dst_phone", dstPhone);
        for (String side : new String[] {"src", "dst"}) {
            p.put(side + "_country_code", "TH");
            p.put(side + "_country_name", "Thailand");
            p.put(side + "_province_code", "TH01");
            p.put(side + "_province_name", "Bangkok");
            p.put(side + "_city_code", "TH0101");
            p.put(side + "_city_name", "Bang Rak");
            p.put(side + "_district_code", "TH010101");
            p.put(side + "_district_name", "Silom");
            p.put(side + "_postal_code", "10500");
        }
        p.put("src_detail_address", "1 Silom Road");
        p.put("dst_detail_address", "99 Sathorn Road");
        p.put("dst_code", "BKK01");
        p.put("client_id", "CA0001");
        p.put("sorting_no", "A");
        p.put("sorting_province_no", "01");
        p.put("sorting_code", "01A-12-B");
        p.put("dst_store_name", "Bang Rak");
        p.put("weight", 1200);
        p.put("exhibition_weight", 1200);
        p.put("length", 20);
        p.put("width", 15);
        p.put("height", 10);
        p.put("parcel_amount", 3500);
        p.put("total_amount", 3500);
        p.put("settlement_category", 1);
        p.put("settlement_type", 1);
        p.put("printing_count", 0);
        p.put("replacement_enabled", true);
        p.put("created_at", System.currentTimeMillis() / 1000.0);
        parcels.put(pno, p);
        return p;
    }

    @Override
    public Object handle(CourierServer server, String method, String path, Map<String, String> query, JsonObject json,
            String body, Map<String, String> headers) {
        if ("PUT".equals(method) && (path.startsWith("/" + BUCKET + "/") || handedOutKeys.contains(path.substring(1)))) {
            String key = handedOutKeys.contains(path.substring(1)) ? path.substring(1) : path.substring(BUCKET.length() + 2);
            if (!handedOutKeys.contains(key)) {
                return CourierServer.envelope(0, "no upload was prepared for " + key, null);
            }
            uploads.put(key, body.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            return CourierServer.envelope(1, "success", null);
        }
        if ("POST".equals(method) && "/api/pub/v1/rate".equals(path)) {
            return rate(json);
        }
        if (!path.startsWith(CourierServer.COMMON)) {
            return null;
        }
        String p = path.substring(CourierServer.COMMON.length());
        Matcher m;
        if ("GET".equals(method) && "staff/answer_hotline".equals(p)) {
            return hotline(server, headers);
        }
        if ("GET".equals(method) && "t3/upload_photos".equals(p)) {
            return uploadAddress(server, query.get("fileName"), headers);
        }
        if ("POST".equals(method) && "t3/kit_upload_image".equals(p)) {
            return attachPhotos(server, json, headers);
        }
        if ("POST".equals(method) && "printer/sn_report".equals(p)) {
            return snReport(server, json, headers);
        }
        if ("GET".equals(method) && (m = PARCEL_PRINT.matcher(p)).matches()) {
            return parcelPrint(server, m.group(1), headers);
        }
        if ("POST".equals(method) && (m = REPORT_PRINT.matcher(p)).matches()) {
            return reportPrint(server, m.group(1), headers);
        }
        // Push messages (MessageService): the device's FCM token, kept for the session's staff.
        if ("POST".equals(method) && "account/device_token".equals(p)) {
            return deviceToken(server, json, headers);
        }
        return null;
    }

    /** The latest FCM token registered by each staff member (POST account/device_token). */
    public final Map<Long, String> deviceTokens = new ConcurrentHashMap<>();

    Object deviceToken(CourierServer server, JsonObject json, Map<String, String> headers) {
        CourierServer.Staff s = server.staffOf(headers);
        if (s == null) {
            return expired();
        }
        String token = json.has("device_token") && !json.get("device_token").isJsonNull()
                ? json.get("device_token").getAsString().trim() : "";
        if (token.isEmpty()) {
            return CourierServer.envelope(0, "device_token is required", null);
        }
        deviceTokens.put(s.id, token);
        return CourierServer.envelope(1, "success", null);
    }

    private static Object expired() {
        return CourierServer.envelope(100106, "Session expired, please log in again", null);
    }

    private static long num(JsonObject json, String key) {
        return json.has(key) && !json.get(key).isJsonNull() ? json.get(key).getAsLong() : 0L;
    }

    /**
     * Search tab price (pub host): the chargeable weight is the larger of the weight and the volume weight
     * (l x w x h cm / 6 grams); 25 THB for the first kilogram and 10 THB for each further one started, in
     * satang. Over 50 kg the parcel is refused as restricted (max_weight given). Insurance (insured 1) is 0.5% of
     * the declared value (THB), at least 10 THB; the packing material (material_category) costs its config price;
     * COD (cod_amount, satang) costs 3% of the amount, at least 10 THB.
     */
    Object rate(JsonObject json) {
        long weight = num(json, "weight");
        if (weight <= 0) {
            return CourierServer.envelope(0, "Weight is required", null);
        }
        long volume = num(json, "length") * num(json, "width") * num(json, "height") / 6;
        long chargeable = Math.max(weight, volume);
        long kilos = Math.max(1, (chargeable + 999) / 1000);
        long parcelAmount = 2500 + (kilos - 1) * 1000;
        double declared = json.has("insure_declare_value") && !json.get("insure_declare_value").isJsonNull()
                ? json.get("insure_declare_value").getAsDouble() : 0;
        boolean insured = num(json, "insured") == 1;
        if (insured && declared <= 0) {
            return CourierServer.envelope(0, "Declared value is required for insurance", null);
        }
        long insureAmount = insured ? Math.max(1000, Math.round(declared * 100 * 0.005)) : 0;
        String[] material = MainEndpoints.MATERIALS.get((int) num(json, "material_category"));
        if (num(json, "material_category") > 0 && material == null) {
            return CourierServer.envelope(0, "unknown material " + num(json, "material_category"), null);
        }
        long materialAmount = material == null ? 0 : Long.parseLong(material[2]);
        long cod = num(json, "cod_amount");
        long codFee = cod > 0 ? Math.max(1000, cod * 3 / 100) : 0;
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("insure_amount", insureAmount);
        data.put("material_amount", materialAmount);
        data.put("parcel_amount", parcelAmount);
        data.put("total_amount", parcelAmount + insureAmount + materialAmount + codFee);
        data.put("cod_poundage_amount", codFee);
        data.put("pre_discount_parcel_amount", parcelAmount);
        data.put("price_policy", volume > weight ? 2 : 1);
        boolean restricted = chargeable > 50000;
        data.put("restricted_enabled", restricted);
        data.put("code", restricted ? 0 : 1);
        data.put("min_weight", null);
        data.put("max_weight", restricted ? 50000 : null);
        return CourierServer.envelope(1, "success", data);
    }

    /** The support lines of each province's stores (by the first four characters of the store id): name, number, extension. */
    public final Map<String, List<String[]>> hotlines = new ConcurrentHashMap<>(Map.of("TH01",
            List.of(new String[] {"Bangkok operations", "1436", "1"}, new String[] {"IT support", "1436", "2"})));

    Object hotline(CourierServer server, Map<String, String> headers) {
        CourierServer.Staff s = server.staffOf(headers);
        if (s == null) {
            return expired();
        }
        // The store's manager is its keeper (the staff member of position 2 there), reached on the staff mobile.
        Map<String, Object> manager = new LinkedHashMap<>();
        for (CourierServer.Staff k : server.staff.values()) {
            if (k.positionCategory == 2 && k.storeId.equals(s.storeId)) {
                manager.put("staff_info_id", String.valueOf(k.id));
                manager.put("name", k.name);
                manager.put("phone", "08" + k.id);
            }
        }
        List<Map<String, Object>> ops = new ArrayList<>();
        List<String[]> lines = hotlines.get(s.storeId.substring(0, Math.min(4, s.storeId.length())));
        for (String[] l : lines == null ? new ArrayList<String[]>() : lines) {
            Map<String, Object> o = new LinkedHashMap<>();
            o.put("name", l[0]);
            o.put("phone", l[1]);
            o.put("ext_number", l[2]);
            ops.add(o);
        }
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("manager_info", manager);
        data.put("ops_infos", ops);
        return CourierServer.envelope(1, "success", data);
    }

    Object snReport(CourierServer server, JsonObject json, Map<String, String> headers) {
        CourierServer.Staff s = server.staffOf(headers);
        if (s == null) {
            return expired();
        }
        String sn = json.has("sn") && !json.get("sn").isJsonNull() ? json.get("sn").getAsString().trim() : "";
        if (sn.isEmpty()) {
            return CourierServer.envelope(0, "Printer serial number is required", null);
        }
        printerSerials.computeIfAbsent(s.id, k -> new ArrayList<>()).add(sn);
        return CourierServer.envelope(1, "success", null);
    }

    Object parcelPrint(CourierServer server, String pno, Map<String, String> headers) {
        if (server.staffOf(headers) == null) {
            return expired();
        }
        Map<String, Object> parcel = parcels.get(pno);
        if (parcel == null) {
            return CourierServer.envelope(100101, "Parcel " + pno + " not found", null);
        }
        return CourierServer.envelope(1, "success", parcel);
    }

    Object reportPrint(CourierServer server, String pno, Map<String, String> headers) {
        if (server.staffOf(headers) == null) {
            return expired();
        }
        Map<String, Object> parcel = parcels.get(pno);
        if (parcel == null) {
            return CourierServer.envelope(100101, "Parcel " + pno + " not found", null);
        }
        synchronized (parcel) {
            parcel.put("printing_count", ((Number) parcel.get("printing_count")).intValue() + 1);
        }
        boolean offline = "true".equalsIgnoreCase(headers.getOrDefault("x-device-offline", ""));
        printReports.computeIfAbsent(pno, k -> new ArrayList<>()).add(offline ? "offline" : "online");
        return CourierServer.envelope(1, "success", null);
    }

    /** Where a photo goes: this server as the OSS endpoint, a fresh object key under t3/. */
    Object uploadAddress(CourierServer server, String fileName, Map<String, String> headers) {
        if (server.staffOf(headers) == null) {
            return expired();
        }
        if (fileName == null || fileName.isEmpty()) {
            return CourierServer.envelope(0, "fileName is required", null);
        }
        // named from the file the app asks for (SRC.jpg / DST.jpg -> t3/SRC-<id>.jpg): the label order's screens tell
        // source from destination photos by it
        int dot = fileName.lastIndexOf('.') < 0 ? fileName.length() : fileName.lastIndexOf('.');
        String key = "t3/" + fileName.substring(0, dot) + "-" + java.util.UUID.randomUUID() + fileName.substring(dot);
        handedOutKeys.add(key);
        String url = server.host() + "/" + BUCKET + "/" + key;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("endpoint", server.uploadHost());
        d.put("access_key_id", "stand-in");
        d.put("bucket_name", BUCKET);
        d.put("method", "PUT");
        d.put("date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)));
        d.put("content_type", "image/jpeg");
        d.put("signature", "stand-in");
        d.put("object_key", key);
        d.put("object_url", url);
        d.put("object_url_th", url);
        d.put("object_url_x3", url);
        return CourierServer.envelope(1, "success", d);
    }

    /**
     * Attaches uploaded photos to a parcel: the keys sent are all its photos (new ones and those it had, as UploadWorker
     * sends them); a key that was never uploaded is refused.
     */
    Object attachPhotos(CourierServer server, JsonObject json, Map<String, String> headers) {
        if (server.staffOf(headers) == null) {
            return expired();
        }
        String pno = json.has("pno") && !json.get("pno").isJsonNull() ? json.get("pno").getAsString() : "";
        if (pno.isEmpty() || !json.has("attachment_form") || json.getAsJsonArray("attachment_form").size() == 0) {
            return CourierServer.envelope(0, "pno and photos are required", null);
        }
        List<String> keys = new ArrayList<>();
        for (com.google.gson.JsonElement e : json.getAsJsonArray("attachment_form")) {
            String key = e.getAsJsonObject().get("object_key").getAsString();
            if (!uploads.containsKey(key)) {
                return CourierServer.envelope(0, "photo " + key + " was not uploaded", null);
            }
            keys.add(key);
        }
        parcelPhotos.put(pno, new java.util.concurrent.CopyOnWriteArrayList<>(keys));
        return CourierServer.envelope(1, "success", null);
    }

    /** The photos attached to a parcel as t3/find lists them (ImageReturnDate). */
    List<Map<String, Object>> photosOf(CourierServer server, String pno) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (String key : parcelPhotos.getOrDefault(pno, List.of())) {
            String url = server.host() + "/" + BUCKET + "/" + key;
            Map<String, Object> image = new LinkedHashMap<>();
            image.put("id", key);
            image.put("name", key.substring(key.lastIndexOf('/') + 1));
            image.put("object_key", key);
            image.put("object_url", url);
            image.put("object_url_th", url);
            image.put("object_url_x3", url);
            image.put("image_name", image.get("name"));
            image.put("image_key", key);
            list.add(image);
        }
        return list;
    }
}
