package com.velmebex.express.parcel.data

/**
 * 运单数据
 */
data class BarParcelData(
    val pkg_code: String, // 运单号
    val client_id: String?,
    val state: Int, // 状态
    val article_category: Int, // 货物类型
    val article_category_text: String,
    val material_category: Int?, // 物资品类
    val material_category_text: String?, // 物资品类
    val material_amount: Int?, // 包材费用
    val parcel_amount: Int, // 基础运费
    val same_province: Boolean, // 是否同省
    val weight: Int, // 重量
    val total_amount: Int, // 总费用
    val dst_name: String, // 收件人名字
    val length: Int?, // 货物长
    val width: Int?, // 货物宽
    val height: Int?, // 货物高
    val src_phone: String, // 寄件人电话
    val cod_poundage_amount: Int, // COD手续费
    val cod_enable: Boolean, // 是否COD
    val cod_amount: Int, // COD金额
    val displayed: Boolean, // 是否显示
    val src_name: String, // 寄件人名字
    val src_country_code: String, // 寄件人国家编码
    val src_province_code: String, // 寄件人省份编码
    val src_abbreviation: String, // 寄件人区域编码
    val src_city_code: String, // 寄件人城市编码
    val src_district_code: String, // 寄件人乡镇编码
    val src_detail_address: String, // 寄件人地址
    val src_postal_code: String, // 寄件人邮编
    val src_country_name: String, // 寄件人国家
    val src_province_name: String, // 寄件人省份
    val src_city_name: String, // 寄件人城市
    val src_district_name: String, // 寄件人乡镇
    val dst_phone: String, // 收件人电话
    val dst_country_code: String, // 收件人国家编码
    val dst_province_code: String, // 收件人省份编码
    val dst_city_code: String, // 收件人城市编码
    val dst_abbreviation: String, // 收件人区域编码
    val dst_district_code: String, // 收件人乡镇编码
    val dst_postal_code: String, // 收件人邮编
    val dst_detail_address: String, // 收件人地址
    val dst_country_name: String, // 收件人国家
    val dst_province_name: String, // 收件人省份
    val dst_city_name: String, // 收件人城市
    val dst_district_name: String, // 收件人乡镇
    val exclude_upcountry: Boolean?, // 是否排除偏远地区
    val parcel_amount_before: Int,
    val coupon_deduction_amount: Int = 0, // 优惠券抵扣金额
    val upcountry: Boolean = false, // 是否是偏远地区
    val upcountry_amount: Int, // 偏远费
    val freight_insure_amount: Int, // 运费保险费
    val freight_insure_enabled: Boolean, // 是否启用运费保险
    var printed_enabled: Boolean?, // 是否已打印
    var insured: Boolean, // 是否已购保险
    var insure_declare_value: Int, // 保价声明价值
    var insure_amount: Int // 保险费
)
