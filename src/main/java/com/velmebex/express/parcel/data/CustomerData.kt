package com.velmebex.express.parcel.data

import com.velmebex.parcel.limit.ParcelLimits
import java.io.Serializable

/**
 * 店铺数据
 */
data class CustomerData(
    val id: String,                   // 店铺id
    val name: String,                 // 店铺名
    val client_grade: Int,            // 普通客户-0，金牌客户-1,	银牌客户-2
    val discount_rate: Int,           // 客户折扣
    var major_mobile: String?,        // 客户电话
    val cod_enabled: Boolean,         // 是否开启COD
    val cod_poundage_minimum: Int,    // 最低手续费
    val cod_poundage_rate: Int,       // 手续费率
    val settlement_category: Int,     // 结算方式 1-日结、2-周结、3-半月结、4-月结
    val settlement_category_text: String, //结算方式描述
    val customer_type_category: Int,       //主播、代购、代寄、网店
    val customer_type_category_text: String, //客户类型描述
    val price_rule: String?,          // 价格
    val weighing_category: Int?,       //计费规则 1=实重, 2=较大重量 3=体积重量
    val cod_settlement_category: Int?,     //COD结算规则 0 不支持COD 1 按订单结算 2 按天结算
    val cod_uniform_amount: Int?,
    val use_self_price: Boolean,      // 是否用建议价 false-是 ture-否
    var src_name: String?,          // 寄件人姓名
    var src_phone: String?,          // 寄件人手机号
    val src_country_code: String?,    // 寄件人国家code
    var src_country_name: String?,    // 寄件人国家名称
    var src_province_code: String?,   // 寄件人省份code
    var src_province_name: String?,   // 寄件人省份名称
    var src_city_code: String?,       // 寄件人城市code
    var src_city_name: String?,       // 寄件人城市名称
    var src_district_code: String?,    // 寄件人地区code
    var src_district_name: String?,    // 寄件人地区名称
    var src_detail_address: String?,  // 寄件人详细地址
    val src_postal_code: String?,

    //广招代理标志(只有广招代理员工才会有这个标识,要展示“揽件时自动揽件”选项)
    val agent_enabled: Boolean?,

    // 集中审批开关
    val approve_enabled: Boolean?,
    var approve_text: String?,
    //集中审批状态
    val approve_state: Int?,

    //优惠额度
    var discount_limit_rule: String? = null,
    //是否开启子母件模式
    var trusted_enabled: Boolean = false,
    val speed_enabled :Boolean = false,
    //预警提示,
    val speed_note: String,
    //微保费率,
    var insure_rate: Int? = 0,
    //微保选项
    var insure_category: Int? = 0,

    //是否开启国家-省-市-区-镇对应关系，1-开启 0-关闭
    var exclude_upcountry_enabled : Boolean? = null,

    //订单物品限制信息，Long类型，没有限制不为null，单位：厘米
    // 长
    var max_length: Long = 100,
    // 宽
    var max_width: Long = 100,
    // 高
    var max_height: Long = 100,
    // 长宽高之和
    var max_sum_of_lwh: Long = 280,

    //重量,单位：克
    var max_weight: Long = 50000,

    ) : Serializable, ParcelLimits {

    /// 判断是否可以子母件下单
    override fun isTrustedEnable() = ParcelLimits.TrustDefaults.isTrustedEnable(this)

    // A zero or negative height is treated as unset rather than as no limit and falls back to the
    // constructor default of 100 cm; the stored field itself is left unchanged. For example, 0
    // gives 100 and 120 gives 120.
    override fun maxHeight() = if (max_height <= 0) 100L else max_height

    // Same rule as height: non-positive gives 100 cm.
    override fun maxLength() = if (max_length <= 0) 100L else max_length

    // Non-positive values fall back to 280 cm, which is below 100 + 100 + 100, so with all
    // defaults the sum limit is tighter than the three side limits together.
    override fun maxSumOfLWH() = if (max_sum_of_lwh <= 0) 280L else max_sum_of_lwh

    // The weight is in grams, so the fallback of 50000 is 50 kg.
    override fun maxWeight()= if (max_weight <= 0) 50000L else max_weight

    // Same rule as height: non-positive gives 100 cm.
    override fun maxWidth()= if (max_width <= 0) 100L else max_width
}
