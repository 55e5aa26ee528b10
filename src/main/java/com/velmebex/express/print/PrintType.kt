/*
 * Lays out and prints one parcel label on an IPrinter page 576 wide and 1440 high, then sends the
 * page and disconnects. printOrder is the only entry point: it logs an analytics event and calls
 * saveReportData, derives the phone and address strings once, and then draws three stacked parts
 * in order. The upper label is either the standard layout or the drop-off layout, chosen by
 * handover_thailandpost_enabled. An optional special-customer block follows, then at most one
 * lower tab chosen by the discard, settlement, pickup-source and customer-name checks. toNewBitmap
 * scales every barcode, icon and logo to its fixed slot before it is drawn.
 */
package com.velmebex.express.print

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.os.Bundle
import android.text.TextUtils
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.courier.R
import com.velmebex.express.print.self.EXCHANGE_PARCEL
import com.velmebex.express.print.self.RETURN_RECEIPT_PARCEL
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.analytics2.Analytics
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScanBase
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.hmsscankit.WriterException
import printer.sdk.api.IPrinter
import java.text.ParseException

/**
 * Holds no state: each printOrder call gets the printer, parcel, context and bitmaps as
 * parameters, so one instance can be reused across labels.
 */
class PrintType {
    /**
     * Returns a bitmap of exactly w×h by stretching the source with independent horizontal and
     * vertical factors, so the aspect ratio is not kept. Every fixed-size slot on the label
     * (barcodes, icons, logos) goes through this helper.
     */
    private fun toNewBitmap(bitmap: Bitmap, w: Int, h: Int): Bitmap {
        val nWidth = bitmap.width
        val nHeight = bitmap.height
        // When the size already matches, the same Bitmap instance comes back unscaled, so callers
        // must not assume they received a new object.
        if (w == nWidth && h == nHeight) {
            return bitmap
        }
        val matrix = Matrix()
        // For example, a 1400×88 barcode scaled to 540×88 gets factors 540/1400 ≈ 0.386 and 88/88
        // = 1.0, so only the width shrinks.
        matrix.postScale(
            w.toFloat() / nWidth.toFloat(),
            h.toFloat() / nHeight.toFloat()
        )
        // The matrix is applied over the full source rectangle (0,0,nWidth,nHeight), and the last
        // argument turns on bilinear filtering while scaling.
        return Bitmap.createBitmap(
            bitmap, 0, 0,
            nWidth, nHeight, matrix, true
        )
    }


    /**
     * Draws the full label for parcelData and prints it. WriterException can come from the HMS
     * barcode builder and ParseException is declared for date handling. An exception thrown
     * partway through skips the final print and disconnect calls. withSettlementTab only gates the
     * settlement and information tabs at the bottom. enableMappingA6 is passed straight to
     * getPrintTemplateBitmap.
     */
    @Throws(WriterException::class, ParseException::class)
    fun printOrder(
        iPrinter: IPrinter,
        parcelData: ParcelData,
        context: Context,
        bmp: Bitmap,
        ttcBitmap: Bitmap,
        withSettlementTab: Boolean = true,
        enableMappingA6: Boolean
    ) {
        // The start time is formatted with stampToDate. If that throws, the raw epoch milliseconds
        // are stored under the separate key start_time_origin, so the event is still reported
        // under one of the two keys.
        Analytics.report("print_parcel", Bundle().apply {
            try {
                putString("start_time", stampToDate(System.currentTimeMillis()))
            } catch (e: Exception) {
                putString("start_time_origin", System.currentTimeMillis().toString())
            }
        })
        saveReportData(0)
        // X position for the sorting code when it is drawn as a single string in large text, in
        // both the standard and the drop-off layouts for other clients.
        val sorting_code_x = 164
        val encPno = parcelData.getEncryptionPno()
        // The triple is used as: first is the receiver's main phone, second is an optional second
        // receiver phone that changes the line layout below, and third is the phone printed next
        // to the sender's name.
        val hidePhoneText = PrintProcessor.hidePhoneText(parcelData)
        val hidePhone = hidePhoneText.first
        val hidePhone2 = hidePhoneText.second
        val hidePhoneToBack = hidePhoneText.third
        // 发件人地址
        val maxLen = 150
        // The detail address is cut to its first 150 characters before special characters are
        // replaced. A 180-character address keeps characters 0..149. Two spaces and the postal
        // code are then appended after the formatted address.
        val srcAddreses = ParcelTextFormatter.getStandAddress(
            parcelData.src_province_name,
            parcelData.src_city_name,
            parcelData.src_district_name,
            MiscUtils.replaceSpecialStr(
                if (parcelData.src_detail_address.length > maxLen) parcelData.src_detail_address.substring(
                    0,
                    maxLen
                ) else parcelData.src_detail_address
            )
        ) + "  " + parcelData.src_postal_code

        // Built the same way as the sender address. It is trimmed at each place it is drawn, so
        // leading or trailing whitespace from the formatter never reaches the paper.
        var dstAddreses = ParcelTextFormatter.getStandAddress(
            parcelData.dst_province_name,
            parcelData.dst_city_name,
            parcelData.dst_district_name,
            MiscUtils.replaceSpecialStr(
                if (parcelData.dst_detail_address.length > maxLen) parcelData.dst_detail_address.substring(
                    0,
                    maxLen
                ) else parcelData.dst_detail_address
            )
        ) + "  " + parcelData.dst_postal_code
        // Total shown in the settlement line of the standard layout and in the Total row of both
        // receipt grids.
        val totalAmount = parcelData.store_total_amount

        // The second logo bitmap is shrunk once to 120×60 here because both layouts draw it in the
        // same top-left slot at (130,4).
        val ttcBitmap_Small = toNewBitmap(ttcBitmap, 120, 60)
        // Every coordinate below is in this 576×1440 page space. The lowest text is at y=1398,
        // near the bottom edge.
        iPrinter.pageSetup(576, 1440)
        // The phone line at the top right is drawn before the layout split, so it appears on every
        // label.
        iPrinter.drawText(440, 36, "Tel:0000", 1, 0, 0, false, false)

        // False selects the standard label with sorting code, large barcode and information box.
        // True selects the drop-off label with a fixed header text block, the COD column and the
        // parcel bar_code.
        if (!parcelData.handover_thailandpost_enabled) {
            // The client id is compared without case. The agent id is only consulted when it is
            // non-empty, so a parcel matches if either id equals "AA0007" ignoring case.
            if (parcelData.client_id.equals(
                    "AA0007",
                    true
                )
                || (!parcelData.agent_id.isNullOrEmpty() && parcelData.agent_id.equals(
                    "AA0007",
                    true
                ))
            ) {
                // The matching client gets the scaled logo at the top left, which is why its
                // sorting code starts further right and uses smaller font sizes than the other
                // branch.
                iPrinter.drawGraphic2(
                    130,
                    4,
                    ttcBitmap_Small.width,
                    ttcBitmap_Small.height,
                    ttcBitmap_Small
                )
                // sorting code "first-middle-last": the first two characters of the middle part are drawn larger
                val sortString = parcelData.sorting_code.split("-")
                // Only a code with exactly three dash-separated parts gets the split rendering.
                // For example, "12A-34BC-05" splits into ["12A","34BC","05"]. Two or four parts
                // fall through to the single-string fallback.
                if (sortString.size == 3) {
                    val sortSpace = 16
                    // Estimated printed width, using 16 px per character for the outer parts, 24
                    // px per character of the middle tail and 64 px for the two enlarged
                    // characters. For "12A-34BC-05": 4·16 + 2·24 + 64 + 3·16 + 16 = 240.
                    val len = (sortString[0] + "-").length * sortSpace + (sortString[1].length - 2) * 24 + 64 + ("-" + sortString[2]).length * sortSpace + sortSpace

                    var leftMargin = 230
                    // A width over 430 would run past the page from x=230, so the text starts at
                    // x=100 instead. The 240-px example keeps the margin at 230.
                    if (len > 430) {
                        leftMargin = 100
                    }
                    // twoPos follows the first part plus an 8 px gap, and threePos follows the
                    // middle section plus another 8 px. With margin 230 the example gives twoPos =
                    // 4·16 + 230 + 8 = 302 and threePos = 302 + 2·24 + 64 + 8 = 422.
                    val twoPos = (sortString[0] + "-").length * sortSpace + leftMargin + 8
                    val threePos = twoPos + (sortString[1].length - 2) * 24 + 64 + 8
                    iPrinter.drawText(
                        leftMargin,
                        18,
                        sortString[0] + "-",
                        3,
                        0,
                        2,
                        false,
                        false
                    )
                    // The first two characters of the middle part use font size 5 against 3 for
                    // the outer parts, and are drawn at y=8 rather than 18 so the taller glyphs
                    // share a baseline area with the rest.
                    iPrinter.drawText(
                        twoPos,
                        8,
                        sortString[1].substring(0, 2),
                        5,
                        0,
                        3,
                        false,
                        false
                    )
                    // The rest of the middle part starts 64 px after twoPos, matching the 64 px
                    // reserved for the two large characters in the width estimate. In the example
                    // "BC" lands at x=366.
                    iPrinter.drawText(
                        twoPos + 64,
                        14,
                        sortString[1].substring(
                            2,
                            sortString[1].length
                        ),
                        4,
                        0,
                        2,
                        false,
                        false
                    )
                    iPrinter.drawText(
                        threePos,
                        18,
                        "-" + sortString[2],
                        3,
                        0,
                        2,
                        false,
                        false
                    )
                } else {
                    // Fallback for codes that do not split into three parts: the whole code is
                    // drawn at x=230 beside the logo.
                    iPrinter.drawText(
                        230,
                        0,
                        parcelData.sorting_code.toString(),
                        3,
                        0,
                        2,
                        false,
                        false
                    )
                }
            } else {
                // sorting code "first-middle-last": the first two characters of the middle part are drawn larger
                val sortString = parcelData.sorting_code.split("-")
                // Same split layout with larger fonts (4, 7, 5) and wider per-character estimates
                // of 24, 32 and 96. For "12A-34BC-05" the width is 4·24 + 2·32 + 96 + 3·24 + 16 =
                // 344, which is within 430, so the margin is 140. With a first part of 12
                // characters the width passes 430 and the margin drops to 100.
                if (sortString.size == 3) {
                    val leftMargin =
                        if ((sortString[0] + "-").length * 24 + (sortString[1].length - 2) * 32 + 96 + ("-" + sortString[2]).length * 24 + 16 > 430) 100 else 140
                    // With margin 140 the example gives twoPos = 4·24 + 140 + 8 = 244 and threePos
                    // = 244 + 2·32 + 96 + 8 = 412. The middle tail is drawn at twoPos + 96 = 340.
                    val twoPos = (sortString[0] + "-").length * 24 + leftMargin + 8
                    val threePos = twoPos + (sortString[1].length - 2) * 32 + 96 + 8
                    iPrinter.drawText(
                        leftMargin,
                        14,
                        sortString[0] + "-",
                        4,
                        0,
                        2,
                        false,
                        false
                    )
                    // The two enlarged characters use font size 7 at y=0, the tallest text on the
                    // label.
                    iPrinter.drawText(
                        twoPos,
                        0,
                        sortString[1].substring(0, 2),
                        7,
                        0,
                        3,
                        false,
                        false
                    )
                    iPrinter.drawText(
                        twoPos + 96,
                        10,
                        sortString[1].substring(
                            2,
                            sortString[1].length
                        ),
                        5,
                        0,
                        2,
                        false,
                        false
                    )
                    iPrinter.drawText(
                        threePos,
                        14,
                        "-" + sortString[2],
                        4,
                        0,
                        2,
                        false,
                        false
                    )
                } else {
                    // Non-split codes for other clients go at sorting_code_x (164) in font size 4,
                    // with no logo to the left.
                    iPrinter.drawText(
                        sorting_code_x,
                        0,
                        parcelData.sorting_code.toString(),
                        4,
                        0,
                        2,
                        false,
                        false
                    )
                }
            }
            // 订单号
            val bitmap_large = ScanUtil.buildBitmap(
                encPno, HmsScanBase.CODE128_SCAN_TYPE, 1400, 88,
                HmsBuildBitmapOption.Creator().create()
            )
            // The encrypted number is encoded as CODE128 at 1400 px wide and then squeezed to the
            // 540×88 slot between y=80 and y=168, just above the number text at y=172.
            iPrinter.drawGraphic(13, 80, 540, 88, toNewBitmap(bitmap_large, 540, 88))
            // A display number that contains "(" carries extra text, so it starts at x=80 instead
            // of 200 to leave room. For example "TH123" is drawn at 200 and "TH123 (A)" at 80.
            if (!parcelData.recent_pno_display.contains("(")) {
                iPrinter.drawText(
                    200,
                    172,
                    parcelData.recent_pno_display.toString(),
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
                    parcelData.recent_pno_display.toString(),
                    3,
                    0,
                    1,
                    false,
                    false
                )
            }
            // 信息框
            iPrinter.drawBox(1, 8, 204, 566, 600)
            // The box from y=204 to 600 is split by full-width rules at 252, 368 and 540 into a
            // store row, a sender area, a receiver area and a bottom row. The bottom row is
            // divided again at x=286.
            iPrinter.drawLine(2, 8, 252, 566, 252, true)
            iPrinter.drawLine(2, 8, 368, 566, 368, true)
            iPrinter.drawLine(2, 8, 540, 566, 540, true)
            iPrinter.drawLine(2, 286, 540, 286, 600, true)

            // The store label and name share the first row (204–252). The name is skipped when it
            // is null or empty, and the label stays.
            iPrinter.drawText(
                13,
                214,
                "DST",
                2,
                0,
                0,
                false,
                false
            )
            if (!parcelData.dst_store_name.isNullOrEmpty()) {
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

            // The insured badge is scaled to 100×100 and placed at the right end of the bottom row
            // (470,505), overlapping the rule at y=540.
            if (parcelData.insured) {
                var baojia = BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.baojia
                )
                baojia = toNewBitmap(baojia, 100, 100)
                iPrinter.drawGraphic2(
                    470,
                    505,
                    baojia.width,
                    baojia.height,
                    baojia
                )
            }
            // Category 11 gets the fruit icon and otherwise a packing icon is shown only when
            // pack_enabled is true. Both use the same 72×72 slot at (10,690), so at most one of
            // them is drawn.
            if (parcelData.article_category == 11) {
                // 水果logo
                var fruit = BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.fruit
                )

                fruit = toNewBitmap(fruit, 72, 72)

                iPrinter.drawGraphic2(
                    10,
                    690,
                    fruit.width,
                    fruit.height,
                    fruit
                )
            } else {
                // pack_enabled is compared with true, so a null value is treated as not enabled.
                if (parcelData.article_category != 11 && parcelData.pack_enabled == true) {
                    var packLogo = BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.pack_icon
                    )
                    packLogo = toNewBitmap(packLogo, 72, 72)
                    iPrinter.drawGraphic2(
                        10,
                        690,
                        packLogo.width,
                        packLogo.height,
                        packLogo
                    )
                }
            }
            // 发件人信息
            iPrinter.drawText(
                13,
                255,
                380,
                60,
                MiscUtils.replaceSpecialStr("ผู้ส่ง") + " " + MiscUtils.replaceSpecialStr(
                    parcelData.src_name + " "
                ) + "  " + hidePhoneToBack,
                2,
                0,
                0,
                false,
                false
            )

            // The sender address is given a 380×100 area starting at y=305, which keeps it left of
            // the template bitmap drawn at x=417.
            iPrinter.drawText(
                13,
                305,
                380,
                100,
                srcAddreses,
                2,
                0,
                0,
                false,
                false
            )

            // 打印模板
            val qrBitmap = getPrintTemplateBitmap(
                parcelData.sorting_line_code, enableMappingA6, context
            )

            // The bitmap from getPrintTemplateBitmap is drawn at its own size at (417,175), so its
            // dimensions decide how far it reaches into the sender area.
            iPrinter.drawGraphic2(
                417,
                175,
                qrBitmap.width,
                qrBitmap.height,
                qrBitmap
            )

            // 收件人信息
            var receiver = BitmapFactory.decodeResource(
                context.resources,
                R.drawable.receiver
            )
            // The receiver icon is 60×60 at (10,370), so the receiver name starts at x=75, just
            // right of it.
            receiver = toNewBitmap(receiver, 60, 60)
            iPrinter.drawGraphic2(
                10,
                370,
                receiver.width,
                receiver.height,
                receiver
            )
            // With a single phone, name and phone share one line and the address gets a 526×115
            // area from y=430. With two phones they are joined by ", " on their own line at y=404,
            // and the address moves down to y=440 with a 510×85 area.
            if (hidePhone2.isNullOrEmpty()) {
                iPrinter.drawText(
                    75,
                    374,
                    MiscUtils.replaceSpecialStr(parcelData.dst_name) + "  " + hidePhone,
                    3,
                    0,
                    1,
                    false,
                    false
                )
                iPrinter.drawText(
                    13,
                    430,
                    526,
                    115,
                    dstAddreses.trim(),
                    3,
                    0,
                    1,
                    false,
                    false
                )
            } else {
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
                    75,
                    404,
                    MiscUtils.replaceSpecialStr(hidePhone + ", " + hidePhone2),
                    3,
                    0,
                    1,
                    false,
                    false
                )
                iPrinter.drawText(
                    13,
                    440,
                    510,
                    85,
                    dstAddreses.trim(),
                    3,
                    0,
                    1,
                    false,
                    false
                )
            }
            // discard_enabled is nullable and compared with true. A discarded parcel shows the
            // discard word in the bottom-left cell, and then both the settlement line and the COD
            // marks are skipped.
            if (parcelData.discard_enabled == true) {
                iPrinter.drawText(
                    21,
                    560,
                    "ทำลาย",
                    3,
                    0,
                    1,
                    false,
                    false
                )
            } else {
                // The settlement line appears only when settlement_type is 2 and
                // settlement_category is 1. It prints the type text followed by the formatted
                // store total.
                if (parcelData.settlement_type == 2 && parcelData.settlement_category == 1) {
                    // 结算
                    iPrinter.drawText(
                        21,
                        575,
                        parcelData.settlement_type_text + " " + ParcelTextFormatter.getMoneyText(
                            totalAmount
                        ),
                        3,
                        0,
                        1,
                        false,
                        false
                    )
                }
            }
            if (parcelData.discard_enabled != true) {
                // A COD parcel gets a large "COD " at the right of the bottom row and a Thai line
                // at the left. These are skipped for discarded parcels.
                if (parcelData.cod_enabled) {
                    iPrinter.drawText(
                        350,
                        548,
                        "COD ",
                        4,
                        0,
                        1,
                        false,
                        false
                    )
                    iPrinter.drawText(
                        21,
                        557,
                        "เก็บเงินค่าสินค้า",
                        3,
                        0,
                        1,
                        false,
                        false
                    )
                }
            }

            // For a customary number on a parcel that is neither an exchange nor a return receipt,
            // the original-number label, a return icon at (284,530) and the number at x=380 all go
            // in the right half of the bottom row.
            if (!parcelData.customary_pno.isNullOrEmpty()) {
                if (parcelData.parcel_category != EXCHANGE_PARCEL && parcelData.parcel_category != RETURN_RECEIPT_PARCEL) {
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
                    var customManary = BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.reback
                    )
                    customManary = toNewBitmap(customManary, 80, 80)
                    iPrinter.drawGraphic2(
                        284,
                        530,
                        customManary.width,
                        customManary.height,
                        customManary
                    )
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
            }

            if (!parcelData.customary_pno.isNullOrEmpty()) {
                // For a return-receipt parcel the label and number move left to x=300 and no icon
                // is drawn, so the customary number is printed by exactly one of this block and
                // the previous one.
                if (parcelData.parcel_category == RETURN_RECEIPT_PARCEL) {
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
            }

            if (!parcelData.exchange_pno.isNullOrEmpty()) {
                // For express_category 3 with a non-empty exchange number, the exchange icon and
                // number use the same coordinates as the customary-number block above.
                if (parcelData.express_category == 3) {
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
                    var exchangeRebackIcon = BitmapFactory.decodeResource(
                        context.resources,
                        R.drawable.exchange_pno
                    )
                    exchangeRebackIcon = toNewBitmap(exchangeRebackIcon, 80, 80)
                    iPrinter.drawGraphic2(
                        284,
                        530,
                        exchangeRebackIcon.width,
                        exchangeRebackIcon.height,
                        exchangeRebackIcon
                    )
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
            }

            // pickup time
            iPrinter.drawText(
                13,
                604,
                "Pickup Time " + DateTimeUtils.getYearString(parcelData.created_at.toLong()),
                1,
                0,
                0,
                false,
                false
            )

            // Month and day are printed in font size 4 between the small year text at x=13 and the
            // hour text at x=280, all derived from created_at converted to Long.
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
            // The print time comes from DateTimeUtils.getNowStandardData at draw time, not from
            // the parcel.
            iPrinter.drawText(
                364,
                604,
                "Print:" + DateTimeUtils.getNowStandardData(),
                1,
                0,
                0,
                false,
                false
            )
            // 订单号
            val bitmap_small = ScanUtil.buildBitmap(
                encPno, HmsScanBase.CODE128_SCAN_TYPE, 1400, 80,
                HmsBuildBitmapOption.Creator().create()
            )
            // The stub repeats the encrypted barcode, built at 1400×80 and scaled to 400×80 at
            // (165,648), with the plain recent_pno under it at y=728.
            iPrinter.drawGraphic(
                165,
                648,
                400,
                80,
                toNewBitmap(bitmap_small, 400, 80)
            )
            iPrinter.drawText(
                280,
                728,
                parcelData.recent_pno,
                2,
                0,
                0,
                false,
                false
            )
            // The stub box spans y=760 to 920 and holds the receiver's name, phones, address and
            // signature line. Its phone text is the same one-or-two-phone string as in the
            // receiver block above.
            iPrinter.drawBox(1, 8, 760, 566, 920)
            iPrinter.drawText(
                13,
                766,
                "ผู้รับ",
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(
                65,
                766,
                MiscUtils.replaceSpecialStr(parcelData.dst_name.toString()) + "  " + MiscUtils.replaceSpecialStr(
                    (if (hidePhone2.isNullOrEmpty()) hidePhone else hidePhone + ", " + hidePhone2).toString()
                ),
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(
                13,
                794,
                540,
                70,
                dstAddreses.trim(),
                2,
                0,
                0,
                false,
                false
            )
            // The signature prompt is read from string resources, so its wording follows the
            // device locale.
            iPrinter.drawText(
                13,
                886,
                context.resources.getString(R.string.addressee_sign),
                2,
                0,
                0,
                false,
                false
            )
        } else {
            // Drop-off layout: the same client check as the standard layout decides whether the
            // logo is drawn. With the logo, the sorting code sits at x=225 in size 3 and the
            // service text goes to the top right at x=406. Without it, the code uses size 4 at
            // x=164 and the service text drops to y=44.
            if (parcelData.client_id.equals(
                    "AA0007",
                    true
                )
                || (!parcelData.agent_id.isNullOrEmpty() && parcelData.agent_id.equals(
                    "AA0007",
                    true
                ))
            ) {
                iPrinter.drawGraphic2(
                    130,
                    4,
                    ttcBitmap_Small.width,
                    ttcBitmap_Small.height,
                    ttcBitmap_Small
                )
                iPrinter.drawText(
                    225,
                    16 + 4,
                    parcelData.sorting_code.toString(),
                    3,
                    0,
                    2,
                    false,
                    false
                )
                iPrinter.drawText(
                    406,
                    0,
                    "บริการ DROP OFF",
                    2,
                    0,
                    1,
                    false,
                    false
                )
            } else {
                iPrinter.drawText(
                    sorting_code_x,
                    0,
                    parcelData.sorting_code.toString(),
                    4,
                    0,
                    2,
                    false,
                    false
                )
                iPrinter.drawText(
                    180,
                    44,
                    "บริการ DROP OFF",
                    2,
                    0,
                    1,
                    false,
                    false
                )
            }

            // The box from y=70 to 600 has rules at 145, 280 and 410. A vertical rule at x=485
            // between 280 and 410 makes the narrow right column that holds the COD text.
            iPrinter.drawBox(1, 8, 70, 566, 600)
            iPrinter.drawLine(1, 8, 145, 566, 145, true)
            iPrinter.drawLine(1, 8, 280, 566, 280, true)
            iPrinter.drawLine(1, 8, 410, 566, 410, true)
            iPrinter.drawLine(
                1,
                485,
                280,
                485,
                410,
                true
            )
            // The fixed header lines fill the first cell (70–145) and are printed the same for
            // every parcel in this layout.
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
            iPrinter.drawText(
                13,
                105,
                "เลขที่ ขล.",
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(
                104,
                96,
                "5/2561",
                4,
                0,
                2,
                false,
                false
            )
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
            iPrinter.drawText(
                13,
                150,
                "**\u0e01\u0e23\u0e13\u0e35\u0e08\u0e31\u0e14\u0e2a\u0e48\u0e07\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e44\u0e21\u0e48\u0e2a\u0e33\u0e40\u0e23\u0e47\u0e08 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e2a\u0e48\u0e07\u0e04\u0e37\u0e19\u0e1c\u0e39\u0e49\u0e1d\u0e32\u0e01\u0e2a\u0e48\u0e07",
                2,
                0,
                0,
                false,
                false
            )
            // The sender line uses the third phone from hidePhoneText, the same value as in the
            // standard layout's sender line.
            iPrinter.drawText(
                13,
                180,
                "\u0e0a\u0e37\u0e48\u0e2d\u0e17\u0e48\u0e35\u0e2d\u0e22\u0e48\u0e39\u0e02\u0e2d\u0e07\u0e1c\u0e49\u0e39\u0e2a\u0e48\u0e07  " + MiscUtils.replaceSpecialStr(parcelData.src_name) + "  " + MiscUtils.replaceSpecialStr(
                    hidePhoneToBack
                ),
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(
                13,
                210,
                540,
                70,
                srcAddreses.trim(),
                2,
                0,
                0,
                false,
                false
            )
            val bitmap_small1 = ScanUtil.buildBitmap(
                encPno, HmsScanBase.CODE128_SCAN_TYPE, 1400, 88,
                HmsBuildBitmapOption.Creator().create()
            )
            // The encrypted barcode is scaled to 440×88 at x=30 so that it ends before the COD
            // column at x=485.
            iPrinter.drawGraphic(
                30,
                292,
                440,
                88,
                toNewBitmap(bitmap_small1, 440, 88)
            )
            val recentPnoLeft = 170
            // With a package code, the number and the code in parentheses start further left at
            // x=86 to fit the longer text. Otherwise the number alone starts at x=170.
            if (!parcelData.pkg_code.isNullOrEmpty()) {
                iPrinter.drawText(
                    86,
                    385,
                    parcelData.recent_pno + "  (" + parcelData.pkg_code + ")",
                    2,
                    0,
                    0,
                    false,
                    false
                )
            } else {
                iPrinter.drawText(
                    recentPnoLeft,
                    385,
                    parcelData.recent_pno,
                    2,
                    0,
                    0,
                    false,
                    false
                )
            }

            // cod
            if (parcelData.cod_enabled) {
                // In the right column a COD parcel gets three stacked lines at y=305, 335 and 365,
                // and a non-COD parcel gets two lines at 310 and 360.
                iPrinter.drawText(
                    495,
                    305,
                    "ยอด ",
                    2,
                    0,
                    1,
                    false,
                    false
                )

                iPrinter.drawText(
                    495,
                    335,
                    "COD ",
                    2,
                    0,
                    1,
                    false,
                    false
                )

                // This line shows cod_amount divided by 100 with the baht sign appended. The grids
                // below pass the same field to getMoneyText instead.
                iPrinter.drawText(
                    495,
                    365,
                    "${parcelData.cod_amount / 100}฿",
                    2,
                    0,
                    1,
                    false,
                    false
                )
            } else {
                iPrinter.drawText(
                    495,
                    310,
                    "ไม่เก็บ",
                    2,
                    0,
                    1,
                    false,
                    false
                )

                iPrinter.drawText(
                    495,
                    360,
                    "ค่าCOD",
                    2,
                    0,
                    1,
                    false,
                    false
                )
            }

            // 收件人信息
            var receiver = BitmapFactory.decodeResource(
                context.resources,
                R.drawable.receiver
            )
            receiver = toNewBitmap(receiver, 60, 60)
            // The receiver icon sits at y=412 just under the rule at 410, and the receiver text
            // starts at x=75 (recipientLable).
            iPrinter.drawGraphic2(
                10,
                412,
                receiver.width,
                receiver.height,
                receiver
            )
            val recipientLable = 75
            // With one phone, name and phone share a line at y=418 and the address gets 540×150
            // from y=470. With two phones the name is at 415, the phones at 442 joined by a comma,
            // and the address moves to 490 with height 125.
            if (hidePhone2.isNullOrEmpty()) {
                iPrinter.drawText(
                    recipientLable,
                    418,
                    MiscUtils.replaceSpecialStr(parcelData.dst_name.trim()) + "  " + MiscUtils.replaceSpecialStr(
                        hidePhone
                    ),
                    3,
                    0,
                    1,
                    false,
                    false
                )
                iPrinter.drawText(
                    13,
                    470,
                    540,
                    150,
                    dstAddreses.trim(),
                    3,
                    0,
                    1,
                    false,
                    false
                )
            } else {
                iPrinter.drawText(
                    recipientLable,
                    415,
                    MiscUtils.replaceSpecialStr(parcelData.dst_name.trim()).toString(),
                    3,
                    0,
                    1,
                    false,
                    false
                )
                iPrinter.drawText(
                    recipientLable,
                    442,
                    MiscUtils.replaceSpecialStr(hidePhone.toString()) + "," + MiscUtils.replaceSpecialStr(" " + hidePhone2),
                    3,
                    0,
                    1,
                    false,
                    false
                )
                iPrinter.drawText(
                    13,
                    490,
                    540,
                    125,
                    dstAddreses.trim(),
                    3,
                    0,
                    1,
                    false,
                    false
                )
            }

            // 保价标识
            if (parcelData.insured) {
                // In this layout the insured badge goes to (470,415), the top right of the
                // receiver area.
                var baojia = BitmapFactory.decodeResource(
                    context.resources,
                    R.drawable.baojia
                )
                baojia = toNewBitmap(baojia, 100, 100)
                iPrinter.drawGraphic2(
                    470,
                    415,
                    baojia.width,
                    baojia.height,
                    baojia
                )
            }

            // pickup time
            iPrinter.drawText(
                13,
                604,
                "Pickup Time " + DateTimeUtils.getYearString(parcelData.created_at.toLong()),
                1,
                0,
                0,
                false,
                false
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
                300,
                604,
                DateTimeUtils.getHourMinuet(parcelData.created_at.toLong()).toString(),
                1,
                0,
                0,
                false,
                false
            )

            // The bmp parameter is used only here, scaled to 160×48 at the left edge at y=744,
            // beside the bar_code barcode.
            val logo = toNewBitmap(bmp, 160, 48)
            iPrinter.drawGraphic2(0, 744, logo.width, logo.height, logo)

            // The parcel bar_code is encoded only when it is non-null. An empty string still
            // reaches the barcode builder.
            if (parcelData.bar_code != null) {
                val bitmap_small2 = ScanUtil.buildBitmap(
                    parcelData.bar_code, HmsScanBase.CODE128_SCAN_TYPE, 1400, 88,
                    HmsBuildBitmapOption.Creator().create()
                )
                iPrinter.drawGraphic(
                    170,
                    724,
                    390,
                    88,
                    toNewBitmap(bitmap_small2, 390, 88)
                )
                iPrinter.drawText(
                    288,
                    816,
                    parcelData.bar_code,
                    2,
                    0,
                    1,
                    false,
                    false
                )
            }

            // The closing note gets a 540×50 area at y=870, the last drawing of the drop-off
            // layout.
            iPrinter.drawText(
                13,
                870,
                540,
                50,
                "**\u0e2b\u0e32\u0e01\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e2b\u0e23\u0e37\u0e2d\u0e04\u0e37\u0e19\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e1a\u0e23\u0e34\u0e29\u0e31\u0e17\u0e17\u0e35\u0e48\u0e17\u0e48\u0e32\u0e19\u0e2a\u0e31\u0e48\u0e07\u0e0b\u0e37\u0e49\u0e2d\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e42\u0e14\u0e22\u0e15\u0e23\u0e07",
                2,
                0,
                0,
                false,
                false
            )
        }
        // only special customers carry a customer name on the label
        val customerName = if (parcelData.special_customer) parcelData.customer_name else null
        // A special customer gets the name in large text, a barcode of printing_num_encrypt passed
        // through getEncryptionPno, and the plain number under it. This needs both
        // printing_num_encrypt and customer_name non-empty. customerName is non-null for special
        // customers with a null-free name, so every lower tab is suppressed even when an empty
        // name keeps this block from drawing.
        if (parcelData.special_customer && !TextUtils.isEmpty(parcelData.printing_num_encrypt)
            && !TextUtils.isEmpty(parcelData.customer_name)) {
            iPrinter.drawText(
                200,
                1080,
                customerName,
                4,
                0,
                0,
                false,
                false
            )
            val outno = parcelData.getEncryptionPno(parcelData.printing_num_encrypt)
            val bitmap_small4 = ScanUtil.buildBitmap(
                outno, HmsScanBase.CODE128_SCAN_TYPE, 1400, 88,
                HmsBuildBitmapOption.Creator().create()
            )
            iPrinter.drawGraphic(
                13,
                1140,
                540,
                88,
                toNewBitmap(bitmap_small4, 540, 88)
            )
            // The number is centred by assuming 16 px per character on a 560 px line. A
            // 12-character value starts at (560 − 12·16)/2 = 184.
            iPrinter.drawText(
                (560 - parcelData.printing_num_encrypt!!.length * 16) / 2,
                1238,
                parcelData.printing_num_encrypt,
                3,
                0,
                1,
                false,
                false
            )
        }
        // The discard tab is chosen first and needs discard_enabled true, no special-customer name
        // and show_three_tab true. When it is drawn, neither settlement tab below can be.
        if (parcelData.discard_enabled == true && customerName == null && parcelData.show_three_tab == true) {
            iPrinter.drawText(
                344,
                948,
                "ใบเสร็จรับเงินชั่วคราว",
                2,
                0,
                1,
                false,
                false
            )
            iPrinter.drawText(
                200,
                978,
                "บริษัท ตัวอย่าง จำกัด(สนญ.)",
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(
                68,
                1008,
                ExpressApplication.instance().getString(R.string.company_address_1),
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(
                0,
                1038,
                ExpressApplication.instance().getString(R.string.company_address_2),
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(
                13,
                1068,
                "Tel:0000",
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(
                326,
                1068,
                "Tax ID:0105560159254",
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(
                13,
                1150,
                "ผลการดำเนินการ: " + parcelData.discard_reason,
                3,
                0,
                1,
                false,
                false
            )
            // The discard time is taken from discard_at and formatted by getDataYMD, under the
            // discard reason at y=1150.
            iPrinter.drawText(
                13,
                1190,
                "เวลาในการดำเนินการ: " + DateTimeUtils.getDataYMD(parcelData.discard_at!!.toLong()),
                3,
                0,
                1,
                false,
                false
            )

            iPrinter.drawText(
                12,
                1230,
                540,
                90,
                "กรุณากดปุ่ม ยืนยันส่งมอบ หลังจากนั้นทำการรวบรวมพัสดุเก็บไว้ที่พื้นที่จัดเก็บพัสดุทำลาย และทำการทำลายทีเดียวเมื่อถึงเวลากดหนด",
                3,
                0,
                1,
                false,
                false
            )
            // getStandardDate is given seconds, so the current epoch milliseconds are divided by
            // 1000.
            iPrinter.drawText(
                13,
                1384,
                "Date:" + DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000),
                1,
                0,
                0,
                false,
                false
            )
        } else if ((parcelData.pickup_source_category == null || parcelData.pickup_source_category != 2) &&
            (parcelData.settlement_category == 1 && withSettlementTab && customerName == null
                    && parcelData.show_three_tab == true)
        ) {
            // Full receipt tab: the pickup source is not 2 (null counts as not 2),
            // settlement_category is 1, withSettlementTab is set, there is no special-customer
            // name and show_three_tab is true. Header lines are spaced 30 px apart from y=940.
            val topTab = 940
            iPrinter.drawText(
                344,
                topTab,
                "ใบเสร็จรับเงินชั่วคราว",
                2,
                0,
                1,
                false,
                false
            )
            iPrinter.drawText(
                200,
                topTab + 30,
                "บริษัท ตัวอย่าง จำกัด(สนญ.)",
                2,
                0,
                0,
                false,
                false
            )
            // The company address lines come from the stored user info and fall back to string
            // resources when the user info, or its address part, is null.
            var userTeamcode = UserDataServiceFileImpl.getInstance().userInfo
            iPrinter.drawText(
                68,
                topTab + 30 + 30,
                userTeamcode?.company_address_part1 ?: ExpressApplication.instance().getString(
                    R.string.company_address_1
                ),
                2,
                0,
                0,
                false,
                false
            )
            userTeamcode = UserDataServiceFileImpl.getInstance().userInfo

            iPrinter.drawText(
                0,
                topTab + 30 + 30 + 30,
                userTeamcode?.company_address_part2 ?: ExpressApplication.instance().getString(
                    R.string.company_address_2
                ),
                2,
                0,
                0,
                false,
                false
            )

            iPrinter.drawText(
                13,
                topTab + 30 + 30 + 30 + 30,
                "Tel:0000",
                2,
                0,
                0,
                false,
                false
            )
            iPrinter.drawText(
                326,
                topTab + 30 + 30 + 30 + 30,
                "Tax ID:0105560159254",
                2,
                0,
                0,
                false,
                false
            )

            iPrinter.drawText(
                13,
                topTab + 30 + 30 + 30 + 30 + 30,
                "Sender:" + parcelData.src_name,
                2,
                0,
                0,
                false,
                false
            )

            // The fee grid runs from y=1122 to 1396. Rules at 1226, 1260, 1294, 1328 and 1362 give
            // rows 34 px tall, and the rule at x=286 splits them into a left column (x=13) and a
            // right column (x=296). Each row's text sits 3–5 px below its rule.
            iPrinter.drawBox(
                1,
                8,
                1122,
                566,
                1396
            )
            iPrinter.drawText(
                13,
                1128,
                "Consignee:",
                2,
                0,
                0,
                false,
                false
            )
            //      收件人信息
            iPrinter.drawText(
                13,
                1162,
                190,
                70,
                MiscUtils.replaceSpecialStr(parcelData.dst_name),
                2,
                0,
                0,
                false,
                false
            )

            // about bar code
            val bitmap_small3 = ScanUtil.buildBitmap(
                encPno, HmsScanBase.CODE128_SCAN_TYPE, 1400, 64,
                HmsBuildBitmapOption.Creator().create()
            )
            // The barcode goes at the right of the consignee row (240,1132, 320×64), and the
            // consignee name is limited to a 190×70 area on the left so the two do not overlap.
            iPrinter.drawGraphic(
                240,
                1132,
                320,
                64,
                toNewBitmap(bitmap_small3, 320, 64)
            )
            iPrinter.drawText(
                285 + 25,
                1198,
                parcelData.recent_pno,
                2,
                0,
                0,
                false,
                false
            )

            iPrinter.drawLine(1, 8, 1226, 566, 1226, true)
            iPrinter.drawLine(1, 8, 1260, 566, 1260, true)
            iPrinter.drawLine(1, 8, 1294, 566, 1294, true)
            iPrinter.drawLine(1, 8, 1328, 566, 1328, true)
            iPrinter.drawLine(1, 8, 1362, 566, 1362, true)
            iPrinter.drawLine(1, 286, 1226, 286, 1396, true)

            // Dimensions replace the weight only when price_policy is 2 and client_id is not
            // exactly "AA0007". This comparison is case-sensitive, unlike the ignore-case check at
            // the top.
            if (parcelData.client_id != "AA0007" && parcelData.price_policy == 2) {
                iPrinter.drawText(
                    13,
                    1229,
                    "Size: " + parcelData.store_length + " * " + parcelData.store_width + " * " + parcelData.store_height,
                    2,
                    0,
                    0,
                    false,
                    false
                )
            } else {
                iPrinter.drawText(    // 重量
                    13,
                    1229,
                    "Weight:" + ParcelTextFormatter.getWeightText(parcelData.exhibition_weight, true) + "KG",
                    2,
                    0,
                    0,
                    false,
                    false
                )
            }

            val amountParcel = parcelData.store_parcel_amount

            // A null print_show_dto means the freight row is shown. Otherwise its freight_show
            // flag decides.
            if (parcelData.print_show_dto == null || parcelData.print_show_dto!!.freight_show) {
                // The freight amount is labelled as discounted when disc_freight_mark is set or
                // any coupon deduction is positive. The amount printed is store_parcel_amount
                // either way.
                if (parcelData.disc_freight_mark || parcelData.coupon_deduction_amount > 0) {
                    //      起运费
                    iPrinter.drawText(
                        13,
                        1265,
                        "Disc Freight:" + ParcelTextFormatter.getMoneyText(
                            amountParcel
                        ),
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                } else {
                    //      起运费
                    iPrinter.drawText(
                        13,
                        1265,
                        "Freight:" + ParcelTextFormatter.getMoneyText(
                            amountParcel
                        ),
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                }
            }

            // Insurance fee and declared value fill the right column of the first two rows, beside
            // weight or size and freight.
            if (parcelData.insured) {
                //      保价费
                iPrinter.drawText(
                    296,
                    1265,
                    "Value Insurance:" + ParcelTextFormatter.getMoneyText(
                        parcelData.insure_amount
                    ),
                    2,
                    0,
                    0,
                    false,
                    false
                )

                //      货物价值
                iPrinter.drawText(
                    296,
                    1229,
                    "Declared value:" + ParcelTextFormatter.getMoneyText(
                        parcelData.insure_declare_value
                    ),
                    2,
                    0,
                    0,
                    false,
                    false
                )
            }

            // Rows are fixed slots, not stacked, so a zero packaging fee leaves the left cell of
            // the third row empty.
            if (parcelData.material_amount > 0) {
                //      包裹费
                iPrinter.drawText(
                    13,
                    1299,
                    "Packaging Fee:" + ParcelTextFormatter.getMoneyText(
                        parcelData.material_amount
                    ),
                    2,
                    0,
                    0,
                    false,
                    false
                )
            }

            // The COD amount and COD fee take the right cells of rows three and four, so a non-COD
            // parcel leaves both empty.
            if (parcelData.cod_enabled) {
                //      代保货款 COD Amount
                iPrinter.drawText(
                    296,
                    1299,
                    "COD Amount:" + ParcelTextFormatter.getMoneyText(
                        parcelData.cod_amount
                    ),
                    2,
                    0,
                    0,
                    false,
                    false
                )
            }

            //      是否运费险
            if (parcelData.freight_insure_enabled) {
                iPrinter.drawText(
                    13,
                    1333,
                    "Freight Insurance:" + ParcelTextFormatter.getMoneyText(
                        parcelData.freight_insure_amount
                    ),
                    2,
                    0,
                    0,
                    false,
                    false
                )
            }

            if (parcelData.cod_enabled) {
                iPrinter.drawText(
                    296,
                    1333,
                    "COD Fee(exc.vat):" + ParcelTextFormatter.getMoneyText(
                        parcelData.cod_poundage_amount
                    ),
                    2,
                    0,
                    0,
                    false,
                    false
                )
            }

            //      运费总计

            if (parcelData.print_show_dto == null || parcelData.print_show_dto!!.total_freight_show) {
                // The Total row is controlled by total_freight_show, with null print_show_dto
                // meaning shown. A COD parcel adds the "(exc.vat)" suffix.
                iPrinter.drawText(
                    13,
                    1367,
                    "Total" + (if (parcelData.cod_enabled) "(exc.vat)" else "") + ":" + ParcelTextFormatter.getMoneyText(
                        totalAmount
                    ),
                    2,
                    0,
                    0,
                    false,
                    false
                )
            }

            //      日期 打印时间
            iPrinter.drawText(
                13,
                1398,
                "Date:" + DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000),
                1,
                0,
                0,
                false,
                false
            )
        } else {
            // Information tab, reached when the full receipt was not chosen (for example
            // settlement_category is not 1) but the pickup source is not 2, withSettlementTab is
            // set, there is no special-customer name and show_three_tab is true. It shows the
            // phone, fixed service text, a barcode, sender, receiver name and receiver city and
            // province, with no fee grid.
            if ((parcelData.pickup_source_category == null || parcelData.pickup_source_category != 2)
                && withSettlementTab && customerName == null && parcelData.show_three_tab
            ) {
                iPrinter.drawText(
                    360,
                    10 + 960,
                    "Tel:0000",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                iPrinter.drawText(
                    60,
                    10 + 960 + 50,
                    "รับฟรี ทุกชิ้น ถึงบ้าน ทั่วไทย ตรวจสอบสถานะสินค้าที่",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                iPrinter.drawText(
                    68,
                    10 + 960 + 50 + 26,
                    "www.courier.example ดาวน์โหลดแอปพลิเคชั่น",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                // about bar code
                val bitmap_small3 = ScanUtil.buildBitmap(
                    encPno, HmsScanBase.CODE128_SCAN_TYPE, 1400, 64,
                    HmsBuildBitmapOption.Creator().create()
                )
                iPrinter.drawGraphic(
                    140,
                    1090,
                    320,
                    64,
                    toNewBitmap(bitmap_small3, 320, 64)
                )
                iPrinter.drawText(
                    210,
                    1160,
                    parcelData.recent_pno,
                    2,
                    0,
                    0,
                    false,
                    false
                )
                iPrinter.drawText(
                    13,
                    1200,
                    "ผู้ส่ง:" + MiscUtils.replaceSpecialStr(parcelData.src_name),
                    2,
                    0,
                    0,
                    false,
                    false
                )

                iPrinter.drawText(
                    13,
                    1235,
                    "ผู้รับ:" + MiscUtils.replaceSpecialStr(parcelData.dst_name),
                    2,
                    0,
                    0,
                    false,
                    false
                )

                iPrinter.drawText(
                    13,
                    1270,
                    "ที่อยู่ผู้รับ:" + parcelData.dst_city_name + " " + parcelData.dst_province_name,
                    2,
                    0,
                    0,
                    false,
                    false
                )

                // With an order number, the return-receipt box sits under it at 1335–1365. Without
                // one, the box moves up to 1300–1335 into the order number's place, so the tab
                // stays compact.
                if (!parcelData.out_trade_no.isNullOrEmpty()) {
                    iPrinter.drawText(
                        13,
                        1305,
                        540,
                        40,
                        "\u0e40\u0e25\u0e02\u0e2d\u0e2d\u0e40\u0e14\u0e2d\u0e23\u0e4c:" + MiscUtils.replaceSpecialStr(parcelData.out_trade_no),
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                    if (parcelData.return_receipt_enabled) {
                        iPrinter.drawBox(
                            1,
                            13,
                            1335,
                            165,
                            1365
                        )
                        iPrinter.drawText(
                            13 + 9,
                            1340,
                            "เอกสารนำกลับ",
                            2,
                            0,
                            0,
                            false,
                            false
                        )
                        iPrinter.drawText(
                            175,
                            1340,
                            parcelData.return_receipt_no,
                            2,
                            0,
                            0,
                            false,
                            false
                        )
                    }
                } else if (parcelData.return_receipt_enabled) {
                    iPrinter.drawBox(
                        1,
                        13,
                        1300,
                        165,
                        1335
                    )
                    iPrinter.drawText(
                        13 + 9,
                        1305,
                        "เอกสารนำกลับ",
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                    iPrinter.drawText(
                        175,
                        1305,
                        parcelData.return_receipt_no,
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                }


                iPrinter.drawText(
                    13,
                    1384,
                    "Date:" + DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000),
                    1,
                    0,
                    0,
                    false,
                    false
                )
            } else if (parcelData.pickup_source_category != null && parcelData.pickup_source_category == 2 && withSettlementTab && customerName == null && parcelData.show_three_tab) {
                // Receipt variant for pickup source 2. It has the title and sender line but no
                // company header, and then the same fee grid as the full receipt.
                val topTab = 940
                iPrinter.drawText(
                    344,
                    topTab + 8,
                    "ใบเสร็จรับเงินชั่วคราว",
                    2,
                    0,
                    1,
                    false,
                    false
                )

                iPrinter.drawText(
                    13,
                    topTab + 150,
                    "Sender:" + parcelData.src_name,
                    2,
                    0,
                    0,
                    false,
                    false
                )

                iPrinter.drawBox(
                    1,
                    8,
                    1122,
                    566,
                    1396
                )
                //收件人信息
                iPrinter.drawText(
                    13,
                    1128,
                    "Consignee:",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                /*收件人名字*/
                iPrinter.drawText(
                    13,
                    1162,
                    190,
                    70,
                    MiscUtils.replaceSpecialStr(parcelData.dst_name),
                    2,
                    0,
                    0,
                    false,
                    false
                )

                // about bar code
                val bitmap_small3 = ScanUtil.buildBitmap(
                    encPno, HmsScanBase.CODE128_SCAN_TYPE, 1400, 64,
                    HmsBuildBitmapOption.Creator().create()
                )
                iPrinter.drawGraphic(
                    240,
                    1132,
                    320,
                    64,
                    toNewBitmap(bitmap_small3, 320, 64)
                )
                iPrinter.drawText(
                    285 + 25,
                    1198,
                    parcelData.recent_pno,
                    2,
                    0,
                    0,
                    false,
                    false
                )

                iPrinter.drawLine(1, 8, 1226, 566, 1226, true)
                iPrinter.drawLine(1, 8, 1260, 566, 1260, true)
                iPrinter.drawLine(1, 8, 1294, 566, 1294, true)
                iPrinter.drawLine(1, 8, 1328, 566, 1328, true)
                iPrinter.drawLine(1, 8, 1362, 566, 1362, true)
                iPrinter.drawLine(1, 286, 1226, 286, 1396, true)

                if (parcelData.client_id != "AA0007" && parcelData.price_policy == 2) {
                    iPrinter.drawText(
                        13,
                        1229,
                        "Size: " + parcelData.store_length + " * " + parcelData.store_width + " * " + parcelData.store_height,
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                } else {
                    iPrinter.drawText(    // 重量
                        13,
                        1229,
                        "Weight:" + ParcelTextFormatter.getWeightText(parcelData.exhibition_weight, true) + "KG",
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                }

                val amountParcel = parcelData.store_parcel_amount

                // Unlike the full receipt, freight and total are always printed here, because
                // print_show_dto is not consulted.
                if (parcelData.disc_freight_mark || parcelData.coupon_deduction_amount > 0) {
                    //      起运费
                    iPrinter.drawText(
                        13,
                        1265,
                        "Disc Freight:" + ParcelTextFormatter.getMoneyText(
                            amountParcel
                        ),
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                } else {
                    //      起运费
                    iPrinter.drawText(
                        13,
                        1265,
                        "Freight:" + ParcelTextFormatter.getMoneyText(
                            amountParcel
                        ),
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                }

                // The insurance row here is labelled "Insurance fee:" where the full receipt uses
                // "Value Insurance:". The amount source is the same.
                if (parcelData.insured) {
                    //      保价费
                    iPrinter.drawText(
                        296,
                        1265,
                        "Insurance fee:" + ParcelTextFormatter.getMoneyText(
                            parcelData.insure_amount
                        ),
                        2,
                        0,
                        0,
                        false,
                        false
                    )

                    //      货物价值
                    iPrinter.drawText(
                        296,
                        1229,
                        "Declared value:" + ParcelTextFormatter.getMoneyText(
                            parcelData.insure_declare_value
                        ),
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                }

                if (parcelData.material_amount > 0) {
                    //      包裹费
                    iPrinter.drawText(
                        13,
                        1299,
                        "Packaging Fee:" + ParcelTextFormatter.getMoneyText(
                            parcelData.material_amount
                        ),
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                }

                if (parcelData.cod_enabled) {
                    //      代保货款 COD Amount
                    iPrinter.drawText(
                        296,
                        1299,
                        "COD Amount:" + ParcelTextFormatter.getMoneyText(
                            parcelData.cod_amount
                        ),
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                }

                //      是否运费险
                if (parcelData.freight_insure_enabled) {
                    iPrinter.drawText(
                        13,
                        1333,
                        "Freight Insurance:" + ParcelTextFormatter.getMoneyText(
                            parcelData.freight_insure_amount
                        ),
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                }

                if (parcelData.cod_enabled) {
                    iPrinter.drawText(
                        296,
                        1333,
                        "COD Fee(exc.vat):" + ParcelTextFormatter.getMoneyText(
                            parcelData.cod_poundage_amount
                        ),
                        2,
                        0,
                        0,
                        false,
                        false
                    )
                }

                //      运费总计
                iPrinter.drawText(
                    13,
                    1367,
                    "Total" + (if (parcelData.cod_enabled) "(exc.vat)" else "") + ":" + ParcelTextFormatter.getMoneyText(
                        totalAmount
                    ),
                    2,
                    0,
                    0,
                    false,
                    false
                )

                //      日期 打印时间
                iPrinter.drawText(
                    13,
                    1398,
                    "Date:" + DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000),
                    1,
                    0,
                    0,
                    false,
                    false
                )
            }
        }

        // The page is sent only after every draw call, then the connection is closed. The next
        // label must reconnect the printer before calling printOrder again.
        iPrinter.print(0, 1)
        iPrinter.disconnect()
    }

    companion object {
        const val CHILINDO = "Chilindo"
        const val LAZADA = "Lazada"
        const val SHOPEE = "Shopee"
        const val TEXTSIZE_1 = 16
        const val TEXTSIZE_2 = 24
        const val TEXTSIZE_3 = 32
        const val TEXTSIZE_4 = 48
        const val TEXTSIZE_5 = 64
    }
}
