/*
 * Immutable holder of pickup and store amounts, weights, coupon and deduction figures and the
 * affected parcels. It implements Serializable, so writing it with Java serialization also
 * requires every ParcelData in the list to be serializable.
 */
package com.velmebex.express.parcel.data

import com.velmebex.express.task.data.ParcelData
import java.io.Serializable
import java.util.ArrayList

/**
 * All fields except replacement_enabled must be supplied. That field is nullable, so readers must
 * treat null separately from false.
 */
data class ChangeWeightData(
        val store_parcel_amount: Int,
        val store_total_amount: Int,
        val pickup_parcel_number: Int,
        val parcel_amount_before: Int,
        val pickup_total_weight: Int,
        val pickup_total_amount: Int,
        val deducted_total_amount: Int,
        val deductions_amount: Int,
        val exhibition_weight: Int,
        val coupon_use_amount: Int,
        val receivable_amount: Int,
        val parcel_coupon_amount:Int,
        val parcel_info_list: ArrayList<ParcelData>,
        val replacement_enabled: Boolean?,//是否支持顾客包裹替换
        val replacement_enabled_display: String//是否支持顾客包裹替换描述
) : Serializable
