package com.velmebex.stub;

import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The delivery endpoints: handover scan (refused for a parcel never scanned for pickup or whose pickup was cancelled,
 * until the courier picks it up again), deliver and sign, delivery marks, exchange and return-receipt
 * delivery, transfer to a colleague, COD collection (SCB and AirPay QR, FlashPay credit) with the
 * payment evidence, and the call log (scan-dial's too). The payment providers' side is played here: a QR payment stays
 * unpaid until a test calls {@code POST /stub/payment/{pno}/paid}, or the courier stores the proof of the customer's
 * transfer, which the delivery then takes as paid. A parcel may carry the courier's reward for delivering it, which
 * delivery_confirm and message/deliveryReward answer.
 * Parcels live in {@link #parcels}; what one call stores a later call reads.
 */
public class DeliveryEndpoints implements CourierServer.Endpoints {

    /** A parcel out for delivery. state 0 = unfinished, 1 = delivered. */
    public static final class Parcel {
        public final String pno;
        public long owner;
        public final int deliveryCategory;
        public int state;
        public final long codAmount;
        public boolean handedOver;
        /** Its pickup: 0 picked up, 1 never scanned for pickup, 2 pickup cancelled (the handover scan refuses both). */
        public int pickup;
        public boolean paid;
        public String payMethod;
        /** The provider whose QR code was last shown for the parcel (scb or airpay). */
        public String qrMethod;
        public String paymentRef;
        public JsonObject signature;
        public final List<JsonObject> marks = new ArrayList<>();
        public String exchangePno;
        /** The exchange parcel as created (create_exchange_parcel): its number and the weight and size typed. */
        public Map<String, Object> exchange;
        public String receiptPno;
        /** Proofs of payment as the app sent them (reference_no, image_key, slip_id or air_pay_ref, sending_bank). */
        public final List<JsonObject> evidence = new ArrayList<>();
        /** The courier's reward for delivering it (satang) as the server's reward programme set it; null when no programme covers it. */
        public Integer reward;

        Parcel(String pno, long owner, int deliveryCategory, int state, long codAmount) {
            this.pno = pno;
            this.owner = owner;
            this.deliveryCategory = deliveryCategory;
            this.state = state;
            this.codAmount = codAmount;
        }
    }

    public final Map<String, Parcel> parcels = new LinkedHashMap<>();
    /** Phone contacts reported by the app (ticket/new_phone_contact, and scan-dial's ticket/hover_button_phone_contact), newest last. */
    public final List<JsonObject> phoneContacts = new ArrayList<>();
    /** The bucket the upload addresses name; the app's OSS uploader PUTs to /courier/{object_key}. */
    public static final String BUCKET = "courier";
    /** Object keys handed out by the upload-address calls, and the bytes PUT under them. */
    private final List<String> handedOutKeys = new ArrayList<>();
    public final Map<String, byte[]> uploads = new LinkedHashMap<>();
    private final Map<String, String> airPayOrders = new LinkedHashMap<>();
    private final Map<String, String> creditPayments = new LinkedHashMap<>();

    private static final Pattern PNO_PATH = Pattern.compile(
            "(ticket/parcels|ticket/get_exchange_info|ticket/create_exchange_parcel|ticket/return_receipt_info"
                    + "|ticket/create_return_receipt_parcel|ticket/delivery/scan_check|payment/scb/qrcode_info"
                    + "|payment/scb/get_result|payment/airpay|message/deliveryReward|parcels|ticket/staff"
                    + "|ticket/transfer/find_phone_contact|message/checkPhoneCall|payment/fcp/credit_available"
                    + "|payment/fcp/credit_pay_result)/([^/]+)(?:/(\\w+))?");

    public DeliveryEndpoints() {
        // The same tasks the main task list shows for courier 10001, and one of each other kind.
        // A reward programme covers the first: its delivery earns the courier 5.00.
        add(new Parcel("TH0001A1", 10001, 1, 0, 0)).reward = 500;
        add(new Parcel("TH0001A2", 10001, 1, 1, 0));
        add(new Parcel("TH0001B1", 10001, 2, 0, 0));
        add(new Parcel("TH0001C1", 10001, 3, 0, 0));
        add(new Parcel("TH0001D1", 10001, 1, 0, 15000));
        // At the branch, with no courier yet: the handover scan gives it to the one who scans it.
        add(new Parcel("TH0001E1", 0, 1, 0, 0));
        // At the branch too, one never scanned for pickup and one whose pickup was cancelled.
        add(new Parcel("TH0001F1", 0, 1, 0, 0)).pickup = 1;
        add(new Parcel("TH0001G1", 0, 1, 0, 0)).pickup = 2;
    }

    public Parcel add(Parcel p) {
        parcels.put(p.pno, p);
        return p;
    }

    @Override
    public Object handle(CourierServer server, String method, String path, Map<String, String> query, JsonObject json,
            String body, Map<String, String> headers) {
        Matcher stub = Pattern.compile("/stub/payment/([^/]+)/paid").matcher(path);
        if (stub.matches() && "POST".equals(method)) {
            return markPaid(stub.group(1)) ? CourierServer.envelope(1, "success", null)
                    : CourierServer.envelope(0, "Parcel not found", null);
        }
        if ("PUT".equals(method) && (path.startsWith("/" + BUCKET + "/") || handedOutKeys.contains(path.substring(1)))) {
            String objectKey = handedOutKeys.contains(path.substring(1)) ? path.substring(1) : path.substring(BUCKET.length() + 2);
            if (!handedOutKeys.contains(objectKey)) {
                return CourierServer.envelope(0, "no upload was prepared for " + objectKey, null);
            }
            uploads.put(objectKey, body.getBytes(java.nio.charset.StandardCharsets.ISO_8859_1));
            return CourierServer.envelope(1, "success", null);
        }
        if (!path.startsWith(CourierServer.COMMON)) {
            return null;
        }
        String p = path.substring(CourierServer.COMMON.length());
        String key = method + " " + p;
        switch (key) {
            case "GET ticket/transfer_dst_staffs":
                return withStaff(server, headers, s -> colleagues(server, s));
            case "GET ticket/parcels/delivery_upload_photos":
            case "GET ticket/upload_photos":
            case "GET payment/scb/upload_photos":
                return withStaff(server, headers, s -> uploadPrefer(server, query));
            case "POST ticket/new_phone_contact":
                return withStaff(server, headers, s -> {
                    json.addProperty("staff_info_id", s.id);
                    phoneContacts.add(json);
                    return CourierServer.envelope(1, "success", null);
                });
            case "POST ticket/hover_button_phone_contact":
                // Scan-dial's call to a scanned parcel's receiver: its call record (form) is kept for the parcel.
                return withStaff(server, headers, s -> {
                    JsonObject call = json.has("form") && json.get("form").isJsonObject() ? json.getAsJsonObject("form") : null;
                    if (call == null || !call.has("phone") || !json.has("pno")) {
                        return CourierServer.envelope(0, "The call and its parcel are required", null);
                    }
                    call.add("pno", json.get("pno"));
                    call.addProperty("staff_info_id", s.id);
                    phoneContacts.add(call);
                    return CourierServer.envelope(1, "success", null);
                });
            case "POST payment/fcp/credit_pay":
                return withStaff(server, headers, s -> creditPay(s, json));
            case "POST payment/scb/upload_credentials":
            case "POST payment/airpay/upload_credentials":
                return withStaff(server, headers, s -> credentials(s, json));
            default:
                break;
        }
        Matcher m = PNO_PATH.matcher(p);
        if (!m.matches()) {
            return null;
        }
        String base = m.group(1);
        String id = m.group(2);
        String action = m.group(3) == null ? "" : m.group(3);
        switch (method + " " + base + (action.isEmpty() ? "" : " " + action)) {
            case "POST ticket/parcels transfer":
                return withParcel(server, headers, id, (s, parcel) -> transfer(server, s, parcel, json));
            case "POST ticket/parcels delivery_confirm":
                return withParcel(server, headers, id, (s, parcel) -> confirm(parcel, json));
            case "GET ticket/parcels pre_delivery_confirm":
                return withParcel(server, headers, id, (s, parcel) -> parcel.state == 1
                        ? CourierServer.envelope(100400, "The parcel has been delivered", null)
                        : CourierServer.envelope(1, "success", preDeliveryInfo(server, s, parcel)));
            case "POST ticket/parcels mark":
                return withParcel(server, headers, id, (s, parcel) -> mark(parcel, json));
            case "GET ticket/parcels get_ticket_delivery_info":
                return withParcel(server, headers, id, (s, parcel) -> CourierServer.envelope(1, "success", deliveryInfo(parcel)));
            case "POST ticket/delivery/scan_check":
                // The scanned parcel must be the task's (ticketPno).
                return withParcel(server, headers, id, (s, parcel) -> parcel.pno.equals(query.get("ticketPno"))
                        ? CourierServer.envelope(1, "success", 1)
                        : CourierServer.envelope(0, "The scanned parcel is not this task's parcel", null));
            case "POST parcels delivery_ticket_creation_scan":
                return withStaff(server, headers, s -> handover(server, s, id));
            case "POST parcels auto_pickup_canceled_parcel":
                return withStaff(server, headers, s -> repickup(id));
            case "GET ticket/get_exchange_info":
                return withParcel(server, headers, id, (s, parcel) -> parcel.deliveryCategory != 2
                        ? CourierServer.envelope(100401, "This is not an exchange parcel", null)
                        : CourierServer.envelope(1, "success", returnInfo(parcel, "out_trade_no", "EX" + parcel.pno)));
            case "POST ticket/create_exchange_parcel":
                return withParcel(server, headers, id, (s, parcel) -> {
                    if (parcel.deliveryCategory != 2) {
                        return CourierServer.envelope(100401, "This is not an exchange parcel", null);
                    }
                    if (parcel.exchangePno == null) {
                        parcel.exchangePno = "EX" + parcel.pno;
                    }
                    parcel.exchange = parcelData(parcel.exchangePno, json);
                    return CourierServer.envelope(1, "success", parcel.exchange);
                });
            case "GET ticket/return_receipt_info":
                return withParcel(server, headers, id, (s, parcel) -> parcel.deliveryCategory != 3
                        ? CourierServer.envelope(100402, "This parcel has no return receipt", null)
                        : CourierServer.envelope(1, "success", returnInfo(parcel, "return_receipt_no", "RR" + parcel.pno)));
            case "POST ticket/create_return_receipt_parcel":
                return withParcel(server, headers, id, (s, parcel) -> {
                    if (parcel.deliveryCategory != 3) {
                        return CourierServer.envelope(100402, "This parcel has no return receipt", null);
                    }
                    if (!json.has("weight") || json.get("weight").isJsonNull() || json.get("weight").getAsInt() <= 0) {
                        return CourierServer.envelope(100404, "Weigh the return receipt", null);
                    }
                    if (parcel.receiptPno == null) {
                        parcel.receiptPno = "RR" + parcel.pno;
                    }
                    return CourierServer.envelope(1, "success", parcelData(parcel.receiptPno, json));
                });
            case "GET message/deliveryReward":
                return withParcel(server, headers, id, (s, parcel) -> CourierServer.envelope(1, "success", CourierServer.awardInfo(parcel.reward)));
            case "GET payment/scb/qrcode_info":
                return withParcel(server, headers, id, (s, parcel) -> scbQr(parcel));
            case "GET payment/scb/get_result":
                return withParcel(server, headers, id, (s, parcel) -> payResult(parcel, "scb"));
            case "GET payment/airpay get_dynamic_qr":
                return withParcel(server, headers, id, (s, parcel) -> airPayQr(parcel));
            case "GET payment/airpay get_order_status": {
                String pno = airPayOrders.get(id);
                if (pno == null) {
                    return CourierServer.envelope(100403, "Order not found", null);
                }
                return withParcel(server, headers, pno, (s, parcel) -> payResult(parcel, "airpay"));
            }
            case "GET payment/fcp/credit_available":
                return withStaff(server, headers, s -> creditAvailable(server, s, id));
            case "GET payment/fcp/credit_pay_result": {
                String pno = creditPayments.get(id);
                if (pno == null) {
                    return CourierServer.envelope(100403, "Order not found", null);
                }
                return withParcel(server, headers, pno, (s, parcel) -> payResult(parcel, "credit"));
            }
            case "GET ticket/staff get_phone_contact":
            case "GET ticket/transfer/find_phone_contact":
                return withStaff(server, headers, s -> CourierServer.envelope(1, "success", contactsOf(id)));
            case "GET message/checkPhoneCall":
                // Whether a call held here reached the number (had talk time).
                return withStaff(server, headers, s -> CourierServer.envelope(1, "success", phoneContacts.stream().anyMatch(c ->
                        c.has("phone") && c.get("phone").getAsString().equals(id) && c.has("call_duration") && c.get("call_duration").getAsLong() > 0)));
            default:
                return null;
        }
    }

    interface StaffCall {
        Object apply(CourierServer.Staff s);
    }

    interface ParcelCall {
        Object apply(CourierServer.Staff s, Parcel p);
    }

    /** AirPay is offered for a parcel that it can take: one with a COD amount (see airPayQr). */
    static boolean openAirPay(Parcel p) {
        return p.codAmount > 0;
    }

    /** What a task row of the Task tab says of the parcel's COD, from the parcel here (main part's ticket/simplified_list). */
    static void codOfTask(CourierServer server, Map<String, Object> task) {
        for (CourierServer.Endpoints part : server.parts) {
            Parcel p = part instanceof DeliveryEndpoints ? ((DeliveryEndpoints) part).parcels.get(task.get("pno")) : null;
            if (p != null) {
                task.put("cod_enabled", p.codAmount > 0);
                task.put("cod_amount", p.codAmount);
                task.put("open_air_pay", openAirPay(p));
            }
        }
    }

    /** The customer pays the parcel's COD at the provider (what a test does): later payment reads see it paid. */
    public boolean markPaid(String pno) {
        Parcel p = parcels.get(pno);
        if (p == null) {
            return false;
        }
        p.paid = true;
        return true;
    }

    Object withStaff(CourierServer server, Map<String, String> headers, StaffCall call) {
        CourierServer.Staff s = server.staffOf(headers);
        if (s == null) {
            return CourierServer.envelope(100106, "Session expired, please log in again", null);
        }
        return call.apply(s);
    }

    /** The parcel must exist and be out for delivery with the session's staff member. */
    Object withParcel(CourierServer server, Map<String, String> headers, String pno, ParcelCall call) {
        return withStaff(server, headers, s -> {
            Parcel p = parcels.get(pno);
            if (p == null) {
                return CourierServer.envelope(100300, "Parcel " + pno + " not found", null);
            }
            if (p.owner != s.id) {
                return CourierServer.envelope(100301, "Parcel " + pno + " is not your delivery task", null);
            }
            return call.apply(s, p);
        });
    }

    Object colleagues(CourierServer server, CourierServer.Staff me) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (CourierServer.Staff s : server.staff.values()) {
            if (s.id != me.id && s.positionCategory == 1 && s.storeId.equals(me.storeId)) {
                Map<String, Object> c = new LinkedHashMap<>();
                c.put("id", s.id);
                c.put("name", s.name);
                out.add(c);
            }
        }
        return CourierServer.envelope(1, "success", out);
    }

    Object transfer(CourierServer server, CourierServer.Staff me, Parcel p, JsonObject req) {
        if (p.state == 1) {
            return CourierServer.envelope(100302, "The parcel has been delivered and can't be transferred", null);
        }
        long dst = req.has("dst_staff_id") ? req.get("dst_staff_id").getAsLong() : -1;
        CourierServer.Staff to = server.staff.get(dst);
        if (to == null || to.positionCategory != 1 || to.id == me.id || !to.storeId.equals(me.storeId)) {
            return CourierServer.envelope(100303, "Choose a courier of your branch", null);
        }
        p.owner = to.id;
        return CourierServer.envelope(1, "success", null);
    }

    Object confirm(Parcel p, JsonObject req) {
        if (p.state == 1) {
            return CourierServer.envelope(100304, "The parcel has already been delivered", null);
        }
        if (p.deliveryCategory == 3 && p.receiptPno == null) {
            return CourierServer.envelope(100311, "Pick up the return receipt first", null);
        }
        if (!req.has("signer_category") || !req.has("signer_content") || req.get("signer_content").getAsString().trim().isEmpty()) {
            return CourierServer.envelope(100305, "Signer is required", null);
        }
        for (String image : new String[] {"sign_image_key", "other_image_key"}) {
            if (req.has(image) && !req.get(image).isJsonNull() && !uploads.containsKey(req.get(image).getAsString())) {
                return CourierServer.envelope(100308, "The photo " + req.get(image).getAsString() + " was not uploaded", null);
            }
        }
        int payment = req.has("payment_category") ? req.get("payment_category").getAsInt() : 1;
        // A proof of the customer's transfer stored for the chosen QR payment (SCB 2: slip_id, AirPay 4: air_pay_ref).
        String proof = payment == 2 ? "slip_id" : payment == 4 ? "air_pay_ref" : null;
        boolean proved = proof != null && p.evidence.stream().anyMatch(e -> e.has(proof));
        if (p.codAmount > 0 && payment != 1 && !p.paid && !proved) {
            return CourierServer.envelope(100306, "The COD payment has not been received", null);
        }
        if (proved && !p.paid) {
            p.payMethod = payment == 2 ? "scb" : "airpay";
        }
        p.signature = req;
        p.state = 1;
        return CourierServer.envelope(1, "success", award(p));
    }

    Object mark(Parcel p, JsonObject req) {
        if (p.state == 1) {
            return CourierServer.envelope(100304, "The parcel has already been delivered", null);
        }
        if (!req.has("marker_category")) {
            return CourierServer.envelope(100307, "Choose a mark", null);
        }
        int mark = req.get("marker_category").getAsInt();
        // 70: the customer changed the delivery time (to desired_at); 2: refused, for rejection_category.
        if (mark == 70 && (!req.has("desired_at") || req.get("desired_at").getAsLong() <= System.currentTimeMillis() / 1000)) {
            return CourierServer.envelope(100313, "Choose a delivery time that is still to come", null);
        }
        if (mark == 2 && !req.has("rejection_category")) {
            return CourierServer.envelope(100314, "Choose a reason of the rejection", null);
        }
        if (req.has("attachment_form") && req.get("attachment_form").isJsonArray()) {
            for (com.google.gson.JsonElement a : req.getAsJsonArray("attachment_form")) {
                String key = a.getAsJsonObject().get("object_key").getAsString();
                if (!uploads.containsKey(key)) {
                    return CourierServer.envelope(100308, "The photo " + key + " was not uploaded", null);
                }
            }
        }
        p.marks.add(req);
        return CourierServer.envelope(1, "success", null);
    }

    /**
     * Handover scan: the parcel goes out for delivery with the scanning courier, and the
     * Task tab's delivery list (the main part's ticket/simplified_list) then has it.
     */
    Object handover(CourierServer server, CourierServer.Staff s, String pno) {
        Parcel p = parcels.get(pno);
        if (p == null) {
            return CourierServer.envelope(100300, "Parcel " + pno + " not found", null);
        }
        if (p.state == 1) {
            return CourierServer.envelope(100304, "The parcel has already been delivered", null);
        }
        if (p.pickup == 1) {
            return CourierServer.envelope(100336, "Parcel " + pno + " has not been scanned for pickup", null);
        }
        if (p.pickup == 2) {
            return CourierServer.envelope(100340, "The pickup of parcel " + pno + " was cancelled", null);
        }
        p.owner = s.id;
        p.handedOver = true;
        Map<String, Object> task = taskRow(server, s.id, p.pno);
        if (task == null) {
            for (CourierServer.Endpoints part : server.parts) {
                if (part instanceof MainEndpoints) {
                    MainEndpoints main = (MainEndpoints) part;
                    int id = 100 + main.deliveries.getOrDefault(s.id, new ArrayList<>()).size();
                    task = main.addDelivery(s.id, id, p.pno, "Customer " + p.pno, "0891234567", 0);
                }
            }
        }
        Map<String, Object> d = new LinkedHashMap<>();
        for (String k : new String[] {"pno", "recent_pno", "pno_display", "dst_country_code", "dst_country_name",
                "dst_province_code", "dst_province_name", "dst_city_code", "dst_city_name", "dst_district_code",
                "dst_district_name", "dst_detail_address", "dst_name"}) {
            d.put(k, task == null ? p.pno : task.get(k));
        }
        d.put("express_category", 1);
        d.put("express_category_text", "Standard");
        d.put("speed_enabled", false);
        return CourierServer.envelope(1, "success", d);
    }

    /** A parcel whose pickup was cancelled is picked up again (the courier confirmed it on the handover scan). */
    Object repickup(String pno) {
        Parcel p = parcels.get(pno);
        if (p == null) {
            return CourierServer.envelope(100300, "Parcel " + pno + " not found", null);
        }
        if (p.pickup != 2) {
            return CourierServer.envelope(0, "The pickup of parcel " + pno + " was not cancelled", null);
        }
        p.pickup = 0;
        return CourierServer.envelope(1, "success", null);
    }

    /** The staff member's delivery task row for a parcel in the main part's task list, or null. */
    static Map<String, Object> taskRow(CourierServer server, long staffId, String pno) {
        for (CourierServer.Endpoints part : server.parts) {
            if (part instanceof MainEndpoints) {
                for (Map<String, Object> t : ((MainEndpoints) part).deliveries.getOrDefault(staffId, new ArrayList<>())) {
                    if (pno.equals(t.get("pno"))) {
                        return t;
                    }
                }
            }
        }
        return null;
    }

    /**
     * What the scan-to-deliver screen reads before signing: the parcel's receiver, the time the
     * task was made (calls before it don't count) and its payment, from the parcel's task row.
     */
    Map<String, Object> preDeliveryInfo(CourierServer server, CourierServer.Staff s, Parcel p) {
        Map<String, Object> d = deliveryInfo(p);
        Map<String, Object> task = taskRow(server, s.id, p.pno);
        d.put("recent_pno", p.pno);
        d.put("pno_display", p.pno);
        d.put("dst_name", task == null ? "Customer " + p.pno : task.get("dst_name"));
        d.put("dst_phone", task == null ? "0891234567" : task.get("dst_phone"));
        d.put("created_at", task == null ? System.currentTimeMillis() / 1000.0 - 3600 : task.get("created_at"));
        d.put("settlement_type", 1);
        d.put("settlement_type_text", "");
        d.put("settlement_category", 1);
        d.put("settlement_category_text", "Cash");
        d.put("store_total_amount", 0);
        d.put("qr_code_payment_flag", p.paid && "scb".equals(p.payMethod));
        d.put("qr_code_payment_air_pay_flag", p.paid && "airpay".equals(p.payMethod));
        d.put("credit_payment_flag", p.paid && "credit".equals(p.payMethod));
        d.put("exchange_enabled", p.exchangePno != null);
        d.put("receipt_pickup_enabled", p.receiptPno != null);
        d.put("delivery_contact_flag", false);
        d.put("pre_call_switch", s.has("pre_call_switch"));
        d.put("customer_claim_enabled", false);
        d.put("ticket_delivery_id", task == null ? 0 : task.get("id"));
        return d;
    }

    Object scbQr(Parcel p) {
        if (p.codAmount <= 0) {
            return CourierServer.envelope(100308, "This parcel has no COD amount", null);
        }
        p.paymentRef = p.paymentRef == null ? "SCB" + p.pno : p.paymentRef;
        p.qrMethod = "scb";
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("reference_no", p.paymentRef);
        d.put("qrcode", "00020101021230" + p.paymentRef + "5303764540" + p.codAmount);
        d.put("result_code", null);
        d.put("gbp_reference_no", p.paymentRef);
        d.put("pno", p.pno);
        d.put("scb_biller_id", "010753600031508");
        List<Map<String, Object>> banks = new ArrayList<>();
        Map<String, Object> bank = new LinkedHashMap<>();
        bank.put("code", "014");
        bank.put("name", "SCB");
        banks.add(bank);
        d.put("payment_bank_scb_list", banks);
        return CourierServer.envelope(1, "success", d);
    }

    Object airPayQr(Parcel p) {
        if (p.codAmount <= 0) {
            return CourierServer.envelope(100308, "This parcel has no COD amount", null);
        }
        String order = "AP" + UUID.randomUUID().toString().substring(0, 8);
        airPayOrders.put(order, p.pno);
        p.qrMethod = "airpay";
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("qr_code", "airpay://" + order);
        d.put("order_id", order);
        d.put("launch_url", "https://airpay.invalid/pay/" + order);
        d.put("pno", p.pno);
        return CourierServer.envelope(1, "success", d);
    }

    Object creditPay(CourierServer.Staff s, JsonObject req) {
        String pno = req.has("pno") ? req.get("pno").getAsString() : "";
        Parcel p = parcels.get(pno);
        if (p == null || p.owner != s.id) {
            return CourierServer.envelope(100300, "Parcel " + pno + " not found", null);
        }
        String serial = "FCP" + UUID.randomUUID().toString().substring(0, 8);
        creditPayments.put(serial, pno);
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("sub_code", p.paid ? 1 : 0);
        d.put("sub_msg", p.paid ? "paid" : "waiting for the customer");
        d.put("out_trade_no", serial);
        return CourierServer.envelope(1, "success", d);
    }

    /** The most a customer may pay for a parcel on FlashPay credit (satang). */
    public long creditLimit = 50000;

    /**
     * Whether FlashPay credit may pay the COD of the staff member's delivery task {ticketId} (status 1): the task's
     * parcel has a COD amount still unpaid, within the credit limit.
     */
    Object creditAvailable(CourierServer server, CourierServer.Staff s, String ticketId) {
        Parcel p = null;
        for (CourierServer.Endpoints part : server.parts) {
            if (part instanceof MainEndpoints) {
                for (Map<String, Object> t : ((MainEndpoints) part).deliveries.getOrDefault(s.id, new ArrayList<>())) {
                    if (String.valueOf(t.get("id")).equals(ticketId)) {
                        p = parcels.get(t.get("pno"));
                    }
                }
            }
        }
        if (p == null || p.owner != s.id) {
            return CourierServer.envelope(100300, "Delivery task " + ticketId + " not found", null);
        }
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("status", p.codAmount > 0 && !p.paid && p.codAmount <= creditLimit ? 1 : 0);
        return CourierServer.envelope(1, "success", d);
    }

    /** Paid only after the stand-in's own /stub/payment/{pno}/paid call. */
    Object payResult(Parcel p, String method) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("payment_flag", p.paid);
        d.put("message", p.paid ? "Payment received" : "Waiting for the customer's payment");
        if (p.paid) {
            // scb/get_result is read by pno, and the AirPay screen polls it too: the payment is the shown QR's.
            p.payMethod = "scb".equals(method) && p.qrMethod != null ? p.qrMethod : method;
        }
        return CourierServer.envelope(1, "success", d);
    }

    /** Proof of a transfer the customer made: reference_no names the SCB reference or the AirPay order. */
    Object credentials(CourierServer.Staff s, JsonObject req) {
        String ref = req.has("reference_no") ? req.get("reference_no").getAsString() : "";
        String pno = airPayOrders.get(ref);
        if (pno == null) {
            for (Parcel p : parcels.values()) {
                if (ref.equals(p.paymentRef)) {
                    pno = p.pno;
                }
            }
        }
        Parcel p = pno == null ? null : parcels.get(pno);
        if (p == null || p.owner != s.id) {
            return CourierServer.envelope(100403, "Payment " + ref + " not found", null);
        }
        String image = req.has("image_key") ? req.get("image_key").getAsString() : "";
        String slip = req.has("slip_id") ? req.get("slip_id").getAsString()
                : req.has("air_pay_ref") ? req.get("air_pay_ref").getAsString() : "";
        if (image.trim().isEmpty() || !uploads.containsKey(image)) {
            return CourierServer.envelope(100309, "Upload the payment evidence", null);
        }
        if (slip.trim().isEmpty()) {
            return CourierServer.envelope(100310, "Enter the slip reference", null);
        }
        if (req.has("sending_bank") && req.get("sending_bank").getAsString().trim().isEmpty()) {
            return CourierServer.envelope(100312, "Choose the sending bank", null);
        }
        p.evidence.add(req);
        return CourierServer.envelope(1, "success", null);
    }

    Object uploadPrefer(CourierServer server, Map<String, String> query) {
        Map<String, Object> d = new LinkedHashMap<>();
        String objectKey = "delivery/" + UUID.randomUUID() + "-" + query.getOrDefault("fileName", "photo.jpg");
        handedOutKeys.add(objectKey);
        d.put("endpoint", server.uploadHost());
        d.put("access_key_id", "stub");
        d.put("signature", "stub");
        d.put("bucket_name", BUCKET);
        d.put("object_key", objectKey);
        d.put("object_url", server.host() + "/" + BUCKET + "/" + objectKey);
        d.put("date", String.valueOf(System.currentTimeMillis() / 1000));
        return CourierServer.envelope(1, "success", d);
    }

    List<Map<String, Object>> contactsOf(String pnoOrId) {
        List<Map<String, Object>> out = new ArrayList<>();
        for (JsonObject c : phoneContacts) {
            String pno = c.has("pno") ? c.get("pno").getAsString() : "";
            // A call the app reported names its tickets (ticket_list); a pickup's calls are asked for by its ticket id.
            boolean ofTicket = false;
            for (com.google.gson.JsonElement t : c.has("ticket_list") ? c.getAsJsonArray("ticket_list") : new com.google.gson.JsonArray()) {
                ofTicket |= t.getAsJsonObject().get("ticket_id").getAsString().equals(pnoOrId);
            }
            if (pno.equals(pnoOrId) || ofTicket) {
                Map<String, Object> r = new LinkedHashMap<>();
                r.put("phone", c.has("phone") ? c.get("phone").getAsString() : "");
                r.put("diabolo_duration", c.has("diabolo_duration") ? c.get("diabolo_duration").getAsLong() : 0);
                r.put("call_duration", c.has("call_duration") ? c.get("call_duration").getAsLong() : 0);
                r.put("start_time", c.has("start_time") ? c.get("start_time").getAsLong() : 0);
                r.put("call_type", c.has("call_type") ? c.get("call_type").getAsInt() : 0);
                r.put("staff_info_id", c.get("staff_info_id").getAsLong());
                r.put("position_category", 1);
                r.put("calling_channel", 1);
                r.put("hangup_type", null);
                out.add(r);
            }
        }
        return out;
    }

    Map<String, Object> deliveryInfo(Parcel p) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pno", p.pno);
        d.put("recent_pno", p.pno);
        d.put("dst_name", "Customer " + p.pno);
        d.put("dst_phone", "0812345678");
        d.put("state", p.state);
        d.put("delivery_category", p.deliveryCategory);
        d.put("cod_enabled", p.codAmount > 0);
        d.put("cod_amount", p.codAmount);
        d.put("open_air_pay", openAirPay(p));
        d.put("marks", p.marks.size());
        // The last mark made on the parcel, as the task row carries it.
        JsonObject last = p.marks.isEmpty() ? null : p.marks.get(p.marks.size() - 1);
        d.put("abnormal", last != null);
        d.put("marker_category", last == null ? 0 : last.get("marker_category").getAsInt());
        d.put("desired_at", last == null || !last.has("desired_at") ? null : last.get("desired_at").getAsLong());
        d.put("rejection_category", last == null || !last.has("rejection_category") ? null : last.get("rejection_category").getAsLong());
        return d;
    }

    /** DeliveryAward (delivery_confirm's reply): the reward the parcel carries, if any. */
    Map<String, Object> award(Parcel p) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("prompt", p.reward != null);
        d.put("royalty_amount", p.reward == null ? 0 : p.reward);
        return d;
    }

    /** A parcel made on the delivery, with the weight (g) and size (cm) the form sent. */
    Map<String, Object> parcelData(String pno, JsonObject req) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put("pno", pno);
        for (String k : new String[] {"weight", "length", "width", "height"}) {
            d.put(k, req.has(k) && !req.get(k).isJsonNull() ? req.get(k).getAsInt() : 0);
        }
        return d;
    }

    /** The exchange / return-receipt parcel goes back from the customer to the shipper. */
    Map<String, Object> returnInfo(Parcel p, String noKey, String no) {
        Map<String, Object> d = new LinkedHashMap<>();
        d.put(noKey, no);
        // The parcel delivered, that the new one is made for ("Original tracking no.").
        d.put("exchange_pno", p.pno);
        d.put("express_category", 1);
        String[][] sides = {{"src", "Customer " + p.pno, "0812345678"}, {"dst", "Shop of " + p.pno, "021234567"}};
        for (String[] side : sides) {
            d.put(side[0] + "_name", side[1]);
            d.put(side[0] + "_phone", side[2]);
            d.put(side[0] + "_country_code", "TH");
            d.put(side[0] + "_country_name", "Thailand");
            d.put(side[0] + "_province_code", "TH01");
            d.put(side[0] + "_province_name", "Bangkok");
            d.put(side[0] + "_city_code", "TH0101");
            d.put(side[0] + "_city_name", "Bang Rak");
            d.put(side[0] + "_district_code", "TH010101");
            d.put(side[0] + "_district_name", "Silom");
            d.put(side[0] + "_detail_address", "1 Silom Road");
            d.put(side[0] + "_postal_code", "10500");
        }
        d.put("dst_home_phone", null);
        d.put("article_category_text", "Document");
        d.put("article_category", 1);
        return d;
    }
}
