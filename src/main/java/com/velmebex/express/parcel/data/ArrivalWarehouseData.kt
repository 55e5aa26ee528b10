/*
 * Models one arrival-warehouse scan entry, which may carry nested entries in proof_pack_details,
 * and exposes its size and weight caps through ParcelLimits. Equality matches on any one of three
 * keys, ignoring case, and each limit getter falls back to a fixed default when its field is zero
 * or negative.
 */
package com.velmebex.express.parcel.data

import com.velmebex.parcel.limit.ParcelLimits
import java.io.Serializable
import java.util.Locale

/**
 * Because equals and hashCode are written in the body, they replace the data-class versions, so
 * fields such as weights or isException never affect equality.
 */
data class ArrivalWarehouseData(
    val pno: String?,             // 原始运单号
    val recent_pno: String,       // 最近运单号
    val pno_display: String,      // 列表要显示的运单号
    val express_category: Int,    // 快件类别
    val express_category_text: String, // 快件类别 描述
    val previous_store_id: String, // 上一个站点id
    val previous_store_name: String, // 上一个站点名称
    val pack_no: String?,            // 大包号
    var exhibition_weight: Int,
    val weighing_category: Int,      // 称重类别
    var store_length: Int?,
    var store_width: Int?,
    var store_height: Int?,
    val speed_enabled: Boolean = false,
    var isException: Boolean = false,
    var scanning_at: Double? = null,
    var proof_pack_details:ArrayList<ArrivalWarehouseData>?,
    var max_length: Long = 100,
    var max_width: Long = 100,
    var max_height: Long = 100,
    var max_sum_of_lwh: Long = 280,
    var max_weight: Long = 50_000,
    var client_id: String?,
): Serializable, ParcelLimits {
    // 按大包号、运单号或最近运单号（忽略大小写）判断相等
    override fun equals(other: Any?): Boolean {
        val compare: ArrivalWarehouseData = other as? ArrivalWarehouseData ?: return false

        // 大包号相同即相等
        if (pack_no != null) {
            // A null compare.pack_no uppercases to null, so it never matches and checking goes on;
            // "bg01" against "BG01" returns true.
            if (pack_no.uppercase(Locale.getDefault()) == compare.pack_no?.uppercase(Locale.getDefault())) return true
        }

        // 运单号相同即相等
        if (pno != null) {
            if (pno.uppercase(Locale.getDefault()) == compare.pno?.uppercase(Locale.getDefault())) return true
        }

        // This is the last key checked: pno "A1" against "A2" with recent_pno "r9" against "R9"
        // still counts as equal.
        if (this.recent_pno.uppercase(Locale.getDefault()) != compare.recent_pno.uppercase(Locale.getDefault())) return false

        return true
    }

    // equals may match on any one of three keys, so every instance shares one hash value
    override fun hashCode(): Int = 0

    // 未设置（<= 0）时使用默认上限
    override fun maxHeight(): Long = if (max_height <= 0L) 100L else max_height

    override fun maxLength(): Long = if (max_length <= 0L) 100L else max_length

    override fun maxSumOfLWH(): Long = if (max_sum_of_lwh <= 0L) 280L else max_sum_of_lwh

    /**
     * For example, max_weight = 0 gives 50_000, while 1_200 is returned unchanged.
     */
    override fun maxWeight(): Long = if (max_weight <= 0L) 50_000L else max_weight

    override fun maxWidth(): Long = if (max_width <= 0L) 100L else max_width
}
