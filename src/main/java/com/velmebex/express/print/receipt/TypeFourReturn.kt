/*
 * Prints a pickup return receipt for a list of parcels on an IPrinter, across several pages and
 * with an optional COD-VAT fee row. printTypeFourPickReturn decides whether the fee row is needed,
 * counts the rows and pages, and then sets up, draws and prints one page at a time. Page one gets
 * the header and up to 8 rows. Each later page goes through printOtherPage with up to 15 rows.
 * Both paths draw rows through printParcelItem, and printOtherPage draws the fee row through
 * typeFourCodVatPrint. The printer is disconnected once, after the last page.
 */
package com.velmebex.express.print.receipt

import android.os.Bundle
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.task.data.FourTypePrintParcelData
import com.velmebex.express.task.data.SHIP_ID
import com.velmebex.express.task.data.TypeFourPrintInfo
import com.velmebex.express.user.UserDataServiceFileImpl
import com.velmebex.express.util.DateTimeUtils
import com.velmebex.express.util.MiscUtils
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.analytics2.Analytics
import printer.sdk.api.IPrinter

/**
 * customer_info must be non-null here, because both page branches read it with !! and would throw
 * NullPointerException otherwise.
 */
fun printTypeFourPickReturn(iPrinter: IPrinter, printData: TypeFourPrintInfo) {
    var needCodVatrow: Boolean

    val userInfo = UserDataServiceFileImpl.instance.userInfo
    // The fee row is shown only when all of these hold: the store_category is not 6 (a null user
    // passes), the VAT amount is positive, the customer id matches neither SHIP_ID nor the fixed
    // id ignoring case (a null id passes both), and settlement_category is not 2.
    if (!(userInfo != null && userInfo.store_category == 6) &&
        printData.vat_cod_poundage_amount > 0 &&
        !SHIP_ID.equals(printData.customer_info?.id, true) &&
        !"AA0217".equals(printData.customer_info?.id, true) &&
        printData.customer_info?.settlement_category != 2
    ) {
        needCodVatrow = true
    } else {
        needCodVatrow = false
    }


    // The fee row takes the slot after the last parcel, so it counts toward paging. Page one holds
    // 8 rows and each later page 15, so pages = 1 + ceil((rows - 8) / 15). For example, 20 rows
    // give 0 + 1 + 1 = 2 pages, 23 rows give 2, and 24 rows give 3.
    val totalRow = if (needCodVatrow) {
        printData.speeds.size + 1
    } else {
        printData.speeds.size
    }

    //页数
    val totalPage = if (totalRow <= 8) {
        1
    } else {
        (totalRow - 8) / 15 + 1 + if ((totalRow - 8) % 15 == 0) 0 else 1
    }

    for (pageIndex in 0 until totalPage) {

        // If stampToDate throws, the raw millisecond value is stored under a separate key, so the
        // event is still sent once for each page.
        Analytics.report("print_return", Bundle().apply {
            try {
                putString("start_time", stampToDate(System.currentTimeMillis()))
            } catch (e: Exception) {
                putString("start_time_origin", System.currentTimeMillis().toString())
            }
            putString("return_type", "711")
        })
        // Page one is 560 wide and carries the title, the company block, the header fields, the QR
        // code and the first rows. Later pages are 576 wide and carry rows only.
        if (pageIndex == 0) {
            iPrinter.pageSetup(560, 1440)
            //主题内容
            if (printData.customer_info?.settlement_category == 2) {
                // Category 2 gets a different title, drawn at x 374 instead of 358.
                iPrinter.drawText(
                    374,
                    74,
                    "ใบยืนยันส่งมอบพัสดุ",
                    2,
                    0,
                    1,
                    false,
                    false
                )
            } else {
                iPrinter.drawText(
                    358,
                    74,
                    "ใบเสร็จรับเงินชั่วคราว",
                    2,
                    0,
                    1,
                    false,
                    false
                )
            }
            //store_category为6的店铺不打印公司地址
            val currentUserInfo = UserDataServiceFileImpl.instance.userInfo
            // A null user counts as not category 6, so the address, phone and tax id are drawn.
            if (!(currentUserInfo != null && currentUserInfo.store_category == 6)) {
                printCompanyAddress(iPrinter)
                iPrinter.drawText(13, 196, "Tel:0000", 2, 0, 0, false, false)
                iPrinter.drawText(306, 196, "Tax ID:0000000000000", 2, 0, 0, false, false)
            }
            //划线
            iPrinter.drawLine(1, 13, 230, 537, 230, false)
            // Category 2 steps the header in 40-pixel increments and has no Total Amount line, and
            // it adds an asterisk note at y 590 drawn with extra 510 and 60 arguments. The other
            // branch steps in 35-pixel increments and shows the formatted total. Both draw the
            // rule at y 470 and the same two text lines below it.
            if (printData.customer_info!!.settlement_category == 2) {
                //时间
                iPrinter.drawText(
                    13,
                    250,
                    DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000),
                    2,
                    0,
                    0,
                    false,
                    false
                )
                //寄件人
                iPrinter.drawText(
                    13,
                    290,
                    "Sender:${if (printData.customer_info?.name.isNullOrEmpty()) "" else printData.customer_info?.name}",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                //总件数
                iPrinter.drawText(
                    13,
                    330,
                    "Total Quantity: ${printData.total_num}",
                    2,
                    0,
                    0,
                    false,
                    false
                )

                //Payment method:
                iPrinter.drawText(
                    13,
                    370,
                    "Payment method:${printData.customer_info!!.settlement_category_text}",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                //二维码
                iPrinter.drawQrCode(
                    370, 280,
                    "https://qr.example/track", 0, 5, 10
                )
                //快递员
                iPrinter.drawText(
                    13,
                    410,
                    "Courier:${printData.staff_info_id}",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                //划线
                iPrinter.drawLine(1, 13, 470, 537, 470, false)

                iPrinter.drawText(
                    13,
                    490,
                    "รับพัสดุฟรีถึงหน้าบ้านทุกชิ้น ทั่วประเทศ สแกนQRcode ",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                iPrinter.drawText(
                    13,
                    525,
                    "เพื่อติดตามพัสดุุ",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                iPrinter.drawText(
                    13,
                    590, 510, 60,
                    "*ราคานี้เป็นราคาโดยประมาณ โดยบริษัทจะยึดราคาจาก น้ำหนักที่ชั่งที่คลังสินค้าของNimbusเป็นหลัก",
                    2,
                    0,
                    0,
                    false,
                    false
                )

            } else {
                //时间
                iPrinter.drawText(
                    13,
                    250,
                    DateTimeUtils.getStandardDate(System.currentTimeMillis() / 1000),
                    2,
                    0,
                    0,
                    false,
                    false
                )
                //寄件人
                iPrinter.drawText(
                    13,
                    285,
                    "Sender:${if (printData.customer_info?.name.isNullOrEmpty()) "" else printData.customer_info?.name}",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                //总件数
                iPrinter.drawText(
                    13,
                    320,
                    "Total Quantity: ${printData.total_num}",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                //总金额
                iPrinter.drawText(
                    13,
                    355,
                    "Total Amount: ${ParcelTextFormatter.getMoneyText(printData.total_amount)}",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                //Payment method:
                iPrinter.drawText(
                    13,
                    390,
                    "Payment method:${printData.customer_info!!.settlement_category_text}",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                //二维码
                iPrinter.drawQrCode(
                    370, 280,
                    "https://qr.example/track", 0, 5, 10
                )
                //快递员
                iPrinter.drawText(
                    13,
                    425,
                    "Courier:${printData.staff_info_id}",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                //划线
                iPrinter.drawLine(1, 13, 470, 537, 470, false)

                iPrinter.drawText(
                    13,
                    490,
                    "รับพัสดุฟรีถึงหน้าบ้านทุกชิ้น ทั่วประเทศ สแกนQRcode ",
                    2,
                    0,
                    0,
                    false,
                    false
                )
                iPrinter.drawText(
                    13,
                    525,
                    "เพื่อติดตามพัสดุุ",
                    2,
                    0,
                    0,
                    false,
                    false
                )

            }


            // Page one takes at most 8 rows. Slots 0 to 2 sit at y 700, 780 and 860, and slots 3
            // to 7 restart at y 1000 in 80-pixel steps, up to 1320.
            val total = if (totalRow > 8) 8 else totalRow
            val limitRows = total
            //首页最多打印8行
            for (index in 0 until limitRows) {
                //最后一行打印COD-VAT
                if (index == totalRow - 1 && needCodVatrow != false) {
                    // Drawn in the last slot of page 1 only when the receipt fits on one page.
                    // Example: limitRows 1 puts it at y 700, and limitRows 3 puts it at 2 * 80 + 700
                    // = 860.
                    typeFiveCodVatPrint(
                        iPrinter,
                        when (index) {
                            in 0..2 -> {
                                index * 80 + 700
                            }
                            else -> {
                                (index - 3) * 80 + 1000
                            }
                        },
                        printData.vat_cod_poundage_amount
                    )
                }
                //COD-VAT行没有对应的包裹
                if (index >= printData.speeds.size) continue

                // This is reached only for indices below speeds.size, so the fee slot never also
                // gets a parcel. The last argument is false for settlement category 2, which hides
                // the amount on each parcel row.
                when (index) {
                    in 0..2 -> {
                        printParcelItem(
                            printData.speeds[index],
                            iPrinter,
                            index * 80 + 700,
                            index,
                            printData.customer_info!!.settlement_category != 2
                        )
                    }
                    else -> {
                        printParcelItem(
                            printData.speeds[index],
                            iPrinter,
                            (index - 3) * 80 + 1000,
                            index,
                            printData.customer_info!!.settlement_category != 2
                        )
                    }
                }

            }
            //打印出内容
            iPrinter.print(0, 1)
        } else {
            iPrinter.pageSetup(576, 1440)
            // Later page k covers rows from 8 + (k - 1) * 15 up to 8 + k * 15, cut off at
            // totalRow. With 24 rows, page 2 covers 8 to 22 and page 3 covers only 23.
            val startIndex = 8 + (pageIndex - 1) * 15
            val endIndex = 8 + pageIndex * 15 >= totalRow
            val limitRows = if (endIndex) {
                totalRow
            } else {
                8 + pageIndex * 15
            }
            // This is true when one row is left for this page. With the fee row on, that row is
            // the fee, so an empty list is passed and printOtherPage draws the fee at y 70.
            val showCodVatRow =
                needCodVatrow != false && limitRows - startIndex == 1
            printOtherPage(
                iPrinter,
                if (showCodVatRow) {
                    ArrayList<FourTypePrintParcelData>()
                } else {
                    // On the last page the fee slot is left out of the slice, so the slice ends at
                    // speeds.size. With 19 parcels plus the fee row, page 2 slices 8 until 19,
                    // giving 11 parcels, and the fee lands at y 1080.
                    if (needCodVatrow && pageIndex == totalPage - 1) {
                        printData.speeds.subList(startIndex, limitRows - 1)
                    } else {
                        printData.speeds.subList(startIndex, limitRows)
                    }
                },
                startIndex,
                //需要打印codVat
                needCodVatrow && pageIndex == totalPage - 1,
                printData.vat_cod_poundage_amount,
                //是否打印费用
                printData.customer_info!!.settlement_category != 2
            )
            iPrinter.print(0, 1)
        }
        // Blocks the calling thread for 2 seconds after every page, the last included, before the
        // disconnect.
        Thread.sleep(2000)
    }
    iPrinter.disconnect()
}

/**
 * Slots 0 to 6 run from y 70 to 550, slots 7 to 9 restart at 700, and slots from 10 on restart at
 * 1000, all 80 pixels apart. startIndex only offsets the printed row numbers so they continue from
 * the earlier pages.
 */
fun printOtherPage(
    iPrinter: IPrinter,
    subList: List<FourTypePrintParcelData>,
    startIndex: Int,
    needCodVatrow: Boolean,
    vat_cod_poundage_amount: Int,
    print_amount: Boolean
) {
    subList.forEachIndexed { index, info ->
        //where to print
        when (index) {
            in 0..6 -> {
                printParcelItem(info, iPrinter, index * 80 + 70, startIndex + index, print_amount)
            }
            in 7..9 -> {
                printParcelItem(
                    info,
                    iPrinter,
                    (index - 7) * 80 + 700,
                    startIndex + index,
                    print_amount
                )
            }
            else -> {
                printParcelItem(
                    info,
                    iPrinter,
                    (index - 10) * 80 + 1000,
                    startIndex + index,
                    print_amount
                )
            }
        }
    }
    if (needCodVatrow) {
        // The fee goes into the next free slot under the same layout: an empty list puts it at y
        // 70, and 7 parcels put it at y 700.
        val codVatY = when (subList.size) {
            in 0..6 -> {
                subList.size * 80 + 70
            }
            in 7..9 -> {
                (subList.size - 7) * 80 + 700
            }
            else -> {
                (subList.size - 10) * 80 + 1000
            }
        }
        typeFourCodVatPrint(iPrinter, codVatY, vat_cod_poundage_amount)
    }
}

/**
 * Draws the fee label at x 220 and the formatted amount at x 360, on one line.
 */
fun typeFourCodVatPrint(iPrinter: IPrinter, y: Int, vat_cod_poundage_amount: Int) {
    iPrinter.drawText(
        220,
        y,
        "COD-VAT 7%",
        2,
        0,
        0,
        false,
        false
    )
    iPrinter.drawText(
        360,
        y,
        "${ParcelTextFormatter.getMoneyText(vat_cod_poundage_amount)}",
        2,
        0,
        0,
        false,
        false
    )
}

fun printParcelItem(
    info: FourTypePrintParcelData,
    iPrinter: IPrinter,
    y: Int,
    index: Int,
    print_amount: Boolean
) {
    //序号
    iPrinter.drawText(
        13,
        y, "${index + 1}",
        2,
        0,
        0,
        false,
        false
    )
    //收件人
    iPrinter.drawText(
        360,
        y + 35, "${MiscUtils.replaceSpecialStr(info.dst_name)}",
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

    //金额
    if (print_amount) {
        iPrinter.drawText(
            40,
            y, "${ParcelTextFormatter.getMoneyText(info.total_amount)}",
            2,
            0,
            0,
            false,
            false
        )
    }
}
