/*
 * Immutable record pairing parcel numbers and an express category with their display text, plus
 * the destination as code and name pairs from country to district.
 */
package com.velmebex.express.parcel.data

/**
 * Only speed_enabled has a default, false, so callers may omit it.
 */
data class CourierHandover (
        val pno: String,
        val recent_pno: String,
        val pno_display: String,

        val express_category: Int,
        val express_category_text: String,

        val dst_country_code: String,
        val dst_country_name: String,
        val dst_province_code: String,
        val dst_province_name: String,
        val dst_city_code: String,
        val dst_city_name: String,
        val dst_district_code: String,
        val dst_district_name: String,
        val dst_detail_address: String,
        val speed_enabled:Boolean = false
)
