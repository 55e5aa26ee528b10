/*
 * Holds one parcel's return-receipt record: its numbers, the staff member, weights and dimensions
 * from several sources, and the size and weight limits the parcel is checked against. The class is
 * Serializable and supplies those limits through ParcelLimits. Each limit getter replaces a
 * non-positive stored value with the same number the constructor uses as its default.
 */
package com.velmebex.express.parcel.data

import com.velmebex.parcel.limit.ParcelLimits
import java.io.Serializable

data class ReceiveReturnData(
    val pno: String,
    val recent_pno: String,
    val pno_display: String,
    val weight: Int,
    val staff_info_id: Int,
    val staff_info_name: String,
    var store_weight: Int?,
    var exhibition_weight: Int,
    val weighing_category: Int,
    val weighing_category_note: String?,
    var store_length: Int?,
    var store_width: Int?,
    var store_height: Int?,
    val speed_enabled: Boolean = false,
    var max_length: Long = 100,
    var max_width: Long = 100,
    var max_height: Long = 100,
    var max_sum_of_lwh: Long = 280,
    var max_weight: Long = 50000,
    var missing_weighting_enabled: Boolean,
    var store_keeper_weight: Int?,
    var store_keeper_length: Int?,
    var store_keeper_width: Int?,
    var store_keeper_height: Int?,
    var client_id: String?,
    var order_weight: Int,
    var re_weight_consumer: Boolean?
) : Serializable, ParcelLimits {
    // Non-positive limits fall back to the defaults.
    override fun maxLength(): Long = if (max_length <= 0) 100 else max_length
    override fun maxWidth(): Long = if (max_width <= 0) 100 else max_width
    override fun maxHeight(): Long = if (max_height <= 0) 100 else max_height
    /**
     * For example, a max_sum_of_lwh of 0 or -5 yields 280, while 300 is returned unchanged.
     */
    override fun maxSumOfLWH(): Long = if (max_sum_of_lwh <= 0) 280 else max_sum_of_lwh
    override fun maxWeight(): Long = if (max_weight <= 0) 50000 else max_weight
}
