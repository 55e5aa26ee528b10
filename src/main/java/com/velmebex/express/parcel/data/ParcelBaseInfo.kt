/*
 * Holds one parcel's details, charges, and src and dst contact and address fields as one
 * serializable value.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable

/**
 * Only the src and dst names, phones, country names, region codes, region names and detail
 * addresses are var, so they can be edited after construction. Country codes and amounts are
 * fixed. Those var fields also feed the generated equals and hashCode, so editing them changes
 * both.
 */
data class ParcelBaseInfo(
    val pno: String,
    val article_category_text: String,
    val material_category_text: String,
    val material_amount: Int,
    val weight: Int,
    val insured: Boolean,
    val insure_amount: Int,
    val insure_declare_value: Int,
    val parcel_amount: Int,
    val total_amount: Int,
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
    var dst_name: String,
    var dst_phone: String,
    val dst_country_code: String,
    var dst_country_name: String,
    var dst_province_code: String,
    var dst_province_name: String,
    var dst_city_code: String,
    var dst_city_name: String,
    var dst_district_code: String,
    var dst_district_name: String,
    var dst_detail_address: String,
    val cod_enable: Boolean,
    val cod_amount: Int,
    val cod_poundage_amount: Int,
    val settlement_category_text: String,
    val signer_category: Int
) : Serializable
