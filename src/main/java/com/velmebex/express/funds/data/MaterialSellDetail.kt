/*
 * Serializable sell record holding totals, a Double created_at and its MaterialInfoDetail lines in
 * detail_dtos.
 */
package com.velmebex.express.funds.data

import java.io.Serializable

data class MaterialSellDetail(
    val id: String,
    val total_amount: Int,
    val total_number: Int,
    val created_at: Double,
    val detail_dtos: ArrayList<MaterialInfoDetail>
) : Serializable
