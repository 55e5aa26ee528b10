/*
 * Serializable holder of eight Int fields, seven amounts plus receivable_type_category; the data
 * class supplies equals, hashCode and copy.
 */
package com.velmebex.express.task.data

import java.io.Serializable

data class RejectAmountData(
        val total_amount: Int,
        val parcel_amount_before: Int,
        val material_amount: Int,
        val cod_poundage_amount: Int,
        val coupon_deduction_amount: Int,
        val receivable_type_category: Int,
        val freight_insure_amount: Int,
        val insure_amount: Int


) : Serializable
