// Stand-in for the courier server's warehouse-keeper endpoints (shipment, arrival, hold, change address,
// bag sealing, vehicle unloading, stock count): it keeps the store's parcels, van proofs, scans, held
// parcels, sealed bags and count in memory, so what one call stores a later call reads.
package com.velmebex.stub;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class KeeperEndpoints implements CourierServer.Endpoints {
    /** A parcel of the store. */
    public static final class Parcel {
        public final String pno;
        public String dstName;
        public String dstPhone;
        public String dstAddress;
        public String dstPostalCode;
        public String nextStoreId;
        public int printingCount;
        public String state = "In warehouse";

        public Parcel(String pno, String dstName, String dstPhone, String dstAddress, String dstPostalCode, String nextStoreId) {
            this.pno = pno;
            this.dstName = dstName;
            this.dstPhone = dstPhone;
            this.dstAddress = dstAddress;
            this.dstPostalCode = dstPostalCode;
            this.nextStoreId = nextStoreId;
        }
    }

    /** A van's proof (出车凭证): a van line from this store to its next stores. */
    public static final class Proof {
        public final String id;
        public final String plateNumber;
        public final String vanLineId;
        public final String vanLineName;
        public final int vanLineMode;
        /** parcels loaded onto the van by shipment scans, in scan order */
        public final List<String> loaded = new ArrayList<>();
        /** seal numbers recorded when the van was opened for unloading */
        public final List<String> seals = new ArrayList<>();
        public boolean unloaded;

        public Proof(String id, String plateNumber, String vanLineId, String vanLineName, int vanLineMode) {
            this.id = id;
            this.plateNumber = plateNumber;
            this.vanLineId = vanLineId;
            this.vanLineName = vanLineName;
            this.vanLineMode = vanLineMode;
        }
    }

    public final Map<String, Parcel> parcels = new ConcurrentHashMap<>();
    public final Map<String, Proof> proofs = new ConcurrentHashMap<>();
    /** next stores of each van line: line id -> (store id -> name) */
    public final Map<String, Map<String, String>> lineStores = new ConcurrentHashMap<>();
    /** held parcels: pno -> detained marker category */
    public final Map<String, Integer> detained = new ConcurrentHashMap<>();
    /** sealed bags: pack no -> parcel numbers */
    public final Map<String, List<String>> packs = new ConcurrentHashMap<>();
    /** parcels counted by the stock count */
    public final Set<String> counted = new LinkedHashSet<>();

    /** Marker categories a keeper may hold a parcel for (the app shows them from its configuration). */
    static final Set<Integer> HOLD_CATEGORIES = Set.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 70);

    public KeeperEndpoints() {
        parcels.put("TH0001A", new Parcel("TH0001A", "Malee Srisuk", "0812345678", "9 Rama IV Road", "10500", "TH02"));
        parcels.put("TH0002B", new Parcel("TH0002B", "Niran Chai", "0823456789", "12 Sukhumvit 21", "10110", "TH02"));
        parcels.put("TH0003C", new Parcel("TH0003C", "Pim Dara", "0834567890", "45 Charoen Krung", "10500", "TH03"));
        Map<String, String> stores = new LinkedHashMap<>();
        stores.put("TH02", "Chiang Mai Hub");
        stores.put("TH03", "Khon Kaen Hub");
        lineStores.put("L100", stores);
        proofs.put("BKK0001", new Proof("BKK0001", "1AB-2345", "L100", "Bang Rak - North", 1));
    }

    @Override
    public Object handle(CourierServer server, String method, String path, Map<String, String> query, JsonObject json,
            String body, Map<String, String> headers) {
        if (!path.startsWith(CourierServer.COMMON)) {
            return null;
        }
        String p = path.substring(CourierServer.COMMON.length()).trim();
        Matcher m;
        if ("GET".equals(method) && (m = match("fleet/proof/(?:limit_shipment_warehouse/|limit_arrival_warehouse/)?(?!upload_photos$)([^/]+)", p)) != null) {
            return proof(server, headers, m.group(1));
        }
        if ("GET".equals(method) && (m = match("fleet/van/line/store/([^/]+)", p)) != null) {
            return nextStores(m.group(1));
        }
        if ("GET".equals(method) && p.equals("fleet/van/line")) {
            return lines();
        }
        if ("GET".equals(method) && (m = match("fleet/proof/store_parcel/([^/]+)", p)) != null) {
            return loaded(m.group(1));
        }
        if ("POST".equals(method) && (m = match("parcels/([^/]+)/shipment_warehouse_scan", p)) != null) {
            return shipmentScan(server, headers, m.group(1), json);
        }
        if ("POST".equals(method) && (m = match("parcels/([^/]+)/cancel_shipment_warehouse", p)) != null) {
            return cancelShipment(m.group(1), json);
        }
        if ("GET".equals(method) && (m = match("parcels/([^/]+)/marker_info", p)) != null) {
            return markerInfo(m.group(1));
        }
        if ("POST".equals(method) && (m = match("parcels/([^/]+)/detain_warehouse", p)) != null) {
            return detain(server, headers, m.group(1), json);
        }
        if ("POST".equals(method) && (m = match("fleet/proof/inbound/unload/([^/]+)", p)) != null) {
            return unload(m.group(1), json);
        }
        if ("POST".equals(method) && p.equals("pack/seal")) {
            return seal(json);
        }
        if ("GET".equals(method) && (m = match("inventory/add/([^/]+)", p)) != null) {
            return count(m.group(1));
        }
        if ("GET".equals(method) && (m = match("parcels/([^/]+)/scavenging_address", p)) != null) {
            return addressOf(m.group(1));
        }
        if ("POST".equals(method) && p.equals("parcels/print_single")) {
            return changeAddress(json);
        }
        return null;
    }

    static Matcher match(String regex, String p) {
        Matcher m = Pattern.compile(regex).matcher(p);
        return m.matches() ? m : null;
    }

    static String str(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsString();
    }

    Parcel parcel(String pno) {
        return pno == null ? null : parcels.get(pno.trim().toUpperCase());
    }

    Object proof(CourierServer server, Map<String, String> headers, String id) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        Proof proof = proofs.get(id.trim().toUpperCase());
        if (proof == null) {
            return CourierServer.envelope(0, "Proof " + id + " not found", null);
        }
        return CourierServer.envelope(1, "success", proofData(proof));
    }

    Map<String, Object> proofData(Proof proof) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", proof.id);
        d.put("plate_number", proof.plateNumber);
        d.put("driver", "Somsak Driver");
        d.put("van_line_id", proof.vanLineId);
        d.put("van_line_name", proof.vanLineName);
        d.put("van_line_mode", proof.vanLineMode);
        d.put("unloading_enabled", !proof.unloaded);
        d.put("hub_enabled", false);
        Map<String, Object> weight = new LinkedHashMap<>();
        weight.put("id", proof.id);
        weight.put("parcel_num", proof.loaded.size());
        weight.put("parcel_weight", proof.loaded.size() * 1000L);
        weight.put("loading_weight", 3000000L);
        d.put("proof_weight", weight);
        return d;
    }

    Object nextStores(String lineId) {
        Map<String, String> stores = lineStores.get(lineId);
        if (stores == null) {
            return CourierServer.envelope(0, "Van line " + lineId + " not found", null);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        stores.forEach((id, name) -> {
            Map<String, Object> s = new LinkedHashMap<>();
            s.put("id", id);
            s.put("name", name);
            s.put("next_store_short_name", id);
            out.add(s);
        });
        return CourierServer.envelope(1, "success", out);
    }

    Object lines() {
        List<Map<String, Object>> out = new ArrayList<>();
        lineStores.forEach((lineId, stores) -> stores.forEach((id, name) -> {
            Map<String, Object> l = new LinkedHashMap<>();
            l.put("id", lineId);
            l.put("name", lineId);
            l.put("next_store_id", id);
            l.put("next_store_name", name);
            l.put("next_store_code", id);
            l.put("mode", 1);
            out.add(l);
        }));
        return CourierServer.envelope(1, "success", out);
    }

    Map<String, Object> outReturn(Parcel parcel) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pno", parcel.pno);
        d.put("recent_pno", parcel.pno);
        d.put("pno_display", parcel.pno);
        d.put("express_category", 1);
        d.put("express_category_text", "Standard");
        d.put("next_store_id", parcel.nextStoreId);
        String lineStore = null;
        for (Map<String, String> stores : lineStores.values()) {
            if (stores.containsKey(parcel.nextStoreId)) {
                lineStore = stores.get(parcel.nextStoreId);
            }
        }
        d.put("next_store_name", lineStore == null ? parcel.nextStoreId : lineStore);
        d.put("next_store_short_name", parcel.nextStoreId);
        return d;
    }

    Object loaded(String proofId) {
        Proof proof = proofs.get(proofId);
        if (proof == null) {
            return CourierServer.envelope(0, "Proof " + proofId + " not found", null);
        }
        List<Map<String, Object>> out = new ArrayList<>();
        for (String pno : proof.loaded) {
            out.add(outReturn(parcels.get(pno)));
        }
        return CourierServer.envelope(1, "success", out);
    }

    Object shipmentScan(CourierServer server, Map<String, String> headers, String pno, JsonObject json) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        Parcel parcel = parcel(pno);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " not found", null);
        }
        if (detained.containsKey(parcel.pno)) {
            return CourierServer.envelope(0, "Parcel " + parcel.pno + " is held in the warehouse", null);
        }
        String nextStore = str(json, "next_store_id");
        if (nextStore == null || nextStore.isEmpty()) {
            return CourierServer.envelope(0, "Choose the next store", null);
        }
        String proofId = str(json, "proof_id");
        Proof proof = proofId == null ? null : proofs.get(proofId);
        if (proof != null && !proof.loaded.contains(parcel.pno)) {
            proof.loaded.add(parcel.pno);
        }
        parcel.nextStoreId = nextStore;
        parcel.state = "Shipped out";
        return CourierServer.envelope(1, "success", outReturn(parcel));
    }

    Object cancelShipment(String pno, JsonObject json) {
        Parcel parcel = parcel(pno);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " not found", null);
        }
        String proofId = str(json, "proof_id");
        boolean removed = false;
        for (Proof proof : proofs.values()) {
            if (proofId == null || proof.id.equals(proofId)) {
                removed |= proof.loaded.remove(parcel.pno);
            }
        }
        if (!removed) {
            return CourierServer.envelope(0, "Parcel " + parcel.pno + " was not shipped", null);
        }
        parcel.state = "In warehouse";
        return CourierServer.envelope(1, "success", null);
    }

    Object markerInfo(String pno) {
        Parcel parcel = parcel(pno);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " not found", null);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", parcel.pno);
        d.put("marker_category", detained.get(parcel.pno));
        d.put("dst_name", parcel.dstName);
        d.put("dst_phone", parcel.dstPhone);
        d.put("dst_home_phone", "");
        d.put("dst_detail_address", parcel.dstAddress);
        d.put("dst_postal_code", parcel.dstPostalCode);
        d.put("dst_country_code", "TH");
        d.put("dst_country_name", "Thailand");
        d.put("dst_province_code", "TH01");
        d.put("dst_province_name", "Bangkok");
        d.put("dst_city_code", "TH0101");
        d.put("dst_city_name", "Bang Rak");
        d.put("dst_district_code", "TH010101");
        d.put("dst_district_name", "Silom");
        d.put("dst_district_default", false);
        d.put("damaged_enabled", false);
        d.put("parcel_route_id", 0);
        d.put("image_list", new ArrayList<>());
        return CourierServer.envelope(1, "success", d);
    }

    Object detain(CourierServer server, Map<String, String> headers, String pno, JsonObject json) {
        CourierServer.Staff staff = server.staffOf(headers);
        if (staff == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        Parcel parcel = parcel(pno);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " not found", null);
        }
        JsonElement c = json.get("detained_marker_category");
        if (c == null || c.isJsonNull() || !HOLD_CATEGORIES.contains(c.getAsInt())) {
            return CourierServer.envelope(0, "Choose a reason to hold the parcel", null);
        }
        if (detained.containsKey(parcel.pno)) {
            return CourierServer.envelope(0, "Parcel " + parcel.pno + " is already held", null);
        }
        detained.put(parcel.pno, c.getAsInt());
        parcel.state = "Held in warehouse";
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pno", parcel.pno);
        d.put("recent_pno", parcel.pno);
        d.put("pno_display", parcel.pno);
        d.put("detained_marker_category", c.getAsInt());
        d.put("detained_marker_category_text", "Held (" + c.getAsInt() + ")");
        d.put("staff_info_id", staff.id);
        d.put("staff_info_name", staff.name);
        return CourierServer.envelope(1, "success", d);
    }

    Object unload(String proofId, JsonObject json) {
        Proof proof = proofs.get(proofId);
        if (proof == null) {
            return CourierServer.envelope(0, "Proof " + proofId + " not found", null);
        }
        if (proof.unloaded) {
            return CourierServer.envelope(0, "This van has already been unloaded", null);
        }
        JsonElement seals = json.get("fleet_bound_images");
        if (seals == null || !seals.isJsonArray() || seals.getAsJsonArray().size() == 0) {
            return CourierServer.envelope(0, "Scan the seal numbers first", null);
        }
        for (JsonElement s : seals.getAsJsonArray()) {
            proof.seals.add(s.getAsJsonObject().get("sealing_number").getAsString());
        }
        proof.unloaded = true;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("created_at", System.currentTimeMillis() / 1000.0);
        d.put("driver", "Somsak Driver");
        d.put("id", proof.id);
        d.put("plate_number", proof.plateNumber);
        d.put("proof_id", proof.id);
        return CourierServer.envelope(1, "success", d);
    }

    Object seal(JsonObject json) {
        String packNo = str(json, "pack_no");
        if (packNo == null || packNo.trim().isEmpty()) {
            return CourierServer.envelope(0, "Scan the bag number", null);
        }
        JsonElement pnos = json.get("recent_pnos");
        if (pnos == null || !pnos.isJsonArray() || pnos.getAsJsonArray().size() == 0) {
            return CourierServer.envelope(0, "The bag has no parcels", null);
        }
        if (packs.containsKey(packNo)) {
            return CourierServer.envelope(0, "Bag " + packNo + " is already sealed", null);
        }
        List<String> inside = new ArrayList<>();
        List<String> unknown = new ArrayList<>();
        for (JsonElement e : (JsonArray) pnos) {
            String pno = e.getAsString();
            (parcel(pno) == null ? unknown : inside).add(pno);
        }
        if (!unknown.isEmpty()) {
            return CourierServer.envelope(0, "Unknown parcels: " + String.join(", ", unknown), null);
        }
        JsonElement check = json.get("valid_parcel");
        // the app first checks (valid_parcel true), then seals for real
        if (check == null || check.isJsonNull() || !check.getAsBoolean()) {
            packs.put(packNo, inside);
        }
        return CourierServer.envelope(1, "success", null);
    }

    Object count(String pno) {
        Parcel parcel = parcel(pno);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pno", pno);
        if (parcel == null) {
            d.put("inventory_success", false);
            d.put("inventory_text", "Not in this store");
            d.put("parcel_state_text", "Unknown");
        } else {
            boolean first = counted.add(parcel.pno);
            d.put("inventory_success", first);
            d.put("inventory_text", first ? "Counted" : "Already counted");
            d.put("parcel_state_text", parcel.state);
        }
        return CourierServer.envelope(1, "success", d);
    }

    Object addressOf(String code) {
        Parcel parcel = parcel(code);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + code + " not found", null);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pno", parcel.pno);
        d.put("recent_pno", parcel.pno);
        d.put("pkg_code", null);
        d.put("src_name", "Bang Rak Shop");
        d.put("src_phone", "021234567");
        d.put("src_country_code", "TH");
        d.put("src_country_name", "Thailand");
        d.put("src_province_code", "TH01");
        d.put("src_province_name", "Bangkok");
        d.put("src_city_code", "TH0101");
        d.put("src_city_name", "Bang Rak");
        d.put("src_district_code", "TH010101");
        d.put("src_district_name", "Silom");
        d.put("src_detail_address", "1 Silom Road");
        d.put("src_postal_code", "10500");
        d.put("dst_name", parcel.dstName);
        d.put("dst_phone", parcel.dstPhone);
        d.put("dst_home_phone", null);
        d.put("dst_country_code", "TH");
        d.put("dst_country_name", "Thailand");
        d.put("dst_province_code", "TH01");
        d.put("dst_province_name", "Bangkok");
        d.put("dst_city_code", "TH0101");
        d.put("dst_city_name", "Bang Rak");
        d.put("dst_district_code", "TH010101");
        d.put("dst_district_name", "Silom");
        d.put("dst_detail_address", parcel.dstAddress);
        d.put("dst_postal_code", parcel.dstPostalCode);
        d.put("printing_count", parcel.printingCount);
        d.put("print_enabled", true);
        return CourierServer.envelope(1, "success", d);
    }

    Object changeAddress(JsonObject json) {
        Parcel parcel = parcel(str(json, "pno"));
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + str(json, "pno") + " not found", null);
        }
        String name = str(json, "dst_name");
        String phone = str(json, "dst_phone");
        String address = str(json, "dst_detail_address");
        if (name == null || name.trim().isEmpty() || phone == null || phone.trim().isEmpty()
                || address == null || address.trim().isEmpty()) {
            return CourierServer.envelope(0, "The receiver's name, phone and address are required", null);
        }
        parcel.dstName = name;
        parcel.dstPhone = phone;
        parcel.dstAddress = address;
        String postal = str(json, "dst_postal_code");
        if (postal != null) {
            parcel.dstPostalCode = postal;
        }
        parcel.printingCount++;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pno", parcel.pno);
        d.put("recent_pno", parcel.pno);
        d.put("dst_name", parcel.dstName);
        d.put("dst_phone", parcel.dstPhone);
        d.put("dst_detail_address", parcel.dstAddress);
        d.put("dst_postal_code", parcel.dstPostalCode);
        d.put("printing_count", parcel.printingCount);
        return CourierServer.envelope(1, "success", d);
    }
}
