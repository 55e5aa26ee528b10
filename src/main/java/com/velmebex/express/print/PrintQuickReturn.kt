/*
 * Prints a pickup's return slips page by page on a CPCL printer. printKAPickList works out the
 * page count and the layout templates. For each page it builds an off-screen view with
 * getReturnView or getPrintTaxView, which measure it and lay it out at 560 by 1440. recursion then
 * walks that view tree and turns each visible TextView into drawText, drawLine or drawQrCode calls
 * at absolute positions. Each page is sent with print, and the printer is disconnected after the
 * last page.
 */
package com.velmebex.express.print

import android.content.Context
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.core.view.children
import com.velmebex.core.app.ExpressApplication
import com.velmebex.express.print.view.PrintReturnTitleView
import com.velmebex.express.print.view.PrintReturnView
import com.velmebex.express.task.data.stampToDate
import com.velmebex.express.task.data.ParcelData
import com.velmebex.express.task.data.PickupData
import com.velmebex.express.task.data.PickupDetailData
import com.velmebex.express.util.ParcelTextFormatter
import com.velmebex.analytics2.Analytics
import printer.sdk.core.CpclPrinter
import kotlin.math.min

/** 返回首页每一页需要打印运单数量 */
const val FIRST_PAGESIZE = 10
/** 第一页开启返回联起始脚标 */
const val FIRST_BEGAIN_POSITION = 300

/**
 * Draws one row at height y: the fixed label at x 240 and the amount formatted by
 * ParcelTextFormatter at x 430, both at size 2.
 */
fun printKACodAct(
    iPrinter: CpclPrinter,
    y: Int,
    amount: Int
){
    iPrinter.drawText(240, y, "COD-VAT 7%", 2, 0, 0, false, false)
    iPrinter.drawText(430, y, ParcelTextFormatter.getMoneyText(amount).toString(), 2, 0, 0, false, false)
}

/**
 * Runs synchronously, blocking the calling thread about two seconds per page, and disconnects
 * iPrinter at the end. taxData must be non-null, because the first page dereferences it with !!.
 */
fun printKAPickList(iPrinter: CpclPrinter,pickData: PickupData,inParcelList: ArrayList<ParcelData>,pickDetailData: PickupDetailData?,taxData: PrintTaxData?){
    //打印数据
    val parcel_list  = ArrayList<Any>()
    parcel_list.addAll(inParcelList)
    val divisor: Int
    // Includes the "-1" end marker appended below, so 24 parcels give a size of 25.
    val size: Int = parcel_list.size + 1//加上一条结束点数据
    // Only settlement_category 1 leads to the first-page template without other fees, and only in
    // that case can tax pages be added.
    val hasOtherFee = pickData.settlement_category != 1

    //返回联
    val firstPageTemplate = if (!hasOtherFee) {
        FirstPageTemplate.NOT_HAVE_OTHER_FEE
    } else {
        FirstPageTemplate.SETTLEMENT_TERMINAL
    }
    //如果第一页可以打印完毕之后 打印完其他费用信息
    val secondPageTemplate = if (firstPageTemplate == FirstPageTemplate.NOT_HAVE_OTHER_FEE) {
        taxData?.let {
            when {
                (it.insure_amount == 0 && it.freight_insure_amount == 0) && (it.material_amount != 0 || it.cod_poundage_amount != 0) -> SecondPageTemplate.HAVE_COD_OR_MATERIAL
                (it.insure_amount != 0 || it.freight_insure_amount != 0) && (it.material_amount != 0 || it.cod_poundage_amount != 0) -> SecondPageTemplate.HAVE_FREIGHT_AND_COD
                (it.insure_amount != 0 || it.freight_insure_amount != 0 ) && (it.material_amount == 0 && it.cod_poundage_amount == 0) -> SecondPageTemplate.HAVE_FREIGHT_OR_INSURE
                else -> null
            }
        }
    } else {
        null
    }


    /**
     * 总页数：第一页最多打印 FIRST_PAGESIZE 条数据，之后每页最多打印 15 条
     */
    val firstPageSize = if (size <= FIRST_PAGESIZE) {
        divisor = 1
        divisor
    } else {
        // 剩余单号数量
        val remainParcelSize: Int = size - FIRST_PAGESIZE
        // 除了 运单打印页与第一页外其他页要打印的页数 ，10为第一页要打印的运单数
        divisor = 1 + remainParcelSize / 15 + if (remainParcelSize % 15 == 0) 0 else 1
        divisor
    }

    //倒数第一页与倒数第二页需要多算一份若是需要含有其他费用的印刷
    val taxAddNum = if (listOf(SecondPageTemplate.HAVE_FREIGHT_OR_INSURE,SecondPageTemplate.HAVE_COD_OR_MATERIAL).contains(secondPageTemplate) ) 1 else 0
    // 同时含有运费/保价与COD/包材费用时需多打印两页
    val oodHavingTax = if(secondPageTemplate == SecondPageTemplate.HAVE_FREIGHT_AND_COD) 2 else 0
    // 加起来总的页数
    val res = firstPageSize + taxAddNum + oodHavingTax

    // 一些信息数据的统计
    saveReportData(1,res)

    //填充一个结束点
    parcel_list.add("-1")

    //生成列身份号码
    parcel_list.map {
        // Prefixes each parcel number with its 1-based position, so the third parcel prints as
        // "3." followed by its pno. The string end marker is skipped.
        if (it is ParcelData)
            it.print_parcel_pno= "${parcel_list.indexOf(it) + 1}." + it.pno
    }


    // These three blocks store the counts of non-COD, COD and all parcels. They are counted from
    // inParcelList, so the end marker is not included.
    taxData?.let { taxInfoData ->
        taxInfoData.normal_pack_number = inParcelList.filterIsInstance<ParcelData>().filter {
            !it.cod_enabled
        }.size
    }

    taxData?.let { taxInfoData ->
        taxInfoData.cod_pack_number = inParcelList.filterIsInstance<ParcelData>().filter {
            it.cod_enabled
        }.size
    }

    taxData?.let { taxInfoData ->
        taxInfoData.total_pack_number = inParcelList.filterIsInstance<ParcelData>().size
    }

    val pages = res
    for (page in 0 until pages) {
        // Sends one report per page. If stampToDate throws, the raw milliseconds are sent under a
        // different key instead.
        Analytics.report("print_return",Bundle().apply {
            try {
                putString("start_time", stampToDate(System.currentTimeMillis()))
            }catch (e:Exception){
                putString("start_time_origin", "${System.currentTimeMillis()}")
            }
            putString("return_type","ka_pick")
        })
        // The first page uses the first-page template, returnType 1 and up to FIRST_PAGESIZE
        // entries.
        if (page == 0) { //第一页
            iPrinter.pageSetup(576, 1440)
            recursion(
                getReturnView(
                    ExpressApplication.instance(),
                    pickData,
                    parcel_list.subList(0, min(FIRST_PAGESIZE, size)),
                    pickDetailData,
                    taxData!!,
                    1,
                    firstPageTemplate,
                    null
                ),
                iPrinter
            )
            iPrinter.print(0, 1)
        } else {
            if(page < pages){
                iPrinter.pageSetup(576, 1440)
                when{
                    // With a single tax group, the last page prints a return header and then the
                    // tax view with its total shown.
                    page == pages - 1 && listOf(SecondPageTemplate.HAVE_FREIGHT_OR_INSURE,SecondPageTemplate.HAVE_COD_OR_MATERIAL).contains(secondPageTemplate) ->{
                        recursion(
                            getReturnView(ExpressApplication.instance(),pickData,null,null,taxData!!,0,null,secondPageTemplate),
                            iPrinter
                        )
                        recursion(
                            getPrintTaxView(ExpressApplication.instance(),taxData,pickData,secondPageTemplate!!,true),
                            iPrinter
                        )
                    }
                    (page == pages - 2 ||  page == pages-1)  && listOf(SecondPageTemplate.HAVE_FREIGHT_AND_COD).contains(secondPageTemplate) -> {
                        // With both groups, the second-to-last page prints freight and insurance
                        // without the total, and the last page prints COD and material with the
                        // total.
                        if(page == pages - 2){
                            recursion(
                                getReturnView(ExpressApplication.instance(),pickData,null,null,taxData!!,0,null,SecondPageTemplate.HAVE_FREIGHT_OR_INSURE),
                                iPrinter
                            )
                            recursion(
                                getPrintTaxView(ExpressApplication.instance(),taxData,pickData,SecondPageTemplate.HAVE_FREIGHT_OR_INSURE,false),
                                iPrinter
                            )
                        }else{
                            recursion(
                                getReturnView(ExpressApplication.instance(),pickData,null,null,taxData!!,0,null,SecondPageTemplate.HAVE_COD_OR_MATERIAL),
                                iPrinter
                            )
                            recursion(
                                getPrintTaxView(ExpressApplication.instance(),taxData,pickData,SecondPageTemplate.HAVE_COD_OR_MATERIAL,true),
                                iPrinter
                            )
                        }
                    }
                    else -> {
                        // Parcel page p shows entries from FIRST_PAGESIZE + (p-1)*15 up to
                        // FIRST_PAGESIZE + p*15, clipped at size. With 26 entries, page 2 takes
                        // only index 25, the end marker.
                        val next = page - 1
                        recursion(
                            getReturnView(ExpressApplication.instance(),pickData,parcel_list.subList((FIRST_PAGESIZE + next * 15),min(FIRST_PAGESIZE + page * 15, size)),pickDetailData,taxData!!,2,null,secondPageTemplate),
                            iPrinter
                        )
                    }
                }
                iPrinter.print(0,1)
            }
        }
        Thread.sleep(2000)
    }

    iPrinter.disconnect()

}

/**
 * Walks the laid-out tree depth first, adding each nested ViewGroup's left and top to the offsets
 * so that every TextView is drawn relative to the root. Views that are neither ViewGroups nor
 * TextViews, and TextViews that are not VISIBLE, print nothing.
 */
private fun recursion(viewGroup: ViewGroup,printer:CpclPrinter,offsetX:Int = 0,offsetY:Int = 0) {
    viewGroup.children.forEach {
        if (it is ViewGroup) {
            recursion(it, printer,offsetX + it.left,offsetY + it.top)
        } else if (it is TextView) {
            if(it.visibility == View.VISIBLE){
                // A TextView tagged "line" becomes a line along its top edge from left to right,
                // and one tagged "qrcode" becomes a QR code of its text. Other text uses the boxed
                // overload when it wraps to several lines and the single-line overload otherwise.
                if (it.tag == "line") {
                    printer.drawLine(1,offsetX + it.left,offsetY + it.top, offsetX + it.right, offsetY + it.top, false)
                }else if(it.tag == "qrcode"){
                    printer.drawQrCode(offsetX + it.left,offsetY + it.top,it.text.toString(),0,5,10);
                }else if(it.lineCount > 1){
                    printer.drawText(offsetX + it.left,offsetY + it.top, it.width, it.height, it.text.toString(),2, 0, 0, false, false)
                }else{
                    printer.drawText(offsetX + it.left,offsetY + it.top,it.text.toString(), 2, 0, 0, false, false)
                }
            }
        }
    }
}


/**
 * 获取打印税控票据
 */
fun getPrintTaxView(context: Context,printTaxData: PrintTaxData?,pickData: PickupData,template: SecondPageTemplate,isShowTotal:Boolean): ViewGroup {
    // printTaxData must be non-null. The exact measure and the layout at the origin give each
    // child the left and top values that recursion reads; without them, every position would be
    // zero.
    val taxView = PrintReturnView(context)
    taxView.updateView(printTaxData!!, pickData, template,isShowTotal)
    taxView.measure(
        View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY)
    )
    taxView.layout(0, 0, taxView.measuredWidth, taxView.measuredHeight)

    return taxView
}

/**
 * Builds the header view in the same way. The callers pass returnType 1 for the first page, 2 for
 * parcel pages and 0 for tax pages, and pass a null parcelList on tax pages.
 */
fun getReturnView(
    context: Context,
    pickupData: PickupData,
    parcelList: List<Any>? = null,
    pickDetailData: PickupDetailData? = null,
    taxData: PrintTaxData,
    returnType: Int,
    firstPageTemplate: FirstPageTemplate? = null,
    secondPageTemplate: SecondPageTemplate? = null
): ViewGroup {
    val returnView = PrintReturnTitleView(context)
    returnView.updateView(
        pickupData,
        parcelList,
        firstPageTemplate,
        secondPageTemplate,
        pickDetailData,
        taxData,
        returnType
    )
    returnView.measure(
        View.MeasureSpec.makeMeasureSpec(560, View.MeasureSpec.EXACTLY),
        View.MeasureSpec.makeMeasureSpec(1440, View.MeasureSpec.EXACTLY)
    )
    returnView.layout(0, 0, returnView.measuredWidth, returnView.measuredHeight)

    return returnView
}
