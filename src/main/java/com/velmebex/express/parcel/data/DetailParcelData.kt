/*
 * Holds the full detail record of one parcel: tracking numbers, category codes paired with their
 * display texts, several parallel sets of weight and size readings, sender and receiver addresses,
 * amounts and retention state. It also exposes size and weight caps through the ParcelLimits
 * interface. Implementing Serializable lets the whole object be passed as one serialized value.
 * The five max_* fields are mutable and default to 100, 100, 100, 280 and 50000 when a constructor
 * call omits them. The override methods read those fields at call time, so a later assignment is
 * seen by the next call, while a stored zero or negative cap is kept in the field but masked by
 * the getters.
 */
package com.velmebex.express.parcel.data

import com.velmebex.parcel.limit.ParcelLimits
import java.io.Serializable

/**
 * Because this is a data class, equals, hashCode, toString and copy cover every constructor
 * property, including the var fields, so changing a var such as store_keeper_weight or max_length
 * after the object is placed in a hash-based set or map changes its hash code. Only the fields
 * typed with ? (the store_keeper_* sizes, dst_home_phone, weighing_category_note) may hold null.
 * insure_amount_text, insure_declare_value_text, the exhibition_* sizes and client_id have no
 * default yet follow defaulted parameters, so a call that skips the caps must pass them by name.
 */
data class DetailParcelData(
        val pno: String,                                         // 运单号
        val recent_pno: String,                                  // 最新运单号
        val customer_type_category: Int,                         // 客户类型
        val customer_type_category_text: String,                 // 客户类型中文
        val express_category: Int,                               // 快递类型
        val express_category_text: String,                       // 快递类型中文
        val pickuped_at: Double,                                 // 揽件时间
        val article_category: Int,                               // 物品类型
        val article_category_text: String,                       // 物品类型中文
        val material_category: Int,                              // 物品类别
        val material_category_text: String,                      // 物品类别中文
        val material_amount: Int,                                // 物品数量
        val store_weight: Int,                                   // 物品重量
        val weight: Int,                                         // 物品重量
        val courier_weight: Int,                                         // 物品重量
        var store_keeper_weight: Int?,                                         // 物品重量
        var exhibition_weight: Int,                                         // 物品重量
        var store_length: Int,                                   // 体积L
        val length: Int,                                         // 体积L
        val courier_length: Int,                                         // 体积L
        var store_keeper_length: Int?,                                         // 体积L
        var store_width: Int,                                    // 体积W
        val courier_width: Int,                                          // 体积W
        var store_keeper_width: Int?,                                          // 体积W
        val width: Int,                                          // 体积W
        var store_height: Int,                                   // 体积H
        val courier_height: Int,                                         // 体积H
        var store_keeper_height: Int?,                                         // 体积H
        val height: Int,                                         // 体积H
        val insured: Boolean,                                    // 是否保价
        val insure_amount: Int,                                  // 保价金额
        val parcel_amount: Int,                                  // 快递费
        val store_parcel_amount: Int,                                  // 快递费
        val total_amount: Int,                                   // 总金额
        val store_total_amount: Int,                                   // 总金额
        var src_name: String,                                    // 发件人
        var src_phone: String,                                   // 发件电话
        val src_country_code: String,                            // 发件国家编码
        var src_country_name: String,                            // 发件国家
        var src_province_code: String,                           // 发件省区划码
        var src_province_name: String,                           // 发件省
        var src_city_code: String,                               // 发件城市区划码
        var src_city_name: String,                               // 发件城市
        var src_district_code: String,                           // 发件县/镇区划码
        var src_district_name: String,                           // 发件县/镇
        var src_detail_address: String,                          // 发件详细地址
        var src_postal_code: String,                             // 邮编
        var dst_name: String,                                    // 收件人
        var dst_phone: String,                                   // 收件电话
        val dst_home_phone: String?,                             // 座机电话
        val dst_country_code: String,                            // 收件国家编码
        var dst_country_name: String,                            // 收件国家
        var dst_province_code: String,                           // 收件省区划码
        var dst_province_name: String,                           // 收件省
        var dst_city_code: String,                               // 收件城市区划码
        var dst_city_name: String,                               // 收件城市
        var dst_district_code: String,                           // 收件县/镇区划码
        var dst_district_name: String,                           // 收件县/镇
        var dst_detail_address: String,                          // 收件详细地址
        var dst_postal_code: String,                             // 邮编
        val cod_amount: Int,                                     // 代收货款金额
        val settlement_category: Int,                            // 运单支付类型
        val settlement_category_text: String,                    // 支付文本
        val signer_category: Int,                                // 签收类型
        val signer_content: String,                              // 签收内容
        val insure_declare_value: Int,                           // 保价声明价值
        val detained_marker_category: Int,                       // 扣件标记值
        val detained_marker_category_text: String,               // 扣件标记值中文
        val difficulty_marker_category: String,                  // 滞留标记值
        val difficulty_marker_category_text: String,             // 滞留标记值 中文
        val difficulty_state: Int,                               // 滞留状态
        val difficulty_created_at: Double,                       // 滞留创建时间
        val difficulty_staff_info_id: Int,                       // 设置滞留员工id
        val difficulty_staff_info_name: String,                  // 设置滞留员工姓名
        val state: String,                                       // 运单状态
        val parcel_note: String,                                       // 运单备注
        val cod_poundage_amount: Int,                            // COD金额的手续费
        val pno_display: String,                                 // 展示用运单号
        val coupon_deduction_amount: Int,                        // 优惠券抵扣金额
        val parcel_amount_before: Int,                           // 优惠券抵扣前快递费
        val weighing_category: Int,                              // 称重类型
        val weighing_category_note: String?,                     // 称重类型说明
        val freight_insure_amount: Int,                          // 运费险金额
        val freight_insure_enabled: Boolean,                                // 是否开启运费险
        var max_length: Long = 100L,                                        // 最大长
        var max_width: Long = 100L,                                         // 最大宽
        var max_height: Long = 100L,                                        // 最大高
        var max_sum_of_lwh: Long = 280L,                                    // 长宽高之和上限
        var insure_amount_text: String,
        var insure_declare_value_text: String,
        var exhibition_length: Int,                               // 体积L
        var exhibition_width: Int,                                // 体积W
        var exhibition_height: Int,                               // 体积H
        var max_weight: Long = 50000L,                               // 最大重量
        var client_id: String
) : Serializable, ParcelLimits {

    // Non-positive limits fall back to the default values.
    override fun maxLength(): Long {
        // Worked example: max_length of 0 or -5 returns 100, while 120 returns 120; the field
        // itself keeps the stored value either way.
        return if (max_length <= 0L) 100L else max_length
    }

    override fun maxWidth(): Long {
        // A max_width of 1 is positive and returned unchanged, so the fallback only replaces zero
        // or negative values, not small ones.
        return if (max_width <= 0L) 100L else max_width
    }

    // The fallback 100 repeats the constructor default for max_height, so the two literals must be
    // changed together to keep an omitted cap and a non-positive cap equal.
    override fun maxHeight(): Long {
        return if (max_height <= 0L) 100L else max_height
    }

    // The default sum cap of 280 is below the 300 that three default side caps of 100 add up to,
    // so if a caller applies both kinds of cap, a parcel near every side limit is bounded by this
    // sum instead.
    override fun maxSumOfLWH(): Long {
        return if (max_sum_of_lwh <= 0L) 280L else max_sum_of_lwh
    }

    // Returns Long while the weight fields above are Int; an Int weight widens to Long without
    // loss when compared against this value, and the fallback 50000 matches the constructor
    // default.
    override fun maxWeight(): Long {
        return if (max_weight <= 0L) 50000L else max_weight
    }

    // Overridden only to call the interface's default implementation, so the result is whatever
    // ParcelLimits defines; no field of this class affects it.
    override fun isTrustedEnable(): Boolean {
        return super.isTrustedEnable()
    }
}
