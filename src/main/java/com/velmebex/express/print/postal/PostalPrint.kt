/*
 * Draws a postal parcel label onto an IPrinter canvas at fixed coordinates, from top to bottom.
 * postalOrderPrint drives the whole label. It picks one of two header variants by client or agent
 * id, draws the main sender and receiver panel, then the lower section with a second barcode, and
 * optionally a third part through printThree. Every section reads the same ParcelData and, where
 * it needs drawable resources, the same Context. Images are decoded from resources or generated as
 * Code 128 bitmaps, then passed through toNewBitmap to fit their target box before drawing.
 */
package com.velmebex.express.print.postal

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import com.velmebex.biz.R
import com.velmebex.express.print.three.printThree
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScanBase
import printer.sdk.api.IPrinter

/**
 * Header for the AA0007 case: the ctt drawable is scaled to exactly 120 by 60 and drawn at x 130,
 * and the sorting code is placed to its right at x 225 so the two do not overlap.
 */
fun cttOneHeaderPrint(iPrinter: IPrinter, parcelData: ParcelData, context: Context) {
    val logoBitmap = toNewBitmap(
        BitmapFactory.decodeResource(context.resources, R.drawable.ctt),
        120,
        60
    )

    iPrinter.drawGraphic2(130, 4, logoBitmap.width, logoBitmap.height, logoBitmap)
    iPrinter.drawText(225, 20, parcelData.sorting_code.toString(), 3, 0, 2, false, false)
    iPrinter.drawText(406, 0, "บริการ DROP OFF", 2, 0, 1, false, false)
}

/**
 * Header without a logo, so the sorting code starts further left at x 164 and passes 4 where the
 * CTT header passes 3.
 */
fun normalOneHeaderPrint(iPrinter: IPrinter, parcelData: ParcelData) {
    iPrinter.drawText(164, 0, parcelData.sorting_code.toString(), 4, 0, 2, false, false)
    iPrinter.drawText(180, 44, "บริการ DROP OFF", 2, 0, 1, false, false)
}

fun oneParcelInfoPrint(iPrinter: IPrinter, parcelData: ParcelData, context: Context) {
    // The detail address is cut to its first 150 characters before special characters are
    // replaced, so a 200-character detail keeps only characters 0 through 149; the postal code is
    // appended after two spaces.
    val srcAddress = ParcelTextFormatter.getStandAddress(
        parcelData.src_province_name,
        parcelData.src_city_name,
        parcelData.src_district_name,
        MiscUtils.replaceSpecialStr(
            if (parcelData.src_detail_address.length > 150)
                parcelData.src_detail_address.substring(0, 150)
            else
                parcelData.src_detail_address
        )
    ) + "  " + "${parcelData.src_postal_code}"

    val dstAddress = ParcelTextFormatter.getStandAddress(
        parcelData.dst_province_name,
        parcelData.dst_city_name,
        parcelData.dst_district_name,
        MiscUtils.replaceSpecialStr(
            if (parcelData.dst_detail_address.length > 150)
                parcelData.dst_detail_address.substring(0, 150)
            else
                parcelData.dst_detail_address
        )
    ) + "  " + "${parcelData.dst_postal_code}"

    // The frame spans y 70 to 600. The horizontal lines at 145, 280 and 410 split it into bands,
    // and the vertical line at x 485 cuts only the 280 to 410 band, separating the barcode from
    // the COD column drawn at x 495.
    iPrinter.drawBox(1, 8, 70, 566, 600)
    iPrinter.drawLine(1, 8, 145, 566, 145, true)
    iPrinter.drawLine(1, 8, 280, 566, 280, true)
    iPrinter.drawLine(1, 8, 410, 566, 410, true)
    iPrinter.drawLine(1, 485, 280, 485, 410, true)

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
    iPrinter.drawText(13, 105, "เลขที่ ขล.", 2, 0, 0, false, false)
    iPrinter.drawText(104, 96, "5/2561", 4, 0, 2, false, false)

    iPrinter.drawText(
        250, 105, "\u0e0a\u0e4d\u0e32\u0e23\u0e30\u0e04\u0e48\u0e32\u0e1d\u0e32\u0e01\u0e2a\u0e48\u0e07\u0e15\u0e32\u0e21\u0e17\u0e35\u0e48 \u0e1b\u0e13\u0e17 \u0e01\u0e4d\u0e32\u0e2b\u0e19\u0e14", 2, 0, 0, false, false
    )
    iPrinter.drawText(
        13,
        150,
        "**กรณีจัดส่งสินค้าไม่สำเร็จ กรุณาส่งคืนผู้ฝากส่ง",
        2,
        0,
        0,
        false,
        false
    )
    iPrinter.drawText(
        13,
        180,
        "\u0e0a\u0e37\u0e48\u0e2d\u0e17\u0e48\u0e35\u0e2d\u0e22\u0e48\u0e39\u0e02\u0e2d\u0e07\u0e1c\u0e49\u0e39\u0e2a\u0e48\u0e07  " + MiscUtils.replaceSpecialStr(parcelData.src_name) + "  " + MiscUtils.replaceSpecialStr(
            parcelData.src_phone
        ),
        2,
        0,
        0,
        false,
        false
    )
    // Unlike the plain drawText calls, this one passes two more values, 540 and 70; the receiver
    // address below reuses 540 with a larger second value.
    iPrinter.drawText(
        13, 210, 540, 70,
        srcAddress.trim().toString(), 2, 0, 0, false, false
    )

    // The Code 128 of recent_pno is generated 1400 wide and scaled by toNewBitmap to 440 by 88, a
    // width factor of 440/1400 (about 0.31), while the height factor stays 1.
    iPrinter.drawGraphic(
        30, 292, 440, 88, toNewBitmap(
            ScanUtil.buildBitmap(
                parcelData.recent_pno, HmsScanBase.CODE128_SCAN_TYPE,
                1400, 88, HmsBuildBitmapOption.Creator().create()
            ), 440, 88
        )
    )

    // With no pkg_code only the tracking number is printed, starting at x 170; with a pkg_code the
    // text grows by the bracketed code, so it starts further left at x 86.
    if (parcelData.pkg_code.isNullOrEmpty()) {
        iPrinter.drawText(170, 385, parcelData.recent_pno, 2, 0, 0, false, false)
    } else {
        iPrinter.drawText(86, 385, "${parcelData.recent_pno}  (${parcelData.pkg_code})", 2, 0, 0, false, false)
    }

    if (parcelData.cod_enabled) {
        iPrinter.drawText(495, 305, "ยอด ", 2, 0, 1, false, false)
        iPrinter.drawText(495, 335, "COD ", 2, 0, 1, false, false)
        // cod_amount is divided by 100 before the baht sign is appended, so a stored 12500 gives a
        // quotient of 125.
        iPrinter.drawText(495, 365, "${parcelData.cod_amount / 100}฿", 2, 0, 1, false, false)
    } else {
        iPrinter.drawText(495, 310, "ไม่เก็บ", 2, 0, 1, false, false)
        iPrinter.drawText(495, 360, "ค่าCOD", 2, 0, 1, false, false)
    }

    val receiverIcon = toNewBitmap(
        BitmapFactory.decodeResource(context.resources, R.drawable.receiver),
        60,
        60
    )

    iPrinter.drawGraphic2(10, 412, receiverIcon.width, receiverIcon.height, receiverIcon)

    // Without a home phone, name and phone share one line; otherwise the phones get their own line
    if (parcelData.dst_home_phone.isNullOrEmpty()) {
        iPrinter.drawText(
            75, 418,
            "${MiscUtils.replaceSpecialStr(parcelData.dst_name.trim().toString())}  ${
                MiscUtils.replaceSpecialStr(parcelData.dst_phone)
            }", 3, 0, 1, false, false
        )
        iPrinter.drawText(
            13, 470, 540, 150,
            dstAddress.trim().toString(), 3, 0, 1, false, false
        )
    } else {
        iPrinter.drawText(
            75, 415, "${MiscUtils.replaceSpecialStr(parcelData.dst_name.trim().toString())}", 3, 0, 1, false, false
        )
        iPrinter.drawText(
            75, 442,
            MiscUtils.replaceSpecialStr(parcelData.dst_phone.toString()) + "," + MiscUtils.replaceSpecialStr(" " + parcelData.dst_home_phone),
            3, 0, 1, false, false
        )
        // Name and phones take two lines here, so the address start moves from y 470 to 490 and
        // its second bound shrinks from 150 to 125, ending near the same bottom edge (615 against
        // 620).
        iPrinter.drawText(
            13, 490, 540, 125,
            dstAddress.trim().toString(), 3, 0, 1, false, false
        )
    }

    // created_at is converted to Long and fed to three DateTimeUtils helpers. Year and time share
    // the y 604 line with the value 1, and the month and day sit between them at y 584 with the
    // value 4.
    iPrinter.drawText(
        13,
        604,
        "Pickup Time ${DateTimeUtils.getYearString(parcelData.created_at.toLong())}",
        1,
        0,
        0,
        false,
        false
    )
    iPrinter.drawText(
        160,
        584,
        "${DateTimeUtils.getMonthDay(parcelData.created_at.toLong())}",
        4,
        0,
        2,
        false,
        false
    )
    iPrinter.drawText(
        300,
        604,
        "${DateTimeUtils.getHourMinuet(parcelData.created_at.toLong())}",
        1,
        0,
        0,
        false,
        false
    )
}

fun postalOrderPrint(iPrinter: IPrinter, parcelData: ParcelData, context: Context, hasThreeInfo: Boolean) {
    // Client or agent AA0007 gets the CTT header
    if (parcelData.client_id.equals("AA0007", true)) {
        cttOneHeaderPrint(iPrinter, parcelData, context);
    } else if (!parcelData.agent_id.isNullOrEmpty() && parcelData.agent_id.equals("AA0007", true)) {
        cttOneHeaderPrint(iPrinter, parcelData, context)
    } else {
        normalOneHeaderPrint(iPrinter, parcelData)
    }
    // Sections are drawn in page order, each in its own fixed y range: the header near 0, the main
    // panel from 70 to about 620, and the lower section from 724.
    oneParcelInfoPrint(iPrinter, parcelData, context)
    towSectionPrint(iPrinter, parcelData, context)
    if (hasThreeInfo) printThree(iPrinter, parcelData)
}

// Scales the bitmap to w x h, returning it unchanged if it already has that size
fun toNewBitmap(bitmap: Bitmap, w: Int, h: Int): Bitmap {
    // Returning the input as is means the caller may get back the same Bitmap instance it passed
    // in.
    if (w == bitmap.width && h == bitmap.height) {
        return bitmap
    }
    val width = bitmap.width
    val height = bitmap.height
    // Each axis gets its own factor, so the aspect ratio is not kept. A 240 by 120 source scaled
    // to 120 by 60 gets 0.5 on both axes, but 1400 by 88 scaled to 390 by 88 gets about 0.28 and
    // 1.0.
    val scaleW = w.toFloat() / width
    val scaleH = h.toFloat() / height
    val matrix = Matrix()
    matrix.postScale(scaleW, scaleH)
    // createBitmap applies the matrix to the whole source rectangle, and the final true requests
    // filtering while scaling.
    val newBitmap = Bitmap.createBitmap(
        bitmap, 0, 0, width, height,
        matrix, true
    )
    return newBitmap
}

/**
 * Lower section: post_logo scaled to 160 by 48 at the left edge, and beside it a Code 128 of
 * bar_code (not the recent_pno used above) scaled from 1400 to 390 wide. The bar_code text goes
 * below at y 816, and a two-part notice is drawn at y 870 with the 540 value.
 */
fun towSectionPrint(iPrinter: IPrinter, parcelData: ParcelData, context: Context) {
    val logoBitmap = toNewBitmap(
        BitmapFactory.decodeResource(context.resources, R.drawable.post_logo),
        160,
        48
    )
    iPrinter.drawGraphic2(0, 744, logoBitmap.width, logoBitmap.height, logoBitmap)
    iPrinter.drawGraphic(
        170, 724, 390, 88, toNewBitmap(
            ScanUtil.buildBitmap(
                parcelData.bar_code,
                HmsScanBase.CODE128_SCAN_TYPE, 1400, 88,
                HmsBuildBitmapOption.Creator().create()
            ), 390, 88
        )
    )
    iPrinter.drawText(288, 816, parcelData.bar_code, 2, 0, 1, false, false)
    iPrinter.drawText(
        13,
        870,
        540,
        50,
        "**\u0e2b\u0e32\u0e01\u0e15\u0e49\u0e2d\u0e07\u0e01\u0e32\u0e23\u0e40\u0e1b\u0e25\u0e35\u0e48\u0e22\u0e19\u0e2b\u0e23\u0e37\u0e2d\u0e04\u0e37\u0e19\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32 \u0e01\u0e23\u0e38\u0e13\u0e32\u0e15\u0e34\u0e14\u0e15\u0e48\u0e2d\u0e1a\u0e23\u0e34\u0e29\u0e31\u0e17\u0e17\u0e35\u0e48\u0e17\u0e48\u0e32\u0e19\u0e2a\u0e31\u0e48\u0e07" +
                "\u0e0b\u0e37\u0e49\u0e2d\u0e2a\u0e34\u0e19\u0e04\u0e49\u0e32\u0e42\u0e14\u0e22\u0e15\u0e23\u0e07",
        2,
        0,
        0,
        false,
        false
    )
}
