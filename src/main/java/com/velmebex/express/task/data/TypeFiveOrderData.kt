/*
 * Holds one shipment order as a Serializable data class: sender and receiver address fields,
 * parcel size and category, cash-on-delivery and insurance values, plus order numbers.
 */
package com.velmebex.express.task.data

import java.io.Serializable

/**
 * Every constructor parameter is a property, so the generated equals, hashCode and copy cover all
 * of them. pno is the only parameter with a default and is a var, so it can be left out at
 * construction and set later. Nullable fields such as weight, the dimensions or cod_amount may be
 * absent.
 */
data class TypeFiveOrderData(
        var src_name: String,
        var src_phone: String,
        val src_country_code: String,
        var src_country_name: String,
        var src_province_code: String,
        var src_province_name: String,
        var src_city_code: String,
        var src_city_name : String,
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
        var article_category: Int?,
        var article_category_text: String?,
        val cod_amount: Int?,
        val out_trade_no: String,
        var pno: String = "",
        val insured: Boolean,
        val insure_declare_value: Int,
        val insure_amount: Int


) : Serializable
