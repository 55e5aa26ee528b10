/*
 * Prints a multi-page pickup return receipt for a TypeFivePrintInfo. printTypeFivePickReturn works
 * out how many pages the parcel list plus an optional COD-VAT row needs. It draws a header and up
 * to 8 rows on the first page, and hands each later page of up to 15 rows to printOtherPage. Both
 * paths place rows through printTypeFiveParcelItem and typeFiveCodVatPrint, which only draw at the
 * y they are given. Each page is printed and followed by a 2-second sleep, and the printer is
 * disconnected after the last page.
 */
package com.velmebex.express.print.receipt

import android.os.Bundle
import com.velmebex.analytics2.Analytics
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.task.data.SHIP_ID
import com.velmebex.express.task.data.TypeFivePrintInfo
import com.velmebex.express.task.data.TypeFivePrintParcelData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import printer.sdk.api.IPrinter
import java.text.ParseException

@Throws(InterruptedException::class, ParseException::class)
fun printTypeFivePickReturn(iPrinter: IPrinter, printData: TypeFivePrintInfo) {
    // False when user info is null, so the COD-VAT row and the company details then stay enabled.
    val isStoreCategory6 = UserDataServiceFileImpl.instance.getUserInfo()?.store_category == 6
    // the COD-VAT line takes one extra row
    val showCodVat = !isStoreCategory6 && printData.vat_cod_poundage_amount > 0 && !SHIP_ID.equals(printData.customer_info?.id, ignoreCase = true) && !"AA0217".equals(printData.customer_info?.id, ignoreCase = true) &&
            printData.customer_info?.settlement_category ?: -1 != 2
    var totalOrder = printData.jds.size + (if (showCodVat) 1 else 0)
    // The first page holds 8 rows and each later page holds 15. Example: 24 rows gives (24-8)/15+1
    // = 2, plus 1 for the remainder of 1, so 3 pages of 8, 15 and 1; 23 rows divides evenly and
    // gives 2 pages.
    var pageTotal = if (totalOrder <= 8) 1 else (totalOrder - 8) / 15 + 1 + (if ((totalOrder - 8) % 15 == 0) 0 else 1)
    // Parcel amounts are printed for every settlement category except 2.
    val needCodPackage = printData.customer_info.settlement_category != 2
    for (index in 0 until pageTotal) {
        val pickBundle = Bundle()
        try {
            // If formatting the timestamp throws, the raw millisecond value is reported under a
            // different key, so one analytics event still goes out for every page.
            pickBundle.putString("start_time", stampToDate(System.currentTimeMillis()))
        } catch (e: Exception) {
            pickBundle.putString("start_time_origin", System.currentTimeMillis().toString())
        }
        pickBundle.putString("return_type", "T5")

        Analytics.report("print_return", pickBundle)
        if (index == 0) {
            iPrinter.pageSetup(560, 1440)
            //标题
            if (printData.customer_info?.settlement_category == 2) {
                iPrinter.drawText(374, 74, "ใบยืนยันส่งมอบพัสดุ", 2, 0, 1, false, false)
            } else {
                iPrinter.drawText(358, 74, "ใบเสร็จรับเงินชั่วคราว", 2, 0, 1, false, false)
            }
            //公司详情
            if (UserDataServiceFileImpl.instance.getUserInfo()?.store_category != 6) {
                printCompanyAddress(iPrinter)
                iPrinter.drawText(13, 196, "Tel:0000", 2, 0, 0, false, false)
                iPrinter.drawText(306, 196, "Tax ID:0000000000000", 2, 0, 0, false, false)
            }
            //日期和揽件员
            if (printData.customer_info.settlement_category != 2) {
                //线
                iPrinter.drawLine(1, 13, 230, 537, 230, false)
                iPrinter.drawText(13, 250, DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000), 2, 0, 0, false, false)
                iPrinter.drawText(13, 285, "Sender:${printData.customer_info?.name.takeIf { !it.isNullOrEmpty() } ?: ""}", 2, 0, 0, false, false)
                iPrinter.drawText(13, 320, "Total Quantity: ${printData.total_num}", 2, 0, 0, false, false)
                iPrinter.drawText(13, 355, "Total Amount: ${ParcelTextFormatter.getMoneyText(printData.total_amount)}", 2, 0, 0, false, false)
                iPrinter.drawText(13, 390, "Payment method:${printData.customer_info.settlement_category_text}", 2, 0, 0, false, false)
                iPrinter.drawQrCode(370, 280, "https://link.example/qr", 0, 5, 10)
                iPrinter.drawText(13, 425, "Courier:${printData.staff_info_id}", 2, 0, 0, false, false)
                //线
                iPrinter.drawLine(1, 13, 470, 537, 470, false)
                iPrinter.drawText(13, 490, "รับพัสดุฟรีถึงหน้าบ้านทุกชิ้น ทั่วประเทศ สแกนQRcode ", 2, 0, 0, false, false)
                iPrinter.drawText(13, 525, "เพื่อติดตามพัสดุุ", 2, 0, 0, false, false)
            } else {
                //线
                iPrinter.drawLine(1, 13, 230, 537, 230, false)
                // Settlement category 2 layout: there is no Total Amount line, the rows are spaced
                // 40 apart instead of 35, and an extra disclaimer text is drawn at y 590.
                iPrinter.drawText(13, 250, DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000), 2, 0, 0, false, false)
                iPrinter.drawText(13, 290, "Sender:${printData.customer_info?.name.takeIf { !it.isNullOrEmpty() } ?: ""}", 2, 0, 0, false, false)
                iPrinter.drawText(13, 330, "Total Quantity: ${printData.total_num}", 2, 0, 0, false, false)
                iPrinter.drawText(13, 370, "Payment method:${printData.customer_info.settlement_category_text}", 2, 0, 0, false, false)
                iPrinter.drawQrCode(370, 280, "https://link.example/qr", 0, 5, 10)
                iPrinter.drawText(13, 410, "Courier:${printData.staff_info_id}", 2, 0, 0, false, false)
                //线
                iPrinter.drawLine(1, 13, 470, 537, 470, false)
                iPrinter.drawText(13, 490, "รับพัสดุฟรีถึงหน้าบ้านทุกชิ้น ทั่วประเทศ สแกนQRcode ", 2, 0, 0, false, false)
                iPrinter.drawText(13, 525, "เพื่อติดตามพัสดุุ", 2, 0, 0, false, false)
                iPrinter.drawText(13, 590, 510, 60,
                    "*ราคานี้เป็นราคาโดยประมาณ โดยบริษัทจะยึดราคาจาก น้ำหนักที่ชั่งที่คลังสินค้าของตัวอย่างเป็นหลัก", 2, 0, 0, false, false)
            }
            //items
            val pageCount = if (totalOrder > 8) 8 else totalOrder
            (0 until pageCount).forEach { index ->
                if (index == totalOrder - 1 && showCodVat) {
                    // When all items fit on the first page, the COD-VAT row is drawn on its last slot. Its slot index
                    // is also past the parcel list, so no parcel is drawn over it.
                    typeFiveCodVatPrint(iPrinter, if (index in 0..2) 700 + index * 80 else 1000 + (index - 3) * 80, printData.vat_cod_poundage_amount)
                }
                // the COD-VAT row has no parcel behind it
                if (index >= printData.jds.size) return@forEach
                // Slots 0 to 2 sit at y 700, 780 and 860, and slots 3 to 7 jump to 1000 through
                // 1320, so the band between 860 and 1000 stays empty.
                if (index in 0..2) {
                    printTypeFiveParcelItem(printData.jds[index], iPrinter, 700 + index * 80, index, needCodPackage)
                } else {
                    printTypeFiveParcelItem(printData.jds[index], iPrinter, 1000 + (index - 3) * 80, index, needCodPackage)
                }
            }
            iPrinter.print(0, 1)
        } else {
            iPrinter.pageSetup(576, 1440)
            // Page index 1 covers rows 8 to 22 and page 2 starts at 23; end is clamped to
            // totalOrder, which also counts the COD-VAT row.
            val start = 8 + (index - 1) * 15
            var end = 8 + index * 15
            if (end > totalOrder) end = totalOrder
            // On the last page with COD-VAT, end-1 drops that row from the parcel slice because
            // jds does not contain it. If it is the only row left, an empty list is passed, so
            // only COD-VAT is drawn. Example: 23 parcels plus COD-VAT gives totalOrder 24, and
            // page 2 has start 23 and end 24, so COD-VAT is drawn alone at y 70.
            printOtherPage(iPrinter, if (showCodVat && end - start == 1) ArrayList<TypeFivePrintParcelData>()
            else printData.jds.subList(start, if (showCodVat && index == pageTotal - 1) end - 1 else end), start, showCodVat && index == pageTotal - 1, printData.vat_cod_poundage_amount, needCodPackage)
            iPrinter.print(0, 1)
        }
        // Waits 2 seconds after each page before starting the next one or disconnecting.
        Thread.sleep(2000L)
    }
    iPrinter.disconnect()
}

/**
 * Lays out one continuation page with slots 0 to 6 at y 70 to 550, 7 to 9 at y 700 to 860 and 10
 * to 14 at y 1000 to 1320. Numbering continues from start, so the first row on page index 1 is
 * labelled 9.
 */
fun printOtherPage(iPrinter: IPrinter, subList: MutableList<TypeFivePrintParcelData>, start: Int, showCodPackage: Boolean, codPackageAmount: Int, needCodPackage: Boolean) {
    subList.forEachIndexed { index, item ->
        if (index in 0..6) {
            printTypeFiveParcelItem(item, iPrinter, 70 + index * 80, start + index, needCodPackage)
        } else if (index in 7..9) {
            printTypeFiveParcelItem(item, iPrinter, 700 + (index - 7) * 80, start + index, needCodPackage)
        } else {
            printTypeFiveParcelItem(item, iPrinter, 1000 + (index - 10) * 80, start + index, needCodPackage)
        }
    }
    if (showCodPackage) {
        val subListSize = subList.size
        // The COD-VAT row takes the slot right after the last parcel; for 7 parcels it lands on
        // slot 7 at y 700, and for an empty list it lands at y 70.
        typeFiveCodVatPrint(iPrinter, if (subListSize in 0..6) 70 + subListSize * 80 else if (subListSize in 7..9) 700 + (subList.size - 7) * 80 else 1000 + (subList.size - 10) * 80, codPackageAmount)
    }
}

/**
 * Each parcel takes two lines: the 1-based number at y, plus the money text when needCodPackage is
 * set, and 35 units lower the cleaned destination name and out_trade_no.
 */
fun printTypeFiveParcelItem(data: TypeFivePrintParcelData, iPrinter: IPrinter, y: Int, index: Int, needCodPackage: Boolean) {
    iPrinter.drawText(13, y, (index + 1).toString(), 2, 0, 0, false, false)
    iPrinter.drawText(360, y + 35, MiscUtils.replaceSpecialStr(data.dst_name).toString(), 2, 0, 0, false, false)
    iPrinter.drawText(40, y + 35, data.out_trade_no.toString(), 2, 0, 0, false, false)

    if (needCodPackage) {
        iPrinter.drawText(40, y, ParcelTextFormatter.getMoneyText(data.total_amount).toString(), 2, 0, 0, false, false)
    }
}

/**
 * Draws the label and the formatted amount on a single line at y, with the amount in the same x
 * column as the parcel destination name.
 */
fun typeFiveCodVatPrint(iPrinter: IPrinter, y: Int, vat_cod_poundage_amount: Int) {
    iPrinter.drawText(220, y, "COD-VAT 7%", 2, 0, 0, false, false)
    iPrinter.drawText(360, y, ParcelTextFormatter.getMoneyText(vat_cod_poundage_amount).toString(), 2, 0, 0, false, false)
}
