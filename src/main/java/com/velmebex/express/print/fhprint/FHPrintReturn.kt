/*
 * Prints a return receipt for a list of parcels on an IPrinter, split across as many pages as the
 * parcel count needs. printReturn is the entry point: it works out the page count, then for each
 * page sends an analytics event, sets up the page, draws its content and prints it. The first page
 * has a header block with a title chosen by payment style, the date, sender, totals, payment,
 * courier, a QR code and two fixed text blocks, followed by up to eight parcel rows. Each later
 * page holds up to fifteen rows drawn by printOtherPage. Both paths draw every row through
 * printItemParcel, which places one parcel's fields relative to a given Y offset.
 */
package com.velmebex.express.print.fhprint

import android.os.Bundle
import com.velmebex.express.print.fhprint.data.FHPrintData
import com.velmebex.express.print.fhprint.data.FHPrintParcelInfo
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.analytics2.Analytics
import printer.sdk.api.IPrinter

/**
 * A single shared instance is reached through FHPrintInstance, because the constructor is private.
 */
class FHPrintReturn private constructor() {

    companion object {
        val FHPrintInstance = FHPrintReturn()
    }

    /**
     * Vertical distance in dots between consecutive parcel rows on every page.
     */
    val itemHeight = 80

    /**
     * Draws one parcel row with its top at textYOffset: the number, tracking text and Amount on
     * the top line, size/weight and COD at +26, and the customer name at +50. When hasMoney is
     * false the size/weight and Amount fields are left out. The COD field is drawn as an empty
     * string when cod_amount is 0.
     */
    private fun printItemParcel(iPrinter: IPrinter, printItem: FHPrintParcelInfo, hasMoney: Boolean, textYOffset: Int, index: Int) {
        val nameOffset = 40
        val clientOffset = 0
        val amountOffset = 360

        // index + 1 gives a 1-based number; callers pass the parcel's position in the full list,
        // so numbering continues across pages.
        iPrinter.drawText(13, textYOffset, (index + 1).toString(), 2, 0, 0, false, false)
        iPrinter.drawText(
            nameOffset,
            textYOffset,
            MiscUtils.replaceSpecialStr(printItem.pnoText).toString(),
            2, 0, 0, false, false
        )
        iPrinter.drawText(
            nameOffset,
            textYOffset + 50,
            printItem.customerName.toString(),
            2, 0, 0, false, false
        )
        if (hasMoney) {
            iPrinter.drawText(
                clientOffset + 30,
                textYOffset + 26,
                printItem.sizeOrWeight.toString(),
                2, 0, 0, false, false
            )
        }
        iPrinter.drawText(
            amountOffset,
            textYOffset + 26,
            if (printItem.cod_amount == 0) "" else "COD:" + ParcelTextFormatter.getMoneyText(printItem.cod_amount),
            2, 0, 0, false, false
        )
        if (hasMoney) {
            iPrinter.drawText(
                amountOffset,
                textYOffset,
                "Amount:" + ParcelTextFormatter.getMoneyText(printItem.parcelTotal),
                2, 0, 0, false, false
            )
        }
    }

    /**
     * n is the full-list position of the slice's first item, and it is added to index so row
     * numbers carry on from earlier pages. Rows 0–6 run from y 70 to 550, rows 7–9 from 700 to
     * 860, and rows from 10 start at 1000, so a full 15-row slice places its last row at 1320.
     */
    private fun printOtherPage(iPrinter: IPrinter, parcelList: List<FHPrintParcelInfo>, hasMoney: Boolean, n: Int) {
        parcelList.forEachIndexed { index, item ->
            when (index) {
                in 0..6 -> printItemParcel(iPrinter, item, hasMoney, itemHeight * index + 70, index + n)
                in 7..9 -> printItemParcel(iPrinter, item, hasMoney, 700 + (index - 7) * itemHeight, index + n)
                else -> printItemParcel(iPrinter, item, hasMoney, 1000 + (index - 10) * itemHeight, index + n)

            }
        }
    }

    fun printReturn(iPrinter: IPrinter, data: FHPrintData, isPretreatment: Boolean = true) {
        var totalPage = 1
        // The first page holds 8 parcels and each later page 15. For example, 24 parcels give
        // 16/15 = 1, plus 1 for the first page, plus 1 for the remainder of 1, which makes 3 pages
        // covering positions 0–7, 8–22 and 23.
        if (data.parcelList.size > 8) {
            totalPage = (data.parcelList.size - 8) / 15 + 1 + if ((data.parcelList.size - 8) % 15 == 0) 0 else 1
        }
        repeat(totalPage) { j ->
            Analytics.report(
                "print_return",
                Bundle().apply {
                    // If stampToDate throws, the raw millisecond time is stored under a different
                    // key, so the event is still sent.
                    try {
                        putString("start_time", stampToDate(System.currentTimeMillis()))
                    } catch (e: Exception) {
                        putString("start_time_origin", System.currentTimeMillis().toString())
                    }
                    putString("return_type", "FH")
                }
            )
            if (j != 0) {
                iPrinter.pageSetup(576, 1440)
                // Page j (counting from 1) covers positions 8 + (j-1)*15 up to, but not including,
                // 8 + j*15, with the end cut to the list size on the last page.
                var start = 8 + (j - 1) * 15
                var end = 8 + j * 15
                if (data.parcelList.size <= end) {
                    end = data.parcelList.size
                }
                printOtherPage(iPrinter, data.parcelList.subList(start, end), data.paymentStyle != 2, start)
                iPrinter.print(0, 1)

            } else {
                // The first page is set up 560 wide, while later pages use 576.
                iPrinter.pageSetup(560, 1440)
                // A paymentStyle of 2 selects the other title and also turns off the money fields
                // in every row.
                if (data.paymentStyle!=2){
                    iPrinter.drawText(
                        358,
                        74,
                        "ใบเสร็จรับเงินชั่วคราว",
                        2, 0, 1, false, false
                    )
                }else{
                    iPrinter.drawText(
                        374,
                        74,
                        "ใบยืนยันส่งมอบพัสดุ",
                        2, 0, 1, false, false
                    )
                }
                // the horizontal line
                iPrinter.drawLine(1, 13, 230, 547, 230, false)
                // the QR Code
                iPrinter.drawQrCode(
                    330,
                    292,
                    "https://links.example/terms",
                    0,
                    5,
                    10
                )

                // Date
                iPrinter.drawText(13, 250, DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000), 2, 0, 0, false, false)
                // sender
                iPrinter.drawText(13, 285, "Sender:" + data.customerName, 2, 0, 0, false, false)
                // Total Quantity
                iPrinter.drawText(13, 312, "Total Quantity: " + data.totalPickupNumber, 2, 0, 0, false, false)
                // Total Money
                iPrinter.drawText(13, 347, "Total Amount: " + ParcelTextFormatter.getMoneyText(data.totalMoney), 2, 0, 0, false, false)
                // Payment
                iPrinter.drawText(13, 382, "Payment:" + data.paymentStyleText, 2, 0, 0, false, false)
                // courier
                iPrinter.drawText(13, 417, "Courier:" + data.staffID, 2, 0, 0, false, false)

                // the second horizontal line
                iPrinter.drawLine(1, 13, 450, 537, 450, false)
                iPrinter.drawText(
                    13,
                    458,
                    550,
                    80,
                    "รับพัสดุฟรีถึงหน้าบ้าน ทั่วประเทศ ทุกครั้งที่ใช้บริการของดาวเหนือเสมือนท่านยอมรับเงื่อนไขการบริการของบริษัทดาวเหนือฯทุกประการ โปรดแสกน QR Code เพื่อตรวจสอบสิทธิ์เงื่อนไ    ขการบริการและดาวน์โหลดแอปพลิเคชั่น",
                    2, 0, 0, false, false
                )
                iPrinter.drawText(
                    13,
                    570,
                    510,
                    60,
                    "*ราคานี้เป็นราคาโดยประมาณ โดยบริษัทจะยึดราคาจาก น้ำหนักที่ชั่งที่คลังสินค้าของดาวเหนือเป็นหลัก",
                    2, 0, 0, false, false
                )
                // Only the first eight parcels go on this page; the rest are left for the later
                // pages counted above.
                val subList =if (data.parcelList.size>8) data.parcelList.subList(0, 8) else data.parcelList
                // Rows 0–2 sit at y 700–860 and rows 3–7 at 1000–1320, below the header content.
                subList.forEachIndexed { index, item ->
                    when (index) {
                        in 0..2 -> printItemParcel(iPrinter, item, data.paymentStyle != 2, 700 + itemHeight * index, index)
                        else -> printItemParcel(iPrinter, item, data.paymentStyle != 2, 1000 + (index - 3) * itemHeight, index)
                    }
                }
                iPrinter.print(0, 1)
            }
            // The code waits two seconds after every page, the last one included, so the call
            // blocks its thread for 2 s per page.
            Thread.sleep(2000L)
        }
    }

}
