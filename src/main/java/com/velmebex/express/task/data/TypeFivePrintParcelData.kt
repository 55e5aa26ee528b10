/*
 * One row of TypeFivePrintInfo.jds: parcel number, destination name, weight, dimensions, price
 * policy, amounts, COD fees and trade number.
 */
package com.velmebex.express.task.data

data class TypeFivePrintParcelData(
        val pno: String,
        val dst_name: String,
        val weight: Int,
        val length: Int,
        val width: Int,
        val height: Int,
        val price_policy: Int,
        val total_amount: Int,
        val cod_amount: Int,
        val cod_poundage_amount: Int,
        val out_trade_no: String

)
