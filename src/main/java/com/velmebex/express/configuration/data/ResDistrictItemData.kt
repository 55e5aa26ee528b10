/*
 * One district record: parent area codes, postal code numbers and an opened flag.
 */
package com.velmebex.express.configuration.data

data class ResDistrictItemData(
    val code: String,
    val name: String,
    val city_code: String,
    val province_code: String,
    val country_code: String,
    val postal_codes: List<Int>,
    val opened: Boolean
)
