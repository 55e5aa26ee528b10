/*
 * Carries one delivery's marker and rejection details, recipient address fields, images and a few
 * mutable flags as a data class that Java serialization can write whole.
 */
package com.velmebex.express.parcel.data

import java.io.Serializable

/**
 * Equality and hashCode use every constructor property, vars included, so changing state or a flag
 * breaks lookups of an instance already held in a hash set or map; serialization also needs
 * ImageReturnDate to be Serializable.
 */
data class FlagReasonReturn(
        val id: String,
        val delivery_id: String?,
        val type: Int?,
        val marker_category: Int?,
        val text: String?,
        val created_at: Double?,
        val desired_at: Double?,
        val rejection_category: Long?,
        val rejection_category_text: String?,
        val remark: String?,
        val dst_phone: String?,
        var unmarked_enabled: Boolean = false,
        var state: Int?,
        val dst_city_code: String,
        val dst_city_name: String,
        val dst_country_code: String,
        val dst_country_name: String,
        val dst_detail_address: String,
        val dst_district_code: String,
        val dst_district_default: Boolean,
        val dst_district_name: String,
        val dst_home_phone: String,
        val dst_name: String,
        val dst_postal_code: String,
        val dst_province_code: String,
        val dst_province_name: String,
        val damaged_enabled: Boolean,
        val parcel_route_id: Long,
        val image_list: ArrayList<ImageReturnDate>,
        var transit_client: Boolean = false,
        var special_customer_type: Int?,
        var material_category: Int?,
        var demand_enabled: Boolean?

) : Serializable
