/*
 * Bundles the names, phones, region codes and names, addresses and postal codes of a source party
 * and a destination party into one value object, with equality and copying from the data class and
 * Java serialization from Serializable.
 */
package com.velmebex.express.task.data

import java.io.Serializable

/**
 * Only return_receipt_no and dst_home_phone accept null. The var properties can be changed after
 * construction, and delivery_pno defaults to an empty string when the caller omits it.
 */
data class TransferReturnData(
    val return_receipt_no: String?,
    val exchange_pno: String,
    val express_category: Int,
    val src_name: String,
    val src_phone: String,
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
    val dst_country_code: String,
    var dst_country_name: String,
    var dst_province_code: String,
    var dst_province_name: String,
    var dst_city_code: String,
    var dst_city_name: String,
    var dst_district_code: String,
    var dst_district_name: String,
    var dst_detail_address: String,
    var dst_postal_code: String,
    var delivery_pno: String = ""
) : Serializable
