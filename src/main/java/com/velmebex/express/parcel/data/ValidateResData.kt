/*
 * Holds one parcel's sender and recipient contact, region and address details, plus COD, weight,
 * size, insurance and express settings, as a single Serializable data record.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable

/**
 * Only the district fields among the address parts are nullable. Callers may omit the size fields,
 * which default to 0, and freight_insure_enabled, pickup_category, ka_warehouse_id and order_id,
 * which default to null. The five var properties can change after construction, which changes the
 * generated equals and hashCode results.
 */
data class ValidateResData (
    val displayed: Boolean,
    val src_name: String,
    val src_phone: String,
    val src_country_code: String,
    val src_province_code: String,
    val src_city_code: String,
    val src_district_code: String?,
    val src_detail_address: String,
    val src_postal_code: String,
    val src_country_name: String,
    val src_province_name: String,
    val src_city_name: String,
    val src_district_name: String?,
    val dst_name: String,
    val dst_phone: String,
    val dst_country_code: String,
    val dst_province_code: String,
    val dst_city_code: String,
    val dst_district_code: String?,
    val dst_postal_code: String,
    val dst_detail_address: String,
    val dst_country_name: String,
    val dst_province_name: String,
    val dst_city_name: String,
    val dst_district_name: String?,
    val cod_amount: Int?,
    val sub_channel_category: Int?,
    val weight: Int?,
    val article_category: Int?,
    val article_category_text: String?,
    val freight_insure_enabled: Boolean? = null,
    val length: Int?=0,
    val width: Int?=0,
    val height: Int?=0,
    val insured: Boolean = false,
    val insure_declare_value: Int = 0,
    var insure_amount: Int = 0,
    var express_category: Int,
    var pickup_category: Int?=null,
    var client_id: String?,
    var ka_warehouse_id: String?=null,
    val cod_enabled: Boolean,
    val order_id: String? = null
) : Serializable {}
