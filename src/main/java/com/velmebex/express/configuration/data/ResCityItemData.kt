/*
 * City with its districts, linked upward by province and country codes.
 */
package com.velmebex.express.configuration.data

data class ResCityItemData(
    val code: String,
    val name: String,
    val province_code: String,
    val country_code: String,
    val districts: List<ResDistrictItemData>
)
