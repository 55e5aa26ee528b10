/*
 * Holds the sender (src_) and receiver (dst_) names, phones, region codes and addresses for a
 * parcel, together with pno, pkg_code and optional scan or manual-import details.
 */
package com.velmebex.express.parcel.data

/**
 * The district codes may be null, while the other region codes are required. The last five fields
 * have defaults, so callers can omit them; illegal_bar_code defaults to false rather than null.
 */
data class ChangeAddressBody(
    var src_name: String,
    var src_phone: String,
    var src_country_code: String,
    var src_province_code: String,
    var src_city_code: String,
    var src_district_code: String?,
    var src_detail_address: String,
    var src_postal_code: String,
    var dst_country_code: String,
    var dst_province_code: String,
    var dst_city_code: String,
    var dst_district_code: String?,
    var dst_detail_address: String,
    var dst_postal_code: String,
    var dst_name: String,
    var dst_phone: String,
    val dst_home_phone: String?,
    val pkg_code: String?,
    var pno: String?,
    val from_scanner: Boolean? = null,
    val image_keys: List<String>? = null,
    val parcel_scan_manual_import_category: Int? = null,
    var illegal_bar_code: Boolean? = false,
    var manual_import_reason: String? = null
)
