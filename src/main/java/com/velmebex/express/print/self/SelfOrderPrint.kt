/*
 * Lays out a self-service waybill label on an IPrinter drawing surface, placing every element at
 * fixed pixel coordinates. selfOrderPrint draws the header first: a logo header for one specific
 * client or agent id, otherwise the sorting code. It then calls oneParcelInfoSelfPrint for the
 * main barcode, frame, sender, receiver and pickup time, and oneDifferentPrint for category marks
 * inside the bottom strip of that frame. Next comes towSectionSelfPrint for the lower section, and
 * printThree when isCode128 is set. The only shared state is the printer surface, so the frame
 * lines drawn in oneParcelInfoSelfPrint are what divide the areas that oneDifferentPrint fills.
 */
package com.velmebex.express.print.self

import android.content.Context
import android.graphics.BitmapFactory
import com.velmebex.express.courier.R
import com.velmebex.express.print.postal.toNewBitmap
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
 * Values of parcel_category that oneDifferentPrint branches on.
 */
const val ORDINARY_PARCEL = 1
const val RETURNED_PARCEL = 2
const val EXCHANGE_PARCEL = 3
const val RETURN_RECEIPT_PARCEL = 4
//运单代打印
fun selfOrderPrint(iPrinter: IPrinter, parcelData: ParcelData, context: Context, isCode128: Boolean){

    iPrinter.drawText(440,42,"Tel:1436",1,0,0,false,false)
    // Both ids are compared ignoring case. agent_id is checked for null or empty before the
    // comparison.
    if(parcelData.client_id.equals("AA0007",true)||(!parcelData.agent_id.isNullOrEmpty()&&parcelData.agent_id.equals("AA0007",true))){
        cTTOneHeaderPrint(iPrinter, parcelData,context)
    }else{
        // Only a code that splits into exactly three parts gets the large middle part. Any other
        // count, including a code with no dash, is drawn whole at x 164.
        val list=parcelData.sorting_code.split("-")
        if(list.size==3){
            var x1=140
            // 分拣码总宽度超出时左移
            if((list[0]+"-").length*24+list[1].length*35+("-"+list[2]).length*24+16>430){
                x1-=40
            }
            iPrinter.drawText(x1,8,list[0]+"-",4,0,2,false,false)
            // The middle part starts after the first part's estimated width plus an 8 px gap, and
            // uses size 6 instead of 4.
            iPrinter.drawText(x1+(list[0]+"-").length*24+8,0,list[1],6,0,3,false,false)
            iPrinter.drawText(x1+(list[0]+"-").length*24+8+list[1].length*35+8,8,"-"+list[2],4,0,2,false,false)
        }else{
            iPrinter.drawText(164,0,parcelData.sorting_code,4,0,2,false,false)
        }
    }
    //运单部分
    oneParcelInfoSelfPrint(iPrinter,parcelData,context)
    //面单变换部分
    oneDifferentPrint(iPrinter,parcelData,context)
    //二联下半部分
    towSectionSelfPrint(iPrinter,parcelData, context)
    //三联
    if(isCode128){
        printThree(iPrinter,parcelData)
    }
}

fun oneDifferentPrint(iPrinter: IPrinter, parcelData: ParcelData,context: Context) {
    // Comparing with true treats null like false. A discard flag replaces every category-specific
    // mark.
    if (parcelData.discard_enabled == true) {
        //打印提醒事项
        iPrinter.drawText(21,560,"ทำลาย",3,0,1,false,false)
    } else {
        when (parcelData.parcel_category) {
            ORDINARY_PARCEL -> {
                // The settlement line is printed only for that exact type and category pair.
                if (parcelData.settlement_type == 2 && parcelData.settlement_category == 1) {
                    iPrinter.drawText(21,575,parcelData.settlement_type_text+" "+ParcelTextFormatter.getMoneyText(parcelData.store_total_amount),3,0,1,false,false)
                }
                // COD draws a large label on the right half and a note on the left half of the
                // strip.
                if (parcelData.discard_enabled != true && parcelData.cod_enabled) {
                    iPrinter.drawText(350,548,"COD ",4,0,1,false,false)
                    iPrinter.drawText(21,557,"เก็บเงินค่าสินค้า",3,0,1,false,false)
                }
            }
            // Only these four categories print anything; any other value leaves the strip empty.
            RETURN_RECEIPT_PARCEL -> {
                iPrinter.drawText(300,542,"เลขพัสดุเดิม",2,0,1,false,false)
                iPrinter.drawText(300,572,"${parcelData.customary_pno}",2,0,1,false,false)
            }
            EXCHANGE_PARCEL -> {
                val bitmap1 = BitmapFactory.decodeResource(context.resources, R.drawable.exchange_pno)
                // The icon is scaled to 80x80 and drawn at x 284, just left of the divider at x
                // 286, with the text at x 380 beside it.
                val newBitmap = toNewBitmap(bitmap1, 80, 80)
                iPrinter.drawGraphic2(284,530, newBitmap.width, newBitmap.height, newBitmap)
                iPrinter.drawText(380,542,"เลขพัสดุเดิม",2,0,1,false,false)
                iPrinter.drawText(380,572,"${parcelData.exchange_pno}",2,0,1,false,false)
            }
            RETURNED_PARCEL -> {
                iPrinter.drawText(380,542,"เลขพัสดุเดิม",2,0,1,false,false)
                val bitmap1 = BitmapFactory.decodeResource(context.resources, R.drawable.reback)
                val newBitmap = toNewBitmap(bitmap1, 80, 80)
                iPrinter.drawGraphic2(284,530, newBitmap.width, newBitmap.height, newBitmap)
                iPrinter.drawText(380,572,"${parcelData.customary_pno}",2,0,1,false,false)
            }
        }
    }

}

/**
 * Used instead of the split sorting code for the matching client or agent. The code is drawn
 * unsplit to the right of the 120x60 logo.
 */
fun cTTOneHeaderPrint(iPrinter: IPrinter, parcelData: ParcelData,context: Context) {
    val bitmap1 = BitmapFactory.decodeResource(context.resources, R.drawable.ctt)
    val newBitmap1 = toNewBitmap(bitmap1, 120, 60)
    iPrinter.drawGraphic2(
            130,
            4, newBitmap1.width, newBitmap1.height, newBitmap1
    )
    //打印分拣码
    iPrinter.drawText(230,20,parcelData.sorting_code.toString(),3,0,2,false,false)

}



fun oneParcelInfoSelfPrint(iPrinter: IPrinter, parcelData: ParcelData,context: Context) {
    //打印包裹号
    val bitmap1 = ScanUtil.buildBitmap(parcelData.recent_pno, HmsScanBase.CODE128_SCAN_TYPE, 1400, 88, HmsBuildBitmapOption.Creator().create())
    iPrinter.drawGraphic(
            13,
            80,540, 88, toNewBitmap(bitmap1, 540, 88)
    )
    // When a package code exists, it is appended in parentheses and the text starts further left,
    // at x 80 instead of 200.
    if(parcelData.pkg_code.isNullOrEmpty()){
        iPrinter.drawText(200,172,parcelData.recent_pno.toString(),3,0,1,false,false)
    }else{
        iPrinter.drawText(80,172,parcelData.recent_pno+"   (${parcelData.pkg_code})",3,0,1,false,false)
    }

//画框
    iPrinter.drawBox(1,8,204,566,600)
    iPrinter.drawLine(2,8,252,566,252,true)
    iPrinter.drawLine(2,8,368,566,368,true)
    iPrinter.drawLine(2,8,540,566,540,true)
    iPrinter.drawLine(2,286,540,286,600,true)
    iPrinter.drawText(13,214,"DST",2,0,0,false,false)

    iPrinter.drawText(70,214,"${parcelData.dst_store_name}",3,0,1,false,false)
    // Detail addresses are cut to their first 150 characters before cleaning, so a 200-character
    // address keeps 150. The postal code follows two spaces later.
    var src = "${ParcelTextFormatter.getStandAddress(
            parcelData.src_province_name,
            parcelData.src_city_name,
            parcelData.src_district_name,
            MiscUtils.replaceSpecialStr(if(parcelData.src_detail_address.length>150) parcelData.src_detail_address.substring(0,150) else parcelData.src_detail_address))}  ${parcelData.src_postal_code}"
    var dst = "${ParcelTextFormatter.getStandAddress(
            parcelData.dst_province_name,
            parcelData.dst_city_name,
            parcelData.dst_district_name,
            MiscUtils.replaceSpecialStr(if(parcelData.dst_detail_address.length>150) parcelData.dst_detail_address.substring(0,150) else parcelData.dst_detail_address))}  ${parcelData.dst_postal_code}"
    iPrinter.drawText(13,260,MiscUtils.replaceSpecialStr("ผู้ส่ง ${parcelData.src_name}  ${parcelData.src_phone}"),2,0,0,false,false)
    // This overload takes a bounding area, 540 by 64 here, for the sender address.
    iPrinter.drawText(13,290,540,64,src,2,0,0,false,false)
    //打印收货人
    val bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.receiver)
    val newBitmap = toNewBitmap(bitmap, 60, 60)
    iPrinter.drawGraphic2(10,
            370, newBitmap.width, newBitmap.height, newBitmap)
    // Without a home phone, name and phone share the line at y 374 and the address box starts at
    // 430, 115 high. Otherwise the phones go on their own line at 404 and the address box shrinks
    // to start at 440, 85 high.
    if (parcelData.dst_home_phone.isNullOrEmpty()){
        iPrinter.drawText(75,374,MiscUtils.replaceSpecialStr(parcelData.dst_name)+"  ${parcelData.dst_phone}",3,0,1,false,false)
        iPrinter.drawText(13,430,540,115,dst.trim(),3,0,1,false,false)
    }else{
        iPrinter.drawText(75,374,"${parcelData.dst_name}",3,0,1,false,false)
        iPrinter.drawText(75,404,MiscUtils.replaceSpecialStr("${parcelData.dst_phone}, ${parcelData.dst_home_phone}"),3,0,1,false,false)
        iPrinter.drawText(13,440,540,85,dst.trim(),3,0,1,false,false)
    }

    // All three time parts come from the same created_at value: the year in small text, month and
    // day in large text, and hour and minute in small text.
    iPrinter.drawText(13,604,"Pickup Time ${DateTimeUtils.getYearString(parcelData.created_at.toLong())}",1,0,0,false,false)
    iPrinter.drawText(160,584,"${DateTimeUtils.getMonthDay(parcelData.created_at.toLong())}",4,0,2,false,false)
    iPrinter.drawText(300,604,"${DateTimeUtils.getHourMinuet(parcelData.created_at.toLong())}",1,0,0,false,false)



}

/**
 * Draws the lower section, which has a narrower 400x80 barcode at y 648 with the number beneath
 * it. Below that is a frame from y 760 to 920 holding the receiver name, the address truncated as
 * in the main section, and the signature label.
 */
fun towSectionSelfPrint(iPrinter: IPrinter, parcelData: ParcelData,context: Context) {
    //打印收件人地址
    val address = ParcelTextFormatter.getStandAddress(parcelData.dst_province_name, parcelData.dst_city_name,
            parcelData.dst_district_name, MiscUtils.replaceSpecialStr(if(parcelData.dst_detail_address.length>150) parcelData.dst_detail_address.substring(0,150) else parcelData.dst_detail_address)) + "  ${parcelData.dst_postal_code}"
    val newBitmap = ScanUtil.buildBitmap(parcelData.recent_pno, HmsScanBase.CODE128_SCAN_TYPE, 1400, 80, HmsBuildBitmapOption.Creator().create())
    iPrinter.drawGraphic(
            165,
            648,400, 80, toNewBitmap(newBitmap, 400, 80)
    )
    iPrinter.drawText(280,728, "${parcelData.recent_pno}",2,0,0,false,false)
    iPrinter.drawBox(1,8,760,566,920)
    iPrinter.drawText(13,766,"ผู้รับ "+MiscUtils.replaceSpecialStr(parcelData.dst_name),2,0,0,false,false)
    iPrinter.drawText(13,794,540,70,address.trim(),2,0,0,false,false)
    iPrinter.drawText(13,886,context.resources.getString(R.string.addressee_sign),2,0,0,false,false)
}
