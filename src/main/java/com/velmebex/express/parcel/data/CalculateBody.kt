/*
 * Holds the inputs for a parcel price calculation: the order, client and agent identifiers, weight
 * and dimensions, source and destination address codes, and cash-on-delivery and insurance
 * options.
 */
package com.velmebex.express.parcel.data

/**
 * Every property is nullable, but only order_id, client_id, sub_client_id and agent_id lack
 * defaults, so callers must pass those four, possibly as null, while the rest default to null.
 */
data class CalculateBody(
    val order_id: String?,
    val price_strategy : String? = null,
    val customer_type_category : Int? = null,
    val freight_insure_enabled : Boolean? = null,
    val client_id: String?,
    val sub_client_id : String?,
    val agent_id : String?,
    val express_category : Int? = null,
    val material_category : Int? = null,
    val weight: Int? = null,
    val length: Int? = null,
    val width: Int? = null,
    val height: Int? = null,
    val same_province: Boolean? = null,
    val src_country_code: String? = null,
    val src_province_code: String? = null,
    val src_city_code: String? = null,
    val src_district_code: String? = null,
    val src_postal_code: String? = null,
    val dst_country_code: String? = null,
    val dst_province_code: String? = null,
    val dst_city_code: String? = null,
    val dst_district_code: String? = null,
    val dst_postal_code: String? = null,
    val cod_enabled: Boolean? = null,
    val cod_amount: Int? = null,
    val insured: Boolean? = null,

    val insure_declare_value: Int? = null,

    val article_category: Int? = null,
)
