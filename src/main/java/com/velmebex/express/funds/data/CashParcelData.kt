/*
 * Holds one parcel's number, two recorded weights and its amounts; it is Serializable so a
 * CashItemData containing it can be serialized.
 */
package com.velmebex.express.funds.data

import java.io.Serializable

data class CashParcelData(
    val pno: String,
    val courier_weight: Int,
    val store_keeper_weight: Int,
    val store_total_amount: Int,
    val total_amount: Int,
    val store_parcel_amount: Int,
    val cod_amount: Int
) : Serializable
