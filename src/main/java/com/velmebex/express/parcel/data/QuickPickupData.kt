/*
 * Holds one quick pickup record: money amounts, total weight, mobile, creation time, optional
 * customer info and a list of replacement entries.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable
import java.util.ArrayList

/**
 * Implements Serializable so instances can go through Java object serialization; only the last two
 * fields have defaults, both zero.
 */
data class QuickPickupData(

    var state: Int?,

    var mobile: String,

    var total_amount: Int,

    var deducted_total_amount: Int,

    var receivable_amount: Int,

    var total_weight: Int,

    var deductions_amount: Int,

    var coupon_use_amount: Int,

    var ticket_pickup_id: Int?,

    var created_at: Double,

    var customer_info: CustomerData?,

    val replacements: ArrayList<ReplacementData>,

    var vat_cod_poundage_amount: Int =0,

    val abnormal_count: Int = 0

) : Serializable
