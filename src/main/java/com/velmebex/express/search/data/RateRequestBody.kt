/*
 * Bundles origin and destination address codes, parcel category, weight, optional dimensions and
 * insurance declaration into one immutable value extending RequestData.
 */
package com.velmebex.express.search.data

import com.velmebex.core.net.RequestData

/**
 * Only dimensions and district codes are nullable; all other fields are required.
 */
data class RateRequestBody(
    val src_country_code: String,
    val src_province_code: String,
    val src_city_code: String,
    val src_detail_address: String,
    val dst_country_code: String,
    val dst_province_code: String,
    val dst_city_code: String,
    val dst_detail_address: String,
    val article_category: Long,
    val weight: Long,
    val length: Int?,
    val width: Int?,
    val height: Int?,
    val insured: Int,
    val insure_declare_value: Double,
    val src_district_code: String?,
    val dst_district_code: String?,
    val src_postal_code: String,
    val dst_postal_code: String
): RequestData()
