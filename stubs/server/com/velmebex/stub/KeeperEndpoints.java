// Stand-in for the courier server's warehouse-keeper endpoints (shipment, arrival, hold, change address,
// bag sealing, vehicle unloading and dispatch, vehicle events, stock count, the return parcel of a parcel to be returned,
// the next store of each van (the one after the keeper's store on its line), the keeper's re-weigh, which another part's
// parcel then weighs): it keeps the store's parcels, van proofs, scans, held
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
        /** "In warehouse", or RETURN ("To be returned": a scan into the warehouse is refused until its return parcel is made) */
        public String state = "In warehouse";
        /** the return parcel made for it (create_return_parcel), null until then */
        public String returnPno;
        /** weight (g) and size (cm) as the courier entered them at pickup */
        public int weight = 1200;
        public int length = 20;
        public int width = 15;
        public int height = 10;
        /** weight and size the keeper measured in the store; null until re-weighed */
        public Integer keeperWeight;
        public Integer keeperLength;
        public Integer keeperWidth;
        public Integer keeperHeight;
        /** photos the keeper sent with the re-weigh (image_keys), each uploaded to a fleet upload address */
        public List<String> keeperImages = new ArrayList<>();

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
        /** the van checked in at the store (inbound attendance) */
        public boolean checkedIn;
        /** the van's check-in needs a photo of it */
        public boolean needPictures;
        /** the photos its check-in came with (in_bound_attendance_images): image name -> image key */
        public final Map<String, String> checkInImages = new LinkedHashMap<>();
        /** parcels that arrived off this van (arrival scans), in scan order */
        public final List<String> arrived = new ArrayList<>();
        /** unloading of this van was declared finished (end_of_unloading) */
        public boolean unloadingFinished;
        /** seal numbers recorded when the van was opened for unloading */
        public final List<String> seals = new ArrayList<>();
        public boolean unloaded;
        /** seal numbers the van was closed with when it left (outbound), and whether it has left */
        public final List<String> outboundSeals = new ArrayList<>();
        public boolean dispatched;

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
    /** delivery marks couriers left on parcels: pno -> marker category (texts in MARK_TEXTS) */
    public final Map<String, Integer> marks = new ConcurrentHashMap<>();
    static final Map<Integer, String> MARK_TEXTS = Map.of(2, "Customer asked to reschedule", 3, "Customer not at home");
    /** held parcels: pno -> detained marker category */
    public final Map<String, Integer> detained = new ConcurrentHashMap<>();
    /** sealed bags: pack no -> parcel numbers */
    public final Map<String, List<String>> packs = new ConcurrentHashMap<>();
    /** where each sealed bag was sealed and where it is to be opened: pack no -> {seal store id, unseal store id} */
    public final Map<String, String[]> packStores = new ConcurrentHashMap<>();
    /** when each sealed bag was sealed (seconds): pack no -> time */
    public final Map<String, Long> packSealedAt = new ConcurrentHashMap<>();
    /** names of the stores that are no van line's next store */
    final Map<String, String> storeNames = new ConcurrentHashMap<>(Map.of("TH00", "Bangkok Hub", "TH01010101", "Bang Rak"));
    /** parcels counted by the stock count */
    public final Set<String> counted = new LinkedHashSet<>();
    /** opened bags: pack no -> parcel numbers scanned out of it */
    public final Map<String, List<String>> opened = new ConcurrentHashMap<>();
    /** parcels received into the warehouse (receive scan), in scan order */
    public final List<String> received = new ArrayList<>();
    /** pickups received into the warehouse by the keeper (storekeeper_pickup_warehouse), in scan order */
    public final List<String> pickupsReceived = new ArrayList<>();

    /** Vehicle events registered (fleet/abnormal/add): proof id, abnormal type, image keys, remark. */
    public final List<Map<String, Object>> carEvents = new ArrayList<>();
    /** Photo keys handed out by the fleet upload addresses (vehicle events, signatures, van and seal photos), and the bytes PUT under each. */
    public final Map<String, byte[]> fleetPhotos = new ConcurrentHashMap<>();
    /** Where each fleet upload address puts its photos. */
    static final Map<String, String> FLEET_UPLOADS = Map.of(
            "fleet/abnormal/upload_photos", "fleet/abnormal/",
            "fleet/autograph/upload_photos", "fleet/autograph/",
            "fleet/proof/outbound/upload_photo", "fleet/outbound/",
            "fleet/proof/upload_photos", "fleet/seal/",
            "fleet/inbound/unusual/upload_photos", "fleet/unusual/",
            "fleet/inbound/attendance/upload_photos", "fleet/attendance/");
    /** Bag labels printed for this store and not sealed yet: bag no -> the store the bag goes to. */
    public final Map<String, String> bagLabels = new ConcurrentHashMap<>();
    /** Short codes of the stores bags go to (store id -> code). */
    public final Map<String, String> storeCodes = new ConcurrentHashMap<>();
    /** What the sorting machine sorted into each chute, waiting to be bagged: sorting no -> store id and parcels. */
    public final Map<String, Map.Entry<String, List<String>>> sortingChutes = new ConcurrentHashMap<>();
    /** Stores a distribution centre packs for (DC store id -> managed store ids). */
    public final Map<String, List<String>> managedStores = new ConcurrentHashMap<>();
    /** difficult parcels handed over by the keeper (problem_submission): pno -> what was submitted */
    public final Map<String, Map<String, Object>> difficulties = new ConcurrentHashMap<>();

    static final String RETURN = "To be returned";

    /** Marker categories a keeper may hold a parcel for (the app shows them from its configuration). */
    static final Set<Integer> HOLD_CATEGORIES = Set.of(1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 14, 70);

    public KeeperEndpoints() {
        parcels.put("TH0001A", new Parcel("TH0001A", "Malee Srisuk", "0812345678", "9 Rama IV Road", "10500", "TH02"));
        parcels.put("TH0002B", new Parcel("TH0002B", "Niran Chai", "0823456789", "12 Sukhumvit 21", "10110", "TH02"));
        parcels.put("TH0003C", new Parcel("TH0003C", "Pim Dara", "0834567890", "45 Charoen Krung", "10500", "TH03"));
        parcels.put("TH0004D", new Parcel("TH0004D", "Suda Kaew", "0845678901", "7 Silom Soi 4", "10500", "TH02"));
        parcels.get("TH0004D").state = RETURN;
        Map<String, String> stores = new LinkedHashMap<>();
        stores.put("TH02", "Chiang Mai Hub");
        stores.put("TH03", "Khon Kaen Hub");
        lineStores.put("L100", stores);
        marks.put("TH0003C", 2);
        packs.put("P00001", new ArrayList<>(List.of("TH0001A", "TH0002B")));
        packStores.put("P00001", new String[] {"TH00", "TH01010101"});
        packSealedAt.put("P00001", System.currentTimeMillis() / 1000 - 3600);
        proofs.put("BKK0001", new Proof("BKK0001", "1AB-2345", "L100", "Bang Rak - North", 1));
        proofs.put("BKK0002", new Proof("BKK0002", "2CD-3456", "L100", "Bang Rak - North", 1));
        proofs.get("BKK0002").needPictures = true;
        storeCodes.put("TH02", "CNX");
        storeCodes.put("TH03", "KKC");
        storeCodes.put("TH01010101", "BRK");
        bagLabels.put("P00002", "TH02");
        sortingChutes.put("S001", Map.entry("TH02", List.of("TH0001A", "TH0002B")));
        // the Bangkok hub is a distribution centre: its bags take the parcels of the stores it manages
        storeCodes.put("TH00", "BKK");
        bagLabels.put("P00003", "TH00");
        managedStores.put("TH00", new ArrayList<>(List.of("TH02", "TH03")));
    }

    @Override
    public Object handle(CourierServer server, String method, String path, Map<String, String> query, JsonObject json,
            String body, Map<String, String> headers) {
        // A vehicle-event photo PUT by the OSS client, at /<key> or /<bucket>/<key>.
        String photoKey = path.startsWith("/fleet/fleet/") ? path.substring("/fleet/".length()) : path.substring(1);
        if ("PUT".equals(method) && fleetPhotos.containsKey(photoKey)) {
            fleetPhotos.put(photoKey, body.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            return CourierServer.envelope(1, "success", null);
        }
        if (!path.startsWith(CourierServer.COMMON)) {
            return null;
        }
        String p = path.substring(CourierServer.COMMON.length()).trim();
        Matcher m;
        if ("GET".equals(method) && (m = match("fleet/abnormal/proof/([^/]+)", p)) != null) {
            return carEventProof(server, headers, m.group(1));
        }
        if ("GET".equals(method) && FLEET_UPLOADS.containsKey(p)) {
            return fleetUploadAddress(server, headers, query.get("fileName"), FLEET_UPLOADS.get(p));
        }
        if ("POST".equals(method) && (m = match("fleet/proof/outbound/new/([^/]+)", p)) != null) {
            return dispatch(server, headers, m.group(1), json);
        }
        if ("GET".equals(method) && p.equals("pack/search/district/code")) {
            return addressBook(server, headers);
        }
        if ("GET".equals(method) && (m = match("pack/valid/search/([^/]+)", p)) != null) {
            return validBag(server, headers, m.group(1));
        }
        if ("GET".equals(method) && (m = match("pack/get_sorting/([^/]+)", p)) != null) {
            return sortingChute(server, headers, m.group(1));
        }
        if ("GET".equals(method) && (m = match("pack/search/code/([^/]+)", p)) != null) {
            return managed(m.group(1));
        }
        if ("POST".equals(method) && p.equals("fleet/abnormal/add")) {
            return addCarEvent(server, headers, json);
        }
        if ("GET".equals(method) && (m = match("fleet/proof/([^/]+)/loading_weight", p)) != null) {
            Object found = proofOrRefusal(server, headers, m.group(1));
            return found instanceof Proof ? CourierServer.envelope(1, "success", proofWeight((Proof) found)) : found;
        }
        if ("GET".equals(method) && (m = match("fleet/proof/(?:limit_shipment_warehouse/|limit_arrival_warehouse/)?(?!upload_photos$)([^/]+)", p)) != null) {
            return proof(server, headers, m.group(1));
        }
        if ("GET".equals(method) && (m = match("fleet/proof/inBound/attendance/([^/]+)/pre", p)) != null) {
            return attendancePre(server, headers, m.group(1));
        }
        if ("POST".equals(method) && (m = match("fleet/proof/inBound/attendance/([^/]+)", p)) != null) {
            return attendance(server, headers, m.group(1), json);
        }
        if ("GET".equals(method) && (m = match("fleet/van/line/store/([^/]+)", p)) != null) {
            return nextStores(m.group(1));
        }
        if ("GET".equals(method) && p.equals("fleet/van/line")) {
            return lines();
        }
        if ("GET".equals(method) && p.equals("ticket/next_store")) {
            return nextStore(server, headers, query.get("storeName"));
        }
        if ("GET".equals(method) && (m = match("fleet/proof/store_parcel/([^/]+)", p)) != null) {
            return loaded(m.group(1));
        }
        if ("POST".equals(method) && (m = match("parcels/([^/]+)/receive_warehouse_scan", p)) != null) {
            return receive(server, headers, m.group(1), received);
        }
        if ("POST".equals(method) && (m = match("parcels/([^/]+)/create_return_parcel", p)) != null) {
            return returnParcel(server, headers, m.group(1));
        }
        if ("POST".equals(method) && (m = match("parcels/([^/]+)/storekeeper_pickup_warehouse", p)) != null) {
            return receive(server, headers, m.group(1), pickupsReceived);
        }
        if ("PATCH".equals(method) && (m = match("parcels/([^/]+)/store_keeper_update_weight", p)) != null) {
            return changeWeight(server, headers, m.group(1), json);
        }
        if ("GET".equals(method) && (m = match("parcels/([^/]+)", p)) != null && parcel(m.group(1)) != null) {
            return CourierServer.envelope(1, "success", detail(parcel(m.group(1))));
        }
        if ("GET".equals(method) && (m = match("parcels/([A-Za-z0-9]+)", p)) != null && elsewhere(server, m.group(1)) != null) {
            return CourierServer.envelope(1, "success", detail(elsewhere(server, m.group(1))));
        }
        if ("GET".equals(method) && (m = match("parcels/([A-Za-z0-9]+)", p)) != null) {
            // no part knows the parcel (named calls such as parcels/difficult_upload_photo hold an underscore)
            return CourierServer.envelope(0, "Parcel " + m.group(1) + " not found", null);
        }
        if ("POST".equals(method) && (m = match("parcels/([^/]+)/arrival_warehouse_scan", p)) != null) {
            return arrivalScan(server, headers, m.group(1), json);
        }
        if ("POST".equals(method) && p.equals("parcels/end_of_unloading")) {
            return finishUnloading(json);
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
        if ("GET".equals(method) && (m = match("parcels/([^/]+)/hover_button_info", p)) != null) {
            return hoverButtonInfo(server, m.group(1));
        }
        if ("GET".equals(method) && (m = match("parcels/([^/]+)/difficulty_marker_info", p)) != null) {
            return difficultyMarkerInfo(m.group(1));
        }
        if ("POST".equals(method) && (m = match("parcels/([^/]+)/problem_submission", p)) != null) {
            return problemSubmission(server, headers, m.group(1), json);
        }
        if ("POST".equals(method) && (m = match("parcels/([^/]+)/detain_warehouse", p)) != null) {
            return detain(server, headers, m.group(1), json);
        }
        if ("POST".equals(method) && (m = match("fleet/proof/inbound/unload/([^/]+)", p)) != null) {
            return unload(server, headers, m.group(1), json);
        }
        if ("GET".equals(method) && (m = match("pack/(?:unseal/pack_verify|unseal/verify|get_unpack|get_pack)/([^/]+)", p)) != null) {
            return bagInfo(m.group(1));
        }
        if ("POST".equals(method) && p.equals("pack/unseal")) {
            return unseal(json);
        }
        if ("POST".equals(method) && p.equals("pack/seal")) {
            return seal(server.staffOf(headers), json);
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

    /** A parcel another part holds (collected on a pickup, a courier's, the parcel tools'), as the parts' lookup reads it. */
    static Map<String, Object> elsewhere(CourierServer server, String pno) {
        return ParcelToolEndpoints.of(server).find(pno);
    }

    /** The van proof a logged-in keeper asks for: the Proof, or the refusal envelope (not logged in, unknown proof). */
    Object proofOrRefusal(CourierServer server, Map<String, String> headers, String id) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        Proof proof = id == null ? null : proofs.get(id.trim().toUpperCase());
        if (proof == null) {
            return CourierServer.envelope(0, "Proof " + id + " not found", null);
        }
        return proof;
    }

    Object proof(CourierServer server, Map<String, String> headers, String id) {
        Object found = proofOrRefusal(server, headers, id);
        if (!(found instanceof Proof)) {
            return found;
        }
        return CourierServer.envelope(1, "success", proofData((Proof) found));
    }

    /** A van's proof as the vehicle-event screen shows it (CarEventBean). */
    Object carEventProof(CourierServer server, Map<String, String> headers, String id) {
        Object found = proofOrRefusal(server, headers, id);
        if (!(found instanceof Proof)) {
            return found;
        }
        Proof proof = (Proof) found;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("fleet_van_proof_id", proof.id);
        d.put("plate_number", proof.plateNumber);
        d.put("driver", "Somsak Driver");
        d.put("driver_phone", "0891234567");
        d.put("fleet_name", proof.vanLineName);
        d.put("fleet_line_tariff_van_type", 1);
        d.put("store_name", "Bang Rak DC");
        d.put("parcel_num", proof.loaded.size());
        d.put("operator_name", "");
        d.put("created_at", System.currentTimeMillis() / 1000.0);
        d.put("created_at_str", "");
        d.put("abnormal_date", "");
        d.put("abnormal_type", "");
        d.put("images", new ArrayList<>());
        d.put("operator_department", "");
        d.put("remark", "");
        return CourierServer.envelope(1, "success", d);
    }

    /** Where a fleet photo goes: this server as the OSS endpoint, a fresh key in the folder of the upload address. */
    Object fleetUploadAddress(CourierServer server, Map<String, String> headers, String fileName, String folder) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        if (fileName == null || fileName.isEmpty()) {
            return CourierServer.envelope(0, "fileName is required", null);
        }
        String key = folder + java.util.UUID.randomUUID() + "_" + fileName;
        fleetPhotos.put(key, new byte[0]);
        return server.uploadAddress("fleet", key);
    }

    /** Registers a vehicle event of a known proof, with photos that were uploaded. */
    Object addCarEvent(CourierServer server, Map<String, String> headers, JsonObject json) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        String proofId = json != null && json.has("fleet_van_proof_id") ? json.get("fleet_van_proof_id").getAsString() : "";
        if (!proofs.containsKey(proofId)) {
            return CourierServer.envelope(0, "Proof " + proofId + " not found", null);
        }
        List<String> keys = new ArrayList<>();
        if (json.has("abnormal_images") && json.get("abnormal_images").isJsonArray()) {
            for (JsonElement e : json.getAsJsonArray("abnormal_images")) {
                JsonElement k = e.getAsJsonObject().get("image_key");
                if (k != null && !k.isJsonNull() && uploaded(k.getAsString())) {
                    keys.add(k.getAsString());
                }
            }
        }
        if (keys.isEmpty()) {
            return CourierServer.envelope(0, "Please take a photo", null);
        }
        Map<String, Object> event = new LinkedHashMap<>();
        event.put("fleet_van_proof_id", proofId);
        event.put("abnormal_type", json.has("abnormal_type") ? json.get("abnormal_type").getAsInt() : -1);
        event.put("image_keys", keys);
        event.put("remark", json.has("remark") && !json.get("remark").isJsonNull() ? json.get("remark").getAsString() : null);
        synchronized (carEvents) {
            carEvents.add(event);
        }
        return CourierServer.envelope(1, "success", null);
    }

    /** Whether a photo was PUT under a key that a fleet upload address handed out. */
    boolean uploaded(String key) {
        byte[] bytes = key == null ? null : fleetPhotos.get(key);
        return bytes != null && bytes.length > 0;
    }

    /** The image key of an {image_key, image_name} object of a request, or null. */
    static String imageKey(JsonObject json, String field) {
        JsonElement e = json == null ? null : json.get(field);
        return e == null || !e.isJsonObject() ? null : str(e.getAsJsonObject(), "image_key");
    }

    /** The seal numbers of a request's fleet_bound_images. */
    static List<String> sealsOf(JsonObject json) {
        List<String> seals = new ArrayList<>();
        JsonElement e = json == null ? null : json.get("fleet_bound_images");
        if (e != null && e.isJsonArray()) {
            for (JsonElement s : e.getAsJsonArray()) {
                seals.add(s.getAsJsonObject().get("sealing_number").getAsString());
            }
        }
        return seals;
    }

    /** The van leaves: its seal numbers, a photo of it (one, or front and back) and the keeper's signature are required; a van leaves once. */
    Object dispatch(CourierServer server, Map<String, String> headers, String id, JsonObject json) {
        Object found = proofOrRefusal(server, headers, id);
        if (!(found instanceof Proof)) {
            return found;
        }
        Proof proof = (Proof) found;
        if (proof.dispatched) {
            return CourierServer.envelope(0, "Van " + proof.plateNumber + " has already left", null);
        }
        List<String> seals = sealsOf(json);
        if (seals.isEmpty()) {
            return CourierServer.envelope(0, "Scan the seal numbers first", null);
        }
        boolean photo = uploaded(imageKey(json, "outbound_image"));
        JsonElement list = json.get("outbound_image_list");
        if (!photo && list != null && list.isJsonArray() && list.getAsJsonArray().size() > 0) {
            photo = true;
            for (JsonElement e : list.getAsJsonArray()) {
                photo &= uploaded(str(e.getAsJsonObject(), "image_key"));
            }
        }
        if (!photo) {
            return CourierServer.envelope(0, "Take a photo of the van", null);
        }
        if (!uploaded(imageKey(json, "outbound_autograph_image"))) {
            return CourierServer.envelope(0, "Sign for the van first", null);
        }
        proof.outboundSeals.addAll(seals);
        proof.dispatched = true;
        return CourierServer.envelope(1, "success", null);
    }

    /** The packing address book (PackageBaseData): for each parcel's area key (first six characters _ last character), the store it goes to. */
    Object addressBook(CourierServer server, Map<String, String> headers) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        List<Map<String, Object>> districts = new ArrayList<>();
        for (Parcel parcel : parcels.values()) {
            if (parcel.pno.length() < 7 || parcel.nextStoreId == null) {
                continue;
            }
            Map<String, Object> item = new LinkedHashMap<>();
            item.put("sk", parcel.pno.substring(0, 6) + "_" + parcel.pno.substring(parcel.pno.length() - 1));
            item.put("sd", parcel.nextStoreId);
            item.put("sn", storeName(parcel.nextStoreId));
            item.put("sc", storeCodes.getOrDefault(parcel.nextStoreId, parcel.nextStoreId));
            item.put("hc", "H1");
            item.put("hn", "1");
            item.put("sm", null);
            districts.add(item);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("district_no", districts);
        d.put("city_no", new ArrayList<>());
        return CourierServer.envelope(1, "success", d);
    }

    String storeName(String storeId) {
        if (storeNames.containsKey(storeId)) {
            return storeNames.get(storeId);
        }
        for (Map<String, String> stores : lineStores.values()) {
            if (stores.containsKey(storeId)) {
                return stores.get(storeId);
            }
        }
        return storeId;
    }

    /** A bag label scanned to start packing (ValidPackData): a store bag for the store the label was printed for. */
    Object validBag(CourierServer server, Map<String, String> headers, String bagNo) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        String no = bagNo.trim().toUpperCase();
        if (packs.containsKey(no)) {
            return CourierServer.envelope(0, "Bag " + no + " is already sealed", null);
        }
        String storeId = bagLabels.get(no);
        if (storeId == null) {
            return CourierServer.envelope(0, "Bag " + no + " not found", null);
        }
        Map<String, Object> store = new LinkedHashMap<>();
        store.put("id", storeId);
        store.put("category", 1);
        store.put("name", storeName(storeId));
        store.put("abbreviation", storeCodes.getOrDefault(storeId, storeId));
        store.put("sorting_code", storeCodes.getOrDefault(storeId, storeId));
        // 2: a DC whose managed stores the app loads (pack/search/code); 3: the bag takes only parcels for this store
        store.put("pack_store_category", managedStores.getOrDefault(storeId, List.of()).isEmpty() ? 3 : 2);
        store.put("hub_code", "H1");
        store.put("hub_no", "1");
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pack_category", 2);
        d.put("pack_no_enabled", true);
        d.put("pack_store_dto", store);
        return CourierServer.envelope(1, "success", d);
    }

    /** A sorting machine's chute scanned to bag what it sorted (SortingPackageInfo): its store and parcels not bagged yet. */
    Object sortingChute(CourierServer server, Map<String, String> headers, String sortingNo) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        String no = sortingNo.trim().toUpperCase();
        Map.Entry<String, List<String>> chute = sortingChutes.get(no);
        if (chute == null) {
            return CourierServer.envelope(0, "Sorting number " + no + " not found", null);
        }
        List<String> bagged = new ArrayList<>();
        packs.values().forEach(bagged::addAll);
        List<Map<String, Object>> detail = new ArrayList<>();
        for (String pno : chute.getValue()) {
            if (bagged.contains(pno)) {
                continue;
            }
            Map<String, Object> parcel = new LinkedHashMap<>();
            parcel.put("id", pno);
            parcel.put("batch_no", no);
            parcel.put("abbreviation", storeCodes.getOrDefault(chute.getKey(), chute.getKey()));
            parcel.put("pno", pno);
            detail.add(parcel);
        }
        if (detail.isEmpty()) {
            return CourierServer.envelope(0, "Everything sorted into " + no + " is already bagged", null);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", no);
        d.put("sorting_store_id", chute.getKey());
        d.put("sorting_store_name", storeName(chute.getKey()));
        d.put("pack_sorting_source_detail", detail);
        d.put("sorting_number", no);
        d.put("hub_code", "H1");
        d.put("pack_store_category", 3);
        d.put("dc_child", managedStores.getOrDefault(chute.getKey(), List.of()));
        return CourierServer.envelope(1, "success", d);
    }

    /** The stores a distribution centre packs for. */
    Object managed(String storeId) {
        List<String> stores = managedStores.get(storeId.trim().toUpperCase());
        if (stores == null) {
            return CourierServer.envelope(0, "Store " + storeId + " manages no stores", null);
        }
        return CourierServer.envelope(1, "success", new ArrayList<>(stores));
    }

    Map<String, Object> proofData(Proof proof) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("id", proof.id);
        d.put("plate_number", proof.plateNumber);
        d.put("driver", "Somsak Driver");
        d.put("van_line_id", proof.vanLineId);
        d.put("van_line_name", proof.vanLineName);
        d.put("van_line_mode", proof.vanLineMode);
        d.put("unloading_enabled", !proof.unloadingFinished);
        d.put("hub_enabled", true);
        d.put("proof_weight", proofWeight(proof));
        return d;
    }

    /** What a van carries (ProofWeightInfo): its loaded parcels, their weight in g (the keeper's if re-weighed) and its limit. */
    Map<String, Object> proofWeight(Proof proof) {
        long total = 0;
        for (String pno : proof.loaded) {
            Parcel parcel = parcels.get(pno);
            total += parcel.keeperWeight != null ? parcel.keeperWeight : parcel.weight;
        }
        Map<String, Object> weight = new LinkedHashMap<>();
        weight.put("id", proof.id);
        weight.put("parcel_num", proof.loaded.size());
        weight.put("parcel_weight", total);
        weight.put("loading_weight", 3000000L);
        return weight;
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

    /**
     * The stores the keeper's vans go on to (ticket/next_store, StationInfo): on each van's line, the store after the
     * keeper's own (the line's first, the van starting at the keeper's store); storeName narrows them by code or name.
     */
    Object nextStore(CourierServer server, Map<String, String> headers, String storeName) {
        CourierServer.Staff staff = server.staffOf(headers);
        if (staff == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        Map<String, Map<String, Object>> out = new LinkedHashMap<>();
        for (Proof proof : proofs.values()) {
            List<String> route = new ArrayList<>(lineStores.getOrDefault(proof.vanLineId, Map.of()).keySet());
            int next = route.indexOf(staff.storeId) + 1;
            if (next < route.size()) {
                String id = route.get(next);
                String name = storeName(id);
                if (storeName == null || (id + " " + name).toLowerCase().contains(storeName.trim().toLowerCase())) {
                    out.put(id, Map.of("id", id, "name", name, "next_store_short_name", id));
                }
            }
        }
        return CourierServer.envelope(1, "success", new ArrayList<>(out.values()));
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
        Integer category = detained.containsKey(parcel.pno) ? detained.get(parcel.pno) : marks.get(parcel.pno);
        d.put("marker_category", category);
        d.put("text", category == null ? null : MARK_TEXTS.getOrDefault(category, "Held (" + category + ")"));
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

    /**
     * Scan-dial: the phone of the parcel's receiver, and the forwarding number the main part holds for that phone (none
     * when the receiver shows it); state 3 once the parcel has been handed over as difficult.
     */
    Object hoverButtonInfo(CourierServer server, String pno) {
        Parcel parcel = parcel(pno);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " not found", null);
        }
        String fnumber = null;
        for (CourierServer.Endpoints part : server.parts) {
            if (part instanceof MainEndpoints) {
                for (Map.Entry<String, String> f : ((MainEndpoints) part).forwardNumbers.entrySet()) {
                    if (f.getValue().equals(parcel.dstPhone)) fnumber = f.getKey();
                }
            }
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("dst_phone", parcel.dstPhone);
        d.put("state", difficulties.containsKey(parcel.pno) ? 3 : 1);
        d.put("fnumber", fnumber);
        return CourierServer.envelope(1, "success", d);
    }

    /**
     * The difficult-parcel screen's lookup: the parcel's mark (the courier's, or the keeper's earlier
     * difficulty report); a held parcel answers type 3, which the app refuses to hand over.
     */
    Object difficultyMarkerInfo(String pno) {
        Object info = markerInfo(pno);
        @SuppressWarnings("unchecked")
        Map<String, Object> d = (Map<String, Object>) ((Map<String, Object>) info).get("data");
        if (d == null) return info;
        Map<String, Object> reported = difficulties.get(d.get("id"));
        if (reported != null) {
            d.put("marker_category", reported.get("difficulty_marker_category"));
            d.put("text", "Reported as difficult (" + reported.get("difficulty_marker_category") + ")");
        }
        d.put("type", detained.containsKey(d.get("id")) ? 3 : 0);
        d.put("state", 0);
        return info;
    }

    /** The keeper hands a difficult parcel over: a reason is required and every photo key must have been uploaded. */
    Object problemSubmission(CourierServer server, Map<String, String> headers, String pno, JsonObject json) {
        CourierServer.Staff staff = server.staffOf(headers);
        if (staff == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        Parcel parcel = parcel(pno);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " not found", null);
        }
        JsonElement c = json.get("difficulty_marker_category");
        if (c == null || c.isJsonNull() || c.getAsInt() <= 0) {
            return CourierServer.envelope(0, "Choose the problem of the parcel", null);
        }
        List<String> keys = new ArrayList<>();
        JsonElement k = json.get("image_keys");
        if (k != null && k.isJsonArray()) {
            for (JsonElement e : k.getAsJsonArray()) keys.add(e.getAsString());
        }
        for (String key : keys) {
            if (!BackyardEndpoints.of(server).objects.containsKey(key)) {
                return CourierServer.envelope(0, "The photo " + key + " was not uploaded", null);
            }
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("staff_id", staff.id);
        d.put("difficulty_marker_category", c.getAsInt());
        d.put("remark", str(json, "remark"));
        d.put("image_keys", keys);
        JsonElement contraband = json.get("difficulty_contraband_category");
        d.put("difficulty_contraband_category", contraband == null || contraband.isJsonNull() ? null : contraband.getAsInt());
        difficulties.put(parcel.pno, d);
        parcel.state = "Difficult parcel";
        return CourierServer.envelope(1, "success", new LinkedHashMap<String, Object>());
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

    /** The van is opened for unloading: its seal numbers and the keeper's signature are required; a van is unloaded once. */
    Object unload(CourierServer server, Map<String, String> headers, String proofId, JsonObject json) {
        Object found = proofOrRefusal(server, headers, proofId);
        if (!(found instanceof Proof)) {
            return found;
        }
        Proof proof = (Proof) found;
        if (proof.unloaded) {
            return CourierServer.envelope(0, "This van has already been unloaded", null);
        }
        List<String> seals = sealsOf(json);
        if (seals.isEmpty()) {
            return CourierServer.envelope(0, "Scan the seal numbers first", null);
        }
        if (!uploaded(imageKey(json, "outbound_autograhph_image"))) {
            return CourierServer.envelope(0, "Sign for the van first", null);
        }
        proof.seals.addAll(seals);
        proof.unloaded = true;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("created_at", System.currentTimeMillis() / 1000.0);
        d.put("driver", "Somsak Driver");
        d.put("id", proof.id);
        d.put("plate_number", proof.plateNumber);
        d.put("proof_id", proof.id);
        return CourierServer.envelope(1, "success", d);
    }

    Object seal(CourierServer.Staff keeper, JsonObject json) {
        String packNo = str(json, "pack_no");
        if (packNo == null || packNo.trim().isEmpty()) {
            return CourierServer.envelope(0, "Scan the bag number", null);
        }
        packNo = packNo.trim().toUpperCase();
        JsonElement pnos = json.get("recent_pnos");
        if (pnos == null || !pnos.isJsonArray() || pnos.getAsJsonArray().size() == 0) {
            return CourierServer.envelope(0, "The bag has no parcels", null);
        }
        if (packs.containsKey(packNo)) {
            return CourierServer.envelope(0, "Bag " + packNo + " is already sealed", null);
        }
        if (!bagLabels.containsKey(packNo)) {
            return CourierServer.envelope(0, "Bag " + packNo + " not found", null);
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
            packStores.put(packNo, new String[] {keeper == null ? "" : keeper.storeId, bagLabels.remove(packNo)});
            packSealedAt.put(packNo, System.currentTimeMillis() / 1000);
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

    /** What a receive scan answers (ReceiveReturnData): the parcel with its weights and the keeper who scanned it. */
    Map<String, Object> receiveReturn(Parcel parcel, CourierServer.Staff staff) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pno", parcel.pno);
        d.put("recent_pno", parcel.pno);
        d.put("pno_display", parcel.pno);
        d.put("weight", parcel.weight);
        d.put("staff_info_id", staff.id);
        d.put("staff_info_name", staff.name);
        d.put("store_weight", parcel.weight);
        d.put("exhibition_weight", parcel.keeperWeight != null ? parcel.keeperWeight : parcel.weight);
        d.put("weighing_category", 1);
        d.put("weighing_category_note", "");
        d.put("store_length", parcel.length);
        d.put("store_width", parcel.width);
        d.put("store_height", parcel.height);
        d.put("speed_enabled", false);
        d.put("missing_weighting_enabled", false);
        d.put("store_keeper_weight", parcel.keeperWeight);
        d.put("store_keeper_length", parcel.keeperLength);
        d.put("store_keeper_width", parcel.keeperWidth);
        d.put("store_keeper_height", parcel.keeperHeight);
        d.put("client_id", "CL0001");
        d.put("order_weight", parcel.weight);
        d.put("re_weight_consumer", false);
        return d;
    }

    Object receive(CourierServer server, Map<String, String> headers, String pno, List<String> into) {
        CourierServer.Staff staff = server.staffOf(headers);
        if (staff == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        Parcel parcel = parcel(pno);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " not found", null);
        }
        if (RETURN.equals(parcel.state) && parcel.returnPno == null) {
            return CourierServer.envelope(101868, "Parcel " + parcel.pno + " is to be returned to its sender: print its return label", null);
        }
        synchronized (into) {
            if (!into.contains(parcel.pno)) {
                into.add(parcel.pno);
            }
        }
        parcel.state = "In warehouse";
        return CourierServer.envelope(1, "success", receiveReturn(parcel, staff));
    }

    /**
     * The return parcel of a parcel to be returned (ParcelData, as its label prints it): from the parcel's receiver back
     * to its sender, with the parcel's weight and size. It is made once, and the parcel search finds it.
     */
    Object returnParcel(CourierServer server, Map<String, String> headers, String pno) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        Parcel parcel = parcel(pno);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " not found", null);
        }
        if (!RETURN.equals(parcel.state)) {
            return CourierServer.envelope(0, "Parcel " + parcel.pno + " is not to be returned", null);
        }
        ParcelToolEndpoints tools = ParcelToolEndpoints.of(server);
        if (parcel.returnPno == null) {
            parcel.returnPno = "RT" + parcel.pno;
            Map<String, Object> r = tools.addParcel(parcel.returnPno, parcel.dstName, parcel.dstPhone, "Sender of " + parcel.pno,
                    "021234567", false);
            for (String k : "country_code country_name province_code province_name city_code city_name district_code district_name detail_address postal_code".split(" ")) {
                r.put("dst_" + k, r.get("src_" + k));
            }
            r.put("src_detail_address", parcel.dstAddress);
            r.put("src_postal_code", parcel.dstPostalCode);
            r.put("weight", parcel.keeperWeight != null ? parcel.keeperWeight : parcel.weight);
            r.put("length", parcel.length);
            r.put("width", parcel.width);
            r.put("height", parcel.height);
        }
        return CourierServer.envelope(1, "success", tools.label(tools.parcels.get(parcel.returnPno)));
    }

    /** The parcel's detail (DetailParcelData) as the re-weigh screen lists it. */
    Map<String, Object> detail(Parcel parcel) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pno", parcel.pno);
        d.put("recent_pno", parcel.pno);
        d.put("pno_display", parcel.pno);
        d.put("express_category", 1);
        d.put("express_category_text", "Standard");
        d.put("weight", parcel.weight);
        d.put("store_weight", parcel.weight);
        d.put("courier_weight", parcel.weight);
        d.put("exhibition_weight", parcel.keeperWeight != null ? parcel.keeperWeight : parcel.weight);
        d.put("length", parcel.length);
        d.put("width", parcel.width);
        d.put("height", parcel.height);
        d.put("store_length", parcel.length);
        d.put("store_width", parcel.width);
        d.put("store_height", parcel.height);
        d.put("store_keeper_weight", parcel.keeperWeight);
        d.put("store_keeper_length", parcel.keeperLength);
        d.put("store_keeper_width", parcel.keeperWidth);
        d.put("store_keeper_height", parcel.keeperHeight);
        d.put("exhibition_length", parcel.keeperLength != null ? parcel.keeperLength : parcel.length);
        d.put("exhibition_width", parcel.keeperWidth != null ? parcel.keeperWidth : parcel.width);
        d.put("exhibition_height", parcel.keeperHeight != null ? parcel.keeperHeight : parcel.height);
        d.put("weighing_category", 1);
        d.put("dst_name", parcel.dstName);
        d.put("dst_phone", parcel.dstPhone);
        d.put("dst_detail_address", parcel.dstAddress);
        d.put("dst_postal_code", parcel.dstPostalCode);
        d.put("state", parcel.state);
        d.put("client_id", "CL0001");
        d.put("max_weight", 50000);
        d.put("max_length", 100);
        d.put("max_width", 100);
        d.put("max_height", 100);
        d.put("max_sum_of_lwh", 280);
        return d;
    }

    /**
     * Another part's parcel as the re-weigh and tips-off screens read it (DetailParcelData): its own record, with the
     * sides shown being the keeper's where re-weighed, else the store's or the courier's.
     */
    static Map<String, Object> detail(Map<String, Object> parcel) {
        Map<String, Object> d = new LinkedHashMap<>(parcel);
        for (String side : new String[] {"length", "width", "height"}) {
            Object shown = parcel.get("store_keeper_" + side);
            shown = shown != null ? shown : parcel.get("store_" + side);
            d.put("exhibition_" + side, shown != null ? shown : parcel.getOrDefault(side, 0));
        }
        d.putIfAbsent("store_weight", parcel.get("weight"));
        d.putIfAbsent("courier_weight", parcel.get("weight"));
        return d;
    }

    Object changeWeight(CourierServer server, Map<String, String> headers, String pno, JsonObject json) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        Parcel parcel = parcel(pno);
        Map<String, Object> held = parcel == null ? elsewhere(server, pno) : null;
        if (parcel == null && held == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " not found", null);
        }
        JsonElement w = json.get("weight");
        if (w == null || w.isJsonNull() || w.getAsInt() <= 0) {
            return CourierServer.envelope(0, "Enter the parcel's weight", null);
        }
        if (w.getAsInt() > 50000) {
            return CourierServer.envelope(0, "The weight is over 50 kg", null);
        }
        List<String> images = new ArrayList<>();
        JsonElement k = json.get("image_keys");
        if (k != null && k.isJsonArray()) {
            for (JsonElement e : k.getAsJsonArray()) {
                if (!fleetPhotos.containsKey(e.getAsString())) {
                    return CourierServer.envelope(0, "The photo " + e.getAsString() + " was not uploaded", null);
                }
                images.add(e.getAsString());
            }
        }
        if (held != null) {
            // on the parcel's own record, as the app shows it after the change (weight shown, the store's sides), and its
            // weight and sides, which its pickup's detail, total and receipt read; the courier's and the store's weights stay
            held.putIfAbsent("courier_weight", held.get("weight"));
            held.putIfAbsent("store_weight", held.get("weight"));
            held.put("weight", w.getAsInt());
            held.put("store_keeper_weight", w.getAsInt());
            held.put("exhibition_weight", w.getAsInt());
            for (String side : new String[] {"length", "width", "height"}) {
                held.put("store_keeper_" + side, intOrNull(json, side));
                held.put("store_" + side, intOrNull(json, side));
                held.put(side, intOrNull(json, side));
            }
        } else {
            parcel.keeperImages = images;
            parcel.keeperWeight = w.getAsInt();
            parcel.keeperLength = intOrNull(json, "length");
            parcel.keeperWidth = intOrNull(json, "width");
            parcel.keeperHeight = intOrNull(json, "height");
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("exhibition_weight", w.getAsInt());
        d.put("parcel_info_list", new ArrayList<>());
        d.put("replacement_enabled", false);
        d.put("replacement_enabled_display", "");
        return CourierServer.envelope(1, "success", d);
    }

    static Integer intOrNull(JsonObject json, String key) {
        JsonElement e = json.get(key);
        return e == null || e.isJsonNull() ? null : e.getAsInt();
    }

    Object arrivalScan(CourierServer server, Map<String, String> headers, String pno, JsonObject json) {
        if (server.staffOf(headers) == null) {
            return CourierServer.envelope(100112, "Please log in again", null);
        }
        Parcel parcel = parcel(pno);
        if (parcel == null) {
            return CourierServer.envelope(0, "Parcel " + pno + " not found", null);
        }
        String proofId = str(json, "proof_id");
        Proof proof = proofId == null ? null : proofs.get(proofId);
        if (proof == null) {
            return CourierServer.envelope(0, "Scan the van's proof first", null);
        }
        synchronized (proof.arrived) {
            if (!proof.arrived.contains(parcel.pno)) {
                proof.arrived.add(parcel.pno);
            }
        }
        parcel.state = "Arrived";
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pno", parcel.pno);
        d.put("recent_pno", parcel.pno);
        d.put("pno_display", parcel.pno);
        d.put("express_category", 1);
        d.put("express_category_text", "Standard");
        d.put("previous_store_id", "TH00");
        d.put("previous_store_name", "Bangkok Hub");
        d.put("exhibition_weight", parcel.keeperWeight != null ? parcel.keeperWeight : parcel.weight);
        d.put("weighing_category", 1);
        d.put("store_length", parcel.length);
        d.put("store_width", parcel.width);
        d.put("store_height", parcel.height);
        d.put("speed_enabled", false);
        d.put("client_id", "CL0001");
        return CourierServer.envelope(1, "success", d);
    }

    Object finishUnloading(JsonObject json) {
        String proofId = str(json, "proof_id");
        Proof proof = proofId == null ? null : proofs.get(proofId.trim().toUpperCase());
        if (proof == null) {
            return CourierServer.envelope(0, "Proof " + proofId + " not found", null);
        }
        if (proof.unloadingFinished) {
            return CourierServer.envelope(102116, "Unloading of this van is already finished", null);
        }
        proof.unloadingFinished = true;
        return CourierServer.envelope(1, "success", null);
    }

    /** A sealed bag as the open and bag-search screens show it (PackageInfoReturn). */
    Object bagInfo(String packNo) {
        List<String> inside = packs.get(packNo.trim().toUpperCase());
        if (inside == null) {
            return CourierServer.envelope(0, "Bag " + packNo + " not found", null);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pack_no", packNo.trim().toUpperCase());
        // sealed where its keeper works, opened at the store its label was printed for
        String[] stores = packStores.get(packNo.trim().toUpperCase());
        d.put("seal_store_id", stores[0]);
        d.put("seal_store_name", storeName(stores[0]));
        d.put("unseal_store_id", stores[1]);
        d.put("unseal_store_name", storeName(stores[1]));
        d.put("es_unseal_storeId", stores[1]);
        d.put("es_unseal_store_name", storeName(stores[1]));
        // its direction is the code of the store it goes to, for the bag and each parcel sealed in it
        String code = storeCodes.getOrDefault(stores[1], stores[1]);
        d.put("direction_store_code", code);
        d.put("seal_count", inside.size());
        List<Map<String, Object>> details = new ArrayList<>();
        for (String pno : inside) {
            Map<String, Object> p = new LinkedHashMap<>();
            p.put("current_pno", pno);
            p.put("abbreviation", code);
            p.put("abnormal", false);
            p.put("direction_store_code", code);
            details.add(p);
        }
        d.put("pack_seal_details", details);
        // its route so far: sealed at its store
        Map<String, Object> sealed = new LinkedHashMap<>();
        sealed.put("id", 1);
        sealed.put("store_id", stores[0]);
        sealed.put("store_name", storeName(stores[0]));
        sealed.put("route_action", "SEAL");
        sealed.put("route_action_text", "Sealed");
        sealed.put("remark", "");
        sealed.put("routed_at", (double) packSealedAt.get(packNo.trim().toUpperCase()));
        sealed.put("unseal_count", 0);
        d.put("pack_routes", new ArrayList<>(List.of(sealed)));
        d.put("pack_category", 2);
        d.put("invalid_pack_no_flag", false);
        return CourierServer.envelope(1, "success", d);
    }

    /** Opens a bag: the parcels scanned out of it; a bag with parcels not scanned is opened only when the keeper confirms (continue_flag). */
    Object unseal(JsonObject json) {
        String packNo = str(json, "pack_no");
        List<String> inside = packNo == null ? null : packs.get(packNo.trim().toUpperCase());
        if (inside == null) {
            return CourierServer.envelope(0, "Bag " + packNo + " not found", null);
        }
        List<String> scanned = new ArrayList<>();
        JsonElement pnos = json.get("recent_pnos");
        if (pnos != null && pnos.isJsonArray()) {
            for (JsonElement e : pnos.getAsJsonArray()) {
                scanned.add(e.getAsString().toUpperCase());
            }
        }
        if (scanned.isEmpty()) {
            return CourierServer.envelope(0, "Scan the parcels in the bag", null);
        }
        List<String> missing = new ArrayList<>();
        for (String pno : inside) {
            if (!scanned.contains(pno)) {
                missing.add(pno);
            }
        }
        JsonElement force = json.get("continue_flag");
        if (!missing.isEmpty() && (force == null || force.isJsonNull() || !force.getAsBoolean())) {
            return CourierServer.envelope(101207, "Not scanned yet: " + String.join(", ", missing) + ". Open the bag anyway?", null);
        }
        packs.remove(packNo.trim().toUpperCase());
        opened.put(packNo.trim().toUpperCase(), scanned);
        for (String pno : scanned) {
            Parcel parcel = parcel(pno);
            if (parcel != null) {
                parcel.state = "In warehouse";
            }
        }
        return CourierServer.envelope(1, "success", null);
    }

    /** Whether the van's check-in needs a photo (the proof's needPictures). */
    Object attendancePre(CourierServer server, Map<String, String> headers, String id) {
        Object found = proofOrRefusal(server, headers, id);
        if (!(found instanceof Proof)) {
            return found;
        }
        Proof proof = (Proof) found;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("need_pictures", proof.needPictures);
        d.put("plate_number", proof.plateNumber);
        return CourierServer.envelope(1, "success", d);
    }

    /** Checks the van in at the store, keeping the photos it came with; a second check-in is refused with the first one's data (102111). */
    Object attendance(CourierServer server, Map<String, String> headers, String id, JsonObject json) {
        Object found = proofOrRefusal(server, headers, id);
        if (!(found instanceof Proof)) {
            return found;
        }
        Proof proof = (Proof) found;
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("created_at", System.currentTimeMillis() / 1000.0);
        d.put("driver", "Somsak Driver");
        d.put("id", proof.id);
        d.put("plate_number", proof.plateNumber);
        d.put("proof_id", proof.id);
        d.put("attendance_enabled", false);
        if (proof.checkedIn) {
            return CourierServer.envelope(102111, "Van " + proof.plateNumber + " has already checked in", d);
        }
        proof.checkedIn = true;
        JsonElement images = json.get("in_bound_attendance_images");
        if (images != null && images.isJsonArray()) {
            for (JsonElement e : images.getAsJsonArray()) {
                proof.checkInImages.put(str(e.getAsJsonObject(), "image_name"), str(e.getAsJsonObject(), "image_key"));
            }
        }
        return CourierServer.envelope(1, "success", d);
    }
}
