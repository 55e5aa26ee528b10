package com.velmebex.express.task.data

import java.io.Serializable

/**
 * 订单信息
 */
data class TypeFourOrderInfo(
        var src_name: String,
        var src_phone: String,
        val src_country_code: String,
        var src_country_name: String,
        var src_province_code: String,
        var src_province_name: String,
        var src_city_code: String,
        var src_city_name: String,
        var src_district_code: String,
        var src_district_name: String,
        var src_detail_address: String,
        var src_postal_code: String,

        var dst_name: String,
        var dst_phone: String,
        val dst_home_phone: String?,
        val dst_country_code: String?,
        var dst_country_name: String,
        var dst_province_code: String,
        var dst_province_name: String,
        var dst_city_code: String,
        var dst_city_name: String,
        var dst_district_code: String,
        var dst_district_name: String,
        var dst_detail_address: String,
        var dst_postal_code: String,

        var weight: Int?,
        var length: Int?,
        var width: Int?,
        var height: Int?,

        var article_category: Int,
        var article_category_text: String,

        val freight_insure_amount: Int,
        val freight_insure_enabled: Boolean?,
        var pno: String = "",

        val insured: Boolean,
        val insure_declare_value: Int,
        val insure_amount: Int = 0,

        val cod_enabled: Boolean?,
        val cod_amount: Int

) : Serializable
