/*
 * Holds one pickup task as a serializable record: sender address, category codes with their
 * display text, amounts, feature flags and nullable timestamps. Most fields are `var`, so the
 * record can be changed in place after it is built. Two derived properties turn the Double
 * timestamps into whole seconds: `communicationTimeoutAt` cuts off the fraction, and `timeoutAt`
 * also moves the time down to the start of its half hour.
 */
package com.velmebex.express.task.data

import java.io.Serializable
import java.util.Calendar
import java.util.Date

/**
 * Being a data class, equality, hashCode and copy cover every constructor field, including the
 * mutable ones.
 */
data class PickupData(
    var id: Int,
    var finished_at: Double,
    var express_category: Int,
    var express_category_text: String,
    var article_category: Int,
    var article_category_text: String,
    var src_name: String?,
    var src_phone: String,
    var src_country_code: String,
    var src_country_name: String,
    var src_province_code: String,
    var src_province_name: String,
    var src_city_code: String,
    var src_city_name: String,
    var src_district_code: String,
    var src_district_name: String,
    var src_postal_code: String,
    var src_detail_address: String,
    var src_lat:Double,
    var src_lng:Double,
    var settlement_category: Int,
    var settlement_category_text: String,
    var distance_text: String,
    var distance_meter: Int,
    val estimate_total_amount: Int,
    val remark: String,
    var abnormal: Boolean,
    var state: Int,
    var marker_category: Int,
    var marker_category_text: String,
    var desired_pickup_at: Double,
    val customer_type_category: Int,
    val customer_type_category_text: String,
    val channel_category: Int,
    val channel_category_text: String,
    val estimate_parcel_number: Int,
    var pickup_category: Int,
    val contact_name: String?,
    val client_name: String?,
    var start_enabled: Boolean,
    val agent_id: String?,
    val ticket_detail_note: String?,
    val weighing_category_note: String?,
    val up_country_note: String?,
    val convert_enabled: Boolean = false,
    var signature_enabled: Boolean = false,
    val speed_enabled: Boolean = false,
    val speed_note: String? = null,
    var countdown_enabled: Boolean = false,
    var communication_timeout_at: Double? = null,
    var timeout_at: Double? = null,
    var current_at: Double = System.currentTimeMillis().toDouble(),
    var parcel_number: Int = 0,
    var transfer_timeout_at: Double? = null,
    var lazada_enabled: Boolean = false,
    val client_id: String?,
    var pickup_approve_record_id: String?,
    var special_customer_type: Int? = null,
    var pre_call_alert_icon: Boolean = false,
    var pre_call_window_prompt: Boolean = false,
    var pick_get_unfinish_task: Boolean = true
) : Serializable {

    /**
     * 沟通超时时间（秒），小数部分截掉
     */
    val communicationTimeoutAt: Long?
        get() = communication_timeout_at?.toLong()

    /**
     * 超时时间（秒），分钟向下取到 0 或 30
     */
    val timeoutAt: Long?
        get() = timeout_at?.toLong()?.let {
            // The calendar uses the device's default time zone, so the minute being bucketed is
            // the local minute.
            val calendar = Calendar.getInstance()
            // The stored value is in seconds, so it is multiplied by 1000 to give the milliseconds
            // that `Date` expects.
            calendar.time = Date(it * 1000)
            // 设置分为 30 的倍数
            val minute: Int = calendar[Calendar.MINUTE]
            // Minute 12 becomes 0 and minute 47 becomes 30. Seconds are not reset, so 10:47:15
            // becomes 10:30:15.
            calendar.set(Calendar.MINUTE, if (minute - 30 < 0) 0 else 30)
            // Dividing by 1000 turns the result back into seconds for the caller.
            return@let (calendar.timeInMillis / 1000)
        }

    companion object {
        const val STATE_FINISH = 2
    }

}
