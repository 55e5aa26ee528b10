/*
 * Immutable parcel record with destination, integer dimensions, weight and price amounts,
 * including collection-on-delivery sums.
 */
package com.velmebex.express.task.data

data class FourTypePrintParcelData(
    val pno: String,
    val dst_name: String,
    val weight: Int,
    val length: Int,
    val width: Int,
    val height: Int,
    val price_policy: Int,
    val total_amount: Int,
    val cod_amount: Int, //代收款金额
    val cod_poundage_amount: Int //代收款手续费金额
)
