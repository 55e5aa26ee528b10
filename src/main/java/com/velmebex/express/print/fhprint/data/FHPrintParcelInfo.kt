package com.velmebex.express.print.fhprint.data

/**
 * FH打印订单模型
 */
data class FHPrintParcelInfo(
    val pnoText:String,
    val customerName:String,
    val sizeOrWeight:String,
    val parcelTotal:Int,
    val cod_amount:Int)
