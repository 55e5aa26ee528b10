/*
 * Carries the values of a returned quick pickup: money and weight totals, the pickup ticket id,
 * the parcel details, and flags for reminders, insurance and printing.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.task.data.ParcelData

/**
 * Unlike QuickPickupData this is not Serializable, and printed_enabled is the only nullable flag.
 */
data class QuickPickupReturn(

    val id: String?,

    val total_amount: Int,

    val total_weight: Int,

    val deducted_total_amount: Int,

    val deductions_amount: Int,

    val ticket_pickup_id: Int,

    val receivable_amount: Int,

    val coupon_use_amount: Int,

    val vat_cod_poundage_amount: Int,

    val reminded_enabled: Boolean,

    var insured: Boolean = false,

    var insure_declare_value: Int = 0,

    var parcel_info: ParcelData,

    val printed_enabled: Boolean? = false,

    var mandatory_printing_enabled: Boolean = false

)
