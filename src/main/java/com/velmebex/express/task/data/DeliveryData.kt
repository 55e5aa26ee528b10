/*
 * Holds one delivery parcel's recipient, address, payment and status fields as a serializable
 * value. It also converts its two timeout fields from fractional epoch seconds to whole seconds,
 * snapping the delivery deadline to a half-hour boundary.
 */
package com.velmebex.express.task.data

import java.io.Serializable
import java.util.Calendar
import java.util.Date

/**
 * As a data class, equals, hashCode and copy use every constructor property, vars included, so
 * changing a var after storing the object in a hashed set changes its hash; current_at defaults to
 * the construction time in milliseconds.
 */
data class DeliveryData(
    val id: Int,
    var pno: String,
    var pno_display: String,
    var recent_pno: String,
    var finished_at: Double,
    val dst_country_code: String,
    var dst_country_name: String,
    var dst_province_code: String,
    var dst_province_name: String,
    var dst_city_code: String,
    var dst_city_name: String,
    var dst_district_code: String,
    var dst_district_name: String,
    var dst_detail_address: String,
    var dst_postal_code: String,
    var dst_name: String,
    var dst_phone: String,
    val dst_home_phone: String?,
    val customer_type_category: Int,
    val customer_type_category_text: String,
    var abnormal: Boolean,
    var state: Int,
    var marker_category: Int,
    var marker_category_text: String,
    var dst_lat: Double,
    var dst_lng: Double,
    val settlement_category: Int,
    val settlement_category_text: String?,
    val cod_enabled: Boolean,
    val cod_amount: Int,
    val returned: Boolean,
    val returned_parcel_amount: Int,
    val deductions_amount: Int,
    val deducted_returned_amount: Int,
    var desired_at: Long?,
    var rejection_category: Long?,
    var rejection_category_text: String?,
    val delivery_category: Int,
    var exchange_enabled: Boolean,
    val ticket_detail_note: String?,
    var qr_code_payment_flag: Boolean,
    var credit_payment_flag: Boolean,
    var receipt_pickup_enabled: Boolean,
    val speed_enabled: Boolean = false,
    val priority_delivery_enabled: Boolean = false,
    var dst_district_default: Boolean? = false,
    var countdown_enabled: Boolean = false,
    var communication_timeout_at: Double? = null,
    var delivery_timeout_at: Double? = null,
    var current_at: Double = System.currentTimeMillis().toDouble(),
    var deliveryReorderIndex: Int? = null,
    var display_express_fee: Boolean? = null,
    var client_id: String?,
    var delivery_contact_flag: Boolean,
    var created_at: Double,
    var pre_call_switch: Boolean,
    var special_customer_type: Int?,
    var open_air_pay: Boolean? = null,
    var qr_code_payment_air_pay_flag: Boolean,
    var customer_claim_enabled: Boolean?
) : Serializable {
    // Drops the fractional part; a null timeout stays null.
    fun getCommunicationTimeoutAt() = communication_timeout_at?.toLong()

    // Deadline in seconds with its minute snapped to :00 (minutes up to 30) or :30 (later minutes)
    fun getDeliveryTimeoutAt(): Long? {
        val originTime = delivery_timeout_at ?: return null
        // Minutes are read in the device's default time zone.
        val calendar = Calendar.getInstance()
        // Treats the stored value as epoch seconds, truncated before scaling to milliseconds.
        calendar.time = Date(originTime.toLong() * 1000)
        val minute = calendar.get(Calendar.MINUTE) - 30
        // Seconds are left unchanged: 10:45:20 becomes 10:30:20 and 10:30:05 becomes 10:00:05, and
        // the final division drops only the milliseconds.
        calendar[Calendar.MINUTE] = if (minute <= 0) 0 else 30
        return calendar.timeInMillis / 1000
    }
}
