/*
 * Prints a material sale receipt on an already connected IPrinter. First it logs a print_return
 * analytics event with the start time and calls saveReportData(2). It then sizes the page by the
 * number of items and draws the header, company details, date, customer, totals, payment line, QR
 * code and courier id. After that it draws each material in three columns. The function ends by
 * printing the page and disconnecting the printer.
 */
package com.velmebex.express.print

import android.content.Context
import android.os.Bundle
import com.velmebex.express.courier.R
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.funds.data.MaterialSellDetail
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.analytics2.Analytics
import printer.sdk.api.IPrinter
import java.text.ParseException

@Throws(ParseException::class)
fun printMaterialReturn(
    iPrinter: IPrinter,
    materialDetail: MaterialSellDetail,
    context: Context
) {
    // The analytics bundle falls back to the raw millisecond timestamp, under a different key, if
    // stampToDate throws.
    val params = Bundle()
    try {
        params.putString(
            "start_time",
            stampToDate(System.currentTimeMillis())
        )
    } catch (e: Exception) {
        params.putString("start_time_origin", "${System.currentTimeMillis()}")
    }
    params.putString("return_type", "sell_material")
    Analytics.report("print_return", params)
    saveReportData(2)
    // More than 15 items needs the taller page, because rows from index 15 on are pushed lower:
    // for example, index 15 lands at y 1520, past a 1440 page.
    if (materialDetail.detail_dtos.size > 15) {
        iPrinter.pageSetup(576, 1840)
    } else {
        iPrinter.pageSetup(576, 1440)
    }
    val header = "ใบยืนยันส่งมอบพัสดุ"
    iPrinter.drawText(334, 74, header, 2, 0, 1, false, false)
    val companyName = "Sample Logistics (HQ)"
    iPrinter.drawText(180, 104, companyName, 2, 0, 0, false, false)
    // Uses the logged-in user's address part when it is set, otherwise the bundled string
    // resource.
    val address1 = UserDataServiceFileImpl.instance.userInfo?.company_address_part1 ?: (ExpressApplication.instance().getString(R.string.company_address_1))

    iPrinter.drawText(68, 134, address1, 2, 0, 0, false, false)
    val address2 = UserDataServiceFileImpl.instance.userInfo?.company_address_part2 ?: (ExpressApplication.instance().getString(R.string.company_address_2))
    iPrinter.drawText(70, 164, address2, 2, 0, 0, false, false)
    iPrinter.drawText(13, 196, "Tel:0000", 2, 0, 0, false, false)
    iPrinter.drawText(306, 196, "Tax ID:0000000000000", 2, 0, 0, false, false)
    iPrinter.drawLine(1, 13, 228, 547, 228, false)
    // getStandardDate is given seconds, not milliseconds.
    iPrinter.drawText(
        13,
        240,
        DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000),
        2,
        0,
        0,
        false,
        false
    )

    val customer =
        ExpressApplication.instance().resources.getString(R.string.customerName)
    iPrinter.drawText(13, 272, "$customer:", 2, 0, 0, false, false)
    val quantity =
        ExpressApplication.instance().resources.getString(R.string.totalQuanity)
    iPrinter.drawText(13, 312, "$quantity: ${materialDetail.total_number}", 2, 0, 0, false, false)
    val amount =
        ExpressApplication.instance().resources.getString(R.string.totalAmount)
    iPrinter.drawText(
        13,
        352,
        "$amount: ${ParcelTextFormatter.getMoneyText(materialDetail.total_amount)}",
        2,
        0,
        0,
        false,
        false
    )
    val payment =
        ExpressApplication.instance().resources.getString(R.string.payment)
    val nowPay =
        ExpressApplication.instance().resources.getString(R.string.nowPay)
    iPrinter.drawText(13, 392, "$payment:$nowPay", 2, 0, 0, false, false)
    iPrinter.drawQrCode(
        350,
        300,
        "https://short.example/qr",
        0,
        5,
        10
    )
    // With no user info loaded, the label prints with an empty staff id.
    val courier =
        UserDataServiceFileImpl.instance.userInfo?.staff_info_id ?: ""

    iPrinter.drawText(13, 432, "Courier:$courier", 2, 0, 0, false, false)
    iPrinter.drawLine(1, 13, 470, 547, 470, false)
    iPrinter.drawText(
        13,
        490,
        "รับพัสดุฟรีถึงหน้าบ้านทุกชิ้น ทั่วประเทศ สแกนQRcodeด้านบน",
        2,
        0,
        0,
        false,
        false
    )
    iPrinter.drawText(
        13,
        525,
        "เพื่อรับทราบเงื่อนไขการขนส่งและติดตามพัสดุ",
        2,
        0,
        0,
        false,
        false
    )
    // The column headers at x 13, 200 and 350 line up with the x positions used for each item row
    // below.
    iPrinter.drawText(
        13,
        700,
        ExpressApplication.instance().resources.getString(
            R.string.materialName
        ), 2, 0, 0, false, false
    )
    iPrinter.drawText(
        200,
        700,
        ExpressApplication.instance().resources.getString(
            R.string.materialNumber
        ), 2, 0, 0, false, false
    )
    iPrinter.drawText(
        350,
        700,
        ExpressApplication.instance().resources.getString(
            R.string.materialTotalMoney
        ), 2, 0, 0, false, false
    )
    // Row y positions: indices 0-4 use 740+40*index, indices 5-14 use 800+40*index, and index 15
    // and up use 920+40*index. For example, index 4 is at 900, index 5 at 1000, index 14 at 1360
    // and index 15 at 1520, so the groups are spaced further apart than the 40-dot rows within
    // them.
    materialDetail.detail_dtos.forEachIndexed { index, detailDtosBean ->
        val yVal = if (index < 5) {
            740 + 40 * index
        } else if (index > 14) {
            920 + 40 * index
        } else {
            800 + 40 * index
        }
        iPrinter.drawText(
            13,
            yVal,
            detailDtosBean.material_category_text.toString(),
            2,
            0,
            0,
            false,
            false
        )

        iPrinter.drawText(200, yVal, detailDtosBean.number.toString(), 2, 0, 0, false, false)
        iPrinter.drawText(
            350,
            yVal,
            ParcelTextFormatter.getMoneyText(detailDtosBean.total_amount).toString(),
            2,
            0,
            0,
            false,
            false
        )
    }
    // Sends the composed page and then closes the connection; every draw call has to come before
    // this.
    iPrinter.print(0, 1)
    iPrinter.disconnect()
}
