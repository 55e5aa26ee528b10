/*
 * Draws one shipping label onto an IPrinter page from a ParcelData record, then prints it and
 * disconnects. The only instance, the shared singleton from the companion object, builds the
 * sender and receiver address strings and the phone strings once. It then picks one of two layouts
 * by handover_thailandpost_enabled: a normal label with a large sorting code, barcode and a
 * receiver stub, or a drop-off layout with fixed notice text and a COD box. Both layouts then
 * share a final serial-number section. Every draw call must come after pageSetup and before print,
 * and a barcode failure aborts the label before anything is printed.
 */
package com.velmebex.express.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.TextUtils
import com.velmebex.express.courier.R
import com.velmebex.express.print.postal.toNewBitmap
import com.velmebex.express.print.self.EXCHANGE_PARCEL
import com.velmebex.express.print.self.RETURN_RECEIPT_PARCEL
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.analytics2.Analytics
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.hmsscankit.WriterException
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScanBase
import printer.sdk.api.IPrinter

/**
 * The private constructor forces callers to go through the companion instance, so every label is
 * drawn by the same stateless object and all input arrives as parameters.
 */
class T3PrintOrder private constructor() {

    /**
     * WriterException can be thrown by any ScanUtil.buildBitmap call below; when that happens,
     * neither print nor disconnect is reached for this label.
     */
    @Throws(WriterException::class)
    fun printParcelOrder(
        iPrinter: IPrinter,
        parcelData: ParcelData,
        context: Context,
        bmp: Bitmap,
        ttcBitmap: Bitmap,
        isLandMark: Boolean
    ) {
        // The start time is formatted with stampToDate. If that formatting throws, the raw
        // millisecond value is stored under a different key, so the event is still reported either
        // way.
        Analytics.report("print_parcel", Bundle().apply {
            try {
                putString("start_time", stampToDate(System.currentTimeMillis()))
            } catch (e: java.lang.Exception) {
                putString("start_time_origin", "${System.currentTimeMillis()}")
            }
        })
        saveReportData(0)
        // This encrypted parcel number is the content of both the top barcode and the lower
        // barcode in the normal layout, and of the single barcode in the drop-off layout.
        val content = parcelData.getEncryptionPno()
        // The triple from PrintProcessor.hidePhoneText is taken in this order: receiver phone,
        // second receiver phone and sender phone. An empty or null second phone selects the
        // one-phone layouts further down.
        val (dstPhone, dstSecondPhone, srcPhone) = PrintProcessor.hidePhoneText(parcelData)
        // The detail address is cut to its first 150 characters before special characters are
        // replaced. The postal code is then appended after two spaces, so an address of 200
        // characters keeps only 150 characters plus the code.
        val srcAddr = ParcelTextFormatter.run {
            getStandAddress(
                parcelData.src_province_name, parcelData.src_city_name, parcelData.src_district_name,
                MiscUtils.replaceSpecialStr(if (parcelData.src_detail_address.length > 150) parcelData.src_detail_address.substring(0, 150) else parcelData.src_detail_address)
            ) + "  " + parcelData.src_postal_code
        }
        // This is built the same way as the sender address. It is reused three times in the normal
        // layout, each time trimmed and drawn into a different box size.
        val dstAddr = ParcelTextFormatter.run {
            getStandAddress(
                parcelData.dst_province_name, parcelData.dst_city_name, parcelData.dst_district_name,
                MiscUtils.replaceSpecialStr(if (parcelData.dst_detail_address.length > 150) parcelData.dst_detail_address.substring(0, 150) else parcelData.dst_detail_address)
            ) + "  " + parcelData.dst_postal_code
        }
        // The price is printed only in the settlement branch of the normal layout.
        val price = parcelData.store_total_amount
        // The ttcBitmap is scaled to 120 by 60 here, but it is drawn only for the AA0007 client or
        // agent, in both layouts.
        val pto0 = toNewBitmap(ttcBitmap, 120, 60)
        // All coordinates below fit inside this 576 by 1440 page. The serial-number section
        // reaches down to about y 1238, near the bottom edge.
        iPrinter.pageSetup(576, 1440)
        iPrinter.drawText(440, 36, "Tel:1436", 1, 0, 0, false, false)
        // When false, the normal label is drawn. When true, the drop-off layout in the else branch
        // is drawn instead.
        if (!parcelData.handover_thailandpost_enabled) {
            // Sorting code header: AA0007 parcels carry the extra logo and use smaller fonts
            if (parcelData.client_id.equals("AA0007", true) ||
                (!parcelData.agent_id.isNullOrEmpty() && parcelData.agent_id.equals("AA0007", true))
            ) {
                iPrinter.drawGraphic2(130, 4, pto0.width, pto0.height, pto0)
                // The sorting code is expected to have three dash-separated parts. Any other count
                // falls back to printing the whole code as one string.
                val s = parcelData.sorting_code.split("-")
                // The middle part must have at least two characters, because its first two
                // characters are drawn in the largest font and the rest in a smaller one.
                if (s.size == 3) {
                    // x2 estimates the total width from fixed pixels per character at each font
                    // size. For example, with 12A-3456-78: 16*4 + 24*2 + 64 + 16*3 + 16 = 240.
                    var x2 = 16 * (s[0] + "-").length + 24 * (s[1].length - 2) + 64 + 16 * ("-" + s[2]).length + 16
                    var x7 = 230
                    // A width over 430 moves the start from 230 to 100, so that long codes stay on
                    // the page.
                    if (x2 > 430) {
                        x7 = 100
                    }
                    // b and c are the x positions of the middle part and the last part. With the
                    // 12A-3456-78 example, b = 230+64+8 = 302 and c = 302+48+64+8 = 422.
                    var b = x7 + 16 * (s[0] + "-").length + 8
                    var c = b + 24 * (s[1].length - 2) + 64 + 8
                    iPrinter.drawText(x7, 18, s[0] + "-", 3, 0, 2, false, false)
                    iPrinter.drawText(b, 8, s[1].substring(0, 2), 5, 0, 3, false, false)
                    // The rest of the middle part is placed 64 to the right of its two large
                    // leading characters.
                    iPrinter.drawText(b + 64, 14, s[1].substring(2, s[1].length), 4, 0, 2, false, false)
                    iPrinter.drawText(c, 18, "-" + s[2], 3, 0, 2, false, false)
                } else {
                    // The fallback prints the raw code at a fixed position with no splitting.
                    iPrinter.drawText(230, 0, parcelData.sorting_code.toString(), 3, 0, 2, false, false)
                }
            } else {
                val s = parcelData.sorting_code.split("-")
                if (s.size == 3) {
                    // The same width estimate is used here with larger per-character widths. For
                    // 12A-3456-78 the result is 24*4 + 32*2 + 96 + 24*3 + 16 = 344, which is at
                    // most 430, so the start stays at 140. A middle part of 10 characters gives
                    // 536, which moves the start to 100.
                    var x2 = 24 * (s[0] + "-").length + 32 * (s[1].length - 2) + 96 + 24 * ("-" + s[2]).length + 16
                    var x7 = 140
                    if (x2 > 430) {
                        x7 = 100
                    }
                    // For the 12A-3456-78 example, b = 140+96+8 = 244 and c = 244+64+96+8 = 412.
                    var b = x7 + 24 * (s[0] + "-").length + 8
                    var c = b + 32 * (s[1].length - 2) + 96 + 8
                    iPrinter.drawText(x7, 14, s[0] + "-", 4, 0, 2, false, false)
                    iPrinter.drawText(b, 0, s[1].substring(0, 2), 7, 0, 3, false, false)
                    iPrinter.drawText(b + 96, 10, s[1].substring(2, s[1].length), 5, 0, 2, false, false)
                    iPrinter.drawText(c, 14, "-" + s[2], 4, 0, 2, false, false)
                } else {
                    iPrinter.drawText(164, 0, parcelData.sorting_code.toString(), 4, 0, 2, false, false)
                }
            }
            // The barcode is rendered at 1400 wide and then scaled down to 540 by 88, so all bars
            // fit the printable width.
            val code =
                ScanUtil.buildBitmap(
                    content,
                    HmsScanBase.CODE128_SCAN_TYPE,
                    1400,
                    88,
                    HmsBuildBitmapOption.Creator().create()
                )
            val t2 = toNewBitmap(code, 540, 88)
            iPrinter.drawGraphic(13, 80, 540, 88, t2)
            // A display number containing "(" starts further left at x 80 instead of 200, which
            // leaves room for the extra bracketed text.
            if (!parcelData.recent_pno_display.contains("(")) {
                iPrinter.drawText(
                    200,
                    172,
                    (parcelData.recent_pno_display).toString(),
                    3,
                    0,
                    1,
                    false,
                    false
                )
            } else {
                iPrinter.drawText(
                    80,
                    172,
                    (parcelData.recent_pno_display).toString(),
                    3,
                    0,
                    1,
                    false,
                    false
                )
            }


            //------------------------------  1     -----------------------------------------
            //表格
            iPrinter.drawBox(1, 8, 204, 566, 600)
            // These three horizontal rules split the box into rows, and the vertical rule at x 286
            // divides only the bottom row.
            iPrinter.drawLine(2, 8, 252, 566, 252, true)
            iPrinter.drawLine(2, 8, 368, 566, 368, true)
            iPrinter.drawLine(2, 8, 540, 566, 540, true)
            iPrinter.drawLine(2, 286, 540, 286, 600, true)

            //左侧上面
            iPrinter.drawText(13, 214, "DST", 2, 0, 0, false, false)
            // The insured badge sits over the bottom-right of the table.
            if (parcelData.insured) {
                val obitmap = BitmapFactory.decodeResource(context.resources, R.drawable.baojia)
                val bitmap = toNewBitmap(obitmap, 100, 100)
                iPrinter.drawGraphic2(470, 505, bitmap.width, bitmap.height, bitmap)
            }
            // Category 11 takes the fruit icon. The pack icon appears only otherwise, so the two
            // icons never overlap at the same spot.
            if (parcelData.article_category == 11) {
                val obitmap = BitmapFactory.decodeResource(context.resources, R.drawable.fruit)
                val bitmap = toNewBitmap(obitmap, 72, 72)
                iPrinter.drawGraphic2(10, 690, bitmap.width, bitmap.height, bitmap)
            } else if (parcelData.article_category != 11 && parcelData.pack_enabled == true) {
                val obitmap = BitmapFactory.decodeResource(context.resources, R.drawable.pack_icon)
                val bitmap = toNewBitmap(obitmap, 72, 72)
                iPrinter.drawGraphic2(10, 690, bitmap.width, bitmap.height, bitmap)
            }

            // The store name is skipped when null or empty, which leaves only the DST label in
            // that cell.
            val hub_name = parcelData.dst_store_name
            if (!hub_name.isNullOrEmpty()) {
                iPrinter.drawText(
                    70,
                    214,
                    parcelData.dst_store_name,
                    3,
                    0,
                    1,
                    false,
                    false
                )
            }

            //左侧

            iPrinter.drawText(
                13, 255, 380, 60,
                MiscUtils.replaceSpecialStr("ผู้ส่ง") + " " + MiscUtils.replaceSpecialStr(parcelData.src_name + " ") + "  " + srcPhone,
                2,
                0,
                0,
                false,
                false
            )
            // The sender address wraps inside a 380 by 64 box, keeping it left of the template
            // graphic drawn at x 417.
            iPrinter.drawText(
                13,
                305,
                380,
                64,
                srcAddr,
                2,
                0,
                0,
                false,
                false
            )


            // getPrintTemplateBitmap chooses the graphic from the sorting line code and
            // isLandMark. It is drawn at its own size, with no scaling.
            val picBitmap= getPrintTemplateBitmap(parcelData.sorting_line_code,isLandMark,context)
            iPrinter.drawGraphic2(417, 175,picBitmap.width,picBitmap.height, picBitmap)


            //收件人 Receiver
            val bitmap44 = BitmapFactory.decodeResource(context.resources, R.drawable.receiver)
            // The receiver icon is scaled to 60 by 60 so the name text at x 75 clears it.
            val bitmap55 = toNewBitmap(bitmap44, 60, 60)
            iPrinter.drawGraphic2(10, 370, bitmap55.width, bitmap55.height, bitmap55)

            //右侧
            if (dstSecondPhone.isNullOrEmpty()) {
                // In the one-phone layout, the name and phone share one line, so the address box
                // starts at y 430 and gets a taller 115 height.
                iPrinter.drawText(
                    75, 374, MiscUtils.replaceSpecialStr(parcelData.dst_name) + "  " + dstPhone,
                    3,
                    0,
                    1,
                    false,
                    false
                )
                iPrinter.drawText(
                    13,
                    430,
                    540,
                    115,
                    dstAddr.trim(),
                    3,
                    0,
                    1,
                    false,
                    false
                )
            } else {
                // In the two-phone layout, the phones take a second line at y 404, so the address
                // box moves down to y 440 and shrinks to 85 high, ending at the same 525.
                iPrinter.drawText(
                    75,
                    374,
                    parcelData.dst_name.toString(),
                    3,
                    0,
                    1,
                    false,
                    false
                )
                iPrinter.drawText(
                    75, 404, MiscUtils.replaceSpecialStr("$dstPhone, $dstSecondPhone"),
                    3,
                    0,
                    1,
                    false,
                    false
                )
                iPrinter.drawText(
                    13,
                    440,
                    540,
                    85,
                    dstAddr.trim(),
                    3,
                    0,
                    1,
                    false,
                    false
                )
            }


            // A discarded parcel prints only the discard text. It suppresses both the settlement
            // amount and the COD block.
            if (parcelData.discard_enabled == true) {
                iPrinter.drawText(21, 560, "ทำลาย", 3, 0, 1, false, false)
            } else {
                // The amount is shown only for settlement type 2 with category 1, formatted by
                // ParcelTextFormatter.getMoneyText.
                if (parcelData.settlement_type == 2 && parcelData.settlement_category == 1) {
                    iPrinter.drawText(
                        21,
                        575,
                        "${parcelData.settlement_type_text}" + " " + ParcelTextFormatter.getMoneyText(
                            price
                        ),
                        3,
                        0,
                        1,
                        false,
                        false
                    )
                }
            }

            // This COD block repeats the discard check, so a discarded parcel never shows COD
            // text.
            if (parcelData.discard_enabled != true && parcelData.cod_enabled) {
                iPrinter.drawText(350, 548, "COD ", 4, 0, 1, false, false)
                iPrinter.drawText(21, 557, "เก็บเงินค่าสินค้า", 3, 0, 1, false, false)
            }
            // The original parcel number gets the reback icon for every category except exchange
            // and return-receipt parcels. Return-receipt parcels are handled by the next block.
            if (!parcelData.customary_pno.isNullOrEmpty() && parcelData.parcel_category != EXCHANGE_PARCEL && parcelData.parcel_category != RETURN_RECEIPT_PARCEL) {
                iPrinter.drawText(
                    380,
                    542,
                    "เลขพัสดุเดิม",
                    2,
                    0,
                    1,
                    false,
                    false
                )
                val obitmap = BitmapFactory.decodeResource(context.resources, R.drawable.reback)
                val bitmap = toNewBitmap(obitmap, 80, 80)
                iPrinter.drawGraphic2(284, 530, bitmap.width, bitmap.height, bitmap)
                iPrinter.drawText(
                    380,
                    572,
                    parcelData.customary_pno.toString(),
                    2,
                    0,
                    1,
                    false,
                    false
                )
            }

            // For return-receipt parcels, the same two lines are drawn further left at x 300, with
            // no icon.
            if (!parcelData.customary_pno.isNullOrEmpty() && parcelData.parcel_category == RETURN_RECEIPT_PARCEL) {
                iPrinter.drawText(
                    300,
                    542,
                    "เลขพัสดุเดิม",
                    2,
                    0,
                    1,
                    false,
                    false
                )
                iPrinter.drawText(
                    300,
                    572,
                    parcelData.customary_pno.toString(),
                    2,
                    0,
                    1,
                    false,
                    false
                )
            }
            // Express category 3 with an exchange number uses the same text positions as the
            // customary-number block, but with the exchange icon.
            if (!parcelData.exchange_pno.isNullOrEmpty() && parcelData.express_category == 3) {
                iPrinter.drawText(
                    380,
                    542,
                    "เลขพัสดุเดิม",
                    2,
                    0,
                    1,
                    false,
                    false
                )
                val obitmap = BitmapFactory.decodeResource(context.resources, R.drawable.exchange_pno)
                val bitmap = toNewBitmap(obitmap, 80, 80)
                iPrinter.drawGraphic2(284, 530, bitmap.width, bitmap.height, bitmap)
                iPrinter.drawText(
                    380,
                    572,
                    parcelData.exchange_pno.toString(),
                    2,
                    0,
                    1,
                    false,
                    false
                )
            }

            // All three time pieces come from created_at, split into year text, a large month-day
            // and hour-minute.
            iPrinter.drawText(
                13, 604, "Pickup Time ${DateTimeUtils.getYearString(parcelData.created_at.toLong())}", 1, 0, 0, false, false
            )
            iPrinter.drawText(
                160,
                584,
                DateTimeUtils.getMonthDay(parcelData.created_at.toLong()).toString(),
                4,
                0,
                2,
                false,
                false
            )
            iPrinter.drawText(
                280,
                604,
                DateTimeUtils.getHourMinuet(parcelData.created_at.toLong()).toString(),
                1,
                0,
                0,
                false,
                false
            )
            // The print time comes from the current clock, not from the parcel.
            iPrinter.drawText(
                360,
                604,
                "Print:${DateTimeUtils.getNowStandardData()}",
                1,
                0,
                0,
                false,
                false
            )
            // The second copy of the parcel barcode is narrower, at 400 by 80, and sits right of
            // the section-2 area above the receiver stub.
            val codeBitmap =
                ScanUtil.buildBitmap(
                    content,
                    HmsScanBase.CODE128_SCAN_TYPE,
                    1400,
                    80,
                    HmsBuildBitmapOption.Creator().create()
                )
            val t2Bitmap = toNewBitmap(codeBitmap, 400, 80)
            iPrinter.drawGraphic(165, 648, 400, 80, t2Bitmap)
            // The plain recent_pno is printed under the lower barcode, while the top barcode uses
            // recent_pno_display.
            iPrinter.drawText(280, 728, parcelData.recent_pno, 2, 0, 0, false, false)


            //------------------------------  2     -----------------------------------------
            //表格
            iPrinter.drawBox(1, 8, 760, 566, 920)

            //收件人
            iPrinter.drawText(
                13, 766,
                "ผู้รับ", 2, 0, 0, false, false
            )

            //右侧
            iPrinter.drawText(
                65,
                766,
                (MiscUtils.replaceSpecialStr(parcelData.dst_name.toString()) + "  " + MiscUtils.replaceSpecialStr((if (dstSecondPhone.isNullOrEmpty()) dstPhone else "$dstPhone, $dstSecondPhone").toString())),
                2,
                0,
                0,
                false, false
            )
            // The stub reuses the trimmed receiver address in a smaller font and a 70-high box.
            iPrinter.drawText(
                13,
                794,
                540,
                70,
                dstAddr.trim(),
                2,
                0,
                0,
                false, false
            )
            // The signature line text comes from a string resource, so it follows the app locale.
            iPrinter.drawText(
                13,
                886,
                context.resources.getString(R.string.addressee_sign),
                2,
                0,
                0,
                false, false
            )
        } else {
            // Thailand Post handover (drop off) layout
            if (parcelData.client_id.equals("AA0007", true) ||
                (!parcelData.agent_id.isNullOrEmpty() && parcelData.agent_id.equals("AA0007", true))
            ) {
                // The AA0007 variant adds the ttcBitmap logo and prints the sorting code unsplit
                // at a smaller size.
                iPrinter.drawGraphic2(130, 4, pto0.width, pto0.height, pto0)
                iPrinter.drawText(225, 20, parcelData.sorting_code.toString(), 3, 0, 2, false, false)
                iPrinter.drawText(406, 0, "บริการ DROP OFF", 2, 0, 1, false, false)
            } else {
                // The other variant prints the sorting code in a larger font, with the drop-off
                // text on its own line below.
                iPrinter.drawText(164, 0, parcelData.sorting_code.toString(), 4, 0, 2, false, false)
                iPrinter.drawText(180, 44, "บริการ DROP OFF", 2, 0, 1, false, false)
            }

            //表格
            iPrinter.drawBox(1, 8, 70, 566, 600)
            // Three horizontal rules divide the drop-off box. The vertical rule at x 485 spans
            // only the barcode row, fencing off the COD column.
            iPrinter.drawLine(1, 8, 145, 566, 145, true)
            iPrinter.drawLine(1, 8, 280, 566, 280, true)
            iPrinter.drawLine(1, 8, 410, 566, 410, true)
            iPrinter.drawLine(1, 485, 280, 485, 410, true)

            // This escaped Thai notice is fixed text drawn as given.
            iPrinter.drawText(
                13,
                75,
                "\u0e1a\u0e23\u0e34\u0e01\u0e32\u0e23\u0e08\u0e31\u0e14\u0e2a\u0e48\u0e07\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32(e-Commerce)\u0e43\u0e1a\u0e2d\u0e19\u0e38\u0e0d\u0e32\u0e15\u0e2a\u0e4d\u0e32\u0e2b\u0e23\u0e31\u0e1a\u0e25\u0e39\u0e01\u0e04\u0e49\u0e32\u0e18\u0e38\u0e23\u0e01\u0e34\u0e08",
                2,
                0,
                0,
                false,
                false
            )
            // The label and its value are drawn as two pieces, with the value in a larger font.
            iPrinter.drawText(13, 105, "เลขที่ ขล.", 2, 0, 0, false, false)
            iPrinter.drawText(104, 96, "5/2561", 4, 0, 2, false, false)
            iPrinter.drawText(
                250,
                105,
                "\u0e0a\u0e4d\u0e32\u0e23\u0e30\u0e04\u0e48\u0e32\u0e1d\u0e32\u0e01\u0e2a\u0e48\u0e07\u0e15\u0e32\u0e21\u0e17\u0e35\u0e48 \u0e1b\u0e13\u0e17 \u0e01\u0e4d\u0e32\u0e2b\u0e19\u0e14",
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(13, 150, "**กรณีจัดส่งสินค้าไม่สำเร็จ กรุณาส่งคืนผู้ฝากส่ง", 2, 0, 0, false, false)
            // The sender name and phone follow a fixed escaped Thai prefix on one line. The
            // address wraps below it in a 540 by 70 box.
            iPrinter.drawText(
                13,
                180,
                "\u0e0a\u0e37\u0e48\u0e2d\u0e17\u0e48\u0e35\u0e2d\u0e22\u0e48\u0e39\u0e02\u0e2d\u0e07\u0e1c\u0e49\u0e39\u0e2a\u0e48\u0e07  " + MiscUtils.replaceSpecialStr(parcelData.src_name) + "  " + MiscUtils.replaceSpecialStr(srcPhone),
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(13, 210, 540, 70, srcAddr.trim(), 2, 0, 0, false, false)

            // This barcode uses the same encrypted content as the normal layout. It is scaled to
            // 440 wide so it fits left of the COD column at x 485.
            val code =
                ScanUtil.buildBitmap(
                    content,
                    HmsScanBase.CODE128_SCAN_TYPE,
                    1400,
                    88,
                    HmsBuildBitmapOption.Creator().create()
                )
            // The scaled bitmap is passed directly to drawGraphic without being kept in a
            // variable.
            iPrinter.drawGraphic(30, 292, 440, 88, toNewBitmap(code, 440, 88))
            // Without a package code, the number is centred further right at x 170. With one, the
            // number and the code in brackets start at x 86.
            if (parcelData.pkg_code.isNullOrEmpty()) {
                iPrinter.drawText(170, 385, parcelData.recent_pno, 2, 0, 0, false, false)
            } else {
                iPrinter.drawText(86, 385, parcelData.recent_pno + "  (" + parcelData.pkg_code + ")", 2, 0, 0, false, false)
            }

            // The COD column shows three lines: two labels and cod_amount divided by 100 with a
            // baht sign. The else branch prints two lines of no-COD text.
            if (parcelData.cod_enabled) {
                iPrinter.drawText(495, 305, "ยอด ", 2, 0, 1, false, false)
                iPrinter.drawText(495, 335, "COD ", 2, 0, 1, false, false)
                iPrinter.drawText(495, 365, "${parcelData.cod_amount / 100}฿", 2, 0, 1, false, false)
            } else {
                iPrinter.drawText(495, 310, "ไม่เก็บ", 2, 0, 1, false, false)
                iPrinter.drawText(495, 360, "ค่าCOD", 2, 0, 1, false, false)
            }

            //收件人 Receiver
            val bitmap44 = BitmapFactory.decodeResource(context.resources, R.drawable.receiver)
            // The receiver icon in this layout sits at y 412, just under the last table rule.
            val bitmap55 = toNewBitmap(bitmap44, 60, 60)
            iPrinter.drawGraphic2(10, 412, bitmap55.width, bitmap55.height, bitmap55)

            if (dstSecondPhone.isNullOrEmpty()) {
                // With one phone, the address box starts at y 470 and is 150 high.
                iPrinter.drawText(
                    75, 418,
                    MiscUtils.replaceSpecialStr(parcelData.dst_name.trim()) + "  " + MiscUtils.replaceSpecialStr(dstPhone),
                    3, 0, 1, false, false
                )
                iPrinter.drawText(13, 470, 540, 150, dstAddr.trim(), 3, 0, 1, false, false)
            } else {
                // With two phones, the name is raised to y 415 and the phones go to y 442. The
                // address then starts lower, at 490 with a height of 125, so it ends at 615 like
                // the other case.
                iPrinter.drawText(
                    75, 415,
                    MiscUtils.replaceSpecialStr(parcelData.dst_name.trim()).toString(),
                    3, 0, 1, false, false
                )
                iPrinter.drawText(
                    75, 442,
                    MiscUtils.replaceSpecialStr(dstPhone.toString()) + "," + MiscUtils.replaceSpecialStr(" $dstSecondPhone"),
                    3, 0, 1, false, false
                )
                iPrinter.drawText(13, 490, 540, 125, dstAddr.trim(), 3, 0, 1, false, false)
            }

            // The time strings match the normal layout, except that hour-minute sits at x 300 and
            // no print time is drawn.
            iPrinter.drawText(
                13, 604, "Pickup Time ${DateTimeUtils.getYearString(parcelData.created_at.toLong())}", 1, 0, 0, false, false
            )
            iPrinter.drawText(
                160, 584, DateTimeUtils.getMonthDay(parcelData.created_at.toLong()).toString(), 4, 0, 2, false, false
            )
            iPrinter.drawText(
                300, 604, DateTimeUtils.getHourMinuet(parcelData.created_at.toLong()).toString(), 1, 0, 0, false, false
            )
            // The bmp parameter is used only here, scaled to 160 by 48 beside the optional second
            // barcode.
            val logoBitmap = toNewBitmap(bmp, 160, 48)
            iPrinter.drawGraphic2(0, 744, logoBitmap.width, logoBitmap.height, logoBitmap)
            // The second barcode and its text appear only when bar_code is non-null.
            if (parcelData.bar_code != null) {
                val barCodeBitmap =
                    ScanUtil.buildBitmap(
                        parcelData.bar_code,
                        HmsScanBase.CODE128_SCAN_TYPE,
                        1400,
                        88,
                        HmsBuildBitmapOption.Creator().create()
                    )
                iPrinter.drawGraphic(170, 724, 390, 88, toNewBitmap(barCodeBitmap, 390, 88))
                iPrinter.drawText(288, 816, parcelData.bar_code, 2, 0, 1, false, false)
            }
            // A fixed closing notice wraps inside a 540 by 50 box at the bottom of the drop-off
            // label.
            iPrinter.drawText(
                13, 870, 540, 50,
                "**หากต้องการเปลี่ยนหรือคืนสินค้า กรุณาติดต่อบริษัทที่ท่านสั่งซื้อสินค้าโดยตรง",
                2, 0, 0, false, false
            )
        }

        // The customer name serves as the serial text only for special customers, and is null
        // otherwise.
        val reportSerialNumber = if(parcelData.special_customer) parcelData.customer_name else null
        // The serial section needs all three conditions: a special customer, a non-empty
        // printing_num_encrypt and a non-empty customer_name. This makes the !! on the length
        // below non-null.
        if(parcelData.special_customer &&
            !TextUtils.isEmpty(parcelData.printing_num_encrypt) && !TextUtils.isEmpty(parcelData.customer_name)) {
                // The serial text is drawn at y 1080, below both layouts, so both layouts share
                // this section.
                iPrinter.drawText(200,1080,reportSerialNumber,4, 0, 0,
                false, false)
            // This barcode encodes printing_num_encrypt passed through getEncryptionPno, rather
            // than the parcel number used above.
            val serialNumberCodeBitmap =
                ScanUtil.buildBitmap(
                    parcelData.getEncryptionPno(parcelData.printing_num_encrypt),
                    HmsScanBase.CODE128_SCAN_TYPE,
                    1400,
                    88,
                    HmsBuildBitmapOption.Creator().create()
                )
            // It is scaled to the same 540 by 88 as the top barcode in the normal layout.
            val serialNumSecondBitmap = toNewBitmap(serialNumberCodeBitmap, 540, 88)

            iPrinter.drawGraphic(13,1140,540,88,serialNumSecondBitmap)
            // Center the serial number text on the label
            val startPos = (560 - parcelData.printing_num_encrypt!!.length*16)/2
            // The start x assumes 16 pixels per character. For example, 20 characters give (560 -
            // 320) / 2 = 120. More than 35 characters produce a negative x.
            iPrinter.drawText(startPos,1238,parcelData.printing_num_encrypt,3,0,1,false, false)
        }
        // 结束本次有效
        iPrinter.print(0, 1)
        // Each call closes the connection to the printer it was given after printing, so every
        // label needs a printer that is connected again.
        iPrinter.disconnect()


    }
    /**
     * The instance is created once when the companion object loads and is shared by every caller.
     */
    companion object {
        val instance: T3PrintOrder = T3PrintOrder()
    }
}
