/*
 * Prints a pickup return receipt for a franchise branch on an IPrinter, across several pages and
 * with no fee row. printTypeSixPickReturn puts 8 rows on page one and 15 on each later page, and
 * draws the header only on page one. Later slices go to printOtherPageSix, and both paths draw
 * rows through printTypeSixParcelItem. Each page is printed and followed by a 2-second sleep, and
 * the printer is disconnected after the last page.
 */
package com.velmebex.express.print.receipt

import android.os.Bundle
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.task.data.TypeSixOrderData
import com.velmebex.express.task.data.TypeSixPrintParcelData
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.analytics2.Analytics
import printer.sdk.api.IPrinter

/**
 * The row count comes from the list size, while the header's Total Qty shows parcel_number, so the
 * two are read separately. An empty list still yields one page with the header and no rows. 30
 * rows give 1 + 1 + 1 = 3 pages.
 */
fun printTypeSixPickReturn(iPrinter: IPrinter, printData: TypeSixPrintParcelData) {

    val totalRow = printData.parcel_info_list.size

    //页数
    val totalPage = if (totalRow <= 8) {
        1
    } else {
        (totalRow - 8) / 15 + 1 + if ((totalRow - 8) % 15 == 0) 0 else 1
    }

    for (pageIndex in 0 until totalPage) {


        // The event is sent once for each page. If stampToDate throws, the raw millisecond value
        // is stored under a separate key.
        Analytics.report("print_return", Bundle().apply {
            try {
                putString("start_time", stampToDate(System.currentTimeMillis()))
            } catch (e: Exception) {
                putString("start_time_origin", System.currentTimeMillis().toString())
            }
            putString("return_type", "T6")
        })

        if (pageIndex == 0) {
            iPrinter.pageSetup(560, 1440)
            //store_category为6的店铺不打印公司地址
            val userInfo = UserDataServiceFileImpl.instance.userInfo
            // A null user counts as not category 6, so the address, phone and tax id are drawn.
            if (!(userInfo != null && userInfo.store_category == 6)) {
                printCompanyAddress(iPrinter)
                iPrinter.drawText(13, 196, "Tel:0000", 2, 0, 0, false, false)
                iPrinter.drawText(306, 196, "Tax ID:0000000000000", 2, 0, 0, false, false)
            }
            //划线
            iPrinter.drawLine(1, 13, 230, 537, 230, false)

            // The header fields sit at x 13 in 35-pixel steps from y 250 to 495. The two asterisk
            // notes sit on the right at x 290, at y 355 and 495, beside the short rules that start
            // at x 330 at y 425 and 565.
            iPrinter.drawText(
                13,
                250,
                "Print time:${DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000)}",
                2,
                0,
                0,
                false,
                false
            )
            //泰语温馨提示
            iPrinter.drawText(
                290,
                355,
                "* พนักงานNimbusPointเซ็นชื่อ",
                2,
                0,
                0,
                false,
                false
            )
            //加盟商
            iPrinter.drawText(
                13,
                285,
                "Franchise:${printData.franchisee_name}(${printData.franchisee_id})",
                2,
                0,
                0,
                false,
                false
            )
            //加盟店
            iPrinter.drawText(
                13,
                320,
                "NP Branch:${printData.franchisee_store_name}",
                2,
                0,
                0,
                false,
                false
            )
            //总件数
            iPrinter.drawText(
                13,
                355,
                "Total Qty: ${printData.parcel_number}",
                2,
                0,
                0,
                false,
                false
            )
            //总重量
            iPrinter.drawText(
                13,
                390,
                "Total Weight: ${ParcelTextFormatter.getWeightText(printData.total_weight)}",
                2,
                0,
                0,
                false,
                false
            )
            //站点
            iPrinter.drawText(
                13,
                425,
                "Nimbus DC:${printData.store_name}",
                2,
                0,
                0,
                false,
                false
            )
            //泰语温馨提示
            iPrinter.drawText(
                290,
                495,
                "* พนักงานคูเรียร์Nimbusเซ็นชื่อ",
                2,
                0,
                0,
                false,
                false
            )
            //划线
            iPrinter.drawLine(1, 330, 425, 537, 425, false)

            //快递员信息
            iPrinter.drawText(
                13,
                460,
                "Courier onsite:${printData.staff_info_name}(${printData.staff_info_id})",
                2,
                0,
                0,
                false,
                false
            )
            //电话
            iPrinter.drawText(
                13,
                495,
                "Phone:${printData.staff_info_mobile}",
                2,
                0,
                0,
                false,
                false
            )

            //划线
            iPrinter.drawLine(1, 330, 565, 537, 565, false)


            // Page one shows at most 8 rows. Slots 0 to 2 sit at y 700, 780 and 860, and slots 3
            // to 7 restart at y 1000 in 80-pixel steps.
            val total = if (totalRow > 8) 8 else totalRow
            val limitRows = total
            //首页最多打印8行
            for (index in 0 until limitRows) {
                when (index) {
                    in 0..2 -> {
                        printTypeSixParcelItem(
                            printData.parcel_info_list[index],
                            iPrinter,
                            index * 80 + 700,
                            index
                        )
                    }
                    else -> {
                        printTypeSixParcelItem(
                            printData.parcel_info_list[index],
                            iPrinter,
                            (index - 3) * 80 + 1000,
                            index
                        )
                    }
                }

            }
            //打印出内容
            iPrinter.print(0, 1)
        } else {
            iPrinter.pageSetup(576, 1440)
            // Page k after the first covers rows from 8 + (k - 1) * 15 up to 8 + k * 15, cut off
            // at totalRow. With 30 rows, page 2 covers 8 to 22 and page 3 covers 23 to 29.
            val startIndex = 8 + (pageIndex - 1) * 15
            val endIndex = 8 + pageIndex * 15 >= totalRow
            val limitRows = if (endIndex) {
                totalRow
            } else {
                8 + pageIndex * 15
            }
            val subList = printData.parcel_info_list.subList(startIndex, limitRows)
            printOtherPageSix(iPrinter, subList, startIndex)
            iPrinter.print(0, 1)
        }
        Thread.sleep(2000)
    }
    iPrinter.disconnect()
}

/**
 * The slot layout matches printOtherPage: slots 0 to 6 start at y 70, slots 7 to 9 at 700, and
 * slots from 10 on at 1000, all 80 pixels apart. startIndex keeps the row numbers continuous
 * across pages.
 */
fun printOtherPageSix(
    iPrinter: IPrinter,
    subList: List<TypeSixOrderData>,
    startIndex: Int
) {
    subList.forEachIndexed { index, info ->
        //where to print
        when (index) {
            in 0..6 -> {
                printTypeSixParcelItem(info, iPrinter, index * 80 + 70, startIndex + index)
            }
            in 7..9 -> {
                printTypeSixParcelItem(
                    info,
                    iPrinter,
                    (index - 7) * 80 + 700,
                    startIndex + index
                )
            }
            else -> {
                printTypeSixParcelItem(
                    info,
                    iPrinter,
                    (index - 10) * 80 + 1000,
                    startIndex + index
                )
            }
        }
    }
}


fun printTypeSixParcelItem(
    info: TypeSixOrderData,
    iPrinter: IPrinter,
    y: Int,
    index: Int
) {
    //姓名
    iPrinter.drawText(
        13,
        y,
        "${index + 1} ${MiscUtils.replaceSpecialStr(info.dst_name)}",
        2,
        0,
        0,
        false,
        false
    )
    //重量
    iPrinter.drawText(
        400,
        y,
        "${ParcelTextFormatter.getWeightText(info.weight)}kg",
        2,
        0,
        0,
        false,
        false
    )

    //运单号
    iPrinter.drawText(
        40,
        y + 35, "${info.pno}",
        2,
        0,
        0,
        false,
        false
    )

    //尺寸
    iPrinter.drawText(
        400,
        y + 35, "${info.width}*${info.length}*${info.height}",
        2,
        0,
        0,
        false,
        false
    )
}
