package com.velmebex.express.print.fhprint.data

/**
 * FH厂商打印参数模型
 */
data class FHPrintData(
    val storeName:String,
    val staffID:String,
    val customerName:String,
    val totalPickupNumber:Int,
    val totalMoney:Int,
    val paymentStyle:Int,
    val paymentStyleText:String,
    val parcelList:ArrayList<FHPrintParcelInfo>)
