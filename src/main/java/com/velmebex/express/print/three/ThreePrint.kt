/*
 * Draws the lower section of a three-part parcel slip onto an IPrinter canvas at fixed
 * coordinates, with y values running from about 948 to 1384. printThree is the entry point: it
 * checks discard_enabled first and then settlement_category to pick exactly one layout. Discarded
 * parcels and category 1 both get the shared receipt header, followed by either the discard
 * details or a boxed fee table. Category 2 gets its own layout with a barcode and names, and any
 * other category prints only a date line. Each barcode is built by ScanUtil as CODE128 at 1400 by
 * 64 and scaled to 320 by 64 through toNewBitmap before drawing.
 */
package com.velmebex.express.print.three

import com.velmebex.express.print.postal.toNewBitmap
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.huawei.hms.hmsscankit.ScanUtil
import com.huawei.hms.ml.scan.HmsBuildBitmapOption
import com.huawei.hms.ml.scan.HmsScanBase

import printer.sdk.api.IPrinter

//print the content of discard
fun discardPrint(iPrinter: IPrinter, parcelData: ParcelData) {
    iPrinter.drawText(13, 1150, "ผลการดำเนินการ: ".plus(parcelData.discard_reason), 3, 0, 1, false, false)
    // discard_at must be non-null here, because the !! throws otherwise; its value is converted
    // with toLong before being formatted as a date.
    iPrinter.drawText(13, 1190, "เวลาในการดำเนินการ: ".plus(DateTimeUtils.getDataYMD(parcelData.discard_at!!.toLong())), 3, 0, 1, false, false)
    // This overload takes a width and height (540, 90) as well as x and y, unlike the
    // two-coordinate calls above.
    iPrinter.drawText(12, 1230, 540, 90, "กรุณากดปุ่ม ยืนยันส่งมอบ หลังจากนั้นทำการรวบรวมพัสดุเก็บไว้ที่พื้นที่จัดเก็บพัสดุทำลาย และทำการทำลายทีเดียวเมื่อถึงเวลากดหนด", 3, 0, 1, false, false)
}

/**
 * 获取三联单第一部分
 */
fun normalThreeHeaderPrint(iPrinter: IPrinter, parcelData: ParcelData) {
    iPrinter.drawText(344, 948, "ใบเสร็จรับเงินชั่วคราว", 2, 0, 1, false, false)
    // The company name, address and tax block is skipped when pickup_source_category is 2, but the
    // sender line at 1098 is still printed.
    if (parcelData.pickup_source_category != 2) {
        iPrinter.drawText(200, 978, "บริษัท ตัวอย่าง ขนส่ง จำกัด(สนญ.)", 2, 0, 0, false, false)
        iPrinter.drawText(70, 1008, "99/1และ99/2 อ.ตัวอย่างทาวเวอร์ ชั้น 1และ2", 2, 0, 0, false, false)
        iPrinter.drawText(0, 1038, "ถ.ตัวอย่าง ข.ตัวอย่าง ข.ตัวอย่าง กรุงเทพมหานคร10000", 2, 0, 0, false, false)
        iPrinter.drawText(13, 1068, "Tel:0000", 2, 0, 0, false, false)
        iPrinter.drawText(326, 1068, "Tax ID:0000000000000", 2, 0, 0, false, false)
    }

    iPrinter.drawText(13, 1098, "Sender:".plus(parcelData.src_name), 2, 0, 0, false, false)
}

/**
 * the pay way of the package is now pay
 */
fun nowPayInfoPrint(iPrinter: IPrinter, parcelData: ParcelData) {
    // The box spans (8,1130) to (566,1378). Horizontal lines at 1234, 1270, 1306 and 1342 split it
    // into rows about 36 dots tall. The vertical line at x 286 below 1236 separates the left
    // column from the right-hand entries, which are drawn at x 296.
    iPrinter.drawBox(1, 8, 1130, 566, 1378)
    iPrinter.drawText(13, 1136, "Consignee:", 2, 0, 0, false, false)
    iPrinter.drawText(13, 1170, 190, 70, MiscUtils.replaceSpecialStr(parcelData.dst_name), 2, 0, 0, false, false)
    // The barcode bitmap is generated 1400 wide and then scaled to fit the 320 by 64 slot to the
    // right of the consignee name.
    iPrinter.drawGraphic(240, 1140, 320, 64, toNewBitmap(ScanUtil.buildBitmap(parcelData.recent_pno, HmsScanBase.CODE128_SCAN_TYPE, 1400, 64, HmsBuildBitmapOption.Creator().create()), 320, 64))
    iPrinter.drawText(310, 1206, parcelData.recent_pno, 2, 0, 0, false, false)

    iPrinter.drawLine(1, 8, 1234, 566, 1234, true)

    // Client AA0007 always shows weight. Any other client shows weight unless price_policy is 2;
    // for example, price_policy 2 prints "Size: L * W * H" from the stored dimensions.
    if (parcelData.client_id == "AA0007" || parcelData.price_policy != 2) {
        iPrinter.drawText(13, 1240, "Weight:".plus(ParcelTextFormatter.getWeightText(parcelData.exhibition_weight, true)).plus("KG"), 2, 0, 0, false, false)
    } else {
        iPrinter.drawText(13, 1240, "Size: " + parcelData.store_length + " * " + parcelData.store_width + " * " + parcelData.store_height, 2, 0, 0, false, false)
    }

    iPrinter.drawLine(1, 8, 1270, 566, 1270, true)
    val freight = parcelData.store_parcel_amount
    // Only the label changes here: a coupon deduction of 10, or the mark being set, prints "Disc
    // Freight", but the amount is still store_parcel_amount.
    if (parcelData.disc_freight_mark || parcelData.coupon_deduction_amount > 0){
        iPrinter.drawText(13, 1276, "Disc Freight:".plus(ParcelTextFormatter.getMoneyText(freight)), 2, 0, 0, false, false)
    } else {
        iPrinter.drawText(13, 1276, "Freight:".plus(ParcelTextFormatter.getMoneyText(freight)), 2, 0, 0, false, false)
    }
    // COD amount and COD fee appear in the right column only when cod_enabled is set; otherwise
    // that half of the row stays blank.
    if (parcelData.cod_enabled) {
        iPrinter.drawText(296, 1276, "COD Amount:".plus(ParcelTextFormatter.getMoneyText(parcelData.cod_amount)), 2, 0, 0, false, false)
    }
    iPrinter.drawLine(1, 8, 1306, 566, 1306, true)

    if (parcelData.material_amount > 0) {
        iPrinter.drawText(13, 1312, "Packaging Fee:".plus(ParcelTextFormatter.getMoneyText(parcelData.material_amount)), 2, 0, 0, false, false)
    }
    if (parcelData.cod_enabled) {
        iPrinter.drawText(296, 1312, "COD Fee:".plus(ParcelTextFormatter.getMoneyText(parcelData.cod_poundage_amount)), 2, 0, 0, false, false)
    }
    iPrinter.drawLine(1, 8, 1342, 566, 1342, true)
    iPrinter.drawText(13, 1348, "Total:".plus(ParcelTextFormatter.getMoneyText(parcelData.store_total_amount)), 2, 0, 0, false, false)
    if (parcelData.insured) {
        iPrinter.drawText(296, 1348, "Insurance fee:".plus(ParcelTextFormatter.getMoneyText(parcelData.insure_amount)), 2, 0, 0, false, false)
    }
    iPrinter.drawLine(1, 286, 1236, 286, 1378, true)
}

fun printThree(iPrinter: IPrinter, parcelData: ParcelData) {
    // Discard is checked before settlement, so discarded parcels never reach the fee layouts; the
    // == true comparison sends a null or false value on to the settlement checks.
    if (parcelData.discard_enabled == true) {
        normalThreeHeaderPrint(iPrinter, parcelData)
        discardPrint(iPrinter, parcelData)
        return
    }
// settlement category 2 is the regular settlement
    if (parcelData.settlement_category == 2){
        regularSettlementPrint(iPrinter, parcelData)
        return
    }
    if (parcelData.settlement_category == 1) {
        normalThreeHeaderPrint(iPrinter, parcelData)
        nowPayInfoPrint(iPrinter, parcelData)
    } else {
        // Categories other than 1 and 2 print only this date; currentTimeMillis divided by 1000
        // passes seconds to getStandardDate.
        iPrinter.drawText(13, 1384, "Date:".plus(DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000)), 1, 0, 0, false, false)
    }
}


/**
 * the regular settlement print
 */
fun regularSettlementPrint(iPrinter: IPrinter, parcelData: ParcelData){
    iPrinter.drawText(360, 970, "Tel:0000", 2, 0, 0, false, false)
    iPrinter.drawText(60, 1020, "รับฟรี ทุกชิ้น ถึงบ้าน ทั่วไทย ตรวจสอบสถานะสินค้าที่", 2, 0, 0, false, false)
    iPrinter.drawText(68, 1046, "www.courier.example ดาวน์โหลดแอปพลิเคชัน", 2, 0, 0, false, false)
    iPrinter.drawGraphic(140, 1090, 320, 64, toNewBitmap(ScanUtil.buildBitmap(parcelData.recent_pno, HmsScanBase.CODE128_SCAN_TYPE, 1400, 64, HmsBuildBitmapOption.Creator().create()), 320, 64))
    iPrinter.drawText(210, 1160, parcelData.recent_pno, 2, 0, 0, false, false)
    iPrinter.drawText(13, 1200, "ผู้ส่ง:".plus(MiscUtils.replaceSpecialStr(parcelData.src_name)), 2, 0, 0, false, false)
    iPrinter.drawText(13, 1235, "ผู้รับ:".plus(MiscUtils.replaceSpecialStr(parcelData.dst_name)), 2, 0, 0, false, false)
    iPrinter.drawText(13, 1270, "ที่อยู่ผู้รับ:".plus(parcelData.dst_city_name.plus(" ").plus(parcelData.dst_province_name)), 2, 0, 0, false, false)
    //out_trade_no
    if (!parcelData.out_trade_no.isNullOrEmpty()) {
        // With an order number present, the return-receipt box below shifts down to 1335–1365.
        // Without one, the box takes the 1300–1335 slot instead, so the two never overlap.
        iPrinter.drawText(13, 1305, 540, 40, "เลขออเดอร์:".plus(MiscUtils.replaceSpecialStr(parcelData.out_trade_no)), 2, 0, 0, false, false)

        if (parcelData.return_receipt_enabled) {
            iPrinter.drawBox(1, 13, 1335, 165, 1365)
            iPrinter.drawText(22, 1340, "เอกสารนำกลับ", 2, 0, 0, false, false)
            iPrinter.drawText(175, 1340, parcelData.return_receipt_no, 2, 0, 0, false, false)
        }
    } else if (parcelData.return_receipt_enabled) {
        iPrinter.drawBox(1, 13, 1300, 165, 1335)
        iPrinter.drawText(22, 1305, "เอกสารนำกลับ", 2, 0, 0, false, false)
        iPrinter.drawText(175, 1305, parcelData.return_receipt_no, 2, 0, 0, false, false)
    }

    // The date line is always printed in this layout, at the same position and smaller size used
    // for the fallback category.
    iPrinter.drawText(13, 1384, "Date:".plus(DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000)), 1, 0, 0, false, false)
}
